/*
 * Looks up one template relation row by template id and related template id through the platform's
 * single-load helper.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模板关联关系(bdtaxr_tmp_relation)
 */
public class TemplateRelationService {

    /** 按模板id与关联模板id查已有的关联，没有时为 null */
    public static DynamicObject findTmpRelation(String templateId, String reTemplateId) {
        // Both conditions are joined with and, so a row must match both ids.
        QFilter filter = new QFilter("templateid", "=", templateId).and(new QFilter("re_templateid", "=", reTemplateId));
        return BusinessDataServiceHelper.loadSingle("bdtaxr_tmp_relation",
                "id,templateid,templatenum,re_templateid,re_templatenum", new QFilter[]{filter});
    }
}
