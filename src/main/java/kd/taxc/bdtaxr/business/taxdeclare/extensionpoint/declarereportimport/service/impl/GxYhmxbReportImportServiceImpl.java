/*
 * Checks an imported preferential-details sheet before it is saved, reading the organisation,
 * period and template type from the parsed Excel map. First, a submitted auxiliary-ledger record
 * (status C, template hnte_fzzhz) must exist in the declaration main table for the same
 * organisation and exact period. Second, the import is rejected when a record of the imported
 * template type already exists for that period. Each check returns a failure with a localized
 * message, and success is returned only when both pass.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 优惠明细表 导入服务
 */
public class GxYhmxbReportImportServiceImpl implements DeclareReportImportService {
    /**
     * Excel cell keys are the main entity name, '#' and a field name, and these constants build
     * those keys.
     */
    private static final String MAINTABLE = "tpo_declare_main_tsd";
    private static final String OrgNumKey = MAINTABLE + "#orgnumber";
    private static final String orgIdKey = MAINTABLE + "#org";
    private static final String skssqqKey = MAINTABLE + "#skssqq";
    private static final String skssqzKey = MAINTABLE + "#skssqz";
    private static final String templatetypeKey = MAINTABLE + "#templatetype";

    @Override
    public ValidDataResultVo validExcelData(Map<String, String> excelDataMap, DynamicObject templateContent) {
        // orgid must be a numeric string, because Long.valueOf below throws NumberFormatException
        // when it is null or not a number.
        String orgid = excelDataMap.get(orgIdKey);
        String orgNum = excelDataMap.get(OrgNumKey);
        String skssqq = excelDataMap.get(skssqqKey);
        String skssqz = excelDataMap.get(skssqzKey);
        String templatetype = excelDataMap.get(templatetypeKey);
        //验证辅助账是否存在,不存在直接提示不能导入
        QFilter fzzFilter = new QFilter("org", "=", Long.valueOf(orgid)).and("skssqq", "=", DateUtils.stringToDate(skssqq))
                .and("skssqz", "=", DateUtils.stringToDate(skssqz)).and("billstatus", "=", "C").and("templatetype", "=", "hnte_fzzhz");
        boolean exists = QueryServiceHelper.exists(MAINTABLE, fzzFilter.toArray());
        // This record is used only in the failure message, where it supplies the organisation
        // name; the raw org number is shown instead when no tax-org record is found.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgid))});
        if (!exists) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("%1$s %2$s %3$s辅助账未创建，请先编制辅助账。", "GxYhmxbReportImportServiceImpl_0", "taxc-bdtaxr"),
                    dynamicObject != null ? dynamicObject.getString("org.name") : orgNum,
                    DateUtils.format(DateUtils.stringToDate(skssqq)),
                    DateUtils.format(DateUtils.stringToDate(skssqz))));
        }
        // The duplicate check finds the organisation from the org number, not from orgid, and uses
        // the first match; if the lookup fails or returns nothing, the check is skipped and
        // validation succeeds.
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(Collections.singletonList(orgNum));
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && ObjectUtils.isNotEmpty(taxResult.getData())) {
            QFilter yhxmFilter = new QFilter("org", "=", taxResult.getData().get(0).getLong("org.id"))
                    .and("templatetype", "=", templatetype).and("skssqq", "=", DateUtils.stringToDate(skssqq))
                    .and("skssqz", "=", DateUtils.stringToDate(skssqz));
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(MAINTABLE, "id,org,billno", yhxmFilter.toArray());
            if (obj != null) {
                // Unlike the first message, this one shows the period as the raw Excel strings,
                // not reformatted dates.
                return ValidDataResultVo.fail(String.format(ResManager.loadKDString("%1$s %2$s - %3$s 已存在底稿：%4$s。", "GxYhmxbReportImportServiceImpl_1", "taxc-bdtaxr"),
                        obj.getString("org.name"),
                        skssqq, skssqz, obj.getString("billno")));
            }
        }
        return ValidDataResultVo.success();
    }
}
