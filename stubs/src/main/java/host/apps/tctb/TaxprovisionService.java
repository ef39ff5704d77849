package host.apps.tctb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Other-app stand-in (tctb, tax base data): provision bills. createTaxprovision saves one itp_proviston_taxes bill
 * (status A, numbered by code rule) per parameter map and answers {"code":200,"data":[{entitynumber: bill no}]}.
 */
public class TaxprovisionService {
    /**
     * Bills are saved directly here. The answer is always code 200, and its data list is empty
     * when the parsed array is empty.
     */
    public String createTaxprovision(String params) {
        List<Map<String, String>> created = new ArrayList<>();
        for (Object o : JSON.parseArray(params)) {
            JSONObject p = (JSONObject) o;
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
            p.forEach((k, v) -> bill.set(k, k.endsWith("date") && v != null ? Orm.toDate(v) : v));
            bill.set("billstatus", "A");
            bill.set("billno", CodeRuleServiceHelper.getNumber("itp_proviston_taxes", bill, p.getString("taxorg")));
            SaveServiceHelper.save(new DynamicObject[] {bill});
            created.add(Collections.singletonMap(p.getString("entitynumber"), bill.getString("billno")));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("data", created);
        return JSON.toJSONString(result);
    }
}
