/*
 * Registers each declaration template type with its draft type and the pages used to declare,
 * view, draft, query drafts, edit and list, plus its model version and whether it is a
 * declaration. Callers find a constant by template type with getEnumByDeclareType, or by draft
 * type with getEnumByDraftType, and then read the page they need. An empty string means the type
 * has no such page. Both lookups scan in declaration order and return the first match.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 申报模板类型与其界面：底稿类型、申报界面、已申报查看界面、底稿界面、底稿查询列表、编辑界面、列表、
 * 模型版本（2.0/3.0）、是否申报表（否为底稿类）。未知的界面为空串。
 * 替身界面编号：2.0 申报界面与查看界面 &lt;应用&gt;_declare（tcvat、tccit、tcret、tcsd、totf、tcvvt 各一个）、
 * 企业所得税底稿界面 tccit_draft_page，这些界面在其他应用，其真实编号此处未知。
 */
public enum TemplateEnum {
    /**
     * The six VAT entries share every page and differ only in template and draft type; each draft
     * type is "draft_" plus the template type.
     */
    ZZSYBNSR("zzsybnsr", "draft_zzsybnsr", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    ZZSXGMNSR("zzsxgmnsr", "draft_zzsxgmnsr", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "draft_zzsybnsr_ybhz", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "draft_zzsybnsr_hz_zjg", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_zjg", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "draft_zzsybnsr_yz_fzjg", "tcvat_declare", "tcvat_declare", "tcvat_draft_page", "tcvat_query_ybnsr", "", "tcvat_zzs_declare_list", "2.0", true),
    /**
     * An empty draftType means no draft; getEnumByDraftType skips such entries, so they can never
     * be found by draft type.
     */
    ZZSYJSKB("zzsyjskb", "", "tcvat_declare", "tcvat_declare", "", "", "", "tcvat_zzs_declare_list", "2.0", true),
    QYSDSJB("qysdsjb", "draft_qysdsjb", "tccit_declare", "tccit_declare", "tccit_draft_page", "tccit_seasonal_dg_bill", "", "tccit_query_report", "2.0", true),
    QYSDS_HDZS_JB("qysds_hdzs_jb", "", "tccit_declare", "tccit_declare", "", "tccit_seasonal_dg_bill", "", "tccit_query_report", "2.0", true),
    QYSDSNB("qysdsnb", "draft_qysdsnb", "tccit_declare", "tccit_declare", "tccit_draft_page", "tccit_year_dg_bill", "", "tccit_quarterly_report", "2.0", true),
    QYSDSNB_FZJG("qysdsnb_fzjg", "", "tccit_declare", "tccit_declare", "", "tccit_year_dg_bill", "", "tccit_quarterly_report", "2.0", true),
    QYSDS_HDZS_NB("qysds_hdzs_nb", "", "tccit_declare", "tccit_declare", "", "tccit_year_dg_bill", "", "tccit_quarterly_report", "2.0", true),
    CCXWS("ccxws", "", "tcret_declare", "tcret_declare", "", "", "", "tcret_query_report", "2.0", true),
    FCSCZTDSYS("fcscztdsys", "", "tcret_declare", "tcret_declare", "", "", "", "tcret_declare_query", "2.0", true),
    YHS("yhs", "", "tcsd_declare", "tcsd_declare", "", "", "", "tcsd_yhs_declare_list", "2.0", true),
    TCEPT("tcept", "", "totf_declare", "totf_declare", "", "", "", "totf_nssb_query", "2.0", true),
    TCRT("tcrt", "", "totf_declare", "totf_declare", "", "", "", "totf_nssb_query", "2.0", true),
    YYS("yys", "", "totf_declare", "totf_declare", "", "", "", "totf_nssb_query", "2.0", true),
    TCVVT("tcvvt", "", "totf_declare", "totf_declare", "", "", "", "totf_nssb_query", "2.0", true),
    TVPT("tvpt", "", "totf_declare", "totf_declare", "", "", "", "totf_nssb_query", "2.0", true),
    ZDSYBS_YD("zdsybs_yd", "", "tcvvt_declare", "tcvvt_declare", "", "", "", "tcvvt_tras_declare_list", "2.0", true),
    ZDSYBS_JD("zdsybs_jd", "", "tcvvt_declare", "tcvvt_declare", "", "", "", "tcvvt_tras_declare_list", "2.0", true),
    QHJTYDBS("qhjtydbs", "", "tcvvt_declare", "tcvvt_declare", "", "", "", "tcvvt_month_declare_list", "2.0", true),
    /**
     * XFSJFJ has no declare page or edit page, only the show page, the list page and version
     * "3.0".
     */
    XFSJFJ("xfsjfj", "", "", "multi_declare_show", "", "", "", "tcct_xfsjfj_declare_query", "3.0", true),
    TOTF_CJRJYBZJ("totf_cjrjybzj", "", "totf_cjrjybzj_declare", "multi_declare_show", "", "", "totf_cjrjybzj_declare", "totf_jybz_declare_query", "3.0", true),
    DKDJ("dkdj", "", "tcnfep_dkdj_declare_main", "multi_declare_show", "", "", "tcnfep_dkdj_declare_main", "tcnfep_dkdj_declare_main", "2.0", true),
    KJQYSDS("kjqysds", "", "tcnfep_kj_declare_main", "multi_declare_show", "", "", "tcnfep_kj_declare_main", "tcnfep_kj_declare_main", "2.0", true),
    GLJYSB("gljysb", "", "ictm_declartion_edit", "multi_declare_show", "", "", "ictm_declartion_edit", "", "3.0", true),
    /**
     * declare false marks the draft-style templates; GLJYDG has an edit page but no show page or
     * list page.
     */
    GLJYDG("gljydg", "", "ictm_draft_edit", "", "", "", "ictm_draft_edit", "", "3.0", false),
    SDSJT_BD("sdsjt_bd", "", "itp_papers_edit", "", "", "", "itp_papers_edit", "itp_draft_query_list", "3.0", false),
    SDSJT_JT("sdsjt_jt", "", "itp_papers_edit", "", "", "", "itp_papers_edit", "itp_draft_query_list", "3.0", false),
    JTYSBBD_BD("jtysbbd_bd", "", "itp_accrual_declare_than", "", "", "", "itp_accrual_declare_than", "itp_accrualdec_than_list", "3.0", false),
    JTYSBBD_JT("jtysbbd_jt", "", "itp_accrual_declare_than", "", "", "", "itp_accrual_declare_than", "itp_accrualdec_than_list", "3.0", false),
    VAT_RTA("VAT_RTA", "", "tcvat_rta_edit", "", "", "", "tcvat_rta_edit", "tcvat_rta_query", "3.0", false),
    CITRTA("CITRTA", "", "tccit_citrta_edit", "", "", "", "tccit_citrta_edit", "tccit_citrta_query", "3.0", false),
    JZJT_TSSQB("jzjt_tssqb", "", "tcvat_jzjt_tssqb_edit", "", "", "", "tcvat_jzjt_tssqb_edit", "tcvat_tssqb_query", "3.0", false),
    JZJT_TSJSDG("jzjt_tsjsdg", "", "tcvat_jzjt_draft_edit", "", "", "", "tcvat_jzjt_draft_edit", "tcvat_tsjs_draft_query", "3.0", false),
    NCPDG("ncpdg", "", "tcvat_ncp_deduction_edit", "", "", "", "tcvat_ncp_deduction_edit", "tcvat_ncp_draft_main", "3.0", false),
    TCVAT_TAXREFUND("tcvat_taxrefund", "", "tcvat_taxrefund_edit", "", "", "", "tcvat_taxrefund_edit", "tcvat_taxrefund", "3.0", false),
    RDESD_YHMX("rdesd_yhmx", "", "rdesd_yhmxb_edit", "", "", "", "rdesd_yhmxb_edit", "", "3.0", false),
    RDESD_GXQYYHMX("rdesd_gxqyyhmx", "", "rdesd_gxqyyhmxb_edit", "", "", "", "rdesd_gxqyyhmxb_edit", "", "3.0", false),
    Overseas_CIT("Overseas_CIT", "", "gtcp_normal_declare", "", "", "", "gtcp_normal_declare", "gtcp_normal_draft_list", "3.0", false),
    Overseas_VAT("Overseas_VAT", "", "gtcp_normal_declare", "", "", "", "gtcp_normal_declare", "gtcp_normal_draft_list", "3.0", false),
    /**
     * The constant name differs from its template type: lookups use "USA_CIT", and
     * getEnumByDeclareType("usa_cit") returns this entry.
     */
    Overseas_USA_CIT("USA_CIT", "", "gtcp_normal_declare", "", "", "", "gtcp_normal_declare", "gtcp_normal_draft_list", "3.0", false),
    Overseas_CIT_RTA("Overseas_CIT_RTA", "", "gtcp_jt_declare_than", "", "", "", "gtcp_jt_declare_than", "gtcp_jt_declare_than_list", "3.0", false),
    Overseas_VAT_RTA("Overseas_VAT_RTA", "", "gtcp_jt_declare_than", "", "", "", "gtcp_jt_declare_than", "gtcp_jt_declare_than_list", "3.0", false),
    USA_CIT_RTA("USA_CIT_RTA", "", "gtcp_jt_declare_than", "", "", "", "gtcp_jt_declare_than", "gtcp_jt_declare_than_list", "3.0", false);

    private final String declareType;
    /**
     * Empty when the template has no draft; otherwise getEnumByDraftType also matches this value
     * with "_sjjt" appended.
     */
    private final String draftType;
    /**
     * Empty only for XFSJFJ; the "2.0" entries use their app's declare page.
     */
    private final String declarePage;
    /**
     * Empty exactly for the entries whose declare flag is false.
     */
    private final String declareShowPage;
    /**
     * Non-empty exactly where draftType is non-empty.
     */
    private final String draftPage;
    /**
     * Also set for some entries that have no draft type, e.g. QYSDS_HDZS_JB.
     */
    private final String draftQueryPage;
    /**
     * Empty for the "2.0" entries except DKDJ and KJQYSDS, and also for XFSJFJ.
     */
    private final String editPage;
    /**
     * Empty only for GLJYSB, GLJYDG, RDESD_YHMX and RDESD_GXQYYHMX.
     */
    private final String listPage;
    /**
     * Held as the text "2.0" or "3.0", so compare it as a string.
     */
    private final String version;
    private final boolean declare;

    /**
     * All arguments except the last are positional strings in the order declareType, draftType,
     * declarePage, declareShowPage, draftPage, draftQueryPage, editPage, listPage, version; a
     * shifted value still compiles and silently points to the wrong page.
     */
    TemplateEnum(String declareType, String draftType, String declarePage, String declareShowPage, String draftPage,
                 String draftQueryPage, String editPage, String listPage, String version, boolean declare) {
        this.declareType = declareType;
        this.draftType = draftType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
        this.draftPage = draftPage;
        this.draftQueryPage = draftQueryPage;
        this.editPage = editPage;
        this.listPage = listPage;
        this.version = version;
        this.declare = declare;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    public String getDraftPage() {
        return draftPage;
    }

    public String getDraftQueryPage() {
        return draftQueryPage;
    }

    public String getEditPage() {
        return editPage;
    }

    public String getListPage() {
        return listPage;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDeclare() {
        return declare;
    }

    /** 按申报模板类型取（不区分大小写），未登记为 null */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            // Case-insensitive exact match, e.g. "QYSDSJB" returns QYSDSJB; null never matches. No
            // two entries share a declare type, even ignoring case, so declaration order does not
            // decide the result.
            if (e.declareType.equalsIgnoreCase(declareType)) {
                return e;
            }
        }
        return null;
    }

    /** 按底稿类型取，计提底稿（..._sjjt）归其申报底稿；未登记为 null */
    public static TemplateEnum getEnumByDraftType(String draftType) {
        for (TemplateEnum e : values()) {
            // The isEmpty guard keeps entries without drafts out; without it, "_sjjt" would match
            // each of them through "" + "_sjjt". For example, "draft_qysdsnb_sjjt" returns
            // QYSDSNB, "DRAFT_ZZSXGMNSR" returns ZZSXGMNSR, and null returns null.
            if (!e.draftType.isEmpty() && (e.draftType.equalsIgnoreCase(draftType)
                    || (e.draftType + "_sjjt").equalsIgnoreCase(draftType))) {
                return e;
            }
        }
        return null;
    }
}
