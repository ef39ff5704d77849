/*
 * Checks whether a rule's fetched amount can be drilled down to source records and prepares that
 * drill-down from a custom data source. validate rejects requests that cannot be drilled into.
 * queryCustomSourceById loads the data source's drill-down entries, and getDataSourceFileds turns
 * them into query field names. parseCondition turns the rule's stored JSON condition into a
 * QFilter for the source entity, adjusting invoice tax rates and general-ledger conditions. The
 * methods keep no instance state between calls.
 */
package kd.taxc.bdtaxr.business.datadetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class DataSourceDetailsService{

    /**
     * Checks run in order and the first one that fails throws KDBizException. The view_details
     * flag must be exactly Boolean.TRUE, so a missing flag or the string "true" fails, and tableid
     * must be a numeric id string.
     */
    public void validate(Map<String, Object> params) {
        Object viewdetails = params.get("view_details");
        if(!Boolean.TRUE.equals(viewdetails)) {
        	throw new KDBizException(ResManager.loadKDString("该取数金额暂不支持数据下钻。", "DataSourceDetailsService_0", "taxc-bdtaxr"));
        }
        //多表结构的数据源不支持下钻
        String datasourceid = (String)params.get("tableid");
        // When no data source row matches the id, the structural checks are skipped and only the
        // drill-down field check at the end applies.
        DynamicObject object = QueryServiceHelper.queryOne("tctb_custom_datasource", "entityname,subname", new QFilter[]{new QFilter("id", "=",Long.parseLong(datasourceid))});
        if (object != null) {
            String entityname = object.getString("entityname");
            if(!validateIfSupport(entityname)){
            	throw new KDBizException(ResManager.loadKDString("当前规则的数据源关联多个表结构，不支持数据下钻。",
                        "DataSourceDetailsService_2", "taxc-bdtaxr"));
            }
            if("tpo_declare_main_tsd".equals(entityname)){
            	throw new KDBizException(ResManager.loadKDString("该数据源暂不支持下钻。","DataSourceDetailsService_3", "taxc-bdtaxr"));
            }
            String subname = object.getString("subname");
            // A sub-table name is accepted when it equals the main entity or is not a registered
            // entity number; only a different, separately registered entity counts as a second
            // table.
            if (EmptyCheckUtils.isNotEmpty(subname)) {
                //子表名是另一个独立实体时不支持下钻
                boolean subnameIsEntity = QueryServiceHelper.exists("bos_entitymeta", new QFilter[]{new QFilter("number", "=", subname)});
                if (!Objects.equals(entityname, subname)&&subnameIsEntity) {
                	throw new KDBizException(ResManager.loadKDString("当前规则的数据源关联多个表结构，不支持数据下钻。",
	                        "DataSourceDetailsService_2", "taxc-bdtaxr"));
                }
            }
        }
        // Passes only if at least one entry row has drilldown set, since those entries are the
        // columns the drill-down shows.
        boolean exists = QueryServiceHelper.exists("tctb_custom_datasource", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(datasourceid))), new QFilter("entryentity.drilldown", "=", Boolean.TRUE)});
        if (!exists) {
        	throw new KDBizException(ResManager.loadKDString("当前规则的数据源未配置下钻展示字段，如需下钻展示明细请在自定义数据源中进行配置。", "DataSourceDetailsService_1", "taxc-bdtaxr"));
        }
    }

    /**
     * Returns one row per entry with drilldown true, each repeating the header fields name,
     * entityname, subname and ischild, in entry sequence order. A data source without such entries
     * gives an empty collection.
     */
    public DynamicObjectCollection queryCustomSourceById(Long datasourceid) {
        return QueryServiceHelper.query("tctb_custom_datasource", "name,entityname,subname,ischild,entryentity.fieldsubname as fieldsubname,entryentity.id as entryid,entryentity.fieldname as fieldname,entryentity.bizsubname as bizsubname,entryentity.drilldown as drilldown", new QFilter[]{new QFilter("id", "=", datasourceid), new QFilter("entryentity.drilldown", "=", Boolean.TRUE)}, "entryentity.seq");
    }
    
    /**
     * Returns null when conditionjson is blank or buildFilter yields null. The assgrp rewrite must
     * run before buildFilter because it changes the JSON text itself; the rate and account
     * adjustments then work on the built filter. entryName is dereferenced, so it must not be
     * null.
     */
    public QFilter parseCondition(String conditionjson, String entryName,long orgId) {
        QFilter conditionFilters = null;
        if (StringUtils.isNotBlank(conditionjson)) {
            if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionjson.contains("assgrp")) {
            	conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionjson});
            }
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if(conditionFilters != null) {
            	if(entryName.equals("sim_vatinvoice") && conditionjson.contains("taxrate")){
            		conditionFilters = dealRate(conditionFilters);
            	}else if ("gl_balance".equals(entryName) || "gl_voucher".equals(entryName)) {
                    // The account map is built for orgId on every call and handed to parseQFilter
                    // together with the built filter.
                    Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
                    conditionFilters = GetGLBalanceCommonUtil.parseQFilter(orgId, entryName, conditionFilters, fiBdAccounts);
                }
            }
        }

        return conditionFilters;
    }
    
    
    /**
     * 发票税率条件转换为多种精度的取值
     * @param conditionFilters
     */
    private static QFilter dealRate(QFilter conditionFilters) {
        // 1、taxrate字段的取值展开为精度0-3位的各种写法
        // 1.1、单值的等于/不等于改为in/not in

        // 2、嵌套的条件也需要处理
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();
        // Changes the filter in place and returns the same object. A single numeric string
        // compared with = becomes an in list, and with != or <> a not in list. For example taxrate
        // = "13" becomes taxrate in ("13", "13.0", "13.00", "13.000"). A non-numeric string is
        // left untouched.
        if("items.taxrate".equals(property) || "taxrate".equals(property)){
            if (value instanceof String) {
                String newValue = (String) value;
                if(newValue.matches("^-?\\d+(\\.\\d+)?$")){
                    List<String> rateScaleList = getRateScaleList(Collections.singletonList(newValue));
                    conditionFilters.__setValue(rateScaleList);
                    if(Objects.equals(cp,"=")){
                        conditionFilters.__setCP("in");
                    }else if(Objects.equals(cp,"!=") || Objects.equals(cp,"<>")){
                        conditionFilters.__setCP("not in");
                    }
                }
            }else if (value instanceof List) {
                // List and array values are replaced by their expansion; entries that are null or
                // not numeric drop out of the new list.
                List<String> list = (List<String>) value;
                conditionFilters.__setValue(getRateScaleList(list));
            } else if (value instanceof String[]) {
                String[] newValue = (String[]) value;
                if (newValue != null && newValue.length > 0) {
                    ArrayList<String> list = new ArrayList<>(8);
                    for (int i = 0; i < newValue.length; i++) {
                        list.add(newValue[i]);
                    }
                    conditionFilters.__setValue(getRateScaleList(list));
                }
            }
        }
        // Nested conditions get the same treatment, so a tax rate inside a grouped condition is
        // expanded too.
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            dealRate(nest.getFilter());
        }
        return conditionFilters;
    }

    /**
     * 列表里面的数字展开为去掉末尾零后的精度至3位的各种写法
     * @param rates
     * @return
     */
    private static List<String> getRateScaleList(List<String> rates) {
        List<String> result = new ArrayList<>(10);
        for (String rateStr : rates) {
            if(null!=rateStr && rateStr.matches("^-?\\d+(\\.\\d+)?$")){
                BigDecimal rate = BigDecimalUtil.toBigDecimal(rateStr);
                rate = rate.stripTrailingZeros();
                // Trailing zeros are stripped first, so the spellings run from the shortest scale
                // up to three decimals: "0.130" gives "0.13" and "0.130". A rate whose stripped
                // form has more than three decimals adds nothing.
                for(int i = rate.scale();i<= 3;i++){
                    result.add(rate.setScale(i).toString());
                }
            }
        }
        return result;
    }
    
    /**
     * Maps each drill-down entry to a field name for querying its entity. For gl_balance,
     * period.begindate is looked up as period. A field is kept when the entity has no such
     * property, in which case it is used as written, or when the property has a non-empty alias. A
     * basedata field gets the referenced entity's name property appended, so the query returns
     * names instead of ids.
     */
    public List<String> getDataSourceFileds(Long datasourceid) {
        DynamicObjectCollection dataSource = this.queryCustomSourceById(datasourceid);
        List<String> list = new ArrayList<String>(10);
        for (DynamicObject object : dataSource) {
            String fieldName = object.getString("fieldname");
            String entityname = object.getString("entityname");
            MainEntityType det = MetadataServiceHelper.getDataEntityType(entityname);
            if ("gl_balance".equals(entityname) && "period.begindate".equals(fieldName)) {
                fieldName = "period";
            }
            DynamicProperty property = (DynamicProperty)det.getAllFields().get(fieldName);
            if (property == null || EmptyCheckUtils.isNotEmpty(property.getAlias())) {
                //基础资料维度ID需要转name
                if (property instanceof BasedataProp) {
                    fieldName = fieldName + "." + ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId())).getNameProperty();
                }
                list.add(fieldName);
            }
        }
        return list;
    }

    /**
     * Returns false for the six financial report filter entities below and true for any other
     * name.
     */
    private boolean validateIfSupport(String entityName){
        Set<String> notSupportSet = new HashSet<>(8);
        notSupportSet.add("tdm_finance_hblrbfilter");
        notSupportSet.add("tdm_finance_hbzcfzbfilter");
        notSupportSet.add("tdm_finance_lrbfilter");
        notSupportSet.add("tdm_finance_syzqybdfilter");
        notSupportSet.add("tdm_finance_xjllbfilter");
        notSupportSet.add("tdm_finance_zcfzbfilter");

        if(notSupportSet.contains(entityName)){
            return false;
        }else {
            return true;
        }
    }

}
