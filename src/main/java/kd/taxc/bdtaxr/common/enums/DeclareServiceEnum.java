/*
 * Maps each declaration service to a function from an argument array to a result, which getMethod
 * runs. Most constants find a public method by class and method name through reflection and pass
 * the arguments on, coercing numbers and digit strings to Long. Several pick or reshape arguments
 * first: the check-formula lookups pass only the template id a[0], and CAL_CHECK_FORMULAS drops
 * a[3] and flattens a[2]. Style formulas, saving a history copy and reading history data run in
 * this class against the main, history and detail entities. No state is kept between calls.
 */
package kd.taxc.bdtaxr.common.enums;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;

/**
 * 多维（3.0）申报服务：每项服务由本模块的实现类承担，按类名、方法名调用（参数按调用方传入的顺序）。
 */
public enum DeclareServiceEnum {
    /**
     * The whole argument array is forwarded, so its length must equal the parameter count of a
     * public queryData method for call to find one.
     */
    GET_DECLARE_DATA(a -> call(ImplClass.DATA, "queryData", a)),
    CALCULATE_DECLARE_DATA(a -> call(ImplClass.DATA, "refreshData", a)),
    CHANGE_DECLARE_DATA(a -> call(ImplClass.DATA, "changeData", a)),
    GET_DECLARE_SHOW_DATA(a -> call(ImplClass.DATA, "changeToShow", a)),
    CHECK_DECLARE_DATA(a -> call(ImplClass.DATA, "checkData", a)),
    GET_ALL_FIELDS_TYPE_SHOW(a -> call(ImplClass.DATA, "getAllFieldTypeToShow", a)),
    GET_ALL_FIEDS_TYPE(a -> call(ImplClass.DATA, "getAllFieldsType", a)),
    /** (模型id, 模板id, 动态行, 所属期起, 所属期止)：模板字段类型并按动态行展开 */
    GET_FIELDS_TYPE_SHOW_BY_VERSION(a -> call(ImplClass.DATA, "getAllFieldsType", call(ImplClass.DATA, "getFieldsTypeToShow", a[0], a[1]), a[2])),
    GET_TEMPLATE_FEILD(a -> call("kd.taxc.bdtaxr.business.multidideclare.ImportService", "queryTemplateField", a)),
    /** (请求, 动态行) */
    GET_CAL_FORMULAS(a -> call(ImplClass.FORMULA, "getCalFormulas", ((DeclareRequestModel) a[0]).getTemplateId(), a[1])),
    GET_CELLTYPE_FORMULAS(a -> call(ImplClass.FORMULA, "getCellTypeFormulas", a)),
    /** (模板id, 动态行)：按报表项目分组的校验公式 */
    GET_CHECK_FORMULAS(a -> call(ImplClass.RULE, "getCheckRuleByTemplate", a[0])),
    /** (模板id, 校验类型, 动态行)：校验公式未区分校验类型，取模板的全部校验公式 */
    GET_CHECK_FORMULAS_BY_CHECK_TYPE(a -> call(ImplClass.RULE, "getCheckRuleByTemplate", a[0])),
    /** (请求, 数据, 分组的校验公式, 字段类型)：执行校验公式 */
    CAL_CHECK_FORMULAS(a -> call("kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl", "multiCheckFormulas",
            a[0], a[1], flatten(a[2]))),
    /** (数据, 参数, 字段类型, 动态行, 样式公式)：报表项目 -> 样式公式结果 */
    CAL_STYLE_FORMULAS(DeclareServiceEnum::calStyleFormulas),
    GET_BASE_TEMPLATE(a -> call(ImplClass.TEMPLATE, "getBaseTemplate", a)),
    PARSE_TEMPLATE(a -> call(ImplClass.TEMPLATE, "parseTemplate", a)),
    SAVE_DECLARE_DATA(a -> call("kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl", "saveTaxDeclareData", a)),
    /** (申报表id, {causedesc, modelId})：保存历史版本，返回历史申报表id */
    SAVE_HISTAXDECLARE_DATA(a -> saveHistory((Long) a[0], (Map<?, ?>) a[1])),
    /** (请求, 页面参数)：3.0 历史版本（tpo_history_sbb）或 2.0 历史版本的数据 */
    QUERY_HISTORY_DATA(DeclareServiceEnum::queryHistory);

    /**
     * A detail row is tied to its main record through entryid, and a history record points back to
     * the main record through declareid.
     */
    private static final String MAIN = "tpo_declare_main_tsc";
    private static final String HISTORY = "tpo_history_sbb";
    private static final String DETAIL = "tpo_declare_detail_tsc";
    /**
     * Each field is both selected from a detail row and copied to the same-named field of a
     * history entry, so the two entities must share these names.
     */
    private static final String[] DETAIL_FIELDS = {"row", "column", "cellnumber", "dynrowno", "index", "value", "valuetype"};

    /** 实现类 */
    private interface ImplClass {
        String DATA = "kd.taxc.bdtaxr.business.multidideclare.MultiDataService";
        String FORMULA = "kd.taxc.bdtaxr.business.multidideclare.MultiFormulaService";
        String RULE = "kd.taxc.bdtaxr.business.multidideclare.MultiDiBusinessRuleHelper";
        String TEMPLATE = "kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper";
    }

    private final Function<Object[], Object> service;

    DeclareServiceEnum(Function<Object[], Object> service) {
        this.service = service;
    }

    /**
     * A call passing one null argument arrives with args itself null. Wrapping it as a one-element
     * array lets the functions read a[0] as null and lets call match a one-parameter method.
     */
    public static Object getMethod(DeclareServiceEnum serviceEnum, Object... args) {
        return serviceEnum.service.apply(args == null ? new Object[]{null} : args);
    }

    /** 调用类的同名、同参数个数且参数类型相容的公共方法（非静态的先无参构造） */
    private static Object call(String className, String methodName, Object... args) {
        // Candidates come from getMethods, so inherited public methods count too. The first method
        // whose name matches and whose parameters accept the arguments is invoked, and getMethods
        // lists overloads in no fixed order.
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                Object[] actual = m.getName().equals(methodName) ? coerce(m.getParameterTypes(), args) : null;
                if (actual != null) {
                    // A non-static target is built through its no-argument constructor on every
                    // call, so nothing carries over between calls.
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
                    return m.invoke(target, actual);
                }
            }
            throw new IllegalStateException("no method " + className + "." + methodName);
        } catch (InvocationTargetException e) {
            // Runtime exceptions thrown by the target reach the caller unchanged; checked
            // exceptions and errors are wrapped in IllegalStateException.
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 参数与方法相容时返回实参（数字、数字串转为 Long 形参），否则 null */
    private static Object[] coerce(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return null;
        }
        // Works on a copy, so a rejected candidate never leaves converted values in the caller's
        // array for the next method tried.
        Object[] actual = args.clone();
        for (int i = 0; i < types.length; i++) {
            Object a = actual[i];
            Class<?> t = types[i];
            // null is accepted for any parameter type, and an argument already of the parameter's
            // type is kept as it is.
            if (a == null || t.isInstance(a)) {
                continue;
            }
            // For a Long or long parameter, a number or an optionally signed digit string is
            // converted through its text. For example, Integer 5 or "5" becomes 5L, while "5a"
            // rejects the method.
            if ((t == Long.class || t == long.class) && (a instanceof Number || String.valueOf(a).matches("-?\\d+"))) {
                actual[i] = Long.valueOf(String.valueOf(a));
            } else if (!(t.isPrimitive() && (a instanceof Number || a instanceof Boolean))) {
                return null;
            }
        }
        return actual;
    }

    /**
     * Input that is not a map gives an empty list. Otherwise every value must be a collection of
     * FormulaVo, and {A:[f1,f2], B:[f3]} gives [f1, f2, f3] in the map's iteration order.
     */
    private static List<FormulaVo> flatten(Object grouped) {
        List<FormulaVo> list = new ArrayList<>();
        if (grouped instanceof Map) {
            for (Object v : ((Map<?, ?>) grouped).values()) {
                for (Object f : (Collection<?>) v) {
                    list.add((FormulaVo) f);
                }
            }
        }
        return list;
    }

    /**
     * The context is built from the cell data a[0] plus the stringified parameter keys of a[1],
     * and a[2] and a[3] are not read. In each style formula name from a[4], every ParseUtils.REF
     * match is replaced by the text of its value, evaluated under the formula key.
     */
    private static Object calStyleFormulas(Object[] a) {
        SimpleFormulaContext context = new SimpleFormulaContext((Map<String, String>) a[0]);
        if (a[1] instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) a[1]).entrySet()) {
                context.getParam().put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Map<String, String> result = new HashMap<>(8);
        for (Object f : (Collection<?>) a[4]) {
            FormulaVo formulaVo = (FormulaVo) f;
            String name = formulaVo.getFormulaName();
            Matcher m = ParseUtils.REF.matcher(name == null ? "" : name);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // quoteReplacement makes any $ or backslash in the evaluated text literal instead
                // of a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(Context.text(context.eval(m.group(), formulaVo.getFormulaKey()))));
            }
            // A formula with no name still gets an entry, with a null value.
            result.put(formulaVo.getFormulaKey(), name == null ? null : m.appendTail(sb).toString());
        }
        return result;
    }

    /** 申报主表及明细复制为历史版本（declareid 指向原申报表） */
    private static Long saveHistory(Long declareId, Map<?, ?> params) {
        // Copies the NSRXX_FIELD_MAP fields the main record has and links the copy to declareId.
        // It stores causedesc and modelId from params, null when absent, and appends every detail
        // row of the declaration, sorted by index, before a single save.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(declareId, MAIN);
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        // The id is generated and set before saving, so the returned value is the id the history
        // record is saved under.
        long hisId = DB.genLongId(HISTORY);
        for (String f : UpdConstant.NSRXX_FIELD_MAP.values()) {
            // Fields in the map that the main entity lacks are skipped rather than read.
            if (main.containsProperty(f)) {
                his.set(f, main.get(f));
            }
        }
        his.set("id", hisId);
        his.set("declareid", declareId);
        his.set("causedesc", params.get("causedesc"));
        his.set("modelid", params.get("modelId"));
        DynamicObjectCollection entries = his.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : BusinessDataServiceHelper.load(DETAIL, String.join(",", DETAIL_FIELDS),
                new QFilter[]{new QFilter("entryid", "=", declareId)}, "index")) {
            DynamicObject copy = entries.addNew();
            for (String f : DETAIL_FIELDS) {
                copy.set(f, row.get(f));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{his});
        return hisId;
    }

    /** 请求 id 为 3.0 历史版本时取其主表字段与单元格（动态行按 dynrowno 分组），否则按 2.0 历史版本查 */
    private static Object queryHistory(Object[] a) {
        DeclareRequestModel request = (DeclareRequestModel) a[0];
        DynamicObject his = request.getId() == null ? null : BusinessDataServiceHelper.loadSingle(request.getId(), HISTORY);
        if (his == null) {
            // A null id, or one with no history record, falls back to the other service with the
            // original argument array.
            return call("kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl", "queryHistoryData", a);
        }
        Map<String, String> data = new HashMap<>(64);
        // Each key is the main entity name, '#', then the field name. A reference field is stored
        // as its primary key text, and other fields through getString.
        UpdConstant.NSRXX_FIELD_MAP.values().forEach(f -> data.put(MAIN + "#" + f,
                his.get(f) instanceof DynamicObject ? String.valueOf(his.getDynamicObject(f).getPkValue()) : his.getString(f)));
        Map<String, Map<String, String>> rows = new HashMap<>(8);
        Map<String, List<Map<String, String>>> dynRows = new HashMap<>(8);
        for (DynamicObject cell : his.getDynamicObjectCollection("entryentity")) {
            String key = cell.getString("cellnumber");
            String dynRowNo = cell.getString("dynrowno");
            data.put(key, cell.getString("value"));
            if (dynRowNo != null && !dynRowNo.isEmpty()) {
                // Cells with a dynamic row number are grouped by the cell number up to its last
                // '#', so t#3#amt and t#3#tax share row t#3. The first cell of a row creates its
                // map and appends it to its dynrowno list, so rows keep the order their first
                // cells appear in.
                rows.computeIfAbsent(key.substring(0, key.lastIndexOf('#')), r -> {
                    Map<String, String> row = new HashMap<>(8);
                    dynRows.computeIfAbsent(dynRowNo, d -> new ArrayList<>()).add(row);
                    return row;
                }).put(key, cell.getString("value"));
            }
        }
        List<DynamicRowModel> dynRowList = DynamicRowService.getDynRowSetList(request.getTemplateId());
        // A dynamic row with no saved cells gets a null row list.
        dynRowList.forEach(d -> d.setRowList(dynRows.get(d.getDynRowNo())));
        DeclareResponseModel response = new DeclareResponseModel();
        response.setId(request.getId());
        response.setTemplateId(request.getTemplateId());
        response.setData(data);
        response.setDynRowList(dynRowList);
        response.setParamMap(request.getBusinessMap());
        return response;
    }
}
