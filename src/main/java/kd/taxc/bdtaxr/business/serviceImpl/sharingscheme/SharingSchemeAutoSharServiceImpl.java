/*
 * Keeps automatic sharing schemes in step with an organization's place in the org tree: when an
 * org moves under a new parent, it is added to that parent's auto-sharing schemes and removed from
 * schemes owned elsewhere. Parent history lives in bdtaxr_old_org_parent_rec, keyed by org id.
 * updateParentRecord shifts the stored new parent into oldparent whenever the live parent differs,
 * so getOldParent afterwards reads the previous parent. getJudgeConditions refreshes that record
 * first, then reports whether the parent changed and whether the old and new parents own schemes
 * that hold or could hold the org. addToSharingScheme and removeFromOldSharingScheme walk
 * SHARING_SCHEME_ENTITY, pick a filter and entry field by entity name, and save the edited schemes
 * together in a fresh transaction.
 */
package kd.taxc.bdtaxr.business.serviceImpl.sharingscheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.service.sharingscheme.SharingSchemeAutoSharService;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class SharingSchemeAutoSharServiceImpl implements SharingSchemeAutoSharService {
    private static final Log LOGGER = LogFactory.getLog(SharingSchemeAutoSharServiceImpl.class);
    /**
     * Entity name matched case-insensitively against each SHARING_SCHEME_ENTITY entry. Plans of
     * this entity are filtered on createorg, autoshare and accountstandard, and list their member
     * orgs in orgentity.org.
     */
    private static final String TCVVT_SHARINGPLAN = "tcvvt_sharingplan";
    /**
     * Entity name whose plans are filtered on createorg, autoshar and taxpayertype. It is only
     * queried when the org has a taxpayer type from getTaxpayerType.
     */
    private static final String TCVAT_SBX_SHAREPLAN_FORM = "tcvat_sbx_shareplan";

    /**
     * 获取当前父组织
     *
     * @param orgid
     * @return
     */
    private Long getCurrentParent(Long orgid) {
        // The org service is called by name through DispatchServiceHelper with an id condition.
        // Only the parentid of the first returned row is used, and null is returned when nothing
        // comes back.
        HashMap<String, List<Object>> condition = new HashMap<>(4);
        condition.put("id", Collections.singletonList(orgid));
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "queryOrgListByCondition", new Object[]{condition});
        if (EmptyCheckUtils.isNotEmpty(list)) {
            Long parentid = (Long) list.get(0).get("parentid");
            return parentid;
        }
        return null;
    }

    /**
     * 获取原父组织
     *
     * @param orgid
     * @return
     */
    private Long getOldParent(Long orgid) {
        Long oldParent = null;
        // Reads the history row whose id is the org id itself. It yields null when no row exists
        // yet, for example before updateParentRecord has ever run for this org.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bdtaxr_old_org_parent_rec", "oldparent,newparent", new QFilter("id", QCP.equals, orgid).toArray());
        if (dynamicObject != null) {
            oldParent = dynamicObject.getLong("oldparent");
        }
        return oldParent;
    }

    /*
     * 组织parent下是否有分配方案
     *
     * @param orgid 组织Id
     * @param parent 父组织
     * @return
     */
    private Boolean hasSharingScheme(Long orgid, Long parent, Long acctStdId) {
        // A null or non-positive parent short-circuits to FALSE without any query. Otherwise the
        // first entity with a matching scheme returns TRUE, so later entities are not queried.
        if (parent != null && parent > 0) {
            // Default filter for entities with a planentity layout: the scheme header belongs to
            // the parent and at least one plan row has auto-sharing on.
            QFilter qFilter = new QFilter("org", QCP.equals, parent)
                    .and("planentity.entryautoshar", QCP.equals, Boolean.TRUE);
            // Looked up once before the loop. A null or empty value makes the loop skip the
            // taxpayer-type entity, so that entity can never make the result TRUE.
            String taxpayerType = getTaxpayerType(orgid);
            // The accounting standard comes from the caller, so only schemes under the org's own
            // standard count for this entity.
            QFilter qFilter1 = new QFilter("createorg", QCP.equals, parent).and("autoshare", QCP.equals, Boolean.TRUE).and("accountstandard", QCP.equals, acctStdId);
            // Each known entity name has its own filter shape and flag name ("autoshare" versus
            // "autoshar"). Any other name falls through to the generic org/planentity filter.
            for (String entity : SHARING_SCHEME_ENTITY) {
                if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                    boolean exists = QueryServiceHelper.exists(TCVVT_SHARINGPLAN, qFilter1.toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                } else if (StringUtil.equalsIgnoreCase(entity, TCVAT_SBX_SHAREPLAN_FORM)) {
                    if (StringUtil.isNotEmpty(taxpayerType)) {
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, parent).and("autoshar", QCP.equals, Boolean.TRUE);
                        sbxFilter.and(new QFilter("taxpayertype", QCP.equals, taxpayerType));
                        boolean exists = QueryServiceHelper.exists(entity, new QFilter[]{sbxFilter});
                        if (exists) {
                            return Boolean.TRUE;
                        }
                    }
                } else if (StringUtil.equalsIgnoreCase(entity, "tccit_sbx_shareplan")) {
                    boolean exists = QueryServiceHelper.exists(entity, new QFilter("createorg", QCP.equals, parent).and("autoshar", QCP.equals, Boolean.TRUE).toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                } else {
                    boolean exists = QueryServiceHelper.exists(entity, qFilter.toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /*
     * 组织oldParent的方案中是否包含组织自己
     *
     * @param orgid 组织Id
     * @param oldParent 父组织
     * @return
     */
    private Boolean includedSharingScheme(Long orgid, Long oldParent) {
        // Same walk as hasSharingScheme, but every filter also requires the org to appear among
        // the scheme's member entries. Invalid ids return FALSE.
        if (oldParent != null && oldParent > 0 && orgid != null && orgid > 0) {
            QFilter qFilter = new QFilter("org", QCP.equals, oldParent)
                    .and("planentity.entryautoshar", QCP.equals, Boolean.TRUE);
            qFilter.and("planentity.orgentity.orgid", QCP.equals, orgid);
            String taxpayerType = getTaxpayerType(orgid);
            // The accounting standard is derived here rather than passed in. It takes the first
            // tax-org row for this org id.
            DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("accountingstandards", new QFilter("orgid.id", QCP.equals, orgid));
            Long acctStdId = taxOrg.get(0).getLong("accountingstandards");
            QFilter qFilter1 = new QFilter("createorg", QCP.equals, oldParent).and("autoshare", QCP.equals, Boolean.TRUE).and("accountstandard", QCP.equals, acctStdId);
            // Narrows the standard-matched filter to schemes that already list this org in
            // orgentity.org.
            qFilter1.and("orgentity.org", QCP.equals, orgid);
            for (String entity : SHARING_SCHEME_ENTITY) {
                if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                    boolean exists = QueryServiceHelper.exists(TCVVT_SHARINGPLAN, qFilter1.toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                } else if (StringUtil.equalsIgnoreCase(entity, TCVAT_SBX_SHAREPLAN_FORM)) {
                    if (StringUtil.isNotEmpty(taxpayerType)) {
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, oldParent).and("autoshar", QCP.equals, Boolean.TRUE);
                        sbxFilter.and("orgentity.org", QCP.equals, orgid);
                        sbxFilter.and(new QFilter("taxpayertype", QCP.equals, taxpayerType));
                        boolean exists = QueryServiceHelper.exists(entity, new QFilter[]{sbxFilter});
                        if (exists) {
                            return Boolean.TRUE;
                        }
                    }
                } else if (StringUtil.equalsIgnoreCase(entity, "tccit_sbx_shareplan")) {
                    boolean exists = QueryServiceHelper.exists(entity, new QFilter("createorg", QCP.equals, oldParent).and("autoshar", QCP.equals, Boolean.TRUE).and("orgentity.org", QCP.equals, orgid).toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                } else {
                    // The generic filter's member check is on planentity.orgentity.orgid, set just
                    // above on qFilter.
                    boolean exists = QueryServiceHelper.exists(entity, qFilter.toArray());
                    if (exists) {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取判断条件
     *
     * @param orgid
     * @return
     */
    @Override
    public Map<String, Object> getJudgeConditions(Long orgid) {
        HashMap<String, Object> result = new HashMap<>();
        // Looks up the org's accounting standard from its first tax-org row. The result is shared
        // by both hasSharingScheme calls below.
        DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("accountingstandards", new QFilter("orgid.id", QCP.equals, orgid));
        Long acctStdId = taxOrg.get(0).getLong("accountingstandards");
        if (orgid != null && orgid > 0) {
            Long currentParent = getCurrentParent(orgid);
            // The history row is updated before it is read, so getOldParent below already reflects
            // a parent move detected on this call. Example: stored newparent 100 and live parent
            // 200 give oldparent 100, so isChangedParent becomes true.
            updateParentRecord(orgid, currentParent);
            Long oldParent = getOldParent(orgid);
            // Objects.equals treats two nulls as equal, so an org without any parent both before
            // and after counts as unchanged.
            Boolean isChangedParent = !Objects.equals(oldParent, currentParent);
            Boolean hasOldSharingScheme = hasSharingScheme(orgid, oldParent, acctStdId);
            // When the parent is unchanged, old and new parents are the same org, so the first
            // answer is reused instead of querying again.
            Boolean hasNewSharingScheme = isChangedParent ? hasSharingScheme(orgid, currentParent, acctStdId) : hasOldSharingScheme;
            // Membership is only checked where a scheme exists at all, saving the extra queries
            // when the answer must be FALSE.
            Boolean includedOldSharingScheme = hasOldSharingScheme ? includedSharingScheme(orgid, oldParent) : Boolean.FALSE;
            Boolean includedNewSharingScheme = hasNewSharingScheme ? includedSharingScheme(orgid, currentParent) : Boolean.FALSE;
            // The key names are the contract with callers of this map. Note that the current
            // parent is stored under "getCurrentParent".
            result.put("getCurrentParent", currentParent);
            result.put("isChangedParent", isChangedParent);
            result.put("hasOldSharingScheme", hasOldSharingScheme);
            result.put("hasNewSharingScheme", hasNewSharingScheme);
            result.put("includedOldSharingScheme", includedOldSharingScheme);
            result.put("includedNewSharingScheme", includedNewSharingScheme);
            return result;
        }

        // Reached only for a null or non-positive org id.
        throw new KDBizException("Invalid paramas");
    }

    @Override
    public ApiResult addToSharingScheme(Long orgid) {
        if (orgid != null && orgid > 0) {
            Long currentParent = getCurrentParent(orgid);
            // One inner list per entity, or per scheme for the single-plan entity. Everything is
            // saved together after the loop so that the edits share one transaction.
            List<List<DynamicObject>> saveList = new ArrayList<>();
            if (currentParent != null && currentParent > 0) {
                String taxpayerType = getTaxpayerType(orgid);
                // Generic filter for planentity-style entities: header owned by the current parent
                // with at least one auto-sharing plan row.
                QFilter qFilter = new QFilter("org", QCP.equals, currentParent)
                        .and("planentity.entryautoshar", QCP.equals, Boolean.TRUE);
                DynamicObjectCollection taxOrg = OrgUtils.queryTaxOrg("accountingstandards", new QFilter("orgid.id", QCP.equals, orgid));
                Long acctStdId = taxOrg.get(0).getLong("accountingstandards");
                QFilter qFilter1 = new QFilter("createorg", QCP.equals, currentParent).and("autoshare", QCP.equals, Boolean.TRUE).and("accountstandard", QCP.equals, acctStdId);
                for (String entity : SHARING_SCHEME_ENTITY) {
                    if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                        // loadSingle fetches only the orgentity.org field. If several schemes
                        // match, only the one it returns is edited.
                        DynamicObject newSharingScheme = BusinessDataServiceHelper.loadSingle(TCVVT_SHARINGPLAN, "orgentity.org", qFilter1.toArray());
                        if (null != newSharingScheme) {
                            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                            // Builds the set of qualifying orgs: enabled orgs that also have a
                            // tax-org row. The org is joined only if its id is in that set.
                            DynamicObjectCollection collection = OrgServiceHelper.queryEnableOrgs("id", null);
                            List<Long> orgIds = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                            QFilter enables = new QFilter("taxorg", QCP.in, orgIds);
                            DynamicObjectCollection qualifiedOrgs = OrgUtils.queryTaxOrg("orgid.id as id", enables);
                            List<Long> qualifiedOrgIds = qualifiedOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                            if (qualifiedOrgIds.contains(orgid)) {
                                DynamicObjectCollection orgEntity = newSharingScheme.getDynamicObjectCollection("orgentity");
                                // Checks for an existing entry first, so repeated calls never add
                                // the same org twice.
                                Optional<DynamicObject> find = orgEntity.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                                if (!find.isPresent()) {
                                    DynamicObject newOrg = orgEntity.addNew();
                                    newOrg.set("org", orgid);
                                }
                                dynamicObjects.add(newSharingScheme);
                                // 从非当前父组织的方案中移除该组织
                                removeFromOldSharingSchemeFinance(orgid);
                            }
                            // Runs even when the org did not qualify. The list is then empty, and
                            // the save loop skips empty lists.
                            saveList.add(dynamicObjects);
                        }
                    } else if (StringUtil.equalsIgnoreCase(entity, TCVAT_SBX_SHAREPLAN_FORM)) {
                        // Without a VAT taxpayer type, no plan of this entity can match, so the
                        // entity is skipped.
                        if (StringUtil.isEmpty(taxpayerType)) {
                            continue;
                        }
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, currentParent).and("autoshar", QCP.equals, Boolean.TRUE);
                        sbxFilter.and(new QFilter("taxpayertype", QCP.equals, taxpayerType));
                        QFilter[] qFilters = {sbxFilter};
                        // Fetches up to 10000 primary keys in ascending id order, then loads the
                        // full objects by those keys.
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                            if (StringUtil.equalsIgnoreCase(entity, TCVAT_SBX_SHAREPLAN_FORM)) {
                                for (DynamicObject plan : recs) {
                                    // For this entity, isZzsType drops plans whose taxpayer type
                                    // differs from the org's, even though the query already
                                    // filtered on it.
                                    boolean condition = isZzsType(entity, taxpayerType, plan);
                                    if (plan.getBoolean("autoshar") && condition) {
                                        DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                                        if (!find.isPresent()) {
                                            DynamicObject newOrg = orgentitys.addNew();
                                            newOrg.set("org", orgid);
                                        }
                                    }
                                    // Every loaded plan goes into the save list, changed or not,
                                    // so unchanged plans are saved again too.
                                    dynamicObjects.add(plan);
                                }
                                saveList.add(dynamicObjects);
                            }
                        }
                    } else if (StringUtil.equalsIgnoreCase(entity, "tccit_sbx_shareplan")) {
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, currentParent).and("autoshar", QCP.equals, Boolean.TRUE);
                        QFilter[] qFilters = {sbxFilter};
                        // Same as the branch above but with no taxpayer-type condition. Any
                        // auto-sharing plan of the current parent receives the org.
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                            if (StringUtil.equalsIgnoreCase(entity, "tccit_sbx_shareplan")) {
                                for (DynamicObject plan : recs) {
                                    if (plan.getBoolean("autoshar")) {
                                        DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                                        if (!find.isPresent()) {
                                            DynamicObject newOrg = orgentitys.addNew();
                                            newOrg.set("org", orgid);
                                        }
                                    }
                                    dynamicObjects.add(plan);
                                }
                                saveList.add(dynamicObjects);
                            }
                        }
                    } else {
                        // Generic entities have a header with planentity rows. The org is added to
                        // each qualifying row, not to the header.
                        QFilter[] qFilters = qFilter.toArray();
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(16);
                            for (DynamicObject rec : recs) {
                                DynamicObjectCollection planentity = rec.getDynamicObjectCollection("planentity");
                                for (DynamicObject plan : planentity) {
                                    boolean condition = isZzsType(entity, taxpayerType, plan);
                                    if (plan.getBoolean("entryautoshar") && condition) {
                                        DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                        // Member rows in this layout store the org under "orgid",
                                        // not "org" as in the other entities.
                                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("orgid.id"), orgid)).findAny();
                                        if (!find.isPresent()) {
                                            DynamicObject newOrg = orgentitys.addNew();
                                            newOrg.set("orgid", orgid);
                                        }
                                    }
                                }
                                dynamicObjects.add(rec);
                            }
                            saveList.add(dynamicObjects);
                        }
                    }
                }
            }
            // requiresNew opens a separate transaction regardless of any caller transaction. Any
            // Throwable from any save marks it for rollback and turns into a failed ApiResult
            // carrying the message, so nothing propagates to the caller.
            try (TXHandle transaction = TX.requiresNew()) {
                try {
                    for (List<DynamicObject> list : saveList) {
                        if (EmptyCheckUtils.isNotEmpty(list)) {
                            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
                        }
                    }
                } catch (Throwable e) {
                    transaction.markRollback();
                    LOGGER.error("SharingSchemeAutoSharService-addToSharingScheme save error", e);
                    return ApiResult.fail(e.getMessage());
                }
            }
        }
        // Also returned when the org id is invalid or the org has no parent, in which case nothing
        // is saved.
        return ApiResult.success(null);
    }

    /**
     * Only the taxpayer-type plan entity is filtered; every other entity passes. Example: that
     * entity with plan type "A" and org type "B" returns false, while the same pair for any other
     * entity returns true.
     */
    private boolean isZzsType(String entity, String taxpayerType, DynamicObject plan) {
        if (entity.equalsIgnoreCase(TCVAT_SBX_SHAREPLAN_FORM) && !Objects.equals(plan.getString("taxpayertype"), taxpayerType)) {
            return false;
        }
        return true;
    }

    @Override
    public ApiResult removeFromOldSharingScheme(Long orgid) {
        if (orgid != null && orgid > 0) {
            // Unlike getJudgeConditions, this does not refresh the history row first, so it
            // removes from whichever parent the row last recorded as old.
            Long oldParent = getOldParent(orgid);
            Long currentParent = getCurrentParent(orgid);
            List<List<DynamicObject>> saveList = new ArrayList<>();
            // The old-parent pass is skipped when no previous parent is recorded. The pass for the
            // entity handled separately below still runs.
            if (oldParent != null && oldParent > 0) {
                String taxpayerType = getTaxpayerType(orgid);
                QFilter qFilter = new QFilter("org", QCP.equals, oldParent)
                        .and("planentity.entryautoshar", QCP.equals, Boolean.TRUE);
                // Restricts the generic query to schemes of the old parent that already contain
                // this org.
                qFilter.and("planentity.orgentity.orgid", QCP.equals, orgid);
                for (String entity : SHARING_SCHEME_ENTITY) {
                    if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                        // TCVVT_SHARINGPLAN 在下方单独处理
                    } else if (StringUtil.equalsIgnoreCase(entity, TCVAT_SBX_SHAREPLAN_FORM)) {
                        if (StringUtil.isEmpty(taxpayerType)) {
                            continue;
                        }
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, oldParent).and("autoshar", QCP.equals, Boolean.TRUE);
                        sbxFilter.and("orgentity.org", QCP.equals, orgid);
                        sbxFilter.and(new QFilter("taxpayertype", QCP.equals, taxpayerType));
                        QFilter[] qFilters = {sbxFilter};
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            if (EmptyCheckUtils.isNotEmpty(recs)) {
                                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(16);
                                for (DynamicObject plan : recs) {
                                    boolean condition = isZzsType(entity, taxpayerType, plan);
                                    if (plan.getBoolean("autoshar") && condition) {
                                        DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                                        // Only the matching entry is removed. Plans without the
                                        // org, or with auto-sharing off, are still collected and
                                        // saved unchanged.
                                        if (find.isPresent()) {
                                            orgentitys.remove(find.get());
                                        }
                                    }
                                    dynamicObjects.add(plan);
                                }
                                saveList.add(dynamicObjects);
                            }
                        }

                    } else if (StringUtil.equalsIgnoreCase(entity, "tccit_sbx_shareplan")) {
                        QFilter sbxFilter = new QFilter("createorg", QCP.equals, oldParent).and("autoshar", QCP.equals, Boolean.TRUE);
                        sbxFilter.and("orgentity.org", QCP.equals, orgid);
                        QFilter[] qFilters = {sbxFilter};
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            if (EmptyCheckUtils.isNotEmpty(recs)) {
                                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(16);
                                for (DynamicObject plan : recs) {
                                    if (plan.getBoolean("autoshar")) {
                                        DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                                        if (find.isPresent()) {
                                            orgentitys.remove(find.get());
                                        }
                                    }
                                    dynamicObjects.add(plan);
                                }
                                saveList.add(dynamicObjects);
                            }
                        }

                    } else {
                        QFilter[] qFilters = qFilter.toArray();
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, qFilters, "id asc", 10000);
                        if (EmptyCheckUtils.isNotEmpty(ids)) {
                            DynamicObject[] recs = BusinessDataServiceHelper.load(
                                    ids.toArray(), MetadataServiceHelper.getDataEntityType(entity));
                            if (EmptyCheckUtils.isNotEmpty(recs)) {
                                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(16);
                                for (DynamicObject rec : recs) {
                                    DynamicObjectCollection planentity = rec.getDynamicObjectCollection("planentity");
                                    for (DynamicObject plan : planentity) {
                                        boolean condition = isZzsType(entity, taxpayerType, plan);
                                        if (plan.getBoolean("entryautoshar") && condition) {
                                            DynamicObjectCollection orgentitys = plan.getDynamicObjectCollection("orgentity");
                                            // Generic entities keep members under "orgid", as in
                                            // addToSharingScheme.
                                            Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("orgid.id"), orgid)).findAny();
                                            if (find.isPresent()) {
                                                orgentitys.remove(find.get());
                                            }
                                        }
                                    }
                                    dynamicObjects.add(rec);
                                }
                                saveList.add(dynamicObjects);
                            }
                        }
                    }
                }
            }
            // 从非当前父组织创建、或当前父组织未开启自动分配的方案中移除该组织
            QFilter qFilter1 = new QFilter("orgentity.org.id", QCP.equals, orgid).and("createorg", QCP.not_equals, currentParent);
            // Second condition: schemes owned by the current parent with auto-sharing not set to
            // TRUE. Together with qFilter1, the org leaves any such scheme that is not an
            // auto-sharing scheme of its current parent.
            QFilter qFilter2 = new QFilter("createorg", QCP.equals, currentParent).and("autoshare", QCP.not_equals, Boolean.TRUE).and("orgentity.org.id", QCP.equals, orgid);
            for (String entity : SHARING_SCHEME_ENTITY) {
                if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                    // or() combines the two conditions. loadSingle then edits only one matching
                    // scheme per call.
                    DynamicObject oldSharingScheme = BusinessDataServiceHelper.loadSingle(TCVVT_SHARINGPLAN, "orgentity.org", qFilter1.or(qFilter2).toArray());
                    if (null != oldSharingScheme) {
                        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                        DynamicObjectCollection orgentitys = oldSharingScheme.getDynamicObjectCollection("orgentity");
                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                        if (find.isPresent()) {
                            orgentitys.remove(find.get());
                        }
                        dynamicObjects.add(oldSharingScheme);
                        saveList.add(dynamicObjects);
                    }
                }
            }
            // Same save pattern as addToSharingScheme: one new transaction, rollback and a failed
            // result on any Throwable.
            try (TXHandle transaction = TX.requiresNew()) {
                try {
                    for (List<DynamicObject> list : saveList) {
                        if (EmptyCheckUtils.isNotEmpty(list)) {
                            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
                        }
                    }
                } catch (Throwable e) {
                    transaction.markRollback();
                    LOGGER.error("SharingSchemeAutoSharService-removeFromOldSharingScheme save error", e);
                    return ApiResult.fail(e.getMessage());
                }
            }
        }
        return ApiResult.success(null);
    }

    /**
     * Performs only the tail of removeFromOldSharingScheme: detach the org from one scheme of the
     * standard-matched entity that is not an auto-sharing scheme of its current parent. It saves
     * in its own new transaction and is called from addToSharingScheme before that method's own
     * save.
     */
    public ApiResult removeFromOldSharingSchemeFinance(Long orgid) {
        if (orgid != null && orgid > 0) {
            Long currentParent = getCurrentParent(orgid);
            List<List<DynamicObject>> saveList = new ArrayList<>();
            // Schemes that list the org and were created by an org other than the current parent.
            QFilter qFilter1 = new QFilter("orgentity.org.id", QCP.equals, orgid).and("createorg", QCP.not_equals, currentParent);
            QFilter qFilter2 = new QFilter("createorg", QCP.equals, currentParent).and("autoshare", QCP.not_equals, Boolean.TRUE).and("orgentity.org.id", QCP.equals, orgid);
            for (String entity : SHARING_SCHEME_ENTITY) {
                if (StringUtil.equalsIgnoreCase(entity, TCVVT_SHARINGPLAN)) {
                    DynamicObject oldSharingScheme = BusinessDataServiceHelper.loadSingle(TCVVT_SHARINGPLAN, "orgentity.org", qFilter1.or(qFilter2).toArray());
                    if (null != oldSharingScheme) {
                        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
                        DynamicObjectCollection orgentitys = oldSharingScheme.getDynamicObjectCollection("orgentity");
                        Optional<DynamicObject> find = orgentitys.stream().filter(a -> Objects.equals(a.get("org.id"), orgid)).findAny();
                        if (find.isPresent()) {
                            orgentitys.remove(find.get());
                        }
                        dynamicObjects.add(oldSharingScheme);
                        saveList.add(dynamicObjects);
                    }
                }
            }
            try (TXHandle transaction = TX.requiresNew()) {
                try {
                    for (List<DynamicObject> list : saveList) {
                        if (EmptyCheckUtils.isNotEmpty(list)) {
                            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
                        }
                    }
                } catch (Throwable e) {
                    transaction.markRollback();
                    // The log text names removeFromOldSharingScheme, so failures from this method
                    // show up under that label.
                    LOGGER.error("SharingSchemeAutoSharService-removeFromOldSharingScheme save error", e);
                    return ApiResult.fail(e.getMessage());
                }
            }
        }
        return ApiResult.success(null);
    }

    @Override
    public ApiResult updateParentRecord(Long orgid) {
        // The org id is not range-checked here. A null or unknown org passes a null parent into
        // the private overload.
        Long currentParent = getCurrentParent(orgid);
        updateParentRecord(orgid, currentParent);
        return ApiResult.success(null);
    }

    /**
     * 更新父组织记录
     *
     * @param orgid         组织id
     * @param currentParent 当前父组织
     */
    private void updateParentRecord(Long orgid, Long currentParent) {
        // The history row's primary key is the org id itself, so each org has at most one row.
        DynamicObject record = QueryServiceHelper.exists("bdtaxr_old_org_parent_rec", orgid) ? BusinessDataServiceHelper.loadSingle(orgid, "bdtaxr_old_org_parent_rec") : null;
        if (record == null) {
            // First sighting: only newparent is set, and oldparent stays unset until a later
            // parent change.
            record = BusinessDataServiceHelper.newDynamicObject("bdtaxr_old_org_parent_rec");
            record.set("id", orgid);
            record.set("newparent", currentParent);
        } else if (!Objects.equals(currentParent, record.get("newparent.id"))) {
            record.set("oldparent", record.get("newparent.id"));
            record.set("newparent", currentParent);
        }
        // The modifier and date are refreshed on every call, even when neither parent changed, and
        // the row is always saved.
        record.set("modifydate", new Date());
        record.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 获取组织对应的增值税纳税人类型
     *
     * @param orgid
     * @return
     */
    private String getTaxpayerType(Long orgid) {
        // Queries tax-main records for this one org under the TAXTYPE_ZZS tax type.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainAndCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgid), TaxcMainConstant.TAXTYPE_ZZS);
        if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())) {
            List<DynamicObject> data = result.getData();
            // Only the first record's first category entry is read. Null is returned when the
            // result, its data or the category entries are empty, and callers then skip the
            // taxpayer-type entity.
            if (!ObjectUtils.isEmpty(data.get(0).get("categoryentryentity"))) {
                DynamicObjectCollection categoryentryentity = data.get(0).getDynamicObjectCollection("categoryentryentity");
                return categoryentryentity.get(0).getString("taxpayertype");
            }
        }
        return null;
    }
}
