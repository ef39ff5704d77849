/*
 * Routes declaration operations, lock checks, validations, form and entity lookups, payment and
 * template queries between the 2.0 and 3.0 declaration models. The batch methods query the same
 * ids twice: once with the 3.0 model id and once with a null model id. They act on each non-empty
 * group. The single-id and type lookups ask MultiDeclareDataServiceHelper for the model version
 * and use the 3.0 entity names when it equals MODEL3, otherwise the 2.0 names. 2.0 changes are
 * pushed to 3.0 through syncModel2DataToModel3. All methods are static and hold no shared state.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class UnifiedDeclareBizBusiness {

	/**
	 * 统一执行操作， 自动区分2.0和3.0
	 */
	public static OperationResult executeOperate(String operationKey, List<Long> ids, OperateOption options) {
		// A null options argument is replaced by a new OperateOption. The "ishasright" variable is
		// then set to "true" on whichever object is used, so an options object passed in by the
		// caller is modified.
		OperateOption operateOption = (options == null) ? OperateOption.create() : options;
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		// Passing the TSCOO1 model id limits the query to 3.0 declarations, while the query with a
		// null model id further down returns the 2.0 ones for the same ids.
		Long modelId = MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
		List<DynamicObject> model3List = DeclareMainServiceHelper.queryDeclareMainByIds(modelId, ids).getData();
		OperationResult model3Result = null;
		if (model3List.size() > 0) {
			//查询3.0申报底稿，执行申报底稿操作
			model3Result = OperationServiceHelper.executeOperate(operationKey, "tpo_declare_tsc_proxy",
					ids.toArray(), operateOption);
		}
		List<DynamicObject> model2List = DeclareMainServiceHelper.queryDeclareMainByIds(null, ids).getData();
		OperationResult model2Result = null;
		// Both queries run on the same ids, so a mixed list runs both the 3.0 and the 2.0 proxy
		// operations.
		if (model2List.size() > 0) {
			//查询2.0申报底稿，执行申报底稿操作
			model2Result = OperationServiceHelper.executeOperate(operationKey, "bdtaxr_declare_proxy",
					ids.toArray(), operateOption);
			//同步2.0数据到3.0（缴款操作除外）
			if(!"pay".equals(operationKey)) {
				List<Long> model2Ids = model2List.stream().map(v->v.getLong("id")).collect(Collectors.toList());
				MultiDeclareDataServiceHelper.syncModel2DataToModel3(model2Ids, DeclareOperationEnum.getEnumByKey(operationKey));
			}
		}
		// When both ran, the 2.0 result is merged into the 3.0 result. If only the 2.0 query
		// matched, model2Result is returned alone. If neither matched, the method returns null.
		if (model3Result != null && model2Result != null) {
			model3Result.mergeOperateResult(model2Result);
		}
		OperationResult result = model3Result != null ? model3Result : model2Result;
		return result;
	}

	/**
	 * 校验数据锁， 自动区分2.0和3.0
	 */
	public static List<String> checkMutex(List<String> ids) {
		// Lock rows are found by objectid. mutexMap parses each objectid to a Long and maps it to
		// the locking user's name. When an object has several locks, the merge function keeps the
		// first name seen.
		DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock",
				"objectid,objectname,entitykey,user.id,user.name",
				new QFilter[] { new QFilter("objectid", "in", ids) });
		if (mutexCollection == null) {
			return Collections.emptyList();
		}
		Map<Long, String> mutexMap = mutexCollection.stream()
				.collect(Collectors.toMap(e -> Long.valueOf(e.getString("objectid")),
						e -> e.getString("user.name"), (k, v) -> k));
		// 锁记录拉取实体里的单据编号, 根据3.0进行判断
		String model3Table = MultiTableEnum.TSCOO1.getDeclareMainTable();
		DynamicObjectCollection model3Collection = QueryServiceHelper.query(model3Table,
				"id,billno", new QFilter[] { new QFilter("id", "in", mutexMap.keySet()) });
		ArrayList<String> errList = new ArrayList<>(10);
		model3Collection.stream().forEach(e -> {
			String msg = String.format(
					ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n",
							"AbstractDeclareReportMultiQueryListPlugin_4", "taxc-bdtaxr", new Object[0]),
					mutexMap.get(e.getLong("id")), e.getString("billno"));
			errList.add(msg);
		});
		// 锁记录拉取实体里的单据编号, 根据2.0进行判断
		String model2Table = "tcvat_nsrxx";
		DynamicObjectCollection model2Collection = QueryServiceHelper.query(model2Table,
				"id,billno", new QFilter[] { new QFilter("id", "in", mutexMap.keySet()) });
		model2Collection.stream().forEach(e -> {
			String msg = String.format(
					ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n",
							"AbstractDeclareReportMultiQueryListPlugin_4", "taxc-bdtaxr", new Object[0]),
					mutexMap.get(e.getLong("id")), e.getString("billno"));
			errList.add(msg);
		});

		return errList;
	}

	/**
	 * 作废校验，自动区分2.0和3.0
	 */
	public static String checkBeforeInvalid(Long id) {
		// 查询申报表
		List<DynamicObject> result = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Lists.newArrayList(id))
				.getData();
		// Returns null when no declaration matches the id. Otherwise the outcome comes from
		// MultiDeclareBizBusiness's check of the first row returned.
		if (!CollectionUtils.isEmpty(result)) {
			DynamicObject declares = result.get(0);
			return MultiDeclareBizBusiness.checkBeforeInvalid(declares);
		}
		return null;
	}

	/**
	 * 再申报校验，自动区分2.0和3.0
	 */
	public static String checkBeforeRectify(Long id) {
		// 查询申报表
		List<DynamicObject> result = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Lists.newArrayList(id))
				.getData();
		// Follows the same pattern as the invalidation check: null when the id is unknown,
		// otherwise delegated using the first row.
		if (!CollectionUtils.isEmpty(result)) {
			DynamicObject declares = result.get(0);
			return MultiDeclareBizBusiness.checkBeforeRectify(declares);
		}
		return null;
	}

	/**
	 * Reports whether a history record exists for the declaration. 3.0 history is matched on
	 * declareid and 2.0 history on sbbid. A missing version for the id falls into the 2.0 branch,
	 * but an empty version map returns false without any query.
	 */
	public static boolean existsHistorySbb(Long sbbid) {
		String entityName = null;
		//区分2.0还是3.0
		Map<Long, ModelVersionEnum> modelVersionEnumMap = MultiDeclareDataServiceHelper.queryModelVersionByIds(Lists.newArrayList(sbbid)).getData();
		if(!kd.bos.orm.util.CollectionUtils.isEmpty(modelVersionEnumMap)) {
			ModelVersionEnum version = modelVersionEnumMap.get(sbbid);
			if(version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
				entityName = "tpo_history_sbb";
				if (QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter("declareid", "=", sbbid) })) {
					return true;
				}
			} else {
				entityName = "bdtaxr_history_sbb";
				if (QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter("sbbid", "=", sbbid) })) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Picks the history view form for the declaration's model. It returns null when the version
	 * map is empty and the 2.0 view when the id has no version entry.
	 */
	public static String getHistorySbbView(Long sbbid) {
		Map<Long, ModelVersionEnum> modelVersionEnumMap = MultiDeclareDataServiceHelper.queryModelVersionByIds(Lists.newArrayList(sbbid)).getData();
		if(!kd.bos.orm.util.CollectionUtils.isEmpty(modelVersionEnumMap)) {
			ModelVersionEnum version = modelVersionEnumMap.get(sbbid);
			if(version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
				return "tpo_history_sbb_view";
			} else {
				return "bdtaxr_history_sbb_view";
			}
		}
		return null;
	}
	
	/**
	 * Follows the same version rule as the history view, choosing between the 3.0 and 2.0 message
	 * input forms.
	 */
	public static String getDeclareMsgInputView(Long sbbid) {
		Map<Long, ModelVersionEnum> modelVersionEnumMap = MultiDeclareDataServiceHelper.queryModelVersionByIds(Lists.newArrayList(sbbid)).getData();
		if(!kd.bos.orm.util.CollectionUtils.isEmpty(modelVersionEnumMap)) {
			ModelVersionEnum version = modelVersionEnumMap.get(sbbid);
			if(version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
				return "tpo_declare_msg_input";
			} else {
				return "bdtaxr_declare_msg_input";
			}
		}
		return null;
	}

	/**
	 * 缴款操作, 区分2.0和3.0
	 */
	public static void pay(List<Long> ids, Date payDate) {
		// Splits the ids into 3.0 and 2.0 declarations in the same way as executeOperate, then
		// pays each non-empty group separately with its own version.
		Long modelId = MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel());
		List<DynamicObject> model3List = DeclareMainServiceHelper.queryDeclareMainByIds(modelId, ids).getData();
		if (model3List.size() > 0) {
			payByVersion(model3List, payDate, ModelVersionEnum.MODEL3);
		}
		List<DynamicObject> model2List = DeclareMainServiceHelper.queryDeclareMainByIds(null, ids).getData();
		if (model2List.size() > 0) {
			payByVersion(model2List, payDate, ModelVersionEnum.MODEL2);
		}
	}
	
	/**
	 * Marks each declaration as paid, with paytype "0" and the given pay date. The current user is
	 * recorded as both modifier and payer. The objects are then saved in one batch before the
	 * settlement steps.
	 */
	private static void payByVersion(List<DynamicObject> declares, Date payDate, ModelVersionEnum version) {
		if (declares != null && declares.size() > 0) {
			List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.size());
			for (DynamicObject declare : declares) {
				declare.set("paystatus", "paid");
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("paytype", "0");
				declare.set("paydate", payDate);
				declare.set("payer", RequestContext.get().getUserId());
				modifyDynamicObjects.add(declare);
			}
			if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
				DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[0]);
				SaveServiceHelper.save(saveObjects);
				// The later service calls and the 2.0 sync receive only these ids, while the 3.0
				// path also passes the saved objects.
				List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
				// A null version is handled like 2.0. 2.0 declarations go to DeferPayApplyService
				// and are then synced to 3.0 with the PAY operation.
				if (version == null || !ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
					// 调用递延缴款实时缴款核销接口
					DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay",
							new Object[] {sbbIds});
					MultiDeclareDataServiceHelper.syncModel2DataToModel3(sbbIds, DeclareOperationEnum.PAY);
				} else {
					// 调用缴款核销接口，并发送3.0的MQ
					DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualPay",
							new Object[] {sbbIds});
					MultiDeclareMQSender.sendMQ(saveObjects, "pay");
					DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey("pay"));
				}
			}
		}
	}
	
	/**
	 * 根据申报表类型获取模板
	 */
	public static DynamicObjectCollection queryTemplateListByType(String type) {
		String entityNumber = null;
		//区分2.0还是3.0
		Map<String, ModelVersionEnum> modelVersionMap = MultiDeclareDataServiceHelper.queryModelVersionByTypes(Lists.newArrayList(type)).getData();
		if(!kd.bos.orm.util.CollectionUtils.isEmpty(modelVersionMap)) {
			ModelVersionEnum version =  modelVersionMap.get(type);
			if(version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
				entityNumber = "tpo_template";
			} else {
				entityNumber = "bdtaxr_template_main";
			}
		}
		if (StringUtil.isNotEmpty(entityNumber)) {
			QFilter q = new QFilter("type.number", "=", type);
			// Rows expose name as textfield and type.id as typeid. They are ordered by startdate
			// descending and then by number.
			DynamicObjectCollection result = QueryServiceHelper.query(entityNumber,
					"id,name as textfield,type.id as typeid,startdate,enddate,filtercondition,conditionjson",
					new QFilter[] { q }, "startdate desc,number");
			return result;
		}

		return new DynamicObjectCollection();
	}
	
	/**
	 * Returns null both when the version map is empty and when the type has no entry in it.
	 */
	public static ModelVersionEnum getModelVersionByType(String type) {
		Map<String, ModelVersionEnum> modelVersionMap = MultiDeclareDataServiceHelper.queryModelVersionByTypes(Lists.newArrayList(type)).getData();
		if(!kd.bos.orm.util.CollectionUtils.isEmpty(modelVersionMap)) {
			ModelVersionEnum version =  modelVersionMap.get(type);
			return version;
		}
		return null;
	}
	
	/**
	 * 所有申报表类型（排除2.0草稿模型的类型）
	 */
	public static List<String> getAllReportTemplateTypeList() {
		// Loads the tpo_template_type records whose number is not among the 2.0 draft template
		// types and returns their numbers. When nothing is loaded, it returns an empty list.
		List<String> excludeTemplateTypes = UpdConstant.model2DraftTemplateTypes;
		QFilter filter = new QFilter("number", "not in", excludeTemplateTypes);
		DynamicObject[] colls = BusinessDataServiceHelper.load("tpo_template_type", "id,number", new QFilter[] {filter});
		if(colls != null && colls.length> 0) {
			return Arrays.stream(colls).map(v -> v.getString("number")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}
}
