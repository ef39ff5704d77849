package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Host stand-in (Kingdee Cosmic platform): base data visible to an org: created by it, or by no org. */
public class BaseDataServiceHelper {
    /**
     * entityNumber is ignored here, unlike the platform, which filters by that entity's control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }
}
