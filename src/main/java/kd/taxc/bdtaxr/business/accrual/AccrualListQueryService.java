package kd.taxc.bdtaxr.business.accrual;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AccrualListQueryService {
    String SERVICE_NAME = "AccrualListQueryService";
    String DECLARE_METHOD_NAME = "queryAccrualList";

    /**
     * 根据品类查询生征清单
     *
     * @param orgList      组织
     * @param categoryList 品类集合
     * @param accrualDate  所属日期
     */
    List<Map<String, Object>> queryAccrualList(List<Long> orgList, List<String> categoryList, Date accrualDate);

    /**
     * 应税申报清单
     *
     * @param categoryOrgList key 组织id value 品类
     * @param accrualDate     所属期
     */
    List<Map<String, Object>> queryAccrualList(List<Map<String, Object>> categoryOrgList, Date accrualDate);
}
