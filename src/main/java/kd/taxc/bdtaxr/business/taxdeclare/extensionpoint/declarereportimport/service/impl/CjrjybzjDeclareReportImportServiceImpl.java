/*
 * Adapts an imported Excel fee declaration: it counts the detail rows on the main sheet, resolves
 * the payer by name to fill in the tax authority and a fixed data type, and rejects negative
 * detail amounts. Values travel in a flat map whose keys join parts with '#', so every lookup and
 * check builds or splits keys with that separator. The negative-value check runs from both
 * initImportData and validResultMap.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 残疾人就业保障金申报表导入
 */
public class CjrjybzjDeclareReportImportServiceImpl  implements DeclareReportImportService {
    private static Log logger = LogFactory.getLog(DiscountsInfoDeclareReportImportServiceImpl.class);
    //申报主表标识
    private final static String MAINTABLE = "tpo_declare_main_tsc";

    private static final String SPACE_SIGN = "#";
    /**
     * 残疾人就业保障金定义_扩展单据体
     */
    private static final String CJRJYBZJDTH_PREFIX = "cjrjybzjdth" + SPACE_SIGN;
    /**
     * 缴款人基本信息
     */
    private static final String TCVAT_NSRXX_PREFIX = "tcvat_nsrxx" + SPACE_SIGN;

    /**
     * Maps each detail-row field key to its localized label; the label is read only to name the
     * offending field in the negative-value error, and a key missing here formats as null in that
     * message.
     */
    private final static Map<String, String> typeMap = new HashMap<String, String>() {
        {
            put("snzzzggzze", ResManager.loadKDString("上年在职职工工资总额","CjrjybzjDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]));
            put("snzzzgrs", ResManager.loadKDString("上年在职职工人数","CjrjybzjDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]));
            put("yapcjrjybl", ResManager.loadKDString("应安排残疾人就业比例","CjrjybzjDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]));
            put("snsjapcjrjyrs", ResManager.loadKDString("上年实际安排残疾人就业人数","CjrjybzjDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]));
            put("snzzzgnpjgz", ResManager.loadKDString("上年在职职工年平均工资（或当地社会平均工资的2倍）","CjrjybzjDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]));
            put("cjrbqynse", ResManager.loadKDString("本期应纳费额","CjrjybzjDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]));
            put("cjrbqjmse", ResManager.loadKDString("本期减免费额","CjrjybzjDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]));
            put("cjrbqyjse", ResManager.loadKDString("本期已缴费额","CjrjybzjDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]));
            put("cjrbqybtse", ResManager.loadKDString("本期应补（退）费额","CjrjybzjDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0]));
        }
    };

    /**
     * 校验excel中的数据，如果校验不通过，则源文件不会保存，并且会报错提示校验的信息
     *  如果要改变excel中其他sheet的数据，可以在excelDataMap中修改
     *  如果要修改从excel中读取到的值，可以返回值中的ValidDataResultVo#resultMap中修改
     *
     * @param excelDataMap excel中的数据集合
     * @return ValidDataResultVo 如果要校验不通过，传false，resultMap不用传
     */
    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        // Accepts every workbook without inspecting it or the template; this class checks the
        // processed result map instead.
        return ValidDataResultVo.success();
    }

    /**
     * 加工excel中的数据，补充申报所需的字段
     * @param importDataVo 申报所需基础参数
     * @param resultMap 从excel中读出来的数据（已被预处理过格式{key(sheetName#cellName 注意带井号), value}）
     */
    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap){
        // The payer name on the main table must match a registered taxpayer, otherwise the import
        // stops with a business exception.
        String orgname = resultMap.get(MAINTABLE + SPACE_SIGN + "nsrmc");
        DynamicObject dobj = (DynamicObject)TaxcMainDataServiceHelper.queryTaxcMainByTaxpayer(orgname).getData();
        if(dobj==null)
        {
            throw new KDBizException(ResManager.loadKDString("申报表的缴费人名称不符合要求，缴费人名称必须为纳税主体信息里的纳税人名称且状态为已审核","CjrjybzjDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]));
        }
        // Stores the payer's tax office id in the map under the main-table prefix, next to the
        // imported main-table fields.
        resultMap.put(MAINTABLE + SPACE_SIGN + "taxauthority", dobj.getString("taxoffice.id") );
        resultMap.put(MAINTABLE + SPACE_SIGN + "datatype", "2" );


        // Repeats the detail-row check after the main-table fields are added.
        checkDynRowData(resultMap);

    }

    private void validateDates(Date skssqq, Date skssqz) {
    }


    /**
     * 简单的校验sheet中数据
     */
    @Override
    public ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template){
        checkDynRowData(resultMap);
        return ValidDataResultVo.success();
    }

    /**
     * Checks only keys with exactly three '#' parts whose first part plus '#' is a prefix of the
     * detail prefix, and skips the cjrxh column. Each remaining value is parsed as a BigDecimal
     * and must be zero or more. For example, 'cjrjybzjdth#1#cjrbqynse' with '-5' throws an error
     * naming the cjrbqynse label, while '0' passes.
     */
    private static void checkDynRowData(Map<String, String> resultMap) {
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split(SPACE_SIGN);
            if(split.length == 3) {
                if(CJRJYBZJDTH_PREFIX.startsWith(split[0]+SPACE_SIGN) && !"cjrxh".equals(split[2]) ) {
                    String field = entry.getValue();
                    BigDecimal fieldValue = new BigDecimal(field);
                    if(BigDecimal.ZERO.compareTo(fieldValue) > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("申报表的%s数值必须大于等于0","CjrjybzjDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]), typeMap.get(split[2])));
                    }
                }
            }
        }
    }

    /**
     * Works only for the sheet with the localized main-sheet name; other sheets give an empty
     * list. It finds the row holding the payer-name label and the row holding the handler-ID
     * label, then sizes the detail block as the gap minus six fixed rows. For example, labels on
     * rows 3 and 15 give 15 - 3 - 6 = 6 rows. A missing label leaves its row at 0.
     */
    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList<>();

        // 残疾人情况
        int firstRow = 0;
        int secondRow = 0;
        if (ResManager.loadKDString("主表", "CjrjybzjDeclareReportImportServiceImpl_11", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // Uses contains, so a key holding the sheet name plus '#' anywhere counts as this
                // sheet.
                if (!entry.getKey().contains(sheetName + SPACE_SIGN)) {
                    continue;
                }
                if (entry.getValue().contains(ResManager.loadKDString("缴费人名称", "CjrjybzjDeclareReportImportServiceImpl_12", "taxc-bdtaxr", new Object[0]))) {
                    // The key's second '#' part is read as the row number.
                    firstRow = Integer.parseInt(entry.getKey().split(SPACE_SIGN)[1]);
                } else if (entry.getValue().contains(ResManager.loadKDString("经办人身份证号", "CjrjybzjDeclareReportImportServiceImpl_13", "taxc-bdtaxr", new Object[0]))) {
                    secondRow = Integer.parseInt(entry.getKey().split(SPACE_SIGN)[1]);
                }
            }
            // Ties the count to cjrjybzjdth, the entity whose values checkDynRowData validates.
            dynRowList.add(new DynRowVo(0, "cjrjybzjdth", secondRow - firstRow - 6));
        }
        return dynRowList;
    }
}
