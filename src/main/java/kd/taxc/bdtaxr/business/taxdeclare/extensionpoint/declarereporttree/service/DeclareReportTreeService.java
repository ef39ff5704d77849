/*
 * Contract for building a declaration's report navigation tree as a map that holds tree data under
 * named keys.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public interface DeclareReportTreeService {

    Map<String, Object> loadTree(DeclareRequestModel requestModel, String selectNode, String sourceFrom);


    /**
     * 根据关联的跳转单据承载数据，加载下面的树结构
     */
    default Map<String, Object> loadTreeByCurrentData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, String selectNode, String sourceFrom, Map<String,String> currentData) {
        // The default ignores the response model and currentData, so implementers only need
        // loadTree.
        return loadTree(requestModel,selectNode,sourceFrom);
    }
}
