/*
 * Limits the embedded billlistap list to records whose taxlinelog field equals the primary key of
 * the bill being shown, so the list holds only log rows tied to the current record.
 */
package kd.taxc.bdtaxr.formplugin.taxlinelog;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class TaxlineLogEdit extends AbstractBillPlugIn {


    @Override
    public void initialize() {
        super.initialize();
        // The key is read once during initialize and captured by the listener below, so every
        // later filter pass uses this same value.
        Object id = ((BaseShowParameter)getView().getFormShowParameter()).getPkId();


        BillList billList = (BillList)this.getControl("billlistap");
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter taxlinelog = new QFilter("taxlinelog", "=", id);
                setFilterEvent.getQFilters().add(taxlinelog);
            }
        });

    }
}
