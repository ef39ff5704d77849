/*
 * Saves an overseas VAT declaration by going straight to the inherited buildBqybtseAndSaveData. It
 * skips the shared super.saveBusinessData step that the income tax variants run first, and
 * saveTeeData returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * @Description  海外-增值税-税源申报写入保存
 */
public class OverSeasVatDeclareReportSaveImpl extends AbstractOverSeasDeclareReportSaveImpl implements DeclareReportSaveService {

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        return buildBqybtseAndSaveData(requestParams,resultData);
    }
}
