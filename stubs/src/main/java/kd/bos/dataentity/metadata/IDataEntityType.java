package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Host stand-in (Kingdee Cosmic platform): the type of a data record. */
public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
