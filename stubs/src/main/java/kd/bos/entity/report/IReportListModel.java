package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in (Kingdee Cosmic platform): the rows a report list shows. */
public interface IReportListModel {
    DynamicObject getRowData(int row);
}
