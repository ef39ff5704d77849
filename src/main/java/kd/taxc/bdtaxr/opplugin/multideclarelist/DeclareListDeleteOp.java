/*
 * Abstract delete-operation plugin shared by declaration list models; each subclass names its
 * model and deletes its own business data. A validator blocks the "delete" operation on entities
 * whose versiontype is "gzsb". Inside the transaction it removes rule-fetch drill data keyed from
 * main-table rows, then detail rows whose entryid is among the selected keys, then calls
 * businessDelete. After the transaction it sends MQ messages and fires a declare-main change
 * event. getModelNumber picks the main and detail tables through MultiTableEnum, so it must map to
 * a known model.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnumBase;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * @ClassName: DeclareListDeleteOp
 * @Description: 删除申报表
 * 1.删除列表表数据
 * 2.删除下钻表主分录表数据
 * 3.删除下钻表业务规则集合依赖关系
*/

public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(DeclareListDeleteOp.class);
    /**
     * Operation key that the validator, the transaction step and the after-transaction step each
     * compare against.
     */
    private final static String DELETE = "delete";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure these fields are loaded on the operation's entities, so the validator and the
        // MQ senders can read them.
        e.getFieldKeys().addAll(Arrays.asList("org", "taxsystem", "taxtype", "taxareagroup", "accountsettype", "skssqq", "skssqz", "taxtype"
                , "templatetype", "draftpurpose", "billstatus", "datatype", "declarestatus", "paystatus"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // The validator only acts on the delete key; any other operation passes without
                // checks.
                if (DELETE.equals(operateKey)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject data = dataEntity.getDataEntity();
                        // Returning here ends validation for every remaining entity, not just this
                        // one.
                        if (!data.containsProperty("versiontype")) {
                            return;
                        }
                        String versiontype = data.getString("versiontype");
                        // A fatal error on an entity stops that entity from being deleted.
                        if ("gzsb".equals(versiontype)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("更正申报的数据不允许删除。", "DeclareListDeleteOp_0", "taxc-bdtaxr"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if (DELETE.equals(operateKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            // The same primary keys are used as "id" on the main table and as "entryid" on the
            // detail table.
            List<Object> list = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (list == null || list.isEmpty()) {
                return;
            }
            String modle = getModelNumber();
            // The subclass model number selects the table pair; a main table of TSD001 also turns
            // on the extra rule-fetch keys in deleteDrillData.
            MultiTableEnum tableEnum = MultiTableEnum.getMultiTableByModelNumber(modle);
            String mainTable = tableEnum.getDeclareMainTable();
            String detailTable = tableEnum.getDeclareDetailTabled();
            // deleteDrillData runs first because it reads main-table rows by these ids to build
            // its keys. On any failure the result is marked unsuccessful, the error is logged and
            // it is rethrown to the framework.
            try {
                deleteDrillData(list, mainTable);
                DeleteServiceHelper.delete(detailTable, new QFilter[]{new QFilter("entryid", "in", list)});
                businessDelete(list);
            } catch (Exception e) {
                operationResult.setSuccess(false);
                operationResult.setMessage("delete error! please retry");
                logger.error("taxc-DeferPayRptPlugin pay fail:", e);
                throw e;
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only for the TSD001 model: an accrual message is sent for each entity under any
        // operation key. Each send's exception is swallowed, so one failure does not stop the
        // others. The overseas notice goes out only on delete.
        if (MultiTableEnum.TSD001.getModel().equalsIgnoreCase(getModelNumber())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                try {
                    AccrualMQSender.sendMQ(dataEntity);
                } catch (Exception ex) {
                }
            }
            if (DELETE.equals(e.getOperationKey())) {
                //境外消息通知
                OverSeaMQSender.sendMQ(Arrays.asList(dataEntities), DELETE, billEntityType.getName());
            }
        }
        // For every model, a delete sends the multi-declare message and fires the change event,
        // with the operation enum looked up from the "delete" key.
        if (DELETE.equals(e.getOperationKey())) {
            // 删除后推送消息
            MultiDeclareMQSender.sendMQ(e.getDataEntities(), DELETE);

            DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(e.getDataEntities(),
                    DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
        }

    }

    /**
     * Builds one RuleFetchMainDto per main-table row found for the ids, from org, period start and
     * end, and template. Ids with no row add nothing: for 3 ids where 2 rows exist, 2 DTOs are
     * passed to delRuleFetchData.
     */
    private void deleteDrillData(List<Object> list, String mainTable) {
        List<RuleFetchMainDto> ruleFetchMainDtos = new ArrayList<>(list.size());
        DynamicObject[] selectRowInfos = BusinessDataServiceHelper.load(mainTable, MetadataUtil.getAllFieldToQuery(mainTable), new QFilter[]{new QFilter("id", "in", list)});
        for (DynamicObject selectRowInfo : selectRowInfos) {
            RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
            ruleFetchMainDto.setOrgId(selectRowInfo.getLong("org.id"));
            ruleFetchMainDto.setSkssqq(selectRowInfo.getDate("skssqq"));
            ruleFetchMainDto.setSkssqz(selectRowInfo.getDate("skssqz"));
            ruleFetchMainDto.setTemplateId(selectRowInfo.getLong("templateid.id"));
            // Tax system, area group and purpose are added only for the TSD001 main table, and
            // each only when that property exists on the row.
            if (MultiTableEnumBase.TSD001.getDeclareMainTable().equals(mainTable)) {
                if (selectRowInfo.containsProperty("taxsystem")) {
                    ruleFetchMainDto.setTaxsystem(selectRowInfo.getLong("taxsystem.id"));
                }
                if (selectRowInfo.containsProperty("taxareagroup")) {
                    ruleFetchMainDto.setTaxareagroup(selectRowInfo.getLong("taxareagroup.id"));
                }
                if (selectRowInfo.containsProperty("draftpurpose")) {
                    ruleFetchMainDto.setPurpose(selectRowInfo.getString("draftpurpose"));
                }
            }
            ruleFetchMainDtos.add(ruleFetchMainDto);
        }
        // When no rows were loaded, the rule-fetch service is not called.
        if (!CollectionUtils.isEmpty(ruleFetchMainDtos)) {
            RuleFetchService ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.delRuleFetchData(ruleFetchMainDtos);
        }
    }

    /**
     * 获取模型编码
     */
    public abstract String getModelNumber();

    /**
     * 申报表删除执行
     */
    protected abstract void businessDelete(List<Object> pkList);
}
