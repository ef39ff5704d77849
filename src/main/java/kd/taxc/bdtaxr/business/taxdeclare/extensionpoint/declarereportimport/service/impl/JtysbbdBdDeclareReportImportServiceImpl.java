/*
 * Works out how many variable rows each of four detail blocks has in an imported
 * accrual-versus-declaration comparison sheet, for the account set type this class reports.
 * getDynRowList looks only at cells whose key carries the sheet name followed by "#". It reads the
 * row number after the "#" of each cell whose text holds a section heading. The gap between
 * consecutive headings, minus that block's fixed rows, becomes the dynamic row count of each
 * DynRowVo, in index order 0 to 3.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;

/**
 * @des 计提申报比对 多行实现
 */
public class JtysbbdBdDeclareReportImportServiceImpl extends AbstractJtysbbdDeclareReportImportServiceImpl {

    private static Log logger = LogFactory.getLog(JtysbbdBdDeclareReportImportServiceImpl.class);

    @Override
    public String getAccountSetType() {
        // The code is wrapped in commas on both sides and returned as a single string.
        return ",bdzt,";
    }
    
    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        // Stays empty when the sheet name does not match, so other sheets contribute no dynamic
        // rows.
        List<DynRowVo> dynRowList = new ArrayList<>();
        // Each heading row stays 0 if its heading text is not found in the sheet. If several cells
        // contain the same heading, the last one the map iterates over wins.
        int firstRow = 0;
        int secondRow = 0;
        int thirdRow = 0;
        int fourthRow = 0;
        int fivthRow = 0;
        // sheet名称匹配
        if(ResManager.loadKDString("计提申报比对", "JtysbbdBdDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            // 遍历cell数据
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // Keys take the form sheetName#row..., and index 1 after splitting on "#" is
                // parsed as the row number.
                if (!entry.getKey().contains((sheetName + "#"))) {
                    continue;
                }
                if(entry.getValue().contains(ResManager.loadKDString("永久性差异", "JtysbbdBdDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))) {
                    firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("暂时性差异", "JtysbbdBdDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))) {
                    secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("应纳税所得", "JtysbbdBdDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]))) {
                    thirdRow = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if(entry.getValue().contains(ResManager.loadKDString("应纳税额", "JtysbbdBdDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]))) {
                    // 包含应纳税额的行，前一行是合计行应减1
                    fourthRow = Integer.parseInt(entry.getKey().split("#")[1])-1;
                }
                if(entry.getValue().contains(ResManager.loadKDString("实际应纳所得税额", "JtysbbdBdDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]))) {
                    fivthRow = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Each count is the rows strictly between two heading rows minus that block's fixed
            // rows. For example, firstRow 5 and secondRow 10 give 10 - 5 - 1 = 4 rows.
            dynRowList.add(new DynRowVo(0, "dqsds_yjxcy_cyxm", secondRow - firstRow - 1));
            dynRowList.add(new DynRowVo(1, "dqsds_zsxcy_cyxm", thirdRow - secondRow- 1));
            // Seven fixed rows separate the third heading from the total row before the fourth
            // heading. For example, thirdRow 20 and fourthRow 30 give 3.
            dynRowList.add(new DynRowVo(2, "dqsds_jnsejm_xm", fourthRow - thirdRow - 7));
            dynRowList.add(new DynRowVo(3, "dqsds_jwsedm_xm", fivthRow - fourthRow - 3));
        }
        return dynRowList;
    }
}
