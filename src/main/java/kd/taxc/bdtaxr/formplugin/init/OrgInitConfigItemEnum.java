/*
 * Maps each initialization item to the metadata id passed to MetadataUtil.getEntityById.
 * queryNeedBillStatusItem lists the items whose sub-bills must be in draft before a package
 * submit.
 */
package kd.taxc.bdtaxr.formplugin.init;

import java.util.Arrays;
import java.util.List;

public enum OrgInitConfigItemEnum {

    ORG("tam_base_init_org"),
    TAX_MAIN("tam_base_init_taxmain"),
    ORG_GROUP("tam_base_init_org_group"),
    ORG_MAPPING("tam_base_init_org_mapping"),
    ORG_PARAM("tam_base_init_org_param");

    private String meta;

    /**
     * Leaves meta null; no constant uses it.
     */
    OrgInitConfigItemEnum(){}

    OrgInitConfigItemEnum(String meta){
        this.meta = meta;
    }

    public String getMeta() {
        return meta;
    }

    /**
     * Returns a new fixed-size list per call, in the order the status check visits items.
     */
    public static List<OrgInitConfigItemEnum> queryNeedBillStatusItem(){
        return Arrays.asList(TAX_MAIN,
                ORG_MAPPING,
                ORG_PARAM);
    }

}
