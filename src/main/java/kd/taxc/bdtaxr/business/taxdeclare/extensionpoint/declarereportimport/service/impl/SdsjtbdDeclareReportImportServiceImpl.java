/*
 * Prepares declaration-report import data for one account-set type, on top of the abstract import
 * service it extends. initImportData lets the parent fill resultMap and then adds one flag derived
 * from an org-level application parameter. getDynRowList receives the flattened cells of one
 * worksheet, keyed by sheet name, '#' and row number, and finds the rows that hold fixed localized
 * marker labels. The gaps between those rows give the number of variable-length detail rows in
 * each block, returned as DynRowVo entries with a block index, a block key and a row count.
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

public class SdsjtbdDeclareReportImportServiceImpl extends AbstractSdsjtDeclareReportImportServiceImpl{

    private static Log logger = LogFactory.getLog(SdsjtbdDeclareReportImportServiceImpl.class);

    @Override
    public void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap){
        super.initImportData(importDataVo,resultMap);

        // The org id must parse as a long, or Long.parseLong throws NumberFormatException. The
        // cast to Object selects String.valueOf(Object), so a null parameter becomes the text
        // "null" instead of failing.
        String dysdszcfzfkrzParamValue = String.valueOf((Object) SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz", Long.parseLong(importDataVo.getOrgId())));
        // Only the exact lowercase text "true" yields "1"; null, "false", "TRUE" or any other
        // value yields "0".
        resultMap.put("sjjs_dysdszcfzfkrz#sjjs_empty",Boolean.TRUE.toString().equals(dysdszcfzfkrzParamValue) ? "1" : "0");
    }

    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {

        List<DynRowVo> dynRowList = new ArrayList(12);
        // These row positions are shared by all branches and start at 0, so a marker that is never
        // found contributes 0 to the differences below.
        int firstRow = 0 ;
        int secondRow = 0 ;
        int thirdRow = 0 ;
        int fourthRow = 0 ;
        int fivthRow = 0 ;
        // 暂差、永差管理加法
        if(ResManager.loadKDString("\u6682\u5dee\u6c38\u5dee\u7ba1\u7406", "SdsjtbdDeclareReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // Only cells of the requested sheet are considered. The part after the first '#'
                // must be an integer row number, or parseInt throws.
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u6c38\u4e45\u6027\u5dee\u5f02", "SdsjtbdDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))){
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                        // The continue statements make the first matching label win, so a cell
                        // whose text contains several markers sets only one position.
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u6682\u65f6\u6027\u5dee\u5f02", "SdsjtbdDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u53ef\u5f25\u8865\u4e8f\u635f", "SdsjtbdDeclareReportImportServiceImpl_3", "taxc-bdtaxr", new Object[0]))){
                        // The counts exclude the marker rows themselves. With the first marker at
                        // row 5 and the second at row 12, the first block gets 12 - 5 - 1 = 6
                        // detail rows; the second block is counted the same way, from the second
                        // marker to the third.
                        thirdRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // 永久性差异
            dynRowList.add(new DynRowVo(0,"zcycgl_yjxcy_cyxm",secondRow-firstRow-1));
            // 暂时性差异
            dynRowList.add(new DynRowVo(1,"zcycgl_zsxcy_cyxm",thirdRow-secondRow-1));

        }
        // 当期所得税表明细表加法
        if(ResManager.loadKDString("\u5f53\u671f\u6240\u5f97\u7a0e", "SdsjtbdDeclareReportImportServiceImpl_4", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // With no continue here, a cell containing more than one marker updates every
                // matching position.
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u6c38\u4e45\u6027\u5dee\u5f02", "SdsjtbdDeclareReportImportServiceImpl_1", "taxc-bdtaxr", new Object[0]))){
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u6682\u65f6\u6027\u5dee\u5f02", "SdsjtbdDeclareReportImportServiceImpl_2", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u5e94\u7eb3\u7a0e\u6240\u5f97", "SdsjtbdDeclareReportImportServiceImpl_5", "taxc-bdtaxr", new Object[0]))){
                        thirdRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u5e94\u7eb3\u7a0e\u989d", "SdsjtbdDeclareReportImportServiceImpl_6", "taxc-bdtaxr", new Object[0]))){
                        // One is subtracted at lookup, and the later blocks subtract fixed
                        // offsets. With the third marker at row 20 and this marker at row 31,
                        // fourthRow becomes 30 and the block count is 30 - 20 - 7 = 3. A fifth
                        // marker at row 40 then gives 40 - 30 - 3 = 7.
                        fourthRow = Integer.parseInt(entry.getKey().split("#")[1])-1;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u5b9e\u9645\u5e94\u7eb3\u6240\u5f97\u7a0e\u989d", "SdsjtbdDeclareReportImportServiceImpl_7", "taxc-bdtaxr", new Object[0]))){
                        fivthRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // 永久性差异
            dynRowList.add(new DynRowVo(0,"dqsds_yjxcy_cyxm",secondRow-firstRow-1));
            // 暂时性差异
            dynRowList.add(new DynRowVo(1,"dqsds_zsxcy_cyxm",thirdRow-secondRow-1));
            // 第二部分
            dynRowList.add(new DynRowVo(2,"dqsds_jnsejm_xm",fourthRow-thirdRow-7));
            // 第三部分
            dynRowList.add(new DynRowVo(3,"dqsds_jwsedm_xm",fivthRow-fourthRow-3));

        }

        if(ResManager.loadKDString("\u9012\u5ef6\u6240\u5f97\u7a0e", "SdsjtbdDeclareReportImportServiceImpl_8", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u6682\u65f6\u6027\u5dee\u5f02\uff08\u7a0e\u540e\uff09", "SdsjtbdDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]))){
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u53ef\u5f25\u8865\u4e8f\u635f\uff08\u7a0e\u540e\uff09", "SdsjtbdDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // Single block: markers at rows 8 and 14 give 14 - 8 - 1 = 5 rows.
            dynRowList.add(new DynRowVo(0,"dysds_zsxcy_sh_xm",secondRow-firstRow-1));
        }

        // This title's escaped text begins with the previous branch's title, but equals compares
        // the full title, so only one of the two branches runs.
        if(ResManager.loadKDString("\u9012\u5ef6\u6240\u5f97\u7a0e\u672a\u786e\u8ba4", "SdsjtbdDeclareReportImportServiceImpl_11", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u6682\u65f6\u6027\u5dee\u5f02\uff08\u7a0e\u540e\uff09", "SdsjtbdDeclareReportImportServiceImpl_9", "taxc-bdtaxr", new Object[0]))){
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u53ef\u5f25\u8865\u4e8f\u635f\uff08\u7a0e\u540e\uff09", "SdsjtbdDeclareReportImportServiceImpl_10", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // Same marker labels and arithmetic as the previous sheet, stored under this sheet's
            // own key.
            dynRowList.add(new DynRowVo(0,"dysdswqr_zsxcy_sh_xm",secondRow-firstRow-1));
        }

        // 税金计算表加法
        if(ResManager.loadKDString("\u7a0e\u91d1\u8ba1\u7b97", "SdsjtbdDeclareReportImportServiceImpl_12", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u5f53\u671f\u6240\u5f97\u7a0e\u8d39\u7528\u8ba1\u7b97", "SdsjtbdDeclareReportImportServiceImpl_13", "taxc-bdtaxr", new Object[0]))){
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1]);
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u9012\u5ef6\u6240\u5f97\u7a0e\u8d39\u7528\u8ba1\u7b97", "SdsjtbdDeclareReportImportServiceImpl_14", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u9012\u5ef6\u6240\u5f97\u7a0e\u8d44\u4ea7\u6216\u8d1f\u503a\u8ba1\u7b97", "SdsjtbdDeclareReportImportServiceImpl_15", "taxc-bdtaxr", new Object[0]))){
                        thirdRow = Integer.parseInt(entry.getKey().split("#")[1]);
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u5e94\u5f97\u8d26\u9762\u671f\u672b\u4f59\u989d\uff081+2-3+4\uff09", "SdsjtbdDeclareReportImportServiceImpl_16", "taxc-bdtaxr", new Object[0]))){
                        fourthRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // Each block subtracts a fixed number of rows. Markers at rows 3 and 15 give 15 - 3 -
            // 6 = 6; markers at 15 and 28 give 28 - 15 - 6 = 7; a fourth marker at 60 gives 60 -
            // 28 - 27 = 5.
            dynRowList.add(new DynRowVo(0,"sjjs_dqsdsfy_zmtzxm",secondRow-firstRow-6));
            dynRowList.add(new DynRowVo(1,"sjjs_dysdsfy_zmtzxm",thirdRow-secondRow-6));
            dynRowList.add(new DynRowVo(2,"sjjs_yjhyjsds_zmtzxm",fourthRow-thirdRow-27));
        }

        if(ResManager.loadKDString("\u7a0e\u4e8f\u7ed3\u8f6c\u7ba1\u7406", "SdsjtbdDeclareReportImportServiceImpl_17", "taxc-bdtaxr", new Object[0]).equals(sheetName)){
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (entry.getKey().contains(sheetName+ "#")) {
                    if(entry.getValue().contains(ResManager.loadKDString("\u7a0e\u4e8f\u4ea7\u751f\u5e74", "SdsjtbdDeclareReportImportServiceImpl_18", "taxc-bdtaxr", new Object[0]))){
                        // The row after the label row is taken as the start position, not the
                        // label row itself.
                        firstRow = Integer.parseInt(entry.getKey().split("#")[1])+1;
                        continue;
                    }
                    if(entry.getValue().contains(ResManager.loadKDString("\u5408\u8ba1", "SdsjtbdDeclareReportImportServiceImpl_19", "taxc-bdtaxr", new Object[0]))){
                        secondRow = Integer.parseInt(entry.getKey().split("#")[1]);
                    }
                }
            }
            // With the label at row 4, firstRow is 5, so a total marker at row 15 gives 15 - 5 - 2
            // = 8 rows.
            dynRowList.add(new DynRowVo(0,"tax_loss_jzgl_xm",secondRow-firstRow-2));
        }
        // Holds entries only for the matched sheet, in the order of their block indexes.
        return dynRowList;
    }

    @Override
    public String getAccountSetType() {
        // The code is returned wrapped in commas, exactly as written in the literal.
        return ",bdzt,";
    }

}
