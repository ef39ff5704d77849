/*
 * Maps each declare page to its replacement page and list entity. Each constant's name doubles as
 * a route name whose text before the first underscore is the app id, which is how
 * TaxDeclareRouteHelper uses it.
 */
package kd.taxc.bdtaxr.common.taxdeclare.enums;

/**
 * 申报界面在 2.0 与 3.0 元数据间的路由：2.0 申报界面 -> 3.0 申报界面、3.0 列表。
 */
public enum TaxDeclareMetaRouteEnum {
    tcnfep_dkdj("tcnfep_dkdj_declare_main", "tcnfep_dkdj_decl_main_new", "tcnfep_dkdj_decl_list_new"),
    tcnfep_kj("tcnfep_kj_declare_main", "tcnfep_kj_decl_main_new", "tcnfep_kj_decl_list_new");

    private final String declarePage;
    private final String threeMetaEntity;
    private final String threeListMetaEntity;

    TaxDeclareMetaRouteEnum(String declarePage, String threeMetaEntity, String threeListMetaEntity) {
        this.declarePage = declarePage;
        this.threeMetaEntity = threeMetaEntity;
        this.threeListMetaEntity = threeListMetaEntity;
    }

    /**
     * Returns the constant name, for example tcnfep_kj, from which the app id tcnfep is read.
     */
    public String getName() {
        return name();
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getThreeMetaEntity() {
        return threeMetaEntity;
    }

    public String getThreeListMetaEntity() {
        return threeListMetaEntity;
    }

    /** 按 2.0 申报界面取，未登记为 null */
    public static TaxDeclareMetaRouteEnum getEnumByDeclarePage(String declarePage) {
        for (TaxDeclareMetaRouteEnum e : values()) {
            // The match is exact and case-sensitive; an unlisted or null page gives null.
            if (e.declarePage.equals(declarePage)) {
                return e;
            }
        }
        return null;
    }
}
