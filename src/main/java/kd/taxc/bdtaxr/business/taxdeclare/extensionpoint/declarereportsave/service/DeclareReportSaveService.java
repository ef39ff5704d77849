package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * 申报表数据保存服务类
 */
public interface DeclareReportSaveService {
    /**
     * 保存树结构数据
     */
    BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String,String> treeData);

    /**
     * 保存业务数据
     */
    BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String,Object> resultData);
}
