/*
 * Exercises CustomSourceFactory.queryBizDataRetSum, which sums an amount column of a custom data
 * source for an org and date range, and DataSourceDetailsService, which builds invoice filter
 * conditions, checks drill requests and lists drill fields. Each test passes Scenarios.run a JSON
 * spec of seeded rows plus ordered calls, then reads each call's result by its position under
 * steps.
 */
package kd.taxc.bdtaxr.business.datadetails;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DataSourceDetailsServiceTest {
    /** Year/month date filters with the advanced setting, the invoice rate condition (rates picked, each in all its scales), drill checks and drill fields. */
    @Test
    public void buildsFiltersChecksDrillAndGivesFields() {
        // Sum call for org 100, October 2026, source 61 and column amount; the two uses differ
        // only in the appended 'cumulative' or empty argument.
        String sum = "{'call':'kd.taxc.bdtaxr.business.customsource.CustomSourceFactory','method':'queryBizDataRetSum','args':[100,'2026-10-01','2026-10-31',61,'amount','x_ym',null,";
        String c = "{'call':'kd.taxc.bdtaxr.business.datadetails.DataSourceDetailsService','method':";
        // Seeded org 100 rows: 2026 months 3, 10 and 11 with 10, 5 and 7, plus 2025 month 10 with
        // 9.
        String ym = "{'org':{'id':100},'year':'2026','month':";
        Map<String, Object> out = Scenarios.run("{'data':{'tctb_custom_datasource':[{'id':61,'name':'收入表','entityname':'x_ym','entryentity':[{'fieldname':'org','orgstate':'1'},"
                + "{'fieldname':'year','yearstate':'1'},{'fieldname':'month','monthstate':'1'}]},{'id':62,'name':'发票','entityname':'sim_vatinvoice','entryentity':["
                + "{'fieldname':'invoiceno','drilldown':true},{'fieldname':'buyername','drilldown':true}]}],'x_ym':[" + ym + "'3','amount':10}," + ym + "'10','amount':5},"
                + ym + "'11','amount':7},{'org':{'id':100},'year':'2025','month':'10','amount':9}],'sim_vatinvoice':[{'id':1,'invoiceno':'F1','buyername':'甲'}]},'steps':["
                + sum + "'cumulative',null]}," + sum + "'',null]}," + c + "'parseCondition','args':['{\"filterRow\":[{\"fieldName\":\"taxrate\",\"compareType\":\"67\","
                + "\"value\":[{\"value\":\"0.13\"},{\"value\":\"0.09\"}]}]}','sim_vatinvoice',100]}," + c + "'validate','args':[{'view_details':true,'tableid':'61'}]},"
                + c + "'validate','args':[{'view_details':false,'tableid':'62'}]}," + c + "'validate','args':[{'view_details':true,'tableid':'62'}]},"
                + c + "'getDataSourceFileds','args':[62]}]}");
        // Cumulative adds 2026 up to October, 10 + 5 = 15; the plain sum keeps October only, 5;
        // November and the 2025 row fall outside both.
        assertEquals("15|5", JSONPath.eval(out, "$.steps[0]") + "|" + JSONPath.eval(out, "$.steps[1]"));
        // Each picked rate appears at two and three decimals, so two rates give four values.
        assertEquals("taxrate in [0.13, 0.130, 0.09, 0.090]", JSONPath.eval(out, "$.steps[2].property") + " " + JSONPath.eval(out, "$.steps[2].CP") + " " + JSONPath.eval(out, "$.steps[2].value"));
        // Source 61 has no drilldown fields, so a detail request is refused.
        assertEquals("当前规则的数据源未配置下钻展示字段，如需下钻展示明细请在自定义数据源中进行配置。", JSONPath.eval(out, "$.steps[3].message"));
        assertEquals("该取数金额暂不支持数据下钻。", JSONPath.eval(out, "$.steps[4].message"));
        // Details on source 62 pass with a null result; its drill fields come back in entry order.
        assertEquals("null|[invoiceno, buyername]", JSONPath.eval(out, "$.steps[5]") + "|" + JSONPath.eval(out, "$.steps[6]"));
    }

    /** A date-typed year field (tccit_getreduce_acc) over a range across two years matches each year's rows with their months. */
    @Test
    public void sumsEachYearOfADateYearField() {
        String ym = "{'org':{'id':100},'year':'";
        Map<String, Object> out = Scenarios.run("{'data':{'tctb_custom_datasource':[{'id':63,'name':'减免','entityname':'tccit_getreduce_acc','entryentity':["
                + "{'fieldname':'org','orgstate':'1'},{'fieldname':'year','yearstate':'1'},{'fieldname':'month','monthstate':'1'}]}],'tccit_getreduce_acc':["
                + ym + "2025-06-01','month':'12','amount':3}," + ym + "2026-03-15','month':'1','amount':4}," + ym + "2026-03-15','month':'2','amount':8}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.customsource.CustomSourceFactory','method':'queryBizDataRetSum','args':[100,'2025-12-01','2026-01-31',63,'amount',"
                + "'tccit_getreduce_acc',null,'',null]}]}");
        // The year part of each date is matched with the month column: 2025-12 gives 3 plus
        // 2026-01 gives 4, so 7; the 2026-02 row (8) is outside the range.
        assertEquals(7, ((Number) JSONPath.eval(out, "$.steps[0]")).intValue());
    }
}
