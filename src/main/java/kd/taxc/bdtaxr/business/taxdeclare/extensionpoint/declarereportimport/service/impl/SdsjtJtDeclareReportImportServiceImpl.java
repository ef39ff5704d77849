/*
 * Supplies the group-level account-set marker for this corporate income tax group declaration
 * import, adds one flag to the import result map from a system parameter, and works out how many
 * variable rows each dynamic section of a known sheet holds. getDynRowList scans the Excel cell
 * map for heading labels and records the integer after the first "#" in each matching key as that
 * heading's row. It then subtracts one heading row from the next, less a fixed offset, to get each
 * section's row count. Each count is returned as a DynRowVo holding a section index, a section key
 * and the count.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/**
 * 所得税集团申报导入服务(集团总体)
 *
 */
public class SdsjtJtDeclareReportImportServiceImpl extends AbstractSdsjtDeclareReportImportServiceImpl {
    private static Log logger = LogFactory.getLog(SdsjtJtDeclareReportImportServiceImpl.class);

    /**
     * Returns a fixed comma-wrapped marker rather than a value read from the import data.
     */
    @Override
    public String getAccountSetType() {
        return ",jtzt,";
    }

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        // The parent runs first, so the flag written below overwrites any value the parent may
        // already have stored under the same key.
        super.initImportData(importDataVo, resultMap);
        //系统参数dysdszcfzfkrz为true时写入1，否则写入0
        String dysdszcfzfkrzParamValue = String.valueOf((Object) SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", Long.parseLong(importDataVo.getOrgId())));

        // The flag is "1" only when the parameter's string form is exactly "true". A missing
        // parameter becomes "null" through String.valueOf, and any other value also gives "0". A
        // non-numeric org id makes Long.parseLong throw before anything is written.
        resultMap.put("sjjs_dysdszcfzfkrz#sjjs_empty",Boolean.TRUE.toString().equals(dysdszcfzfkrzParamValue)?"1":"0");

    }

    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList<>(12);
        // Each sheet branch reuses these as heading row positions. A heading that never appears
        // leaves its value at 0, so a derived count can come out negative.
        int s = 0,j = 0,k = 0,l = 0,q = 0,r = 0,x = 0,y=0;
        // The sheet name is compared with a localized resource string, so a match depends on the
        // sheet name being in the same language as the loaded resources.
        if(ResManager.loadKDString("暂差永差管理", "SdsjtJtDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//暂差永差管理
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                // Only cells of the current sheet are considered; every other entry in the shared
                // map is passed over.
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                // This sheet uses exact trimmed equality instead of contains. That matters because
                // "永久性差异" and "暂时性差异" are substrings of the GAAP labels, so contains would let one
                // cell set two positions. If a label appears more than once, the entry visited
                // last wins.
                if (entry.getValue().trim().equals(ResManager.loadKDString("GAAP永久性差异", "SdsjtJtDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))) {//    GAAP永久性差异
                    s = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                } else if (entry.getValue().trim().equals(ResManager.loadKDString("GAAP暂时性差异", "SdsjtJtDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))) {//    GAAP暂时性差异
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }else if(entry.getValue().trim().equals(ResManager.loadKDString("永久性差异", "SdsjtJtDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]))){//永久性差异
                    k = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }else if(entry.getValue().trim().equals(ResManager.loadKDString("暂时性差异", "SdsjtJtDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]))){//暂时性差异
                    l = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }else if(entry.getValue().trim().equals(ResManager.loadKDString("可弥补亏损", "SdsjtJtDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]))){//可弥补亏损
                    q = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }

            // The count is the number of rows strictly between two headings. For example, GAAP
            // permanent at row 5 and GAAP temporary at row 9 give 9 - 5 - 1 = 3. The formula
            // assumes the headings appear in the order s < j < k < l < q.
            dynRowList.add(new DynRowVo(0, "zcycgl_gaap_yjxcy_cyxm",j - s - 1));
            dynRowList.add(new DynRowVo(1, "zcycgl_gaap_zsxcy_cyxm",k - j - 1));
            dynRowList.add(new DynRowVo(2, "zcycgl_yjxcy_cyxm",l - k - 1));
            dynRowList.add(new DynRowVo(3, "zcycgl_zsxcy_cyxm",q - l - 1));
        }
        if(ResManager.loadKDString("当期所得税", "SdsjtJtDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//当期所得税
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                // Here matching uses contains and does not stop at the first hit. Any cell whose
                // text includes a label sets that position, and one cell can set several
                // positions.
                if(entry.getValue().contains(ResManager.loadKDString("GAAP调整", "SdsjtJtDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]))){//    GAAP调整
                    s = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("永久性差异", "SdsjtJtDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]))){//永久性差异
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("暂时性差异", "SdsjtJtDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]))){//暂时性差异
                    k = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("应纳税所得", "SdsjtJtDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0]))){//应纳税所得
                    l = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("应纳税额", "SdsjtJtDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]))){//应纳税额
                    // q is stored one row above the "应纳税额" heading, and the offsets below are
                    // tuned to that shifted value.
                    q = Integer.parseInt(entry.getKey().split("#")[1])-1;
                }
                if(entry.getValue().contains(ResManager.loadKDString("实际应纳所得税额", "SdsjtJtDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]))){//实际应纳所得税额
                    r = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Example: s = 3 and j = 10 give 10 - 3 - 2 = 5 rows. For the later sections, l = 20
            // with the tax heading at row 31 (q = 30) gives 30 - 20 - 7 = 3, and r = 36 gives 36 -
            // 30 - 3 = 3.
            dynRowList.add(new DynRowVo(0, "dqsds_gaaptz_cyxm",j - s - 2));
            dynRowList.add(new DynRowVo(1, "dqsds_yjxcy_cyxm",k - j - 1));
            dynRowList.add(new DynRowVo(2, "dqsds_zsxcy_cyxm",l - k - 1));
            dynRowList.add(new DynRowVo(3, "dqsds_jnsejm_xm",q - l - 7));
            dynRowList.add(new DynRowVo(4, "dqsds_jwsedm_xm",r - q - 3));
        }
        if(ResManager.loadKDString("递延所得税", "SdsjtJtDeclareReportImportServiceImpl_11", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//递延所得税
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                // This sheet and the unrecognised-deferred-tax sheet below use identical labels
                // and the same formulas, differing only in their section keys.
                if(entry.getValue().contains(ResManager.loadKDString("GAAP暂时性差异", "SdsjtJtDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){//GAAP暂时性差异
                    s = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                // The label uses full-width parentheses, so a cell written with ASCII parentheses
                // will not match.
                if(entry.getValue().contains(ResManager.loadKDString("暂时性差异（税后）", "SdsjtJtDeclareReportImportServiceImpl_12", "taxc-bdtaxr", new Object[0]))){//暂时性差异（税后）
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("可弥补亏损", "SdsjtJtDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]))){//可弥补亏损
                    k = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Example: s = 4, j = 9 and k = 15 give 9 - 4 - 1 = 4 and 15 - 9 - 1 = 5 rows.
            dynRowList.add(new DynRowVo(0, "dysds_gaapzsxcy_sh_xm",j - s - 1));
            dynRowList.add(new DynRowVo(1, "dysds_zsxcy_sh_xm",k - j - 1));
        }
        if(ResManager.loadKDString("递延所得税未确认", "SdsjtJtDeclareReportImportServiceImpl_13", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//递延所得税未确认
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("GAAP暂时性差异", "SdsjtJtDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){//GAAP暂时性差异
                    s = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("暂时性差异（税后）", "SdsjtJtDeclareReportImportServiceImpl_12", "taxc-bdtaxr", new Object[0]))){//暂时性差异（税后）
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("可弥补亏损", "SdsjtJtDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]))){//可弥补亏损
                    k = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowList.add(new DynRowVo(0, "dysdswqr_gaapzsxcy_sh_xm",j - s - 1));
            dynRowList.add(new DynRowVo(1, "dysdswqr_zsxcy_sh_xm",k - j - 1));
        }
        if(ResManager.loadKDString("税金计算", "SdsjtJtDeclareReportImportServiceImpl_14", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//税金计算
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                // The continue statements stop a cell that matched one heading from also being
                // tested against the later labels.
                if(entry.getValue().contains(ResManager.loadKDString("当期所得税费用计算", "SdsjtJtDeclareReportImportServiceImpl_15", "taxc-bdtaxr", new Object[0]))){//当期所得税费用计算
                    s = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("递延所得税费用计算", "SdsjtJtDeclareReportImportServiceImpl_16", "taxc-bdtaxr", new Object[0]))){//递延所得税费用计算
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("递延所得税资产或负债计算", "SdsjtJtDeclareReportImportServiceImpl_17", "taxc-bdtaxr", new Object[0]))){//递延所得税资产或负债计算
                    k = Integer.parseInt(entry.getKey().split("#")[1]);
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("应得账面期末余额（1+2-3+4）", "SdsjtJtDeclareReportImportServiceImpl_18", "taxc-bdtaxr", new Object[0]))){//应得账面期末余额（1+2-3+4）
                    l = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // The large constants remove the fixed rows each section holds in addition to its
            // variable rows. Example: s = 2 and j = 15 give 15 - 2 - 6 = 7. For the last section,
            // k = 20 and l = 54 give 54 - 20 - 27 = 7.
            dynRowList.add(new DynRowVo(0, "sjjs_dqsdsfy_zmtzxm",j - s - 6));
            dynRowList.add(new DynRowVo(1, "sjjs_dysdsfy_zmtzxm",k - j - 6));
            dynRowList.add(new DynRowVo(2, "sjjs_yjhyjsds_zmtzxm",l - k - 27));
        }
        if(ResManager.loadKDString("税亏结转管理", "SdsjtJtDeclareReportImportServiceImpl_19", "taxc-bdtaxr", new Object[0]).equals(sheetName)){//税亏结转管理
            for(Map.Entry<String, String> entry : excelDataMap.entrySet()){
                if (!entry.getKey().contains(sheetName + "#")) {
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("税亏产生年", "SdsjtJtDeclareReportImportServiceImpl_20", "taxc-bdtaxr", new Object[0]))){//税亏产生年
                    // s is set to the row after the header, so the count below is measured from
                    // the first data row.
                    s = Integer.parseInt(entry.getKey().split("#")[1])+1;
                    continue;
                }
                // Any cell containing "合计" moves j, and the entry visited last decides the final
                // value.
                if(entry.getValue().contains(ResManager.loadKDString("合计", "SdsjtJtDeclareReportImportServiceImpl_21", "taxc-bdtaxr", new Object[0]))){//合计
                    j = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Example: a header at row 4 gives s = 5, and a total at row 12 gives 12 - 5 - 2 = 5
            // rows.
            dynRowList.add(new DynRowVo(0, "tax_loss_jzgl_xm",j - s - 2));
        }
        // When the sheet name matches none of the labels, the list is returned empty.
        return dynRowList;
    }
}
