/*
 * Defines the hooks used when a declaration report spreadsheet is imported: checking its type and
 * cells, reading dynamic rows, finding row offsets, querying the existing bill and the taxpayer,
 * and filling the declare request. Most methods are defaults that do nothing, return an empty
 * collection, return success or return false, so an implementation overrides only what its
 * template needs. Cells are addressed by keys of the form element#area#row, as in TEMPLATE_ID_KEY.
 * A few defaults do real work, namely validExcelType, getOffsetsWithTemplate, queryReportExistsId,
 * checkSksqq, queryOrgInfo and setRequestModelParams.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 申报表导入
 *
 */
public interface DeclareReportImportService {
	/**
	 * 期望单元格的结构： xxxxx#页表名表标识；#区域号；#行号； 例如： A01001#0#0；上页表MAIN表0区域的第0行
	 */

	String TEMPLATE_ID_KEY = "TEMPLATE_ID#0#0";

	/**
	 * 动态行列表sheetName为null时表示不需要分sheet
	 * 
	 * @param sheetName
	 * @param rowdata
	 * @return
	 */
	default Map<String, String> getDynMapper(String sheetName, List<Map.Entry<String, EntityField>> rowdata,List<String> dynRowNoList) {
		// The default returns an empty mapper, which means no dynamic-row columns are mapped for
		// any sheet.
		return new HashMap<>(16);
	}

	default List<String> getDynRows(Map<String, String> mapper) {
		return new ArrayList<String>();
	}

	/**
	 * 根据sheet，导入的excel结果集，动态行开始行列表，获取动态行的开始行
	 * 
	 * @param sheetName
	 * @param excelDataMap
	 * @param dynRows
	 * @return
	 */
	default List<Map.Entry<String, String>> getDynStartRows(String sheetName, Map<String, String> excelDataMap, List<String> dynRows) {
		List<Map.Entry<String, String>> startRows = new ArrayList<>();
		return startRows;
	}

	/**
	 * 校验动态行(起始行标识rowIndex，：结束行)，必填行/前/后行为0，其他行数校验，返回校验结果
	 * 
	 * @param dynRowDatas
	 * @return
	 */
	default ValidDataResultVo checkDynData(Map<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>> dynRowDatas, String sheetName) {
		// By default every set of dynamic rows passes the check, with no minimum or required rows.
		return ValidDataResultVo.success();
	}

	/**
	 * 根据模板id，校验excel数据格式，返回校验结果
	 * 
	 * @param excelDataMap:key:
	 *            xxxxx#页表名表标识；#区域号；#行号； 例如： A01001#0#0；上页表MAIN表0区域的第0行
	 * @return
	 */
	default ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
		return ValidDataResultVo.success();
	}

	/**
	 * 根据结果集,校验必填字段是否填写
	 * 
	 * @param importDataVo
	 * @param resultMap
	 * @param template
	 * @return
	 */
	default ValidDataResultVo validResultMap(ImportDataVo importDataVo, Map<String, String> resultMap, DynamicObject template) {
		return ValidDataResultVo.success();
	}

	/**
	 * 获取excel数据实际行与平台数据行的偏移量
	 * 
	 * @param excelDataMap
	 * @return
	 */
	default Map<String, Integer> getOffsetsWithTemplate(Long templateId, Map<String, List<Map.Entry<String, EntityField>>> sheetsMaps, Map<String, String> excelDataMap,
			DynamicObject templateContent) {
		// Puts every field key from every sheet into the map with offset 0, so the spreadsheet
		// rows are taken to line up exactly with the template rows. A key that appears in two
		// sheets ends up as one entry.
		Map<String, Integer> offsets = new HashMap<>(32);
		sheetsMaps.entrySet().stream().forEach(s -> s.getValue().forEach(ss -> {
			Integer integer = offsets.put(ss.getKey(), 0);
		}));
		return offsets;
	}

	/**
	 * 校验excel数据的模板id是否与平台模板类型相同
	 * 
	 * @param excelDataMap
	 * @param templateContent
	 * @return
	 */
	default ValidDataResultVo validExcelType(Map<String, String> excelDataMap, DynamicObject templateContent) {
		// Passes only when the sheet's TEMPLATE_ID#0#0 cell holds exactly the template's id
		// string. For example, a template id "123" with the cell "123" passes, while a missing
		// cell gives null and falls through to the failure result.
		if (templateContent.getString("id").equals(excelDataMap.get(TEMPLATE_ID_KEY))) {
			return ValidDataResultVo.success();
		}
		return ValidDataResultVo.fail(ResManager.loadKDString("请确保引入的申报表和选择的模版类型一致。", "DeclareReportImportService_0", "taxc-bdtaxr", new Object[0]));
	}

	/**
	 * 构建单据编号
	 * 
	 * @param typeId
	 *            模板类型
	 * @return
	 */
	default String getBillNo(String typeId, String skssqz) {
		// The default bill number is just the template type id, and skssqz is ignored.
		return typeId;
	}

	/**
	 * 引入时查询已存在的申报表单据
	 *
	 * @return
	 */
	default DynamicObject queryReportExistsId(ImportDataVo vo) {
		// Looks up an existing bill by organisation, template type, period start and end dates and
		// tax limit, all taken from the import VO.
		return TemplateUtils.queryReportExistsId(vo.getOrgId(), vo.getTemplateTypeId(), vo.getStartDate(), vo.getEndDate(), vo.getTaxLimit());
	}

	/**
	 * 根据sheet获取基础资料的Function
	 * 
	 * @return
	 */
	default Supplier<Function<Map.Entry<String, String>, String>> getSupplier(String sheetName) {
		// Returns a supplier of an identity mapping, so by default the cell's raw string value is
		// used as-is and is not converted to a basedata id.
		return () -> s -> {
			return s.getValue();
		};
	}

	/**
	 * 引入数据初始处理
	 * 
	 * @param importDataVo
	 * @param resultMap
	 */
	default void initImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
	}
	/**
	 * 是否自定义解析动态行数据
	 * @return
	 */
	default boolean isHandleGetDynData() {
		// False pairs with the default getDynDatas, which returns an empty map. An implementation
		// that returns true is expected to supply its own parsing there.
		return false;
	}

	/**
	 * 根据模板id，导入的excel结果集,处理获取动态行数据的key(元素)，值(字符串)
	 *
	 * @param excelDataMap
	 * @param sheetName
	 * @return
	 */
	default Map<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>> getDynDatas(Map<String, String> excelDataMap, String sheetName){
		return  new HashMap<>(4);
	}
	/**
	 * 根据模板id，导入的excel结果集,获取动态行数据的key(元素)，值(字符串)包含行下标的行信息
	 *
	 * @param excelDataMap
	 * @param sheetName
	 * @return
	 */
	default List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap){
		return  new ArrayList<>(0);
	}
	/**
	 *
	 * @param requestModel 申报请求参数
	 * @param sheetNames 导入的sheet名称
	 */
	default void sendImportSheets(DeclareRequestModel requestModel, List<String> sheetNames) {
		
	};

	/**
	 * 税款所属期起日期
	 * 
	 * @param skssqq
	 * @return
	 */
	default boolean checkSksqq(Date skssqq) {

		// Returns true only when the date compares equal to the first date of its month as
		// computed by DateUtils. For example, a date on the 1st that DateUtils returns unchanged
		// gives compareTo 0 and true, while a date on the 15th gives false.
		Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(skssqq);

		if (skssqq.compareTo(firstDateOfMonth) != 0) {

			return false;

		}

		return true;

	}
	
	default TaxResult<DynamicObject> queryOrgInfo(ImportDataVo importDataVo) {

		TaxResult<DynamicObject> result = null;
		
		// The taxpayer identification number takes priority. The organisation number is used only
		// when that number is blank.
		if (StringUtil.isNotBlank(importDataVo.getNsrsbh())) {

			result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(importDataVo.getNsrsbh());
		} else {

			result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(importDataVo.getOrgNumber());

		}
		return result;

	}
	
	/**
	 * 获取基础资料id
	 * @param itemMap
	 * @param resultMap
	 * @param inputValue
	 * @param rKey
	 * @return
	 */
	default boolean queryImportBasedata(Map<String, String> itemMap, Map<String, String> resultMap, String inputValue, String rKey) {
		
		// The default resolves no basedata and leaves resultMap untouched.
		return false;
	}
	
	/**
	 * 校验开始与结束日期和引入时选择的一致
	 * @param orgid
	 * @param typeId
	 * @param templateId
	 * @param skssqq
	 * @param skssqz
	 * @return
	 */
	public default boolean validateDates(String orgid, String typeId, long templateId, Date skssqq, Date skssqz,Date fregistertime, Map<String, String> resultMap) {
		
		// The default reports a mismatch for every input.
		return false;
		
	}
	
	/**
	 * 获取语言信息
	 * @return
	 */
	public default String getLanguage() {
		
		return null;
		
	}
	
	/**
	 * 是否支持数据刷新,默认不支持
	 * @return
	 */
	public default boolean isSupportRefreshData() {
		
		return false;
		
	}
	
	/**
	 * 设置概要接口参数
	 * @param requestModel
	 * @param resultMap
	 * @param dynamicRows
	 */
	public default void setRequestModelParams( String templatetype ,DeclareRequestModel requestModel,Map<String, String> resultMap, List<DynamicRowModel> dynamicRows) {
		
		// The model id selects the declare table, and its main table name prefixes the result
		// keys. For a main table "T", the bill number is read from "T#taxtype", and this happens
		// for every template type.
		DeclareTable declareTable = MultiTableEnum.getDeclareTable(requestModel.getModelId());
		String mainTable = declareTable.getMainTable();
		String billNo = resultMap.get(mainTable + "#taxtype");
		requestModel.setBillNo(billNo);
		//境外、跨国设置业务入参
		if("Overseas_VAT".equals(templatetype)
			|| "Overseas_CIT".equals(templatetype)
			|| "USA_CIT".equals(templatetype) ) {
			String taxsystem = resultMap.get(mainTable + "#taxsystem");
			String taxtype = resultMap.get(mainTable + "#taxtype");
			String draftpurpose = resultMap.get(mainTable + "#draftpurpose");
			requestModel.setTaxationsys(ObjectUtils.toLong(taxsystem));
			// The extend params map is created only when it is missing, so the puts below do not
			// fail on null. An existing map is kept, and any "taxtype" or "draftpurpose" entries
			// already in it are overwritten.
			if(requestModel.getExtendParams()==null) {
				requestModel.setExtendParams(new HashMap<>(10));
			}
			requestModel.getExtendParams().put("taxtype", taxtype);
			requestModel.getExtendParams().put("draftpurpose", draftpurpose);
		}
	}
}
