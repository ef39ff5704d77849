/*
 * A fixed set of template ids, filled by an anonymous HashSet subclass initializer, that callers
 * test a template's id against.
 */
package kd.taxc.bdtaxr.business.constant;

import java.util.HashSet;
import java.util.Set;

public class TcvatTemplateConstant {
    // 模板id set
    public static Set<Long> FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID = new HashSet<Long>(){{
        add(1388990221600714752L);
        add(1421799680660253696L);
        add(1421817293482273792L);
        add(1489029837808065536L);
        add(1470176763819628544L);
        add(1595027512357163008L);
        add(1595569348821396480L);
    }};
}
