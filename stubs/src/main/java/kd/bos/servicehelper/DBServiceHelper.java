package kd.bos.servicehelper;

import kd.bos.db.DB;

/** Host stand-in (Kingdee Cosmic platform): new ids from the one id sequence. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genLongId(null);
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
