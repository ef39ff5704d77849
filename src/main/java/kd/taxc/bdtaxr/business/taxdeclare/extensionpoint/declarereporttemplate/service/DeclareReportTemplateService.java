/*
 * Defines the three hooks a tax type can use to adjust a report template: from raw cell data, from
 * a calculation response, or from the currently displayed data. Every method is a default that
 * returns the given template untouched, so an implementation overrides only the stage it needs.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

/**
 * description: 申报表模版构建接口
 */
public interface DeclareReportTemplateService {

    /**
     * 根据获取的传入数据构建默认模版
     */
    default TemplateVo parseTemplateByData(TemplateVo templateVo, Map<String,  String> dataMap, List<DynamicRowModel> dynRowList){
        // Implementations receive cell values keyed by cell text without the ${ } wrapper, plus
        // the dynamic rows present, and normally edit cell styles in place before returning the
        // same template.
        return templateVo;
    }


    /**
     * 根据计算结果构建模版
     */
    default TemplateVo parseTemplateByCalResponse(TemplateVo templateVo, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, EntityField> entityMap){
        // Called with the calculation request and response, and returns the input unchanged unless
        // overridden.
        return templateVo;
    }

    /**
     * 根据当前展示数据页面
     */
    default TemplateVo parseTemplateByCurrentData(TemplateVo templateVo, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, EntityField> entityMap, Map<String, String> dataMap){
        // Called with both the response and the current cell values, and returns the input
        // unchanged unless overridden.
        return templateVo;
    }

}
