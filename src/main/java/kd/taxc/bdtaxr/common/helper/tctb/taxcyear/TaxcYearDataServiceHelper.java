/*
 * Resolves each request on its own. It loads every tax year of the requested tax system and, among
 * those whose org and category are blank or equal to the request's, picks the most specific. Each
 * result row is a copy of the request with the chosen record, or null, added, and the list is
 * returned as a success in every case.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxcyear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 纳税年度（tctb_tax_year：taxationsys 税收制度、org 组织、taxcategory 税种，后两者空为通用；startdate 年度起始日）。
 * 每个请求（key_orgId、key_taxationsysId、key_taxcategoryId）按优先级取：组织+税种、组织、税种、通用，结果放在 key_taxyear。
 */
public class TaxcYearDataServiceHelper {
    public static TaxResult<List<Map<String, Object>>> queryTaxcyearsByPriority(List<Map<String, Object>> requests) {
        List<Map<String, Object>> result = new ArrayList<>(requests.size());
        for (Map<String, Object> request : requests) {
            Map<String, Object> row = new HashMap<>(request);
            DynamicObject[] years = BusinessDataServiceHelper.load("tctb_tax_year", "id,org,taxcategory,startdate",
                    new QFilter[]{new QFilter("taxationsys", "=", request.get("key_taxationsysId"))});
            Object org = request.get("key_orgId");
            Object category = request.get("key_taxcategoryId");
            DynamicObject best = null;
            int bestRank = -1;
            for (DynamicObject year : years) {
                long yOrg = year.getLong("org.id");
                long yCategory = year.getLong("taxcategory.id");
                // Ids are compared as text, so a Long 5 and a string "5" in the request match; a
                // null request id matches only a blank field.
                boolean orgOk = yOrg == 0L || org != null && String.valueOf(yOrg).equals(String.valueOf(org));
                boolean categoryOk = yCategory == 0L || category != null && String.valueOf(yCategory).equals(String.valueOf(category));
                // Org counts 2 and category 1, so org plus category ranks 3, above org alone at 2,
                // category alone at 1 and generic at 0. Ties keep the first record loaded.
                int rank = (yOrg != 0L ? 2 : 0) + (yCategory != 0L ? 1 : 0);
                if (orgOk && categoryOk && rank > bestRank) {
                    best = year;
                    bestRank = rank;
                }
            }
            row.put("key_taxyear", best);
            result.add(row);
        }
        return TaxResult.success(result);
    }
}
