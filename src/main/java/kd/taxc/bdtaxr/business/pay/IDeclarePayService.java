/*
 * Contract for manual declaring, cancelling a declaration, manual paying and cancelling a payment,
 * each taking loaded declaration records.
 */
package kd.taxc.bdtaxr.business.pay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** 申报缴款服务：人工申报、作废申报、人工缴税、作废缴税（参数为申报表） */
public interface IDeclarePayService {
    void manualDeclare(List<DynamicObject> nsrxxList);

    void cancelDeclare(List<DynamicObject> nsrxxList);

    void manualPay(List<DynamicObject> nsrxxList);

    void cancelPay(List<DynamicObject> nsrxxList);
}
