/*
 * Decides which tax type a payment uses from a declaration type and an entry tax type, turns that
 * code into a localized display name, and lists the declaration types that belong to an app or tax
 * type by code prefix. Both the name lookup and the list fall back to the template-type map.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;

/** 税种：申报类型与缴款税种的对应、税种名称 */
public class TaxTypeUtils {
    /** 附加税费拆分后的税种：城市维护建设税、教育费附加、地方教育附加 */
    public static final List<String> FJSF_SPLIT = Arrays.asList("cswhjss", "jyffj", "dfjyfj");

    /** 缴款税种：申报分录的税种（taxtypes）优先，否则为申报类型 */
    public static String getTaxType(String type, String taxtypes) {
        // Example: type "zzs" with taxtypes " cswhjss " gives "cswhjss". With taxtypes null or
        // blank it gives "zzs".
        return taxtypes == null || taxtypes.trim().isEmpty() ? type : taxtypes.trim();
    }

    public static String getTaxTypeName(String type, String taxtypes) {
        String taxType = getTaxType(type, taxtypes);
        // A null tax type is switched on as an empty string, so it reaches the default branch
        // instead of throwing.
        switch (taxType == null ? "" : taxType) {
            case "zzs":
                return ResManager.loadKDString("增值税", "TaxTypeUtils_0", "taxc-bdtaxr-common");
            case "fjsf":
                return ResManager.loadKDString("附加税费", "TaxTypeUtils_1", "taxc-bdtaxr-common");
            case "cswhjss":
                return ResManager.loadKDString("城市维护建设税", "TaxTypeUtils_2", "taxc-bdtaxr-common");
            case "jyffj":
                return ResManager.loadKDString("教育费附加", "TaxTypeUtils_3", "taxc-bdtaxr-common");
            case "dfjyfj":
                return ResManager.loadKDString("地方教育附加", "TaxTypeUtils_4", "taxc-bdtaxr-common");
            case "qysds":
                return ResManager.loadKDString("企业所得税", "TaxTypeUtils_5", "taxc-bdtaxr-common");
            default:
                // Codes outside the cases are looked up in the template-type map, and an unknown
                // code is returned as its own name.
                return TemplateTypeConstant.getNsrtypemap().getOrDefault(taxType, taxType);
        }
    }

    /** 应用（或指定税种）下的申报类型：编码以税种编码开头；多税种应用无税种时为全部类型 */
    public static List<String> getTemplateTypeList(String appId, String taxType) {
        // An explicit taxType overrides the app's category. When both are absent the prefix stays
        // null and every key in the map passes the filter.
        String prefix = taxType == null || taxType.isEmpty() ? TaxAppEnum.getCategoryType(appId, null) : taxType;
        Map<String, String> types = TemplateTypeConstant.getNsrtypemap();
        return types.keySet().stream().filter(t -> prefix == null || t.startsWith(prefix)).collect(Collectors.toList());
    }
}
