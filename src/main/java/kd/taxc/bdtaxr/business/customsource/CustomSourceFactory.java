/*
 * Sums one amount field over the records of a custom data source entity. queryBizDataRetSum loads
 * the data source definition and qualifies the amount field with its entry. It fills a
 * RuleTimeFilterDto that the date filter builder and FilterService turn into period filters, adds
 * organization and condition filters, then queries the rows and adds them up. advancedConf turns
 * the advanced setting argument into the bare value the DTO carries.
 */
package kd.taxc.bdtaxr.business.customsource;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.datadetails.DataSourceDetailsService;
import kd.taxc.bdtaxr.business.datadetails.filter.DateFilterServiceFactory;
import kd.taxc.bdtaxr.business.filter.FilterService;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.rule.util.RuleAccessUtil;

/**
 * 自定义数据源(tctb_custom_datasource)取数：数据源实体上按组织、所属期(日期或年月字段，按高级设置调整)与过滤条件汇总金额字段。
 */
public class CustomSourceFactory {
    /**
     * Shared instance; the class keeps no per-call state in fields, so every caller can use it.
     */
    private static final CustomSourceFactory INSTANCE = new CustomSourceFactory();

    public static CustomSourceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 金额字段(amountEntity 为其所在分录，与数据源实体相同时为表头字段)的合计；无符合条件的数据时为 null。
     * advancedConfJson 为高级设置(本年累计、期初、期末、上期期末)，可为其编码或含 advancedconf 的 JSON。
     */
    public BigDecimal queryBizDataRetSum(Long orgId, Date startDate, Date endDate, Long dataSourceId, String amountField,
                                         String amountEntity, String conditionJson, String advancedConfJson, Long taxType) {
        // A null id returns null before any load is attempted, the same as an unknown data source.
        DynamicObject source = dataSourceId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "tctb_custom_datasource");
        if (source == null || amountField == null) {
            return null;
        }
        String entity = source.getString("entityname");
        // The field is prefixed with its entry only when an entry is given, differs from the
        // source entity, and the field has no dot yet. For example, entry "entryentity" and field
        // "amount" give "entryentity.amount", while an already dotted field is kept as is.
        String field = amountEntity == null || amountEntity.isEmpty() || amountEntity.equals(entity) || amountField.contains(".")
                ? amountField : amountEntity + "." + amountField;
        Map<String, String> fieldMap = RuleAccessUtil.getTableFields(dataSourceId);
        // An empty map keeps the later lookup of "orgstate" from failing when the source has no
        // field mapping.
        if (fieldMap == null) {
            fieldMap = new HashMap<>(0);
        }
        RuleTimeFilterDto dto = new RuleTimeFilterDto();
        dto.setOrgId(orgId);
        dto.setTaxcategory(taxType);
        dto.setStartdate(startDate);
        dto.setEnddate(endDate);
        dto.setAdvancedconf(advancedConf(advancedConfJson));
        dto.setAmountField(field);
        dto.setEntryName(entity);
        dto.setFieldMap(fieldMap);
        // Both builders must run before getFilterList is read, so the list holds what they put on
        // the DTO; the organization and condition filters are then appended to that same list.
        DateFilterServiceFactory.create(null).build(dto);
        new FilterService().setGLQFeilter(dto);
        List<QFilter> filters = dto.getFilterList();
        // The field mapped under "orgstate" names this source's organization field; without it, or
        // without orgId, no organization filter is added.
        String orgField = fieldMap.get("orgstate");
        if (orgField != null && orgId != null) {
            filters.add(new QFilter(orgField, "=", orgId));
        }
        // A null orgId is passed to the condition parser as 0.
        QFilter condition = new DataSourceDetailsService().parseCondition(conditionJson, entity, orgId == null ? 0L : orgId);
        if (condition != null) {
            filters.add(condition);
        }
        // The alias "amount" lets each row be read by one fixed name whatever the field path is.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, field + " amount", filters.toArray(new QFilter[0]));
        // No rows gives null rather than zero, so callers can tell missing data from a zero total;
        // rows whose amount is null are skipped, so all-null rows give ZERO.
        if (rows.isEmpty()) {
            return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal amount = row.getBigDecimal("amount");
            sum = amount == null ? sum : sum.add(amount);
        }
        return sum;
    }

    /**
     * Null becomes an empty string. Text starting with "{" is read as JSON and its advancedconf
     * property is used, and any other text is taken as the code itself. For example,
     * "{\"advancedconf\":\"x\"}" and "x" both give "x", and JSON without that key gives an empty
     * string.
     */
    private static String advancedConf(String advancedConfJson) {
        String text = advancedConfJson == null ? "" : advancedConfJson.trim();
        if (text.startsWith("{")) {
            text = JSON.parseObject(text).getString("advancedconf");
        }
        return text == null ? "" : text;
    }
}
