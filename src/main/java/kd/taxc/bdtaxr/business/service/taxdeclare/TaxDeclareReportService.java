/*
 * Declares generating declarations, recalculating them for one organization, and exporting a
 * declaration as HTML.
 */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 申报计算定时任务
 */
public interface TaxDeclareReportService {

    void generateDeclare();

    /**
     * 重新计算申报表（手动触发）
     * @param orgId
     */
    void recalDeclare(String orgId);

    /**
     * Returns the HTML that DeclareExportTask hands back as custom data.
     */
    String export(DeclareRequestModel requestModel, boolean isNewTemplate);
}
