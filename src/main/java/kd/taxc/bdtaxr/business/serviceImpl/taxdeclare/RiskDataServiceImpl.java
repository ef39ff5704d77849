/*
 * Loads risk-check results from the tctrc_handle_list entity and turns each one into a small
 * string map for display on a tax declaration. queryTctrcResultMapList packs its loose arguments
 * into a DeclareRequestModel and passes it to queryTctrcResult. queryTctrcResult first resolves
 * the template type number to its tpo_template_type id, then filters results by that id, the
 * period, the organization, the level, the status and an optional draft purpose.
 * queryTctrcResultByTax runs a similar query keyed directly by a tax type string and Date bounds.
 * Both queries use createTctrcMap to shape their output.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.RiskDataService;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RiskDataServiceImpl implements RiskDataService {

    private static Log logger = LogFactory.getLog(RiskDataServiceImpl.class);

    /**
     * Builds one map with the keys id, tctrcriskname and tctrcriskdesc. The name is the risk's
     * name inserted into the localized "%s异常" pattern, so a risk named X yields X followed by that
     * suffix.
     */
    private static Map<String,String> createTctrcMap(DynamicObject dynamicObject){
        Map<String,String> tctrcMap = new HashMap<>(16);
        tctrcMap.put("id",dynamicObject.getString("id"));
        tctrcMap.put("tctrcriskname",
                String.format(ResManager.loadKDString("%s异常",
                        "RiskDataServiceImpl_2",
                        "taxc-bdtaxr", new Object[]{}),dynamicObject.getString("risk.name")));
        tctrcMap.put("tctrcriskdesc",dynamicObject.getString("riskdesc"));
        return tctrcMap;
    }

    /**
     * 获取风险提示信息
     * @param org 企业
     * @param templateType 模板类型编码
     * @param skssqq 开始时间
     * @param skssqz 结束时间
     * @return 风险提示信息
     */
    @Override
    public List<Map<String, String>> queryTctrcResultMapList(Long org, String templateType, String skssqq, String skssqz) {
        // Only org, template type and period are set here; every other request field keeps the
        // value a fresh DeclareRequestModel holds.
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(org);
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        return queryTctrcResult(requestModel);
    }

    @Override
    public List<Map<String,String>> queryTctrcResult(DeclareRequestModel requestModel) {
        List<Map<String,String>> resultList = new ArrayList<>(10);

        // Throws KDBizException when the number matches no template type or more than one, so no
        // risk query runs for a missing or ambiguous type.
        String templateTypeId = queryTemplateTypeIdByNumber(requestModel.getTemplateType());

        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("risk.sbbtype.fbasedataid","=",templateTypeId);
        // The date filters below widen the period to whole months: startdate is compared with the
        // first day of the month of skssqq, and enddate with the last day of the month of skssqz.
        // A mid-month period therefore still admits results that span its full months.
        QFilter qFilter6 = new QFilter("risk.issbshow","=",BooleanEnum.YES.getCode());

        //起始日期
        QFilter qFilter1 = new QFilter("startdate",">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(requestModel.getSkssqq())));
        //结束日期
        QFilter qFilter2 = new QFilter("enddate","<=",DateUtils.getLastDateOfMonth(DateUtils.stringToDate(requestModel.getSkssqz())));
        //等级
        QFilter qFilter3 = new QFilter("rlevel.id","in",Arrays.asList(1,2,3));
        //风险检查结果列表
        QFilter qFilter4 = new QFilter("status","in", Arrays.asList("0", "2"));
        qFilter4.or(new QFilter("status","=","1").and(new QFilter("dealresult","=","3")));

        QFilter qFilter5 = new QFilter("runorg.id","=",requestModel.getOrgId());
        qFilterList.add(qFilter);
        qFilterList.add(qFilter6);
        qFilterList.add(qFilter1);
        qFilterList.add(qFilter2);
        qFilterList.add(qFilter3);
        qFilterList.add(qFilter4);
        qFilterList.add(qFilter5);
        // The draft-purpose filter is added only when extend params exist and hold a non-empty
        // draftpurpose; the value is compared as text through toString.
        if(EmptyCheckUtils.isNotEmpty(requestModel.getExtendParams()) && EmptyCheckUtils.isNotEmpty(requestModel.getExtendParams().get("draftpurpose"))){
            QFilter qFilter7 = new QFilter("risk.draftpurpose","=", requestModel.getExtendParams().get("draftpurpose").toString());
            qFilterList.add(qFilter7);
        }
        // All collected filters are applied together, and only id, risk name, risk number and
        // description are fetched.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_handle_list", "id,risk.name,risk.number,riskdesc",
                qFilterList.toArray(new QFilter[0]));
        // An empty list, never null, is returned when nothing matches.
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            return resultList;
        }

        return Arrays.stream(dynamicObjects)
                .map(RiskDataServiceImpl::createTctrcMap)
                .collect(Collectors.toList());
    }

    /**
     * Resolves a template type number to the id of its single tpo_template_type record;
     * queryTctrcResult matches this id against the risk's sbbtype base-data field.
     */
    private String queryTemplateTypeIdByNumber(String templateType){
        QFilter qFilter = new QFilter("number","=",templateType);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_template_type", "id",new QFilter[]{qFilter});
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            throw new KDBizException( String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type未查询到记录"
                    ,"RiskDataServiceImpl_0","taxc-bdtaxr",new Object[]{}),templateType));
        }else if(dynamicObjects.length != 1){
            throw new KDBizException(String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type查询到多条记录",
                    "RiskDataServiceImpl_1","taxc-bdtaxr", new Object[]{}),templateType));
        }

        return dynamicObjects[0].getString("id");
    }

    @Override
    public List<Map<String,String>> queryTctrcResultByTax(String taxtype, Date skssqq, Date skssqz) {
        // The entry log records the raw arguments. The result size is logged only when something
        // matched, because the empty case returns early.
        logger.info("queryTctrcResultByTax invoke,params:taxtype={},skssqq={},skssqz={}",taxtype,skssqq,skssqz);
        List<Map<String,String>> resultList = new ArrayList<>(10);

        // Unlike queryTctrcResult, the tax type is matched with like, and no organization or
        // draft-purpose filter is applied, so results from any organization can be returned.
        QFilter qFilter = new QFilter("risk.sbbtype.fbasedataid","like",taxtype);
        QFilter qFilter6 = new QFilter("risk.issbshow","=", BooleanEnum.YES.getCode());

        //起始日期
        QFilter qFilter1 = new QFilter("startdate",">=", DateUtils.getFirstDateOfMonth(skssqq));
        //结束日期
        QFilter qFilter2 = new QFilter("enddate","<=",DateUtils.getLastDateOfMonth(skssqz));
        //等级
        QFilter qFilter3 = new QFilter("rlevel.id","in",Arrays.asList(1,2,3));
        //风险检查结果列表
        QFilter qFilter4 = new QFilter("status","in", Arrays.asList("0", "2"));
        qFilter4.or(new QFilter("status","=","1").and(new QFilter("dealresult","=","3")));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_handle_list", "id,risk.name,risk.number,riskdesc",
                new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3, qFilter4, qFilter6});
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            return resultList;
        }
        List<Map<String, String>> result = Arrays.stream(dynamicObjects)
                .map(RiskDataServiceImpl::createTctrcMap)
                .collect(Collectors.toList());
        logger.info("queryTctrcResultByTax invoke,result size:{}",result.size());

        return result ;
    }
}
