/*
 * Builds VAT provision bills from declaration drafts. The main method loads the drafts, turns each
 * into a parameter map, sends all maps in one JSON call to the provision service, and splits the
 * drafts into created and failed by matching returned bill numbers. getTemplateType supplies each
 * map's source draft type. Drafts are keyed by bill number between the request and the response,
 * so the service's reply must name drafts by their billno.
 */
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/** 增值税计提底稿（tpo_declare_main_tsd）生成计提单：调税务基础（tctb）计提服务 TaxprovisionService.createTaxprovision */
public class ProvisionOpHelper {
    private static final String DRAFT = "tpo_declare_main_tsd";

    /** 计提单的来源底稿类型：底稿模板类型（tpo_template_type 的 id 或编码）的名称 */
    public static String getTemplateType(String templateType) {
        // A purely numeric value is treated as a type id, anything else as a type number; for
        // example "10" is looked up by id, "ZZS" by number.
        QFilter filter = templateType != null && templateType.matches("\\d+") ? new QFilter("id", "=", Long.valueOf(templateType))
                : new QFilter("number", "=", templateType);
        DynamicObject type = QueryServiceHelper.queryOne("tpo_template_type", "name", new QFilter[]{filter});
        // When no type row is found, the name falls back to the constant type map, and failing
        // that to the input text itself.
        return type != null ? type.getString("name") : TemplateTypeConstant.getNsrtypemap().getOrDefault(templateType, templateType);
    }

    /** 成功（true）：底稿 id -> 计提单号；失败（false）：底稿 id -> 原因 */
    public static Map<Boolean, Map<Long, String>> requestZzsGenerateProvisionBillService(List<Long> draftIds) {
        // Both keys are put in up front, so callers can read result.get(TRUE) and
        // result.get(FALSE) without null checks even when nothing was processed.
        Map<Boolean, Map<Long, String>> result = new HashMap<>(4);
        result.put(Boolean.TRUE, new HashMap<>());
        result.put(Boolean.FALSE, new HashMap<>());
        // The enabled VAT provision item is looked up once and shared by every draft in the batch.
        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id", new QFilter[]{
                new QFilter("taxtype", "=", BaseTaxCategory.ZZS), new QFilter("enable", "=", Boolean.TRUE)});
        Map<String, Long> billNos = new HashMap<>();
        List<Map<String, Object>> params = new ArrayList<>();
        String userId = RequestContext.get().getUserId();
        // Only drafts that exist are iterated; ids in draftIds with no draft appear in neither
        // result map.
        for (DynamicObject draft : BusinessDataServiceHelper.load(DRAFT, "id,billno,org,templatetype,skssqq,skssqz,bqybtse", new QFilter[]{new QFilter("id", "in", draftIds)})) {
            // Without an enabled item, each draft is recorded as failed and no request is built
            // for it.
            if (item == null) {
                result.get(Boolean.FALSE).put(draft.getLong("id"), ResManager.loadKDString("计提事项未启用。", "ProvisionOpHelper_0", "taxc-bdtaxr-common"));
                continue;
            }
            long orgId = draft.getLong("org.id");
            // A tax organization with no default accounting organization gets 0 as accountorg,
            // since the lookup yields null.
            Long accountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();
            Map<String, Object> p = new HashMap<>(16);
            BigDecimal total = draft.getBigDecimal("bqybtse");
            // A missing tax payable amount is sent as zero rather than null.
            p.put("total", total == null ? BigDecimal.ZERO : total);
            p.put("taxtype", BaseTaxCategory.ZZS);
            p.put("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
            p.put("coins", 1);
            p.put("provistonitem", item.get("id"));
            p.put("taxorg", orgId);
            p.put("accountorg", accountOrg == null ? 0L : accountOrg);
            p.put("startdate", draft.getDate("skssqq"));
            p.put("enddate", draft.getDate("skssqz"));
            p.put("entitytype", DRAFT);
            p.put("entitynumber", draft.getString("billno"));
            p.put("sourcedrafttype", getTemplateType(draft.getString("templatetype")));
            p.put("creator", userId);
            p.put("modifier", userId);
            // The entry date reuses the period end date, the same value as enddate.
            p.put("entrydate", draft.getDate("skssqz"));
            params.add(p);
            // The bill number links this draft to the service's reply, which is keyed by bill
            // number.
            billNos.put(draft.getString("billno"), draft.getLong("id"));
        }
        // If every draft failed locally, the remote service is never called.
        if (params.isEmpty()) {
            return result;
        }
        String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision",
                new Object[]{SerializationUtils.toJsonString(params)});
        BaseResult data = SerializationUtils.fromJsonString(response, BaseResult.class);
        Map<String, String> created = new HashMap<>();
        // Results are read only when the code is OK and the data is a list; each element is a map
        // whose entries are copied as strings into one bill-number-to-provision-bill map.
        if (BaseResult.OK.equals(data.getCode()) && data.getData() instanceof List) {
            for (Object m : (List<?>) data.getData()) {
                ((Map<?, ?>) m).forEach((k, v) -> created.put(String.valueOf(k), String.valueOf(v)));
            }
        }
        // A draft whose bill number is absent from the reply fails with the service's message, so
        // a non-OK reply marks every sent draft failed with that one message.
        billNos.forEach((billNo, id) -> {
            if (created.containsKey(billNo)) {
                result.get(Boolean.TRUE).put(id, created.get(billNo));
            } else {
                result.get(Boolean.FALSE).put(id, data.getMessage());
            }
        });
        return result;
    }
}
