/*
 * Holds, with no logic of its own, the values one save call needs: three Long ids, the two period
 * strings skssqq and skssqz, a template type, a custom event, a unique key, a refresh flag and a
 * set of maps. Every field starts null, and each setter stores exactly the reference it is given,
 * so nothing is defaulted, copied or validated here.
 */
package kd.taxc.bdtaxr.common.dto;

import java.util.Map;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TaxDeclareSaveDataDto {
    /**
     * The ids are boxed Long, so an unset id reads back as null, and unboxing it in a caller
     * throws NullPointerException.
     */
    private Long sbbId;
    private Long modelId;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private String templateType;
    private String customEvent;
    private String uniKey;
    private Boolean refresh;
    /**
     * The String maps are stored by reference: entries a caller adds to the map after calling the
     * setter are visible through this object, and the getter returns that same map.
     */
    private Map<String, String> currMap;
    private Map<String, String> updateMap;
    private Map<String, String> newMaps;
    private Map<String, String> remarkMap;
    private Map<String, String> updateNsrxxMap;
    /**
     * Unlike the other maps, typeMap pairs each key with an EntityField instead of a string value.
     */
    private Map<String, EntityField> typeMap;
    /**
     * Values are typed Object, so readers must cast each entry to the type the writer put in.
     */
    private Map<String, Object> extendParams;

    public Long getSbbId() { return sbbId; }
    public void setSbbId(Long sbbId) { this.sbbId = sbbId; }
    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getSkssqq() { return skssqq; }
    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }
    public String getSkssqz() { return skssqz; }
    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public String getCustomEvent() { return customEvent; }
    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }
    public String getUniKey() { return uniKey; }
    public void setUniKey(String uniKey) { this.uniKey = uniKey; }
    public void setRefresh(Boolean refresh) { this.refresh = refresh; }
    public Map<String, String> getCurrMap() { return currMap; }
    public void setCurrMap(Map<String, String> currMap) { this.currMap = currMap; }
    public Map<String, String> getUpdateMap() { return updateMap; }
    public void setUpdateMap(Map<String, String> updateMap) { this.updateMap = updateMap; }
    public Map<String, String> getNewMaps() { return newMaps; }
    public void setNewMaps(Map<String, String> newMaps) { this.newMaps = newMaps; }
    public Map<String, String> getRemarkMap() { return remarkMap; }
    public void setRemarkMap(Map<String, String> remarkMap) { this.remarkMap = remarkMap; }
    public void setUpdateNsrxxMap(Map<String, String> updateNsrxxMap) { this.updateNsrxxMap = updateNsrxxMap; }
    public Map<String, EntityField> getTypeMap() { return typeMap; }
    public void setTypeMap(Map<String, EntityField> typeMap) { this.typeMap = typeMap; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }
}
