/*
 * Drives a tax payment record form. Each time data is bound it shows or hides the
 * accounting-entity, business-dimension and project fields according to the provision share plan
 * that matches the org, tax type and period. It also recomputes the late fee and shows the zszm
 * field only for certain tax types. An uploaded Excel inventory is checked against a fixed
 * 16-column header, then each row is validated, and the first electronic tax slip number and
 * taxable voucher number that match the form's tax type and period are written back. Removing the
 * attachment clears those two fields, and the download operation serves the blank template from
 * the classpath.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 缴款记录界面插件
 */
public class PayRecordFormPlugin extends AbstractFormPlugin implements UploadListener,AttachmentMarkListener,BeforeF7SelectListener{
    private static Log logger = LogFactory.getLog(PayRecordFormPlugin.class);
    //清册导入模板表头字段
    private static String getName(int i){
        // The map is rebuilt on every call, and index 0 to 15 gives the localized header text
        // expected in that template column; any other index yields null. uploadFile compares
        // header cells to these strings exactly, so a template's header must be in the current
        // language, including the trailing asterisks that mark required columns.
        Map<Integer,String> result = new HashMap();
        result.put(0,ResManager.loadKDString("公司编码*","PayRecordFormPlugin_0", "taxc-bdtaxr"));
        result.put(1,ResManager.loadKDString("公司名称","PayRecordFormPlugin_1", "taxc-bdtaxr"));
        result.put(2,ResManager.loadKDString("公司税号","PayRecordFormPlugin_2", "taxc-bdtaxr"));
        result.put(3,ResManager.loadKDString("申报表名称","PayRecordFormPlugin_3", "taxc-bdtaxr"));
        result.put(4,ResManager.loadKDString("征收项目*","PayRecordFormPlugin_4", "taxc-bdtaxr"));
        result.put(5,ResManager.loadKDString("征收品目","PayRecordFormPlugin_5", "taxc-bdtaxr"));
        result.put(6,ResManager.loadKDString("所属期起*","PayRecordFormPlugin_6", "taxc-bdtaxr"));
        result.put(7,ResManager.loadKDString("所属期止*","PayRecordFormPlugin_7", "taxc-bdtaxr"));
        result.put(8,ResManager.loadKDString("缴款日期","PayRecordFormPlugin_8", "taxc-bdtaxr"));
        result.put(9,ResManager.loadKDString("缴款期限","PayRecordFormPlugin_9", "taxc-bdtaxr"));
        result.put(10,ResManager.loadKDString("应缴税额","PayRecordFormPlugin_10", "taxc-bdtaxr"));
        result.put(11,ResManager.loadKDString("实缴金额","PayRecordFormPlugin_11", "taxc-bdtaxr"));
        result.put(12,ResManager.loadKDString("滞纳金","PayRecordFormPlugin_12", "taxc-bdtaxr"));
        result.put(13,ResManager.loadKDString("税款状态","PayRecordFormPlugin_13", "taxc-bdtaxr"));
        result.put(14,ResManager.loadKDString("电子税票号码","PayRecordFormPlugin_14", "taxc-bdtaxr"));
        result.put(15,ResManager.loadKDString("应税凭证号","PayRecordFormPlugin_15", "taxc-bdtaxr"));
        return result.get(i);
    }

    /**
     * These keys name the view controls that setDimensionField toggles. ACCOUNTORG and ACCORG are
     * kept mutually exclusive when a plan is found.
     */
    private String ACCOUNTORG = "accountorg"; //会计主体
    private String ACCORG = "accorg"; //业务会计主体
    private String BIZDIMENSIONTYPE = "bizdimensiontype"; //业务维度
    private String BIZDIMENSIONNAME = "bizdimensionname"; //业务维度名称
    private String BIZDIMENSIONID = "bizdimensionid"; //业务维度id
    private String PROJECTNUMBER = "projectnumber"; //项目编码
    private String PROJECTNAME = "projectname"; //项目名称
    @Override
    public void afterBindData(EventObject e) {
        setDimensionField();
        setZnjValue();//滞纳金计算
        setZszm();
    }
    //指定税种显示 zszm 字段，其余隐藏
    private void setZszm(){
        // A null or unlisted tax type fails the contains check, which hides zszm.
        String taxtype = (String) this.getModel().getValue("taxtype");
        List<String> typeList = Arrays.asList("stbcbcf","stbcbcf_jsqsr","stbcbcf_kcqsr","stbcbcf_qtsr");
        if(typeList.contains(taxtype)){
        	this.getView().setVisible(true, "zszm");
        }else{
        	this.getView().setVisible(false, "zszm");
        }
    }

    //滞纳金计算
    private void setZnjValue(){
        Object paystatus = this.getModel().getValue("paystatus");
        // The fee and delay flag are reset first, so a record with no deadline, an unknown status
        // or no overdue days ends with a fee of 0 and is marked not delayed.
        this.getModel().setValue("gsznj", 0d);//默认清0
        this.getModel().setValue("isdelay", "0");//默认非延迟缴纳状态
        if(this.getModel().getValue("deadline")!=null){
            // The -1 sentinel stays when paystatus is neither "2" nor "1" with a pay date, so the
            // overdue branch below is skipped.
            int dayDiff = -1;
            Object syqjje = null;//计算滞纳金的金额基数
            // Status "2" measures the overdue days up to today against syqjje, and status "1"
            // measures them up to the pay date against yjje.
            if("2".equals(paystatus)){ //按当前日期计算逾期天数
                dayDiff = DateUtils.getDayDiff((Date)this.getModel().getValue("deadline"),new Date());
                syqjje = this.getModel().getValue("syqjje");
            }else if ("1".equals(paystatus) && this.getModel().getValue("paydate")!=null){//按缴款日期计算逾期天数
            	dayDiff = DateUtils.getDayDiff((Date)this.getModel().getValue("deadline"),(Date)this.getModel().getValue("paydate"));
                syqjje = this.getModel().getValue("yjje");
            }
            // Only a positive difference from the deadline to the comparison date counts as
            // overdue, and it is stored in delaynum even when no base amount exists.
            if(dayDiff > 0){
                this.getModel().setValue("delaynum",dayDiff);
                this.getModel().setValue("isdelay","1"); //1代表延迟缴纳
                if(syqjje != null){
                    //0.0005 = 0.05%
                    BigDecimal gsznj = BigDecimalUtil.multiplyObject(BigDecimalUtil.multiplyObject(dayDiff, BigDecimalUtil.toBigDecimal(syqjje),2),"0.0005",2);
                    this.getModel().setValue("gsznj",gsznj);
                }
            }
        }
    }

    /**业务维度、项目编码、项目名称、会计主体字段显隐
     *
     */
    private void setDimensionField(){
        DynamicObject taxorg = (DynamicObject)this.getModel().getValue("org");
        String taxtype = (String)this.getModel().getValue("taxtype");
        // The "hbs" type is looked up under the category "hjbhs" when resolving the base tax id.
        if("hbs".equals(taxtype)){
            taxtype = "hjbhs";
        }
        Long baseTaxId = AccrualListEnum.getBaseTaxIdByCategory(taxtype);
        // With no org or no base tax id, no plan can be queried, so every optional field except
        // ACCOUNTORG is hidden.
        if(taxorg!=null && baseTaxId!=null){
            // The query is filtered by the single org id, the base tax category, the China tax
            // system and the record's period start and end.
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")),
                    baseTaxId, AccrualConstant.TAXSYSTEM_CHINA,
                    getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"));
            if(EmptyCheckUtils.isNotEmpty(taxResult.getData())){
                // Only the first returned plan entry decides visibility.
                DynamicObject entry = taxResult.getData().get(0);
                boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
                String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
                //项目编码、项目名称
                this.getView().setVisible(isdimprovision,PROJECTNUMBER,PROJECTNAME);
                //会计主体
                boolean containsAccountOrg = isdimprovision&&provisiondimension.contains("accountorg");
                this.getView().setVisible(containsAccountOrg,ACCORG);
                // The two accounting-entity fields swap visibility: exactly one of ACCORG and
                // ACCOUNTORG is shown.
                this.getView().setVisible(!containsAccountOrg,ACCOUNTORG);
                //业务维度
                boolean containsBusinessdimension = isdimprovision&&provisiondimension.contains("businessdimension");
                this.getView().setVisible(containsBusinessdimension,BIZDIMENSIONTYPE,BIZDIMENSIONNAME);
            }else{
                // BIZDIMENSIONID is hidden here, but the branch above never shows it.
                this.getView().setVisible(false,ACCORG,BIZDIMENSIONTYPE,BIZDIMENSIONNAME,BIZDIMENSIONID,PROJECTNUMBER,PROJECTNAME);
            }
        }else{
            this.getView().setVisible(false,ACCORG,BIZDIMENSIONTYPE,BIZDIMENSIONNAME,BIZDIMENSIONID,PROJECTNUMBER,PROJECTNAME);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取组织
        Long taxOrg = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(null);
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);

        // 按组织关联关系过滤会计主体
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // The filter is appended to the event's own filter list, so the accounting-entity F7 lists
        // only the org ids that the take-relation lookup returns for this org and period.
        customQFilters.add(new QFilter("id", "in", orgRelations));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The template's file name is localized, so the classpath resource under /declare/ is
        // looked up by the current language's name.
        if(operateKey.equals("download")){
            String fileName = ResManager.loadKDString("税局申报清册模板.xlsx","PayRecordFormPlugin_16", "taxc-bdtaxr");
            String path = "/declare/"+fileName;
            downloadFile(path,fileName);
        }
    }

    /**
     * 下载文件
     */
    private void downloadFile(String filePath,String fileName){
        // The try-with-resources closes the resource stream after it has been copied into the temp
        // file cache.
        try (InputStream in = this.getClass().getResourceAsStream(filePath)) {
            // The stream is saved under fileName with a lifetime argument of 5000, and the
            // returned URL is opened for the user to download.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            getView().openUrl(url);
        } catch (IOException e) {
            // An IOException is rethrown as a business exception with an empty error code and the
            // exception text as its message.
            throw new KDBizException(e,new ErrorCode("",e.toString()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // This wiring links the attachment panel's mark and upload events, the accountorg F7
        // filter and the download button to this plugin.
        AttachmentPanel panel = this.getView().getControl("attachmentpanel");
        panel.addMarkListener(this);
        panel.addUploadListener(this);
        BasedataEdit accountorgBase = this.getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);
        this.addClickListeners("download");
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded file's URL is read.
        Map<String,Object> urls = (Map)evt.getUrls()[0];
        String url = (String)urls.get("url");
        try {
            boolean flag = uploadFile(url,evt);
            if(!flag){
                // uploadFile sets the cancel message itself before returning false, and that
                // message is shown when the upload is cancelled here.
                evt.setCancel(true);
            }
        } catch (IOException e) {
            // An IOException is only logged, so the upload is not cancelled in that case.
            logger.error("upload fail",e);
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // These are the two fields that a successful upload fills in.
        this.getModel().setValue("electrictaxno",null);
        this.getModel().setValue("yspzno",null);
    }

    private boolean uploadFile(String fileUrl,UploadEvent evt) throws IOException {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        //分解附件地址中的查询参数
        String[] queryParams = new URL(fileUrl).getQuery().split("&");
        Map<String, String> downloadFileParams = new HashMap<>(16);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        InputStream inStream = content.getInputStream();
        // WorkbookFactory detects the Excel format from the stream, and only the first sheet is
        // read.
        Workbook sheets = WorkbookFactory.create(inStream);
        Sheet sheetDetail = sheets.getSheetAt(0);
        int lastRowNum = sheetDetail.getLastRowNum();
        //校验模板表头
        if (lastRowNum == 0) {
            evt.setCancelMsg(ResManager.loadKDString("请导入已填写数据的模板。","PayRecordFormPlugin_20", "taxc-bdtaxr"));
            return false;
        }
        if (lastRowNum > 0) {
            // The header is checked for all 16 columns. String.valueOf on a missing cell gives
            // "null", which never equals a header label, so any gap fails the check.
            for (int i = 0; i < 16; i++) {
                Row row = sheetDetail.getRow(0);
                if(null==row){
                	evt.setCancelMsg(ResManager.loadKDString("请导入正确的模板。","PayRecordFormPlugin_17", "taxc-bdtaxr"));
                	return false;
                }
                String value = String.valueOf(row.getCell(i));
                String trueValue =getName(i);
                if (!trueValue.equals(value)) {
                    evt.setCancelMsg(ResManager.loadKDString("请导入正确的模板。","PayRecordFormPlugin_17", "taxc-bdtaxr"));
                    return false;
                }
            }
        }
        //读取数据行并写入界面
        ArrayList<String> coNumberList = new ArrayList<>();
        ArrayList<String> taxItemList = new ArrayList<>();
        ArrayList<String> electrictaxnoList = new ArrayList<>();
        ArrayList<String> yspznoList = new ArrayList<>();
        String notNullMsg = ResManager.loadKDString("必录字段不得为空。","PayRecordFormPlugin_18", "taxc-bdtaxr");
        String commonMsg = ResManager.loadKDString("第%1$s行%2$s","PayRecordFormPlugin_22", "taxc-bdtaxr") ;
        // Rows 1 to lastRowNum are data rows, and blank (null) rows are skipped. The row number in
        // error messages is this index, so the first data row is reported as row 1.
        for (int i = 1; i<=lastRowNum;i++){
            if (sheetDetail.getRow(i) != null) {
                Cell code = sheetDetail.getRow(i).getCell(0);
                // Company code (column 0) and tax item (column 4) must be non-empty. The period
                // columns 6 and 7 need only exist here, because their type is checked when they
                // are read as dates.
                if(null==code||getCellText(code).equals("")){
                    evt.setCancelMsg(String.format(commonMsg,i,notNullMsg));
                    return false;
                }
                addElement(code,coNumberList);
                Cell taxitem = sheetDetail.getRow(i).getCell(4);
                if(null==taxitem||getCellText(taxitem).equals("")){
                    evt.setCancelMsg(String.format(commonMsg,i,notNullMsg));
                    return false;
                }
                Cell qq = sheetDetail.getRow(i).getCell(6);
                Cell qz = sheetDetail.getRow(i).getCell(7);
                if(null==qq||null==qz){
                    evt.setCancelMsg(String.format(commonMsg,i,notNullMsg));
                    return false;
                }
                try {
                	// getDateCellValue throws for text cells, and this catch reports it as a
                	// date-format error. The catch also covers any exception raised by the element
                	// helpers in the same block.
                	String skssqq = DateUtils.format(qq.getDateCellValue());
                	String skssqz = DateUtils.format(qz.getDateCellValue());
                	addElement(taxitem,taxItemList);
                    // Columns 14 and 15 hold the electronic tax slip number and the taxable
                    // voucher number. Each is kept only if its row's tax item and period match
                    // this form.
                    addOtherElement(sheetDetail.getRow(i).getCell(14),electrictaxnoList,taxitem,skssqq,skssqz);
                    addOtherElement(sheetDetail.getRow(i).getCell(15),yspznoList,taxitem,skssqq,skssqz);
                } catch (Exception e) {
                    logger.error("清册中日期类型有误，qq：{}，qz：{}",qq,qz);
                    evt.setCancelMsg(String.format(commonMsg,i,ResManager.loadKDString("日期类型格式有误，请调整。","PayRecordFormPlugin_21", "taxc-bdtaxr")));
                    return false;
                }
            }
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgNumber = org.getString("number");
        // Only the first collected company code is compared with the form org's number.
        if(!orgNumber.equals(coNumberList.get(0))){
            evt.setCancelMsg(ResManager.loadKDString("导入公司编码与当前缴纳单公司不符。","PayRecordFormPlugin_19", "taxc-bdtaxr"));
            return false;
        }
        if(!electrictaxnoList.isEmpty()){
            // The first matching value from each list is written to the form, and a list with no
            // match leaves its field unchanged.
            this.getModel().setValue("electrictaxno",electrictaxnoList.get(0));
        }
        if(!yspznoList.isEmpty()){
            this.getModel().setValue("yspzno",yspznoList.get(0));
        }

        return true;
    }

    private String getCellText(Cell cell){
        try {
            // A numeric or formula cell makes getStringCellValue throw IllegalStateException, so
            // the fallback formats the value as Excel displays it. For example, a numeric 1001
            // becomes "1001".
            return cell.getStringCellValue();
        } catch (IllegalStateException e) {
            return new DataFormatter().formatCellValue(cell);
        }
    }

    private void addElement(Cell cell,ArrayList<String> list){
        String value = getCellText(cell);
        // Empty text is dropped, so the list holds only non-empty values in row order.
        if(StringUtils.isNotEmpty(value)){
            list.add(value);
        }
    }

    //取与当前单据税种及所属期匹配的电子税票号码或应税凭证号
    private void addOtherElement(Cell cell,ArrayList<String> list,Cell taxitem,String skssqq,String skssqz){
        // The form's period dates are formatted with the same DateUtils.format used for the row's
        // dates, so the two can be compared as strings.
        String taxtype = (String) this.getModel().getValue("taxtype");
        String startdate = DateUtils.format((Date)this.getModel().getValue("skssqq"));
        String enddate = DateUtils.format((Date)this.getModel().getValue("skssqz"));
        String value = String.valueOf(cell);
        String item = String.valueOf(taxitem);
        // Once the list has a value, later rows are ignored, so only the first match is kept. A
        // missing cell becomes "null" through String.valueOf and is excluded by this check.
        if(list.size()==0 && StringUtils.isNotBlank(value) && !"null".equals(value)){
            // The form's tax type codes are translated to the codes that nssbMatchBaseName
            // understands, for example "ccs" becomes "tcvvt".
            if(taxtype.equals("zys")){
            	taxtype = "tcrt";
            }
            if(taxtype.equals("ccs")){
            	taxtype = "tcvvt";
            }
            if(taxtype.equals("hbs")){
            	taxtype = "tcept";
            }
            if(taxtype.equals("szys")){
            	taxtype = "tcwat";
            }
            MultiLangEnumBridge type = DeclareTaxType.nssbMatchBaseName(taxtype);
            if(null!=type){
                String taxName = type.loadKDString();
                // A value is kept only when the row's tax item text equals that tax type's
                // localized name and both period dates match the form's.
                if(item.equals(taxName)&&startdate.equals(skssqq)&&enddate.equals(skssqz)){
                    list.add(value);
                }
            }
        }
    }

}
