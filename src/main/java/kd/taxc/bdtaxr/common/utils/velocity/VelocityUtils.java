/*
 * Renders template text with Apache Velocity against a map of variables and returns the rendered
 * text.
 */
package kd.taxc.bdtaxr.common.utils.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** 用 Velocity 模板引擎按上下文求值模板文本 */
public class VelocityUtils {
    /**
     * One engine instance shared by every call.
     */
    private static final VelocityEngine ENGINE = new VelocityEngine();

    public static String evaluate(String content, Map<String, Object> context) {
        // Null content returns null without touching the engine.
        if (content == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        // The class's simple name is passed as the log tag for template errors.
        ENGINE.evaluate(new VelocityContext(context), writer, VelocityUtils.class.getSimpleName(), content);
        return writer.toString();
    }
}
