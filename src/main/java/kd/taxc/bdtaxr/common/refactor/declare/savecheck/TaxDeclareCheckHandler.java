/*
 * Overridable checks for declare reports: a pre-save check that the data is not empty, and a
 * duplicate check across the rows of a dynamic table.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * 申报表保存前与动态行取值的校验，申报表类型可继承改写
 */
public class TaxDeclareCheckHandler {

    /** 保存前校验：必须有算好的申报数据 */
    public BaseResult beforeSaveCheck(Map<String, String> updateMap, Map<String, String> newData, DeclareResponseModel responseModel) {
        // A non-null newData wins even when it is empty, so an empty newData fails although
        // responseModel holds data; updateMap is not consulted.
        Map<String, String> data = newData != null ? newData : responseModel == null ? null : responseModel.getData();
        if (data == null || data.isEmpty()) {
            return BaseResult.fail(ResManager.loadKDString("申报数据为空，不能保存。", "TaxDeclareCheckHandler_0", "taxc-bdtaxr"));
        }
        return BaseResult.ok();
    }

    /** 动态行同一列中其他行已有该值时为 false(不可重复选择) */
    public boolean dynCheck(Map<String, String> data, String cellId, String number) {
        if (data == null || cellId == null || number == null) {
            return true;
        }
        // Keys are read as table#row#field. With cellId t#3#f and number A01, an entry t#1#f=A01
        // returns false; the entry t#3#f itself and keys without three parts are ignored.
        String[] split = cellId.split("#");
        for (Map.Entry<String, String> e : data.entrySet()) {
            String[] key = e.getKey().split("#");
            if (key.length == 3 && split.length == 3 && key[0].equals(split[0]) && key[2].equals(split[2])
                    && !key[1].equals(split[1]) && number.equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
