/*
 * Declares the hooks called around a custom edit of declaration report data, each with a default
 * body so an implementation overrides only what it needs. The default check always passes with an
 * empty message, and the default after-change hook returns the request object's current map, or
 * null when that object is null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;

public interface DeclareReportChangeDataService {
    
    /**
     * 申报表数据自定义修改前校验
     * @param declareChangeDataCheckCustomVo
     * @return
     */
    public default CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo){
        return new CheckResult("", true);
    }
    
    /**
     * 申报表数据自定义修改后进行结果返回
     * @param declareChangeDataCheckCustomVo
     * @return
     */
    public default Map<String, String> afterChangeData(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo){
        if(declareChangeDataCheckCustomVo == null)
			return null;
        return declareChangeDataCheckCustomVo.getCurrentMap();
    }
}
