/*
 * Looks up the tax calendar for an org's registered region. getCalenderTaxType turns a base tax id
 * into the calendar's tax type code, and getTaxCalenderDate takes such a code together with the
 * org's registeraddress and lists the calendar dates that fall in one month.
 */
package kd.taxc.bdtaxr.common.taxdeclare.address;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 按纳税主体注册地（tctb_tax_main.registeraddress 行政区划）查办税日历（tctb_tax_calendar：registeraddress 行政区划、
 * taxtype 日历税种、taxdate 申报截止日、methods 申报期限类型（3 为年报））。
 */
public class RegisterAddressUtil {
    public static final String TAX_CALENDAR = "tctb_tax_calendar";

    /** 基础税种 id 对应的日历税种编码（CalendarTaxType，未列出的取税种名小写，如 qysds），非申报税种为 null */
    public static String getCalenderTaxType(Long taxCategory) {
        // Finds the first DeclareTaxType with this base tax id, then a CalendarTaxType of the same
        // constant name. When no such calendar constant exists, the declare type name in lower
        // case is used, so QYSDS gives qysds. An id that matches no DeclareTaxType gives null.
        for (DeclareTaxType type : DeclareTaxType.values()) {
            if (type.getBaseTaxId().equals(taxCategory)) {
                for (CalendarTaxType calendar : CalendarTaxType.values()) {
                    if (calendar.name().equals(type.name())) {
                        return calendar.getType();
                    }
                }
                return type.name().toLowerCase();
            }
        }
        return null;
    }

    /** 组织注册地该税种在 queryDate 所在月的办税日历（taxdate、methods），按截止日排序；无注册地为空 */
    public static List<Map<String, Object>> getTaxCalenderDate(Long orgId, String calenderTaxType, Date queryDate) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "registeraddress",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        // No tax main record, or no registered region, yields an empty list rather than null.
        if (taxMain == null || taxMain.get("registeraddress") == null) {
            return list;
        }
        // The month bounds come from queryDate, so any day of a month returns every calendar date
        // of that month for this region and tax type.
        QFilter filter = new QFilter("registeraddress", "=", taxMain.get("registeraddress")).and("taxtype", "=", calenderTaxType)
                .and("taxdate", ">=", DateUtils.getFirstDateOfMonth(queryDate))
                .and("taxdate", "<=", DateUtils.getLastDateOfMonth1(queryDate));
        // Rows are sorted by taxdate, and each becomes a small map holding taxdate and methods.
        for (DynamicObject row : QueryServiceHelper.query(TAX_CALENDAR, "taxdate,methods", filter.toArray(), "taxdate")) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("taxdate", row.getDate("taxdate"));
            map.put("methods", row.getString("methods"));
            list.add(map);
        }
        return list;
    }
}
