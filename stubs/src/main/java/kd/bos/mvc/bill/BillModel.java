package kd.bos.mvc.bill;

import host.FormModel;
import host.FormView;
import kd.bos.entity.MainEntityType;

/** Host stand-in (Kingdee Cosmic platform): the data model of a form bound to an entity record (a bill). */
public class BillModel extends FormModel {
    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }
}
