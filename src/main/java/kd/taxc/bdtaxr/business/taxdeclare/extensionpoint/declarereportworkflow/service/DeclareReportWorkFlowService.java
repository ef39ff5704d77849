/*
 * Contract for workflow handlers: turn a data model into extra parameters and a form id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface DeclareReportWorkFlowService {
    Map<String, Object> getExtendParams(IDataModel model);

    String getDeclareFormId(IDataModel model);

}
