/*
 * Assembles a DeclareRequestModel for a tax declaration, either from raw org, template type and
 * period strings or from a JSON request. The JSON path validates the request and takes the
 * declaration id and bill number from an existing main record, or generates new ones. It picks a
 * template when none is set, then loads metadata, business parameters and three formula sets onto
 * the model. Business parameters come from the InitParamsService handler for the model's template
 * type, so the template type must be set before they are built.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseFormulaService;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

public class DeclareRequestServiceImpl implements DeclareRequestService {

    @Override
    public DeclareRequestModel buildFromParams(String orgId, String type, String skssqq, String skssqz) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // Long.parseLong throws NumberFormatException for a null or non-numeric orgId; nothing
        // checks it first.
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        // buildBizParam reads the model, so the org, type and period fields must be set above
        // before it runs.
        Map<String, String> businessMap = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
        requestModel.setBusinessMap(businessMap);
        return requestModel;
    }

    @Override
    public DeclareRequestModel build(String requestJson) {
        // 反序列化请求参数
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        if(requestModel == null) {
            throw new KDBizException(ResManager.loadKDString("申报表请求参数为空", "DeclareRequestServiceImpl_0", "taxc-bdtaxr"));
        }
        // 检查初始化参数，组织和所属期是否正确
        TaxDeclarePluginService.checkParams(requestModel);
        // id、billno不存在时在后台获取或生成
        Long sbbid = requestModel.getId();
        // A bill number sent with the request is kept as is; only a blank one is looked up further
        // down.
        String billNo = requestModel.getBillNo();
        // 申报表id不存在，查询已有申报表或生成新的
        if(sbbid == null) {
            // 查询申报表主表，判断是否生成申报表
            DynamicObject declareMain = YbnsrServiceHelper.queryYbnsrWithEx(String.valueOf(requestModel.getOrgId()),
                    requestModel.getTemplateType(),
                    requestModel.getSkssqq(),
                    requestModel.getSkssqz(), requestModel.getExtendParams());
            // An existing main record for the same org, type, period and extend params is reused
            // instead of generating a new one, so repeated builds for one period share the same id
            // and bill number.
            if(declareMain != null) {
                // 存在申报表，取id和编号
                sbbid = Long.valueOf(declareMain.getString("id"));
                billNo = declareMain.getString("billno");
            } else {
                // 不存在申报表，生成id，编号
                sbbid = TaxDeclarePluginService.generateSBBId(null);
                billNo = DeclareUtils.getBillNo(String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()), requestModel.getTemplateType());
            }

            // generateSBBId can return null, and this check ensures the id is never null after
            // this block.
            if(sbbid == null) {
                throw new KDBizException(ResManager.loadKDString("申报表id为空", "DeclareRequestServiceImpl_1", "taxc-bdtaxr"));
            }
            requestModel.setId(sbbid);
            requestModel.setBillNo(billNo);
        }

        // 尝试对编号进行兼容
        if(StringUtil.isBlank(billNo)) {
            DynamicObject declareMain = YbnsrServiceHelper.queryYbnsrWithId(String.valueOf(sbbid));
            if(declareMain != null) {
                billNo = declareMain.getString("billno");
                if(StringUtil.isNotBlank(billNo)) {
                    requestModel.setBillNo(billNo);
                }
            }
        }

        // 查询模板
        String zerodeclare = requestModel.getBusinessMap() == null ? null : requestModel.getBusinessMap().get("zerodeclare");

        Long templateId = requestModel.getTemplateId();
        // Zero counts as unset, the same as null; the zero-declaration template is chosen only
        // when the business map has zerodeclare equal to "1", while a missing map or key means the
        // normal template.
        if(templateId == null || templateId == 0){
            TemplateVo templateVo = TaxDeclarePluginService.getTemplateVo(requestModel, "1".equals(zerodeclare));
            if(templateVo == null) {
                throw new KDBizException(ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报", "DeclareRequestServiceImpl_2", "taxc-bdtaxr"));
            }
            templateId = templateVo.getTemplateId();
            requestModel.setTemplateId(templateId);
            requestModel.setTemplateNumber(templateVo.getTemplateNumber());
            requestModel.setBaseTemplate(templateVo.getTemplate());
        }
        Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        requestModel.setMetaDataMap(metaMap);

        // 初始化业务参数
        Map<String, String> businessMap = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
        // Values already in the request's business map win, and built values only fill missing
        // keys: request {zerodeclare:1} plus built {zerodeclare:0, a:x} gives {zerodeclare:1,
        // a:x}.
        if (requestModel.getBusinessMap() != null) {
            businessMap.forEach((k,v)->{
                String s = requestModel.getBusinessMap().putIfAbsent(k, v);
            });
        } else {
            requestModel.setBusinessMap(businessMap);
        }

        // Calculation formulas come keyed by template id, check formulas are filtered by type,
        // period and template, and cell formulas are those of type "3".
        Map<String, FormulaVo> dbCalFormulas = QueryFormulaService.queryDBFormulaById(templateId);
        List<FormulaVo> dbCheckFormulas = QueryFormulaService.queryDBFormulaType(requestModel.getTemplateType(), requestModel.getSkssqq(), requestModel.getSkssqz(), String.valueOf(templateId));
        List<FormulaVo> dbCellFormulas = QueryFormulaService.queryDBFormulaListByType(requestModel.getTemplateType(), "3", String.valueOf(templateId));
        FormulaCollectionVo formulaCollectionVo = new FormulaCollectionVo(dbCheckFormulas, dbCalFormulas, dbCellFormulas);
        requestModel.setFormulas(formulaCollectionVo);

        // 解析计算公式和校验公式
        dbCalFormulas.values().forEach(ParseFormulaService::parseDetail);
        dbCheckFormulas.forEach(ParseFormulaService::parseDetail);
        return requestModel;
    }

}
