/*
 * Migrates old tax templates stored as bdtaxr_template_main records into the tpo model. It builds
 * row and column members, a row/column mapping and report items from each entity's field metadata,
 * then creates a tpo_template whose ${table#row#field} placeholders are rewritten to ${row#col},
 * copies its dynamic rows, and converts its old formula rows into fetch, check and style rules
 * linked to report items. The mapping must exist before template or formula upgrade, since
 * getBbxOldNewMap throws without it, and formula upgrade needs the new template and its report
 * items. The instance keeps its progress in runLogs and stamps isPreset on created records, and
 * clearData deletes what the current user created.
 */
package kd.taxc.bdtaxr.business.template.update;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.formula.update.twotothree.ToThreeUpdFormPlugin;

/***
 * @description 旧版模板升级3.0
 */
public class UpdateToThreeService {

    /**
     * Receives each caught failure from the transactional saves at info level together with the
     * throwable; the failure is not rethrown, so callers only see it through runLogs.
     */
    private static final Log LOGGER = LogFactory.getLog(ToThreeUpdFormPlugin.class);
    /**
     * Status value stamped on every tpo_template, report item, row member, column member and new
     * mapping that this class creates.
     */
    private static final String STATUS = "C";
    /**
     * Used for check-rule keys of the form cellNumber_ruleId, so one report item can keep several
     * check rules while fetch and style rules stay one per cell.
     */
    private static final String FORMAT1 = "%s_%s";
    /**
     * Per-instance progress log filled during one call and read through getRunLogs afterwards.
     * Most public entry points clear it first; updateRowColByMeta clears it as well, so when
     * update runs "updrowcol" over several templates only the last template's lines and the
     * closing cost line remain.
     */
    private List<String> runLogs = new ArrayList<>(32);
    /**
     * Model id written into the model field of every created rule, relation, template, member and
     * report item, and used as the model filter when existing rules are queried or deleted.
     */
    private static final Long DEFAULT_MODEL = 1472330177106149376L;
    /**
     * Dimension id given to newly created row members; COLID below plays the same part for column
     * members.
     */
    private static final Long ROWID = 1477594605435224064L;
    private static final Long COLID = 1477594945425507328L;
    private static final String UPDROWCOL = "updrowcol";
    private static final String UPDTEMP = "updtemp";
    private static final String UPDFORMULA = "updformula";
    private static final String TPO_FORMULA_EDIT = "tpo_formula_edit";
    private static final String TPO_COL_MEMBER = "tpo_col_member";
    private static final String TPO_ROW_MEMBER = "tpo_row_member";
    private static final String T_TPO_ROW_MEMBER = "t_tpo_row_member";
    private static final String T_TPO_COL_MEMBER = "t_tpo_col_member";
    private static final String TPO_REPORT_ITEM = "tpo_report_item";
    /**
     * Entity fields that never become column members; "ewblxh" is handled separately because its
     * combo items become the row members.
     */
    private static final Set<String> JUMP_FIELD = Sets.newHashSet("id", "ewblxh", "ewblname", "sbbid");
    /**
     * Field types mapped to column datatype "string" in createColMember. The date and integer sets
     * are checked before this one, so a type listed in more than one set takes the first match.
     */
    private static final HashSet<String> textTypes = Sets.newHashSet("Combo", "Text", "BillStatus",
            "Privacy", "MuliLangText", "I18nName", "LargeText", "TextArea", "BtneditText", "SubEntryText", "NameSegText",
            "BillStatus", "MulCombo", "ItemClassType", "NameSegCombo", "Boolean", "Varchar", "Basedata");
    private static final HashSet<String> intTypes = Sets.newHashSet("Integer", "BigInt", "Long", "CreatedById", "ModifierId");
    private static final HashSet<String> dateTypes = Sets.newHashSet("Date", "DateTime", "ModifyDate", "Bookdate", "Time");
    private static final HashSet<String> decimalTypes = Sets.newHashSet("Decimal", "Amount", "Price", "Qty");
    /**
     * Maps the prefix before the first underscore of a metadata number to the number of the
     * existing row/column member that becomes the grandparent, for example "tcvat_x" resolves
     * through "tcvat" to "zzs". A prefix that is not listed yields null, and createRowColUpdData
     * then throws.
     */
    private static LinkedHashMap<String, String> grandfatherNumberAppMap = new LinkedHashMap<>(8);
    /**
     * Reluctant group between "${" and "}", so "a ${t#1#f} b ${t#2#f}" yields the two captures
     * "t#1#f" and "t#2#f" rather than one long match.
     */
    private static final String bbx_Exp = "\\$\\{(.*?)\\}";

    static {
        grandfatherNumberAppMap.put("tcvat", "zzs");
        grandfatherNumberAppMap.put("tccit", "qysds");
        grandfatherNumberAppMap.put("totf", "totf");
        grandfatherNumberAppMap.put("tcret", "ccxws");
        grandfatherNumberAppMap.put("tcvvt", "tcvvt");
        grandfatherNumberAppMap.put("tcetr", "tcetr");
        grandfatherNumberAppMap.put("tcnfep", "tcnfep");
        grandfatherNumberAppMap.put("tctb", "pubmem");
        grandfatherNumberAppMap.put("bdtaxr", "pubmem");
        grandfatherNumberAppMap.put("tpo", "pubmem");
    }

    /**
     * Copied into the ispresit, isrpresit, iscpresit and syspreset flags of mappings, entries and
     * members created after setPreset; existing members keep their stored flag.
     */
    private Boolean isPreset = true;


    public void setPreset(Boolean preset) {
        isPreset = preset;
    }

    public List<String> getRunLogs() {
        return runLogs;
    }

    /**
     * Runs one upgrade step for each comma-separated template number. operateKey selects
     * row/column, template or formula upgrade, and any other key only produces the start and end
     * lines. Parts are not trimmed, so "a, b" looks for " b".
     */
    public void update(String templatenum, String operateKey) {
        runLogs.clear();
        if (StringUtil.isEmpty(templatenum)) {
            runLogs.add("Please enter the Template Number");
            return;
        }
        long startTime = System.currentTimeMillis();
        runLogs.add(String.format("Start %s", operateKey));
        String[] templatenums = templatenum.split(",");
        // At most 100 primary keys are returned, ordered by number; numbers beyond that limit are
        // later reported as not existing.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bdtaxr_template_main", new QFilter("number", "in", Arrays.asList(templatenums)).toArray(), "number asc", 100);
        DynamicObject[] templObjs = BusinessDataServiceHelper.load(pks.toArray(),
                MetadataServiceHelper.getDataEntityType("bdtaxr_template_main"));
        // Keyed by number so the loop below can follow the caller's order and log each unknown
        // number instead of failing.
        Map<String, DynamicObject> numberMap = Arrays.stream(templObjs).collect(Collectors.toMap(a -> a.getString("number"), b -> b));
        for (String temNum : templatenums) {
            runLogs.add(String.format("Start %s templatenumber:%s", operateKey, temNum));
            DynamicObject tempObj = numberMap.get(temNum);
            if (tempObj == null) {
                runLogs.add(String.format("The %s template is not exist!", temNum));
                continue;
            }
            // Each branch manages its own transaction where it saves. A KDBizException thrown
            // while building data, for example a missing mapping, escapes this loop and stops the
            // remaining templates.
            if (Objects.equals(UPDROWCOL, operateKey)) {
                updateRowCol(tempObj);
            } else if (Objects.equals(UPDTEMP, operateKey)) {
                updateTemplate(tempObj);
            } else if (Objects.equals(UPDFORMULA, operateKey)) {
                updateFormula(tempObj, null);
            }
        }
        runLogs.add(String.format("End %s, cost:%s ms", operateKey, System.currentTimeMillis() - startTime));
    }

    /**
     * Deletes the tpo data that the current user generated for each listed template: rules and
     * their relations, dynamic rows, the new template, report items and row/column members. It
     * then strips the mapping entries that point to deleted members. Each template is handled in
     * its own transaction, so a failure rolls back only that template and the loop goes on.
     */
    public void clearData(String templatenum) {
        runLogs.clear();
        if (StringUtil.isEmpty(templatenum)) {
            runLogs.add("Please enter the Template Number");
            return;
        }
        long startTime = System.currentTimeMillis();
        String operateKey = "clearData";
        runLogs.add(String.format("Start %s", operateKey));
        String[] templatenums = templatenum.split(",");
        DynamicObjectCollection templObjs = QueryServiceHelper.query("bdtaxr_template_main", "id,number,content_tag",
                new QFilter("number", "in", Arrays.asList(templatenums)).toArray());

        Map<String, DynamicObject> numberMap = templObjs.stream()
                .collect(Collectors.toMap(a -> a.getString("number"), b -> b));
        long currUserId = RequestContext.get().getCurrUserId();
        // Deletions are limited to records created by the current user after this fixed cutoff, so
        // data made by other users, or made earlier, survives the clean-up.
        Date dayFirst = DateUtils.stringToDate("2023-06-13");
        QFilter filter = new QFilter("creator", "=", currUserId)
                .and("createtime", ">", dayFirst);
        // Rule, relation, report item and member deletions are also limited to the default model.
        QFilter modelFilter = new QFilter("model", "=", DEFAULT_MODEL);
        // The new template is looked up with the creator/time filter as well. A tpo_template
        // created by someone else is therefore not found, its rule part is skipped, and only the
        // mapping part below runs.
        DynamicObjectCollection threeTemps = QueryServiceHelper.query("tpo_template", "id,number,content_tag",
                new QFilter("number", "in", Arrays.asList(templatenums)).and(filter).toArray());

        Map<String, DynamicObject> threeTempsMap = threeTemps.stream()
                .collect(Collectors.toMap(a -> a.getString("number"), b -> b));
        for (String temNum : templatenums) {
            runLogs.add(String.format("Start %s templatenumber:%s", operateKey, temNum));
            DynamicObject tempObj = numberMap.get(temNum);
            if (tempObj == null) {
                runLogs.add(String.format("The %s template is not exist!", temNum));
                continue;
            }
            DynamicObject threeTempObj = threeTempsMap.get(temNum);
            // Read before the transaction opens; the metadata numbers select the mappings and the
            // parent members to delete.
            Set<String> tempMetadata = getTempMetadata(tempObj.getLong("id"));
            // TX.required joins or starts a transaction. markRollback undoes every delete of this
            // template when any throwable occurs, and the throwable is only logged.
            try (TXHandle h = TX.required()) {
                try {
                    doClearData(filter, modelFilter, tempObj, threeTempObj, tempMetadata);
                } catch (Throwable t) {
                    h.markRollback();
                    runLogs.add(String.format("Operate Error: %s \n", getStackTraceMessage(t)));
                    LOGGER.info("OPERATE FAILURE:", t);
                }
            }
        }
        runLogs.add(String.format("The %s operation end, cost:%s ms", "clearData", System.currentTimeMillis() - startTime));
    }

    private void doClearData(QFilter filter, QFilter modelFilter, DynamicObject tempObj,
                             DynamicObject threeTempObj, Set<String> tempMetadata) {
        // The rule part runs only when a matching new template was found; the mapping part below
        // runs in either case.
        if (threeTempObj != null) {
            Object newTempId = threeTempObj.get("id");
            // Relations are read before they are deleted so that their formula ids are still known
            // when the rule rows are removed afterwards. This read has no creator filter, but the
            // rule delete does, so rules created by others are kept.
            DynamicObjectCollection checkRel = QueryServiceHelper.query("tpo_template_rule_check", "reportitem,formula",
                    new QFilter[]{modelFilter, new QFilter("template", "=", newTempId)});
            DynamicObjectCollection fetchRel = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula",
                    new QFilter[]{modelFilter, new QFilter("template", "=", newTempId)});
            DynamicObjectCollection styleRel = QueryServiceHelper.query("tpo_template_rule_style", "reportitem,formula",
                    new QFilter[]{modelFilter, new QFilter("template", "=", newTempId)});
            DeleteServiceHelper.delete("tpo_template_rule_check",
                    new QFilter[]{filter, modelFilter, new QFilter("template", "=", newTempId)});
            DeleteServiceHelper.delete("tpo_template_rule_fetch",
                    new QFilter[]{filter, modelFilter, new QFilter("template", "=", newTempId)});
            DeleteServiceHelper.delete("tpo_template_rule_style",
                    new QFilter[]{filter, modelFilter, new QFilter("template", "=", newTempId)});
            if (!checkRel.isEmpty()) {
                List<Object> formula = checkRel.stream().map(a -> a.get("formula"))
                        .collect(Collectors.toList());
                DeleteServiceHelper.delete("tpo_rule_check",
                        new QFilter[]{filter, modelFilter, new QFilter("id", "in", formula)});
            }
            if (!fetchRel.isEmpty()) {
                List<Object> formula = fetchRel.stream().map(a -> a.get("formula"))
                        .collect(Collectors.toList());
                DeleteServiceHelper.delete("tpo_rule_fetch",
                        new QFilter[]{filter, modelFilter, new QFilter("id", "in", formula)});
            }

            if (!styleRel.isEmpty()) {
                List<Object> formula = styleRel.stream().map(a -> a.get("formula"))
                        .collect(Collectors.toList());
                DeleteServiceHelper.delete("tpo_rule_style",
                        new QFilter[]{filter, modelFilter, new QFilter("id", "in", formula)});
            }
            // Only dynamic rows of model type "3" belong to the new template; the old template's
            // rows stay untouched.
            DeleteServiceHelper.delete("bdtaxr_template_dynrow",
                    new QFilter[]{filter, new QFilter("template_id", "=", newTempId).and("modeltype", "=", "3")});
            // Deleted by id alone, because the creator/time check was already applied when the
            // template was looked up.
            DeleteServiceHelper.delete("tpo_template",
                    new QFilter[]{new QFilter("id", "=", newTempId)});
        }

        // Mappings are matched by the template's metadata numbers, which are also their own
        // numbers as created by createRowColUpdData.
        DynamicObjectCollection mappings = QueryServiceHelper.query("tpo_rowcol_mapping", "id",
                new QFilter[]{new QFilter("number", "in", tempMetadata)});

        if (mappings.size() > 0) {
            List<Object> mappingIds = mappings.stream().map(a -> a.get("id"))
                    .collect(Collectors.toList());
            DynamicObject[] mappingArr = BusinessDataServiceHelper.load(mappingIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tpo_rowcol_mapping"));
            // Used as a set, with key equal to value: every row member number paired with every
            // column member number of each mapping. Rows A and B with column X give A#X and B#X,
            // the numbers of the report items that createReportItemBase would have built.
            Map<String, String> bbxMap = new HashMap<>();
            HashSet<Object> rowIds = new HashSet<>(32);
            HashSet<Object> colIds = new HashSet<>(32);
            for (DynamicObject mapping : mappingArr) {
                mapping.getDynamicObjectCollection("rowentity")
                        .forEach(a -> rowIds.add(a.get("rowmember.id")));
                mapping.getDynamicObjectCollection("columnentity")
                        .forEach(a -> colIds.add(a.get("columnmember.id")));

                for (DynamicObject rowentity : mapping.getDynamicObjectCollection("rowentity")) {
                    String rowNumber = rowentity.getString("rowmember.number");
                    for (DynamicObject columnentity : mapping.getDynamicObjectCollection("columnentity")) {
                        String colNumber = columnentity.getString("columnmember.number");
                        String format = String.format("%s#%s", rowNumber, colNumber);
                        bbxMap.put(format, format);
                    }
                }
            }
            if (bbxMap.size() > 0) {
                // Report items, rows and columns are deleted only when at least one was collected,
                // so no "in" filter is ever built from an empty collection.
                DeleteServiceHelper.delete("tpo_report_item",
                        new QFilter[]{new QFilter("number", "in", bbxMap.values()), filter, modelFilter});
            }
            if (!rowIds.isEmpty()) {
                DeleteServiceHelper.delete("tpo_row_member",
                        new QFilter[]{new QFilter("id", "in", rowIds), filter, modelFilter});
            }
            if (!colIds.isEmpty()) {
                DeleteServiceHelper.delete("tpo_col_member",
                        new QFilter[]{new QFilter("id", "in", colIds), filter, modelFilter});
            }
            // Also removes the parent row and column members, whose number is the metadata number
            // itself and which no mapping entry references.
            DeleteServiceHelper.delete("tpo_row_member",
                    new QFilter[]{new QFilter("number", "in", tempMetadata), filter, modelFilter});
            DeleteServiceHelper.delete("tpo_col_member",
                    new QFilter[]{new QFilter("number", "in", tempMetadata), filter, modelFilter});

            // Reloaded after the deletes, so entries whose member was deleted now read a null
            // reference. They are removed, while entries pointing to members that survived the
            // creator filter are kept. The mapping itself is saved rather than deleted.
            mappingArr = BusinessDataServiceHelper.load(mappingIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tpo_rowcol_mapping"));
            for (DynamicObject mapping : mappingArr) {
                Iterator<DynamicObject> rowentity = mapping.getDynamicObjectCollection("rowentity").iterator();
                while (rowentity.hasNext()) {
                    DynamicObject next = rowentity.next();
                    if (next.get("rowmember") == null) {
                        rowentity.remove();
                    }
                }
                Iterator<DynamicObject> columnentity = mapping.getDynamicObjectCollection("columnentity").iterator();
                while (columnentity.hasNext()) {
                    DynamicObject next = columnentity.next();
                    if (next.get("columnmember") == null) {
                        columnentity.remove();
                    }
                }
                mapping.set("modifier", RequestContext.get().getCurrUserId());
                mapping.set("modifytime", new Date());
            }
            doSave(mappingArr);
        }
    }

    /**
     * Skips the save call for an empty array, so callers can pass collections that may hold
     * nothing.
     */
    private void doSave(DynamicObject[] objArr) {
        if (objArr.length > 0) {
            SaveServiceHelper.save(objArr);
        }
    }

    /**
     * 升级模板公式信息
     */
    private void updateFormula(DynamicObject oldTemp, QFilter extendFilter) {
        // The matching tpo_template is found by number. Without it the formulas have no template
        // to attach to, so the method logs and stops before reading anything else.
        DynamicObject threeTemp = QueryServiceHelper.queryOne("tpo_template", "id",
                new QFilter("number", "=", oldTemp.getString("number")).toArray());
        if (threeTemp == null) {
            runLogs.add(String.format("The %s new template is not exist!", oldTemp.getString("number")));
            return;
        }
        // Maps each old placeholder to its new row#col number. A missing mapping, row or column
        // throws KDBizException here, which is not caught in this method.
        Set<String> oldBbxbs = paseCellBbx(oldTemp.getString("content_tag"));
        Map<String, Map<String, DynamicObject>> mappingMap = new HashMap<>();
        Map<String, String> bbxOldNewMap = getBbxOldNewMap(oldBbxbs, mappingMap);

        // The report items are expected to exist already, created by updateTemplate or by the
        // row/column upgrade. Each new number is looked up here to get its id and column datatype.
        DynamicObjectCollection newCells = QueryServiceHelper.query(TPO_REPORT_ITEM, "id,number,col.datatype",
                new QFilter("number", "in", bbxOldNewMap.values()).toArray());
        Map<String, DynamicObject> cellMap = newCells.stream()
                .collect(Collectors.toMap(a -> a.getString("number"), b -> b));
        runLogs.add("\t Start query old formulas ");
        // Old formulas are matched by template id or by template number; extendFilter, when given,
        // narrows them to selected formula keys.
        QFilter filter = new QFilter("templateid", "=", oldTemp.getString("id"))
                .or("templatenum", "=", oldTemp.getString("number"));
        if (extendFilter != null) {
            filter.and(extendFilter);
        }
        DynamicObjectCollection oldFormulas = QueryServiceHelper.query(TPO_FORMULA_EDIT,
                " * ", filter.toArray());
        // Only formulas whose key is one of this template's placeholders survive. Grouping by type
        // separates fetch ("1" and "4"), check ("2") and style ("3") handling below.
        Map<String, List<DynamicObject>> formulatypeMap = oldFormulas.stream()
                .filter(a -> bbxOldNewMap.containsKey(a.getString("formulakey")))
                .collect(Collectors.groupingBy(a -> a.getString("formulatype")));

        // Existing fetch and style relations of the new template, keyed "templateId_reportItemId",
        // let createRuleCellTempRel skip cells that are already linked, so a second run adds no
        // duplicate relations.
        QFilter qFilter = new QFilter("template", "=", threeTemp.get("id"))
                .and("model", "=", DEFAULT_MODEL);
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_template_rule_fetch",
                "reportitem,formula,template", new QFilter[]{qFilter});
        Map<String, DynamicObject> fetchDbMap = query.stream().collect(Collectors.toMap(a -> String.format("%s_%s",
                a.getString("template"), a.getString("reportitem")), b -> b));

        DynamicObjectCollection query2 = QueryServiceHelper.query("tpo_template_rule_style",
                "reportitem,formula,template", new QFilter[]{qFilter});
        Map<String, DynamicObject> styleDbMap = query2.stream().collect(Collectors.toMap(a -> String.format("%s_%s",
                a.getString("template"), a.getString("reportitem")), b -> b));

        // fetchRule and styleRule are keyed by cell number with putIfAbsent, so the first rule per
        // cell wins. checkRule is keyed by cell number plus rule id. dbRule maps a formula hash to
        // an existing rule id, and later to the loaded rule.
        HashMap<String, DynamicObject> fetchRule = new HashMap<>();
        HashMap<String, DynamicObject> styleRule = new HashMap<>();
        HashMap<String, DynamicObject> checkRule = new HashMap<>();
        HashMap<String, Object> dbRule = new HashMap<>();
        HashMap<String, DynamicObject> fittype = new HashMap<>();
        List<DynamicObject> fetchRuleTempRel = new ArrayList<>(16);
        List<DynamicObject> styleRuleTempRel = new ArrayList<>(16);
        List<DynamicObject> checkRuleTempRel = new ArrayList<>(16);
        // All existing fetch, check and style rules are loaded only when there is something to
        // convert, because that full load is the costly step.
        if (oldFormulas.size() > 0) {
            fillDbMap(dbRule, fittype);
        }
        runLogs.add("\t Start create new formulas ");
        for (Map.Entry<String, List<DynamicObject>> entry : formulatypeMap.entrySet()) {
            String formulaType = entry.getKey();
            for (DynamicObject oldFormula : entry.getValue()) {
                String formulakey = oldFormula.getString("formulakey");
                String newCellKey = bbxOldNewMap.get(formulakey);
                DynamicObject newCell = cellMap.get(newCellKey);
                // Returns an existing rule when one with the same normalised formula exists,
                // otherwise a new one; null for any type outside "1" to "4".
                DynamicObject newRule = createRule(formulaType, oldFormula, newCell, bbxOldNewMap, dbRule, fittype);
                if (newRule == null) {
                    continue;
                }
                switch (formulaType) {
                    case "2":
                        checkRule.put(String.format(FORMAT1, newCellKey, newRule.get("id")), newRule);
                        break;
                    case "3":
                        // A second style or fetch formula on the same cell is not stored, and its
                        // relation is skipped too, because createRuleCellTempRel recorded that
                        // cell key the first time.
                        styleRule.putIfAbsent(newCellKey, newRule);
                        break;
                    default:
                        fetchRule.putIfAbsent(newCellKey, newRule);
                }
                // Check relations are created for every check rule; fetch and style relations are
                // created once per template and cell.
                DynamicObject ruleCellTempRel = createRuleCellTempRel(formulaType, newRule, newCell, threeTemp.get("id"), fetchDbMap,
                        styleDbMap);
                if (ruleCellTempRel == null) {
                    continue;
                }
                switch (formulaType) {
                    case "2":
                        checkRuleTempRel.add(ruleCellTempRel);
                        break;
                    case "3":
                        styleRuleTempRel.add(ruleCellTempRel);
                        break;
                    default:
                        fetchRuleTempRel.add(ruleCellTempRel);
                }
            }
        }
        runLogs.add("\t Start save data");

        try (TXHandle h = TX.required()) {
            try {
                // distinct is needed because a reused existing rule is one shared object, which
                // can sit under several cell keys. Rules are saved before the relations that
                // reference their ids.
                doSave(fetchRule.values().stream().distinct().toArray(DynamicObject[]::new));
                doSave(styleRule.values().stream().distinct().toArray(DynamicObject[]::new));
                doSave(checkRule.values().stream().distinct().toArray(DynamicObject[]::new));
                doSave(fetchRuleTempRel.toArray(new DynamicObject[fetchRuleTempRel.size()]));
                doSave(styleRuleTempRel.toArray(new DynamicObject[styleRuleTempRel.size()]));
                doSave(checkRuleTempRel.toArray(new DynamicObject[checkRuleTempRel.size()]));
            } catch (Throwable t) {
                h.markRollback();
                runLogs.add(String.format("Operate Error: %s \n", getStackTraceMessage(t)));
                LOGGER.info("OPERATE FAILURE:", t);
            }
        }
        runLogs.add("\t End save data");
    }

    /***
     * 按templatenumber和formulakey列表升级部分公式
     * @param templatenum
     * @param formulaKeySet
     */
    public void updateFormulaByTempKey(String templatenum, Set<String> formulaKeySet) {
        // Converts only the formulas whose key is in formulaKeySet for one template. If no old
        // template has that number, only the start and end lines are logged.
        long startTime = System.currentTimeMillis();
        runLogs.clear();
        Object operateKey = "update formula";
        runLogs.add(String.format("Start %s templatenumber:%s", operateKey, templatenum));
        DynamicObject tempObj = QueryServiceHelper.queryOne("bdtaxr_template_main", "content_tag,id,number", new QFilter("number", "=", templatenum).toArray());
        if(tempObj != null) {
            updateFormula(tempObj, new QFilter("formulakey", "in", formulaKeySet));
        }
        runLogs.add(String.format("End %s, cost:%s ms", operateKey, System.currentTimeMillis() - startTime));
    }

    /** 库中已有的规则：首次使用时加载并缓存，引用同一规则的单元格共用一个对象 */
    private static DynamicObject loadDbRule(HashMap<String, Object> dbRule, String key, String entity) {
        // On the first call the stored value is the id placed by fillDbMap, so it is loaded and
        // put back as the object. Later calls take the instanceof branch, and the cell entries
        // added by createRule pile up on that one instance.
        Object cached = dbRule.get(key);
        DynamicObject rule = cached instanceof DynamicObject ? (DynamicObject) cached
                : BusinessDataServiceHelper.loadSingle(cached, entity);
        dbRule.put(key, rule);
        return rule;
    }

    /**
     * 获取已有数据
     *
     * @param dbRule
     * @param fittype
     */
    private void fillDbMap(HashMap<String, Object> dbRule, HashMap<String, DynamicObject> fittype) {
        // Builds a hash-to-id index over every fetch, check and style rule. If two rules normalise
        // to the same hash, the one read later overwrites the id. fittype keeps each row by its id
        // string so createRule can read its fittype.
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_rule_fetch", "formula,id,fittype", QFilter.isNotNull("id").toArray());
        for (DynamicObject object : query) {
            String key = calcMd5(object.getString("formula"), "tpo_rule_fetch");
            dbRule.put(key, object.get("id"));
            fittype.put(object.getString("id"), object);
        }
        DynamicObjectCollection query1 = QueryServiceHelper.query("tpo_rule_check", "formula,id,fittype", QFilter.isNotNull("id").toArray());
        for (DynamicObject object : query1) {
            String key = calcMd5(object.getString("formula"), "tpo_rule_check");
            dbRule.put(key, object.get("id"));
            fittype.put(object.getString("id"), object);
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query("tpo_rule_style", "formula,id,fittype,celltype", QFilter.isNotNull("id").toArray());
        for (DynamicObject object : query2) {
            // Style rules hash formula plus celltype, matching the key createRule builds, so the
            // same formula with a different cell type counts as a different rule.
            String key = calcMd5(object.getString("formula") + object.getString("celltype"), "tpo_rule_style");
            dbRule.put(key, object.get("id"));
            fittype.put(object.getString("id"), object);
        }
    }

    /**
     * Prefixes the entity name so equal texts in different rule entities do not collide, then
     * removes spaces, tabs and line breaks and lower-cases. For example "A + B" under
     * tpo_rule_fetch is hashed as "tpo_rule_fetcha+b".
     */
    private String calcMd5(String formula, String formulaEntityId) {
        formula = formulaEntityId + formula;
        formula = formula.replace("\n", "").replace("\t", "").replace("\r", "").replace(" ", "").toLowerCase()
                .trim();
        return MD5.md5(formula);
    }

    /**
     * Builds the row that links a rule to a report item and the new template. Check relations are
     * never deduplicated. Style and fetch relations return null when the "templateId_cellId" key
     * is already known, and otherwise record the key so later formulas for the same cell in this
     * run are skipped.
     */
    private DynamicObject createRuleCellTempRel(String formulaType, DynamicObject newRule, DynamicObject newCell,
                                                Object templateId, Map<String, DynamicObject> fetchDbMap, Map<String, DynamicObject> styleDbMap) {
        DynamicObject ruleCellTempRel = null;
        // The id is read as a string so the key matches the keys built from queried rows in
        // updateFormula.
        Object cellid = newCell.getString("id");
        String key = String.format("%s_%s", templateId, cellid);
        switch (formulaType) {
            case "2":
                ruleCellTempRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_template_rule_check"));
                break;
            case "3":
                if (styleDbMap.containsKey(key)) {
                    return null;
                }
                ruleCellTempRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_template_rule_style"));
                styleDbMap.put(key, ruleCellTempRel);
                break;
            case "1":
            case "4":
                if (fetchDbMap.containsKey(key)) {
                    return null;
                }
                ruleCellTempRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_template_rule_fetch"));
                fetchDbMap.put(key, ruleCellTempRel);
                break;
        }
        if (ruleCellTempRel != null) {
            ruleCellTempRel.set("model", DEFAULT_MODEL);
            ruleCellTempRel.set("formula", newRule.get("id"));
            ruleCellTempRel.set("reportitem", cellid);
            ruleCellTempRel.set("template", templateId);
            ruleCellTempRel.set("creator", RequestContext.get().getCurrUserId());
            ruleCellTempRel.set("createtime", new Date());
        }
        return ruleCellTempRel;
    }

    private DynamicObject createRule(String formulaType, DynamicObject oldFormula, DynamicObject newCell,
                                     Map<String, String> bbxOldNewMap, HashMap<String, Object> dbRule, HashMap<String, DynamicObject> fittype) {
        // Formula text comes from the formula column for types 1, 2 and 4, with cell references
        // rewritten, and from formulaname for style type 3. Its hash decides whether an existing
        // rule is reused or a new one is built with a new id and a code-rule number.
        DynamicObject newRule = null;
        boolean isDb = false;
        String formula;
        if ("4".equals(formulaType) || "1".equals(formulaType) || "2".equals(formulaType)) {
            formula = dealQFormula(bbxOldNewMap, oldFormula.getString("formula"));
        } else {
            formula = oldFormula.getString("formulaname");
        }
        if ("2".equals(formulaType)) {
            String key = calcMd5(formula, "tpo_rule_check");
            isDb = dbRule.containsKey(key);
            if (isDb) {
                newRule = loadDbRule(dbRule, key, "tpo_rule_check");
            } else {
                newRule = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_rule_check"));
                newRule.set("id", DBUtils.getLongId("t_tpo_rule_check"));
                newRule.set("title", oldFormula.get("title"));
                newRule.set("content", oldFormula.get("content"));
            }
        } else if ("3".equals(formulaType)) {
            String key = calcMd5(formula + oldFormula.getString("celltype"), "tpo_rule_style");
            isDb = dbRule.containsKey(key);
            if (isDb) {
                newRule = loadDbRule(dbRule, key, "tpo_rule_style");
            } else {
                newRule = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_rule_style"));
                newRule.set("id", DBUtils.getLongId("t_tpo_rule_style"));
                newRule.set("celltype", oldFormula.getString("celltype"));
            }
        } else if ("4".equals(formulaType) || "1".equals(formulaType)) {
            String key = calcMd5(formula, "tpo_rule_fetch");
            isDb = dbRule.containsKey(key);
            if (isDb) {
                newRule = loadDbRule(dbRule, key, "tpo_rule_fetch");
            } else {
                newRule = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_rule_fetch"));
                newRule.set("id", DBUtils.getLongId("t_tpo_rule_fetch"));
                // Type 4 fetch formulas produce text values and type 1 produce numbers.
                newRule.set("datatype", "4".equals(formulaType) ? "text" : "number");
            }
        }
        if (newRule != null) {
            // Only new rules get the header fields and a generated number; reused rules keep their
            // own number, description and fittype.
            if (!isDb) {
                newRule.set("formula", formula);
                newRule.set("description", oldFormula.get("describe"));
                newRule.set("model", DEFAULT_MODEL);
                newRule.set("fittype", "BBXGZ");
                String number = CodeRuleServiceHelper.getNumber(newRule.getDataEntityType().getName(), newRule, null);
                newRule.set("number", number);
                newRule.set("createtime", new Date());
                newRule.set("creator", RequestContext.get().getCurrUserId());
                newRule.set("status", "A");
                newRule.set("enable", "1");
            }
            // The cell is added to the rule's entryentity for every new rule, but for a reused
            // rule only when its stored fittype is "BBXGZ". A reused rule of another fittype still
            // gets a relation row, without an entry.
            if (!isDb || (isDb && "BBXGZ".equals(fittype.get(newRule.getString("id")).getString("fittype")))) {
                DynamicObjectCollection cellEntity = newRule.getDynamicObjectCollection("entryentity");
                DynamicObject item = cellEntity.addNew();
                item.set("reportitem", newCell.get("id"));
            }
            // Modifier and time are stamped on reused rules as well, so saving them records this
            // run as their last change.
            newRule.set("modifytime", new Date());
            newRule.set("modifier", RequestContext.get().getCurrUserId());
        }
        return newRule;
    }

    /**
     * Rewrites every {Q[old]} reference to {Q[new]} using the placeholder mapping. If ParseUtils
     * reports a Q piece with value "t#1#f" that maps to "r#c", every "{Q[t#1#f]}" in the text
     * becomes "{Q[r#c]}". Text without "{Q[" is returned unchanged.
     */
    private String dealQFormula(Map<String, String> bbxOldNewMap, String formula) {
        if (StringUtil.isNotEmpty(formula) && formula.contains("{Q[")) {
            List<String> list = ParseUtils.parseformula(formula);
            for (String cellformula : list) {
                Map<String, String> map = ParseUtils.parseFormulaZKH(cellformula);
                String type = ParseUtils.getType(map);
                if ("Q".equals(type)) {
                    String value = ParseUtils.getValue(map);
                    String newValue = bbxOldNewMap.get(value);
                    formula = formula.replace("{Q[" + value + "]}", "{Q[" + newValue + "]}");
                }
            }
        }
        return formula;
    }

    /**
     * 更新单个模板数据
     */
    public void updateTemplate(DynamicObject oldTemp) {
        // The new template is looked up by the old template's primary key. It is skipped only when
        // one exists with the same number; a record with that id but another number makes
        // createThreeTemplate take a fresh id.
        DynamicObject threeTemp = QueryServiceHelper.queryOne("tpo_template", "id,number",
                new QFilter("id", "=", oldTemp.getPkValue()).toArray());
        if (threeTemp != null && Objects.equals(oldTemp.getString("number"), threeTemp.getString("number"))) {
            runLogs.add(String.format("The %s template is existed!", oldTemp.getString("number")));
            return;
        }
        runLogs.add("\t Start create new template");
        threeTemp = createThreeTemplate(oldTemp, threeTemp);
        runLogs.add("\t Start replace report item");
        // Report items and template entries are built in memory. A missing mapping throws before
        // anything is saved.
        Map<String, DynamicObject> bbxBasedata = dealBbx(threeTemp, oldTemp.getString("content_tag"));
        runLogs.add(String.format("\t End create report item, data size: %s", bbxBasedata.size()));

        runLogs.add("\t Start create dynamic row");
        HashMap<String, DynamicObject> dyrow = dealDyrow(oldTemp, threeTemp);

        runLogs.add(String.format("\t End create dynamic row, data size: %s", dyrow.size()));
        runLogs.add("\t Start save data");
        // Report items are saved before the template because the template's entries reference
        // their ids; dynamic rows follow, pointing at the template id.
        try (TXHandle h = TX.required()) {
            try {
                doSave(bbxBasedata.values().toArray(new DynamicObject[bbxBasedata.size()]));
                doSave(new DynamicObject[]{threeTemp});
                doSave(dyrow.values().toArray(new DynamicObject[dyrow.size()]));
            } catch (Throwable t) {
                h.markRollback();
                runLogs.add(String.format("Operate Error: %s \n", getStackTraceMessage(t)));
                LOGGER.info("OPERATE FAILURE:", t);
            }
        }
        runLogs.add("\t End save data");
    }

    /**
     * Builds a fresh tpo_template from the old template's number, name, type, dates, general flag
     * and filter condition. The threeTemp argument only decides which id is used, and id and
     * masterid are given the same value.
     */
    private DynamicObject createThreeTemplate(DynamicObject oldTemp, DynamicObject threeTemp) {
        // 不存在同ID的新模板时沿用旧模板ID，否则生成新ID
        Object id = (threeTemp == null) ? oldTemp.get("id") : Long.valueOf(DBUtils.getLongId("t_tpo_template"));
        threeTemp = new DynamicObject(MetadataServiceHelper.getDataEntityType("tpo_template"));
        threeTemp.set("id", id);
        threeTemp.set("masterid", id);
        threeTemp.set("number", oldTemp.get("number"));
        threeTemp.set("name", oldTemp.get("name"));
        threeTemp.set("type", oldTemp.get("type"));
        threeTemp.set("startdate", oldTemp.get("startdate"));
        threeTemp.set("enddate", oldTemp.get("enddate"));
        threeTemp.set("createtime", new Date());
        threeTemp.set("modifytime", new Date());
        threeTemp.set("creator", RequestContext.get().getCurrUserId());
        threeTemp.set("modifier", RequestContext.get().getCurrUserId());
        threeTemp.set("status", STATUS);
        threeTemp.set("enable", "1");
        threeTemp.set("general", oldTemp.get("general"));
        threeTemp.set("filtercondition", oldTemp.get("filtercondition"));
        threeTemp.set("conditionjson", oldTemp.get("conditionjson"));
        threeTemp.set("model", DEFAULT_MODEL);
        return threeTemp;
    }

    /**
     * For each old placeholder, adds a template entry holding the new row#col number and a report
     * item id: the id of an existing report item, or of one created by createOneReportItem and
     * returned for saving. The content is rewritten so "${t#1#f}" becomes "${r#c}". The new items
     * are not saved here.
     */
    private Map<String, DynamicObject> dealBbx(DynamicObject threeTemp, String oldContent) {
        Set<String> oldBbxbs = paseCellBbx(oldContent);
        Map<String, Map<String, DynamicObject>> mappingMap = new HashMap<>();
        Map<String, String> bbxMap = getBbxOldNewMap(oldBbxbs, mappingMap);
        DynamicObjectCollection dbCells = QueryServiceHelper.query("tpo_report_item", "id,number",
                new QFilter("number", "in", bbxMap.values()).toArray());
        Map<String, DynamicObject> dbCellMap = dbCells.stream()
                .collect(Collectors.toMap(a -> a.getString("number"), b -> b, (m, n) -> m));
        DynamicObjectCollection entryentity = threeTemp.getDynamicObjectCollection("entryentity");
        // key:新单元格侧面编码，value:新单元格数据
        Map<String, DynamicObject> newReportItemBase = new HashMap<>(16);
        for (Map.Entry<String, String> entry : bbxMap.entrySet()) {
            String newBbs = entry.getValue();
            DynamicObject item = entryentity.addNew();
            item.set("rowcol", newBbs);
            if (dbCellMap.containsKey(newBbs)) {
                item.set("reportitem", dbCellMap.get(newBbs).get("id"));
            } else {
                // The new number is split back into its row member number and column member number
                // to create the missing report item.
                String[] split = newBbs.split("#");
                DynamicObject reportItemBase = createOneReportItem(split[0], split[1]);
                newReportItemBase.put(newBbs, reportItemBase);
                item.set("reportitem", reportItemBase.get("id"));
            }
            oldContent = oldContent.replace("${" + entry.getKey() + "}", "${" + newBbs + "}");
        }
        threeTemp.set("content_tag", oldContent);
        return newReportItemBase;
    }

    /***
     * 获取bbx新旧对照关系
     * @param oldBbxbs
     * @param mappingMap
     * @return
     */
    private Map<String, String> getBbxOldNewMap(Set<String> oldBbxbs, Map<String, Map<String, DynamicObject>> mappingMap) {
        // Only keys with exactly three '#'-separated parts are mapped; others are left out
        // silently. Each table's mapping is loaded once and cached in the caller's map under
        // "table_row" and "table_col". With members from createRowColUpdData, "tcvat_x#3#amount"
        // becomes "tcvat_x_3#tcvat_x_amount".
        Map<String, String> bbxMap = new HashMap<>();
        for (String oldBbxb : oldBbxbs) {
            String[] split = oldBbxb.split("#");
            if (split.length == 3) {
                String table = split[0];
                String xh = split[1];
                String field = split[2];
                Map<String, DynamicObject> rowMap;
                Map<String, DynamicObject> columnMap;
                // Both maps are stored together, so checking the column key is enough to know the
                // row map is cached too.
                if (!mappingMap.containsKey(table + "_col")) {
                    DynamicObject mapping = loadMember(table, "tpo_rowcol_mapping");
                    if (mapping == null) {
                        throw new KDBizException(String.format("Error, No table [%s] mapping", table));
                    }
                    DynamicObjectCollection rowentity = mapping.getDynamicObjectCollection("rowentity");
                    // Keyed by the old row code; if two entries share a code, the first member is
                    // kept.
                    rowMap = rowentity.stream().collect(
                            Collectors.toMap(a -> a.getString("row"), b -> b.getDynamicObject("rowmember"), (m, n) -> m));
                    DynamicObjectCollection columnentity = mapping.getDynamicObjectCollection("columnentity");
                    columnMap = columnentity.stream().collect(Collectors.toMap(a -> a.getString("column"),
                            b -> b.getDynamicObject("columnmember"), (m, n) -> m));
                    mappingMap.put(table + "_row", rowMap);
                    mappingMap.put(table + "_col", columnMap);
                } else {
                    rowMap = mappingMap.get(table + "_row");
                    columnMap = mappingMap.get(table + "_col");
                }

                // A placeholder whose row or column code is missing from the mapping aborts the
                // whole operation rather than being skipped.
                if (rowMap.containsKey(xh) && columnMap.containsKey(field)) {
                    String newBbx = String.format("%s#%s", rowMap.get(xh).getString("number"), columnMap.get(field).getString("number"));
                    bbxMap.put(oldBbxb, newBbx);
                } else {
                    throw new KDBizException(String.format("Table [%s] not contains row [%s] or column [%s] in mapping", table, xh, field));
                }
            }
        }
        return bbxMap;
    }

    /**
     * Copies enabled dynamic rows of the old template as model type "3" rows for the new template,
     * one per template id and dynrow_no group. Groups that already have a type "3" row are
     * skipped. When the new template kept the old id, rows saved by an earlier run share that
     * template_id and are found here.
     */
    private HashMap<String, DynamicObject> dealDyrow(DynamicObject oldTemp, DynamicObject threeTemp) {
        QFilter qf = new QFilter("template_id", "=", oldTemp.get("id"))
                .and("enable", "=", "1");
        DynamicObjectCollection dyRows = QueryServiceHelper.query("bdtaxr_template_dynrow", " * ",
                qf.toArray());
        Map<String, List<DynamicObject>> collect = dyRows.stream()
                .collect(Collectors.groupingBy(a -> a.getString("template_id") + a.getString("dynrow_no")));
        QFilter qf1 = new QFilter("template_id", "=", oldTemp.get("id"))
                .and("enable", "=", "1")
                .and("modeltype", "=", "3");
        DynamicObjectCollection dyRows1 = QueryServiceHelper.query("bdtaxr_template_dynrow", " * ",
                qf1.toArray());
        Map<String, List<DynamicObject>> exist = dyRows1.stream()
                .collect(Collectors.groupingBy(a -> a.getString("template_id") + a.getString("dynrow_no")));
        HashMap<String, DynamicObject> dyRowMap = new HashMap<>(4);
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            if (exist.containsKey(entry.getKey())) {
                continue;
            }
            // Only the first row of each group is copied.
            DynamicObject dyRow = entry.getValue().get(0);
            DynamicObject newDyRow = new DynamicObject(MetadataServiceHelper.getDataEntityType("bdtaxr_template_dynrow"));
            newDyRow.set("template_id", threeTemp.get("id"));
            // The number must contain at least one '#'; its first two parts are joined with '-'
            // and "#1" is appended, so "5#2" becomes "5-2#1".
            String[] split = dyRow.getString("dynrow_no").split("#");
            String dynrowNo = String.format("%s-%s#1", split[0], split[1]);
            newDyRow.set("dynrow_no", dynrowNo);
            newDyRow.set("enable", dyRow.get("enable"));
            newDyRow.set("rule_id", dyRow.get("rule_id"));
            newDyRow.set("modifier", RequestContext.get().getCurrUserId());
            newDyRow.set("creator", RequestContext.get().getCurrUserId());
            newDyRow.set("createtime", new Date());
            newDyRow.set("modifytime", new Date());
            newDyRow.set("type", dyRow.get("type"));
            newDyRow.set("group_no", dyRow.get("group_no"));
            newDyRow.set("rule_name", dyRow.get("rule_name"));
            newDyRow.set("pluginpath", dyRow.get("pluginpath"));
            newDyRow.set("start_row", dyRow.get("start_row"));
            newDyRow.set("seq_no", dyRow.get("seq_no"));
            newDyRow.set("disablefrontop", dyRow.get("disablefrontop"));
            newDyRow.set("modeltype", "3");
            dyRowMap.put(dynrowNo, newDyRow);
        }
        return dyRowMap;
    }

    /**
     * Wraps each of the two members in a one-entry map so createReportItemBase yields exactly one
     * cell, which is then returned. The members are looked up by number and must already exist.
     */
    private DynamicObject createOneReportItem(String rowN, String colN) {
        DynamicObject row = loadMember(rowN, TPO_ROW_MEMBER);
        HashMap<String, DynamicObject> rowMap = new HashMap<>(4);
        rowMap.put(rowN, row);
        DynamicObject col = loadMember(colN, TPO_COL_MEMBER);
        HashMap<String, DynamicObject> colMap = new HashMap<>(4);
        colMap.put(colN, col);
        // 创建单元格
        Map<String, DynamicObject> reportItemBase = createReportItemBase(rowMap, colMap);
        return reportItemBase.values().stream().findFirst().get();
    }

    /**
     * Collects the distinct texts inside ${...}, so a placeholder used several times in the
     * content is mapped once.
     */
    private Set<String> paseCellBbx(String json) {
        Pattern pattern = Pattern.compile(bbx_Exp);
        Matcher matcher = pattern.matcher(json);
        HashSet<String> sets = new HashSet<>(128);
        while (matcher.find()) {
            sets.add(matcher.group(1));
        }
        return sets;
    }

    /**
     * Joins the exception message and every stack frame, one per line; the cause chain is not
     * included.
     */
    protected String getStackTraceMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage());
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds one report item per row/column pair, numbered "rowNumber#colNumber", so 2 rows and 3
     * columns give 6 items and 6 lookups. An existing item is loaded and returned unchanged. A new
     * one gets a new id, names joined with '#' from the members' name and fullname, and both
     * member ids.
     */
    private Map<String, DynamicObject> createReportItemBase(Map<String, DynamicObject> row,
                                                            Map<String, DynamicObject> col) {
        Map<String, DynamicObject> cellMap = new HashMap<>();
        for (DynamicObject rowMember : row.values()) {
            for (DynamicObject colMember : col.values()) {
                String number = String.format("%s#%s", rowMember.getString("number"),
                        colMember.getString("number"));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_report_item", "id",
                        new QFilter("number", "=", number).toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tpo_report_item");
                } else {
                    dynamicObject = new DynamicObject(
                            MetadataServiceHelper.getDataEntityType(TPO_REPORT_ITEM));
                    long id = DBUtils.getLongId("t_tpo_report_item");
                    String name = String.format("%s#%s", rowMember.getString("name"), colMember.getString("name"));
                    String fullname = String.format("%s#%s", rowMember.getString("fullname"),
                            colMember.getString("fullname"));
                    dynamicObject.set("id", id);
                    dynamicObject.set("masterid", id);
                    dynamicObject.set("model", DEFAULT_MODEL);
                    dynamicObject.set("number", number);
                    dynamicObject.set("name", name);
                    dynamicObject.set("status", STATUS);
                    dynamicObject.set("enable", "1");
                    dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                    dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                    dynamicObject.set("createtime", new Date());
                    dynamicObject.set("modifytime", new Date());
                    dynamicObject.set("row", rowMember.get("id"));
                    dynamicObject.set("col", colMember.get("id"));
                    dynamicObject.set("longname", fullname);
                }
                cellMap.put(number, dynamicObject);
            }
        }
        return cellMap;
    }

    /**
     * 按模板升级行列数据
     *
     * @param tempObj
     */
    public void updateRowCol(DynamicObject tempObj) {
        // 获取模板对应的元数据实体
        Set<String> tempMetadata = getTempMetadata(tempObj.getLong("id"));
        // The metadata numbers come from the template's metadata list; duplicates collapse in the
        // set.
        updateRowColByMeta(tempMetadata);
    }


    /**
     * 更新实体对照的行列数据
     *
     * @param tempMetadata
     */
    public void updateRowColByMeta(Set<String> tempMetadata) {
        // Every metadata number must exist before anything is built. The first missing one ends
        // the call with an error line and no save, and this path does not clear earlier log lines.
        for (String number : tempMetadata) {
            Boolean isExist = MetadataUtil.metaIsExist(number);
            if (!isExist) {
                runLogs.add(String.format("ERROR, The metadata %s is not exist!", number));
                return;
            }
        }
        long startTime = System.currentTimeMillis();
        runLogs.clear();
        runLogs.add(String.format("Start update metadata number: %s", String.join(",", tempMetadata)));
        Map<String, Map<String, DynamicObject>> rowColNumberBase = createRowColUpdData(tempMetadata);
        // createRowColUpdData puts all four keys, so none of these lookups return null.
        saveAll(rowColNumberBase.get("row"), rowColNumberBase.get("col"), rowColNumberBase.get("mapping"),
                rowColNumberBase.get("reportItem"));
        runLogs.add(String.format("End update, cost:%s ms", System.currentTimeMillis() - startTime));
    }

    /**
     * Saves rows, then columns, then mappings whose entries reference member ids, then report
     * items that reference both. Everything runs in one transaction that rolls back on any
     * failure.
     */
    private void saveAll(Map<String, DynamicObject> row, Map<String, DynamicObject> col,
                         Map<String, DynamicObject> mapping, Map<String, DynamicObject> reportItemBase) {
        try (TXHandle h = TX.required()) {
            try {
                doSave(row.values().toArray(new DynamicObject[row.size()]));
                doSave(col.values().toArray(new DynamicObject[col.size()]));
                doSave(mapping.values().toArray(new DynamicObject[mapping.size()]));
                doSave(reportItemBase.values().toArray(new DynamicObject[reportItemBase.size()]));
            } catch (Throwable t) {
                h.markRollback();
                runLogs.add(String.format("Operate Error: %s \n", getStackTraceMessage(t)));
                LOGGER.info("OPERATE FAILURE:", t);
            }
        }
    }

    /**
     * 创建升级的行列实体数据
     *
     * @param tempMetadata
     * @return
     */
    private Map<String, Map<String, DynamicObject>> createRowColUpdData(Set<String> tempMetadata) {

        // key:row/col/mapping/reportItem
        Map<String, Map<String, DynamicObject>> resultMap = new HashMap<>();
        // These maps gather objects across all metadata numbers. putIfAbsent keeps the first
        // object per number, so a member reached through two entities is saved once.
        Map<String, DynamicObject> rowNumberMap = new HashMap<>();
        Map<String, DynamicObject> colNumberMap = new HashMap<>();
        Map<String, DynamicObject> mappingMap = new HashMap<>();
        Map<String, DynamicObject> reportItemMap = new HashMap<>();
        for (String metadataNum : tempMetadata) {
            // 查询实体是否已有行列对照
            DynamicObject mapping = QueryServiceHelper.queryOne("tpo_rowcol_mapping", "id",
                    new QFilter("number", "=", metadataNum).toArray());
            // An existing mapping is reloaded in full, and rowSet and columnSet below list its
            // codes, so a rerun only appends the rows and columns that are still missing.
            if (mapping != null) {
                mapping = BusinessDataServiceHelper.loadSingle(mapping.get("id"), "tpo_rowcol_mapping");
            } else {
                mapping = new DynamicObject(
                        MetadataServiceHelper.getDataEntityType("tpo_rowcol_mapping"));
                mapping.set("number", metadataNum);
                mapping.set("ispresit", isPreset);
                mapping.set("status", STATUS);
                mapping.set("enable", "1");
                mapping.set("creator", RequestContext.get().getCurrUserId());
                mapping.set("createtime", new Date());
                mapping.set("modifier", RequestContext.get().getCurrUserId());
                mapping.set("modifytime", new Date());
            }
            DynamicObjectCollection rowentity = mapping.getDynamicObjectCollection("rowentity");
            Set<String> rowSet = rowentity.stream().map(a -> a.getString("row")).collect(Collectors.toSet());
            DynamicObjectCollection columnentity = mapping.getDynamicObjectCollection("columnentity");
            Set<String> columnSet = columnentity.stream().map(a -> a.getString("column"))
                    .collect(Collectors.toSet());
            // The mapping name is refreshed from the entity's current name on every run, also for
            // existing mappings.
            EntityInfo entityInfo = MetadataUtil.getEntityAllById2(metadataNum);
            String entityName = entityInfo.getEntityName();
            mapping.set("name", entityName);
            Map<String, DynamicObject> rowMap = new HashMap<>();
            Map<String, DynamicObject> colMap = new HashMap<>();
            // tcvat_nsrxx is mapped differently: a single existing row member,
            // "tpo_declare_main_tsc", becomes row "1", and each eligible field becomes a column
            // numbered by its bare field id under "gglw". Other entities get their own parent
            // members.
            if ("tcvat_nsrxx".equals(metadataNum)) {
                DynamicObject rowMember = loadMember("tpo_declare_main_tsc", TPO_ROW_MEMBER);
                DynamicObject parentCol = loadMember("gglw", TPO_COL_MEMBER);
                if (rowMember == null || parentCol == null) {
                    throw new KDBizException(
                            "no match row or col member:" + rowMember + "/" + parentCol + ",metadata number:" + metadataNum);
                }
                if (!rowSet.contains("1")) {
                    DynamicObject rowentityItem = rowentity.addNew();
                    rowentityItem.set("row", "1");
                    rowentityItem.set("rowname", rowMember.getString("name"));
                    rowentityItem.set("rowmember", rowMember.get("id"));
                    rowentityItem.set("isrpresit", isPreset);
                }
                // The fixed row member feeds only the report items; it is not put into
                // rowNumberMap, so this method does not save it.
                rowMap.put("tpo_declare_main_tsc", rowMember);
                List<EntityField> fieldList = entityInfo.getFieldList();
                for (EntityField entityField : fieldList) {
                    // Fields listed in JUMP_FIELD and field ids containing a dot are skipped.
                    if (!JUMP_FIELD.contains(entityField.getFieldId()) && !entityField.getFieldId().contains(".")) {
                        String number = entityField.getFieldId();
                        DynamicObject colMember = createColMember(number, entityField.getFieldName(), true,
                                parentCol, entityField);
                        colNumberMap.putIfAbsent(number, colMember);
                        colMap.putIfAbsent(number, colMember);
                        if (!columnSet.contains(entityField.getFieldId())) {
                            DynamicObject columnentityItem = columnentity.addNew();
                            columnentityItem.set("column", entityField.getFieldId());
                            columnentityItem.set("columnname", entityField.getFieldName());
                            columnentityItem.set("columnmember", colMember.get("id"));
                            columnentityItem.set("iscpresit", isPreset);
                        }
                    }
                }

            } else {
                // The app prefix before the first underscore selects the grandparent, for example
                // "tccit_abc" resolves through "tccit" to "qysds".
                String[] split = metadataNum.split("_");
                String parentNumber = getParentNumber(split[0], metadataNum);
                // 查询上级行列是否存在
                if (StringUtil.isEmpty(parentNumber)) {
                    throw new KDBizException("no match row or col member:" + split[0] + ",metadata number:" + metadataNum);
                }
                // The grandparent must already exist with the same number in both the row and the
                // column member entities; otherwise the whole upgrade aborts.
                DynamicObject grandfatherRow = QueryServiceHelper.queryOne(TPO_ROW_MEMBER, " * ",
                        new QFilter("number", "=", parentNumber).toArray());
                DynamicObject grandfatherCol = QueryServiceHelper.queryOne(TPO_COL_MEMBER, " * ",
                        new QFilter("number", "=", parentNumber).toArray());
                if (grandfatherCol == null || grandfatherRow == null) {
                    throw new KDBizException("no match row or col member:" + parentNumber + ",metadata number:" + metadataNum);
                }
                // The parent row and column members are numbered by the metadata number itself.
                // They are non-leaf members, so no field is passed.
                DynamicObject parentRow = createRowMember(metadataNum, entityName, false,
                        grandfatherRow, null);
                DynamicObject parentCol = createColMember(metadataNum, entityName, false, grandfatherCol, null);
                rowNumberMap.putIfAbsent(metadataNum, parentRow);
                colNumberMap.putIfAbsent(metadataNum, parentCol);
                List<EntityField> fieldList = entityInfo.getFieldList();
                for (EntityField entityField : fieldList) {
                    // Each combo item of the ewblxh field becomes a leaf row numbered
                    // metadataNum_value, while the mapping stores the bare value. For "tcvat_a"
                    // and value "3", the member is "tcvat_a_3" and the row code is "3".
                    if ("ewblxh".equals(entityField.getFieldId())) {
                        List<ValueMapItem> comboItems = entityField.getComboItems();
                        for (ValueMapItem comboItem : comboItems) {
                            String number = String.format("%s_%s", metadataNum, comboItem.getValue());
                            DynamicObject rowMember = createRowMember(number, comboItem.getName().getLocaleValue(),
                                    true, parentRow, entityField);
                            rowNumberMap.putIfAbsent(number, rowMember);
                            rowMap.putIfAbsent(number, rowMember);
                            if (!rowSet.contains(comboItem.getValue())) {
                                DynamicObject rowentityItem = rowentity.addNew();
                                rowentityItem.set("row", comboItem.getValue());
                                rowentityItem.set("rowname", comboItem.getName().toString());
                                rowentityItem.set("rowmember", rowMember.get("id"));
                                rowentityItem.set("isrpresit", isPreset);
                            }
                        }
                    } else if (!JUMP_FIELD.contains(entityField.getFieldId())
                            && !entityField.getFieldId().contains(".")) {
                        // Column members are numbered metadataNum_fieldId, while the mapping entry
                        // stores the bare field id that old placeholders use.
                        String number = String.format("%s_%s", metadataNum, entityField.getFieldId());
                        DynamicObject colMember = createColMember(number, entityField.getFieldName(), true, parentCol, entityField);
                        colNumberMap.putIfAbsent(number, colMember);
                        colMap.putIfAbsent(number, colMember);
                        if (!columnSet.contains(entityField.getFieldId())) {
                            DynamicObject columnentityItem = columnentity.addNew();
                            columnentityItem.set("column", entityField.getFieldId());
                            columnentityItem.set("columnname", entityField.getFieldName());
                            columnentityItem.set("columnmember", colMember.get("id"));
                            columnentityItem.set("iscpresit", isPreset);
                        }
                    }
                }
            }
            // 添加单元格数据
            Map<String, DynamicObject> reportItemBase = createReportItemBase(rowMap, colMap);
            reportItemMap.putAll(reportItemBase);
            mappingMap.putIfAbsent(metadataNum, mapping);
        }
        resultMap.put("row", rowNumberMap);
        resultMap.put("col", colNumberMap);
        resultMap.put("mapping", mappingMap);
        resultMap.put("reportItem", reportItemMap);
        return resultMap;
    }

    /**
     * For tcvat_nsrxx the result is fixed; otherwise it is the map lookup by app prefix, which is
     * null for unlisted prefixes.
     */
    private String getParentNumber(String key, String metadataNum) {
        if ("tcvat_nsrxx".equals(metadataNum)) {
            return "pubmem";
        } else {
            return grandfatherNumberAppMap.get(key);
        }
    }

    /**
     * Returns the existing column member with this number unchanged, or builds a new one under
     * parent. The new one gets level parent+1, longnumber "parent.longnumber.number" and fullname
     * "parentName.name". Only leaf members read entityField, so null is accepted for parents.
     */
    private DynamicObject createColMember(String number, String name, boolean isLeaf, DynamicObject parent,
                                          EntityField entityField) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TPO_COL_MEMBER, "id",
                new QFilter("number", "=", number).toArray());
        if (dynamicObject != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TPO_COL_MEMBER);
        } else {
            dynamicObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TPO_COL_MEMBER));
            long id = DBUtils.getLongId(T_TPO_COL_MEMBER);
            dynamicObject.set("id", id);
            dynamicObject.set("masterid", id);
            dynamicObject.set("model", DEFAULT_MODEL);
            dynamicObject.set("dimension", COLID);
            dynamicObject.set("number", number);
            dynamicObject.set("name", name);
            dynamicObject.set("status", STATUS);
            dynamicObject.set("enable", "1");
            dynamicObject.set("syspreset", isPreset);
            dynamicObject.set("parent", parent.get("id"));
            dynamicObject.set("level", parent.getInt("level") + 1);
            dynamicObject.set("longnumber", parent.getString("longnumber") + "." + number);
            dynamicObject.set("fullname", parent.getString("name") + "." + name);
            dynamicObject.set("isleaf", isLeaf);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            if (isLeaf) {
                // leaf 节点设置类型和格式
                dynamicObject.set("name", entityField.getEntityName() + "-" + name);
                // Types found in none of the sets stay "decimal".
                String datatype = "decimal";
                String fieldType = entityField.getFieldType();
                if (dateTypes.contains(fieldType)) {
                    datatype = "date";
                } else if (intTypes.contains(fieldType)) {
                    datatype = "integer";
                } else if (textTypes.contains(fieldType)) {
                    datatype = "string";
                } else if (decimalTypes.contains(fieldType)) {
                    datatype = "decimal";
                }
                dynamicObject.set("datatype", datatype);
                // 日期类型默认format为yyyy-MM-dd
                if (datatype.equals("date")) {
                    if (StringUtil.isBlank(entityField.getFormatStr())) {
                        dynamicObject.set("format", "yyyy-MM-dd");
                    } else {
                        dynamicObject.set("format", entityField.getFormatStr());
                    }
                } else if (datatype.equals("decimal")) {
                    // The scale becomes a pattern with that many zero decimals, so scale 2 gives
                    // "#0.00". With scale 0 no format is set.
                    if (entityField.getScale() > 0) {
                        int scale = entityField.getScale();
                        StringBuilder formatStr = new StringBuilder("#0.");
                        for (int i = 0; i < scale; i++) {
                            formatStr.append("0");
                        }
                        dynamicObject.set("format", formatStr.toString());
                    }
                }
                dynamicObject.set("minlength", entityField.getMinLength());
                dynamicObject.set("maxlength", entityField.getMaxLength());
            }
        }
        return dynamicObject;
    }

    /**
     * Two steps: an id lookup by number, then a full load so entry collections and references are
     * available. Returns null when no record has that number.
     */
    private DynamicObject loadMember(String number, String entity) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, "id",
                new QFilter("number", "=", number).toArray());
        if (dynamicObject != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entity);
            return dynamicObject;
        }
        return null;
    }

    /**
     * Same reuse and hierarchy rules as createColMember, without datatype or format. A leaf's name
     * is prefixed with the entity name taken from entityField, so entityField is needed only when
     * isLeaf is true.
     */
    private DynamicObject createRowMember(String number, String name, boolean isLeaf,
                                          DynamicObject parent, EntityField entityField) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TPO_ROW_MEMBER, "id",
                new QFilter("number", "=", number).toArray());
        if (dynamicObject != null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TPO_ROW_MEMBER);
        } else {
            dynamicObject = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(TPO_ROW_MEMBER));
            long id = DBUtils.getLongId(T_TPO_ROW_MEMBER);
            dynamicObject.set("id", id);
            dynamicObject.set("masterid", id);
            dynamicObject.set("model", DEFAULT_MODEL);
            dynamicObject.set("dimension", ROWID);
            dynamicObject.set("number", number);
            dynamicObject.set("name", isLeaf ? (entityField.getEntityName() + "-" + name) : name);
            dynamicObject.set("status", STATUS);
            dynamicObject.set("enable", "1");
            dynamicObject.set("syspreset", isPreset);
            dynamicObject.set("parent", parent.get("id"));
            dynamicObject.set("level", parent.getInt("level") + 1);
            dynamicObject.set("longnumber", parent.getString("longnumber") + "." + number);
            dynamicObject.set("fullname", parent.getString("name") + "." + name);
            dynamicObject.set("isleaf", isLeaf);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
        }
        return dynamicObject;
    }

    /**
     * Only the values of the helper's map are used; duplicate metadata numbers collapse in the
     * returned set.
     */
    private Set<String> getTempMetadata(long templateId) {
        Map<String, String> metadata = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        return new HashSet<String>(metadata.values());
    }
}
