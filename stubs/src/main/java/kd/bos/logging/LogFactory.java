package kd.bos.logging;

import java.util.Arrays;

/**
 * Host stand-in (Kingdee Cosmic platform): gives loggers. Errors and warnings go to stderr; info and debug only
 * when the system property host.log is set. Logs never go to stdout (the runner's output).
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private static final boolean VERBOSE = System.getProperty("host.log") != null;
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, boolean show, String format, Object[] args) {
            if (!show) {
                return;
            }
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            Throwable t = null;
            for (Object a : args == null ? new Object[0] : args) {
                int i = sb.indexOf("{}");
                if (i >= 0) {
                    sb.replace(i, i + 2, a instanceof Object[] ? Arrays.toString((Object[]) a) : String.valueOf(a));
                } else if (a instanceof Throwable) {
                    t = (Throwable) a;
                }
            }
            System.err.println(level + " " + name + ": " + sb);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        public void info(String msg) {
            write("INFO", VERBOSE, msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", VERBOSE, format, args);
        }

        public void debug(String msg) {
            write("DEBUG", VERBOSE, msg, null);
        }

        public void debug(String format, Object... args) {
            write("DEBUG", VERBOSE, format, args);
        }

        public void warn(String msg) {
            write("WARN", true, msg, null);
        }

        public void warn(String format, Object... args) {
            write("WARN", true, format, args);
        }

        public void error(String msg) {
            write("ERROR", true, msg, null);
        }

        public void error(Throwable t) {
            write("ERROR", true, String.valueOf(t), new Object[] {t});
        }

        public void error(String msg, Throwable t) {
            write("ERROR", true, msg, new Object[] {t});
        }

        public void error(String format, Object... args) {
            write("ERROR", true, format, args);
        }

        public boolean isDebugEnabled() {
            return VERBOSE;
        }
    }
}
