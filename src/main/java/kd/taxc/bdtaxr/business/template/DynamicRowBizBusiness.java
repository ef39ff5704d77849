/*
 * Reads and runs the checks configured on a template's dynamic rows, and lists the report items of
 * each 3.0 dynamic row. getCheckFormulas turns enabled checkentry rows into DynamicRowFormulaVo
 * objects grouped by dynamic row number. calCheckFormulas takes those groups back in through a
 * DynamicRowCheckVo and runs each rule through a handler from DynamicRowCheckFactory.
 * getDynRowReportItems matches tpo_report_item records to dynamic rows by row member.
 */
package kd.taxc.bdtaxr.business.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.DynamicRowCheckFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.DynamicRowCheckService;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowFormulaVo;

/**
 * 动态行检查：模板动态行设置(bdtaxr_template_dynrow)的检查规则分录 checkentry(检查类型 checktype、校验级别 checklevel、
 * 列范围 colrange、动态行范围 dynrowrange、条件 condition、提示标题/内容、启用 entryenable)。
 */
public class DynamicRowBizBusiness {
    private static final String DYNROW = "bdtaxr_template_dynrow";
    private static final String CHECK_ENTRY = "checkentry";

    /** 检查规则分录的行类型 */
    public static DynamicObjectType getCheckEntryEntityType() {
        // An empty dynrow object is built only to reach the entry collection and read its row
        // type.
        return new DynamicObject(EntityMetadataCache.getDataEntityType(DYNROW)).getDynamicObjectCollection(CHECK_ENTRY)
                .getDynamicObjectType();
    }

    /** 模板启用的动态行上启用的检查规则(checkLevel 为空时不限校验级别)：动态行编号 -> 规则 */
    public static Map<String, List<DynamicRowFormulaVo>> getCheckFormulas(Long templateId, String checkLevel) {
        Map<String, List<DynamicRowFormulaVo>> map = new LinkedHashMap<>(8);
        // Only enabled dynamic rows of the template are read, ordered by seq_no, and the
        // LinkedHashMap keeps that order.
        DynamicObject[] dynRows = BusinessDataServiceHelper.load(DYNROW, "dynrow_no," + CHECK_ENTRY,
                new QFilter[]{new QFilter("template_id", "=", templateId), new QFilter("enable", "=", "1")}, "seq_no");
        for (DynamicObject dynRow : dynRows) {
            for (DynamicObject check : dynRow.getDynamicObjectCollection(CHECK_ENTRY)) {
                // Disabled entries are always skipped; a given checkLevel must match exactly,
                // while a null one admits every level.
                if (!check.getBoolean("entryenable") || checkLevel != null && !checkLevel.equals(check.getString("checklevel"))) {
                    continue;
                }
                DynamicRowFormulaVo vo = new DynamicRowFormulaVo();
                vo.setDynrowNo(dynRow.getString("dynrow_no"));
                vo.setDynrowRange(check.getString("dynrowrange"));
                vo.setColumnRange(check.getString("colrange"));
                vo.setCondition(check.getString("condition"));
                vo.setCheckType(check.getString("checktype"));
                vo.setTitle(check.getString("title"));
                vo.setContent(check.getString("content"));
                // A dynamic row with several rules collects them all in one list.
                map.computeIfAbsent(vo.getDynrowNo(), k -> new ArrayList<>()).add(vo);
            }
        }
        return map;
    }

    /** 按检查类型执行检查规则，返回未通过的提示(title/content/level/rowitems...) */
    public static List<Map<String, String>> calCheckFormulas(DynamicRowCheckVo checkVo) {
        List<Map<String, String>> result = new ArrayList<>();
        // Missing formulas, dynamic rows or data give an empty list; no rule runs.
        if (checkVo.getFormulas() == null || checkVo.getDynRowList() == null || checkVo.getData() == null) {
            return result;
        }
        String templateType = checkVo.getRequestModel() == null ? null : checkVo.getRequestModel().getTemplateType();
        // The sheet name map is filled only when it is still empty and the template type is known,
        // so a map the caller filled is kept.
        if (checkVo.getSheetNameMap().isEmpty() && templateType != null) {
            checkVo.getSheetNameMap().putAll(TemplateUtils.queryEntityByTypeId(templateType));
        }
        // One context holding the data and extra parameters is shared by every rule in this run.
        SimpleFormulaContext context = new SimpleFormulaContext(checkVo.getData());
        if (checkVo.getParam() != null) {
            context.getParam().putAll(checkVo.getParam());
        }
        for (List<DynamicRowFormulaVo> formulas : checkVo.getFormulas().values()) {
            for (DynamicRowFormulaVo formulaVo : formulas) {
                // Rules lacking a check type or column range are skipped, since both are needed to
                // pick and run a handler.
                if (formulaVo.getCheckType() == null || formulaVo.getColumnRange() == null) {
                    continue;
                }
                // The handler depends on both the template type and the check type.
                DynamicRowCheckService service = DynamicRowCheckFactory.createHandler(templateType, formulaVo.getCheckType());
                Map<String, String> checkResult = service.check(checkVo, formulaVo, context);
                // Only non-empty results, meaning failed checks, are collected.
                if (checkResult != null && !checkResult.isEmpty()) {
                    result.add(checkResult);
                }
            }
        }
        return result;
    }

    /** 3.0 模板(tpo_template)各动态行(行成员#起始行)的报表项目(行成员#列成员，带行、列成员) */
    public static Map<String, List<DynamicObject>> getDynRowReportItems(Long templateId) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(8);
        List<DynamicRowModel> dynRows = DynamicRowService.getDynRowSetList(templateId);
        // The template is loaded only when it has dynamic rows.
        DynamicObject template = dynRows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        Set<Object> itemIds = new HashSet<>();
        if (template != null) {
            // The set removes report items that appear on several entries.
            template.getDynamicObjectCollection("entryentity").forEach(e -> itemIds.add(e.get("reportitem.id")));
        }
        DynamicObject[] items = itemIds.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("tpo_report_item", "number,name,row,col", new QFilter[]{new QFilter("id", "in", itemIds)});
        for (DynamicRowModel dynRow : dynRows) {
            // The row member is the part before "#"; for example, "R1#3" gives "R1".
            String rowMember = dynRow.getDynRowNo().split("#")[0];
            List<DynamicObject> list = new ArrayList<>();
            // Every item is tested for every dynamic row, so an item can appear under several
            // dynamic rows that share a row member.
            for (DynamicObject item : items) {
                DynamicObject row = item.getDynamicObject("row");
                if (row != null && rowMember.equals(row.getString("number"))) {
                    list.add(item);
                }
            }
            // A dynamic row with no matching item still gets an empty list.
            map.put(dynRow.getDynRowNo(), list);
        }
        return map;
    }
}
