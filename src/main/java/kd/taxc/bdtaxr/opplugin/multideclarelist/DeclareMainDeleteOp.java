/*
 * Chooses the delete model by the bill entity: the TSD001 draft table gets the TSD001 model, any
 * other entity the TSCOO1 model; businessDelete adds nothing.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.List;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/** 删除 3.0 申报表（tpo_declare_main_tsc）或底稿（tpo_declare_main_tsd）；明细与取数数据由基类删除 */
public class DeclareMainDeleteOp extends DeclareListDeleteOp {
    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getDeclareMainTable().equals(billEntityType.getName())
                ? MultiTableEnum.TSD001.getModel() : MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected void businessDelete(List<Object> pkList) {
        // 3.0 申报表没有基类之外的业务数据
    }
}
