package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * description: 申报表备案存储实现
 */
public interface DeclareReportSaveHisService {

    /**
     * 保存申报表业务数据
     * @param dataEntity 主表数据
     * @param entryBizModels 申报表分录数据
     * @param obj 模板、填报类型、审批信息
     */
    BaseResult saveBusinessData(DynamicObject dataEntity, DynamicObject entryBizModels, Map<String, Object> obj);

}
