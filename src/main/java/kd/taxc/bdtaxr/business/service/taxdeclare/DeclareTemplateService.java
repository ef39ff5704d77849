package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Date;

import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

/**
 * 申报模板服务
 */
public interface DeclareTemplateService {
    /**
     * 获取申报模板
     *
     * @param getTemplate
     * @return
     */
    TemplateVo getTemplate(GetTemplateVo getTemplate);

    /**
     * 获取申报模板id
     *
     * @param orgId
     * @param taxType
     * @param skssqs
     * @param skssqz
     * @return
     */
    Long getTemplateId(String orgId, String taxType, Date skssqs, Date skssqz);
}
