package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** Host stand-in (Kingdee Cosmic platform): an open list form: its entity and selected rows. */
public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The main orgs of the selected rows, in their order. */
    List<Long> getSelectedMainOrgIds();
}
