/*
 * Hooks that a unified declaration edit page calls to let each report type adjust loading,
 * validation, button state and the outgoing declare request. Every method except setView has a
 * default that does nothing or returns a neutral value, so an implementation overrides only the
 * steps it needs. Implementations read and write the page through the view passed to setView,
 * which the factory sets before handing the service out.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface UnifiedDeclareReportEditService {

    /**
     * Must be called before any hook that touches the page. Implementations keep the view for
     * later calls.
     */
    void setView(IFormView view);

    default void beforeInit() {}

    /**
     * 初始化
     */
    default void init() {}

    default void loadFromOtherPage(Map<String, Object> customParams) {}

    default void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {}

    /**
     * Returns the parameters to be used further. The default ignores the input and returns an
     * immutable empty map, so callers must not write into it.
     */
    default Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return Collections.emptyMap();
    }

    default void doInLoadFromHyperLinkClick(String sbbid) {}

    /**
     * 校验机构纳税设置
     */
    default boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }

    default String getTemplateType(){
        return "";
    };

    default String getTaxType() { return null; };

    /**
     * Lets an implementation add data to the request before it is sent. The default returns the
     * same object unchanged.
     */
    default DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    default String getDeclareFormId() {
        return "bdtaxr_unideclare_multi";
    }

    default void setExtendsControlsByBillstatus(String billstatus) {

    }

    /**
     * 是否使用申报宝组织以外的纳税人
     */
    default boolean isDefaultOrg() {
        return true;
    }

    /**
     * The default 0L does not name any real organization.
     */
    default Long getCustomOrg(Map<String, Object> customParams) {
        return 0L;
    }

    default boolean checkNcpOrgConfig(Long orgid) {
        return false;
    }

    /**
     * 初始化所属期
     * @param orgId
     * @param customParams
     */
    default void initPeriod(String orgId, Map<String, Object> customParams) {}

    /**
     * 打开内部页面前校验参数
     */
    default boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    /**
     * 校验所属期起止日期
     * @param startDate
     * @param endDate
     */
    default Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // Returns null rather than true or false, leaving the outcome of the date check to the
        // caller.
        return null;
    }

   default void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {}

   /**
    * Returning false stops the operation named by operateKey.
    */
   default boolean beforeClickCheckStatus(String operateKey) {
       return true;
   }

   default void setExtendControllsStatus(String operationType) {}
   /**
    * 自定义事件
    * @param orgId
    * @param startDate
    * @param endDate
    * @param operationKey
    */
    default void customEvent(String orgId, String startDate, String endDate, String operationKey){

    };

    /**
     * 提交等操作更新纳税组织信息
     */
    default Map<String, String> getUpdateNsrxxMap(){
        // The immutable empty map means there are no taxpayer fields to update.
        return Collections.emptyMap();
    };

    /**
     * 提交等操作成功后调用
     */
    default void doAfterSuccessSave(){

    };

    default void enableSubmitBtn(){

    };

    default Map<String, String> bussinessUpdateMap(Map<String, String> currentMap){
        // Ignores currentMap and returns an immutable empty map.
        return Collections.emptyMap();
    };

    default String[] getTaxLimits(){
        // Each element is a tax period kind. The default allows only the monthly period.
        return new String[]{"month"};
    };

    /**
     * 是否打开页面
     */
    default boolean viewDialog(){
        return Boolean.TRUE;
    }

    default Map<String, String> getMainTableExtendParams() {return Collections.emptyMap();};

}
