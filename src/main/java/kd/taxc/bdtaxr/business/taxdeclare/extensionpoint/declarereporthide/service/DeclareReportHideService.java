package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 申报表隐藏行服务接口
 */
public interface DeclareReportHideService {

    /**
     * 隐藏行
     * @param dynRowList 动态表数据
     * @return 要隐藏的行列表 单据体标识 + FNUMBER
     */
    public default List<String> hideRow(List<DynamicRowModel> dynRowList){
        return new ArrayList(0);
    }
	/**
	 * 根据索引隐藏行
	 * @param requestModel
	 * @return
	 */
	public default Map<String, List<Integer>> hideRowByRowNum(DeclareRequestModel requestModel){
		return new HashMap<>(0);
	}

    /**
     * 隐藏列
     * @param requestModel 申报请求
     * @return 要隐藏的列列表
     */
    public default List<String> hideCol(DeclareRequestModel requestModel){
        return new ArrayList(0);
    }

    /**
     * 隐藏修改说明
     * @return
     */
    public default List<String> hideModificationNotes(){
        return new ArrayList(0);
    }

	/**
	 * 隐藏sheetList
	 * @param requestModel
	 * @return
	 */
	public default List<String> hideSheets(DeclareRequestModel requestModel){
		return new ArrayList(0);
	}

	/**
	 * 隐藏行(根据请求参数)
	 * @param requestModel
	 * @return
	 */
	public default List<String> hideRowByRequestModel(DeclareRequestModel requestModel){
		return new ArrayList(0);
	}
}
