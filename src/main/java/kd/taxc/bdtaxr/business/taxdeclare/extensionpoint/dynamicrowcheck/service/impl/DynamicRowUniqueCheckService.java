/*
 * Reports rows that repeat the same values across a configured set of columns. doCheck gathers the
 * fitting row models, flattens their rows, keeps those passing the condition, and groups them by
 * their concatenated cell values; each group of two or more rows is recorded in the inherited
 * result object. getCheckResult then turns that result into a message map whose content is a
 * Velocity template rendered with the form data, parameters and error details.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.velocity.VelocityUtils;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckErrorInfo;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckResultVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowDataVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowFormulaVo;

/**
 * 动态行唯一校验
 */
public class DynamicRowUniqueCheckService extends AbstractDynamicRowCheckService {

    @Override
    public DynamicRowCheckResultVo doCheck(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, SimpleFormulaContext formulaContext) {
        List<DynamicRowModel> dynrowList = matchFitDyn(checkVo.getDynRowList(), formulaVo);
        List<DynamicRowDataVo> rowDataList = new ArrayList<>(10);
        for(DynamicRowModel rowModel : dynrowList) {
            rowDataList.addAll(buildRowDataList(rowModel, formulaVo, checkVo));
        }
        // Rows failing the condition are dropped before grouping, so they can neither be
        // duplicates nor make other rows duplicates.
        Map<String, List<DynamicRowDataVo>> groupMap = rowDataList.stream().filter(rowData -> filterByCondition(rowData, formulaVo, checkVo)).collect(Collectors.groupingBy(rowData -> getBuildKey(rowData, formulaVo, checkVo)));
        for(Map.Entry<String, List<DynamicRowDataVo>> entry : groupMap.entrySet()) {
            if(entry.getValue().size() > 1) {
                addErrorMessage(entry.getKey(), entry.getValue(), formulaVo);
            }
        }
        return resultVo;
    }

    @Override
    public Map<String, String> getCheckResult(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, DynamicRowCheckResultVo resultVo) {
        // A successful result yields an empty map; otherwise the map carries title, level from the
        // check type, error row items, rendered content, and blank jump and items entries.
        if(resultVo.isSuccess()) {
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<>(10);
        map.put("jump", "");
        map.put("rowitems", resultVo.getErrorRowItems().stream().collect(Collectors.joining(",")));
        map.put("title", formulaVo.getTitle());
        String content = calculateContent(formulaVo.getContent(), resultVo, checkVo);
        // Newlines and tabs are stripped only when rendering produced text different from the
        // template, so unchanged template text is returned as configured.
        if(StringUtils.isNotEmpty(content) && !content.equals(formulaVo.getContent())) {
            content = content.replaceAll("\n","").replaceAll("\t","");
        }
        map.put("content", content);
        map.put("items", "");
        map.put("level", formulaVo.getCheckType());
        return map;
    }

    protected void addErrorMessage(String key, List<DynamicRowDataVo> rowDataList, DynamicRowFormulaVo formulaVo) {
        // Duplicates are split by dynamic row number so each model gets one error info, e.g. rows
        // 2 and 5 of "S1#3" sharing key "xy" give one entry with rowIndex "2,5", listed under
        // "xy".
        Map<String, List<DynamicRowDataVo>> groupMap = rowDataList.stream().collect(Collectors.groupingBy(v -> v.getDynrowNo()));
        DynamicRowCheckErrorInfo errorInfo = null;
        for(Map.Entry<String, List<DynamicRowDataVo>> entry : groupMap.entrySet()) {
            errorInfo = new DynamicRowCheckErrorInfo();
            String sheetName = entry.getValue().get(0).getSheetName();
            String rowIndex = entry.getValue().stream().map(v -> v.getRowIndex() + "").collect(Collectors.joining(","));
            errorInfo.setDynrowno(entry.getKey());
            errorInfo.setSheetName(sheetName);
            errorInfo.setRowIndex(rowIndex);
            errorInfo.setColrange(formulaVo.getColumnRange());
            ((List) resultVo.getErrorInfos().computeIfAbsent(key, v -> new ArrayList<>(10))).add(errorInfo);
        }
    }


    protected String getBuildKey(DynamicRowDataVo rowData, DynamicRowFormulaVo formulaVo, DynamicRowCheckVo checkVo) {
        List<String> columnRanges = Arrays.asList(formulaVo.getColumnRange().split(","));
        String rowMember = rowData.getDynrowNo().split("#")[0];
        StringBuilder uniquekey = new StringBuilder();
        for(String columnMember : columnRanges) {
            String key  = getJoinKey("#", rowMember, rowData.getRowIndex(), columnMember);
            // Each cell is read from the form data under "member#index#column"; a missing cell
            // appends the text null.
            String value = (String) checkVo.getData().get(key);
            // Values are concatenated with no separator: columns A,B holding "x" and "y" give the
            // key "xy".
            uniquekey.append(value);
        }
        return uniquekey.toString();
    }



    private static String calculateContent(String content, DynamicRowCheckResultVo resultVo, DynamicRowCheckVo checkVo) {
        Map<String, Object> contentMap = new HashMap<>(10);
        // Later puts override earlier ones: parameters replace form data of the same name, and
        // errorInfos always holds the error details.
        contentMap.putAll(checkVo.getData());
        if(checkVo.getParam() != null) {
            contentMap.putAll(checkVo.getParam());
        }
        contentMap.put("errorInfos", resultVo.getErrorInfos());
        return VelocityUtils.evaluate(content, contentMap);
    }
}
