package host.apps.tctb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Other-app stand-in (tctb, tax base data): org queries on the store's bos_org records (the parent org is their
 * "parent" reference) and the taxpayer check of an org against the tax mains (tctb_tax_main).
 */
public class OrgService {
    /** The orgs whose fields have one of the given values: id, number, name, parentid. */
    public List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>();
        condition.forEach((field, values) -> filters.add(new QFilter(field, "in", values)));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,number,name,parent.id",
                filters.toArray(new QFilter[0]))) {
            Map<String, Object> m = new HashMap<>(8);
            m.put("id", o.getLong("id"));
            m.put("number", o.getString("number"));
            m.put("name", o.getString("name"));
            m.put("parentid", o.getLong("parent.id"));
            list.add(m);
        }
        return list;
    }

    /** code "false" when the org has a tax main (nothing to input), else "true" with the message. */
    public Map<String, String> validationTaxOrgMustInput(Long org, String formId, boolean needErrorMsg) {
        Map<String, String> result = new HashMap<>(4);
        boolean taxpayer = QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{new QFilter("orgid.id", "=", org)});
        result.put("code", String.valueOf(!taxpayer));
        if (!taxpayer && needErrorMsg) {
            result.put("msg", "org " + org + " has no tax main (" + formId + ")");
        }
        return result;
    }
}
