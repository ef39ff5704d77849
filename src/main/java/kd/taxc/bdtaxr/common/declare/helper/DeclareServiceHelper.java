/*
 * Groups three independent operations: checking that a header exists by id, drawing bill numbers
 * from the coding rule, and querying declaration data through a new TaxDeclareDataServiceImpl on
 * each call.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 申报表公共服务：申报表是否存在、申报表编号（编码规则，跳过已被占用的编号）、申报数据查询 */
public class DeclareServiceHelper {

    public static boolean exists(String sbbid) {
        // A blank or non-numeric id returns false without querying.
        return StringUtil.isNotBlank(sbbid) && sbbid.matches("\\d+")
                && QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid))});
    }

    public static String generateSBBNo(String entity) {
        return generateSBBNo(entity, null, null);
    }

    public static String generateSBBNo(String entity, DynamicObject dataObject, String orgId) {
        String number;
        // Numbers are drawn from the coding rule until one is not yet used as a billno in the
        // entity. Each draw costs an existence query, and the loop repeats for as long as the rule
        // returns taken numbers.
        do {
            number = CodeRuleServiceHelper.getNumber(entity, dataObject, orgId);
        } while (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("billno", "=", number)}));
        return number;
    }

    public static DeclareResponseModel queryData(DeclareRequestModel requestModel) {
        return new TaxDeclareDataServiceImpl().queryData(requestModel);
    }
}
