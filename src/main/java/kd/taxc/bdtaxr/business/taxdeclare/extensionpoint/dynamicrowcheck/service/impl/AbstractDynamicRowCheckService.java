/*
 * Provides the shared flow for dynamic row checks: check resets the instance's context and result
 * fields, runs the subclass's doCheck, and passes its result to getCheckResult. Helpers let a
 * subclass select row models whose number and columns fit the formula configuration, flatten them
 * into numbered DynamicRowDataVo rows, keep rows whose condition evaluates to "1", and join key
 * parts.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.DynamicRowCheckService;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckResultVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowDataVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowFormulaVo;

/**
 * 动态行校验抽象类，提供一些公共方法
 */
public abstract class AbstractDynamicRowCheckService implements DynamicRowCheckService {
    /**
     * Set by init on each check call; filterByCondition calculates through it, so that helper
     * depends on check having run init.
     */
    protected SimpleFormulaContext formulaContext = null;

    /**
     * Replaced with a new object on each check call so errors do not carry over; subclasses add
     * errors to it.
     */
    protected DynamicRowCheckResultVo resultVo = null;

    /**
     * 校验执行方法
     *
     * @param checkVo
     * @param formulaVo
     * @param formulaContext
     * @return
     */
    @Override
    public Map<String, String> check(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, SimpleFormulaContext formulaContext) {
        // init must run first, since doCheck and the helpers read the two fields it resets; the
        // local resultVo below is whatever doCheck returns, not necessarily the field.
        init(checkVo, formulaVo, formulaContext);
        DynamicRowCheckResultVo resultVo = doCheck(checkVo, formulaVo, formulaContext);
        return getCheckResult(checkVo, formulaVo, resultVo);
    }

    private void init(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, SimpleFormulaContext formulaContext) {
        this.formulaContext = formulaContext;
        this.resultVo =  new DynamicRowCheckResultVo();
    }

    /**
     * 实际校验动作
     * @param checkVo
     * @param formulaVo
     * @param formulaContext
     * @return
     */
    public abstract DynamicRowCheckResultVo doCheck(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, SimpleFormulaContext formulaContext);

    /**
     * 构建校验结果
     * @param checkVo
     * @param formulaVo
     * @param resultVo
     * @return
     */
    protected abstract Map<String, String> getCheckResult(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, DynamicRowCheckResultVo resultVo);


    /**
     * 根据配置的动态行行号与列范围，匹配拟合动态行
     *
     * @param dynRowList
     * @param formulaVo
     * @return
     */
    protected List<DynamicRowModel> matchFitDyn(List<DynamicRowModel> dynRowList, DynamicRowFormulaVo formulaVo) {
        List<String> columnRangeList = Arrays.asList(formulaVo.getColumnRange().split(","));
        List<DynamicRowModel> fitDynRowList = new ArrayList<>(10);
        for(DynamicRowModel rowModel : dynRowList) {
            if(rowModel.getRowList() == null || rowModel.getRowList().size() == 0) {
                continue;
            }
            if(!isFitDynRow(formulaVo, rowModel)) {
                continue;
            }
            // Only the first row's keys decide the columns of the whole model; each key's text
            // after the last '#' is its column, e.g. "S1#1#A" gives "A".
            Map<String, String> rowData = (Map) rowModel.getRowList().get(0);
            List<String> colMembers = new ArrayList<>(10);
            for(Map.Entry<String, String> entry : rowData.entrySet()) {
                String[] ary = entry.getKey().split("#");
                colMembers.add(ary[ary.length-1]);
            }
            // Keeping only configured columns, a model fits when all were found: range "A,B" with
            // first-row columns A, B, C leaves two and is kept; columns A, C leave one and it is
            // skipped.
            colMembers.retainAll(columnRangeList);
            if(colMembers.size() != columnRangeList.size()) {
                continue;
            }
            fitDynRowList.add(rowModel);
        }
        return fitDynRowList;
    }

    /**
     * 匹配拟合的动态行
     * @param formulaVo
     * @param rowModel
     * @return
     */
    protected boolean isFitDynRow(DynamicRowFormulaVo formulaVo, DynamicRowModel rowModel) {
        // A model fits when its number equals the configured dynrowNo or appears in the
        // comma-separated dynrowRange; an empty range allows only the exact match.
        if(formulaVo.getDynrowNo().equals(rowModel.getDynRowNo())){
            return true;
        }
        if(StringUtils.isNotEmpty(formulaVo.getDynrowRange())) {
            List<String> dynrowRangeList = Arrays.asList(formulaVo.getDynrowRange().split(","));
            if (dynrowRangeList.contains(rowModel.getDynRowNo())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 拉平行数据为平铺数据
     *
     * @param rowModel
     * @param formulaVo
     * @param checkVo
     * @return
     */
    protected List<DynamicRowDataVo> buildRowDataList(DynamicRowModel rowModel, DynamicRowFormulaVo formulaVo, DynamicRowCheckVo checkVo) {
        Map<String, String> sheetNameMap = checkVo.getSheetNameMap();
        List<DynamicRowDataVo> rowDataVoList = new ArrayList<>(10);
        int size = rowModel.getRowList().size();
        for(int i = 0 ; i < size; i++) {
            Map<String, String> rowData = (Map) rowModel.getRowList().get(i);
            DynamicRowDataVo rowDataVo = new DynamicRowDataVo();
            // The sheet name is looked up by the part of dynRowNo before the first '#', e.g. "S1"
            // for "S1#3".
            rowDataVo.setSheetName(sheetNameMap.get(rowModel.getDynRowNo().split("#")[0]));
            rowDataVo.setDynrowNo(rowModel.getDynRowNo());
            rowDataVo.setRowModel(rowModel);
            rowDataVo.setRowIndex(i + 1);
            rowDataVo.setRowData(rowData);
            rowDataVoList.add(rowDataVo);
        }
        return rowDataVoList;
    }


    /**
     * 根据配置的条件进行过滤数据
     *
     * @param rowData
     * @param formulaVo
     * @param checkVo
     * @return
     */
    protected boolean filterByCondition(DynamicRowDataVo rowData, DynamicRowFormulaVo formulaVo, DynamicRowCheckVo checkVo) {
        // With no condition configured every row passes; otherwise a row passes only when the
        // calculated result is exactly "1".
        if(StringUtil.isEmpty(formulaVo.getCondition())) {
            return true;
        }
        FormulaVo formula = parseConditionFormulaVo(rowData, formulaVo, checkVo);
        String result = formulaContext.calculate(formula);
        return result.equals("1");
    }

    protected FormulaVo parseConditionFormulaVo(DynamicRowDataVo rowData, DynamicRowFormulaVo formulaVo, DynamicRowCheckVo checkVo) {
        String condition = formulaVo.getCondition();
        String rowMember = rowData.getDynrowNo().split("#")[0];
        // A fresh random UUID after the row member gives each row's condition formula its own key,
        // e.g. "S1#<uuid>".
        String formualKey = rowMember + "#" + UUID.randomUUID();
        FormulaVo vo = new FormulaVo();
        vo.setFormulaType("1");
        vo.setFormulaKey(formualKey);
        // The condition text is rewritten by DynamicRowService.handleCopyFormula for this row
        // model and row index, using the full dynamic row list; the rewritten text is what gets
        // calculated.
        String newFormula = DynamicRowService.handleCopyFormula(condition, formualKey, rowData.getRowModel(), rowData.getRowIndex(), checkVo.getDynRowList());
        vo.setFormula(newFormula);
        return vo;
    }

    /**
     * Joins the values with joinStr between them and none after the last, e.g. ("#", "S1", 2, "A")
     * gives "S1#2#A"; no values give an empty string.
     */
    protected String getJoinKey(String joinStr, Object... split) {

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]);
                stringBuilder.append(joinStr);
            }
        }
        return stringBuilder.toString();
    }
}
