/*
 * Keeps all draft-report behaviour of the base class and only names "tccit_citrta_query" as the
 * report main entity.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

public class CitrtCitrtaDeclareReportServiceImpl extends AbstructDraftReportServiceImpl {
    private String REPORTMAINENTITY = "tccit_citrta_query";

    @Override
    protected String getReportMainEntity() {
        return REPORTMAINENTITY;
    }
}
