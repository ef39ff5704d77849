/*
 * Resolves an imported deduction item text to a basedata id by scanning every configured entity.
 * Each row is rendered with the cell's display pattern, and it matches if either the rendered text
 * or the row number equals the input. The first match in map iteration order wins and its id is
 * written under rKey. An empty input changes nothing, and no match throws.
 */
package kd.taxc.bdtaxr.common.tctb.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入的减免事项（基础资料单元格）校验：单元格配置（实体 -> 显示格式，如 {number}|{name}）的基础资料中，
 * 显示文本或编码等于引入值的，其 id 写入结果；找不到时报错。
 */
public class DeductionCodeCheckService {
    /**
     * Captures placeholder names, dots allowed, so "{group.name}" yields group.name as a field to
     * query.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)}");

    public static void queryDeductionData(Map<String, String> itemMap, Map<String, String> resultMap, String inputValue, String rKey) {
        String input = inputValue == null ? "" : inputValue.trim();
        if (input.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> item : itemMap.entrySet()) {
            // A null display pattern falls back to matching on number alone.
            String display = item.getValue() == null ? "{number}" : item.getValue();
            List<String> fields = new ArrayList<>();
            fields.add("id");
            fields.add("number");
            Matcher m = FIELD.matcher(display);
            while (m.find()) {
                if (!fields.contains(m.group(1))) {
                    fields.add(m.group(1));
                }
            }
            // Every row of the entity is read with no filter. The selected fields are id, number
            // and each distinct placeholder.
            for (DynamicObject row : QueryServiceHelper.query(item.getKey(), String.join(",", fields), new QFilter[0])) {
                StringBuffer text = new StringBuffer();
                Matcher f = FIELD.matcher(display);
                while (f.find()) {
                    String v = row.getString(f.group(1));
                    // quoteReplacement stops "$" or "\" in data from being read as group
                    // references. A null value renders as empty, so "{number}|{name}" with number
                    // A01 and no name becomes "A01|".
                    f.appendReplacement(text, Matcher.quoteReplacement(v == null ? "" : v));
                }
                f.appendTail(text);
                if (input.equals(text.toString().trim()) || input.equals(row.getString("number"))) {
                    resultMap.put(rKey, row.getString("id"));
                    return;
                }
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("减免事项“%s”不存在，请检查。", "DeductionCodeCheckService_0",
                "taxc-bdtaxr-common"), input));
    }
}
