/*
 * Builds ORM query filters for rule-fetch data and looks up records in bdtaxr_rule_fetch_main. The
 * two main-id lookups match a record on eight fields of a RuleFetchMainDto, which setInfo can fill
 * in from text for the tax system and tax area group. One lookup returns the first id and the
 * other returns every id. The two getQueryFilters overloads take such a main id and add either
 * report-item conditions or rule-table, rule-id and rule-item conditions. All methods are static
 * and share only the logger.
 */
package kd.taxc.bdtaxr.business.rulefetch;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class RuleFetchServiceHandler implements RuleFetchConstant {
    private static final Log logger = LogFactory.getLog(RuleFetchServiceHandler.class);
    /**
     * 获取当前报表Id
     *
     * @param ruleFetchMainDto
     * @return
     */
    public static Long getRuleFetchMainId(RuleFetchMainDto ruleFetchMainDto) {
        // Each DTO field becomes an equality condition, and load applies all eight together. A
        // record therefore matches only when template, org, period start and end, data status,
        // purpose, tax system and tax area group all match.
        QFilter templateIdFilter = new QFilter("templateid", "=", ruleFetchMainDto.getTemplateId());
        QFilter orgFilter = new QFilter("org", "=", ruleFetchMainDto.getOrgId());
        QFilter skssqqFilter = new QFilter("skssqq", "=", ruleFetchMainDto.getSkssqq());
        QFilter skssqzFilter = new QFilter("skssqz", "=", ruleFetchMainDto.getSkssqz());
        QFilter datastatusFilter = new QFilter("datastatus", "=", ruleFetchMainDto.getDatastatus());
        QFilter purposeFilter = new QFilter("purpose", "=", ruleFetchMainDto.getPurpose());
        QFilter taxsystemFilter = new QFilter("taxsystem", "=", ruleFetchMainDto.getTaxsystem());
        QFilter taxareagroupFilter = new QFilter("taxareagroup", "=", ruleFetchMainDto.getTaxareagroup());
        // IgnoreErrorGetter makes fastjson skip getters that throw, so serializing the DTO for the
        // log does not abort the lookup.
        logger.info("getRuleFetchMainId: table - bdtaxr_rule_fetch_main - params: {}", JSONObject.toJSONString(ruleFetchMainDto, SerializerFeature.IgnoreErrorGetter));
        // Only the id property is loaded, because nothing else is read from the result.
        DynamicObject[] mainIds = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_main", "id", new QFilter[]{templateIdFilter, orgFilter, skssqqFilter, skssqzFilter, purposeFilter, datastatusFilter, taxsystemFilter, taxareagroupFilter});
        // No match yields 0L rather than null. When several records match, the first in load order
        // is taken without sorting.
        return mainIds.length == 0 ? 0L : mainIds[0].getLong("id");
    }

    /**
     * 获取当前报表Id
     *
     * @param ruleFetchMainDto
     * @return
     */
    public static List<Long> getRuleFetchMainIds(RuleFetchMainDto ruleFetchMainDto) {
        QFilter templateIdFilter = new QFilter("templateid", "=", ruleFetchMainDto.getTemplateId());
        QFilter orgFilter = new QFilter("org", "=", ruleFetchMainDto.getOrgId());
        QFilter skssqqFilter = new QFilter("skssqq", "=", ruleFetchMainDto.getSkssqq());
        QFilter skssqzFilter = new QFilter("skssqz", "=", ruleFetchMainDto.getSkssqz());
        QFilter datastatusFilter = new QFilter("datastatus", "=", ruleFetchMainDto.getDatastatus());
        QFilter purposeFilter = new QFilter("purpose", "=", ruleFetchMainDto.getPurpose());
        QFilter taxsystemFilter = new QFilter("taxsystem", "=", ruleFetchMainDto.getTaxsystem());
        QFilter taxareagroupFilter = new QFilter("taxareagroup", "=", ruleFetchMainDto.getTaxareagroup());
        // The log text reuses the single-id method's name.
        logger.info("getRuleFetchMainId: table - bdtaxr_rule_fetch_main - params: {}", JSONObject.toJSONString(ruleFetchMainDto, SerializerFeature.IgnoreErrorGetter));
        DynamicObject[] mainIds = BusinessDataServiceHelper.load("bdtaxr_rule_fetch_main", "id", new QFilter[]{templateIdFilter, orgFilter, skssqqFilter, skssqzFilter, purposeFilter, datastatusFilter, taxsystemFilter, taxareagroupFilter});
        // No match yields a new empty list. Otherwise the ids come back in load order, one per
        // matched record.
        return mainIds.length == 0 ? new ArrayList<>() : Arrays.stream(mainIds)
                .map(a->a.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Each parameter is applied only when it is neither null nor the literal text "null";
     * otherwise the DTO field keeps its value. For example, "1001" becomes 1001L, while
     * non-numeric or empty text makes Long.parseLong throw NumberFormatException.
     */
    public static void setInfo(RuleFetchMainDto ruleFetchMainDto,String taxsystem,String taxareagroup){
        if(taxsystem!=null && !"null".equals(taxsystem)){
            ruleFetchMainDto.setTaxsystem(Long.parseLong(taxsystem));
        }
        if(taxareagroup!=null && !"null".equals(taxareagroup)){
            ruleFetchMainDto.setTaxareagroup(Long.parseLong(taxareagroup));
        }
    }




    public static QFilter[] getQueryFilters(QueryRuleFetchParam param) {
        QFilter mainIdFilter = new QFilter("rulefetchmainid", "=", param.getRuleFetchMainId());

        // A non-empty report item takes precedence, and any rule fields are then ignored.
        if (StringUtil.isNotEmpty(param.getReportItem())) {
            QFilter reportItemFilter = new QFilter("reportitem", "=", param.getReportItem());
            return new QFilter[]{mainIdFilter, reportItemFilter};
        } else if (StringUtil.isNotEmpty(param.getRuleTable()) && StringUtil.isNotEmpty(param.getRuleId()) && StringUtil.isNotEmpty(param.getRuleItem())) {
            QFilter ruleTableFilter = new QFilter("ruletable", "=", param.getRuleTable());
            QFilter ruleIdFilter = new QFilter("ruleid", "=", param.getRuleId());
            QFilter ruleItemFilter = new QFilter("ruleitem", "=", param.getRuleItem());
            return new QFilter[]{mainIdFilter, ruleTableFilter, ruleIdFilter, ruleItemFilter};
        } else {
            // The empty array carries no condition at all, not even the main-id filter.
            return new QFilter[]{};
        }
    }

    public static QFilter[] getQueryFilters(Long ruleFetchMainId,List<String> reportitemList,List<String> ruleIds,List<String> ruleItems,String ruleTable) {
        QFilter mainIdFilter = new QFilter("rulefetchmainid", "=", ruleFetchMainId);
        // List form of the single-value overload above: report items and rule ids and items are
        // matched with "in" instead of "=".
        if (EmptyCheckUtils.isNotEmpty(reportitemList)) {

            QFilter reportItemFilter = new QFilter("reportitem", "in", reportitemList);
            return new QFilter[]{mainIdFilter, reportItemFilter};
        } else if (StringUtil.isNotEmpty(ruleTable) && EmptyCheckUtils.isNotEmpty(ruleIds) && EmptyCheckUtils.isNotEmpty(ruleItems)) {
            QFilter ruleTableFilter = new QFilter("ruletable", "=", ruleTable);
            QFilter ruleIdFilter = new QFilter("ruleid", "in", ruleIds);
            QFilter ruleItemFilter = new QFilter("ruleitem", "in", ruleItems);
            return new QFilter[]{mainIdFilter, ruleTableFilter, ruleIdFilter, ruleItemFilter};
        } else {
            // As above, incomplete criteria yield no conditions, dropping the main-id filter too.
            return new QFilter[]{};
        }
    }
}
