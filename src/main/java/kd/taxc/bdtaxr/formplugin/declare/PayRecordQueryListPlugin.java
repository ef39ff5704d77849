/*
 * Drives the pay-record list (bdtaxr_pay_record) in two modes chosen by the "menu" custom
 * parameter, a deferral mode and a pay mode, which hide different buttons, columns and links.
 * Display hooks work out delay values per row and narrow the tax-type filters and query to the
 * codes mapped to the current app id. Operation keys start multistep flows. Pay checks the
 * selection, asks for confirmation and opens a pay-date dialog; then, under per-record distributed
 * locks, it marks records paid, rolls totals and status up to the declarations and sends a message
 * per record. Unpay, unapply and the due-amount adjustment follow similar paths, and the page
 * cache carries state between steps: cached rows, the clicked record id and earlier pay dates.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxdeclare.route.TaxDeclareRouteHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.PayRecordUtils;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Each hook reads the "menu" custom parameter on its own; the code branches on "defer" and "pay",
 * and any other value falls into the non-deferral branches.
 */
public class PayRecordQueryListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(PayRecordQueryListPlugin.class);

    /**
     * Messages are joined with this separator so showMessage can split them back and count lines;
     * its value depends on the host platform.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Tax-type codes allowed per app; these lists are the values of TAXTYPE_MAP and are used both
     * to trim filter combo items and to add an "in" condition to the query.
     */
    private static final List<String> TCVAT_TAXTYPE = Arrays.asList("zzs", "fjsf", "cswhjss", "jyffj","dfjyfj");
    private static final List<String> TCCIT_TAXTYPE = Collections.singletonList("qysds");
    public static final List<String> TCRET_TAXTYPE = Arrays.asList("fcs", "cztdsys", "fcscztdsys", "yhs", "hbs", "szys", "ccs", "qs", "tvpt", "gdzys", "zys","tdzzs","yys");

    public static final List<String> TOTF_TAXTYPE = Arrays.asList("ghjf", "sljsjj", "ljclf", "whsyjsf", "qtsf_tysbb", "ghcbj", "dwfhf", "totf_cjrjybzj", "stbcbcf", "stbcbcf_jsqsr", "stbcbcf_kcqsr", "stbcbcf_qtsr");

    public static final List<String> TCNFEP_TAXTYPE = Arrays.asList("dkdj","kjqysds");
    private static final String MENU = "menu";
    private static final String DEFER = "defer";
    private static final String PAY = "pay";
    private static final String DECLARE_TYPE = "declaretype";
    private static final String ISVOUCHER = "isvoucher";
    private static final String VOUCHERNO = "voucherno";
    private static final String OPERATETIME = "operatetime";
    private static final String YJJE = "yjje";
	private static final String JKBL = "jkbl";
	private static final String PAYSTATUS = "paystatus";
	private static final String SBBID = "sbbid";
	private static final String SBBENTRYID = "sbbentryid";
	private static final String TAXTYPE = "taxtype";
    private static final String HJSQID = "hjsqid";
    /**
     * Status value of a paid pay record; unpaid records carry "2", as set in doCancelPayBtn and
     * matched in updateSbbData.
     */
    private static final String PAYED = "1";
    
	/**
	 * Maps the form's app id to its allowed tax-type codes; an app id missing from the map leaves
	 * the filters and query unrestricted by tax type.
	 */
	private static final Map<String, List<String>> TAXTYPE_MAP = new HashMap<>();
	
	static {
		TAXTYPE_MAP.put("tcvat", TCVAT_TAXTYPE);
		TAXTYPE_MAP.put("tccit", TCCIT_TAXTYPE);
		TAXTYPE_MAP.put("tcret", TCRET_TAXTYPE);
		TAXTYPE_MAP.put("totf", TOTF_TAXTYPE);
		TAXTYPE_MAP.put("tcnfep", TCNFEP_TAXTYPE);
	}
	 
	@Override
	public void initialize() {
		super.initialize();
		// Deferral mode hides the voucher and export buttons; every other menu value, null
		// included, hides the apply-for-deferral and pay buttons.
		String menu = (String) this.getView().getFormShowParameter().getCustomParam(MENU);
		if (DEFER.equals(menu)) {
			this.getView().setVisible(Boolean.FALSE, "genvoucher", "export");
		} else {
			this.getView().setVisible(Boolean.FALSE, "applypay", "pay");
		}
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Columns are removed before the list is built, so removed fields never render; a menu
		// value other than defer or pay keeps every column.
		String menu = (String) this.getView().getFormShowParameter().getCustomParam(MENU);
		if (DEFER.equals(menu)) {
			List<IListColumn> listColumns = args.getListColumns();
			List<IListColumn> collect = listColumns.stream().filter(c -> !ISVOUCHER.equals(c.getListFieldKey())  && !VOUCHERNO.equals(c.getListFieldKey()))
					.collect(Collectors.toList());
			args.setListColumns(collect);
		}
		if (PAY.equals(menu)) {
			List<IListColumn> listColumns = args.getListColumns();
			List<IListColumn> collect = listColumns.stream().filter(c -> !OPERATETIME.equals(c.getListFieldKey())).collect(Collectors.toList());
			args.setListColumns(collect);
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		// Runs once per cell; the key decides which derived value replaces the stored one, and the
		// link check below runs for every column of the row.
		String key = ((ColumnDesc) e.getSource()).getKey();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		DynamicObject rowData = e.getRowData();
		if ("isdelay".equals(key)) {
			// A null delay count leaves the cell unformatted and also returns before the link
			// check below.
			Integer delayNum = PayRecordUtils.getDelayNum(rowData);
			String isdelay = "0";
			if (Objects.isNull(delayNum)) {
				return;
			}
			if (delayNum.intValue() > 0) {
				isdelay = "1";
			}
			e.setFormatValue(isdelay);
		}else if ("gsznj".equals(key)) {
			// Defaults to 0.00 so rows without delay show zero; with delay the amount is formatted
			// in the default locale with at least two decimals and NumberFormat's default maximum
			// of three, so 1234.5 shows as 1,234.50 where comma grouping applies, and 1234.567
			// keeps all three digits.
			e.setFormatValue("0.00");
			Integer delayNum = PayRecordUtils.getDelayNum(rowData);
			if(Objects.nonNull(delayNum) && delayNum.intValue()>0) {
				BigDecimal delayMoney = PayRecordUtils.getDelayMoney(rowData, delayNum);
				NumberFormat nf = NumberFormat.getInstance(); 
				nf.setMinimumFractionDigits(2);
				e.setFormatValue(nf.format(delayMoney));
			}
	    }else if ("skssqq".equals(columnDesc.getKey())) {
	    	// Shows the tax period as a start-to-end range in the current user's date format.
	    	String date = DateUtils
		            .getStartToEndDate(rowData.getDate("skssqq"), rowData.getDate("skssqz"),
		                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
	    	e.setFormatValue(date);
	    }
		String menu = (String) this.getView().getFormShowParameter().getCustomParam(MENU);
		// In pay mode the due amount is never a link, so the adjustment dialog cannot be opened
		// from this list in that mode.
		if (PAY.equals(menu)) {
			e.setNoLinkKey(Collections.singletonList(YJJE));
			return;
		}
		
		if (DEFER.equals(menu)) {
			BigDecimal jkbl = rowData.getBigDecimal(JKBL);
			// intValue truncates, so a ratio like 0.6 continues while 1.0 or 1.5 ends the check
			// here.
			if(jkbl==null || jkbl.intValue()==1) {
				e.setNoLinkKey(Collections.singletonList(YJJE));
				return;
			}
			String paystatus = rowData.getString(PAYSTATUS);
			if(paystatus.equals(PAYED)) {
				e.setNoLinkKey(Collections.singletonList(YJJE));
				return;
			}
			// The counterpart is the record with ratio 1 minus this one (0.4 for 0.6) on the same
			// declaration, entry and tax type but a different bill number; the link stays only if
			// a counterpart exists and is not a single paid record.
			DynamicObject[] collect =getAnotherDeferPart(rowData, jkbl);
			if (collect.length==0 || (collect.length==1 && collect[0].getString(PAYSTATUS).equals(PAYED))) {
				e.setNoLinkKey(Collections.singletonList(YJJE));
			}
		}
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// Export rows get the same delay values written into the row objects here; gsznj is reset
		// to zero for every row, while isdelay is set only when a delay count exists and delaynum
		// only when it is positive.
		DynamicObject[] queryValues = e.getQueryValues();
		for (DynamicObject rowData : queryValues) {
			Integer delayNum = PayRecordUtils.getDelayNum(rowData);
			String isdelay = "0";
			rowData.set("gsznj", 0);// 初始化为0，滞纳金最小为0
			if (!Objects.isNull(delayNum)) {
				if (delayNum.intValue() > 0) {
					isdelay = "1";
					// 滞纳金
					BigDecimal delayMoney = PayRecordUtils.getDelayMoney(rowData, delayNum);
					rowData.set("gsznj", delayMoney);
					rowData.set("delaynum", delayNum);
				}
				rowData.set("isdelay", isdelay);
			}
		}
	}
	
	@Override
	 public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The app id selects the allowed codes; without a mapping the filters keep every combo
		// item.
		String appId = this.getView().getFormShowParameter().getAppId();
		if (appId == null || TAXTYPE_MAP.get(appId) == null) {
			return;
		}
		List<String> taxs = TAXTYPE_MAP.get(appId);
		
		// The common filter and the saved-scheme filter each carry their own tax-type combo, so
		// both lists are trimmed to codes in the app's list.
		List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			String fieldName = filterColumn.getFieldName();
			if(TAXTYPE.equals(fieldName)) {
				CommonFilterColumn column = (CommonFilterColumn) filterColumn;
				column.setComboItems(column.getComboItems().stream()
						.filter(c -> taxs.contains(c.getValue()))
						.collect(Collectors.toList()));
			}
		}
		
		List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
		for (FilterColumn filterColumn : schemeFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			if(TAXTYPE.equals(fieldName)) {
				SchemeFilterColumn column = (SchemeFilterColumn) filterColumn;
				column.setComboItems(column.getComboItems().stream()
						.filter(c -> taxs.contains(c.getValue()))
						.collect(Collectors.toList()));
			}
		}
		
		// For this app the tax-type filter is removed altogether, and the scheme panel also loses
		// the operate-time filter.
		if (appId.equals("tcnfep")) {
			filterColumnList.removeIf(column -> TAXTYPE.equals(column.getFieldName()));
			schemeFilterColumns.removeIf(column -> TAXTYPE.equals(column.getFieldName()));
			schemeFilterColumns.removeIf(column -> OPERATETIME.equals(column.getFieldName()));
			
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The null check comes after super.setFilter has already received the event.
		if(null == e) {
			return;
		}
		List<QFilter> qFilterList = e.getQFilters();
		if(!CollectionUtils.isEmpty(qFilterList)) {
			for(QFilter qFilter : qFilterList) {
				// A plain fcs selection is widened to a prefix match, so codes starting with fcs,
				// such as fcscztdsys in the tcret list, are also returned; only the first matching
				// filter is changed.
				if("taxtype".equals(qFilter.getProperty()) && "fcs".equals(qFilter.getValue())) {
					qFilter.__setCP("like");
					qFilter.__setValue("fcs%");
					break;
				}
			}
		}
        String appId = this.getView().getFormShowParameter().getAppId();
        if (appId != null && TAXTYPE_MAP.get(appId) != null) {
            // Rows are restricted to the app's tax types on top of whatever the user selected.
            qFilterList.add(new QFilter(TAXTYPE, "in", TAXTYPE_MAP.get(appId)));
            
            String declareType = (String) this.getView().getFormShowParameter().getCustomParam(DECLARE_TYPE);
            if (StringUtils.isNotBlank(declareType) && "tccit".equals(appId)) {
            	// For tccit the declare type code is mapped through DeclareCateGory to a set of
            	// template types, while tcnfep compares the type directly.
            	qFilterList.add(new QFilter("nsrtype", "in",DeclareCateGory.valueOfCode(declareType).getTemplateType()));
            }
            
            if (StringUtils.isNotBlank(declareType) && "tcnfep".equals(appId)) {
            	qFilterList.add(new QFilter("nsrtype", "=",declareType));
            }
        }

		String menu = (String) this.getView().getFormShowParameter().getCustomParam(MENU);
		if (DEFER.equals(menu)) {
			// Deferral mode lists only records that have an operate time.
			qFilterList.add(QFilter.isNotNull(OPERATETIME));
		}
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Each operate key hands off to a flow; apply opens a dialog, while pay and unapply first
        // validate and then ask for confirmation.
        String appId = this.getView().getFormShowParameter().getAppId();

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "apply":
                doDeferBtn(appId);
                break;
            case "unapply":
                doCancelDeferBtn(appId);
                break;
	        case "pay":
		        doPayBtn(appId);
		        break;
	        case "unpay":
		        doCancelPayBtn(appId);
		        break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

	    // Both links cancel the default open and run custom navigation instead.
	    BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
	    String fieldName = hyperLinkClickEvent.getFieldName();
	    if ("sbbno".equals(fieldName)) {
			args.setCancel(true);
            toDeclare(args);
	    }
        if (YJJE.equals(fieldName)) {
            args.setCancel(true);
            toYjjeUpdate(args);
            // Stored for doYjjeUpdateCallBack, which needs the id of the edited record; that
            // callback fires only after the non-modal dialog closes, so the id is in the cache by
            // then.
            this.getPageCache().put("selectPayRecordId", hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue().toString());
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		// Only a Yes result continues; unapply then deletes the deferral data, and pay moves on to
		// the pay-date dialog.
		if(MessageBoxResult.Yes!=evt.getResult()) {
			return;
		}
		if("unapply".equals(callBackId)) {
			doConfirmCancelDefer(this.getView().getFormShowParameter().getAppId());
			clearSelect();
		} else if ("pay".equals(callBackId)){
			doConfirmPay();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Each close action id has its own callback; after the pay-date dialog the selection is
		// also cleared.
		if("applypay".endsWith(actionId)) {
			doApplyPayCallBack(evt);
		}
		if ("payDateConfirm".equals(actionId)) {
			doPayDateConfirmCallBack(evt);
			clearSelect();
		}
        if("yjjeUpdate".equals(actionId)) {
            doYjjeUpdateCallBack(evt);
        }
	}

    private void doYjjeUpdateCallBack(ClosedCallBackEvent evt) {
        // A null return means the dialog closed without a new amount, so nothing changes.
        BigDecimal postUpdate = (BigDecimal) evt.getReturnData();
        if (postUpdate == null) {
            return;
        }
        String selectPayRecordId = this.getPageCache().get("selectPayRecordId");
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(selectPayRecordId, "bdtaxr_pay_record");
        // The difference is applied to the counterpart with the opposite sign to keep the pair's
        // total: parts of 600 and 400 with a new value of 650 give a difference of 50, so the
        // counterpart becomes 350 and the sum stays 1000.
        BigDecimal updateNum = postUpdate.subtract(updateObj.getBigDecimal(YJJE));
        updateObj.set(YJJE, postUpdate);
        updateObj.set( "syqjje", postUpdate);

        // 修改本单据table
        updatePayRecordEntryentity(updateObj);

        DynamicObject[] anotherDeferPartList = getAnotherDeferPart(updateObj, updateObj.getBigDecimal(JKBL));
        // With no counterpart the method returns here, before the save below.
        if (anotherDeferPartList.length == 0) {
            return;
        }
        // getAnotherDeferPart loads only a few fields, so the full record is reloaded before it is
        // changed and saved.
        DynamicObject anotherDeferPart = BusinessDataServiceHelper.loadSingle(anotherDeferPartList[0].get("id"), "bdtaxr_pay_record");
        anotherDeferPart.set(YJJE, anotherDeferPart.getBigDecimal(YJJE).subtract(updateNum));
        anotherDeferPart.set("syqjje", anotherDeferPart.getBigDecimal("syqjje").subtract(updateNum));
        updatePayRecordEntryentity(anotherDeferPart);

        // Both records are saved in one call, then the list is refreshed to show the new amounts.
        SaveServiceHelper.save(new DynamicObject[]{updateObj, anotherDeferPart});
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }
    
    private void doPayDateConfirmCallBack(ClosedCallBackEvent evt) {
    	String appId = this.getView().getFormShowParameter().getAppId();
    	// A null date means the dialog was dismissed, so no record changes.
    	Date payDate = (Date) evt.getReturnData();
    	if(payDate==null) {
    		return;
    	}
	    List<DLock> locks = new CopyOnWriteArrayList<>();
    	// Rows cached by doConfirmPay come back as maps keyed by field name; rows whose lock
    	// cannot be taken within the tryLock timeout are left out of this run.
    	List<Map<String, String>> selectRows = SerializationUtils.fromJsonString(this.getPageCache().get("selectRows"), List.class);
    	List<DynamicObject> updateList = new ArrayList<>(selectRows.size());
		selectRows = selectRows.stream().filter(s -> tryLock(locks, s.get("id"))).collect(Collectors.toList());
	    try {
		    for (Map<String, String> row : selectRows) {
		    	String paystatus = row.get(PAYSTATUS);
		    	// Rows cached as paid are skipped, so their payer and date are not overwritten.
		    	if(PAYED.equals(paystatus)) {
		    		continue;
		    	}
		        // The record is reloaded from the database rather than built from the cached map,
		        // so its current values are used.
		        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.get("id"), "bdtaxr_pay_record");
		        BigDecimal yjje = dyo.getBigDecimal(YJJE);
		        // 修改中间表
		        dyo.set(PAYSTATUS, PAYED);
		        dyo.set("sjje", yjje);
		        dyo.set("syqjje", dyo.getBigDecimal("yjje").subtract(dyo.getBigDecimal("sjje")));
		        dyo.set("payer", RequestContext.get().getCurrUserId());
		        dyo.set("paydate", payDate);
		        dyo.set("entrydate", payDate);
				// 更新entryentity表
				updatePayRecordEntryentity(dyo);
				
		     	PayRecordUtils.setZnj(dyo);
		        updateList.add(dyo);
		    }
		    // Pay records must be saved before updateSbbData, which sums their paid amounts from
		    // the database.
		    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		    // If this throws, the success notification and messages below are skipped, the locks
		    // are still released in finally, and the refresh is not reached.
		    updateSbbData(appId, updateList, "pay");
		    this.getView().showSuccessNotification(ResManager.loadKDString("确认缴款成功。", "PayRecordQueryListPlugin_0", "taxc-bdtaxr"));
		    calcElement(updateList, "pay");
		}finally {
			// Every lock taken by tryLock is released, whatever happened in the try block.
			locks.forEach(lock -> Optional.ofNullable(lock).ifPresent(r -> r.unlock()));
		}
    	
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

	private void doApplyPayCallBack(ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();

		if (returnData != null) {
			// The deferral dialog may return a message text; the list is refreshed either way.
			this.getView().showSuccessNotification((String) returnData);

		}
        BillList billList = this.getControl("billlistap");
        billList.refresh();
	}

	private void toDeclare(HyperLinkClickArgs args) {
		String appId = this.getView().getFormShowParameter().getAppId();
		// The app's declare route decides how the declaration opens: route 3.0 goes through
		// setParams with a main declaration record; other routes use the generic link helper,
		// except type totf_cjrjybzj, which also goes through setParams.
		String version = TaxDeclareRouteHelper.getDeclareRouteOfApp(appId);
		Map<String, Object> customParams = new HashMap<>(16);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
		DynamicObject pay = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "bdtaxr_pay_record");

		// 2.0 and 3.0
		if ("3.0".equals(version)) {
			// If loading the 3.0 declaration fails, the id is tried against the older declaration
			// entity and a tip is shown when a record is found there; the method returns in either
			// case.
			try {
				DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(pay.getString(SBBID), "tpo_declare_main_tsc");
				setParams(declareMain, customParams);
			} catch (Exception e) {// may be upgrade from 2.0 to 3.0
				logger.error(e.getMessage());
				DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(pay.getString(SBBID), "tcvat_nsrxx");
				if (declareMain != null) {
					this.getView().showTipNotification("need upgrade declare data from 2.0 to 3.0");
				}
			}
			return;
		}

        if (pay.getString("nsrtype").equals("totf_cjrjybzj")) {
            DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(pay.getString(SBBID), "tpo_declare_main_tsc");
            setParams(declareMain, customParams);
        } else {
            DeclarePageOpenHelper.linkDeclarePageByPkId(this.getView(), pay.get(SBBID));
        }
    }

	private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus) {
        String appId = this.getView().getFormShowParameter().getAppId();
        String version = TaxDeclareRouteHelper.getDeclareRouteOfApp(appId);
        FormShowParameter param = new FormShowParameter();
        // The template enum derived from the type picks the form: declared data opens a show page
        // with a caption, and any other status opens the declaring page.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // Under route 3.0 the KJQYSDS and DKDJ templates use a shared show form for declared data;
        // otherwise they use the declaring page, routed through TaxDeclareMetaRouteEnum when one
        // matches.
        if("3.0".equals(version) && (templateEnum==TemplateEnum.KJQYSDS || templateEnum==TemplateEnum.DKDJ)) {
            if("declared".equals(declarestatus)){
                //显示page
                param.setFormId("multi_declare_show");
				param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type)+DeclareConstant.getDeclaredDatdCn());
            }else {
                //申报page
                String declarePage = templateEnum.getDeclarePage();
                TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(declarePage);
                if(metaRouteEnum==null) {
                    param.setFormId(declarePage);
                }else {
                    param.setFormId(TaxDeclareRouteHelper.getCurrentShowMeta(metaRouteEnum.getName()));
                }
            }
        }else {
            if ("declared".equals(declarestatus)) {
                param.setFormId(templateEnum.getDeclareShowPage());
				param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type)+DeclareConstant.getDeclaredDatdCn());
            } else {
                param.setFormId(templateEnum.getDeclarePage());
            }
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

	private List<DynamicObject> getSelectRowDatas() {
		// Loads the complete pay records for the selected primary keys, so later checks see fields
		// the list row may not carry.
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		return Arrays.asList(BusinessDataServiceHelper.load(selectedRows.stream()
		                                                                .map(ListSelectedRow::getPrimaryKeyValue)
		                                                                .toArray(),
		                                                    EntityMetadataCache.getDataEntityType("bdtaxr_pay_record")));
	}

	/**
	 * Messages end with the separator, and split drops the trailing empty string: one error gives
	 * one part and a plain error notification, while two errors give two parts and the modal
	 * operation-result view.
	 */
	private void showMessage(StringBuilder message) {
		if(StringUtils.isNotBlank(message.toString())) {
			String[] messages = message.toString().split(SEPARATOR);
			if(messages.length == 1) {
				this.getView().showErrorNotification(message.toString());
				return;
			}
			this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
			OperationResult operationResult = new OperationResult();
			operationResult.setSuccess(false);
			operationResult.setMessage(message.toString());
			this.getView().showOperationResult(operationResult);
		}
	}

	/**
	 * Rolls paid amounts and payment status from pay records up to declarations after a pay or
	 * unpay; the records must already be saved.
	 */
	private void updateSbbData(String appId, List<DynamicObject> selectRows, String operateKey) {
		// 更新申报表
		Map<Long, DynamicObject> sbbEntryMap = null;
		// Only tcvat tracks amounts per declaration entry; duplicate ids collapse in the maps,
		// keeping the first object.
		if ("tcvat".equals(appId)) {
			DynamicObject[] sbbEntry = BusinessDataServiceHelper.load(selectRows.stream()
			                                                                    .map(s -> s.get(SBBENTRYID)).toArray(),
			                                                          EntityMetadataCache.getDataEntityType("tctb_declare_entry"));
			sbbEntryMap = Stream.of(sbbEntry)
			.collect(Collectors.toMap(d->d.getLong("id"), d->d, (existing, replacement) -> existing));
		}

		DynamicObject[] sbbDatas = BusinessDataServiceHelper.load(selectRows.stream().map(s -> s.getLong(SBBID)).toArray(),
                EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
		Map<Long, DynamicObject> sbbMap = Stream.of(sbbDatas)
		.collect(Collectors.toMap(d->d.getLong("id"), d->d, (existing, replacement) -> existing));
		if (selectRows !=null && selectRows.size()>0) {
			for(DynamicObject row: selectRows) {
				long sbbId = row.getLong(SBBID);
				DynamicObject sbbData = sbbMap.get(sbbId);
				// tcvat updates the entry amount against bqdybtse, and other apps update the
				// declaration against bqybtse; a null object is skipped inside updateSbbAmt.
				if (sbbEntryMap != null) {
					long sbbentryid = row.getLong(SBBENTRYID);
					updateSbbAmt(sbbEntryMap.get(sbbentryid), SBBENTRYID, "bqdybtse");
				} else {
					updateSbbAmt(sbbData, SBBID, "bqybtse");
				}
				if (sbbData == null) {
					continue;
	            }
				QFilter payStatusFilter = null;
	            // Pay looks for records of the same declaration that are still unpaid ("2"), and
	            // unpay looks for ones still paid ("1"); either way any hit means the declaration
	            // is only partly paid.
	            if ("pay".equals(operateKey)) {
	            	payStatusFilter = new QFilter(PAYSTATUS, "=", "2");
	            	// 更新缴款人、缴款日期
	            	sbbData.set("payer", RequestContext.get().getCurrUserId());
	            	sbbData.set("paydate", row.getDate("paydate"));
	            } else {
	            	payStatusFilter = new QFilter(PAYSTATUS, "=", "1");
	            }
	            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdtaxr_pay_record", "id,sbbid,paydate", 
	                            new QFilter[] { new QFilter(SBBID, "=", String.valueOf(sbbId)), payStatusFilter }, "paydate desc");
	            // 更新缴款状态:如果还存在部分已缴款或批量取消缴款后部分未缴款，则申报表状态为部分已缴款；否则申报表状态为已缴款或未缴款
	            boolean exists = rows.hasNext();
	            // Rows are sorted by pay date descending, so the first row gives the latest date,
	            // which replaces the declaration's pay date when it is not null.
	            Date paydate = exists ? rows.next().getDate("paydate") : null;
	            rows.close();
	            if (exists) {
	            	sbbData.set(PAYSTATUS, "partpaid");
	            	if (paydate != null) {
	            		sbbData.set("paydate", paydate);
	            	}
	            } else {
	            	// With no opposite-status record left, the declaration is fully paid or fully
	            	// unpaid, and unpay also clears its payer and date.
	            	sbbData.set(PAYSTATUS, "pay".equals(operateKey) ? "paid" : "unpaid");
	            	if ("unpay".equals(operateKey)) {
	            		sbbData.set("payer", null);
	            		sbbData.set("paydate", null);
	            	}
	            }
   
			}
		}
		// Declarations and entries are written in a new transaction; a failure rolls it back,
		// shows an error and rethrows so the caller stops before its success path.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				SaveServiceHelper.update(sbbMap.values().toArray(new DynamicObject[0]));
				if (sbbEntryMap != null) {
					SaveServiceHelper.update(sbbEntryMap.values().toArray(new DynamicObject[0]));
				}
			} catch (Exception ex) {
				txHandle.markRollback();
				this.getView().showErrorNotification(ResManager.loadKDString("确认缴款失败", "PayRecordQueryListPlugin_1", "taxc-bdtaxr"));
				logger.error("taxc-DeferPayRptPlugin pay fail:", ex.getMessage());
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Totals sjje over every pay record pointing at this id and sets the shortfall: an amount due
	 * of 1000 with records paid 400 and 600 gives sjje 1000 and qjje 0.
	 */
	private void updateSbbAmt(DynamicObject sbbData, String sbbIdName, String ybtseName) {
		if (sbbData != null) {
			Object id = null;
			// sbbid is compared as a string and sbbentryid as a long, matching how each field is
			// filtered elsewhere in this class.
			if (SBBID.equals(sbbIdName)) {
				id = sbbData.getString("id");
			} else {
				id = sbbData.getLong("id");
			}
			DynamicObject sjjeSum = QueryServiceHelper.queryOne("bdtaxr_pay_record", "sum(sjje) as sjje", new QFilter[] { new QFilter(sbbIdName, "=", id)});
			BigDecimal sjje = sjjeSum.getBigDecimal("sjje");
			BigDecimal ybtse = sbbData.getBigDecimal(ybtseName);
			sbbData.set("sjje", sjje);
			sbbData.set("qjje", ybtse.subtract(sjje));
		}
	}

	private void calcElement(List<DynamicObject> updateList, String act) {
		for (DynamicObject dyo : updateList) {
			Long sbbid = dyo.getLong(SBBID);
			BigDecimal sjje = dyo.getBigDecimal("sjje");
			String taxtype = dyo.getString(TAXTYPE);
			Date paydate = null;
			// On cancel the pay date has already been cleared from the record, so the date cached
			// by doCancelPayBtn under the declaration id is used; records sharing a declaration id
			// read the last date cached for it.
			if("cancelpay".equals(act)) {
				paydate = DateUtils.stringToDate(this.getPageCache().get(sbbid.toString()));
			}else {
				paydate = dyo.getDate("paydate");
			}
			// 获取税款所属期
			Date skssqq = DateUtils.getFirstDateOfMonth(paydate);
			Date skssqz = DateUtils.getLastDateOfMonth(paydate);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
			// MQ发送
			DeclareMQSender.sendMQ(dynamicObject, skssqq, skssqz, sjje, paydate, taxtype, DeclareMQType.PAY.name(), act);
		}
	}

	/**
	 * Cancels payment of the selected records: each must be paid, otherwise nothing is saved and
	 * the reasons are listed.
	 */
	private void doCancelPayBtn(String appId) {
		List<DynamicObject> selectRows = getSelectRowDatas();
		if (selectRows.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "PayRecordQueryListPlugin_2", "taxc-bdtaxr"));
			return;
		}
		List<DLock> locks = new CopyOnWriteArrayList<>();
		// Rows whose lock cannot be taken within the tryLock timeout are left out of the run.
		List<DynamicObject> ids = selectRows.stream().filter(s -> tryLock(locks, s.getLong("id")))
		                                    .collect(Collectors.toList());
		try {
			// 修改中间表
			List<DynamicObject> updateList = new ArrayList<>(selectRows.size());
			StringBuilder message = new StringBuilder();
			for (DynamicObject selectRow : ids) {
				String paystatus = selectRow.getString(PAYSTATUS);
				String taxperiod = String.format(ResManager.loadKDString("%1$s至%2$s", "PayRecordQueryListPlugin_3", "taxc-bdtaxr"),
				                                 DateUtils.format(selectRow.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
				                                 DateUtils.format(selectRow.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE));
				String type = selectRow.getString("nsrtype");
				String taxtypes = getEntryTaxType(selectRow);
				// An unpaid row adds a message and is skipped; a single such row stops the save
				// for the whole batch at the check below.
				if ("2".equals(paystatus)) {
					message.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s未缴款，无需取消缴款", "PayRecordQueryListPlugin_4", "taxc-bdtaxr"),
					                             selectRow.getString("org.name"), taxperiod,
					                             TaxTypeUtils.getTaxTypeName(type, taxtypes),
					                             TemplateTypeConstant.getNsrtypemap().getOrDefault(type, "")))
					       .append(SEPARATOR);
					continue;
				}
				String operateName = ResManager.loadKDString("取消缴款", "PayRecordQueryListPlugin_5", "taxc-bdtaxr");
				String operateDescription = String.format(ResManager.loadKDString("编号为%s的申请表,取消缴款成功", "PayRecordQueryListPlugin_6", "taxc-bdtaxr"),
				                                          selectRow.getString("billno"));
				OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "bdtaxr_deferpay_rpt", operateName,
				                                  operateDescription);
				// 修改中间表
				DynamicObject dyo = BusinessDataServiceHelper.loadSingle(selectRow.get("id"), "bdtaxr_pay_record");
				// The pay date is cached under the declaration id before it is cleared, so
				// calcElement can still date the cancel message.
				this.getPageCache().put(dyo.getString("sbbid"), dyo.getString("paydate"));
				dyo.set(PAYSTATUS, "2");
				dyo.set("sjje", BigDecimal.ZERO); 
				// With the paid amount at zero, the remaining amount equals the full due amount.
				dyo.set("syqjje", dyo.getBigDecimal("yjje").subtract(dyo.getBigDecimal("sjje")));
				dyo.set("payer", null);
				dyo.set("paydate", null);
				dyo.set("entrydate", null);
				updatePayRecordEntryentity(dyo);
				PayRecordUtils.setZnj(dyo);
				updateList.add(dyo);
			}
			// Saving, the declaration update and the messages run only if no locked row was
			// unpaid.
			if (message.length() == 0) {
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
				// 更新申报表
				updateSbbData(appId, ids, "unpay");
				this.getView().showSuccessNotification(ResManager.loadKDString("取消缴款成功。", "PayRecordQueryListPlugin_7", "taxc-bdtaxr"));
				calcElement(updateList, "cancelpay");
				BillList billList = this.getControl("billlistap");
				billList.refresh();
			} else {
				showMessage(message);
			}
		} finally {
			locks.forEach(lock -> Optional.ofNullable(lock).ifPresent(r -> r.unlock()));
		}
		clearSelect();
	}

	/**
	 * Looks up the tax types of the declaration entry referenced by the row, for message text; a
	 * missing entry gives an empty string.
	 */
	private String getEntryTaxType(DynamicObject selectRow) {
		DynamicObject nsrEntry = QueryServiceHelper.queryOne("tcvat_nsrxx", "entryentity.id as entryid,entryentity.taxtypes as taxtypes,entryentity.bqdybtse as bqdybtse",
				new QFilter[] { new QFilter("entryentity.id", "=", selectRow.getLong("sbbentryid")) });
		return nsrEntry == null ? "" : nsrEntry.getString("taxtypes");
	}

	/**
	 * Only validates and asks for confirmation; the update happens later in
	 * doPayDateConfirmCallBack, after a date is chosen.
	 */
	private void doPayBtn(String appId) {
		List<DynamicObject> selectRows = getSelectRowDatas();
		if (selectRows.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "PayRecordQueryListPlugin_2", "taxc-bdtaxr"));
			return;
		}
		BigDecimal yjjehj = BigDecimal.ZERO;
		StringBuilder message = new StringBuilder();
		for (DynamicObject selectRow : selectRows) {
			String paystatus = selectRow.getString(PAYSTATUS);
			String taxperiod = String.format(
					ResManager.loadKDString("%1$s至%2$s", "PayRecordQueryListPlugin_3", "taxc-bdtaxr"),
					DateUtils.format(selectRow.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					DateUtils.format(selectRow.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE));
			String type = selectRow.getString("nsrtype");
			String taxtypes = getEntryTaxType(selectRow);
			if ("1".equals(paystatus)) {
				message.append(String.format(
						ResManager.loadKDString("%1$s%2$s%3$s%4$s已确认缴款，无需再缴款", "PayRecordQueryListPlugin_8", "taxc-bdtaxr"),
						selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
						TemplateTypeConstant.getNsrtypemap().getOrDefault(type, "")))
						.append(SEPARATOR);
				continue;
			}
			String operateName = ResManager.loadKDString("确认缴款", "PayRecordQueryListPlugin_9", "taxc-bdtaxr");
			String operateDescription = String.format(
					ResManager.loadKDString("编号为%s的申请表,确认缴款成功", "PayRecordQueryListPlugin_10", "taxc-bdtaxr"),
					selectRow.getString("billno"));
			OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "bdtaxr_deferpay_rpt", operateName,
					operateDescription);
			// Totals due amounts for the prompt; the count shown is the selection size, which
			// equals the number of rows summed whenever no message stops the flow.
			yjjehj = yjjehj.add(selectRow.getBigDecimal("yjje"));
		}
		if(message.length() == 0) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("pay", this);
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = String.format(ResManager.loadKDString("已选择%1$s条待缴款记录，应缴金额合计为%2$s元，是否确认缴款？", "PayRecordQueryListPlugin_11", "taxc-bdtaxr"), 
					selectRows.size(), yjjehj.setScale(2, RoundingMode.HALF_UP));
			this.getView().showConfirm(msg, options, confirmCallBacks);
		}else {
			showMessage(message);
		}
	}
	
	/**
	 * Checks, for each selected record's declaration, that no record is paid and none has a
	 * voucher, before asking to cancel the deferral application.
	 */
	private void doCancelDeferBtn(String appId) {
		List<DynamicObject> selectRows = getSelectRowDatas();
		if(selectRows.size()==0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "PayRecordQueryListPlugin_2", "taxc-bdtaxr"));
			return;
		}
		StringBuilder errMsg = new StringBuilder();
		StringBuilder message = new StringBuilder();
		for (DynamicObject selectRow : selectRows) {
			long sbbid = selectRow.getLong(SBBID);
			QFilter sbbidFilter = new QFilter(SBBID, "=", String.valueOf(sbbid));
			// The check covers every pay record of the declaration, not only the selected one, so
			// any paid part blocks the cancel.
			boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidFilter, new QFilter(PAYSTATUS, "=", "1")});
			String taxperiod = String.format(ResManager.loadKDString("%1$s至%2$s","PayRecordQueryListPlugin_3","taxc-bdtaxr"), 
					DateUtils.format(selectRow.getDate("skssqq"),DateUtils.YYYYMMDD_CHINESE), 
					DateUtils.format(selectRow.getDate("skssqz"),DateUtils.YYYYMMDD_CHINESE));
			String type = selectRow.getString("nsrtype");
			String taxtypes = getEntryTaxType(selectRow);
			if(exists) {
				errMsg.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s已确认缴款，不能取消申请","PayRecordQueryListPlugin_12","taxc-bdtaxr"), 
						selectRow.getString("org.name"),taxperiod,TaxTypeUtils.getTaxTypeName(type, taxtypes),TemplateTypeConstant.getNsrtypemap().getOrDefault(type, "")))
				.append(SEPARATOR);
			} else {
				QFilter voucherFilter = new QFilter(ISVOUCHER, "=", "1");
				boolean isvoucher = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[] {sbbidFilter, voucherFilter});
				if (isvoucher) {
					errMsg.append(String.format(ResManager.loadKDString("只有未生成凭证的数据可进行取消申报操作：%1$s%2$s%3$s%4$s不符合条件","PayRecordQueryListPlugin_13","taxc-bdtaxr"), 
							selectRow.getString("org.name"),taxperiod,TaxTypeUtils.getTaxTypeName(type, taxtypes),TemplateTypeConstant.getNsrtypemap().getOrDefault(type, "")))
					.append(SEPARATOR);
				} else {
					String operateName = ResManager.loadKDString("取消申请","PayRecordQueryListPlugin_14","taxc-bdtaxr");
					String operateDescription = String.format(ResManager.loadKDString("编号为%s的申请表,取消申请成功","PayRecordQueryListPlugin_15","taxc-bdtaxr"),selectRow.getString("billno"));
					OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "bdtaxr_deferpay_rpt", operateName, operateDescription);
					// Eligible rows are listed with a newline each; the final newline is cut off
					// when the confirm text is built.
					message.append(String.format("%s%s%s%s",
							selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append('\n');
				}
			}
		}
		if (errMsg.length() == 0) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unapply", this);
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String title = ResManager.loadKDString("确认取消缓缴申请？","PayRecordQueryListPlugin_16","taxc-bdtaxr");
			// errMsg is empty here, so every selected row added a line and message is non-empty.
			this.getView().showConfirm(title, message.substring(0, message.length()-1), options, ConfirmTypes.Default, confirmCallBacks);
		}else {
			showMessage(errMsg);
		}
	}
	
	/**
	 * A null list control is skipped.
	 */
	private void clearSelect() {
		BillList billList = this.getView().getControl("billlistap");
		if(billList!=null) {
			billList.clearSelection();
			billList.refresh();
		}
	}

	/**
	 * Opens the deferral application dialog; its close callback, applypay, shows any returned text
	 * and refreshes the list.
	 */
	private void doDeferBtn(String appId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bdtaxr_deferpay_dialog");
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		showParameter.setShowTitle(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, "applypay");
		showParameter.setCloseCallBack(closeCallBack);
		String operateName = ResManager.loadKDString("申请缓缴","PayRecordQueryListPlugin_17","taxc-bdtaxr");
		String operateDescription = String.format(ResManager.loadKDString("缓缴申请页面打开成功","PayRecordQueryListPlugin_18","taxc-bdtaxr"));
		OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "bdtaxr_deferpay_rpt", operateName, operateDescription);
		this.getView().showForm(showParameter);
	}
    /**
     * Matches the other part of a split record: same declaration, entry and tax type, a ratio of 1
     * minus the given one, and a different bill number. Only id, status and the two amounts are
     * loaded.
     */
    private DynamicObject[] getAnotherDeferPart(DynamicObject rowData, BigDecimal jkbl) {
        QFilter sbbidFilter = new QFilter(SBBID, "=", rowData.getString(SBBID));
	    QFilter sbbentryidFilter = new QFilter(SBBENTRYID, "=", rowData.getLong(SBBENTRYID));
	    QFilter taxtypeFilter = new QFilter(TAXTYPE, "=", rowData.getString(TAXTYPE));
        QFilter jkblFilter = new QFilter(JKBL, "=", BigDecimal.ONE.subtract(jkbl));
        QFilter billnoFilter = new QFilter("billno", "!=", rowData.getString("billno"));
        return (DynamicObject[]) BusinessDataServiceHelper.load("bdtaxr_pay_record", "id,paystatus,yjje,syqjje",
            new QFilter[]{sbbidFilter, sbbentryidFilter, taxtypeFilter, jkblFilter, billnoFilter});
    }

    private void toYjjeUpdate(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bdtaxr_pay_record");
        BigDecimal yjje = dyo.getBigDecimal(YJJE);

        Map<String, Object> customParams = new HashMap<>(16);
        
        // When a counterpart exists, its amount goes to the dialog as otheryjje, next to this
        // record's amount.
        DynamicObject[] anotherDeferPartList = getAnotherDeferPart(dyo, dyo.getBigDecimal(JKBL));
        if (anotherDeferPartList.length > 0) {
            customParams.put("otheryjje", anotherDeferPartList[0].getBigDecimal(YJJE));
        }
        customParams.put(YJJE, yjje);
        
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bdtaxr_deferpay_yjje_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "yjjeUpdate");
        param.setCloseCallBack(closeCallBack);
        param.setCaption(ResManager.loadKDString("尾数调整", "PayRecordQueryListPlugin_19", "taxc-bdtaxr"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        this.getView().showForm(param);
    }

    
    /**
     * After unapply is confirmed, deletes the pay records and deferral applications of the
     * selected declarations and resets their amounts.
     */
    private void doConfirmCancelDefer(String appId) {
        List<DynamicObject> selectRows = getSelectRowDatas();
        List<DLock> locks = new CopyOnWriteArrayList<>();
        List<DynamicObject> ids = selectRows.stream().filter(s -> tryLock(locks, s.getLong("id")))
                .collect(Collectors.toList());
        // Declaration ids come only from rows whose lock was taken.
        List<Long> sbbIds = ids.stream().map(s -> s.getLong(SBBID)).collect(Collectors.toList());
        try {
        	QFilter[] recordfilters = null;
        	QFilter[] applyfilters = null;
        	String amtKey = null;
        	DynamicObject[] updateDatas;
            // tcvat works on declaration entries and bqdybtse, other apps on whole declarations
            // and bqybtse; in both cases the application ids are read from the pay records before
            // those records are deleted.
            if ("tcvat".equals(appId)) {
        		List<Object> sbbEntryIds = ids.stream().map(s -> s.get(SBBENTRYID)).collect(Collectors.toList());
        		recordfilters = new QFilter[] { new QFilter("sbbentryid", "in", sbbEntryIds) };
        	    DynamicObjectCollection hjsqRows = QueryServiceHelper.query("bdtaxr_pay_record", "hjsqid", recordfilters);
	            List<Object> hjsqIds = hjsqRows.stream().map(s -> s.get(HJSQID)).collect(Collectors.toList());
                applyfilters = new QFilter[] { new QFilter("id", "in", hjsqIds) };
            	amtKey = "bqdybtse";
            	updateDatas = BusinessDataServiceHelper.load(sbbEntryIds.toArray(), EntityMetadataCache.getDataEntityType("tctb_declare_entry"));
        	} else {
                // Declaration ids are compared as strings here, as in the other sbbid filters.
                recordfilters = new QFilter[] { new QFilter(SBBID, "in", sbbIds.stream().map(String::valueOf).toArray()) };
        	    DynamicObjectCollection hjsqRows = QueryServiceHelper.query("bdtaxr_pay_record", "hjsqid", recordfilters);
	            List<Object> hjsqIds = hjsqRows.stream().map(s -> s.get(HJSQID)).collect(Collectors.toList());
                applyfilters = new QFilter[] { new QFilter("id", "in", hjsqIds) };
				amtKey = "bqybtse";
                updateDatas = BusinessDataServiceHelper.load(sbbIds.toArray(), EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
        	}
            // Clears the deferral flag, zeroes the paid amount and sets the shortfall back to the
            // full amount.
            for (DynamicObject updateData : updateDatas) {
                updateData.set("deferpayapply", Boolean.FALSE);
                updateData.set("sjje", BigDecimal.ZERO);
                updateData.set("qjje", updateData.get(amtKey));
            }

            // The deletes, the update and manualDeclare share one new transaction; a failure rolls
            // all of it back and shows an error without rethrowing, so the list is still
            // refreshed.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
	                DeleteServiceHelper.delete("bdtaxr_pay_record", recordfilters);
                    DeleteServiceHelper.delete("bdtaxr_deferpay_apply", applyfilters);
                    SaveServiceHelper.update(updateDatas);
                    DeclarePayHelper.manualDeclare(sbbIds);
                } catch (Exception ex) {
                    txHandle.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("取消申请失败", "PayRecordQueryListPlugin_20", "taxc-bdtaxr"));
                    logger.error("taxc-DeferPayRptPlugin unapply fail:", ex.getMessage());
                }
            }
        } finally {
            // Locks are released before the refresh, whatever the outcome.
            locks.forEach(lock -> Optional.ofNullable(lock).ifPresent(r -> r.unlock()));
        }

        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }
    
    /**
     * Opens the pay-date dialog and caches the selected rows as JSON for doPayDateConfirmCallBack;
     * the callback runs only after the dialog closes.
     */
    private void doConfirmPay() {
    	FormShowParameter param = new FormShowParameter();
	    param.setFormId("bdtaxr_paydate_confirm");
	    param.getOpenStyle().setShowType(ShowType.NonModal);
	    CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
	    param.setCloseCallBack(closeCallBack);
	    this.getView().showForm(param);
	    this.getPageCache().put("selectRows", SerializationUtils.toJsonString(getSelectRowDatas()));
	}
    
    /**
     * Keeps entry lines in step with the record's status, so it must run after the status is set:
     * paid ("1") moves each line's due amount into paid and zeroes the remainder, and any other
     * status does the reverse.
     */
    private void updatePayRecordEntryentity(DynamicObject payRecord){
		// 更新entryentity表
		String payStatus = payRecord.getString(PAYSTATUS);
		DynamicObjectCollection entryentity = payRecord.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(entryentity)) {
			for (DynamicObject dynamicObject : entryentity) {
				if ("1".equals(payStatus)) {
					BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
					dynamicObject.set("sjjemx", yjjemx);
					dynamicObject.set("syqjjemx", BigDecimal.ZERO);
				}else{
					BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
					dynamicObject.set("syqjjemx", yjjemx);
					dynamicObject.set("sjjemx", BigDecimal.ZERO);
				}
			}
		}
	}

    /**
     * Fills the parameters the declaration page expects from the main declaration record, then
     * opens the page through showDeclarePage.
     */
    private void setParams(DynamicObject declareMain, Map<String, Object> customParams) {
		customParams.put("billno", declareMain.get("billno"));
		DynamicObject taxauthority = declareMain.getDynamicObject("taxauthority");
		if (null != taxauthority) {
			customParams.put("taxauthority", taxauthority.get("id"));
		} else {
			// A declaration without a tax authority passes 0L.
			customParams.put("taxauthority", 0L);
		}
		DynamicObject templatetype = (DynamicObject) declareMain.get("templatetype");
		String type = templatetype.getString("number");
		customParams.put(SBBID, declareMain.getString("id"));
		// The org id is stored as a string and parsed back to a long for the request model below.
		customParams.put("orgid", declareMain.getDynamicObject("org").getString("id"));
		customParams.put("taxorg", declareMain.getDynamicObject("org").getString("id"));
		customParams.put("orgname", declareMain.getDynamicObject("org").getString("name"));
		Date skssqq = declareMain.getDate("skssqq");
		Date skssqz = declareMain.getDate("skssqz");
		customParams.put("type", type);
		customParams.put("templatetype", type);
		customParams.put("taxPayerType", type);
		customParams.put("tcrettype", declareMain.getString("tcrettype"));
		customParams.put("apanage", declareMain.getString("apanage"));
		String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
		customParams.put("skssqq", startDate);
		customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
		customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
		// taxperiod keeps the year-month prefix, yyyy-MM, of the formatted start date.
		customParams.put("taxperiod", startDate.substring(0, 7));
		customParams.put("readonly", Boolean.TRUE);
		customParams.put("from", "history");
		customParams.put("modifytime", declareMain.getDate("modifytime"));

		String declarestatus = declareMain.getString("declarestatus");

		String dataType = declareMain.getString("datatype");
		customParams.put("datatype", dataType);
		// The request model is serialized to JSON so the page reads the declaration in read mode
		// without a refresh.
		DeclareRequestModel requestModel = new DeclareRequestModel();
		requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
		requestModel.setTemplateType(type);
		requestModel.setId(declareMain.getLong("id"));
		requestModel.setSkssqq(DateUtils.format(declareMain.getDate("skssqq")));
		requestModel.setSkssqz(DateUtils.format(declareMain.getDate("skssqz")));
		requestModel.setModelId(MultiDiConstant.DEFAULT_MODEL);
		requestModel.setOperation("read");
		requestModel.setRefresh(Boolean.FALSE);
		requestModel.addBusinessValue("maindataid", requestModel.getId().toString());
		requestModel.addBusinessValue("declaremonth", (String) customParams.get("skssqq"));
		customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

		showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus);
	}
    
    /**
     * Creates a distributed lock named by the record id with a timeout of 1000 * 30; a taken lock
     * is added to the shared list for release in finally, and a failed one returns false so the
     * caller filters the row out.
     */
    private boolean tryLock(List<DLock> locks, Object id) {
    	DLock lock = DLock.create(id.toString());
    	if(lock.tryLock(1000 * 30)) {
    		locks.add(lock);
    		return true;
    	}
    	return false;
    }
}
