package host.apps;

import java.util.Properties;

import host.forms.DeclareReportFormPluginNew;

/**
 * Other-app stand-ins' registrations, read by the host where the module's registry.properties has none: the 2.0
 * declaration page of each app (the stand-in page ids &lt;app&gt;_declare of TemplateEnum) opens with the 2.0
 * declaration workspace stand-in; tcret's declaration list (tcret_query_report, over tcvat_nsrxx) cancels a
 * declaration with the module's 2.0 cancel operation.
 */
public final class Registrations {
    private static final Properties PROPS = new Properties();

    static {
        for (String app : new String[]{"tcvat", "tccit", "tcret", "tcsd", "totf", "tcvvt"}) {
            PROPS.setProperty("form." + app + "_declare", DeclareReportFormPluginNew.class.getName());
        }
        PROPS.setProperty("op.tcret_query_report.cancelapply", "kd.taxc.bdtaxr.opplugin.declarelist.DeclareListUnapplyOp");
    }

    private Registrations() {
    }

    /** The class names registered under a key; null when none. */
    public static String get(String key) {
        return PROPS.getProperty(key);
    }
}
