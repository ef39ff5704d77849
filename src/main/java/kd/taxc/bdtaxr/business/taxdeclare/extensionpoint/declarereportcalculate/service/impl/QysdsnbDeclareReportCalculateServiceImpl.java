/*
 * After a report calculation, overwrites the computed tab-name entries in the response data with
 * the tab-name values sent in the request's business map, then returns the same response object.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class QysdsnbDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {

    private static Log LOGGER = LogFactory.getLog(QysdsnbDeclareReportCalculateServiceImpl.class);

    /**
     * The row list and field-type map are not read; only the request's business map and the
     * response data take part.
     */
    @Override
    public DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {

        Map<String, String> params = declareModel.getBusinessMap();
        Map<String, String> resultData = data.getData();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys must start with the tccit_qysds_tab# prefix, end with #tabname, and already
            // exist in the result, so no new keys are ever added.
            if (entry.getKey().startsWith("tccit_qysds_tab#")
                    && entry.getKey().endsWith("#tabname")
                    && resultData.containsKey(entry.getKey())
            ) {
                resultData.put(entry.getKey(), entry.getValue());
            }
        }
        // Stores the updated map back on the response.
        data.setData(resultData);
        return data;
    }
}
