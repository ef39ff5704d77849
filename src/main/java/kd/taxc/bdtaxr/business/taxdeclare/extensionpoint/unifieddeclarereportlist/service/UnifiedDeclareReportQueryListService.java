package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service;

import java.util.List;

/**
 * @Description 统一申报报表查询列表入口类
 */
public interface UnifiedDeclareReportQueryListService {
    /**
     * 获取权限组织ID
     * @param appid appId
     * @param filterEntity entityNumber
     * @param permItemId 权限项ID
     * @return 组织ID List
     */
    List<Long> getPermissionOrgIds(String appid, String filterEntity, String permItemId);

    /**
     * 获取模板类型List
     * @return 模板类型List
     */
    List<String> getTemplateTypeList();
}
