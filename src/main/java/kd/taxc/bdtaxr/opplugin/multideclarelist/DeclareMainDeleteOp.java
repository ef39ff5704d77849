package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/** 删除 3.0 申报表（tpo_declare_main_tsc）或底稿（tpo_declare_main_tsd），并删除申报表的申报明细 */
public class DeclareMainDeleteOp extends DeclareListDeleteOp {
    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getDeclareMainTable().equals(billEntityType.getName())
                ? MultiTableEnum.TSD001.getModel() : MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    protected void businessDelete(List<Object> pkList) {
        DeleteServiceHelper.delete("tctb_declare_entry", new QFilter[]{new QFilter("sbbid", "in", pkList)});
    }
}
