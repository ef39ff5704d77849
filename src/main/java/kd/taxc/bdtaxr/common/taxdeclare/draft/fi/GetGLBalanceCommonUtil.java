/*
 * Prepares general-ledger fetching. create loads the accounts an org may use, keyed by account
 * number, and parseQFilter takes that map as its accounts argument to rewrite account-number
 * conditions into account-id conditions. conditionCheck tells whether a gl_balance amount field is
 * an opening or a closing balance.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

/** 总账（gl_balance/gl_voucher）取数：组织可用的科目（bd_accountview）、科目编码条件换成含下级科目的科目 id 条件、期初期末金额字段 */
public class GetGLBalanceCommonUtil {
    private static final String ACCOUNT = "bd_accountview";
    private static final String ACCOUNT_NUMBER = "account.number";

    /** 科目编码 -> 科目 */
    public static Map<String, BdAccountVO> create(long orgId) {
        // The query sorts by number and the map keeps insertion order, so the ids collected later
        // come out in number order.
        Map<String, BdAccountVO> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNT, "id,number",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ACCOUNT, orgId)}, "number")) {
            BdAccountVO vo = new BdAccountVO();
            vo.setId(row.getLong("id"));
            vo.setNumber(row.getString("number"));
            map.put(vo.getNumber(), vo);
        }
        return map;
    }

    /** 条件（含嵌套）中的 account.number 换成 account.id in（该编码及其下级科目），编码匹配不到时取 0 */
    public static QFilter parseQFilter(long orgId, String entryName, QFilter filter, Map<String, BdAccountVO> accounts) {
        if (filter == null) {
            return null;
        }
        List<QFilter> all = new ArrayList<>();
        all.add(filter);
        // The top filter and every filter returned by getNests(true) are examined.
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            all.add(nest.getFilter());
        }
        for (QFilter f : all) {
            if (ACCOUNT_NUMBER.equals(f.getProperty())) {
                Object value = f.getValue();
                // The value may be a collection, an array or a single number; each case is turned
                // into a collection.
                Collection<?> numbers = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                List<Long> ids = new ArrayList<>();
                for (Object n : numbers) {
                    // Matching is by prefix after the % signs are removed, so 6001% and 6001 both
                    // give account 6001 and sub-accounts such as 600101. An id already in the list
                    // is not added again.
                    String number = String.valueOf(n).replace("%", "");
                    accounts.forEach((k, v) -> {
                        if (k.startsWith(number) && !ids.contains(v.getId())) {
                            ids.add(v.getId());
                        }
                    });
                }
                if (ids.isEmpty()) {
                    // When nothing matches, the list holds only 0, so the in condition never has
                    // an empty list.
                    ids.add(0L);
                }
                // Negated operators (those starting with not, != and <>) become not in, and every
                // other operator, including = and like, becomes in. The filter is changed in
                // place, and the same object is returned.
                boolean negate = f.getCP() != null && (f.getCP().startsWith("not") || "!=".equals(f.getCP()) || "<>".equals(f.getCP()));
                f.__setProperty("account.id");
                f.__setCP(negate ? "not in" : "in");
                f.__setValue(ids);
            }
        }
        return filter;
    }

    /** 总账余额表的期初（beginlocal）、期末（endlocal）金额字段 */
    public static boolean conditionCheck(String entryName, String amountField) {
        // True only for gl_balance with beginlocal or endlocal; any other entity or field, null
        // included, gives false.
        return "gl_balance".equals(entryName) && ("beginlocal".equals(amountField) || "endlocal".equals(amountField));
    }
}
