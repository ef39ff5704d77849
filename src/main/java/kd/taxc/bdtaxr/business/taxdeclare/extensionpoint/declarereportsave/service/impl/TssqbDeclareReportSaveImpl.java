/*
 * Saves a tssqb form after a declaration: it loads the tcvat_tssqb_query record named by the
 * request's Id, rebuilds its jzjtdraft list from the comma-separated draftIds, and writes the
 * requested refund amount into its first entry row. Each selected draft is pointed at this record
 * through updateDraftSqb, and drafts still left in the earlier id list are loaded and pointed at
 * 0. All of these edits are made in memory first and then written in one new transaction, so they
 * persist only if every save succeeds. saveTeeData does nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

import org.apache.commons.collections4.CollectionUtils;

public class TssqbDeclareReportSaveImpl implements DeclareReportSaveService {
    private static final Log logger = LogFactory.getLog(TssqbDeclareReportSaveImpl.class);
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        // No tree data is stored for this form, so the call always succeeds.
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Both maps must be non-null and non-empty; otherwise nothing is loaded and a failure
        // result carrying the message is returned.
        if(requestParams==null || requestParams.isEmpty() || resultData==null || resultData.isEmpty()){
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
        Long orgId = Long.parseLong(requestParams.get("orgId").toString());
        // Id must be present and parse as a long, or parsing throws before any record is touched;
        // it names the tcvat_tssqb_query record that is updated in place.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject tssqb = BusinessDataServiceHelper.loadSingle(id, "tcvat_tssqb_query");
        //在上一次的主表数据基础上更新数据
        DynamicObjectCollection jzjtdrafts = tssqb.getDynamicObjectCollection("jzjtdraft");
        //上回打开的时候的草稿id
        List<Long> hisDraftIds = jzjtdrafts.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
        // The list is emptied only after the earlier ids are captured, so only drafts named in the
        // current request end up attached.
        jzjtdrafts.clear();
        DynamicObject[] drafts = null;
        Object draftIds = requestParams.get("draftIds");
        if(draftIds != null){
            // draftIds is a comma-separated id string, e.g. "101,102" loads drafts 101 and 102; a
            // non-numeric part throws NumberFormatException.
            drafts = BusinessDataServiceHelper.load(Stream.of(draftIds.toString().split(",")).map(Long::new).toArray(),
                    MetadataServiceHelper.getDataEntityType("tcvat_tsjs_draft_query"));
            for (DynamicObject draft : drafts) {
                DynamicObject object = jzjtdrafts.addNew();
                object.set("fbasedataid",draft);
                hisDraftIds.remove(draft.getLong("id"));
                // This links the draft to this form in memory only; the link is persisted by the
                // transactional save below.
                updateDraftSqb(draft,id);
            }
        }
        //没有被选中的之前选中的草稿，关联id置为0
        DynamicObject[] hisDrafts = null;
        if(CollectionUtils.isNotEmpty(hisDraftIds)){
            hisDrafts = BusinessDataServiceHelper.load(hisDraftIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tcvat_tsjs_draft_query"));
            // The 0 link is also set in memory only; hisDrafts stays null when no earlier ids
            // remain, and the save step checks for that.
            Stream.of(hisDrafts).forEach(draft -> updateDraftSqb(draft,0L));
        }
        //填报值
        DynamicObjectCollection entryentity = (DynamicObjectCollection) tssqb.get("entryentity");
        DynamicObject entry;
        // The form keeps its fill-in values in a single row: the first existing entry is reused,
        // or a new one is created when the collection is empty.
        if (CollectionUtils.isEmpty(entryentity)) {
            entry = entryentity.addNew();
        } else {
            entry = entryentity.get(0);
        }
        if (Objects.isNull(entry)) {
            return BaseResult.fail("");
        }
        //本期申请退税金额
        entry.set("sqtsje",new BigDecimal(resultData.get("tssqb_sqtsjexx#tssqb_tdssqspbsqtsje").toString()));
        //办理进度
        entry.set("bljd","wsq");
        // The refund amount set above must be present in resultData and numeric, otherwise it
        // throws before this point. The three saves run in a fresh transaction. Any exception
        // marks the transaction for rollback and is rethrown, so the form and its draft links are
        // stored together or not at all. Try-with-resources closes the handle.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{tssqb});
                //更新草稿关联的申请表id
                if(drafts!=null && drafts.length>0)
                    SaveServiceHelper.save(drafts);
                if(hisDrafts!=null && hisDrafts.length>0)
                    SaveServiceHelper.save(hisDrafts);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
    /**
     * Writes tssqbId into the tssqb field of the draft's first entryentity row, creating that row
     * if the draft has none; a value of 0 detaches the draft. Nothing is saved here, so callers
     * must save the draft themselves.
     */
    private void updateDraftSqb(DynamicObject draft,Long tssqbId){
        DynamicObjectCollection entryentity = draft.getDynamicObjectCollection("entryentity");
        DynamicObject entry;
        if (CollectionUtils.isEmpty(entryentity)) {
            entry = entryentity.addNew();
        } else {
            entry = entryentity.get(0);
        }
        entry.set("tssqb",tssqbId);
    }
}
