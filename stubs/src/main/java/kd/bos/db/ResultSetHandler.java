package kd.bos.db;

import java.sql.ResultSet;

/** Host stand-in (Kingdee Cosmic platform): reads the result of DB.query. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
