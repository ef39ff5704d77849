/*
 * Shared declaration constants and one localised title suffix. The main-table field string is used
 * to select the header fields and entry fields of tcvat_nsrxx. LONG_SBBID_ENTITIES decides in
 * DataSaveService whether sbbid is written as a Long or as a String.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报常量。
 */
public class DeclareConstant {

    /** 多维模型（3.0）版本号 */
    public static final String MODEL_VERSION_THREE = "3.0";

    /** 重新取数事件 */
    public static final String REGETDATA_KEY = "regetdata";

    /** 申报主表 tcvat_nsrxx 的表头字段及缴款、缓缴读取的分录字段 */
    public static final String ENTITY_MAIN_ALL_FIELD_STRING = "id,billno,billstatus,org,type,skssqq,skssqz,taxlimit,"
            + "declarestatus,declaretype,datatype,sbrq,bqybtse,sjje,qjje,templateid,declaremethod,taxauthority,paystatus,"
            + "declarer,payer,paydate,paytype,deferpayapply,archivestatus,creator,createtime,modifier,modifytime,auditor,auditdate,"
            + "versiontype,declaredate,serialno,entryentity.deferpayapply1";

    /** 申报表id以长整型保存在 sbbid 上的实体 */
    public static final List<String> LONG_SBBID_ENTITIES = Collections.singletonList("tcret_declare_main");

    /** 已申报数据的页面标题后缀 */
    public static String getDeclaredDatdCn() {
        // The suffix is loaded through ResManager with key DeclareConstant_0, so the text follows
        // the user's language.
        return ResManager.loadKDString("（已申报数据）", "DeclareConstant_0", "taxc-bdtaxr-common");
    }
}
