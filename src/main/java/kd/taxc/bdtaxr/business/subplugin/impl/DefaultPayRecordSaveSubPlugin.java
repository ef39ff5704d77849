/*
 * Default payment-record save plugin; both hooks only log the operation key and record ids.
 */
package kd.taxc.bdtaxr.business.subplugin.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.subplugin.IPayRecordSaveSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveAfterArgs;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveBeforeArgs;

/** 缴款记录保存扩展插件的缺省实现：无扩展时只记日志 */
public class DefaultPayRecordSaveSubPlugin implements IPayRecordSaveSubPlugin {
    private static final Log logger = LogFactory.getLog(DefaultPayRecordSaveSubPlugin.class);

    @Override
    public void beforeSave(PayRecordSaveBeforeArgs args) {
        // args must not be null; the id list is logged through its toString.
        logger.info("pay record beforeSave " + args.getOperateKey() + " " + args.getPayRecordIds());
    }

    @Override
    public void afterSave(PayRecordSaveAfterArgs args) {
        logger.info("pay record afterSave " + args.getOperateKey() + " " + args.getPayRecordIds());
    }
}
