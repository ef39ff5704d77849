/*
 * Serializable container gathering what a template load returns: the declare request and response
 * models, lists naming rows, columns, modification notes and sheets to hide, a map of row numbers
 * to hide in batch, a field type map, and the keys of cells to lock. Three constructors fill
 * growing subsets of these fields, and typeMap is set only through its setter. Every collection is
 * stored and returned as the same reference, without copying, so changes the caller makes after
 * construction show up here.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 集中存放要传出的数据
 */
public class GetTemplateVo implements Serializable {
	private DeclareRequestModel requestModel;
	private DeclareResponseModel responseModel;
	private List<String> hideRows;
	// 根据表模板行批量隐藏
	private Map<String, List<Integer>> hideRowByRowNum;
	private List<String> hideCols;
	private List<String> hideModificationNotes;
	private List<String> hideSheets;
	// 字段类型map
	private Map<String, EntityField> typeMap;
	// 需要锁定的单元key
	private List<String> lockCellKeys;

	/**
	 * Leaves every field null, so each value that is needed must then be set through its setter.
	 */
	public GetTemplateVo() {
	}

	/**
	 * Six-argument form. hideRowByRowNum, typeMap and lockCellKeys stay null, so readers of those
	 * getters must handle null.
	 */
	public GetTemplateVo(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
						 List<String> hideRows, List<String> hideCols,
						 List<String> hideModificationNotes, List<String> hideSheets) {
		this.requestModel = requestModel;
		this.responseModel = responseModel;
		this.hideRows = hideRows;
		this.hideCols = hideCols;
		this.hideModificationNotes = hideModificationNotes;
		this.hideSheets = hideSheets;
	}

	/**
	 * Adds hideRowByRowNum, passed right after hideRows. typeMap and lockCellKeys stay null.
	 */
	public GetTemplateVo(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
						 List<String> hideRows,Map<String, List<Integer>> hideRowByRowNum, List<String> hideCols,
						 List<String> hideModificationNotes, List<String> hideSheets) {
		this.requestModel = requestModel;
		this.responseModel = responseModel;
		this.hideRows = hideRows;
		this.hideRowByRowNum = hideRowByRowNum;
		this.hideCols = hideCols;
		this.hideModificationNotes = hideModificationNotes;
		this.hideSheets = hideSheets;
	}

	/**
	 * Sets every field except typeMap, which only setTypeMap fills.
	 */
	public GetTemplateVo(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
						 List<String> hideRows,Map<String, List<Integer>> hideRowByRowNum, List<String> hideCols,
						 List<String> hideModificationNotes, List<String> hideSheets,List<String> lockCellKeys) {
		this.requestModel = requestModel;
		this.responseModel = responseModel;
		this.hideRows = hideRows;
		this.hideRowByRowNum = hideRowByRowNum;
		this.hideCols = hideCols;
		this.hideModificationNotes = hideModificationNotes;
		this.hideSheets = hideSheets;
		this.lockCellKeys=lockCellKeys;
	}

	public DeclareRequestModel getRequestModel() {
		return requestModel;
	}

	public void setRequestModel(DeclareRequestModel requestModel) {
		this.requestModel = requestModel;
	}


	public DeclareResponseModel getResponseModel() {
		return responseModel;
	}

	public void setResponseModel(DeclareResponseModel responseModel) {
		this.responseModel = responseModel;
	}

	public List<String> getHideRows() {
		return hideRows;
	}

	public void setHideRows(List<String> hideRows) {
		this.hideRows = hideRows;
	}

	public List<String> getHideCols() {
		return hideCols;
	}

	public void setHideCols(List<String> hideCols) {
		this.hideCols = hideCols;
	}

	public List<String> getHideModificationNotes() {
		return hideModificationNotes;
	}

	public void setHideModificationNotes(List<String> hideModificationNotes) {
		this.hideModificationNotes = hideModificationNotes;
	}

	public List<String> getHideSheets() {
		return hideSheets;
	}

	public void setHideSheets(List<String> hideSheets) {
		this.hideSheets = hideSheets;
	}

	public Map<String, List<Integer>> getHideRowByRowNum() {
		return hideRowByRowNum;
	}

	public void setHideRowByRowNum(Map<String, List<Integer>> hideRowByRowNum) {
		this.hideRowByRowNum = hideRowByRowNum;
	}

	public Map<String, EntityField> getTypeMap() {
		return typeMap;
	}

	public void setTypeMap(Map<String, EntityField> typeMap) {
		this.typeMap = typeMap;
	}

	public List<String> getLockCellKeys() {
		return lockCellKeys;
	}

	public void setLockCellKeys(List<String> lockCellKeys) {
		this.lockCellKeys = lockCellKeys;
	}
}
