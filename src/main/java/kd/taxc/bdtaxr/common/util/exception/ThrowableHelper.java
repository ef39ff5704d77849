/*
 * Renders a throwable's full stack trace, causes included, as text; null gives an empty string.
 */
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 异常的完整堆栈文本 */
public class ThrowableHelper {
    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
