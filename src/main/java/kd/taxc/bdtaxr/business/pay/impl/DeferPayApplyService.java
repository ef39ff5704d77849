/*
 * Entry point for payment records of 2.0 declarations. Each public method loads the declarations
 * by id and hands them to a nested DeclarePayService. That subclass supplies the sub-entry lookup
 * and tax type rule, and the static helpers are also reused for 3.0 declarations.
 */
package kd.taxc.bdtaxr.business.pay.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;

/**
 * 申报缴款服务（2.0 申报表 tcvat_nsrxx），微服务 bdtaxr.DeferPayApplyService：参数为申报表 id，
 * 生成、删除、核销缴款记录（见 AbstractDeclarePayService）。
 */
public class DeferPayApplyService {
    /** 申报明细（子表），sbbid 为申报表 id */
    static final String SUB_ENTRY_ENTITY = "tctb_declare_entry";

    /**
     * One adapter per instance, shared by all four operations.
     */
    private final DeclarePayService service = new DeclarePayService();

    public void manualDeclare(List<Long> sbbIds) {
        service.manualDeclare(load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, sbbIds));
    }

    public void cancelDeclare(List<Long> sbbIds) {
        service.cancelDeclare(load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, sbbIds));
    }

    public void manualPay(List<Long> sbbIds) {
        service.manualPay(load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, sbbIds));
    }

    public void cancelPay(List<Long> sbbIds) {
        service.cancelPay(load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, sbbIds));
    }

    static List<DynamicObject> load(String entity, String fields, List<Long> ids) {
        // Loads every requested id with the given fields and wraps the array in a fixed-size list.
        return Arrays.asList(BusinessDataServiceHelper.load(entity, fields, new QFilter[]{new QFilter("id", "in", ids)}));
    }

    /** 申报表的申报明细，按明细字段 keyField（sbbid 或 id）分组 */
    static Map<Long, List<DynamicObject>> subEntryMap(List<DynamicObject> nsrxxList, String keyField) {
        // Ids of the given declarations, used to find their sub entries by sbbid.
        List<Long> ids = nsrxxList.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Grouping by "sbbid" maps each declaration id to its sub entries; grouping by "id" maps
        // each entry id to a list holding just that entry.
        return Arrays.stream(BusinessDataServiceHelper.load(SUB_ENTRY_ENTITY, "id,sbbid,taxtypes,taxtype,bqdybtse,ybse,sjje,qjje,skssqq,skssqz",
                new QFilter[]{new QFilter("sbbid", "in", ids)})).collect(Collectors.groupingBy(d -> d.getLong(keyField)));
    }

    /** 缴款税种：申报明细的税种（财产行为税为 taxtype，其余为 taxtypes）优先，否则为申报类型 */
    static String taxType(String type, DynamicObject subEntry) {
        // Property tax (ccxws) reads taxtype and other types read taxtypes; a null sub entry
        // passes null so that TaxTypeUtils decides from the declaration type alone.
        return TaxTypeUtils.getTaxType(type, subEntry == null ? null
                : subEntry.getString("ccxws".equals(type) ? "taxtype" : "taxtypes"));
    }

    /**
     * Plugs the static helpers above into AbstractDeclarePayService as its sub-entry lookup and
     * tax type rule.
     */
    static class DeclarePayService extends AbstractDeclarePayService {
        @Override
        public Map<Long, List<DynamicObject>> getSubEntryMap(List<DynamicObject> nsrxxList, String keyField) {
            return subEntryMap(nsrxxList, keyField);
        }

        @Override
        public boolean needUpdateSubEntry() {
            return true;
        }

        @Override
        public String getTaxType(DynamicObject nsrxx, DynamicObject subEntry) {
            return taxType(nsrxx.getString("type"), subEntry);
        }
    }
}
