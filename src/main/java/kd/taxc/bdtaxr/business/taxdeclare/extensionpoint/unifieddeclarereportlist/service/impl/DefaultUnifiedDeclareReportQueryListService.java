/*
 * Default list-data service: organizations come from the taxpayer-with-permission query helper,
 * and no template type filtering is applied.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service.impl;

import java.util.Collections;
import java.util.List;

import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service.UnifiedDeclareReportQueryListService;

/**
 * 获取多组织grid数据
 * 类描述：默认的获取数据的方式
 */
public class DefaultUnifiedDeclareReportQueryListService implements UnifiedDeclareReportQueryListService {
    @Override
    public List<Long> getPermissionOrgIds(String appid, String filterEntity, String permItemId) {
        // Delegates to the helper with a fixed permission item id in place of the permItemId
        // argument.
        return DeclareReportHelpService.queryTaxcOrgIdByIsTaxpayerWithPerm(appid, filterEntity, "47150e89000000ac");
    }

    @Override
    public List<String> getTemplateTypeList() {
        // Immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
}
