/*
 * Extension contract called before and after payment records are saved.
 */
package kd.taxc.bdtaxr.business.subplugin;

import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveAfterArgs;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveBeforeArgs;

/** 缴款记录保存扩展插件（扩展点 kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService） */
public interface IPayRecordSaveSubPlugin {
    void beforeSave(PayRecordSaveBeforeArgs args);

    void afterSave(PayRecordSaveAfterArgs args);
}
