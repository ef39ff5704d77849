/*
 * Holds one finding from a script comparison: the application id, the database key, the script,
 * the table, and the field names involved. equals and hashCode let findings be deduplicated by
 * where they occur, without regard to fieldNames. toString turns a finding into one localized log
 * line, and the message is chosen by the database key.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

public class CompareLogVo {
    String appid;
    String dbKey;
    String scriptName;
    String tableName;
    String fieldNames;

    public CompareLogVo(String appid, String dbKey, String scriptName, String tableName, String fieldNames) {
        this.appid = appid;
        this.dbKey = dbKey;
        this.scriptName = scriptName;
        this.tableName = tableName;
        this.fieldNames = fieldNames;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String fieldNames) {
        this.fieldNames = fieldNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompareLogVo)) return false;
        CompareLogVo that = (CompareLogVo) o;
        // fieldNames is left out, so findings that differ only in fields are equal. The receiver's
        // four compared fields must be non-null, because equals is called on them directly.
        return appid.equals(that.appid) && dbKey.equals(that.dbKey) && scriptName.equals(that.scriptName) && tableName.equals(that.tableName);
    }

    @Override
    public int hashCode() {
        // The hash uses three of the four compared fields, so equal objects still hash alike.
        return Objects.hash(appid, scriptName, tableName);
    }

    @Override
    public String toString() {
        // A "taxc" key, in any case, uses a four-argument message without fieldNames; other keys
        // add fieldNames as %5$s. Both messages end in a tab and a newline, so lines can be
        // concatenated.
        if ("taxc".equalsIgnoreCase(dbKey)) {
            return String.format(ResManager.loadKDString("\u3010%1$s\u3011\u5E94\u7528\u4E2D\u3010%2$s\u3011\u5E93\u7684\u811A\u672C\uFF1A\u3010%3$s\u3011\u5F15\u7528\u7684\u8868\uFF1A\u3010%4$s\u3011\u4E0D\u5728dbschema\u4E2D\u9884\u7F6E\u8FC7\t\n", // NOSONAR
                    "CompareLogVo_0", "taxc-bdtaxr"), appid, dbKey, scriptName, tableName);
        } else {
            return String.format(ResManager.loadKDString("\u3010%1$s\u3011\u5E94\u7528\u4E2D\u3010%2$s\u3011\u5E93\u7684\u811A\u672C\uFF1A\u3010%3$s\u3011\uFF0C\u3010%4$s\u3011\u8868\uFF1A\u5B57\u6BB5\u3010%5$s\u3011\u591A\u4F59,\u8BF7\u4ED4\u7EC6\u68C0\u67E5\t\n", // NOSONAR
                    "CompareLogVo_1", "taxc-bdtaxr"), appid, dbKey, scriptName, tableName, fieldNames);
        }

    }
}
