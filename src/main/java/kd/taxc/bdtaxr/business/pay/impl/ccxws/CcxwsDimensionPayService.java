/*
 * Defines one operation: appending rows of amounts to pay to an entry collection, for a payment
 * record and an sbbid.
 */
package kd.taxc.bdtaxr.business.pay.impl.ccxws;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface CcxwsDimensionPayService {

    void generateEntryEntity(DynamicObject payRecord, DynamicObjectCollection entryentity, long sbbid);
}
