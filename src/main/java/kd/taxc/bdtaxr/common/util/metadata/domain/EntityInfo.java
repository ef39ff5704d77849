/*
 * Groups one entity's id and name with its fields. The field list starts empty and is returned
 * live, so callers add fields through getFieldList.
 */
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.ArrayList;
import java.util.List;

public class EntityInfo {
    private String entityId;
    private String entityName;
    private List<EntityField> fieldList = new ArrayList<>();

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public List<EntityField> getFieldList() { return fieldList; }
}
