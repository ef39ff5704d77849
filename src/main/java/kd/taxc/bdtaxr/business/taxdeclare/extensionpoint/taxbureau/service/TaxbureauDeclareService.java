package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaxbureauDeclareService {

    /**
     * 比较两个申报单是否相同,可以自定义实现比较逻辑
     * @param templateId 模板id
     * @param data1 当前申报单
     * @param data2 需要比较的申报单
     * @return 是否相同
     */
    public boolean compare(Long templateId, Map<String,String> data1, Map<String,String> data2);

    /**
     * 反写申报表
     *
     * @param newdata
     * @param metaMap  实体id和实体名
     * @param nsrxx   报表实体数据
     */
    public void convert(Map<String,String> newdata, Map<String,String> metaMap, DynamicObject nsrxx);

}
