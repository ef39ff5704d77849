/*
 * Holds the inputs for one generation run in final fields set only by the constructor. Nothing is
 * checked, so any value, null included, comes back as given. skssqq and skssqz stay unparsed
 * strings, and the page cache is kept by reference, so the caller's page and this model share one
 * cache.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import kd.bos.form.IPageCache;

/** 一键生成底稿的参数：组织、所属期、申报模板类型、发起页面的缓存 */
public class EngineModel {
    private final String orgId;
    private final String skssqq;
    private final String skssqz;
    private final String templateType;
    private final IPageCache pageCache;

    public EngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        this.pageCache = pageCache;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }
}
