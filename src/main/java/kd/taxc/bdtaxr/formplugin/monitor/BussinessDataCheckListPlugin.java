package kd.taxc.bdtaxr.formplugin.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

public class BussinessDataCheckListPlugin extends AbstractListPlugin {
	private static final String OPERATION_RESULT_ENTITY = "bos_operationresult";
	private static final String SELECTED_FIELDS = "period,operation,createtime,number,conditionjson,checkdata,range";
	private static final String OPERATE_NAME = "operateName";
	private static final String TITLE = "title";
	private static final String ERROR_MSG = "errorMsg";
	private static final String CANCEL = "cancel";
	private static final String REFRESH = "refresh";
	/**
	 * Key in the search click's filter values that holds the scheme-extension filter entries
	 * passed to `getCommonFilterParameter`.
	 */
	private static final String CUSTOM_FILTER = "customfilter";
	private static final String START = "start";
	private static final String END = "end";

	@Override
	public void initialize() {
		FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
		// Every search click on the filter container is routed to `filterSearchClickEvent`, which
		// replaces the list's own filter.
		filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
	}

	/**
	 *
	 * 时间选择区间过滤监听
	 *
	 * @param searchClickEvent
	 */
	private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
		Map<String, List<Map<String,List<Object>>>> map = searchClickEvent.getFilterValues();
		// 方案扩展过滤
		List<Map<String,List<Object>>> customlist = map.get(CUSTOM_FILTER);
		// 获取过滤值
		FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
		List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
		QFilter endValue = null;
		// Only the first filter on `start` that has nested filters is used. The value of its first
		// nested filter becomes an inclusive upper bound on `end`, so listed records end on or
		// before the picked value.
		for (QFilter filter : commonQFilterList) {
			if (START.equals(filter.getProperty()) && filter.getNests(false).size() != 0) {
				QFilter current = filter.getNests(false).get(0).getFilter();
				endValue = new QFilter(END, "<=", current.getValue());
				break;
			}
		}

		BillList billlist = this.getControl("billlistap");
		// With no usable `start` filter the list filter is set to null, so an `end` bound from an
		// earlier search does not linger.
		if (null != endValue) {
			billlist.setFilter(endValue);
		} else {
			billlist.setFilter(null);
		}
		// The old selection is dropped before refreshing, so a later `process` or `cancel` does
		// not act on rows picked from the previous result.
		billlist.clearSelection();
		billlist.refresh();

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Operations are told apart only by the `Donothing` operate key; any other operation
		// source is ignored.
		if (args.getSource() instanceof Donothing
				&& ((Donothing) args.getSource()).getOperateKey().equals("process")) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.size() <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("至少选中一行记录",
						"BussinessDataCheckListPlugin_0", "taxc-bdtaxr", new Object[0]));

				return;
			}

			List<String> errors = new ArrayList<>();

			getErrors(errors, selectedRows);

			// The dialog opens when at least one selected row raised no error. For example, with 3
			// rows selected of which 2 are `done`, 2 < 3 and the dialog opens. If every row
			// failed, the errors are shown instead; the null success text is never displayed
			// because the error list is non-empty.
			if (errors.size() < selectedRows.size()) {
				openCallSettingPage("process");
			} else {
				showOperationResultMulti(selectedRows.size(), errors, null);
			}

		} else if (args.getSource() instanceof Donothing
				&& ((Donothing) args.getSource()).getOperateKey().equals("cancel")) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			if (selectedRows.size() <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("至少选中一行记录",
						"BussinessDataCheckListPlugin_0", "taxc-bdtaxr", new Object[0]));
				return;
			}
			batchProcessCancel(selectedRows);
		} else if (args.getSource() instanceof Donothing
				&& ((Donothing) args.getSource()).getOperateKey().equals("processcer")) {

			// Unlike `process` and `cancel`, this opens its dialog without requiring a selected
			// row.
			openCallCheckPage("processcer");
			return;
		}

	}



	/**
	 * The action id given to `CloseCallBack` comes back as `evt.getActionId()` in
	 * `closedCallBack`, which uses it to tell the dialogs apart.
	 */
	private void openCallCheckPage(String actionId) {

		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_procescer_dialogue");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formshowParameter);
	}

	private void getErrors(List<String> errors, ListSelectedRowCollection selectedRows) {

		Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		DynamicObject[] items = BusinessDataServiceHelper.load(pkIds,
				MetadataServiceHelper.getDataEntityType("bdtaxr_datachange_check"));
		for (DynamicObject itemObj : items) {
			String currentStatus = itemObj.getString("processstatus");
			switch (currentStatus) {
				case "todo":
					break;
				case "done":
				case "no":
					errors.add(ResManager.loadKDString("%s:数据已为已处理或无需处理状态",
							"BussinessDataCheckListPlugin_1", "taxc-bdtaxr", new Object[] { itemObj.getString("number")
					}));
					break;
				default:

					break;
			}

		}

	}



	private void openCallSettingPage(String actionId) {

		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_process_dialogue");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formshowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Closing the `processcer` dialog always refreshes the view, even when it returns no data.
		if ("processcer".equals(evt.getActionId())) {
			this.getView().updateView();
			return;
		}
		if (null == evt.getReturnData()) {
			return;
		}

		if ("process".equals(evt.getActionId())) {
			BillList billList = this.getControl("billlistap");
			// The selection is read again here, and `getBatchProceesResult` rechecks each row's
			// status rather than relying on the check made before the dialog opened.
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			// The dialog returns a JSON string; its `status` and `opinion` entries are copied onto
			// each pending record by `updateValues`.
			Map<String, Object> returnData = JsonUtil.fromJson((String) evt.getReturnData(), Map.class);
			if (null == returnData || returnData.size() == 0) {
				return;
			}
			List<String> errors = new ArrayList<>();
			List<DynamicObject> updateDyos = new ArrayList<>();
			getBatchProceesResult(errors, updateDyos, selectedRows, returnData);

			// Saving and the `REFRESH` operation run only when at least one record changed, so an
			// all-error batch causes no write.
			if (updateDyos.size() != 0) {
				SaveServiceHelper.save(updateDyos.toArray(new DynamicObject[0]));
				this.getView().invokeOperation(REFRESH);
			}
			String successInfo = ResManager.loadKDString("处理成功", "BussinessDataCheckListPlugin_2",
					"taxc-bdtaxr", new Object[0]);
			// The success text is shown only when no selected row produced an error.
			showOperationResultMulti(selectedRows.size(), errors, successInfo);
		}
	}

	private void batchProcessCancel(ListSelectedRowCollection selectedRows) {
		List<String> errors = new ArrayList<>();
		List<DynamicObject> updateDyos = new ArrayList<>();
		Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		DynamicObject[] items = BusinessDataServiceHelper.load(pkIds,
				MetadataServiceHelper.getDataEntityType("bdtaxr_datachange_check"));
		for (DynamicObject itemObj : items) {
			String currentStatus = itemObj.getString("processstatus");
			switch (currentStatus) {
				case "todo":

					errors.add(ResManager.loadKDString("%s:数据已为待处理状态", "BussinessDataCheckListPlugin_3",
							"taxc-bdtaxr", new Object[] { itemObj.getString("number") }));

					break;
				case "done":
				case "no":
					updateDyos.add(clearValues(itemObj));
					break;
				default:

					break;
			}

		}
		if (updateDyos.size() != 0) {
			SaveServiceHelper.save(updateDyos.toArray(new DynamicObject[0]));
			this.getView().invokeOperation(REFRESH);
		}
		String successInfo = ResManager.loadKDString("取消处理成功", "BussinessDataCheckListPlugin_4", "taxc-bdtaxr",
				new Object[0]);
		showOperationResultMulti(selectedRows.size(), errors, successInfo);
	}

	private void getBatchProceesResult(List<String> errors, List<DynamicObject> updateDyos,
			ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
		if (returnData != null) {
			Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
			DynamicObject[] items = BusinessDataServiceHelper.load(pkIds,
					MetadataServiceHelper.getDataEntityType("bdtaxr_datachange_check"));
			for (DynamicObject itemObj : items) {
				String currentStatus = itemObj.getString("processstatus");
				switch (currentStatus) {
					case "todo":
						updateDyos.add(updateValues(returnData, itemObj));
						break;
					case "done":
					case "no":
						errors.add(ResManager.loadKDString("%s:数据已为已处理或无需处理状态",
								"BussinessDataCheckListPlugin_1", "taxc-bdtaxr", new Object[] { itemObj.getString("number") }));
						break;

					default:

						break;
				}
			}
		}

	}

	/**
	 * Picks one of three ways to report the result: a success notification when there are no
	 * errors, a single error notification when exactly one row was selected and it failed, and
	 * otherwise a modal `bos_operationresult` form listing every error.
	 */
	private void showOperationResultMulti(int total, List<String> errorList, String successInfo) {
		if (ObjectUtils.isEmpty(errorList)) {
			this.getView().showSuccessNotification(successInfo);
		} else if (total == 1 && errorList.size() == 1) {
			this.getView().showErrorNotification(errorList.get(0));
		} else {
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId(OPERATION_RESULT_ENTITY);
			parameters.setShowTitle(false);
			parameters.setCustomParam(OPERATE_NAME, "");
			// The success count is derived as total minus errors. For 5 rows with 2 errors the
			// title reads 5 total, 3 succeeded and 2 failed; rows in an unrecognized status are
			// therefore counted as successes.
			String title = ResManager.loadKDString("共%1$s条数据，处理成功%2$s张，失败%3$s张",
					"BussinessDataCheckListPlugin_5", "taxc-bdtaxr",
					new Object[] { total, total - errorList.size(), errorList.size() });
			parameters.setCustomParam(TITLE, title);
			parameters.setCustomParam(ERROR_MSG, errorList);
			getView().showForm(parameters);
		}
	}

	/**
	 * Mutates and returns the same record, stamping the current user as handler and the current
	 * time alongside the dialog's status and opinion.
	 */
	private DynamicObject updateValues(Map<String, Object> returnData, DynamicObject itemObj) {

		itemObj.set("processstatus", returnData.get("status"));
		itemObj.set("processcer", RequestContext.get().getUserId());
		itemObj.set("processtime", new Date());
		itemObj.set("opinion", returnData.get("opinion"));
		return itemObj;
	}

	private DynamicObject clearValues(DynamicObject itemObj) {
		itemObj.set("processstatus", "todo");
		itemObj.set("processcer", null);
		itemObj.set("processtime", null);
		itemObj.set("opinion", null);
		return itemObj;
	}
}
