/*
 * Builds the selection grid for a dialog that lists declared but unpaid or partly paid declaration
 * records, and returns the rows the user picks to the opener. afterCreateNewData reads the
 * caller's custom parameters and queries tcvat_nsrxx with status, template-type, permission and id
 * filters. It turns each hit into a display object through DeclarePayHelper and writes the objects
 * into entryentity, leaving the indexes of rows to pre-tick in the custom parameter selectRows.
 * afterBindData runs later, reads that list back and ticks the grid rows. The OK button checks
 * that all ticked rows share one organisation and tax period before handing them back.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;

/**
 * 选择申报表
 */
public class SelectSbbDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Registers btok so that its clicks reach beforeClick.
        this.addClickListeners("btok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter param = getView().getFormShowParameter();
        String appId = param.getAppId();
        // The template type list comes from the app id plus the caller's taxtype parameter, and it
        // limits the query to matching declaration types.
        List<String> list = TaxTypeUtils.getTemplateTypeList(appId, (String) param.getCustomParam("taxtype"));
        List<QFilter> filters = new ArrayList<>(8);
        QFilter typeFilter = new QFilter("type", "in", list);
        filters.add(typeFilter);
        //已申报
        QFilter decareStatusFilter = new QFilter("declarestatus", "=", "declared");
        filters.add(decareStatusFilter);
        //未缴款、部分缴款
        QFilter payStatusFilter = new QFilter("paystatus", "in", new String[]{"unpaid", "partpaid"});
        filters.add(payStatusFilter);
		// 增加权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("bdtaxr","bdtaxr_pay_record", "23PSLFCF0RXC");
        // When the permission result is present and the user lacks rights over every organisation,
        // rows are restricted to the organisations returned. With full rights or an empty result,
        // no org filter is added.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("org", "in", orgList);
            filters.add(orgFilter);
        }
        // allSbbIds and allSbbEntryIds narrow the candidates to header ids and entry ids supplied
        // by the caller. A null or empty list adds no filter, so every other matching record is
        // shown.
        List<Long> allSbbIds = (List) param.getCustomParam("allSbbIds");
        if (allSbbIds != null && !allSbbIds.isEmpty()) {
            filters.add(new QFilter("id", "in", allSbbIds));
        }
        List<Long> allSbbEntryIds = (List) param.getCustomParam("allSbbEntryIds");
        if (allSbbEntryIds != null && !allSbbEntryIds.isEmpty()) {
            filters.add(new QFilter("entryentity.id", "in", allSbbEntryIds));
        }
        //数据集合
        List<JSONObject> data = new ArrayList<>(16);
        // For the tcvat app the query goes down to entry level, giving one row per entry with that
        // entry's tax type and amount. Other apps get one row per header with entry id 0.
        if ("tcvat".equals(appId)) {
            //未申请延期缴纳
            QFilter isApplyDeferPayFilter = new QFilter("entryentity.deferpayapply1", "=", false);
            filters.add(isApplyDeferPayFilter);
            // Sorted by org, period start and entry tax type, so records of one organisation and
            // period sit together in the grid.
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx",
                    "id,org,skssqq,skssqz,type,taxlimit,bqybtse,entryentity.id as entryid,entryentity.taxtypes as taxtypes,entryentity.bqdybtse as bqdybtse,entryentity.deferpayapply1 as deferpayapply",
                    filters.toArray(new QFilter[0]), "org,skssqq,entryentity.taxtypes");
            for (DynamicObject d : query) {
                String type = d.getString("type");
                String taxtypes = d.getString("taxtypes");
                // The effective tax type is derived from the header type together with the entry's
                // taxtypes.
                String taxType = TaxTypeUtils.getTaxType(type, taxtypes);
                //附加税不能是以主表本期应补退
                if (CalendarTaxType.FJSF.getType().equals(taxType)) {
                    // A surcharge entry is split into one grid row per tax type in FJSF_SPLIT,
                    // each with its own amount from queryFjsfSubAmt rather than the entry's
                    // bqdybtse.
                    boolean deferpayapply = d.getBoolean("deferpayapply");
                    for (String taxtype : TaxTypeUtils.FJSF_SPLIT) {
                        long entryid = d.getLong("entryid");
                        // When the entry carries the defer flag, a tax type is skipped if a pay
                        // record for this entry and tax type already has a positive hjsqid.
                        if (deferpayapply) {
                            //判断是否已经申请了延期
                            boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{
                                    new QFilter("sbbentryid", "=", entryid),
                                    new QFilter("taxtype", "=", taxtype),
                                    new QFilter("hjsqid", ">", 0),
                            });
                            if (exists) {
                                continue;
                            }
                        }
                        //获得附加税可申请延期缴纳金额
                        BigDecimal ybtse = DeclarePayHelper.queryFjsfSubAmt(d.getString("id"), taxtype, type);
                        // Only positive amounts make a row, because ZERO.compareTo(x) < 0 means x
                        // > 0. For example, an amount of 0 or -50 is left out.
                        if (BigDecimal.ZERO.compareTo(ybtse) < 0) {
                            //构建返回数据
                            data.add(DeclarePayHelper.packDeferApplyShowData(d, ybtse, entryid, taxtype));
                        }
                    }
                } else {
                    BigDecimal bqdybtse = d.getBigDecimal("bqdybtse");
                    // Non-surcharge entries follow the same positive-only rule and keep the
                    // entry's own derived tax type.
                    if (BigDecimal.ZERO.compareTo(bqdybtse) < 0) {
                        data.add(DeclarePayHelper.packDeferApplyShowData(d, bqdybtse, d.getLong("entryid"), taxType));
                    }
                }
            }
        } else {
            //未申请延期缴纳
            QFilter isApplyDeferPayFilter = new QFilter("deferpayapply", "=", false);
            filters.add(isApplyDeferPayFilter);
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx",
                    "id,org,skssqq,skssqz,type,taxlimit,bqybtse",
                    filters.toArray(new QFilter[0]), "skssqq");
            // Outside tcvat every header row is kept whatever its bqybtse, including zero. Each
            // row gets entry id 0 and a tax type derived from type alone.
            data = query.stream().map(row -> DeclarePayHelper.packDeferApplyShowData(row, row.getBigDecimal("bqybtse"), 0L, TaxTypeUtils.getTaxType(row.getString("type"), null))).collect(Collectors.toList());
        }
        IDataModel model = this.getModel();
        //清除空数据行
        model.clearNoDataRow();
        // With no data the grid stays empty and selectRows is not set, so afterBindData ticks
        // nothing.
        if (data != null && data.size() > 0) {
            List<Long> sbbIds = (List<Long>) param.getCustomParam("sbbIds");
            List<Long> sbbEntryIds = (List<Long>) param.getCustomParam("sbbEntryIds");
            List<Integer> selectRows = null;
            // sbbIds is checked first when sizing the list. selectRows stays null when the caller
            // passes neither list, which turns off pre-ticking.
            if (sbbIds != null) {
                selectRows = new ArrayList<>(sbbIds.size());
            } else if (sbbEntryIds != null) {
                selectRows = new ArrayList<>(sbbEntryIds.size());
            }
            // Rows are created in one batch and filled between beginInit and endInit. Grid row i
            // matches data index i, which is the index selectRows records.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", data.size());
            for (int i = 0; i < data.size(); i++) {
                JSONObject dyo = data.get(i);
                long sbbid = dyo.getLong("sbbid");
                long sbbEntryId = dyo.getLong("sbbentryid");
                // tcvat rows are matched by entry id against sbbEntryIds, and other apps by header
                // id against sbbIds. For example, sbbEntryIds [7] ticks the row whose sbbentryid
                // is 7. If the list for the current app is null, no row is ticked.
                if (selectRows != null) {
                    //多选：勾选已选的数据
                    if ("tcvat".equals(appId)) {
                        //增值税使用子表id判断勾选
                        if (sbbEntryIds != null && sbbEntryIds.contains(sbbEntryId)) {
                            selectRows.add(i);
                        }
                    } else {
                        //其它使用主表id判断勾选
                        if (sbbIds != null && sbbIds.contains(sbbid)) {
                            selectRows.add(i);
                        }
                    }
                }
                model.setValue("sbbid", sbbid, i);
                model.setValue("sbbentryid", sbbEntryId, i);
                model.setValue("org", dyo.get("org"), i);
                model.setValue("taxperiod", dyo.get("taxperiod"), i);
                model.setValue("taxtype", dyo.get("taxtype"), i);
                model.setValue("type", dyo.get("type"), i);
                model.setValue("taxlimit", dyo.get("taxlimit"), i);
                model.setValue("ybtse", dyo.get("ybtse"), i);
            }
            model.endInit();
            // The indexes are kept on the show parameter because the grid rows are ticked only
            // after binding, in afterBindData.
            param.setCustomParam("selectRows", selectRows);
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        List<Integer> selectRows = (List<Integer>) param.getCustomParam("selectRows");
        if(selectRows != null){
            EntryGrid entryentity = this.getControl("entryentity");
            // The stored indexes are turned into an int[] and ticked, with the first index passed
            // as the second argument. An empty list changes nothing.
            int[] selected = selectRows.stream().mapToInt(Integer::intValue).toArray();
            if (selected.length>0) {
                entryentity.selectRows(selected,selected[0]);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Button) evt.getSource()).getKey();
        if ("btok".equals(key)) {
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // With nothing ticked, the dialog just closes and returns no data to the parent.
            if (selectRows.length > 0) {
                List<DynamicObject> returnData = new ArrayList<>(selectRows.length);
                String uniqueKey = null;
                for(int selectRow : selectRows){
                    DynamicObject data = this.getModel().getEntryRowEntity("entryentity",selectRow);
                    String orgId = data.getString("org.id");
                    String taxperiod = data.getString("taxperiod");
                    //判断多选是否是同组织同期间
                    if (uniqueKey == null) {
                        // uniqueKey is the org id joined with the tax period text, and every later
                        // row must give the same string. For example, org 100 with period A and
                        // org 100 with period B differ and stop the confirm.
                        uniqueKey = orgId + taxperiod;
                    } else if (!uniqueKey.equals(orgId + taxperiod)) {
                        // On a mismatch the error is shown and the method returns before closing,
                        // so the user can change the selection.
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择组织、所属税期相同的申报记录", "SelectSbbDialogPlugin_0", "taxc-bdtaxr", new Object[0]));
                        return;
                    }
                    returnData.add(data);
                }
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }
}
