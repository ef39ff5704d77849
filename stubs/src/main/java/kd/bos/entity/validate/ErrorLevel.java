package kd.bos.entity.validate;

/** Host stand-in (Kingdee Cosmic platform): how bad an operation error is. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
