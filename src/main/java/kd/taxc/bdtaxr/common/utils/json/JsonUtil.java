package kd.taxc.bdtaxr.common.utils.json;

/** Same utility as {@link kd.taxc.bdtaxr.common.util.json.JsonUtil}, under the package some callers import. */
public class JsonUtil extends kd.taxc.bdtaxr.common.util.json.JsonUtil {
}
