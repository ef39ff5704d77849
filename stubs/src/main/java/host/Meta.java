package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.TextProp;

/**
 * Host stand-in (Kingdee Cosmic platform): entity metadata declared by a scenario ("meta"):
 * {entity: {"name": caption, "alias": table, "basedata": true|false, "fields": {field: kind | {"type": kind, "name",
 * "alias", "items": {value: caption}, "entity": referenced entity, "fields": {..} and "rows": n (a new record's) of
 * an entry}}}}; kinds: text, locale (multi-language text), combo, date, decimal, integer, long, boolean, basedata,
 * org, admindivision, entry. "ops": {opKey: type} gives operation types ("donothing": plug-ins only). An alias t_&lt;other entity&gt; makes a list entity on that entity's table (same rows).
 */
public final class Meta {
    /**
     * Other apps' metadata (stand-in), in metadata.json's format: the column of tcvat's declaration type; tcvat's and
     * tcret's declaration lists on tcvat's declaration rows, the first forwarding submit/unsubmit/audit/unaudit to
     * tcvat_nsrxx itself (the module's DeclareListSubmitOp); other apps' draft and declaration lists (itp, tcct, totf,
     * tccit, tcvat) on the 3.0 tables; tctb's share plan and the fields and operation types of its form.
     */
    private static final JSONObject OTHER_APPS = JSON.parseObject("{'entities':{'tcvat_nsrxx':{'fields':{'type':{'type':'text',"
            + "'alias':'fnsrtype'}}},'tcvat_zzs_declare_list':{'alias':'t_tcvat_nsrxx','ops':{'submit':'donothing','unsubmit':'donothing',"
            + "'audit':'donothing','unaudit':'donothing'}},'tcret_query_report':{'alias':'t_tcvat_nsrxx'},"
            + "'itp_draft_query_list':{'alias':'t_tpo_declare_main_tsd','ops':{'submit':'donothing','unaudit':'donothing'}},"
            + "'tcct_xfsjfj_declare_query':{'alias':'t_tpo_declare_main_tsc','ops':{'audit':'donothing'}},"
            + "'totf_jybz_declare_query':{'alias':'t_tpo_declare_main_tsc'},'tccit_sjjt_list':{'alias':'t_tpo_declare_main_tsd'},"
            + "'tcvat_sjjt_draft_query':{'alias':'t_tpo_declare_main_tsd'},'tcvat_rta_query':{'alias':'t_tpo_declare_main_tsd'},"
            + "'tctb_shareplan_form':{'fields':{'name':'text','number':'text','planentity':{'type':'entry','fields':{'carname':'text',"
            + "'carnumber':'text','creator':'long','createtime':'date','modifier':'long','modifytime':'date','olddata':'text','ruleentity':"
            + "{'type':'entry','fields':{'rule':{'type':'basedata','entity':'tctb_rule'},'ruleentryid':'long'}},'orgentity':{'type':'entry',"
            + "'fields':{'org':'org','orgentryid':'long'}}}}}},'tctb_shareplan':{'fields':{'number':'text','name':'text','status':'text',"
            + "'enable':'integer','ruleentity':{'type':'entry','fields':{'rule':{'type':'basedata','entity':'tctb_rule'}}},'orgentity':"
            + "{'type':'entry','fields':{'org':'org'}}}}},"
            + "'forms':{'tctb_shareplan_form':{'ops':{'planadd':'newentry','save':'donothing','plandel':'donothing'}}}}");
    /** The module's own metadata (src/main/resources/metadata.json). */
    private static JSONObject module;
    /** Entry row type -> the rows a new record of a form starts with. */
    private static final Map<DynamicObjectType, Integer> DEFAULT_ROWS = new WeakHashMap<>();

    private Meta() {
    }

    /** The rows an entry of a new record starts with (an entry's "rows", else none). */
    public static int defaultRows(DynamicObjectType entryRowType) {
        return DEFAULT_ROWS.getOrDefault(entryRowType, 0);
    }

    /**
     * The metadata that scenarios don't give: other apps' (stand-in) and the module's own, metadata.json:
     * {"entities": {entity: as a scenario's "meta"}, "forms": {formId: {"ops": {opKey: type}, "controls": {key: kind}}}}
     * (its entities, its forms' operation types and the kinds of controls that neither the plug-ins nor the model tell).
     */
    public static synchronized List<JSONObject> fixed() {
        if (module == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata.json")) {
                module = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Arrays.asList(OTHER_APPS, module);
    }

    /** What that metadata gives a form: its "ops" or "controls" (empty when none). */
    public static JSONObject form(String formId, String what) {
        JSONObject out = new JSONObject();
        for (JSONObject meta : fixed()) {
            JSONObject form = meta.getJSONObject("forms") == null ? null : meta.getJSONObject("forms").getJSONObject(formId);
            if (form != null && form.getJSONObject(what) != null) {
                out.putAll(form.getJSONObject(what));
            }
        }
        return out;
    }

    public static void declare(JSONObject meta) {
        if (meta == null) {
            return;
        }
        synchronized (Orm.class) {
            for (String entity : meta.keySet()) {
                declare(Orm.type(entity, meta.getJSONObject(entity).getBooleanValue("basedata")), meta.getJSONObject(entity));
                JSONObject ops = meta.getJSONObject(entity).getJSONObject("ops");
                if (ops != null) {
                    ops.forEach((k, v) -> Store.OP_TYPES.put(entity + "." + k, String.valueOf(v)));
                }
            }
        }
    }

    private static void declare(DynamicObjectType t, JSONObject spec) {
        if (spec.containsKey("name")) {
            t.setDisplayName(new LocaleString(spec.getString("name")));
        }
        if (spec.containsKey("alias")) {
            t.setAlias(spec.getString("alias"));
        }
        JSONObject fields = spec.getJSONObject("fields");
        for (String name : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object f = fields.get(name);
            JSONObject fs = f instanceof JSONObject ? (JSONObject) f : new JSONObject();
            String kind = f instanceof String ? (String) f : fs.getString("type");
            if ("entry".equals(kind)) {
                DynamicObjectType rows = Orm.entryType(t, name);
                declare(rows, fs);
                if (fs.containsKey("rows")) {
                    DEFAULT_ROWS.put(rows, fs.getInteger("rows"));
                }
                continue;
            }
            DynamicProperty p = property(kind, fs);
            p.setName(name);
            if (fs.containsKey("name")) {
                p.setDisplayName(new LocaleString(fs.getString("name")));
            }
            if (fs.containsKey("alias")) {
                p.setAlias(fs.getString("alias"));
            }
            t.registerSimpleProperty(p);
        }
    }

    private static DynamicProperty property(String kind, JSONObject fs) {
        switch (kind == null ? "text" : kind) {
            case "combo":
                ComboProp c = new ComboProp();
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject map = fs.getJSONObject("items");
                for (Map.Entry<String, Object> e : map == null ? new JSONObject().entrySet() : map.entrySet()) {
                    items.add(new ValueMapItem(e.getKey(), new LocaleString(String.valueOf(e.getValue()))));
                }
                c.setComboItems(items);
                return c;
            case "locale":
                return new LocaleTextProp();
            case "date":
                return new DateTimeProp();
            case "decimal":
                return new DecimalProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "boolean":
                return new BooleanProp();
            case "admindivision":
                return new AdminDivisionProp();
            case "basedata":
            case "org":
                BasedataProp b = "org".equals(kind) ? new MainOrgProp() : new BasedataProp();
                b.setBaseEntityId(fs.containsKey("entity") ? fs.getString("entity") : "org".equals(kind) ? "bos_org" : null);
                return b;
            default:
                return new TextProp();
        }
    }
}
