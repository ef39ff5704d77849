/*
 * Supplies three hide rules for a tax calculation report. hideRowByRowNum chooses which rows of
 * the sheet named by resource key SdsjtDeclareReportHideImpl_0 to hide from a boolean setting.
 * When the operation is read, that setting comes from the saved declare details; otherwise it
 * comes from the itp app parameter. hideRow maps dynamic rows that have no child rows to the fixed
 * row keys listed in ROW_MAP. hideRowByRequestModel always names tpo_declare_main_tsd.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

public class SdsjtDeclareReportHideImpl implements DeclareReportHideService {
	/**
	 * Keys are the part of a dynamic row number before '#', and values are the row key to hide
	 * when that dynamic row is empty. The two dysdswqr keys map to the same targets as their dysds
	 * counterparts, so hideRow can return a value twice.
	 */
	private static final Map<String, String> ROW_MAP = new HashMap<>();
	static {
		ROW_MAP.put("zcycgl_gaap_yjxcy_cyxm", "zcycgl_gaap_yjxcy");
		ROW_MAP.put("zcycgl_gaap_zsxcy_cyxm", "zcycgl_gaap_zsxcy");
		ROW_MAP.put("zcycgl_yjxcy_cyxm", "zcycgl_yjxcy");
		ROW_MAP.put("zcycgl_zsxcy_cyxm", "zcycgl_zsxcy");
		ROW_MAP.put("dqsds_gaaptz_cyxm", "dqsds_gaaptz");
		ROW_MAP.put("dqsds_yjxcy_cyxm", "dqsds_yjxcy");
		ROW_MAP.put("dqsds_zsxcy_cyxm", "dqsds_zsxcy");
		ROW_MAP.put("dqsds_jnsejm_xm", "dqsds_jnsejm");
		ROW_MAP.put("dqsds_jwsedm_xm", "dqsds_jwsedm");
		ROW_MAP.put("dysds_gaapzsxcy_sh_xm", "dysds_gaapzsxcy_sh");
		ROW_MAP.put("dysds_zsxcy_sh_xm", "dysds_zsxcy_sh");
		ROW_MAP.put("dysdswqr_gaapzsxcy_sh_xm", "dysds_gaapzsxcy_sh");
		ROW_MAP.put("dysdswqr_zsxcy_sh_xm", "dysds_zsxcy_sh");
	}
	
	@Override
	public Map<String, List<Integer>> hideRowByRowNum(DeclareRequestModel requestModel) {
		String dysdszcfzfkrzParamValue;
		// 查看时取申报明细中保存的值，否则取应用参数
		if ("read".equals(requestModel.getOperation())) {
			// The saved setting is the TSD001 declare detail cell sjjs_dysdszcfzfkrz#sjjs_empty
			// for this declaration's entry id.
			QFilter filter = new QFilter("entryid", "=", requestModel.getId()).and("cellnumber", "=", "sjjs_dysdszcfzfkrz#sjjs_empty");
			DynamicObject object = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareDetailTabled(), "value", new QFilter[]{filter});
			// With no saved cell, the setting counts as false.
			if(object == null){
				dysdszcfzfkrzParamValue = Boolean.FALSE.toString();
			}
			else{
				// A stored "1" becomes true, and any other value, null included, becomes false.
				dysdszcfzfkrzParamValue = "1".equals(object.getString("value")) ? "true" : "false";
			}
		}
		else{
			// A null parameter becomes the text "null", which matches neither branch below, so the
			// returned map stays empty.
			dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", requestModel.getOrgId()));
		}
		Map<String, List<Integer>> result = new HashMap<>(1);
		String sheetName = ResManager.loadKDString("税金计算", "SdsjtDeclareReportHideImpl_0", "taxc-bdtaxr", new Object[0]);
		// Matching ignores case. true hides rows 14 to 20, and false hides rows 21 to 34, so each
		// setting leaves the other block visible.
		if(Boolean.TRUE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
		result.put(sheetName,
				   Stream.of(14, 15, 16, 17, 18, 19, 20)
						 .collect(Collectors.toList()));	
		} else if(Boolean.FALSE.toString().equalsIgnoreCase(dysdszcfzfkrzParamValue)){
				result.put(sheetName, Stream.of(21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34)
											.collect(Collectors.toList()));
		}
		return result;
	}

	@Override
	public List<String> hideRow(List<DynamicRowModel> dynRowList) {
		// A row whose row list is null or empty and whose prefix is a key keeps its mapped value:
		// dqsds_jnsejm_xm#1 has prefix dqsds_jnsejm_xm and yields dqsds_jnsejm. A number without
		// '#' is used whole as the prefix.
		List<String> list = dynRowList.stream()
									  .filter(m -> (CollectionUtils.isEmpty(m.getRowList()) && ROW_MAP.containsKey(m.getDynRowNo().split("#")[0])))
									  .map(m -> ROW_MAP.get(m.getDynRowNo().split("#")[0]))
									  .collect(Collectors.toList());
		return list;
	}

	@Override
	public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
		return Collections.singletonList("tpo_declare_main_tsd");
	}
}
