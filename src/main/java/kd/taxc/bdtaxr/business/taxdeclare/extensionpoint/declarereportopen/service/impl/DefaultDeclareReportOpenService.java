/*
 * Default report-open handler for every declare type that the open factory does not map to the
 * Gtcp handler. It loads the declaration through MultiDeclareBizBusiness and picks a model id only
 * when the type's model version is DeclareConstant.MODEL_VERSION_THREE. It builds the form
 * parameters and adds either a serialized DeclareRequestModel or parameters built by the helper,
 * depending on the version and the declare status. The form-id methods start from the template's
 * edit page or list page. They reroute it when isModelUpdated reports the type as updated.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DefaultDeclareReportOpenService implements DeclareReportOpenService {

    /**
     * The template decides which model number is looked up: TSCOO1 when isDeclare is true, TSD001
     * otherwise. For any other version modelId stays null and is passed on as null.
     */
    @Override
    public DynamicObject loadDecalre(String type, Long id, String number, Map<String, Object> params, boolean isHistory) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        String version = getVersion(type);
        Long modelId = null;
        if (DeclareConstant.MODEL_VERSION_THREE.equalsIgnoreCase(version)) {
            if (templateEnum.isDeclare()) {
                modelId = MultiDeclareBizBusiness.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
            } else {
                modelId = MultiDeclareBizBusiness.getModelIdByNumber(MultiTableEnum.TSD001.getModel());
            }
        }
        return queryDeclare(modelId, id, number, params, isHistory);
    }

    /**
     * This is protected, so a subclass can change how the version is resolved. loadDecalre,
     * getExtendParams and getModelId all go through it.
     */
    protected String getVersion(String type) {
        return MultiDeclareBizBusiness.getModelVersion(type);
    }

    protected DynamicObject queryDeclare(Long modelId, Long id, String number, Map<String, Object> params, boolean isHistory) {
        // A history read looks up by model and id only. A current read passes both the id and the
        // number to the lookup.
        if (isHistory) {
            return MultiDeclareBizBusiness.queryHisDeclareByIdAndModelId(modelId, id);
        } else {
            return MultiDeclareBizBusiness.queryDeclareByIDOrNumber(modelId, id, number);
        }
    }

    /**
     * Builds the form parameter map from a loaded record. It reads org.id and org.name, so the
     * record's org reference must be set. Both period dates are formatted as yyyy-MM-dd.
     */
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
        // setExtendParamByVersion reads orgid back out of this map, so the base entries must be
        // put in first.
        String version = getVersion(type);
        setExtendParamByVersion(type, object, customParams, version);
        return customParams;
    }

    private void setExtendParamByVersion(String type, DynamicObject object, Map<String, Object> customParams, String version) {
        // A version-three record gets a JSON read request only when its declarestatus is declared.
        // Other statuses add nothing in this branch.
        if (DeclareConstant.MODEL_VERSION_THREE.equals(version)) {
            if ("declared".equals(object.getString("declarestatus"))) {
                DeclareRequestModel requestModel = new DeclareRequestModel();
                // orgid was stored above as the org's id string. Long.parseLong throws if that
                // string is not numeric.
                requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
                requestModel.setTemplateType(type);
                requestModel.setId(object.getLong("id"));
                requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
                requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
                requestModel.setOperation("read");
                requestModel.setRefresh(Boolean.FALSE);
                // getModelId repeats the version check, so this is the same model id that
                // loadDecalre uses for the type.
                requestModel.setModelId(getModelId(type));
                customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            }
        } else {
            // For other versions, a declared record gets its request data from the helper. Any
            // other record has the helper's custom parameters merged in, and a null or empty
            // result leaves the map as it is.
            String declarestatus = object.getString("declarestatus");
            if ("declared".equals(declarestatus)) {
                DeclareCustomParamsHelper.setDeclareRequestData(object, customParams);
            } else {
                Map<String, Object> params = DeclareCustomParamsHelper.buildCustomParams(object);
                if (params != null && !params.isEmpty()) {
                    customParams.putAll(params);
                }
            }
        }
    }

    /**
     * This uses the same branch as loadDecalre: TSCOO1 for declare templates, TSD001 otherwise,
     * and null when the version is not three.
     */
    protected Long getModelId(String type) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        String version = getVersion(type);
        Long modelId = null;
        if (DeclareConstant.MODEL_VERSION_THREE.equalsIgnoreCase(version)) {
            if (templateEnum.isDeclare()) {
                modelId = MultiDeclareBizBusiness.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
            } else {
                modelId = MultiDeclareBizBusiness.getModelIdByNumber(MultiTableEnum.TSD001.getModel());
            }
        }
        return modelId;
    }

    /**
     * Example: for an updated model, a history view of a declare template opens
     * multi_declare_show. Any other updated case maps the edit page through
     * TaxDeclareMetaRouteEnum and keeps the page when no route exists. A model that is not updated
     * only switches to the declare show page for history.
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
        String declarestatus = object.getString("declarestatus");
        // This runs last, so a declared record of a declare template opens multi_declare_show
        // whatever the branches above chose.
        if (isDeclare && "declared".equals(declarestatus)) {
            editPage = "multi_declare_show";
        }
        return editPage;
    }

    /**
     * Only the list page changes. When the model is updated, the route is found by the edit page,
     * and its three-list entity replaces the template's list page. customParams and isHistory are
     * not read.
     */
    @Override
    public String getDecalreListFormId(String type, Map<String, Object> customParams, boolean isHistory) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        String editPage = templateEnum.getEditPage();
        String listPage = templateEnum.getListPage();
        boolean isUpdated = MultiDeclareBizBusiness.isModelUpdated(type);
        if (isUpdated) {
            TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(editPage);
            if (metaRouteEnum != null) {
                listPage = metaRouteEnum.getThreeListMetaEntity();
            }
        }
        return listPage;
    }
}
