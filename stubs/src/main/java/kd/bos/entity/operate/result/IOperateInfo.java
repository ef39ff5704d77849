package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Host stand-in (Kingdee Cosmic platform): one message of an operation about one data row. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    ErrorLevel getLevel();
}
