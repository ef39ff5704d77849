/*
 * Saves an overseas corporate income tax declaration in two steps. It first runs the shared
 * saveBusinessData of AbstractOverSeasDeclareReportSaveImpl, then calls the inherited
 * buildBqybtseAndSaveData. enableSaveTaxCodeResult returns true, and saveTeeData returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description  海外-企业所得税 税源申报写入保存
 */
public class OverSeasCitDeclareReportSaveImpl extends AbstractOverSeasDeclareReportSaveImpl implements DeclareReportSaveService {

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        BaseResult baseResult=super.saveBusinessData(requestParams,resultData);
        // A null result from the first step counts as success. Any code other than 200 is returned
        // unchanged, and the second step is skipped.
        if (ObjectUtils.isNotEmpty(baseResult) && 200 != baseResult.getCode()) {
            return baseResult;
        }
        return buildBqybtseAndSaveData(requestParams, resultData);
    }

    @Override
    public boolean enableSaveTaxCodeResult() {
        return true;
    }
}
