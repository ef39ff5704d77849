/*
 * String keys and names shared by the tax declaration pages: page cache keys, front-end event
 * types, entity names, a field select list and separators. The "_" display separator matches the
 * one passed when declaration values are queried for display. Stored keys use "#" instead, so code
 * moving between the two forms must swap separators. Apart from one set filled in a static block,
 * every value is a plain constant.
 */
package kd.taxc.bdtaxr.business.constant;

import java.util.HashSet;
import java.util.Set;

/**
 * 增值税申报业务常量
 */
public class TaxDeclareConstant {

    /** 填报第一步界面标识*/
    public static String CUSTOM_CONTROL="customcontrolap";
	/** 缓存当前表单数据 */
	public static final String CACHE_CURRENT_DATA = "current_data";
	/** 缓存更新标志 */
	public static final String CACHE_UPDATA_CELLID = "updata_cellid";
	/**聚焦单元格*/
	public static final String CACHE_UPDATA_FOCUS = "focus";
	/** 批注数据 */
	public static final String CACHE_UPDATA_REMARK = "remark_data";
	/** 公式单元格缓存key */
	public static final String CACHE_CELLTYPE_FORMULA_LIST = "CACHE_CELLTYPE_FORMULA_LIST";
	/** 缓存要更新的cellkey */
	public static final String CACHE_UPDATA_CELLID_SAVE = "updata_cellid_save";
	/** 要删除的cellkey */
	public static final String CACHE_DELETE_CELLIDS = "delete_cellids";
	/** 缓存当前请求参数 */
	public static final String CACHE_DECLARE_REQUEST = "declareRequest";
	/** 缓存需要更新的父订单 */
	public static final String CACHE_UPDATA_CELLID_PARENT = "updata_cellid_parent";
	/** 缓存申报页面的所有数据 */
	public static final String CACHE_DECLARE_DATA = "declareData";
	/** 缓存申报页面数据的key */
	public static final String DECLARE_PAGE_CACHE = "declarePageCache";
	/** 页面显示数据事件类型 */
	public static final String SHOW_DATA = "showData";
	/** 显示基础资料事件类型 */
	public static final String EVENT_SHOW_BASE_DATA = "showBaseData";
	/** 显示基础资料详情事件类型 */
	public static final String EVENT_SHOW_BASE_DATA_DETAIL = "showBaseDataDetail";
	/** 执行增值税第五分表的选择sheet */
	public static final String EVENT_SELECT_SHEET = "selectSheet";
	/** 申报明细出发事件标志 */
	public static final String EVENT_DETAIL = "detail";
	/** 添加备注 */
	public static final String EVENT_SHOW_ADD_REMARK = "showAddRemark";
	/** 数据变更事件 */
	public static final String EVENT_CHANGE_DATA = "changeData";
	/** 数据变更参数 */
	public static final String CHANGE_DATA_PARAMS = "changeDataParams";
	/** 重算参数 */
	public static final String DYN_ROW_CHANGE_DATA_PARAMS = "dynRowChangeDataParams";
	/** 动态行公式单元格计算 */
	public static final String DYN_ROW_CALCULATE = "dynamicRowCalculate";
	/** 动态行新增数据 */
	public static final String DYN_ROW_FOR_ADD = "dynRowForAdd";
	/** 动态行公式中删除行数 */
	public static final String DYN_ROW_CELL_LIST_FOR_DEL = "dynRowCellListForDel";

	/** 数据变更分析方法 */
	public static final String CHANGE_DATA_FUNC = "changeDataFunc";
	/** 新建一行数据分析方法 */
	public static final String CREATE_NEW_DATA_FUNC = "createNewDataFunc";
	/** 跳转事件类型 */
	public static final String EVENT_HREF = "datahref";
	/** 需要更新的cellentity的cellkey */
	public static final String UPDATE_CELL_ENTITY_MAP = "updateCellEntityMap";
	/** 前端新增一行动态行 */
	public static final String EVENT_ADD_ROW = "addRow";
	/** 前端删除一行动态行 */
	public static final String EVENT_DELETE_ROW = "delRow";

	public static final String REFRESH = "refresh";

	/** 基础对象是码值的档案选择单独设置 */
	public static final String BASEDATA_ENTITY_ID = "baseEntityId";


	/** 保存时分割符 */
	public static final char SPLIT_STRING_SAVE = '#';
	/** 展示时分割符 */
	public static final char SPLIT_STRING_SHOW = '_';
	/** 申报界面模板 */
	public static final String HTML_TEMPLATE = "htmlTemplate";
	/** 单元格点击弹窗 */
	public static final String CELL_CLICK_POPUP = "cell_click_popup";
	/** 单元格键 */
	public static final String CELL_KEY = "cellKey";

	/** 增值税风险跳转 */
	public static final String JUMP_TCTRC_RISK = "jumptotctrcrisk";
	/** 增值税动态表格新增、删除行操作 */
	public static final String DYN_BUTTON_CLICK = "dynButtonClick";

	/**
	 * Id field names. SBBID is also listed in BASE_FIELD_LAST and in MAIN_DECLARE_ALL_FIELDS.
	 */
	public static final String ID = "id";
	public static final String SBBID = "sbbid";
	/** 申报主表 */
	public static final String MAIN_DECLARE = "tpo_declare_main_tsc";

	/**
	 * Comma-separated select list for the main declaration entity. It joins header fields with
	 * entryentity cell fields (row, column, cell number, value and more), so one query returns a
	 * declaration with its cells. A field left out here is not loaded by queries that use this
	 * list.
	 */
	public static String MAIN_DECLARE_ALL_FIELDS = "billno,billstatus,creator,auditor," +
			"org,templatetype,skssqq,skssqz,taxlimit,declarestatus,datatype,sblx,sbrq,serialno,bqybtse,yssr,nsrsbh,nsrmc," +
			"modifier,auditdate,createtime,modifytime,tcrettype,apanage,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype," +
			"phonenum,templateid,declaremethod,taxauthority,paystatus,declarer,payer,paydate,paytype,attachment,archivestatus," +
			"archivetime,businessno,declaredate,deferpayapply,groupid,ismodified,operator,operatorno,jbrphone,jbrysfzjlx,maindataid,qjje," +
			"riskcontent,riskstatus,sbbid,sjje,taxrefundstatus,taxsourcetype,zerodeclare,taxsourceid," +
            "entryentity.row,entryentity.column,entryentity.cellnumber," +
			"entryentity.dynrowno,entryentity.index,entryentity.value,entryentity.valuetype," +
            "id,entryentity.id,entryentity.seq";
	/** 申报明细表 */
	public static final String DATA_DECLARE = "tpo_declare_detail_tsc";

	/**
	 * Value type names handled as numbers. Basedata is included, so base data references fall into
	 * the numeric group.
	 */
	public static final String[] NUMBER_TYPES = new String[]{"Decimal", "Integer","Long", "Double","Basedata"};
	
	public static final String EWBLXH = "ewblxh";
	/**
	 * String form of SPLIT_STRING_SAVE, for calls that take a String instead of a char.
	 */
	public static final String SPLIT_STRING = "#";
	/**
	 * Four base field names, added once in the static block below. Being a HashSet, it supports
	 * fast membership checks but keeps no insertion order.
	 */
	public static final Set<String> BASE_FIELD_LAST = new HashSet<>();
	static{
		BASE_FIELD_LAST.add("id");
		BASE_FIELD_LAST.add("ewblxh");
		BASE_FIELD_LAST.add("ewblname");
		BASE_FIELD_LAST.add("sbbid");
	}

	/** 实体和字段映射关系*/
	public static final String ENTITY_FIELD_MAP = "entity_field_map";
	/** 公式单元格集合*/
	public static final String FORMULA_COLLECTION = "formula_collection";
	/** 风险结果集*/
	public static final String RISK_RESULT_LIST = "riskResultMap";

	/** 风控校验提示类型：预警 */
	public static final String CHECK_WARNING = "A";
	/** 风控校验提示类型：错误 */
	public static final String CHECK_ERROR = "B";
	/** 重新取数key(htmlTemplate可见)*/
	public static final String REGETDATA_KEY = "regetdata";
}
