/*
 * Entry point for payment records of 3.0 declarations, mirroring DeferPayApplyService. It loads
 * tpo_declare_main_tsc records with versiontype added and passes them to a nested
 * MultiDeclarePayService. That subclass reuses the 2.0 sub-entry lookup and tax type rule.
 */
package kd.taxc.bdtaxr.business.pay.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;

/**
 * 申报缴款服务（3.0 申报表 tpo_declare_main_tsc），微服务 bdtaxr.MultiDeclarePayApplyService：参数为申报表 id，
 * 生成、删除、核销缴款记录（见 AbstractMultiDeclarePayService）。
 */
public class MultiDeclarePayApplyService {
    private static final String MAIN_ENTITY = "tpo_declare_main_tsc";
    /** 申报表字段，加缴款服务判断更正申报所读的 versiontype */
    private static final String FIELDS = TaxDeclareConstant.MAIN_DECLARE_ALL_FIELDS + ",versiontype";

    private final MultiDeclarePayService service = new MultiDeclarePayService();

    public void manualDeclare(List<Long> sbbIds) {
        // Same loader as the 2.0 service, here given the 3.0 entity and field list.
        service.manualDeclare(DeferPayApplyService.load(MAIN_ENTITY, FIELDS, sbbIds));
    }

    public void cancelDeclare(List<Long> sbbIds) {
        service.cancelDeclare(DeferPayApplyService.load(MAIN_ENTITY, FIELDS, sbbIds));
    }

    public void manualPay(List<Long> sbbIds) {
        service.manualPay(DeferPayApplyService.load(MAIN_ENTITY, FIELDS, sbbIds));
    }

    public void cancelPay(List<Long> sbbIds) {
        service.cancelPay(DeferPayApplyService.load(MAIN_ENTITY, FIELDS, sbbIds));
    }

    static class MultiDeclarePayService extends AbstractMultiDeclarePayService {
        @Override
        public Map<Long, List<DynamicObject>> getSubEntryMap(List<DynamicObject> nsrxxList, String sbbkeys) {
            // 3.0 declarations read the same tctb_declare_entry sub entries, grouped by the key
            // field passed in.
            return DeferPayApplyService.subEntryMap(nsrxxList, sbbkeys);
        }

        @Override
        public boolean needUpdateSubEntry() {
            return true;
        }

        @Override
        public String getTaxType(DynamicObject nsrxxDy, DynamicObject sbbDy) {
            // The template type number takes the place of the 2.0 declaration type, so each
            // declaration needs its templatetype reference loaded.
            return DeferPayApplyService.taxType(nsrxxDy.getDynamicObject("templatetype").getString("number"), sbbDy);
        }
    }
}
