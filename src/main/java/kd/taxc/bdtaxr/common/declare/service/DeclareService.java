/*
 * Shared services for declare sheets stored in tcvat_nsrxx. createYbnsr builds the sheet's
 * main-data map with keys "tcvat_nsrxx#1#field". getRequestModel and getRequestModelMulti build
 * request models with their business parameters through InitParamsService. saveRiskItem replaces
 * risk rows in bdtaxr_draft_risk and then marks the sheet normal or risk. checkTable and isDelKey
 * test calculation keys of the form table#row#field against the template metadata and the live
 * dynamic rows.
 */
package kd.taxc.bdtaxr.common.declare.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 2.0 申报（申报主表 tcvat_nsrxx）的公共服务：申报主体数据、请求模型、风险提示保存（bdtaxr_draft_risk）、计算结果键的有效性。
 */
public class DeclareService {
    private static final String NSRXX = "tcvat_nsrxx";
    /**
     * Main-data keys use row 1 of the main table, e.g. "tcvat_nsrxx#1#org"; checkTable reads back
     * "tcvat_nsrxx" as the part before the first "#".
     */
    private static final String PREFIX = NSRXX + "#1#";
    private static final String RISK = "bdtaxr_draft_risk";

    /**
     * 保存申报表的风险提示：校验公式结果（title/content）为申报事项提示（itemtype 1），
     * 风控结果（tctrcriskname/tctrcriskdesc/id）为风控提示（itemtype 2）。saveType 1 只替换申报事项提示，其他替换两类。
     */
    public boolean saveRiskItem(String sbbId, List<Map<String, String>> checkResultList, List<Map<String, String>> riskResultList, int saveType) {
        // A non-numeric sbbId throws NumberFormatException here, before any row is deleted.
        Long id = Long.valueOf(sbbId);
        List<String> types = new ArrayList<>(2);
        types.add("1");
        // Type "1" is always replaced; type "2" only when saveType is not 1, so saveType 1 keeps
        // the existing risk-control rows.
        if (saveType != 1) {
            types.add("2");
        }
        // Deleting first makes a resave replace rather than append rows of the chosen types.
        DeleteServiceHelper.delete(RISK, new QFilter("draftid", "=", id).and("drafttable", "=", NSRXX).and("itemtype", "in", types).toArray());
        List<DynamicObject> items = new ArrayList<>();
        addItems(items, id, "1", checkResultList, "title", "content", null);
        if (saveType != 1) {
            addItems(items, id, "2", riskResultList, "tctrcriskname", "tctrcriskdesc", "id");
        }
        SaveServiceHelper.save(items.toArray(new DynamicObject[0]));
        DynamicObject[] mains = BusinessDataServiceHelper.load(NSRXX, "id,riskcontent", new QFilter("id", "=", id).toArray());
        if (mains.length > 0) {
            // Counts every risk row left for this sheet, including any kept type-2 rows. For
            // example, saveType 1 with no check results but two old type-2 rows still gives
            // "risk".
            mains[0].set("riskcontent", BusinessDataServiceHelper.load(RISK, "id",
                    new QFilter("draftid", "=", id).and("drafttable", "=", NSRXX).toArray()).length == 0 ? "normal" : "risk");
            SaveServiceHelper.update(mains);
        }
        // Returns true on every path that completes.
        return true;
    }

    private static void addItems(List<DynamicObject> items, Long sbbId, String itemType, List<Map<String, String>> rows,
                                 String nameKey, String descKey, String resolveKey) {
        // A null list adds nothing, so for that type the earlier delete simply clears the rows.
        if (rows == null) {
            return;
        }
        for (Map<String, String> row : rows) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject(RISK);
            // Each row gets a new id; both draftid and sbbid hold the sheet id, which the delete
            // and the count above filter on.
            item.set("id", DB.genLongId(RISK));
            item.set("draftid", sbbId);
            item.set("drafttable", NSRXX);
            item.set("sbbid", sbbId);
            item.set("itemtype", itemType);
            item.set("itemname", row.get(nameKey));
            item.set("riskdesc", row.get(descKey));
            // Only risk-control rows carry riskresolveid, taken from the row's "id" entry.
            if (resolveKey != null) {
                item.set("riskresolveid", row.get(resolveKey));
            }
            items.add(item);
        }
    }

    /**
     * 申报主体数据 tcvat_nsrxx#1#字段：已有申报表的字段值（refresh 重算时不带已存的金额、数值），申报表标识、组织、所属期、模板，
     * 纳税主体（tctb_tax_main）的纳税人识别号、名称、主管税务机关（refresh 或无已有值时取当前的），最后是请求上的修改值。
     */
    public Map<String, String> createYbnsr(DeclareRequestModel declareModel, boolean refresh) {
        Map<String, String> map = new HashMap<>(64);
        // The stored sheet is loaded only when the request has an id; otherwise the new-sheet
        // defaults below apply.
        DynamicObject main = declareModel.getId() == null ? null : BusinessDataServiceHelper.loadSingle(declareModel.getId(), NSRXX);
        if (main != null) {
            for (IDataEntityProperty p : main.getDynamicObjectType().getProperties()) {
                Object v = main.get(p.getName());
                // Boolean is not a Number, so on refresh flags are still copied while amounts and
                // counts are dropped.
                if (refresh && v instanceof Number) {
                    continue;
                }
                // References are reduced to their primary key and dates to DateUtils.format text;
                // nulls and Iterable values such as entry collections are skipped.
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof Date) {
                    v = DateUtils.format((Date) v);
                }
                if (v != null && !(v instanceof Iterable)) {
                    map.put(PREFIX + p.getName(), String.valueOf(v));
                }
            }
        } else {
            // New sheet: billstatus "A" and declarestatus "editing".
            map.put(PREFIX + "billstatus", "A");
            map.put(PREFIX + "declarestatus", "editing");
        }
        // Request values overwrite same-named loaded fields, while a null request value leaves the
        // loaded one in place.
        put(map, "id", declareModel.getId());
        put(map, "billno", declareModel.getBillNo());
        put(map, "org", declareModel.getOrgId());
        put(map, "type", declareModel.getTemplateType());
        put(map, "templateid", declareModel.getTemplateId());
        put(map, "skssqq", declareModel.getSkssqq());
        put(map, "skssqz", declareModel.getSkssqz());
        // Always row 1, whatever was loaded.
        map.put(PREFIX + "ewblxh", "1");
        // The tax main is queried only when refresh is set or no nsrsbh was loaded, and only if an
        // org is given. A stored sheet with nsrsbh and refresh false keeps its stored nsrsbh,
        // nsrmc and taxauthority.
        if ((refresh || !map.containsKey(PREFIX + "nsrsbh")) && declareModel.getOrgId() != null) {
            DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(declareModel.getOrgId()).getData();
            if (taxMain != null) {
                DynamicObject taxOrg = taxMain.getDynamicObject("taxorg");
                // put skips nulls, so a missing code or name keeps any loaded value.
                put(map, "nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxOrg));
                put(map, "nsrmc", TaxOrgUtil.getTaxpayer(taxOrg));
                put(map, "taxauthority", taxMain.getString("taxoffice.id"));
            }
        }
        if (declareModel.getUpdateNsrxxMap() != null) {
            // Copied unprefixed and last, so these entries override everything above.
            map.putAll(declareModel.getUpdateNsrxxMap());
        }
        return map;
    }

    private static void put(Map<String, String> map, String field, Object value) {
        if (value != null) {
            map.put(PREFIX + field, String.valueOf(value));
        }
    }

    /** 2.0 申报请求：组织、类型、所属期、模板及其元数据、业务参数 */
    public DeclareRequestModel getRequestModel(String orgId, String templateType, String startDate, String endDate, long templateId) {
        // Differs from the 3.0 path only by adding the template's metadata map.
        DeclareRequestModel requestModel = getRequestModelMulti(orgId, templateType, startDate, endDate, templateId);
        requestModel.setMetaDataMap(TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId));
        return requestModel;
    }

    /** 3.0 申报请求：组织、类型、所属期、模板、业务参数（模型由调用方设置） */
    public DeclareRequestModel getRequestModelMulti(String orgId, String templateType, String startDate, String endDate, long templateId) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // A null or non-numeric orgId throws NumberFormatException.
        requestModel.setOrgId(Long.valueOf(orgId));
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        requestModel.setTemplateId(templateId);
        // Built after the fields are set, so orgid, skssqq, skssqz, templatetype and templateid
        // enter the map; id and billNo are still null, so sbbid and billno are absent. The map
        // read at this point is the default empty business map, which the result then replaces.
        requestModel.setBusinessMap(InitParamsService.getInitParams(templateType).buildBizParam(requestModel));
        return requestModel;
    }

    /** 键 表#行号#字段 的表在模板元数据中 */
    public boolean checkTable(Map<String, String> metaMap, String key) {
        // Only the text before the first "#" is looked up: "tcvat_nsrxx#1#org" checks
        // "tcvat_nsrxx", and a key with no "#" checks the whole key.
        return metaMap != null && metaMap.containsKey(key.split("#")[0]);
    }

    /** 动态行表中超出当前行数的键（行已删除） */
    public boolean isDelKey(List<DynamicRowModel> dynRowList, String key) {
        if (dynRowList == null) {
            return false;
        }
        String[] split = key.split("#");
        // Needs at least table#row#field with a numeric row; any other key is never treated as
        // deleted.
        if (split.length < 3 || !split[1].matches("\\d+")) {
            return false;
        }
        for (DynamicRowModel model : dynRowList) {
            // The first dynamic row whose number begins with the key's table decides the answer;
            // later matches are not checked.
            if (model != null && model.getDynRowNo() != null && model.getDynRowNo().split("#")[0].equals(split[0])) {
                long start = model.getStartRow() == null ? 1L : model.getStartRow();
                int size = model.getRowList() == null ? 0 : model.getRowList().size();
                long row = Long.parseLong(split[1]);
                // Rows from start through start+max(size,1)-1 are live and higher rows count as
                // deleted. With start 5 and 3 rows, row 8 is deleted and row 7 is not. With no
                // rows, row 5 stays live and row 6 is deleted. Rows below start are never deleted.
                return row >= start && row >= start + Math.max(size, 1);
            }
        }
        return false;
    }
}
