/*
 * Static helpers behind a tax declaration form. They check request parameters, build the data map
 * pushed into a custom front-end control, and open base-data list and bill forms with filters
 * built from cell keys and request JSON. They also read cell change history, load templates and
 * prepare data for a partial recalculation. In the multi-sheet path, getFieldsTypeByDynRowMap
 * builds a field-type map keyed "entity#row#field". loadPageMulti then fills default values from
 * it, cuts the data down to the current sheet and replaces each field type with a short shared
 * type id. The risk service instance, the excluded entity list and the skipped base fields are
 * static and shared by all callers.
 */
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.paramconfig.ParamConfigBusiness;
import kd.taxc.bdtaxr.business.service.taxdeclare.RiskDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.RiskDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.common.constant.TaxDeductionConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.paramconfig.ParamConfigKeyEnum;
import kd.taxc.bdtaxr.common.helper.tctrc.RiskResultHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.GZIPUtils;
import kd.taxc.bdtaxr.common.vo.CalcRangeVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.LoadDeclareDataVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.MultiTctrcwarningVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

public class TaxDeclarePluginService {
	private static Log LOGGER = LogFactory.getLog(TaxDeclarePluginService.class);

	/**
	 * One shared risk service instance; getRiskResultMap and getRiskResult both query tctrc risk
	 * results through it.
	 */
	private static RiskDataService riskDataService = new RiskDataServiceImpl();

	/**
	 * Entity ids for which setBaseData ignores the JSON filter configuration passed in
	 * formulaName, so these lists open without the configured list/tree filters and multi-select
	 * flags.
	 */
	private static List<String> excludingFilter = Arrays.<String>asList(new String[] { "tpo_tcnfep_bizdef_entry",
			"bos_user", "bd_currency", "er_taxclasscode", "bastax_supervision", "bastax_taxorgan" });

	// 填报清单模版、原始台账的模板编码
	private static String TAB_NUMBER = "A199998";

	/**
	 * Together with TAB_NUMBER this forms the white list in show(): tree nodes with either number
	 * stay visible even when they are not among the confirmed declaration ids.
	 */
	private static String TAB_NUMBER_ORIGIN = "A199999";

	/**
	 * Field id whose combo items list the row values of an entity; getAllFieldTypeToShow uses
	 * these items as the middle part of each cell key, and this field itself never becomes a key.
	 */
	public static final String EWBLXH = "ewblxh";

	/**
	 * Separator of composed cell keys, e.g. entity "t1", row item "3" and field "amt" give
	 * "t1#3#amt".
	 */
	public static final String SPLIT_STRING = "#";

	/**
	 * Fields skipped when getAllFieldTypeToShow builds per-row keys, so no cell key is made for
	 * id, the row number field, its name or sbbid.
	 */
	private static final Set<String> BASE_FIELD_LAST = new HashSet<>();

	static {
		BASE_FIELD_LAST.add("id");
		BASE_FIELD_LAST.add(EWBLXH);
		BASE_FIELD_LAST.add("ewblname");
		BASE_FIELD_LAST.add("sbbid");
	}

	/**
	 * Checks in a fixed order (org, template type, period start, period end) and throws a
	 * RuntimeException with a localized message at the first failure. Each date only has to be
	 * readable by a yyyy-MM-dd SimpleDateFormat; the parsed Date is discarded and the strings are
	 * left as given.
	 */
	public static void checkParams(DeclareRequestModel declareModel) {

		// 校验组织参数
		Long orgId = declareModel.getOrgId();
		if (null == orgId) {
			throw new RuntimeException(ResManager.loadKDString("组织参数不能为空", "TaxDeclarePluginService_0", "taxc-bdtaxr"));
		}

		// 校验模板类型参数
		String templateType = declareModel.getTemplateType();
		if (StringUtils.isEmpty(templateType)) {
			throw new RuntimeException(ResManager.loadKDString("模板类型参数不能为空", "TaxDeclarePluginService_1", "taxc-bdtaxr"));
		}

		// 校验税款所属期起参数
		String skssqq = declareModel.getSkssqq();
		if (StringUtils.isEmpty(skssqq)) {
			throw new RuntimeException(ResManager.loadKDString("税款所属期起参数不能为空", "TaxDeclarePluginService_2", "taxc-bdtaxr"));
		} else {
			// A new formatter per check, because SimpleDateFormat keeps mutable parse state and
			// must not be shared across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				sdf.parse(skssqq);
			} catch (ParseException e1) {
				throw new RuntimeException(
						ResManager.loadKDString("税款所属期起参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePluginService_3", "taxc-bdtaxr"), e1);
			}
		}

		// 校验税款所属期止参数
		String skssqz = declareModel.getSkssqz();
		if (StringUtils.isEmpty(skssqz)) {
			throw new RuntimeException(ResManager.loadKDString("税款所属期止参数不能为空", "TaxDeclarePluginService_4", "taxc-bdtaxr"));
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				sdf.parse(skssqz);
			} catch (ParseException e1) {
				throw new RuntimeException(
						ResManager.loadKDString("税款所属期止参数格式错误，应为[yyyy-MM-dd]", "TaxDeclarePluginService_5", "taxc-bdtaxr"), e1);
			}
		}

	}

	/**
	 * Rejects the request when no response was built or no template id was resolved. Both cases
	 * throw KDBizException; only the message differs.
	 */
	public static void checkResponse(DeclareRequestModel requestModel, DeclareResponseModel responseModel) {
		if (responseModel == null || requestModel.getTemplateId() == null) {
			// Template types szys_a and szys_b get the message that also mentions the tax
			// authority region; every other type gets the plain missing-template message.
			if (!"szys_a".equals(requestModel.getTemplateType()) && !"szys_b".equals(requestModel.getTemplateType())) {
				throw new KDBizException(ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePluginService_7", "taxc-bdtaxr"));
			} else {
				throw new KDBizException(ResManager.loadKDString("当前主管税务机关所在地区或当前所属税期申报表模板尚未维护，暂不支持申报", "TaxDeclarePluginService_6", "taxc-bdtaxr"));
			}
		}
	}

	/**
	 * Builds the single-sheet payload and hands it to the control in one setData call. Request,
	 * response, tree data, check formulas and risk results are each optional and only add their
	 * keys when non-null; a null template returns before anything is sent. Only the current sheet
	 * carries rows and cell values.
	 */
	public static void loadPage(LoadDeclareDataVo loadDeclareDataVo) {
		Map<String, String> showData = loadDeclareDataVo.getShowData();
		List<Map<String, String>> checkFormulaList = loadDeclareDataVo.getCheckFormulaList();
		TctrcwarningVo riskResultMap = loadDeclareDataVo.getRiskResultMap();
		DeclareRequestModel requestModel = loadDeclareDataVo.getRequestModel();
		DeclareResponseModel responseModel = loadDeclareDataVo.getResponseModel();
		TemplateVo template = loadDeclareDataVo.getTemplate();
		if (template == null) {
			return;
		}
		CustomControl control = loadDeclareDataVo.getControl();
		Map<String, Object> treeData = loadDeclareDataVo.getTreeData();
		Map<String, Object> map = new HashMap<>(16);
		if (requestModel != null) {
			map.put("operation", requestModel.getOperation());
		}
		if (responseModel != null) {
			// Sent as group number to row count, see parseDynamicRow.
			map.put("dynRowDataList", parseDynamicRow(responseModel.getDynRowList()));
			map.put("errorinfo", responseModel.getErrorInfo());
		}
		if (treeData != null) {
			map.put("treeData", treeData.get("treeData"));
			map.put("selected", treeData.get("selected"));
		}
		// 需要设置数据的、需要显示的sheet对应的cellmap
		Map<String, String> currentSheetCells = null;
		// 获取控件中传递的需要显示的sheet，否则默认显示第一页
		String currentSheetId = loadDeclareDataVo.getCurrentSheetId();
		// No sheet id from the caller means the first template sheet; with no sheets at all the
		// placeholder id "0" is used.
		if(StringUtil.isBlank(currentSheetId)) {
			if (!CollectionUtils.isEmpty(template.getTemplate())) {
				currentSheetId = template.getTemplate().get(0).getId();
			}else {
				currentSheetId="0";
			}
		}
		final String currentSheet = currentSheetId;
		// Only with both a response and show data is the template re-parsed against the data and
		// dynamic rows; the reassigned template is what the number, name, dynamic rows and sheet
		// cell map below are read from.
		if (responseModel != null && showData != null) {
			template = DeclareReportHelpService.parseTemplateByData(requestModel, template, showData,
					responseModel.getDynRowList());
		}
		map.put("templateNumber", template.getTemplateNumber());
		map.put("templateName", template.getTemplateName());
		// 存储sheet信息到map，只传递需要展示的sheet
		map.put("template",template.getTemplate()==null?null: getCurrentSheetForShow(template.getTemplate(), currentSheet));
		map.put("dynamicRow", template.getDynamicRow());
		// The sheet cell map is keyed by sheet id; a missing map or sheet entry leaves
		// currentSheetCells null, and the data key then becomes an empty map.
		if(template.getSheetCellMap()!=null) {
			currentSheetCells=template.getSheetCellMap().get(currentSheet);
		}
		if (checkFormulaList != null) {
			checkFormulaList.forEach(e -> {
				e.put("jump", e.get("jump"));
				e.put("items", e.get("items"));
			});
			map.put("riskwarning", checkFormulaList);
		}
		if (riskResultMap != null) {
			map.put("tctrcwarning", riskResultMap.getTctrcwarning());
			map.put("haslicense", riskResultMap.getHaslicense());
		}
		// Type id to type signature table built by parseTypeMap, passed through unchanged.
		map.put("baseTypeMap", loadDeclareDataVo.getBaseTypeMap());
		// 用于存放当前sheet数据
		// 当前显示的sheet为空时返回空map
		map.put("data", currentSheetCells==null?Collections.emptyMap(): getCurrentSheetDataForShow(currentSheetCells,
				loadDeclareDataVo.getParseDataForShow()));
		map.put("hisCells", loadDeclareDataVo.getHisCellList());
		// The current time in milliseconds is added to every payload, so two loads of the same
		// data still produce different maps.
		map.put("timeMillis", System.currentTimeMillis());
		control.setData(map);
	}

	/**
	 * 获取当前显示的sheet对应的数据
	 * @param currentSheetCells
	 * @param allDataForShow
	 * @return
	 */
	private static Map<String, Map<String, String>> getCurrentSheetDataForShow(Map<String, String> currentSheetCells,
			Map<String, Map<String, String>> allDataForShow) {
		// 只传递当前页数据
		if (CollectionUtils.isEmpty(currentSheetCells)) {
			return Collections.emptyMap();
		}
		// Sized for two entries per cell: the value and a possible "_text" companion.
		Map<String, Map<String, String>> getCurrentSheetDataForShow = new HashMap<>(currentSheetCells.size() * 2);
		// Every cell key of the sheet is put even when allDataForShow has no entry for it, so the
		// result then holds the key with a null value.
		for (String key : currentSheetCells.keySet()) {
			// 存放cellKey对应的值
			getCurrentSheetDataForShow.put(key, allDataForShow.get(key));
			// 文本数据专用key _text
			StringBuilder newKey = new StringBuilder(key).append("_text");
			// A "_text" companion, e.g. "t1#3#amt_text" for "t1#3#amt", is copied only when
			// present.
			Map<String, String> value = allDataForShow.get(newKey.toString());
			if (value != null) {
				getCurrentSheetDataForShow.put(newKey.toString(), value);
			}
		}
		return getCurrentSheetDataForShow;
	}

	/**
	 * 获取当前sheet显示的模板cell
	 * 
	 * @param templateSheets
	 * @param currentSheetId
	 * @return
	 */
	private static List<Sheet> getCurrentSheetForShow(List<Sheet> templateSheets, String currentSheetId) {
		//只显示当前页，其余页数据不发到前台
		List<Sheet> templateShow = new ArrayList<>();
		// Keeps the sheet order. Non-current sheets are copied into new Sheet objects with id,
		// name, sizes, frozen counts and column widths but an empty row list; the current sheet is
		// passed as the original object. A sheet with a null id throws here.
		templateSheets.forEach(e -> {
			if (!e.getId().equals(currentSheetId)) {
				Sheet sheet = new Sheet();
				// 复制部分属性到新的sheet对象,隐藏页无需显示数据
				sheet.setId(e.getId());
				sheet.setRowNum(e.getRowNum());
				sheet.setColNum(e.getColNum());
				sheet.setFrozenColumnCount(e.getFrozenColumnCount());
				sheet.setFrozenRowCount(e.getFrozenRowCount());
				sheet.setColWidthList(e.getColWidthList());
				sheet.setRowList(new ArrayList<>(0));
				sheet.setName(e.getName());
				templateShow.add(sheet);
			} else {
				templateShow.add(e);
			}
		});
		return templateShow;
	}

	/**
	 * 由于busmodel属性存在重复从而排列组合存在大量重复规则，此处重新定义数据格式
	 * 作为预览页面类型映射
	 * 
	 * @param typeMap
	 * @param newTypeMap
	 * @param baseTypeMap
	 */
	public static void parseTypeMap(Map<String, EntityField> typeMap, Map<String, String> newTypeMap,
			Map<String, String> baseTypeMap) {
		// Gives every distinct field signature "mustInput|fieldType|maxLength|format" a short
		// numeric id. Example: fields A and B with "true|decimal|20|null" and C with
		// "false|text|100|null" give newTypeMap {A:1, B:1, C:2} and baseTypeMap
		// {1:"true|decimal|20|null", 2:"false|text|100|null"}. Which signature gets "1" depends on
		// typeMap's iteration order.
		Map<String, String> baseTypeMapTemp = new HashMap<String, String>(50);

		int i = 1;
		for (Map.Entry<String, EntityField> entry : typeMap.entrySet()) {
			EntityField field = entry.getValue();
			String formatter = field.getFormatStr();
			// With no format string, a non-null Format is read as a date pattern; the cast
			// requires that Format to be a SimpleDateFormat, and another subclass would throw
			// ClassCastException.
			if (StringUtil.isBlank(formatter)) {
				Format format = field.getFormat();
				if (format != null) {
					formatter = ((SimpleDateFormat) format).toPattern();
				}
			}
			// A missing format joins as the text "null", so fields without any format share a
			// signature only when the other three parts match.
			String fieldType = field.isMustInput() + "|" + field.getFieldType() + "|" + field.getMaxLength() + "|"
					+ formatter;
			String fieldTypeUUID = baseTypeMapTemp.get(fieldType);
			if (!StringUtils.isBlank(fieldTypeUUID)) {
				newTypeMap.put(entry.getKey(), fieldTypeUUID);
			} else {
				fieldTypeUUID = i + "";
				baseTypeMapTemp.put(fieldType, fieldTypeUUID);
				newTypeMap.put(entry.getKey(), fieldTypeUUID);
				i++;
			}
		}

		// Inverts the signature-to-id map into the id-to-signature table that is sent as
		// baseTypeMap.
		for (Map.Entry entry : baseTypeMapTemp.entrySet()) {
			baseTypeMap.put(entry.getValue().toString(), entry.getKey().toString());
		}
	}

	/**
	 * 解析动态行数据
	 * 
	 * @param dynRowList 动态行数据集合
	 * @return
	 */
	public static Map<String, Object> parseDynamicRow(List<DynamicRowModel> dynRowList) {
		// Maps each dynamic row group number to its current row count; a group with a null or
		// empty row list counts 0, and a repeated group number keeps the later count.
		Map<String, Object> dynamicRow = new HashMap<String, Object>(16);
		if (CollectionUtils.isEmpty(dynRowList)) {
			return dynamicRow;
		}
		for (DynamicRowModel dynRowModel : dynRowList) {
			dynamicRow.put(dynRowModel.getDynRowNo(), // 动态行组编号
					CollectionUtils.isEmpty(dynRowModel.getRowList()) ? 0 // 动态行行数
							: dynRowModel.getRowList().size());
		}
		return dynamicRow;
	}

	/**
	 * 返回是否支持过滤的配置参数
	 * @param dynRowList 动态行数据集合
	 * @return  是否支持过滤
	 */
	public static Map<String, Integer> parseDynamicRowFilterParam(List<DynamicRowModel> dynRowList) {
		// Only groups flagged for filtering appear, each mapped to its dynheader value; a null or
		// empty list gives an empty map.
		Map<String, Integer> dynDataFilterParam = new HashMap<String, Integer>();
		if (CollectionUtils.isEmpty(dynRowList)) {
			return dynDataFilterParam;
		}
		for (DynamicRowModel dynRowModel : dynRowList) {
			if(dynRowModel.getFilter()) { // 动态行组编号
				dynDataFilterParam.put(dynRowModel.getDynRowNo(), dynRowModel.getDynheader());
			}	
		}
		return dynDataFilterParam;
	}
	
	/**
	 * 解析数据
	 * 
	 * @param showData 数据
	 * @param typeMap  类型
	 * @return
	 */
	public static Map<String, Map<String, String>> parseShowData(Map<String, String> showData,
			Map<String, String> typeMap) {
		// Wraps each value as {"v": value, "t": type id}; a key absent from typeMap gets a null
		// "t". showData must not be null.
		Map<String, Map<String, String>> map = new HashMap<>(showData.size());
		for (Map.Entry<String, String> entry : showData.entrySet()) {
			Map<String, String> m1 = new HashMap<>(16);
			m1.put("v", entry.getValue());
			m1.put("t", typeMap.get(entry.getKey()));
			map.put(entry.getKey(), m1);
		}
		return map;
	}

	/**
	 * 为缺少值的decimal、date、text字段补充默认格式的值
	 * @param showData
	 * @param fieldTypeMap
	 * @return
	 */
	public static Map<String, String> showDataAddDefaultValueData(Map<String, String> showData,
			Map<String, EntityField> fieldTypeMap) {
		// Adds default-formatted values for decimal, date and text fields that have a type but no
		// value, writing into the given showData and returning that same map. A null or empty
		// showData or type map is returned untouched.
		if (CollectionUtils.isEmpty(showData) || CollectionUtils.isEmpty(fieldTypeMap)) {
			return showData;
		}

		// Defaults are gathered in a separate map first because differenceSets is a live view over
		// showData's key set; writing into showData while iterating it would disturb the
		// iteration.
		Map<String, String> map = new HashMap<>(16);
		Set<String> differenceSets = Sets.difference(fieldTypeMap.keySet(), showData.keySet());
		for(String cellKey : differenceSets) {
			EntityField fieldType = fieldTypeMap.get(cellKey);
			if(fieldType == null) {
				continue;
			}
			if ("decimal".equalsIgnoreCase(fieldType.getFieldType()) || "date".equalsIgnoreCase(fieldType.getFieldType())
					|| "text".equalsIgnoreCase(fieldType.getFieldType())){
				// The default is whatever DataFormatUtils produces for an empty string under the
				// field's type; fields of other types get no default.
				String value = DataFormatUtils.dataFormatByFieldType("", fieldType);
				map.put(cellKey, value);
			}
		}

		if(!CollectionUtils.isEmpty(map)){
			showData.putAll(map);
		}
		return showData;
	}

	/**
	 * loadPage方法在多附表场景下的实现，按开关配置决定是否压缩数据
	 * 
	 * @param loadDeclareDataVo
	 */
	public static void loadPageMulti(LoadDeclareDataVo loadDeclareDataVo) {
		// Multi-sheet version of loadPage. Unlike loadPage it needs non-null request and response
		// models and a non-null type map, since they are dereferenced without checks. It adds
		// defaults, narrows values to the current sheet, attaches type ids, and can ship the
		// payload gzip-compressed depending on a parameter.
		Map<String, String> showData = loadDeclareDataVo.getShowData();
		Map<String, EntityField> typeMap = loadDeclareDataVo.getTypeMap();
		// Defaults are filled before the template is parsed against the data, so empty cells of
		// known types already carry formatted values at that point.
		showData = showDataAddDefaultValueData(showData, typeMap);
		List<Map<String, String>> checkFormulaList = loadDeclareDataVo.getCheckFormulaList();
		TctrcwarningVo riskResultMap = loadDeclareDataVo.getRiskResultMap();
		DeclareRequestModel requestModel = loadDeclareDataVo.getRequestModel();
		DeclareResponseModel responseModel = loadDeclareDataVo.getResponseModel();
		TemplateVo template = loadDeclareDataVo.getTemplate();
		if (template == null) {
			return;
		}
		CustomControl control = loadDeclareDataVo.getControl();
		Map<String, Object> treeData = loadDeclareDataVo.getTreeData();
		List<BorderCardVo> borderCardVoList = loadDeclareDataVo.getBorderCardVoList();
		List<MultiTctrcwarningVo> multiTctrcwarningVoList = loadDeclareDataVo.getMultiTctrcwarningVoList();
		String operation = requestModel.getOperation();
		Map<String, Object> map = new HashMap<>(16);
		//前端逻辑需要获取申报模板类型,此前参数在当前页转json到前端
		map.put("templateType",requestModel.getTemplateType());
		map.put("operation", operation);
		map.put("dynRowDataList", parseDynamicRow(responseModel.getDynRowList()));
		map.put("dynRowDataFilterParam", parseDynamicRowFilterParam(responseModel.getDynRowList()));
		if (!CollectionUtils.isEmpty(borderCardVoList)) {
			map.put("borderCardVoList", borderCardVoList);
		}
		if (responseModel.getErrorInfo() != null) {
			map.put("errorinfo", responseModel.getErrorInfo());
		}
		if (treeData != null) {
			map.put("treeData", treeData.get("treeData"));
			map.put("selected", treeData.get("selected"));
		}
		String currentSheetId=loadDeclareDataVo.getCurrentSheetId();
		if (StringUtil.isBlank(currentSheetId)) {
			if (!CollectionUtils.isEmpty(template.getTemplate())) {
				currentSheetId = template.getTemplate().get(0).getId();
			} else {
				currentSheetId = "0";
			}
		}

		// 需要动态展示的sheet
		List<Sheet> currentSheetForShow = new ArrayList<>(10);
		// The dynamic row map is taken before parseTemplateByData replaces the template, and this
		// earlier map is what is sent and used to pick cell data.
		Map<String, List<List<Cell>>> templateDynamicRowMap = template.getDynamicRow();
		template = DeclareReportHelpService.parseTemplateByData(requestModel, template, showData,
					responseModel.getDynRowList());
		// A template without a sheet list gives null here, which later makes the data map empty.
		currentSheetForShow = template.getTemplate()==null?null:getCurrentSheetForShow(template.getTemplate(), currentSheetId);
		map.put("template", currentSheetForShow);
		map.put("dynamicRow", templateDynamicRowMap);
		if (checkFormulaList != null) {
			map.put("riskwarning", checkFormulaList);
		}

		if (riskResultMap != null) {
			map.put("tctrcwarning", riskResultMap.getTctrcwarning());
			map.put("haslicense", riskResultMap.getHaslicense());
		}
		// Cell history ids are queried only for the read operation; other operations send no
		// hisCells key.
		if ("read".equals(operation)) {
			List<String> hisCellList = queryHasHisCell(String.valueOf(requestModel.getId()));
			map.put("hisCells", hisCellList);
		}
		// Type ids are only produced for a non-empty type map; otherwise newTypeMap stays empty
		// and every value is sent with a null type.
		Map<String, String> newTypeMap=new HashMap<>(typeMap.size());
		Map<String, String> baseTypeMap=new HashMap<>(50);
		if (!CollectionUtils.isEmpty(typeMap)) {
			parseTypeMap(typeMap, newTypeMap, baseTypeMap);
			map.put("baseTypeMap", baseTypeMap);
		}

		// The value map is cut to the current sheet before wrapping, so values of other sheets
		// never reach the payload.
		Map<String, String> newShowData = getCurrentSheetDataForMulti(showData, currentSheetForShow,
				templateDynamicRowMap, currentSheetId);
		map.put("data", parseShowData(newShowData, newTypeMap));
		map.put("dataSource", responseModel.getDataSource());
		if (!CollectionUtils.isEmpty(multiTctrcwarningVoList)) {
			map.put("multiTctrcwarningVoList", multiTctrcwarningVoList);
		}
		map.put("timeMillis", System.currentTimeMillis());
		control.setData(map);
		// With the switch set to "1", the whole map is serialized to JSON, gzip-compressed,
		// Base64-encoded and set again under the single key "zipdata"; any other value sets the
		// plain map again.
		String loadPageEncrypted = ParamConfigBusiness.getParamConfigByKey(ParamConfigKeyEnum.LOADPAGEENCRYPTED.getConfigType(), ParamConfigKeyEnum.LOADPAGEENCRYPTED.getConfigKey());
		if ("1".equals(loadPageEncrypted)) {
			// gzip压缩数据并传递
			Map result = new HashMap();
			String jsonString = SerializationUtils.toJsonString(map);
			// Base64 output is plain ASCII, so building the String with the platform charset keeps
			// it intact.
			String zipData = new String(Base64.getEncoder().encode(GZIPUtils.compress(jsonString)));
			result.put("zipdata", zipData);
			control.setData(result);
		} else {
			control.setData(map);
		}
	}


	/**
	 * 获取当前sheet显示的数据
	 * 
	 * @param showData
	 * @param currentSheetForShow
	 * @param templateDynamicRowMap
	 * @param currentSheetId
	 * @return
	 */
	private static Map<String, String> getCurrentSheetDataForMulti(Map<String, String> showData,
			List<Sheet> currentSheetForShow, Map<String, List<List<Cell>>> templateDynamicRowMap,
			String currentSheetId) {
		// Returns an empty map when there is no data or no sheet list. Only cells whose sheet id
		// equals currentSheetId are copied; stub sheets have empty row lists and add nothing.
		if (CollectionUtils.isEmpty(showData) || CollectionUtils.isEmpty(currentSheetForShow)
				|| currentSheetForShow == null) {
			return Collections.emptyMap();
		}
		Map<String, String> getCurrentSheetDataForShow = new HashMap<>(100);
		// 提取 currentSheetForShow 中的 Cell 并进行处理
		currentSheetForShow.stream().flatMap(v -> v.getRowList().stream()) // 获取 rowList
				.flatMap(Collection::stream) // 将 List<Cell> 转换为 Stream<Cell>
				.filter(cell -> currentSheetId.equals(cell.getSheetId())) // 根据 currentSheetId 过滤
				.forEach(cell -> {
					// Cells without a key are skipped; a keyed cell with no value is still put
					// with null, and its "_text" companion only when present.
					String key = cell.getCellKey();
					if (StringUtil.isNotEmpty(key)) {
						getCurrentSheetDataForShow.put(key, showData.get(key));
						StringBuilder newKey = new StringBuilder(key).append("_text");
						String value = showData.get(newKey.toString());
						if (value != null) {
							getCurrentSheetDataForShow.put(newKey.toString(), value);
						}
					}
				});

		// 提取 templateDynamicRowMap 中的 Cell 并进行处理
		if (templateDynamicRowMap != null) {
			// Cells of the dynamic row templates that lie on the current sheet are added the same
			// way, next to the sheet's own cells.
			templateDynamicRowMap.values().stream() // 获取 Map 的 values，即 List<List<Cell>>
					.flatMap(Collection::stream) // 将 List<List<Cell>> 转换为 Stream<List<Cell>>
					.flatMap(Collection::stream) // 将 Stream<List<Cell>> 转换为 Stream<Cell>
					.filter(cell -> currentSheetId.equals(cell.getSheetId())) // 根据
																				// currentSheetId
																				// 过滤
					.forEach(cell -> {
						String key = cell.getCellKey();
						if (StringUtil.isNotEmpty(key)) {
							getCurrentSheetDataForShow.put(key, showData.get(key));
							StringBuilder newKey = new StringBuilder(key).append("_text");
							String value = showData.get(newKey.toString());
							if (value != null) {
								getCurrentSheetDataForShow.put(newKey.toString(), value);
							}
						}
					});
		}
		return getCurrentSheetDataForShow;
	}

	/**
	 * 获取风险数据
	 * 
	 * @param requestModel 请求模型
	 * @return 风险信息
	 */
	public static Map<String, Object> getRiskResultMap(DeclareRequestModel requestModel) {
		// A false result from the tctrc license check leads to a risk query and haslicense "1"; a
		// true result gives an empty warning list and haslicense "0". The map holds exactly these
		// two keys.
		Map<String, Object> riskResultMap = new HashMap<String, Object>(4);
		Long orgId = requestModel.getOrgId();
		boolean isnothaslicense = LicenseCheckServiceHelper.check(orgId, null, "tctrc");
		if (!isnothaslicense) {
			List<Map<String, String>> tctrcResultMapList = riskDataService.queryTctrcResult(requestModel);
			riskResultMap.put("tctrcwarning", tctrcResultMapList);
			riskResultMap.put("haslicense", "1");
		} else {
			riskResultMap.put("tctrcwarning", new ArrayList<>());
			riskResultMap.put("haslicense", "0");
		}
		return riskResultMap;
	}

	/**
	 * 获取风险数据
	 * 
	 * @param requestModel 请求模型
	 * @return 风险信息
	 */
	public static TctrcwarningVo getRiskResult(DeclareRequestModel requestModel) {
		// Same license mapping as getRiskResultMap, returned as a value object. The warning list
		// starts empty and is replaced only by a non-null query result.
		TctrcwarningVo riskResult = new TctrcwarningVo();
		Long orgId = requestModel.getOrgId();
		boolean isnothaslicense = LicenseCheckServiceHelper.check(orgId, null, "tctrc");
		riskResult.setHaslicense(isnothaslicense ? "0" : "1");
		// 如果无授权，返回空list
		riskResult.setTctrcwarning(new ArrayList<Map<String, String>>(0));
		if (!isnothaslicense) {
			List<Map<String, String>> tctrcResultMapList = riskDataService.queryTctrcResult(requestModel);
			if (tctrcResultMapList != null) {
				riskResult.setTctrcwarning(tctrcResultMapList);
			}
		}
		return riskResult;
	}

	/**
	 * 查询多附表所有申报计算结果
	 * 
	 * @param requestModel
	 * @return
	 */
	public static List<MultiTctrcwarningVo> getMultiRiskResult(DeclareRequestModel requestModel) {
		// 前置限制，租户是否有授权
		if (LicenseCheckServiceHelper.check(requestModel.getOrgId(), null, "tctrc")) {
			// A true license check returns an empty list at once, without calling the risk
			// service.
			LOGGER.info("No license found for tctrc.");
			return new ArrayList<>();
		}
		// The draft purpose comes from the request's extended parameters, so getExtendParams()
		// must not be null; a missing key passes null on.
		String draftPurpose = (String) requestModel.getExtendParams().get("draftpurpose");
		TaxResult<List<Map<String, String>>> result = RiskResultHelper.getRiskMetricsResult(
				requestModel.getTemplateType(), requestModel.getSkssqq(), requestModel.getSkssqz(),
				requestModel.getOrgId(), draftPurpose, null);
		// 返回结果判定
		if (!result.isSuccess()) {
			// A failed result is logged with the request parameters and becomes an empty list, not
			// an exception.
			logErrorDetails(result, requestModel);
			return new ArrayList<MultiTctrcwarningVo>();
		}
		// A successful result with no rows also yields an empty list.
		List<Map<String, String>> tctrcResultMapList = result.getData();
		if (CollectionUtils.isEmpty(tctrcResultMapList)) {
			return new ArrayList<MultiTctrcwarningVo>();
		}
		LOGGER.info("tctrc-RiskService.getRiskMetricsResult-tctrcResultMapList : {}.", tctrcResultMapList);
		return MultiTctrcwarningVo.createMultiTctrcwarningVoList(tctrcResultMapList, true);
	}

	/**
	 * Writes the request's template type, period and org together with the result code and message
	 * at info level.
	 */
	private static void logErrorDetails(TaxResult<List<Map<String, String>>> result,
			DeclareRequestModel requestModel) {
		StringBuilder details = new StringBuilder();
		details.append("templateType: ").append(requestModel.getTemplateType()).append(" ");
		details.append("skssqq: ").append(requestModel.getSkssqq()).append(" ");
		details.append("skssqz: ").append(requestModel.getSkssqz()).append(" ");
		details.append("orgId: ").append(requestModel.getOrgId()).append(" ");
		details.append("draftPurpose: null");
		LOGGER.info("taxc.tctrc.RiskService.getRiskMetricsResult error! [param:{}] code:{} message:{}",
				details.toString(), result.getCode(), result.getMessage());
	}

	/**
	 * 查询cell是否有修改历史
	 * 
	 * @param sbbid 申报主表id
	 * @return
	 */
	public static List<String> queryHasHisCell(String sbbid) {
		// Returns each cell id that has at least one history row for the declaration id, without
		// repeats and in query order; a null id gives an empty list. The elapsed time is logged.
		long t1 = System.currentTimeMillis();
		List<String> cellIdList = new ArrayList<>();
		if (sbbid != null) {
			QFilter qFilter = new QFilter("sbbid", "=", sbbid);
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_declare_his", "cellid",
					new QFilter[] { qFilter });
			for (DynamicObject obj : collection) {
				String cellid = obj.getString("cellid");
				if (!cellIdList.contains(cellid)) {
					cellIdList.add(cellid);
				}
			}
		}
		long t2 = System.currentTimeMillis();
		LOGGER.info("查询历史记录耗时：{}", t2 - t1);
		return cellIdList;
	}

	/**
	 * 查询cell是否有取数修改的历史记录 1 为手工修改 2为取数修改
	 * 
	 * @param sbbid 申报主表id
	 * @return
	 */
	public static List<String> queryReGetDataHisCell(String sbbid) {
		// Rows are read newest first by modifydatefield. A cell is listed when any of its history
		// rows has modifytype "2", not only its newest one: rows (newest "1", older "2") still
		// list the cell. The list order follows each cell's newest type-2 row.
		long t1 = System.currentTimeMillis();
		List<String> cellIdList = new ArrayList<>();
		if (sbbid != null) {
			QFilter qFilter = new QFilter("sbbid", "=", sbbid);
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_declare_his", "cellid,modifytype",
					new QFilter[] { qFilter }, "modifydatefield desc");
			for (DynamicObject obj : collection) {
				String cellid = obj.getString("cellid");
				String modifytype = obj.getString("modifytype");
				if (!cellIdList.contains(cellid) && "2".equals(modifytype)) {
					cellIdList.add(cellid);
				}
			}
		}
		long t2 = System.currentTimeMillis();
		LOGGER.info("查询历史记录耗时：{}", t2 - t1);
		return cellIdList;
	}

	/**
	 * 基础资料明细界面弹出
	 * 
	 * @param cellId      填报清单模版、原始台账的单元格Key
	 * @param entityId    基础资料标识
	 * @param customParams
	 * @param closeCallBack
	 * @param formulaName
	 * @return
	 */
	public static BillShowParameter setBaseDataDetail(String cellId, String entityId,
			Map<String, Object> customParams, CloseCallBack closeCallBack, String formulaName) {

		// Opens the entity's bill form read-only with the form's caption and configured show type;
		// non-modal show types open in the "tabap" target. Custom params and the close callback
		// come from the arguments.
		BillShowParameter showParameter = new BaseShowParameter();
		FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);

		LocaleString caption = formConfig.getCaption();

		showParameter.getOpenStyle().setShowType(formConfig.getViewShowType());
		if (formConfig.getViewShowType() != ShowType.Modal) {
			showParameter.getOpenStyle().setTargetKey("tabap");
		}

		showParameter.setCaption(caption.toString());
		showParameter.setCustomParam("PERM_IGNORE_CHECKAPP", true);

		showParameter.setFormId(entityId);
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		showParameter.setCustomParams(customParams);
		showParameter.setCloseCallBack(closeCallBack);

		return showParameter;

	}

	/**
	 * 基础资料界面弹出
	 * 
	 * @param cellId      填报清单模版、原始台账的单元格Key
	 * @param entityId    基础资料标识
	 * @param minCompany
	 * @param customParams
	 * @param closeCallBack
	 * @param formulaName
	 * @return
	 */
	public static ListShowParameter setBaseData(String cellId, String entityId, String minCompany,
			Map<String, Object> customParams, CloseCallBack closeCallBack, String formulaName) {
		
		// The cell key is stored in the list form's custom params before any branch below adds
		// filters.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityId, false, 2);
		showParameter.getCustomParams().put("cellId", cellId);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// The two tree entities switch to the tree list form and get fixed template/type values
		// written into the caller's customParams, which are then set on the form. Their filters
		// come from appendQfiler, and the list also requires isleaf = 1.
		if (showParameter.getBillFormId().equals("tpo_discount_tree") || showParameter.getBillFormId().equals("tpo_yearitems_tree")) {
			showParameter.setFormId("bos_treelistf7");
			// 定义默认过滤
			if (showParameter.getBillFormId().equals("tpo_discount_tree")) {
				customParams.put("template", "qysdsyj");
				customParams.put("type", "yhxm");
			} else {
				customParams.put("template", "qysdsyj");
				customParams.put("type", "acce");
			}
			showParameter.setCustomParams(customParams);
			listFilterParameter = showParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// appendQfiler receives the cell key as its type argument and throws when the period
			// dates are absent from customParams; a null result adds nothing.
			QFilter q = appendQfiler(cellId, minCompany,customParams);
			if (q != null) {
				qFilters.add(q);
			}
			TreeFilterParameter treeFilterParameter = showParameter.getTreeFilterParameter();
			treeFilterParameter.setQFilters(qFilters);
			listFilterParameter.getQFilters().add(new QFilter("isleaf", "=", "1"));
		} else {
			//特殊需求配置过滤条件
			if (!excludingFilter.contains(entityId) && StringUtil.isNotEmpty(formulaName)) {
				// formulaName holds a JSON array; only its first object is read, with the keys
				// treefilter, listfilter, defaultfilter, showtree, multiselect and quickaddnew.
				JSONArray jsonArray = JSONArray.parseArray(formulaName);
				if (jsonArray != null && jsonArray.size() > 0) {
					JSONObject o1 = (JSONObject) jsonArray.get(0);
					QFilter treefilter = convertQfilter(o1.getString("treefilter"));
					QFilter listfilter = convertQfilter(o1.getString("listfilter"));
					// The default status and period filter is on unless defaultfilter is exactly
					// "false"; the other flags are on only when exactly "true".
					boolean isDefaultFilter = !"false".equals(o1.getString("defaultfilter"));
					boolean showtree = "true".equals(o1.getString("showtree"));
					boolean multiSelect = "true".equals(o1.getString("multiselect"));
					boolean quickAddNew = "true".equals(o1.getString("quickaddnew"));
					// quickaddnew also turns on multi-select.
					if(multiSelect || quickAddNew) {
						showParameter.setMultiSelect(true);

					}
					TreeFilterParameter treeFilterParameter = showParameter.getTreeFilterParameter();
					if (showtree){
						showParameter.setFormId("bos_treelistf7");
					}
					// setFilter fills the fresh listFilterParameter created above, not the one the
					// show parameter already holds; that fresh one replaces it at the end.
					setFilter(cellId, entityId, listFilterParameter, treeFilterParameter, customParams, isDefaultFilter, treefilter, listfilter);
					showParameter.setTreeFilterParameter(treeFilterParameter);
				}
			}
		}

		// On paths that added no filters, this installs an empty filter parameter.
		showParameter.setListFilterParameter(listFilterParameter);

		showParameter.setCloseCallBack(closeCallBack);

		return showParameter;
	}


	/**
	 * Turns a filter expression into a QFilter; an empty string gives null, and so does one
	 * QFilter.of cannot parse, after an error log.
	 */
	private static QFilter convertQfilter(String filterStr){
		if(StringUtil.isNotEmpty(filterStr)){
			try {
				return QFilter.of(filterStr);
			}catch (Exception e){
				LOGGER.error("qfitler转换异常："+filterStr,e);
			}

		}
		return  null;

	}
	
	
	/**
	 * Builds the item filter for the two tree lists from the cell key prefix. Both period dates
	 * must be Date values in customParams, else KDBizException. Keys matching no branch return
	 * null.
	 */
	private static QFilter appendQfiler(String type, String minCompany, Map<String, Object> customParams) {
		QFilter q1 = null;
		// 选择项目参考 实现逻辑
		Date skssqq = (Date) customParams.get("skssqq");
		Date skssqz = (Date) customParams.get("skssqz");
		if (skssqq == null || skssqz == null) {
			throw new KDBizException(ResManager.loadKDString("所属税期不能为空", "TaxDeclarePluginService_8", "taxc-bdtaxr"));
		}
		// An item qualifies when it starts on or before the period start and ends on or after the
		// period end or has no end, so it covers the whole period.
		QFilter dateFilter = new QFilter("start", "<=", skssqq)
				.and(new QFilter("end", ">=", skssqz).or(new QFilter("end", "is null", null)));
		// 2-3-2 境内所得（预缴那边的）
		if (type.startsWith("tccit_qysds_ext_dyn#") && type.endsWith("#item")) {
			// Keys like "tccit_qysds_ext_dyn#<row>#item" select items whose long number contains
			// one of three codes, limited to the period and the template qysdsyj.
			q1 = new QFilter("longnumber", "like", "%YJ-JJSR2021%").or(new QFilter("longnumber", "like", "%YJ-MSSR2021%"))
					.or(new QFilter("longnumber", "like", "%YJ-JJKC2021%")).and(dateFilter)
					.and(new QFilter("template", "=", "qysdsyj"));
			// 2-3-3 减免所得
		} else if (type.startsWith("tccit_qysds_ext_dyn2#") && type.endsWith("#item")) {
			q1 = new QFilter("number", "=", "YJ-SDJM2021").or(new QFilter("number", "like", "SD%")).and(dateFilter);
			// 2-3-4 境内所得（减免那边的）
		} else if (type.startsWith("tccit_qysds_ext_dyn3#") && type.endsWith("#item")) {
			// minCompany "0" and "1" pick different item sets; any other value, including null,
			// gets the filter 1!=1, which matches nothing, plus a needTips flag in customParams.
			if ("0".equals(minCompany)) {
				q1 = new QFilter("longnumber", "like", "YJ-JMSE2021").or(new QFilter("longnumber", "like", "YJ-JMSE2021.%"))
						.and(new QFilter("number", "not in", new String[] { "JMSE00306A", "JMSE00307A","JMSE00604","JMSE00100" }))
						.and(dateFilter);
			} else if ("1".equals(minCompany)) {
				q1 = new QFilter("number", "=", "JMSE00100").and(dateFilter);
			} else {
				q1 = QFilter.of("1!=1");
				customParams.put("needTips", "true");
			}
			// 3-2-1
			String rjjcdlqyyhzc = (String) customParams.get("rjjcdlqyyhzc");
			if (StringUtil.isBlank(rjjcdlqyyhzc)) {
				// 双软双高减免（一）+ 双软产品减免所得益税（二） +
				// 双软免征增值税（三）+ 对动漫软件产品增值税即征即退（四）
				q1.and(new QFilter("number", "not in", new String[] { "JMSE00301B", "JMSE00302B", "JMSE00303B", "JMSE00304B",
						"JMSE00305B", "JMSE00306B", "JMSE00307B",
						"JMSE00308B", "JMSE00309B", "JMSE00310B", "JMSE00301A", "JMSE00302A",
						"JMSE00303A", "JMSE00304A", "JMSE00305A", "JMSE00308A", "JMSE00309A" }));

			} else if ("1".equals(rjjcdlqyyhzc)) {
				// 对动漫软件产品增值税即征即退（四）
				q1.and(new QFilter("number", "not in", new String[] {"JMSE00301A", "JMSE00302A", "JMSE00303A", "JMSE00304A", "JMSE00305A", "JMSE00308A", "JMSE00309A" }));
			} else if ("2".equals(rjjcdlqyyhzc)) {
				// 过滤 双软双高减免（一）+ 双软产品减免所得益税（二） + 双软免征增值税（三）
				q1.and(new QFilter("number", "not in", new String[] { "JMSE00301B", "JMSE00302B", "JMSE00303B", "JMSE00304B",
						"JMSE00305B", "JMSE00306B", "JMSE00307B",
						"JMSE00308B", "JMSE00309B", "JMSE00310B" }));
			}

			// 1-5-2 境内所得
		} else if (type.startsWith("tccit_qysds_a201020_dyn1")) {
			// The a201020 prefixes match without the "#item" suffix check and without the period
			// filter.
			q1 = new QFilter("longnumber", "=", "acce").or(new QFilter("longnumber", "like", "%acce.10%"));
			// 1-5-3 减免所得
		} else if (type.startsWith("tccit_qysds_a201020_dyn2")) {
			q1 = new QFilter("longnumber", "=", "acce").or(new QFilter("longnumber", "like", "%acce.20%"))
					.and(new QFilter("number", "!=", "JSZJ1020"));
		}
		return q1;
	}

	/**
	 * Adds entity- and template-specific filters to the list and tree filter parameters. The
	 * request JSON comes from customParams "declareRequest", falling back to "declareRequestData",
	 * and must hold templateType, skssqq, skssqz and orgId, since each is read with toString. The
	 * declare date is businessMap.declaredate when present, else now.
	 */
	private static void setFilter(String cellId, String entityId, ListFilterParameter listFilterParameter,
			TreeFilterParameter treeFilterParameter, Map<String, Object> customParams, boolean isDefaultFilter,
			QFilter treefilter,QFilter listfilter) {
		if(null == customParams){
			throw new IllegalArgumentException("Illegal parameters!!!");
		}
		String declareRequest = (String) customParams.getOrDefault("declareRequest", "");
		if(StringUtil.isBlank(declareRequest)){
			declareRequest = (String) customParams.getOrDefault("declareRequestData", "");
		}
		JSONObject obj = JSONObject.parseObject(declareRequest);
		String templatetype = obj.get("templateType").toString();
		String startDate = obj.get("skssqq").toString();
		String endDate = obj.get("skssqz").toString();
		String orgid = obj.get("orgId").toString();
		Date declaredate = Optional.ofNullable((JSONObject) obj.get("businessMap")).map(s -> s.getDate("declaredate"))
				.orElseGet(() -> new Date());
		String taxlimit = customParams.get("taxlimit") == null ? "" : customParams.get("taxlimit").toString();
		// For fjsf and any template type containing "zzs", the three surtax cell keys (underscore
		// or "#" form) replace the template type: row 1 gives cswhjss, row 2 jyffj, row 3 dfjyffj.
		// The replaced type drives the TaxDeductionConstant lookup below.
		if ("fjsf".equals(templatetype)
				|| StringUtils.isNotEmpty(templatetype) && templatetype.contains("zzs")) {
			if ("tcvat_sb_fjsf_1_jmxzdm".equals(cellId) || "tcvat_sb_fjsf#1#jmxzdm".equals(cellId)) {
				templatetype = "cswhjss";
			}
			if ("tcvat_sb_fjsf_2_jmxzdm".equals(cellId) || "tcvat_sb_fjsf#2#jmxzdm".equals(cellId)
					|| "tcvat_sb_fjsf#2#sdqyjmxzdm".equals(cellId)) {
				templatetype = "jyffj";
			}
			if ("tcvat_sb_fjsf_3_jmxzdm".equals(cellId) || "tcvat_sb_fjsf#3#jmxzdm".equals(cellId)
					|| "tcvat_sb_fjsf#3#sdqyjmxzdm".equals(cellId)) {
				templatetype = "dfjyffj";
			}
		}
		if ("QTSF_FSSTYSBB".equalsIgnoreCase(templatetype) || "QTSF_TYSBB".equalsIgnoreCase(templatetype)) {
			// The check date is one month before the declare date, e.g. a declare date in March is
			// checked against a date in February; items must be valid on that date and belong to
			// the tax category named by currentZsxm.
			Date lastDeclareMonth = DateUtils.addMonth(declaredate, -1);
			String currentZsxm = (String) customParams.get("currentZsxm");
			//某一税种过滤
			QFilter q1 = new QFilter("taxcategory.name", "in", currentZsxm);
			//上一报税日期是否在有效期内
			QFilter q2 = new QFilter("startdate", "<=", lastDeclareMonth)
					.and(new QFilter("enddate", ">=", lastDeclareMonth).or(new QFilter("enddate", "is null", null)));
			listFilterParameter.getQFilters().add(q1);
			listFilterParameter.getQFilters().add(q2);
		}
		// 优惠目录的多种带出方式，过滤出符合类别的数据
		if ("tpo_taxdeduction".equals(entityId) && null != TaxDeductionConstant.getMap().get(templatetype)) {
			// Deduction catalog items are limited to the category mapped from the template type;
			// types without a mapping add no category filter.
			QFilter cateGoryFilter = new QFilter("taxcategory", "=", TaxDeductionConstant.getMap().get(templatetype));
			listFilterParameter.getQFilters().add(cateGoryFilter);
		}
		if ("tpo_taxdeduction".equals(entityId) && "xfsjfj".equals(templatetype)) {
			// For xfsjfj the deduction items must cover the whole period; dates here go through
			// stringToDate2, elsewhere through stringToDate.
			QFilter dateFilter = new QFilter("startdate", "<=", DateUtils.stringToDate2(startDate))
					.and(new QFilter("enddate", ">=", DateUtils.stringToDate2(endDate))
							.or(new QFilter("enddate", "is null", null)));
			listFilterParameter.getQFilters().add(dateFilter);
		}
		// 非独立交换情况汇总表
		if ("tcnfep_fdyqkjhzxsbqk#1#xstddy".equals(cellId)) {
			// 政策依据包含税收协定
			QFilter qFilter = new QFilter("policycaluse", "like", ResManager.loadKDString("%税收协定%", "TaxDeclarePluginService_9", "taxc-bdtaxr"));
			// Limits this cell's choices to policies whose clause text matches the localized
			// like-pattern.
			listFilterParameter.getQFilters().add(qFilter);
		}
		if ("tcnfep_fdyqkjhzxsbqk#1#xsgnssyh".equals(cellId)) {
			QFilter qFilter = new QFilter("taxcategory.number", "=", "003");
			listFilterParameter.getQFilters().add(qFilter);
		}
		// 科技成果转化
		if ("tpo_ictm_bizdef_entry".equals(entityId)) {
			// Validity here is checked against the current time, not against the declaration
			// period.
			QFilter qFilter = new QFilter("validfrom", "<=", new Date())
					.and(new QFilter("expired", ">=", new Date()).or(new QFilter("expired", "is null", null)));
			listFilterParameter.getQFilters().add(qFilter);
		}
		// 企业所得税事项库
		if ("tpo_tccit_bizdef_entry".equals(entityId)) {
			QFilter periodFilter = new QFilter("validfrom", "<=", DateUtils.stringToDate(startDate)).and(
					new QFilter("expired", ">=", DateUtils.stringToDate(endDate)).or("expired", "is null", null));
			listFilterParameter.getQFilters().add(periodFilter);
		}
		// 农产品开票企业：过滤符合所属期范围、本组织且启用的数据
		if ("ncpdg_import".equals(templatetype) && "tcvat_ncp_declare_name".equals(entityId)) {
			QFilter periodFilter = new QFilter("startdate", "<=", DateUtils.stringToDate(startDate))
					.and(new QFilter("enddate", ">=", DateUtils.stringToDate(endDate)).or("enddate", "is null", null));
			// Also restricts to the request's org and enabled rows; the org id string must parse
			// as a long.
			periodFilter.and("orgid", "=", orgid!=null?Long.parseLong(orgid):0L);
			periodFilter.and("enable", "=", "1");
			listFilterParameter.getQFilters().add(periodFilter);
		}

		// 小规模纳税人
		if ("zzsxgmnsr".equals(templatetype)) {
			// For zzsxgmnsr, item 01045308 is hidden unless the period's sales excluding tax
			// exceed a maintained threshold. Sales come from row 25 of the current-payment table
			// for the start month ("yyyy-MM" cut from skssqq), the org and the month or quarter
			// deadline chosen by taxlimit.
			QFilter dateFilter = new QFilter("entryentity.startDate","<=",DateUtils.stringToDate(startDate))
					.and(new QFilter("entryentity.endDate",">=",DateUtils.stringToDate(endDate)).or("entryentity.endDate","is null",null));
			// 所属期年月
			QFilter taxPeriodFilter = new QFilter("taxperiod","=",startDate!=null?startDate.substring(0,7):"");
			// 月申报/季度申报
			QFilter deadlineFilter = new QFilter("deadline","=","season".equals(taxlimit)?"ajsb":"aysb");
			QFilter orgFilter = new QFilter("org","=",orgid!=null?Long.parseLong(orgid):0L);
			QFilter ewblxhFilter = new QFilter("ewblxh", "=","25");
			DynamicObject payment = QueryServiceHelper.queryOne("tcvat_xgm_current_payment",
					"salesexcludtax", new QFilter[]{taxPeriodFilter,deadlineFilter,orgFilter,ewblxhFilter});
			// No payment row counts as zero sales.
			BigDecimal salesexcludtax = payment!=null? payment.getBigDecimal("salesexcludtax"):BigDecimal.ZERO;
			//获取项目编号为Tax ThresholdQ-SS的阈值
			DynamicObject assistid = QueryServiceHelper.queryOne("tpo_tcvat_assist", "id", new QFilter[]{dateFilter,new QFilter("number", "=", "Tax ThresholdQ-SS")});
			// The threshold is fvalue1 of the first entry of the assist item numbered "Tax
			// ThresholdQ-SS" that is valid over the period; it must parse as a BigDecimal. Without
			// such an item the code is hidden in every case.
			if (assistid != null){
				DynamicObject assist = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(assistid.getLong("id")),EntityMetadataCache.getDataEntityType("tpo_tcvat_assist"));
				String value = ((DynamicObject) assist.getDynamicObjectCollection("entryentity").get(0)).getString("fvalue1");
				// Example: sales of 300000 against a threshold of 300000 compare as 0, so the item
				// is hidden; 300001 compares as 1 and keeps it.
				int result = salesexcludtax.compareTo(new BigDecimal(value));
				//未超过阈值时，不带出01045308
				if (result<=0){
					listFilterParameter.getQFilters().add(new QFilter("number", "!=", "01045308"));
				}
			}else{
				//如果没维护阈值，不需要带出01045308
				listFilterParameter.getQFilters().add(new QFilter("number", "!=", "01045308"));
			}
		}


		// 默认状态过滤数据
		if (isDefaultFilter) {
			// A blank object of the entity is created only to read its property set; the period
			// and status C filters apply only when startDate, endDate and status all exist.
			DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(entityId)
					.getDynamicObjectType().getProperties();
			if (properties.containsKey("startDate") && properties.containsKey("endDate")
					&& properties.containsKey("status")) {
				QFilter periodFilter = new QFilter("startDate", "<=", DateUtils.stringToDate(startDate)).and(
						new QFilter("endDate", ">=", DateUtils.stringToDate(endDate)).or("endDate", "is null", null));
				listFilterParameter.getQFilters().add(periodFilter);
				listFilterParameter.getQFilters().add(new QFilter("status", "=", "C"));
			}
		}
		// Filters from the JSON configuration are added last; a tree filter is dropped when there
		// is no tree filter parameter.
		if (listfilter != null){
			listFilterParameter.getQFilters().add(listfilter);
		}
		if (treefilter != null && treeFilterParameter != null){
			treeFilterParameter.getQFilters().add(treefilter);

		}
	}

	/**
	 * Treats a string as a present value when it is non-blank and not numerically zero: "0.00"
	 * gives false, "12" gives true. Text that is not a number, e.g. "abc", counts as present after
	 * an error log.
	 */
	public static boolean StringValueExist(String str) {
		if (StringUtil.isBlank(str)) {
			return false;
		}
		try {
			BigDecimal value = new BigDecimal(str);
			if (value.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			LOGGER.error("Number Format Error!");
			return true;
		}
	}

	/**
	 * Resolves the form for a risk run result. The id must parse as a long, else
	 * NumberFormatException; an unknown id returns null. Risk type "1" opens the number form, "2"
	 * the sample form, any other value the verify form, each in a new main tab with the id as
	 * resultid.
	 */
	public static FormShowParameter jumpToTctrcRiskParam(String tctrcResultId) {
		QFilter qFilter = new QFilter("id", "=", Long.parseLong(tctrcResultId));
		DynamicObject result = QueryServiceHelper.queryOne("tctrc_risk_run_result", "risk.risktype",
				new QFilter[] { qFilter });
		if (result == null) {
			return null;
		}
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<String, Object>(4);
		String risktype = result.getString("risk.risktype");
		if ("1".equals(risktype)) {
			param.setFormId("tctrc_risk_result_number");
		} else if ("2".equals(risktype)) {
			param.setFormId("tctrc_risk_result_sample");
		} else {
			param.setFormId("tctrc_risk_result_verify");
		}
		customParams.put("resultid", Long.parseLong(tctrcResultId));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}

	/**
	 * Builds the left tree of declaration tables of type sbb, ordered by their order field, and
	 * returns null when none exist. Nodes are filtered by show(), linked by parent id, and the
	 * result holds treeData plus, when selectNode is given, selected.
	 */
	public static Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom) {

		QFilter qFilter = new QFilter("type", "=", "sbb");
		DynamicObjectCollection dcs = QueryServiceHelper.query("tpo_qysds_types",
				"id,name,title,number,parent", new QFilter[] { qFilter }, "order");
		if (dcs == null || dcs.isEmpty()) {
			return null;
		}
		String skssqq = requestModel.getSkssqq();
		String skssqz = requestModel.getSkssqz();
		Long orgId = requestModel.getOrgId();
		// 查询已业务确认的申报表
		List<String> declareidList = new ArrayList<>();
		// 如果表格有数据 进行过滤
		DynamicObject draft = StatusUtils.queryOne("draft_qysdsnb", orgId.toString(), skssqq, skssqz, "nssb");
		// Confirmed declaration ids are collected only when a draft for this org and period
		// exists; a policy confirmation counts when its start date falls inside the period.
		// Without a draft the list stays empty, which makes show() pass every node.
		if (draft != null) {
			QFilter orgFilter = new QFilter("orgid", "=", orgId);
			QFilter startFilter = new QFilter("startdate", ">=", DateUtils.stringToDate(skssqq));
			QFilter endFilter = new QFilter("startdate", "<=", DateUtils.stringToDate(skssqz));
			DynamicObjectCollection policyList = QueryServiceHelper.query("tccit_policy_confirm",
					"id,status,entryentity.declareid as declareid", new QFilter[] { orgFilter, startFilter, endFilter });
			for (DynamicObject obj : policyList) {
				declareidList.add(obj.getString("declareid"));
			}
		}
		// 记录优惠界面申请卡片关联申报主表 卡片被选中才显示 才能看到企业所得税年度纳税申报表填报表
		DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgId);

		// Whether the org's aptitude card rows apply to the period decides if node A107041 is
		// shown regardless of confirmations.
		Boolean showCard = ApitudeService.show(apitudeEntryEntity, DateUtils.stringToDate(skssqq),
				DateUtils.stringToDate(skssqz));

		// 默认选择填报表
		String selectNumber = ResManager.loadKDString("企业所得税年度纳税申报表填报表", "TaxDeclarePluginService_10", "taxc-bdtaxr");
		// The default selection is a localized table name, not a node number; it is replaced only
		// when a shown node's number equals selectNode ignoring case, and then the node's own
		// number is stored.
		List<TreeNode> nodeList = new ArrayList<>();
		for (DynamicObject obj : dcs) {
			TreeNode leftRoot = new TreeNode();
			String id = obj.getString("id");
			String number = obj.getString("number");
			if (!show(sourceFrom, declareidList, id, number, showCard)) {
				continue;
			}
			if (selectNode != null && selectNode.equalsIgnoreCase(number)) {
				selectNumber = number;
			}
			String name = obj.getString("name");
			// Nodes without a name fall back to their title.
			if (StringUtils.isEmpty(name)) {
				name = obj.getString("title");
			}
			String parentid = obj.getString("parent");
			leftRoot.setId(id);
			leftRoot.setText(name);
			leftRoot.setType(number);
			leftRoot.setParentid(parentid);
			nodeList.add(leftRoot);
		}

		List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("treeData", treeNodes);
		// selected is added for any non-empty selectNode, even when no node matched it.
		if (StringUtils.isNotEmpty(selectNode)) {
			data.put("selected", selectNumber);
		}
		return data;
	}

	/**
	 * Decides node visibility in this order: A107041 when showCard is true; every node when
	 * sourceFrom is "2" or there are no confirmed ids; otherwise only confirmed ids and the two
	 * white-listed numbers. Example: sourceFrom "1", confirmed ["5"], node id "7" with number
	 * "A100000" is hidden. showCard must not be null.
	 */
	static Boolean show(String sourceFrom, List<String> declareidList, String id, String number, Boolean showCard) {
		List<String> whiteList = Lists.newArrayList(TAB_NUMBER, TAB_NUMBER_ORIGIN);
		Boolean notSelect = StringUtils.equals(sourceFrom, "2") || declareidList.size() == 0;
		if (showCard && "A107041".equals(number)) {
			return Boolean.TRUE;
		}
		if (notSelect) {
			return Boolean.TRUE;
		}
		if (declareidList.contains(id) || whiteList.contains(number)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Any Throwable from the template lookup is logged and yields null, so callers get the same
	 * null for no template and for a failed lookup.
	 */
	public static Long getTemplateId(DeclareRequestModel requestModel) {
		Long templateId = null;
		try {
			DynamicObject template = TemplateUtils.getTemplateObjectByConfig(requestModel);
			if (template != null) {
				templateId = template.getLong("id");
			}
		} catch (Throwable e) {
			LOGGER.error("TemplateServiceImpl-getTemplateId-error", e);
		}
		return templateId;
	}

	/**
	 * Returns one new long id from the database id generator for the given entity, or for
	 * tpo_declare_main_tsd when the name is blank.
	 */
	public static Long generateSBBId(String entityName) {
		if (StringUtils.isNotBlank(entityName)) {
			return DBServiceHelper.genLongIds(entityName, 1)[0];
		}
		return DBServiceHelper.genLongIds("tpo_declare_main_tsd", 1)[0];
	}

	/**
	 * Collects into variableKeys every formula key reachable from key through classformula,
	 * depth-first. variableKeys doubles as the visited set, so cycles end. Example: A→{B}, B→{C,
	 * A}, C→none gives {B, C, A}; A is added because B refers back to it. The self entry of each
	 * visited key is removed from classformula itself.
	 */
	public static void calValues(Map<String, Map<String, String>> classformula, Map<String, FormulaVo> formulas,
			String key, Map<String, String> variableKeys) {
		Map<String, String> calFormula = classformula.get(key);
		if (null != calFormula && calFormula.get(key) != null) {
			calFormula.remove(key);// 去掉自身变量
		}

		// 统计公式下所有的变量
		if (null != calFormula && calFormula.size() > 0) {
			for (String k : calFormula.keySet()) {
				FormulaVo f = formulas.get(k);
				// Recursion follows the FormulaVo's formulaKey, not the map key k; keys without a
				// FormulaVo are skipped.
				if (null != f && !variableKeys.containsKey(f.getFormulaKey())) {// 不存在，加入到结果集
					variableKeys.put(f.getFormulaKey(), f.getFormulaKey());
					// 继续查找变量本身还有没有其他的变量，递归
					calValues(classformula, formulas, f.getFormulaKey(), variableKeys);
				}
			}
		}
	}

	/**
	 * Same null-on-failure behaviour as getTemplateId, for the zero-declaration template.
	 */
	public static Long getZeroTemplateId(String templateType, String orgId, Date startDate, Date endDate) {
		Long templateId = null;
		try {
			DynamicObject template = TemplateUtils.getZeroDeclareTemplate(templateType, orgId, startDate, endDate);
			if (template != null) {
				templateId = template.getLong("id");
			}
		} catch (Throwable e) {
			LOGGER.error("TemplateServiceImpl-getTemplateId-error", e);
		}
		return templateId;
	}

	/**
	 * 获取申报模板信息对象
	 * 
	 * @param requestModel 申报请求参数
	 * @param isZeroDeclare 是否零申报
	 * @return 模板信息对象
	 */
	public static TemplateVo getTemplateVo(DeclareRequestModel requestModel, Boolean isZeroDeclare) {
		// Loads the configured template, or the zero-declaration one when isZeroDeclare is true,
		// and parses its content_tag into sheets. Returns null when no template is found or any
		// step throws; a null isZeroDeclare also ends here, because the unboxing happens inside
		// the try.
		TemplateVo templateVo = null;
		try {
			DynamicObject template = !isZeroDeclare ? TemplateUtils.getTemplateObjectByConfig(requestModel)
					: TemplateUtils.getZeroDeclareTemplate(requestModel.getTemplateType(),
							String.valueOf(requestModel.getOrgId()),
							DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"),
							DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd"));
			if (template != null) {
				Long templateId = template.getLong("id");
				String templateNumber = template.getString("number");
				String templateContent = template.getString("content_tag");
				// 摸板信息对象组装
				templateVo = new TemplateVo();
				templateVo.setTemplateId(templateId);
				templateVo.setTemplateNumber(templateNumber);
				List<Sheet> sheets = SpreadUtils.getSheets(templateContent, null);
				templateVo.setTemplate(sheets);
			}
		} catch (Throwable e) {
			LOGGER.error("TemplateServiceImpl-getTemplateId-error", e);
		}
		return templateVo;
	}

	/**
	 * 获取申报模板信息对象
	 * 
	 * @param templateId 摸板主键id
	 * @return 模板信息对象
	 */
	public static TemplateVo getTemplateVo(Long templateId) {
		// Same assembly as the request-based overload, looked up by id; the given id is stored as
		// is.
		TemplateVo templateVo = null;
		try {
			DynamicObject template = TemplateUtils.getTemplateDynamicObjectById(templateId);
			if (template != null) {
				String templateNumber = template.getString("number");
				String templateContent = template.getString("content_tag");
				// 摸板信息对象组装
				templateVo = new TemplateVo();
				templateVo.setTemplateId(templateId);
				templateVo.setTemplateNumber(templateNumber);
				List<Sheet> sheets = SpreadUtils.getSheets(templateContent, null);
				templateVo.setTemplate(sheets);
			}
		} catch (Throwable e) {
			LOGGER.error("TemplateServiceImpl-getTemplateId-error", e);
		}
		return templateVo;
	}

	/**
	 * Builds a field-type entry for every row value of every entity named by the keys of listTab;
	 * only the keys are read. Example: entity "t1" with row items "1","2" and fields id, ewblxh,
	 * amt gives "t1#1#amt" and "t1#2#amt", both mapped to the amt field. Entities without an
	 * ewblxh combo add nothing.
	 */
	public static Map<String, EntityField> getAllFieldTypeToShow(Map<String, String> listTab) {
		// 申报基础单据配置为空，不需要处理
		if (CollectionUtils.isEmpty(listTab)) {
			return new HashMap<>(0);
		}
		long l = System.currentTimeMillis();
		Map<String, EntityField> map = new HashMap<>();
		for (Map.Entry<String, String> entry : listTab.entrySet()) {
			EntityInfo entityInfo = MetadataUtil.getEntityById(entry.getKey());
			List<ValueMapItem> ewblxhItems = null;
			for (EntityField entityField : entityInfo.getFieldList()) {
				if (EWBLXH.equals(entityField.getFieldId())) {
					ewblxhItems = entityField.getComboItems();
					break;
				}
			}
			if (ewblxhItems != null) {
				for (ValueMapItem item : ewblxhItems) {
					for (EntityField entityField : entityInfo.getFieldList()) {
						if (BASE_FIELD_LAST.contains(entityField.getFieldId())) {
							continue;
						}
						String key = entityInfo.getEntityId() + SPLIT_STRING + item.getValue() + SPLIT_STRING
								+ entityField.getFieldId();
						map.put(key, entityField);
					}
				}
			}
		}
		long l1 = System.currentTimeMillis();
		LOGGER.info("getAllFieldTypeToShow cost:{}ms", l1 - l);
		return map;
	}

	/**
	 * 将各表行类型map扩展到每行
	 * 
	 * @param listTab    申报基础单据配置
	 * @param dynRowList 动态行参数
	 * @return 各个单据每个字段类型
	 */
	public static Map<String, EntityField> getFieldsTypeByDynRowMap(Map<String, String> listTab,
			List<DynamicRowModel> dynRowList) {
		// Static template keys first, then the dynamic row copies added by
		// expanFieldsTypeByDynRow.
		Map<String, EntityField> metaTypeMap = getAllFieldTypeToShow(listTab);
		return expanFieldsTypeByDynRow(metaTypeMap, dynRowList);
	}

	/**
	 * 将各表行类型map扩展到每行
	 * 
	 * @param metaTypeMap 各个单据每个字段类型
	 * @param dynRowList  动态行参数
	 * @return 各个单据每个字段类型
	 */
	public static Map<String, EntityField> expanFieldsTypeByDynRow(Map<String, EntityField> metaTypeMap,
			List<DynamicRowModel> dynRowList) {
		// Copies each field type to the extra rows of its dynamic row group, writing into
		// metaTypeMap and returning it. For a group starting at row 10 with 3 rows, a matched key
		// gets copies for row indexes 11 and 12 via DynamicRowService.getNewKey; the first row
		// keeps the original key. Groups with one row add nothing.
		if (CollectionUtils.isEmpty(dynRowList)) {
			return metaTypeMap;
		}
		// 扩展动态字段属性
		Integer totalSize = dynRowList.stream().filter(a -> a != null && a.getRowList() != null)
				.map(a -> a.getRowList().size()).reduce(0, (a, b) -> a + b);
		long l = System.currentTimeMillis();
		// New keys are collected separately and merged after the loop because metaTypeMap is being
		// iterated.
		Map<String, EntityField> addedMetaTypeMap = new HashMap<>(totalSize * 8 * 4 / 3);
		for (Map.Entry entry : metaTypeMap.entrySet()) {
			String key = entry.getKey().toString();
			DynamicRowModel dyn = DynamicRowService.matchDyn(dynRowList, key);
			if (dyn != null && dyn.getRowList() != null && dyn.getRowList().size() > 1) {
				for (int i = 1; i < dyn.getRowList().size(); i++) {
					long rowIndex = dyn.getStartRow() + i;
					String newKey = DynamicRowService.getNewKey(key, rowIndex);
					addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
				}
			}
		}
		if (!CollectionUtils.isEmpty(addedMetaTypeMap)) {
			metaTypeMap.putAll(addedMetaTypeMap);
		}
		long l1 = System.currentTimeMillis();
		LOGGER.info("expanFieldsTypeByDynRow cost:{}ms", l1 - l);
		return metaTypeMap;
	}

	/**
	 * 移除无效参数
	 * 
	 * @param metaMap      元数据映射
	 * @param dynRowList   动态行参数
	 * @param declareService 申报接口
	 * @param calMap       数据
	 */
	public static void removeInvalidKey(Map<String, String> metaMap, List<DynamicRowModel> dynRowList,
			DeclareService declareService, Map<String, String> calMap) {
		// Removes, through the iterator so removal during the walk is allowed, every key that is
		// empty, has no "#", belongs to no table accepted by checkTable, or is marked for deletion
		// by isDelKey.
		Iterator<String> it = calMap.keySet().iterator();
		while (it.hasNext()) {
			String t = it.next();
			if (StringUtil.isEmpty(t) || !t.contains("#") || !declareService.checkTable(metaMap, t)
					|| declareService.isDelKey(dynRowList, t)) {
				it.remove();
			}
		}
	}

	/**
	 * 获取计算的sheet
	 * @param templateVo 模板信息对象
	 * @param calcRangeVo 计算范围参数，含需要计算的sheet名称
	 * @return 计算的sheet的id集合
	 */
	public static List<String> getCalcSheetIds(TemplateVo templateVo, CalcRangeVo calcRangeVo) {
		// Translates sheet names to sheet ids through the template's id-to-name map. Names not in
		// the template are dropped and the result keeps the order of calcSheetNames; when two
		// sheets share a name, the one met later in the map wins.
		List<String> calcSheetNames = calcRangeVo.getCalcSheetNames();
		if (CollectionUtils.isEmpty(calcSheetNames)) {
			return Collections.emptyList();
		}
		Map<String, String> sheetNameIdsMap = new HashMap<>(10);
		for(Map.Entry<String, String> entry : templateVo.getSheetIdNames().entrySet()) {
			sheetNameIdsMap.put(entry.getValue(), entry.getKey());
		}
		return calcSheetNames.stream().filter(sheetNameIdsMap::containsKey).map(v->sheetNameIdsMap.get(v)).collect(Collectors.toList());
	}

	/**
	 * 按照计算范围参数-准备数据
	 * @param requestModel 申报请求参数
	 * @param responseModel 申报响应参数
	 * @param currentMap 当前页面参数
	 * @param templateVo 模板信息对象
	 * @param calcRangeVo 需要计算的sheet的id和cell集合
	 * @param pageCache 缓存信息
	 */
	public static void prepareDataByCalc(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap,
			TemplateVo templateVo, CalcRangeVo calcRangeVo, IPageCache pageCache) {
		// 需要计算的sheet
		List<String> calcSheetIds = getCalcSheetIds(templateVo, calcRangeVo);
		// 需要忽略的动态行
		Set<String> ignoreDynRowNos = new HashSet<>(100);
		// 需要忽略的cell
		Set<String> ignoreCells = new HashSet<>(100);
		// 需要忽略的动态行累计增加的cell
		Set<String> ignoreDynRowCells = new HashSet<>(100);
		// When a range is given, every template cell outside both the chosen sheets and chosen
		// cells is ignored, and a dynamic row cell outside the range also marks its whole group as
		// ignored. With no range nothing is ignored at this step.
		if (!CollectionUtils.isEmpty(calcSheetIds) || !CollectionUtils.isEmpty(calcRangeVo.getCalcCells())) {
			if (templateVo.getTemplate() != null) {
				templateVo.getTemplate().stream().flatMap(v -> v.getRowList().stream()).flatMap(Collection::stream)
						.forEach(cell -> {
					String key1 = cell.getCellKey();
					if (StringUtil.isNotEmpty(key1) && !isCalcCell(cell, calcSheetIds, calcRangeVo.getCalcCells())) {
						ignoreCells.add(key1);
					}
				});
			}
			if (templateVo.getDynamicRow() != null) {
				templateVo.getDynamicRow().values().stream().flatMap(Collection::stream).flatMap(Collection::stream).forEach(cell -> {
					String key1 = cell.getCellKey();
					if (StringUtil.isNotEmpty(key1) && !isCalcCell(cell, calcSheetIds, calcRangeVo.getCalcCells())) {
						ignoreDynRowNos.add(cell.getDynRowNo());
						ignoreCells.add(key1);
					}
				});
			}
		}
		// Groups the caller names as ignored contribute all of their template cell keys, and their
		// group numbers join the ignored set.
		if (!CollectionUtils.isEmpty(calcRangeVo.getIgnoreDynRowNos()) && templateVo.getDynamicRow() != null) {
			templateVo.getDynamicRow().values().stream().flatMap(Collection::stream).flatMap(Collection::stream).forEach(cell -> {
				String key1 = cell.getCellKey();
				if (StringUtil.isNotEmpty(key1) && calcRangeVo.getIgnoreDynRowNos().contains(cell.getDynRowNo())) {
					ignoreDynRowCells.add(key1);
				}
			});
			ignoreDynRowNos.addAll(calcRangeVo.getIgnoreDynRowNos());
		}
		if (!CollectionUtils.isEmpty(calcRangeVo.getIgnoreCells())) {
			ignoreCells.addAll(calcRangeVo.getIgnoreCells());
		}
		if (!CollectionUtils.isEmpty(ignoreDynRowCells)) {
			ignoreCells.addAll(ignoreDynRowCells);
		}
		// 需要忽略的cell的前端出入数据
		Map<String, String> preData = new HashMap<>(100);
		// The page values of ignored cells are handed to the request as preData; cells with no
		// page value are left out, and preData is set only when something is ignored.
		if (!ObjectUtils.isEmpty(ignoreCells)) {
			for (String key : ignoreCells) {
				String value = currentMap.get(key);
				if (value != null) {
					preData.put(key, value);
				}
			}
			requestModel.setPreData(preData);
		}

		// Dynamic row groups are rebuilt from the saved rows, with ignored groups keeping their
		// page rows; see getDynamicRowListByCalc.
		if (!ObjectUtils.isEmpty(responseModel.getDynRowList())) {
			List<DynamicRowModel> dynRowList = getDynamicRowListByCalc(requestModel, currentMap, responseModel.getDynRowList(), ignoreDynRowNos);
			responseModel.setDynRowList(dynRowList);
		}
		// 只按照计算-不计算取数则需要处理对应的缓存数据   updateCellEntityMap
		Map<String, String> ruleFetchData = (Map<String,String>)TreeUtils.getCache(pageCache,"updateCellEntityMap",Map.class);
		// The rule-fetch cache is cut down to the ignored cells it holds; when there is no cache
		// or nothing is ignored it is removed.
		if (ruleFetchData != null && !ObjectUtils.isEmpty(ignoreCells)) {
			Map<String, String> ruleFetchDataNew = new HashMap<>(10);
			for (String key : ignoreCells) {
				String value = ruleFetchData.get(key);
				if (value != null) {
					ruleFetchDataNew.put(key, ruleFetchData.get(key));
				}
			}
			TreeUtils.putCache(pageCache, "updateCellEntityMap", ruleFetchDataNew);
		} else{
			//否则移除该缓存
			TreeUtils.removeCache(pageCache,"updateCellEntityMap");
		}
	}

	/**
	 * 判断cell是否是所选计算sheet内的
	 * @param cell cell信息
	 * @param calcSheetIds 需要计算的sheet的id
	 * @param calcCells cell集合
	 * @return 是否属于calcCells或者calcSheetIds
	 */
	private static boolean isCalcCell(Cell cell, List<String> calcSheetIds, List<String> calcCells) {
		// A cell counts when its sheet is among the chosen sheets or its key among the chosen
		// cells; null or empty lists never match.
		if ((!CollectionUtils.isEmpty(calcSheetIds) && calcSheetIds.contains(cell.getSheetId()))
				|| (!CollectionUtils.isEmpty(calcCells) && calcCells.contains(cell.getCellKey()))) {
			return true;
		}
		return false;
	}

	/**
	 * 获取动态行model集合
	 * @param requestModel 申报请求参数
	 * @param currentMap 当前页面参数
	 * @param dynRowList 当前动态行参数集合
	 * @param ignoreDynRowNos 需要忽略的动态行
	 * @return 动态行model集合
	 */
	private static List<DynamicRowModel> getDynamicRowListByCalc(DeclareRequestModel requestModel, Map<String, String> currentMap, List<DynamicRowModel> dynRowList, Set<String> ignoreDynRowNos) {
		// With ignored groups, saved rows replace page rows for every group that is not ignored
		// and exists in the saved data. Ignored groups, and those without saved rows, keep the
		// page version; the row maps of ignored groups then take the current page values for keys
		// the page holds. Without ignored groups the saved list is returned as is.
		TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
		List<DynamicRowModel> dynRowListNew = null;
		if (!CollectionUtils.isEmpty(ignoreDynRowNos)) {
			List<DynamicRowModel> dbDynRowList = taxDeclareDataService.getDynRowList(requestModel);
			// Saved group numbers must be unique, since Collectors.toMap throws
			// IllegalStateException on a duplicate key.
			Map<String, DynamicRowModel> dbDynRowMap = dbDynRowList.stream().collect(Collectors.toMap(k -> k.getDynRowNo(), v -> v));
			dynRowListNew = dynRowList.stream().map(v -> (!ignoreDynRowNos.contains(v.getDynRowNo()) && (dbDynRowMap.get(v.getDynRowNo())) != null) ? dbDynRowMap.get(v.getDynRowNo()) : v).collect(Collectors.toList());
			// The writes go into the row maps of the passed-in models, so the caller's response
			// objects change too.
			dynRowListNew.stream().filter(v -> ignoreDynRowNos.contains(v.getDynRowNo()))
					.filter(v -> v.getRowList() != null)
					.flatMap(v -> v.getRowList().stream()).forEach(v -> {
						for (String key : v.keySet()) {
							if (currentMap.get(key) != null) {
								v.put(key, currentMap.get(key));
							}
						}
					});
		} else {
			dynRowListNew = taxDeclareDataService.getDynRowList(requestModel);
		}
		return dynRowListNew;
	}
}
