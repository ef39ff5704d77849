/*
 * Mutable payload for the data-synchronize message, which DataSynchronizeMQSender publishes as it
 * is.
 */
package kd.taxc.bdtaxr.common.mq.datasynchronize;

/**
 * 申报数据同步参数：申报表id、模板类型、组织。
 */
public class SynchronizeParam {
    /**
     * Boxed Long fields, so an unset id or org stays null rather than zero.
     */
    private Long id;
    private String templateType;
    private Long orgId;

    /**
     * Leaves all three fields null until the setters fill them; the three-argument constructor
     * sets them at once.
     */
    public SynchronizeParam() {
    }

    public SynchronizeParam(Long id, String templateType, Long orgId) {
        this.id = id;
        this.templateType = templateType;
        this.orgId = orgId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
