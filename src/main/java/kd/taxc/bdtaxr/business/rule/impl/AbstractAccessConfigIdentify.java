/*
 * Holds the entity and field key names shared by the rule-config query classes. Subclasses must
 * assign accessConfigEntityName, sharingplanEntityName and both select-field strings, which stay
 * null here; the other keys are fixed.
 */
package kd.taxc.bdtaxr.business.rule.impl;

/**
 * @Description 取数规则标识，规则引擎
 *            亦是配置取数和取数规则的配置模型定义
 *
 */
public abstract class AbstractAccessConfigIdentify {
    /**取数规则*/
    protected String accessConfigEntityName;
    protected String accessConfigSelectFields;
    protected String accessConfig_Project = "accessproject";
    /**
     * The project id path is the key used to deduplicate private configs and to test sharing-plan
     * rows against them.
     */
    protected String accessConfig_ProjectId = "accessproject.id";
    protected String accessConfig_ProjectName = "accessproject.name";
    protected String accessConfig_Org = "org";
    protected String accessConfig_RuleType = "ruletype";


    /**共享方案维护*/
    protected String sharingplanEntityName;
    protected String sharingplanSelectFields;
    protected String sharingPlan_Org = "orgentity.org";
    protected String sharingPlan_Rule = "ruleentity.rule";
    /**
     * Path from a sharing-plan rule entry to that rule's project, compared with the private
     * project ids.
     */
    protected String sharingPlan_Rule_AccessProject = "ruleentity.rule.accessproject";



    /**
     * These entry keys must stay declared above ruleEntryEntitySelectFields, whose initializer
     * reads them.
     */
    protected String entryentity = "entryentity";
    protected String bizname = "bizname";
    protected String ftable = "table";
    protected String amountfield = "amountfield";
    protected String absolute = "absolute";
    protected String datatype = "datatype";
    protected String datadirection = "datadirection";
    protected String filtercondition = "filtercondition";
    protected String advancedconf = "advancedconf";
    protected String conditionjson = "conditionjson";
    protected String advancedconfjson = "advancedconfjson";

    /**
     * vatrate and jsbl are not included in ruleEntryEntitySelectFields.
     */
    protected String vatrate = "vatrate";
    protected String jsbl = "jsbl";


    /**规则表体实体*/
    protected String ruleEntryEntitySelectFields = entryentity

            + "," + entryentity + "." + bizname
            + "," + entryentity + "." + ftable
            + "," + entryentity + "." + amountfield
            + "," + entryentity + "." + absolute
            + "," + entryentity + "." + datatype
            + "," + entryentity + "." + datadirection
            + "," + entryentity + "." + filtercondition
            + "," + entryentity + "." + advancedconf
            + "," + entryentity + "." + conditionjson
            + "," + entryentity + "." + advancedconfjson;

}
