/*
 * Builds payment detail rows for a payment record's org, tax authority and period in two passes
 * that append to the same entry collection. The first pass reads user-added
 * tcret_yhs_tax_source_info rows. The second reads tcret_yhs_tax_account records, reached through
 * fromacc source rows and the tcret_yhs_tax_account_fb link table. Both passes share the isxxwlqy
 * flag read from tcret_declare_main for the sbbid and the org change record for the period, which
 * together set the relief amount. Each entry's prepay amount is the computed tax minus that
 * relief, and its paid and delayed amounts are zero.
 */
package kd.taxc.bdtaxr.business.pay.impl.ccxws;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class YhsDimensionPayService implements CcxwsDimensionPayService{
    @Override
    public void generateEntryEntity(DynamicObject payRecord, DynamicObjectCollection entryentity, long sbbid) {
        long orgId = payRecord.getLong("org");
        //税务机关
        Object taxauthority = payRecord.get("taxauthority");
        // taxauthority may arrive as a raw Long id or as a loaded DynamicObject; any other type
        // fails the cast.
        long taxauthorityId;
        if(taxauthority instanceof Long){
            taxauthorityId = (long) taxauthority;
        }else{
            taxauthorityId = ((DynamicObject) taxauthority).getLong("id");
        }
        Date skssqq = payRecord.getDate("skssqq");
        Date skssqz = payRecord.getDate("skssqz");
        //小微减免
        String isXxwlqy = "";
        QFilter qFilter = new QFilter("sbbid","=",sbbid);
        DynamicObject object = QueryServiceHelper.queryOne("tcret_declare_main", "isxxwlqy", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isNotEmpty(object)) {
            isXxwlqy = object.getString("isxxwlqy");
        }
        // May be null; in that case relief amounts are used without the ajustJmse adjustment.
        DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), skssqq, skssqz);
        // 1、手工新增的税源数据
        generateFromTaxSource(entryentity, orgId, taxauthorityId, skssqq, skssqz, isXxwlqy, changeRecord);
        // 2、来自台账的税源数据
        generateFromTaxAccount(entryentity, orgId, taxauthorityId, skssqq, skssqz, isXxwlqy, changeRecord);
    }

    /**
     * Uses only user-added, non-small-scale (isxgm "0") source rows whose org, tax office and
     * period equal the record's; each row yields one entry.
     */
    private void generateFromTaxSource(DynamicObjectCollection entryentity, long orgId, long taxauthority,
                                Date skssqq, Date skssqz, String isXxwlqy, DynamicObject changeRecord) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("taxoffice", "=", taxauthority);
        QFilter q3 = new QFilter("skssqq", "=", skssqq);
        QFilter q4 = new QFilter("skssqz", "=", skssqz);
        QFilter q5 = new QFilter("datasource", "=", "useradd");
        QFilter q6 = new QFilter("isxgm", "=", "0");
        DynamicObject[] yhsTaxSourceInfos = BusinessDataServiceHelper.load("tcret_yhs_tax_source_info",
                "accountorg,bizdimensiontype,bizdimensionname,bizdimensionid,taxitem,calctaxamount,taxrate,yjse,ynse,deductioncode,verifyrate,taxation",
                new QFilter[]{q1, q2, q3, q4, q5, q6});
        for (DynamicObject yhsTaxSourceInfo : yhsTaxSourceInfos) {
            DynamicObject entry = entryentity.addNew();
            entry.set("accorg",yhsTaxSourceInfo.get("accountorg"));
            entry.set("bizdimensiontype",yhsTaxSourceInfo.get("bizdimensiontype"));
            entry.set("bizdimensionname",yhsTaxSourceInfo.get("bizdimensionname"));
            entry.set("bizdimensionid",yhsTaxSourceInfo.get("bizdimensionid"));
            DynamicObject taxitem = yhsTaxSourceInfo.getDynamicObject("taxitem");
            entry.set("taxitem",taxitem.getString("name"));
            //查询减免政策 优惠金额=应纳税额*减免率
            BigDecimal jmRate = DiscountHelper.calculateDiscountRate(yhsTaxSourceInfo.getDynamicObject("deductioncode"), isXxwlqy);
            //应纳税额
            BigDecimal ynse = yhsTaxSourceInfo.getBigDecimal("ynse");
            //优惠金额
            BigDecimal deducttax = BigDecimalUtil.multiplyObject(ynse, jmRate, 2);
            if (changeRecord != null) {
                // isxxwlqy is passed as the policy type only when the flag is the text true, in
                // any case; otherwise null is passed.
                String reliefPolicyType = "true".equalsIgnoreCase(isXxwlqy) ? "isxxwlqy" : null;
                deducttax = DiscountHelper.ajustJmse(reliefPolicyType, changeRecord, skssqq, skssqz, deducttax);
            }
            BigDecimal calctaxamount = yhsTaxSourceInfo.getBigDecimal("calctaxamount");
            //税率
            String taxrate = yhsTaxSourceInfo.getString("taxrate");
            // Rates may be per-mille text: "0.3‰" becomes 0.3 / 1000 = 0.0003, while "0.0003" is
            // used as is; dividing by 1000 always yields an exact quotient, so the unscaled divide
            // does not throw.
            BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
            if (taxrate.contains("‰")) {
                taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000));
            }
            BigDecimal yjjemx;
            //若为“核定征收”：（计税依据*税率*核定比例）-优惠金额
            if (Objects.equals("hdzs", yhsTaxSourceInfo.getString("taxation"))) {
                BigDecimal verifyrate = yhsTaxSourceInfo.getBigDecimal("verifyrate");
                yjjemx = BigDecimalUtil.subtractObject(BigDecimalUtil.multiplyObject(calctaxamount, taxrateBigDecimal, 2)
                        .multiply(verifyrate).setScale(2, RoundingMode.HALF_UP), deducttax);
            } else {
                //（计税依据*税率）-优惠金额
                yjjemx = BigDecimalUtil.subtractObject(BigDecimalUtil.multiplyObject(calctaxamount, taxrateBigDecimal, 2), deducttax);
            }
            //预缴金额明细
            entry.set("yjjemx",yjjemx);
            //实缴金额明细
            entry.set("sjjemx",BigDecimal.ZERO);
            //实有欠缴金额明细 = 预缴金额明细
            entry.set("syqjjemx",yjjemx);
            //延期缴纳税款
            entry.set("delaypay",BigDecimal.ZERO);
        }
    }

    /**
     * Follows fromacc source rows to account records: their gathernumber values match taxsourceno
     * in tcret_yhs_tax_account_fb, whose orignalid values are tcret_yhs_tax_account ids. The ids
     * are deduplicated so each account yields one entry, and with no ids no entries are added.
     */
    private void generateFromTaxAccount(DynamicObjectCollection entryentity, long orgId, long taxauthority,
                                        Date skssqq, Date skssqz, String isXxwlqy, DynamicObject changeRecord) {
        DynamicObject[] yhsTaxSourceArr = getSyOfTzcj(orgId, taxauthority, skssqq, skssqz);
        Set<String> serialnoSet = Arrays.stream(yhsTaxSourceArr).map(a -> a.getString("gathernumber")).collect(Collectors.toSet());
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter serialnoFilter = new QFilter("taxsourceno", "in", serialnoSet);
        QFilter[] filters = { orgFilter, serialnoFilter };
        DynamicObjectCollection accountFbList = QueryServiceHelper.query("tcret_yhs_tax_account_fb", "orignalid", filters);
        Set<Long> accountIds = accountFbList.stream().map(d -> d.getLong("orignalid"))
                .collect(Collectors.toSet());
        if (accountIds.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", accountIds);
        DynamicObject[] yhsTaxSourceInfos = BusinessDataServiceHelper.load("tcret_yhs_tax_account",
                "accountorg,bizdimensiontype,bizdimensionname,bizdimensionid,taxitem,subtaxitem,taxation,calctaxamount," +
                        "taxrate,yjse,ynse,deductioncode,paytype,verifyrate",
                new QFilter[]{qFilter});
        for (DynamicObject yhsTaxSourceInfo : yhsTaxSourceInfos) {
            DynamicObject entry = entryentity.addNew();
            entry.set("accorg",yhsTaxSourceInfo.get("accountorg"));
            entry.set("bizdimensiontype",yhsTaxSourceInfo.get("bizdimensiontype"));
            entry.set("bizdimensionname",yhsTaxSourceInfo.get("bizdimensionname"));
            entry.set("bizdimensionid",yhsTaxSourceInfo.get("bizdimensionid"));
            DynamicObject taxitem = yhsTaxSourceInfo.getDynamicObject("taxitem");
            entry.set("taxitem",taxitem.getString("name"));
            String number = taxitem.getString("number");
            BigDecimal jmRate = DiscountHelper.calculateDiscountRate(yhsTaxSourceInfo.getDynamicObject("deductioncode"), isXxwlqy);
            String taxrate;
            // Rate source: taxitem number 02001 takes the subtaxitem value, other items take the
            // taxitem's taxrate, and paytype ydjn then overrides both with the account's own
            // taxrate.
            if ("02001".equals(number)) {
                // 该税目取子税目的税率
                DynamicObject subtaxitem = yhsTaxSourceInfo.getDynamicObject("subtaxitem");
                taxrate = subtaxitem.getString("value");
            } else {
                taxrate = taxitem.getString("taxrate");
            }
            // ydjn缴纳方式取台账自身的税率
            if ("ydjn".equals(yhsTaxSourceInfo.getString("paytype"))) {
                taxrate = yhsTaxSourceInfo.getString("taxrate");
            }
            // Same per-mille handling as the source pass: "0.5‰" becomes 0.0005.
            BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
            if (taxrate.contains("‰")) {
                taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000));
            }
            //计税依据
            BigDecimal verifybasis = yhsTaxSourceInfo.getBigDecimal("calctaxamount");
            //若是核定征收
            if (Objects.equals("hdzs", yhsTaxSourceInfo.getString("taxation"))) {
                BigDecimal verifyrate = yhsTaxSourceInfo.getBigDecimal("verifyrate");
                verifybasis = verifyrate.multiply(verifybasis).setScale(2, RoundingMode.HALF_UP);
            }
            //应纳税额=核定后每期征收依据*税率
            BigDecimal ynse = taxrateBigDecimal.multiply(verifybasis==null? BigDecimal.ZERO: verifybasis);
            // 优惠金额
            BigDecimal deducttax = BigDecimalUtil.multiplyObject(ynse, jmRate, 2);
            // Example: basis 200000 at 0.0005 gives ynse 100, and a relief rate of 0.5 gives 50.00
            // before any change-record adjustment.
            if (changeRecord != null) {
                String reliefPolicyType = "true".equalsIgnoreCase(isXxwlqy) ? "isxxwlqy" : null;
                deducttax = DiscountHelper.ajustJmse(reliefPolicyType, changeRecord, skssqq, skssqz, deducttax);
            }
            BigDecimal calctaxamount = yhsTaxSourceInfo.getBigDecimal("calctaxamount");
            BigDecimal yjjemx;
            // For hdzs this rounds calctaxamount × rate before applying verifyrate, the reverse of
            // the order used for ynse, so the two can differ by rounding. Otherwise, with the
            // figures above, 100.00 − 50.00 = 50.00.
            if (Objects.equals("hdzs", yhsTaxSourceInfo.getString("taxation"))) {
                BigDecimal verifyrate = yhsTaxSourceInfo.getBigDecimal("verifyrate");
                yjjemx = BigDecimalUtil.subtractObject(BigDecimalUtil.multiplyObject(calctaxamount, taxrateBigDecimal, 2)
                        .multiply(verifyrate).setScale(2, RoundingMode.HALF_UP), deducttax);
            } else {
                yjjemx = BigDecimalUtil.subtractObject(BigDecimalUtil.multiplyObject(calctaxamount, taxrateBigDecimal, 2), deducttax);
            }
            //预缴金额明细
            entry.set("yjjemx",yjjemx);
            //实缴金额明细
            entry.set("sjjemx",BigDecimal.ZERO);
            //实有欠缴金额明细 = 预缴金额明细
            entry.set("syqjjemx",yjjemx);
            //延期缴纳税款
            entry.set("delaypay",BigDecimal.ZERO);
        }
    }

    /**
     * Loads fromacc, non-small-scale source rows for the org, tax office and exact period whose
     * calctaxamount is above zero; the caller reads only gathernumber from them.
     */
    private DynamicObject[] getSyOfTzcj(long orgId, long taxauthority,
                                      Date skssqq, Date skssqz) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("taxoffice", "=", taxauthority);
        QFilter q3 = new QFilter("skssqq", "=", skssqq);
        QFilter q4 = new QFilter("skssqz", "=", skssqz);
        QFilter q5 = new QFilter("datasource", "=", "fromacc");
        QFilter q6 = new QFilter("isxgm", "=", "0");
        QFilter q7 = new QFilter("calctaxamount", ">", BigDecimal.ZERO);
        return BusinessDataServiceHelper.load("tcret_yhs_tax_source_info",
                "gathernumber,accountorg,bizdimensiontype,bizdimensionname,bizdimensionid,taxitem,calctaxamount,taxrate,yjse,ynse,deductioncode,verifyrate",
                new QFilter[]{q1, q2, q3, q4, q5, q6, q7});
    }
}
