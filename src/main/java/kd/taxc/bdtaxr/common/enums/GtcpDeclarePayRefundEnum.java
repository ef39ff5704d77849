/*
 * Identifies the overseas declaration drafts whose payable or refundable amount is summed, keyed
 * by template type code, taxation system id and tax type id. For USA income tax it also supplies
 * the tab-to-tax-area map and the tab-to-cell map. USA_CIT carries no cells of its own, and its
 * cells come per tab from getUsaTaxAmountRowColumnMap. Both maps are rebuilt on each call, so
 * callers may change the returned maps freely.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 境外申报底稿的应补退税额取数：模板类型编码、税收制度id、税种id、合计的单元格。
 */
public enum GtcpDeclarePayRefundEnum {
    /** 美国企业所得税：按展示的税区页签合计，见 getUsaTaxAmountRowColumnMap */
    USA_CIT("USA_CIT", "1636078644810086400", "1641488655174373376", Collections.<String>emptyList());

    private final String templateType;
    private final String taxationsys;
    private final String taxtype;
    /**
     * Cell references to sum for the constant; empty for USA_CIT.
     */
    private final List<String> rowColumn;

    GtcpDeclarePayRefundEnum(String templateType, String taxationsys, String taxtype, List<String> rowColumn) {
        this.templateType = templateType;
        this.taxationsys = taxationsys;
        this.taxtype = taxtype;
        this.rowColumn = rowColumn;
    }

    public List<String> getRowColumn() {
        return rowColumn;
    }

    /** templateType 为模板类型id或编码 */
    public static GtcpDeclarePayRefundEnum getGtcpDeclarePayEnumByMultiCondition(String templateType, String taxationsys, String taxtype) {
        String typeNumber = templateType;
        // An all-digit value is treated as a template type id and replaced by its number from
        // tpo_template_type. If no row is found, the digits themselves are compared and match no
        // constant. A digit string beyond the long range makes Long.parseLong throw
        // NumberFormatException. Null skips the query.
        if (templateType != null && templateType.matches("\\d+")) {
            DynamicObject type = QueryServiceHelper.queryOne("tpo_template_type", "number",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(templateType))});
            typeNumber = type == null ? templateType : type.getString("number");
        }
        for (GtcpDeclarePayRefundEnum e : values()) {
            // All three values must match exactly; a null taxationsys or taxtype never matches, so
            // the result is null.
            if (e.templateType.equals(typeNumber) && e.taxationsys.equals(taxationsys) && e.taxtype.equals(taxtype)) {
                return e;
            }
        }
        return null;
    }

    /** 美国所得税页签 -> 税收辖区id */
    public static Map<String, String> getUsaTabTaxAreaGroupMap() {
        // LinkedHashMap keeps insertion order, so tabs come back as Federation, State income tax
        // overview, Texas (FT), and the cell map below follows the same order.
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("Federation", "1681073516923009024");
        map.put("State income tax overview", "1616686278185582592");
        map.put("Texas (FT)", "1681071243350195200");
        return map;
    }

    /** 美国所得税页签 -> 应补退税额单元格 */
    public static Map<String, String> getUsaTaxAmountRowColumnMap() {
        Map<String, String> map = new LinkedHashMap<>(4);
        for (String tab : getUsaTabTaxAreaGroupMap().keySet()) {
            // Each tab name has "#1#bqybtse" appended, e.g. "Federation" gives
            // "Federation#1#bqybtse".
            map.put(tab, tab + "#1#bqybtse");
        }
        return map;
    }
}
