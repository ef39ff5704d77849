/*
 * Report-open handler for the overseas templates (CIT, VAT and USA CIT), as the open factory maps
 * them. It loads the record from gtcp_normal_draft_list by id alone. It builds the same base form
 * parameters as the default handler, plus tax system, tax type, area group, bill status and
 * remarks. It picks the edit form by the same update and history rules as the default handler, but
 * a declared status does not force the show page. The list form is always the template's own list
 * page.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class GtcpDeclareReportOpenService implements DeclareReportOpenService {

    /**
     * type, number, params and isHistory are ignored; only the id selects the record.
     */
    @Override
    public DynamicObject loadDecalre(String type, Long id, String number, Map<String, Object> params,
                                     boolean isHistory) {
        return queryDeclare(id);
    }

    /**
     * This is protected, so a subclass can load from another entity.
     */
    protected DynamicObject queryDeclare(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "gtcp_normal_draft_list");
    }

    @Override
    public Map<String, Object> getExtendParams(String type, DynamicObject object, boolean isHistory) {

        Map<String, Object> customParams = new HashMap<String, Object>(10);
        customParams.put("sbbid", object.getString("id"));
        customParams.put("billno", object.getString("billno"));
        customParams.put("orgid", object.getDynamicObject("org").getString("id"));
        customParams.put("orgname", object.getDynamicObject("org").getString("name"));
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");

        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        customParams.put("readonly", Boolean.TRUE);
        customParams.put("modifytime", object.getDate("modifytime"));
        String dataType = object.getString("datatype");
        customParams.put("datatype", dataType);
        customParams.put("templatetype", type);

        setExtendParamByVersion(object, customParams);
        return customParams;
    }

    /**
     * A missing taxtype or taxareagroup reference becomes 0L. taxsystem is dereferenced directly,
     * so it must be set.
     */
    private void setExtendParamByVersion(DynamicObject object, Map<String, Object> customParams) {
        Long taxTypeId = object.get("taxtype") == null ? 0L : ((DynamicObject) object.get("taxtype")).getLong("id");
        Long taxareagroupId = object.get("taxareagroup") == null ? 0L : ((DynamicObject) object.get("taxareagroup")).getLong("id");
        customParams.put("papers_status", object.get("billstatus"));
        customParams.put("taxationsys", ((DynamicObject) object.get("taxsystem")).getLong("id"));
        customParams.put("taxtype", taxTypeId);
        // The tax type id is stored under both taxtype and taxcategory.
        customParams.put("taxcategory", taxTypeId);
        customParams.put("taxareagroup", taxareagroupId);
        customParams.put("remarks", object.getString("remarks"));

    }

    /**
     * Unlike the default handler, a declared declarestatus does not switch the page to
     * multi_declare_show here.
     */
    @Override
    public String getDeclareFormId(String type, DynamicObject object, boolean isHistory) {
        boolean isUpdated = MultiDeclareBizBusiness.isModelUpdated(type);
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        boolean isDeclare = templateEnum.isDeclare();
        String editPage = templateEnum.getEditPage();
        if (isUpdated) {
            if (isHistory && isDeclare) {
                editPage = "multi_declare_show";
            } else {
                TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(editPage);
                if (metaRouteEnum != null) {
                    editPage = metaRouteEnum.getThreeMetaEntity();
                }
            }
        } else {
            if (isHistory && isDeclare) {
                editPage = templateEnum.getDeclareShowPage();
            }
        }
        return editPage;
    }

    /**
     * The model update state and the route enum are not used, so an updated model still gets the
     * template's list page.
     */
    @Override
    public String getDecalreListFormId(String type, Map<String, Object> customParams, boolean isHistory) {
        return TemplateEnum.getEnumByDeclareType(type).getListPage();
    }
}
