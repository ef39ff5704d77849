/*
 * Static helpers for declaration and payment. They read surcharge amounts from the surcharge
 * table, build the JSON rows shown for deferred payment, and pass 2.0 declaration ids to
 * DeferPayApplyService to regenerate payment records.
 */
package kd.taxc.bdtaxr.business.pay;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.business.pay.impl.DeferPayApplyService;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 申报缴款辅助：附加税费分税种金额、延缓缴款申请的展示行、2.0 申报表重新生成缴款记录 */
public class DeclarePayHelper {
    /** 附加税费情况表：第 1/2/3 行依次为城市维护建设税、教育费附加、地方教育附加 */
    private static final String FJSF_ENTITY = "tcvat_sb_fjsf";

    /** 申报表（各申报类型的附加税费表相同）中某附加税费税种的本期应补（退）额 */
    public static BigDecimal queryFjsfSubAmt(String sbbid, String taxtype, String type) {
        // The row number is the position of taxtype in TaxTypeUtils.FJSF_SPLIT plus one, so
        // position 0 gives row "1"; a tax type not found gives -1 and so row "0".
        String row = String.valueOf(TaxTypeUtils.FJSF_SPLIT.indexOf(taxtype) + 1);
        // All matching rows are added up; when none match the result is ZERO.
        return QueryServiceHelper.query(FJSF_ENTITY, "bqybtse", new QFilter[]{new QFilter("sbbid", "=", sbbid),
                new QFilter("ewblxh", "=", row)}).stream().map(d -> d.getBigDecimal("bqybtse"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 延缓缴款可选行：d 为申报表查询行（id,org,skssqq,skssqz,type,taxlimit） */
    public static JSONObject packDeferApplyShowData(DynamicObject d, BigDecimal ybtse, long sbbEntryId, String taxType) {
        JSONObject row = new JSONObject();
        row.put("sbbid", d.getLong("id"));
        row.put("sbbentryid", sbbEntryId);
        row.put("org", d.get("org"));
        // The period text is formatted with the current user's date format.
        row.put("taxperiod", DateUtils.getStartToEndDate(d.getDate("skssqq"), d.getDate("skssqz"),
                InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId())));
        row.put("taxtype", taxType);
        row.put("type", d.getString("type"));
        row.put("taxlimit", d.getString("taxlimit"));
        row.put("ybtse", ybtse);
        return row;
    }

    /** 2.0 申报表重新生成缺少的缴款记录（同人工申报） */
    public static void manualDeclare(List<Long> sbbIds) {
        new DeferPayApplyService().manualDeclare(sbbIds);
    }
}
