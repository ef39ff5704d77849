package kd.taxc.bdtaxr.formplugin.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.monitor.timertask.BussinessDataCheckService;

public class BussinessDataCheckPlugin extends AbstractListPlugin {
	/**
	 * Fields loaded for the check-setting record that closedCallBack hands to dataCheck.
	 */
	private static final String SELECTED_FIELDS = "period,operation,createtime,number,conditionjson,checkdata,daterange,range";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers a click listener for btnok, but click only calls the superclass handler.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if (args.getSource() instanceof Donothing
				&& ((Donothing) args.getSource()).getOperateKey().equals("process")) {

			String currentStatus = (String) getModel().getValue("processstatus");
			switch (currentStatus) {
				case "todo":
					openCallSettingPage("process");
					return;
				// "done" and "no" show an error; any other status does nothing.
				case "done":
				case "no":
					this.getView().showErrorNotification(ResManager.loadKDString("数据已为已处理或无需处理状态",
							"BussinessDataCheckPlugin_0", "taxc-bdtaxr", new Object[0]));
					break;
				default:

					break;
			}

		}
		// Unlike "process", this operation opens its dialog without checking processstatus.
		if (args.getSource() instanceof Donothing
				&& ((Donothing) args.getSource()).getOperateKey().equals("processcer")) {

			openCallCkeckPage("processcer");
			return;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

	}

	/**
	 * Same as openCallSettingPage except for the form id. The actionId comes back in
	 * closedCallBack and decides which branch runs.
	 */
	private void openCallCkeckPage(String actionId) {

		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_procescer_dialogue");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formshowParameter);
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
		// Null or empty return data skips both branches, so nothing is updated or saved.
		String returnDataStr = (String) evt.getReturnData();
		if ("process".equals(evt.getActionId()) && !StringUtil.isEmpty(returnDataStr)) {
			// The reply must be a JSON object; updateValues reads its "status" and "opinion" keys.
			Map<String, Object> returnData = JsonUtil.fromJson(returnDataStr, Map.class);

			if (returnData != null) {
				updateValues(returnData);
				this.getView().showSuccessNotification(
						ResManager.loadKDString("处理成功", "BussinessDataCheckPlugin_1", "taxc-bdtaxr", new Object[0]));
			}

		}
		if ("processcer".equals(evt.getActionId()) && !StringUtil.isEmpty(returnDataStr)) {

			// Loads the check setting referenced by the current row's checkset value, limited to
			// SELECTED_FIELDS.
			DynamicObject dyo = BusinessDataServiceHelper.loadSingle(getModel().getValue("checkset"), "bdtaxr_data_checkset",
					SELECTED_FIELDS);
			Date now = DateUtils.trunc(new Date());
			// Raw list that dataCheck fills. Its elements are cast to DynamicObject when they are
			// saved.
			List result = new ArrayList<>();
			BussinessDataCheckService service = new BussinessDataCheckService();
			service.dataCheck(dyo, now, result, true,null,null);
			SaveServiceHelper.save((DynamicObject[]) result.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Records the reply together with the current user as handler and the current time. It then
	 * saves the whole data entity at once, so the change persists without a separate save action.
	 */
	private void updateValues(Map<String, Object> returnData) {
		getModel().setValue("processstatus", returnData.get("status"));
		getModel().setValue("processcer", RequestContext.get().getUserId());
		getModel().setValue("processtime", new Date());
		getModel().setValue("opinion", returnData.get("opinion"));

		SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity() });
	}

}
