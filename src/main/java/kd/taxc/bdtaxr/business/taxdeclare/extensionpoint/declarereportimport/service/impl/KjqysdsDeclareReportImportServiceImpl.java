/*
 * Import service for withholding enterprise income tax declarations. It checks the imported cell
 * map for required fields, sets the tax period, and supplies a bill number. validResultMap reads
 * the declaration-mode cell. For value "1" it requires every field in mustInputCheck1, for "2"
 * every field in mustInputCheck2, and for any other value it requires none. initImportData writes
 * the period bounds for the current month into both the ImportDataVo and the cell map.
 * queryReportExistsId always returns null, so no existing declaration is ever found through this
 * class.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * @Description: 扣缴企业所得税 导入服务
 */
public class KjqysdsDeclareReportImportServiceImpl implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(KjqysdsDeclareReportImportServiceImpl.class);
    /**
     * Maps an "entity_1#field" key to its localized label. These are the fields required when the
     * declaration mode is "1". Because it is a HashMap, the order in which fields are checked, and
     * so which missing field is reported first, does not follow insertion order.
     */
    private static Map<String, MultiLangEnumBridge> mustInputCheck1 = new HashMap<>();
    /**
     * Fields required when the declaration mode is "2", keyed and labelled the same way as
     * mustInputCheck1.
     */
    private static Map<String, MultiLangEnumBridge> mustInputCheck2 = new HashMap<>();

    static {
        // The bridge's description, read through getDescription, fills the "%s" in the
        // missing-field error message.
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_contractname", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同名称", "KjqysdsDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_0", "taxc-bdtaxr"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_contractnumber", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同编号", "KjqysdsDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_1", "taxc-bdtaxr"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_startdate", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同执行起始时间", "KjqysdsDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_2", "taxc-bdtaxr"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_enddate", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同执行终止时间", "KjqysdsDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_3", "taxc-bdtaxr"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_contractamount", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#合同总金额", "KjqysdsDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_4", "taxc-bdtaxr"));
        mustInputCheck1.put("tcnfep_fdyqkjhzxsbqk_1#tcnfep_fdyqkjhzxsbqk_currency", new MultiLangEnumBridge(ResManager.loadKDString("法定源泉扣缴和自行申报情况#币种", "KjqysdsDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_5", "taxc-bdtaxr"));
        //必填2
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_zdkjwsbh", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#指定扣缴文书编号", "KjqysdsDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_6", "taxc-bdtaxr"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_hdlrl", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#按核定利润率计算，核定利润率水平%", "KjqysdsDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_7", "taxc-bdtaxr"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_paydate", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#支付日期", "KjqysdsDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_8", "taxc-bdtaxr"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_payamount", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#支付金额（人民币，元）", "KjqysdsDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_9", "taxc-bdtaxr"));
        mustInputCheck2.put("tcnfep_zgswjgzdkjqk_1#tcnfep_zgswjgzdkjqk_bckjskje", new MultiLangEnumBridge(ResManager.loadKDString("主管税务机关指定扣缴情况#本次扣缴税款金额", "KjqysdsDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]), "KjqysdsImportServiceImpl_10", "taxc-bdtaxr"));
    }


    @Override
    public String getBillNo(String id, String skssqz) {
        // Both arguments are ignored. The number is generated from the main declaration entity
        // alone.
        return DeclareServiceHelper.generateSBBNo("tcnfep_kj_declare_main");
    }

    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {


        // Only the exact strings "1" and "2" trigger a check. Null or any other mode skips
        // validation and the method returns success.
        String sbfs = resultMap.get("tcnfep_kjywrjbxx_1#tcnfep_kjywrjbxx_sbfs");
        if ("1".equals(sbfs)) {
            for (Map.Entry<String, MultiLangEnumBridge> entry : mustInputCheck1.entrySet()) {
                String value = resultMap.get(entry.getKey());
                if (StringUtil.isBlank(value)) {
                    // Validation stops at the first blank field and throws, so one import reports
                    // at most one missing field.
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写：%s", "KjqysdsDeclareReportImportServiceImpl_11", "taxc-bdtaxr", new Object[0]), entry.getValue().getDescription()));
                }
            }
        } else if ("2".equals(sbfs)) {
            // The mode-2 loop reuses the same message key as mode 1, so only the label differs
            // between the two errors.
            for (Map.Entry<String, MultiLangEnumBridge> entry : mustInputCheck2.entrySet()) {
                String value = resultMap.get(entry.getKey());
                if (StringUtil.isBlank(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请填写：%s", "KjqysdsDeclareReportImportServiceImpl_11", "taxc-bdtaxr", new Object[0]), entry.getValue().getDescription()));
                }
            }
        }
        return ValidDataResultVo.success();


    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        // Both period bounds come from the server clock at import time, not from any value in the
        // imported sheet.
        Date today = new Date();
        Date startDate = DateUtils.getFirstDateOfMonth(today);
        importDataVo.setStartDate(startDate);
        // The period start is stored both on the VO and as a formatted string in resultMap under
        // the skssqq key, so later steps that read either one see the same date.
        resultMap.put("tpo_declare_main_tsc#skssqq", DateUtils.format(startDate));
        Date endDate = DateUtils.getLastDateOfMonth1(today);
        importDataVo.setEndDate(endDate);
        // The period end is mirrored into the VO and resultMap the same way, under the skssqz key.
        resultMap.put("tpo_declare_main_tsc#skssqz", DateUtils.format(endDate));
    }

    /**
     * 查询已存在申报底单，此处不查询，始终返回 null
     */
    @Override
    public DynamicObject queryReportExistsId(ImportDataVo vo) {
        // Returning null means every import is treated as having no existing report.
        return null;
    }

}
