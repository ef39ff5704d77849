package kd.taxc.bdtaxr.business.rulefetch;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public interface RuleFetchService {

    /**
     * 保存取取数结果
     *
     * @param ruleFetchMainDto 包含表单相关信息
     * @return long RuleFetchMainId
     */
    long saveFetchResult(RuleFetchMainDto ruleFetchMainDto);

    /**
     * 保存取取数结果
     *
     * @param ruleFetchMainDto 包含表单相关信息
     * @return long RuleFetchMainId
     */
    long saveFetchResult(RuleFetchMainDto ruleFetchMainDto,boolean isClearRuleFetchMainData);

    /**
     * 界面单次添加单元格数据
     *
     * @param ruleFetchMainDto 包含表单相关信息
     * @return 表单主键
     */
    long addCellData(RuleFetchMainDto ruleFetchMainDto);

    /**
     * 读取数据库历史
     *
     * @param queryRuleFetchParam
     * @return
     */
    DynamicObject getFetchDetail(QueryRuleFetchParam queryRuleFetchParam);

    /**
     * 保存数据
     *
     * @param adjustData
     * @param declareRequestModel
     */
    void saveRuleFetchAdjustData(Map<String, String> adjustData, DeclareRequestModel declareRequestModel);

    /**
     * 查询数据库相关数据
     * @param ruleFetchMainDto
     * @return
     */
    RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto ruleFetchMainDto);

    /**
     * 暂存数据,有数据直接覆盖当前结果
     */
    void saveTempRuleFetchAdjustData(Map<String, String> adjustData, DeclareRequestModel declareRequestModel);

    /**
     * 删除表数据并且将其子表数据也删除了
     */
    void delRuleFetchData(Long ruleFetchMainId);
    void delRuleFetchData(RuleFetchMainDto ruleFetchMainDto);
    void delRuleFetchData(List<RuleFetchMainDto> ruleFetchMainDtoList);
    /**
     * 对比前后表单数据
     * @return ruleFetchMainDto 合并后的表单数据
     * */
    RuleFetchMainDto mergeData(RuleFetchMainDto ruleFetchMainDto,RuleFetchMainDto oldRuleFetchMainDto);
}
