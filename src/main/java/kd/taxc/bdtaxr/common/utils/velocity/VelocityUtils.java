package kd.taxc.bdtaxr.common.utils.velocity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 模板文本中 ${a.b} / $!{a} / $a 引用替换为上下文中的值（点号逐层取 Map），取不到的 $! 引用为空、其余保留 */
public class VelocityUtils {
    private static final Pattern REF = Pattern.compile("\\$(!?)\\{?([A-Za-z_][\\w.]*?)\\}?(?![\\w.])");

    public static String evaluate(String content, Map<String, Object> context) {
        if (content == null) {
            return null;
        }
        Matcher m = REF.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = context;
            for (String key : m.group(2).split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
            String text = value != null ? value.toString() : "!".equals(m.group(1)) ? "" : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
