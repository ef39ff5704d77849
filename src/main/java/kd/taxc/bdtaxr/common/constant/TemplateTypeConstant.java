/*
 * Template-type lookup tables. The first is a localised name for every declaration template type,
 * followed by one entry per financial report type. The second is the list of template types under
 * each declare tax code. Both maps are built fresh on each call and keep insertion order. The
 * public lists group specific tax types for code that handles those groups separately.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;

/**
 * 模板类型常量：模板类型名称、税种下的模板类型、其他税费税种。
 */
public class TemplateTypeConstant {

    /** 其他税费（totf）按申报明细所属期缴款的税种 */
    public static final List<String> TOTF_TAXTYPE = Arrays.asList("ghjf", "sljsjj", "ljclf", "whsyjsf", "qtsf_tysbb",
            "ghcbj", "dwfhf", "totf_cjrjybzj");

    /** 水土保持补偿费（带征收子目）税种 */
    public static final List<String> TOTF_TAXTYPE_STBCBCF = Arrays.asList("stbcbcf", "stbcbcf_jsqsr", "stbcbcf_kcqsr", "stbcbcf_qtsr");

    /** 增值税实际计提底稿类型 */
    public static final List<String> TCVAT_SJJT_TYPES = Arrays.asList("draft_zzsybnsr_sjjt", "draft_zzsxgmnsr_sjjt",
            "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_yz_fzjg_Sjjt");

    /**
     * Each pair holds a template type and its default Chinese name. The pair order becomes the
     * order of getNsrtypemap, and the name is the fallback text of its resource.
     */
    private static final String[][] NAMES = {
            {"zzsybnsr", "增值税一般纳税人申报表"}, {"zzsxgmnsr", "增值税小规模纳税人申报表"},
            {"zzsybnsr_ybhz", "增值税一般纳税人汇总申报表"}, {"zzsybnsr_hz_zjg", "增值税汇总纳税总机构申报表"},
            {"zzsybnsr_yz_zjg", "增值税预征总机构申报表"}, {"zzsybnsr_yz_fzjg", "增值税预征分支机构申报表"},
            {"zzsyjskb", "增值税预缴税款表"}, {"zzstz", "增值税调整"}, {"VAT_RTA", "增值税计提与申报比对表"},
            {"fjsf", "附加税费申报表"}, {"tcvat_taxrefund", "增值税留抵退税申请表"},
            {"jzjt_tssqb", "即征即退退税申请表"}, {"jzjt_tsjsdg", "即征即退退税计算底稿"},
            {"ncpdg", "农产品核定扣除底稿"}, {"ncpdg_import", "农产品进项税额底稿"},
            {"qysdsjb", "企业所得税月（季）度预缴申报表"}, {"qysds_hdzs_jb", "企业所得税核定征收月（季）度申报表"},
            {"qysdsnb", "企业所得税年度申报表"}, {"qysdsnb_fzjg", "企业所得税分支机构年度申报表"},
            {"qysds_hdzs_nb", "企业所得税核定征收年度申报表"}, {"CITRTA", "企业所得税计提与申报比对表"},
            {"rdesd_yhmx", "研发费用加计扣除优惠明细表"}, {"rdesd_gxqyyhmx", "高新技术企业优惠明细表"},
            {"hnte_fzzhz", "高新技术企业辅助账汇总表"},
            {"sdsjt_bd", "所得税计提底稿（本地账簿）"}, {"sdsjt_jt", "所得税计提底稿（集团账簿）"},
            {"jtysbbd_bd", "计提与申报比对表（本地账簿）"}, {"jtysbbd_jt", "计提与申报比对表（集团账簿）"},
            {"gljydg", "关联交易底稿"}, {"gljysb", "关联业务往来报告表"},
            {"ccxws", "财产和行为税纳税申报表"}, {"fcscztdsys", "房产税、城镇土地使用税申报表"},
            {"fcs", "房产税申报表"}, {"fcsprice", "从价计征房产税申报表"}, {"fcshire", "从租计征房产税申报表"},
            {"cztdsys", "城镇土地使用税申报表"}, {"yhs_bd", "印花税计提底稿（本地账簿）"},
            {"fcs_bd", "房产税计提底稿（本地账簿）"}, {"cztdsys_bd", "城镇土地使用税计提底稿（本地账簿）"},
            {"szys_a", "水资源税申报表（A）"}, {"szys_b", "水资源税申报表（B）"},
            {"latyj", "土地增值税预征申报表"}, {"latqs", "土地增值税清算申报表"}, {"latwp", "土地增值税尾盘申报表"},
            {"yhs", "印花税申报表"}, {"xfsjfj", "消费税及附加税费申报表"},
            {"tcept", "环境保护税申报表"}, {"tcrt", "资源税申报表"}, {"yys", "烟叶税申报表"},
            {"tcvvt", "车船税申报表"}, {"tvpt", "车辆购置税申报表"}, {"whsyjsf", "文化事业建设费申报表"},
            {"qtsf_tysbb", "其他税费通用申报表"}, {"qtsf_fsstysbb", "非税收入通用申报表"},
            {"totf_cjrjybzj", "残疾人就业保障金申报表"},
            {"dkdj", "代扣代缴非居民企业所得税申报表"}, {"kjqysds", "扣缴企业所得税申报表"},
            {"zdsybs_yd", "重点税源月度报送表"}, {"zdsybs_jd", "重点税源季度报送表"}, {"qhjtydbs", "千户集团月度报送表"},
            {"etrsc", "有效税率测算表"}, {"etrscsum", "有效税率测算汇总表"},
            {"Overseas_CIT", "境外企业所得税申报表"}, {"Overseas_VAT", "境外增值税申报表"}, {"USA_CIT", "美国企业所得税申报表"},
            {"Overseas_CIT_RTA", "境外企业所得税计提与申报比对表"}, {"Overseas_VAT_RTA", "境外增值税计提与申报比对表"},
            {"USA_CIT_RTA", "美国企业所得税计提与申报比对表"},
            {"draft_zzsybnsr", "增值税一般纳税人底稿"}, {"draft_zzsxgmnsr", "增值税小规模纳税人底稿"},
            {"draft_zzsybnsr_ybhz", "增值税汇总申报底稿"}, {"draft_zzsybnsr_hz_zjg", "增值税汇总纳税总机构底稿"},
            {"draft_zzsybnsr_yz_zjg", "增值税预征总机构底稿"}, {"draft_zzsybnsr_yz_fzjg", "增值税预征分支机构底稿"},
            {"draft_zzsybnsr_sjjt", "增值税一般纳税人计提底稿"}, {"draft_zzsxgmnsr_sjjt", "增值税小规模纳税人计提底稿"},
            {"draft_zzsybnsr_ybhz_sjjt", "增值税汇总申报计提底稿"}, {"draft_zzsybnsr_hz_zjg_sjjt", "增值税汇总纳税总机构计提底稿"},
            {"draft_zzsybnsr_yz_zjg_sjjt", "增值税预征总机构计提底稿"}, {"draft_zzsybnsr_yz_fzjg_Sjjt", "增值税预征分支机构计提底稿"},
            {"draft_qysdsjb", "企业所得税预缴底稿"}, {"draft_qysdsnb", "企业所得税年度底稿"}};

    /** 模板类型 -> 名称 */
    public static Map<String, String> getNsrtypemap() {
        // Capacity is sized from the name table, with room for the financial types added
        // afterwards.
        Map<String, String> map = new LinkedHashMap<>(NAMES.length * 2 + 24);
        for (String[] n : NAMES) {
            // The resource key is built from the type code, e.g. "fcs" loads key
            // TemplateTypeConstant_fcs, with the table name as default.
            map.put(n[0], ResManager.loadKDString(n[1], "TemplateTypeConstant_" + n[0], "taxc-bdtaxr-common"));
        }
        // Financial report types are added after the fixed names. Their label is the localised
        // "财务报表" text followed by the type code; a code equal to an earlier key would replace that
        // entry.
        for (String fr : ImportDataConstant.getFinancialTypes()) {
            map.put(fr, ResManager.loadKDString("财务报表", "TemplateTypeConstant_FR", "taxc-bdtaxr-common") + fr);
        }
        return map;
    }

    /** 申报税种编码 -> 其模板类型 */
    public static Map<String, String[]> getTypeMap() {
        // Insertion order is kept, so callers iterate the tax codes in the order written below.
        Map<String, String[]> map = new LinkedHashMap<>(16);
        // The VAT group also contains the prepayment table type, besides the six return types.
        map.put("zzs", new String[]{"zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg", "zzsyjskb"});
        map.put("qysds", new String[]{"qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb"});
        // A tax code may own several template types, e.g. fcs covers the general, price-based and
        // rent-based forms.
        map.put("fcs", new String[]{"fcs", "fcsprice", "fcshire"});
        map.put("cztdsys", new String[]{"cztdsys"});
        // Several tax codes own a single template type whose name differs from the code, such as
        // clgzs → tvpt and cjrjybzj → totf_cjrjybzj.
        map.put("tdzzs", new String[]{"latyj", "latqs", "latwp"});
        map.put("clgzs", new String[]{"tvpt"});
        map.put("tcwat", new String[]{"szys_a", "szys_b"});
        map.put("cjrjybzj", new String[]{"totf_cjrjybzj"});
        map.put("yhs", new String[]{"yhs"});
        map.put("tcept", new String[]{"tcept"});
        map.put("tcrt", new String[]{"tcrt"});
        map.put("yys", new String[]{"yys"});
        map.put("tcvvt", new String[]{"tcvvt"});
        map.put("whsyjsf", new String[]{"whsyjsf"});
        return map;
    }
}
