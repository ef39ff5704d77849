/*
 * Picks which rows of the reduction and discount detail report to hide from the account set type
 * passed in the request's extended parameters. The dynamic-row hook hides nothing.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 减免优惠明细申报表扩展点
 */
public class DiscountsInfoDeclareReportHideImpl implements DeclareReportHideService {

    @Override
    public List<String> hideRow(List<DynamicRowModel> dynRowList) {
    	// Returns null, so no rows are hidden based on dynamic row data.
    	return null;
    }

    
    @Override
	public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
		// If the request, its extended parameters or the "accountsettype" entry is empty, the
		// method falls through and returns null.
		if(!ObjectUtils.isEmpty(requestModel)
        		&& !ObjectUtils.isEmpty(requestModel.getExtendParams())
        		&& !ObjectUtils.isEmpty(requestModel.getExtendParams().get("accountsettype"))) {
        	String version = requestModel.getExtendParams().get("accountsettype").toString();
            // Matching ignores case, so "DSYJ" hides the five listed rows and "HSQJ" hides only
            // the ratio row. Any other value returns null.
            if ("dsyj".equalsIgnoreCase(version)) {
                return Arrays.asList(new String[]{"yhmxb_jjkcbljff", "yhmxb_qzdsjdyxjjkcdyffyje", "yhmxb_qzqsjdyxjjkcdyffyje", "yhmxb_qzdsjdxgfyjjkc", "yhmxb_qzqsjdxgfyjjkc"});
            } else if("hsqj".equalsIgnoreCase(version)){
            	return Collections.singletonList("yhmxb_jjkcbl");
            }
        }
        return null;
	}
}
