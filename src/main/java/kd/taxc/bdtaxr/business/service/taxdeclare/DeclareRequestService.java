package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {
    /**
     * 从请求参数构建申报请求模型
     *
     * @param orgId                 组织ID
     * @param taxType               税种
     * @param skssqlxColId          税款所属期stylelx列英文标识
     * @param activeSelectedTabName 预加载选中的页签
     * @return
     */
    DeclareRequestModel buildFromParams(String orgId, String taxType, String skssqlxColId, String activeSelectedTabName);


    /**
     * 从json格式的参数构建申报请求模型
     *
     * @param json
     * @return
     */
    DeclareRequestModel build(String json);
}
