/*
 * Runs as a background task that re-fetches the changed cells of a declaration already shown on a
 * form and rebuilds its view. It reads the earlier request and response from params as JSON. It
 * then re-fetches with the cells in "updateMap" and rebuilds the template from the new data.
 * Values that were not re-fetched are carried over from the old data, and the new values win on
 * overlap. Base data, formula checks and display conversion are then rerun, and every result is
 * written back into params as JSON before feedbackCustomdata. Unlike the calculate task, execute
 * catches nothing here, so exceptions leave execute.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> 刷新取数
 *
 */
public class TaxDeclareReFetchDataTask extends AbstractTask {

    private BaseDataService baseDataService = new BaseDataServiceImpl();
    private FormulaService formulaService = new FormulaServiceImpl();
    private ChangeDataService changeDataService = new ChangeDataServiceImpl();
    private DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
    private static final String ARSEDATAFORSHOW = "parseDataForShow";

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // With no params, or when the request or the earlier response is missing or blank, the
        // task ends without sending any feedback.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // 申报请求
        DeclareRequestModel requestModel = getObject(params, "declareRequest", DeclareRequestModel.class);
        if (requestModel == null) {
            return;
        }
        // 申报结果数据
        DeclareResponseModel responseModel = getObject(params, "declareData", DeclareResponseModel.class);
        if (responseModel == null) {
            return;
        }
        // 进度条
        String feedbackMsg = ResManager.loadKDString("数据计算中，请稍后。",
                "TaxDeclareCalTask_0", "taxc-bdtaxr");
        feedbackProgress(0, feedbackMsg, null);

        //获取待刷新取数的单元格
        Map<String, String> updateMapCache = getObject(params, "updata_cellid", Map.class);
        // updateMap is null when the key is absent or blank, and it is passed on unchanged to
        // reGetData.
        Map<String, String> updateMap = getObject(params, "updateMap", Map.class);

        //重新取数：
        DeclareResponseModel reGetResponseModel = DeclareReportHelpService.reGetData(requestModel, responseModel, updateMap);
        feedbackProgress(40, feedbackMsg, null);
        List<DynamicRowModel> dynamicRowModelList = reGetResponseModel.getDynRowList();

        //重新生成模板
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, dynamicRowModelList);
        GetTemplateVo getTemplateVo = DeclareReportHelpService.getTemplateVo(requestModel, reGetResponseModel);
        getTemplateVo.setTypeMap(typeMap);
        TemplateVo template = declareTemplateService.getTemplate(getTemplateVo);
        template = DeclareReportHelpService.parseTemplateByCalResponse(template, requestModel, reGetResponseModel, typeMap);
        // currentMap collects the merged data: old values that were not re-fetched, with all
        // re-fetched values laid over them.
        Map<String, String> currentMap = new HashMap<>();
        Map<String, String> oldData = responseModel.getData();
        //原本就存在动态行的时候，找出未它自己的字段
        if (oldData != null && !oldData.isEmpty()) {
            if (responseModel != null && !CollectionUtils.isEmpty(responseModel.getDynRowList())) {
                // For each old dynamic row, the row counts as existing if any one of its keys is
                // in both the old and the new data. For example, a row with keys A1 and B1, where
                // the new data holds only A1, counts as existing.
                for (DynamicRowModel model : responseModel.getDynRowList()) {
                    List<Map<String, String>> dynList = model.getRowList();
                    if (CollectionUtils.isEmpty(dynList)) {
                        continue;
                    }
                    for (Map<String, String> map : dynList) {
                        // 真实存在的行 (按行计算查看)
                        boolean isExistRow = false;
                        for (Map.Entry<String, String> e : map.entrySet()) {
                            if (oldData.containsKey(e.getKey()) && reGetResponseModel.getData().containsKey(e.getKey())) {
                                isExistRow = true;
                                break;
                            }
                        }
                        if (isExistRow) {
                            for (Map.Entry<String, String> e : map.entrySet()) {
                                // For an existing row, keys that only the old data has are copied
                                // over; in the example, B1 keeps its old value.
                                if (oldData.containsKey(e.getKey()) && !reGetResponseModel.getData().containsKey(e.getKey())) {
                                    currentMap.put(e.getKey(), oldData.get(e.getKey()));
                                }
                            }
                        }
                    }
                }
            }
            //处理重新取得数据有更多动态行的情况，也需要把旧动态行的数据也给放到新数据里面，不然，计算的时候就少行了
            for (Map.Entry<String, String> entry : oldData.entrySet()) {
                // Keys that match an old dynamic row are handled by the loop above, so this loop
                // copies only the other old cells.
                if (DynamicRowService.matchDyn(responseModel.getDynRowList(), entry.getKey()) != null) {
                    continue;
                }
                currentMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Re-fetched values overwrite old ones: old A=1 and new A=2 give A=2.
        currentMap.putAll(reGetResponseModel.getData());
        // The request returned in "declareRequest" carries refresh false.
        requestModel.setRefresh(false);
        Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
        Map<String, String> baseTypeMap = new HashMap<>(50);
        TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);

        feedbackProgress(70, feedbackMsg, null);
        // 查询基础资料数据
        Map<String, String> showData = new HashMap<>(currentMap);
        // Base data is looked up against the merged values and the re-fetched dynamic rows.
        baseDataService.queryBaseData(showData, dynamicRowModelList, requestModel);
        feedbackProgress(90, feedbackMsg, null);


        // 公式验证结果
        List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, showData, responseModel.getParamMap(), dynamicRowModelList);
        // 将变量转换成界面展示的数据
        showData = changeDataService.changeToShow(showData, reGetResponseModel, typeMap, requestModel.getOperation());
        Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(showData, newTypeMap);

        // Both responses are returned: the earlier one as "oldData", the re-fetched one as
        // "declareData", and the merged values as "updata_cellid_save".
        params.put("oldData", SerializationUtils.toJsonString(responseModel));
        params.put("declareRequest", SerializationUtils.toJsonString(requestModel));
        params.put("declareData", SerializationUtils.toJsonString(reGetResponseModel));
        params.put(ARSEDATAFORSHOW, SerializationUtils.toJsonString(parseDataForShow));
        params.put("showData", SerializationUtils.toJsonString(showData));
        params.put("baseTypeMap", SerializationUtils.toJsonString(baseTypeMap));
        params.put("newTypeMap", SerializationUtils.toJsonString(newTypeMap));
        params.put("htmlTemplate", SerializationUtils.toJsonString(template));
        params.put("updata_cellid_save", SerializationUtils.toJsonString(currentMap));
        params.put("checkResultList", SerializationUtils.toJsonString(checkFormulaList));

        this.feedbackCustomdata(params);
    }

    /**
     * Reads a JSON string from params and turns it into the given type. It returns null when the
     * value is missing or empty, and a value that is not a String throws ClassCastException.
     */
    private <T> T getObject(Map<String, Object> params, String paramKey, Class<T> dstClazz) {
        String value = (String) params.get(paramKey);
        if (StringUtils.isNotEmpty(value)) {
            T dstObject = SerializationUtils.fromJsonString(value, dstClazz);
            return dstObject;
        }
        return null;
    }

}
