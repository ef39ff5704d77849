/*
 * Builds payment detail rows for one sbbid from summary records. It first reads which sm values
 * are due in tcret_ccxws_zb_hb for the record's tax name and period. For each sm it then loads the
 * matching summary entity. Each non-small-scale row's payable is netted against its own relief and
 * against the summed relief of small-scale rows with the same project number and period. One entry
 * is appended per non-small-scale row, and the taxtype string decides which summary entity is read
 * and whether rows are narrowed by landlevel.
 */
package kd.taxc.bdtaxr.business.pay.impl.ccxws;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FcsCztdsysDimensionPayService implements CcxwsDimensionPayService{

    @Override
    public void generateEntryEntity(DynamicObject payRecord, DynamicObjectCollection entryentity, long sbbid) {
        String taxtype = payRecord.getString("taxtype");
        String taxname = null;
        // When the taxtype has no matching name, taxname stays null and the taxtype filter below
        // compares against null.
        MultiLangEnumBridge multiLangEnumBridge = DeclareTaxType.nssbMatchBaseName(taxtype);
        if(null != multiLangEnumBridge){
            taxname = multiLangEnumBridge.loadKDString();
        }
        // sbbid is compared as a string here but as a long in q1, and the period must equal the
        // record's skssqq and skssqz exactly.
        QFilter sbbidFilter = new QFilter("sbbid","=",String.valueOf(sbbid));
        QFilter taxtypeFilter = new QFilter("taxtype","=",taxname);
        QFilter skssqqFilter = new QFilter("startdate","=",payRecord.getDate("skssqq"));
        QFilter skssqzFilter = new QFilter("enddate","=",payRecord.getDate("skssqz"));
        //根据条件筛选应该缴费的税目
        DynamicObject[] sbb = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb", "ybse,sm", new QFilter[]{sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter});
        // Collecting into a set processes each sm once even when several rows carry it; no rows
        // means no entries are added.
        Set<String> sms = Arrays.stream(sbb)
                .map(a -> a.getString("sm")).collect(Collectors.toSet());
        // For taxtypes other than cztdsys this sbbid-only filter serves every sm.
        QFilter q1 = new QFilter("sbbid","=",sbbid);
        for (String sm:sms) {
            // For cztdsys the taxtype itself is passed, which matches neither label in
            // getEntryname and so resolves to tcret_pbt_tds_sum.
            String entryname = getEntryname("cztdsys".equalsIgnoreCase(taxtype)?taxtype:sm);
            if("cztdsys".equalsIgnoreCase(taxtype)){
                q1 = new QFilter("sbbid","=",sbbid).and(new QFilter("landlevel","=",sm));
            }
            //获取对应税款明细数据
            DynamicObjectCollection objectIds = QueryServiceHelper.query(entryname, "id", new QFilter[]{q1});
            DynamicObject[] objects = BusinessDataServiceHelper.load(objectIds.stream().map(e -> e.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(entryname));
            //取得所有非小规模的明细
            List<DynamicObject> notXgmList = Arrays.stream(objects).filter(e -> !e.getBoolean("isxgm")).collect(Collectors.toList());
            //构建减免额map 关键key:项目编号+申报开始日期+申报结束日期 value: 该项目该税款期间的所有小规模数据集合
            Map<String, List<DynamicObject>> objectsMap = Arrays.stream(objects).filter(e -> e.getBoolean("isxgm")).collect(Collectors.groupingBy(o -> o.getString("number") + "_" + DateUtils.format(o.getDate("skssqq")) + "_" + DateUtils.format(o.getDate("skssqz"))));
            // Sums currentjmamount per key: two small-scale rows for one project and period with
            // 30 and 20 give 50 under that key.
            Map<String, BigDecimal> xgm = new HashMap<>();
            objectsMap.forEach((key, value) -> {
                BigDecimal decimal = xgm.put(key, value.stream()
                        .map(a -> a.getBigDecimal("currentjmamount"))
                        .collect(Collectors.toList())
                        .stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            });
            //构建税款计征清单
            for (DynamicObject objectSum:notXgmList) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("taxitem",sm);
                // 预缴金额明细=当前计税应缴额-当前减免额-小规模减免额
                BigDecimal amount = objectSum.getBigDecimal("currentpayable").subtract(objectSum.getBigDecimal("currentjmamount"));
                // 减去同项目、同所属期开始日期和结束日期的小规模减免额
                if (!CollectionUtils.isEmpty(xgm)) {
                    // amount = currentpayable − currentjmamount − small-scale relief for the same
                    // key, e.g. 1000 − 100 − 50 = 850; an unmatched key subtracts zero.
                    amount = amount.subtract(xgm.getOrDefault(objectSum.getString("number") + "_"
                            + DateUtils.format(objectSum.getDate("skssqq")) + "_" + DateUtils.format(objectSum.getDate("skssqz")), BigDecimal.ZERO));
                }
                dynamicObject.set("yjjemx",amount);
                dynamicObject.set("sjjemx",BigDecimal.ZERO);
                dynamicObject.set("syqjjemx",amount);
                dynamicObject.set("delaypay",BigDecimal.ZERO);
                dynamicObject.set("projectnumber",objectSum.get("number"));
                // For tcret_pbt_fcs_hire_sum rows, leasecontractno replaces number, and accorg
                // comes from sourceid.accorg rather than sourceid.accountorg.
                if ("tcret_pbt_fcs_hire_sum".equals(entryname)) {
                    dynamicObject.set("projectnumber",objectSum.get("leasecontractno"));
                }
                dynamicObject.set("projectname",objectSum.get("name"));
                dynamicObject.set("sourceid",objectSum.get("sourceid.id"));
                dynamicObject.set("accorg",
                        "tcret_pbt_fcs_hire_sum".equals(entryname)?objectSum.get("sourceid.accorg"):
                                objectSum.get("sourceid.accountorg"));
                dynamicObject.set("bizdimensiontype",objectSum.get("sourceid.bizdimensiontype"));
                dynamicObject.set("bizdimensionname",objectSum.get("sourceid.bizdimensionname"));
                dynamicObject.set("bizdimensionid",objectSum.get("sourceid.bizdimensionid"));
            }
        }
    }
    /**
     * Compares the text with the localized labels for keys _1 and _0, which give the price and
     * hire summary entities; anything else gives tcret_pbt_tds_sum. Labels are loaded in the
     * current language on each call, so sm values must equal that text exactly.
     */
    private String getEntryname(String taxtype){
        String czjz=ResManager.loadKDString("从租计征","FcsCztdsysDimensionPayService_0", "taxc-bdtaxr", new Object[0]);;
        String cjjz=ResManager.loadKDString("从价计征","FcsCztdsysDimensionPayService_1", "taxc-bdtaxr", new Object[0]);;
        if(cjjz.equals(taxtype)){
            return "tcret_pbt_fcs_price_sum";
        }else if(czjz.equals(taxtype)){
            return "tcret_pbt_fcs_hire_sum";
        }else {
            return "tcret_pbt_tds_sum";
        }
    }
}
