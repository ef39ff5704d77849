package kd.bos.logging;

/** Host stand-in (Kingdee Cosmic platform): a logger ("{}" placeholders take the arguments in turn). */
public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void debug(String msg);

    void debug(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    boolean isDebugEnabled();
}
