/*
 * Stores two kinds of data for a declaration draft: which report tabs belong to it, and a set of
 * derived ratio figures. saveTeeData flattens a submitted tree of tab nodes into ids. It compares
 * them with the itp_draft_tab rows already stored for the draft and tax system, deletes rows
 * missing from the tree and adds rows new to it. saveBusinessData turns figures from the result
 * map into ratios against a total picked by account set type. It subtracts the matching values of
 * the record twelve months earlier, upserts both into itp_draft_etr and then updates the draft's
 * remarks.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class SdsjtDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(SdsjtDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {

        logger.info("begin saveTeeData");
        if (treeData != null) {
            // The map is re-parsed through JSON so that the "treeData" entry is read as a
            // JSONArray of node objects.
            Map<String, Object> map = JSONObject.parseObject(SerializationUtils.toJsonString(treeData), Map.class);
            JSONArray jsonArrays = (JSONArray) map.get("treeData");
            List<Long> treeIds = new ArrayList<>(12);
            // The business map must hold "taxsystem" as a numeric string, because Long.valueOf
            // below parses it.
            String taxsystem = (String) requestModel.getBusinessMap().get("taxsystem");
            Long id = requestModel.getId();
            // Fills treeIds in place with every node id in the tree, nested children included.
            getAllTreeNodeIds(jsonArrays, treeIds);
            // With no tree ids, nothing is loaded, deleted or saved, and the method falls through
            // to the final ok result.
            if (treeIds.size() > 0) {
                // Loads the tab rows already stored for this tax system and draft id; their "tab"
                // reference ids are compared with the tree ids.
                DynamicObject[] tabObjs = BusinessDataServiceHelper.load("itp_draft_tab", "id,tab", new QFilter[]{new QFilter("taxationsys", "=", Long.valueOf(taxsystem)).and("draftid", "=", id)});
                if (tabObjs != null && tabObjs.length > 0) {
                    List<Long> tabIds = Arrays.stream(tabObjs).map(o -> o.getLong("tab.id")).collect(Collectors.toList());
                    // Equal size plus containsAll means the stored tabs and the tree match,
                    // assuming neither list has duplicates, so nothing is written.
                    if (tabIds.size() == treeIds.size() && tabIds.containsAll(treeIds)) {
                        return BaseResult.ok();
                    } else {
                        // Example: tree ids [1,2,3] and stored tabs [2,3,4] give save ids [1] and
                        // delete ids [4].
                        List<Long> dealSaveNodeId = getDealSaveNodeId(treeIds, tabIds);
                        List<Long> dealDeleteNodeIds = getDealDeleteNodeId(treeIds, tabIds);
                        if (dealDeleteNodeIds.size() > 0) {
                            tabIds.removeAll(dealSaveNodeId);
                            // Deletion runs before any save, and a delete count below one returns
                            // failure before any new tab is added.
                            int delete = DeleteServiceHelper.delete("itp_draft_tab", new QFilter[]{new QFilter("tab", "in", dealDeleteNodeIds).and("draftid", "=", id)});
                            if (delete < 1) {
                                return BaseResult.fail("fali");
                            }
                        }
                        // Starts as true so that a change that only deletes tabs still reports
                        // success.
                        boolean b = Boolean.TRUE;
                        if (dealSaveNodeId.size() > 0) {
                            b = saveTabMapByTaxsystem(Long.valueOf(taxsystem), dealSaveNodeId, id);
                        }
                        if (b) {
                            return BaseResult.ok();
                        }
                        return BaseResult.fail("fali");
                    }
                } else {
                    // No stored rows exist for this draft yet, so every tree id is saved as a new
                    // tab row.
                    boolean b = saveTabMapByTaxsystem(Long.valueOf(taxsystem), treeIds, id);
                    if (b) {
                        return BaseResult.ok();
                    } else {
                        return BaseResult.fail("fail");
                    }
                }
            }
        }
        // Reached only when treeData is null or holds no node ids, because every other path
        // returns earlier.
        logger.info("finish saveTeeData");
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        if (!CollectionUtils.isEmpty(requestParams) && !CollectionUtils.isEmpty(resultData)) {
            // Each key read here with toString must be present in requestParams, otherwise a
            // NullPointerException is thrown.
            Long orgId = Long.parseLong(requestParams.get("orgId").toString());
            Date skssqq = DateUtils.stringToDate(requestParams.get("skssqq").toString());
            Date skssqz = DateUtils.stringToDate(requestParams.get("skssqz").toString());
            Long taxsystem = Long.valueOf(requestParams.get("taxsystem").toString());
            String accountsettype = requestParams.get("accountsettype").toString();
            Long id = Long.parseLong(requestParams.get("Id").toString());
            // The adjustment flag is set when the value is non-empty and does not equal the string
            // "0". A non-string value is never equal to "0".
            boolean isadjustperiod = !ObjectUtils.isEmpty(requestParams.get("isadjustperiod")) && !"0".equals(requestParams.get("isadjustperiod")) ? true : false;
            String adjustperiod = ObjectUtils.isEmpty(requestParams.get("adjustperiod")) ? null : requestParams.get("adjustperiod").toString();
            // Null when no record exists for the same period twelve months earlier.
            DynamicObject etrInfo = getEtrInfo(orgId, skssqq, skssqz, taxsystem, accountsettype, isadjustperiod, adjustperiod);

            // The year-earlier values default to 0.00, so without a prior record each difference
            // equals the current ratio.
            BigDecimal jsnyxsfl_tb = new BigDecimal("0.00");
            BigDecimal jsndqsdsfy_tb = new BigDecimal("0.00");
            BigDecimal jsndysdsfy_tb = new BigDecimal("0.00");
            if (etrInfo != null) {
                jsnyxsfl_tb = etrInfo.getBigDecimal("yxsfl");
                jsndqsdsfy_tb = etrInfo.getBigDecimal("dqsdsfy");
                jsndysdsfy_tb = etrInfo.getBigDecimal("dysdsfy");
            }
            // Each ratio is paired with its difference from the year-earlier value. Example: a
            // current ratio of 0.2000 and a prior ratio of 0.1800 give 0.0200.
            BigDecimal yxsfl = getYxsfl(resultData, accountsettype);
            BigDecimal jsnyxsfl = getJsnyxsfl(yxsfl, jsnyxsfl_tb);
            BigDecimal dqsdsfy = getDqsdsfy(resultData, accountsettype);
            BigDecimal jsndqsdsfy = getJsndqsdsfy(dqsdsfy, jsndqsdsfy_tb);
            BigDecimal dysdsfy = getDysdsfy(resultData, accountsettype);
            BigDecimal jsndysdsfy = getJsndysdsfy(dysdsfy, jsndysdsfy_tb);
            // Upserts the six figures into the itp_draft_etr record; a false result stops the
            // method before the remarks are touched.
            boolean b = updateTaxEtrMain(orgId, skssqq, skssqz, taxsystem, accountsettype, isadjustperiod, adjustperiod, yxsfl, jsnyxsfl, dqsdsfy, jsndqsdsfy, dysdsfy, jsndysdsfy, id);
            if (!b) {
                return BaseResult.fail("fali");
            }
            // A missing remarks value becomes an empty string, so the draft's existing remarks are
            // overwritten rather than kept.
            String remarks = requestParams.get("remarks") != null ? requestParams.get("remarks").toString() : "";
            String billno = requestParams.get("billno") != null ? requestParams.get("billno").toString() : "";
            updateNxx(billno, remarks);
        } else {
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

    /**
     * Loads one itp_draft_query_list record by bill number and stamps new remarks with the current
     * time. Nothing happens when no record matches, and the caller does not check the outcome.
     */
    private void updateNxx(String billno, String reamrks) {
        QFilter qfilter = new QFilter("billno", "=", billno);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_draft_query_list", "id,billno,org,taxsystem,templatetype,skssqq,skssqz,remarks,modifytime", new QFilter[]{qfilter});
        if (dynamicObject != null) {
            dynamicObject.set("remarks", reamrks);
            dynamicObject.set("modifytime", new Date());
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * Walks the node array depth first, appending each node's id before its children's ids, and
     * returns the same list it was given. Example: [{id:1,children:[{id:2}]},{id:3}] yields
     * [1,2,3]. A null or empty array leaves the list unchanged.
     */
    public List<Long> getAllTreeNodeIds(JSONArray jsonArrays, List<Long> treeIds) {
        if (jsonArrays != null && jsonArrays.size() != 0) {
            List<JSONObject> jsonObjects = jsonArrays.toJavaList(JSONObject.class);
            for (JSONObject jsonObject : jsonObjects) {
                treeIds.add(jsonObject.getLong("id"));
                if (jsonObject.get("children") != null) {
                    JSONArray childrenArray = jsonObject.getJSONArray("children");
                    getAllTreeNodeIds(childrenArray, treeIds);
                }
            }
        } else {
            return treeIds;
        }
        return treeIds;
    }

    /**
     * Builds one new itp_draft_tab object per id, linked to the tax system and draft, and saves
     * them all in a single batch. Success means the save returned a non-empty array. The callers
     * shown only pass a non-empty list.
     */
    public boolean saveTabMapByTaxsystem(Long taxsystemId, List<Long> treeIds, Long draftid) {
        List<DynamicObject> tabObis = new ArrayList<>(12);
        for (Long treeId : treeIds) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_draft_tab");
            dynamicObject.set("tab", treeId);
            dynamicObject.set("taxationsys", taxsystemId);
            dynamicObject.set("draftid", draftid);
            tabObis.add(dynamicObject);
        }
        Object[] save = SaveServiceHelper.save(tabObis.toArray(new DynamicObject[tabObis.size()]));
        if (save != null && save.length > 0)
            return true;
        return false;
    }

    /**
     * Returns the tree ids that have no stored tab, in tree order; these are the rows to insert.
     * The check uses List.contains, so the cost grows with the product of both list sizes.
     */
    public List<Long> getDealSaveNodeId(List<Long> treeIds, List<Long> tabIds) {
        List<Long> saveIds = new ArrayList<>(12);
        for (Long treeId : treeIds) {
            if (!tabIds.contains(treeId)) {
                saveIds.add(treeId);
            }
        }
        return saveIds;
    }

    /**
     * Returns the stored tab ids that are no longer in the tree, in stored order; these are the
     * rows to delete.
     */
    public List<Long> getDealDeleteNodeId(List<Long> treeIds, List<Long> tabIds) {
        List<Long> deleteIds = new ArrayList<>(12);
        for (Long tabId : tabIds) {
            if (!treeIds.contains(tabId)) {
                deleteIds.add(tabId);
            }
        }
        return deleteIds;
    }

    private boolean updateTaxEtrMain(Long orgId, Date skssqq, Date skssqz, Long taxationsysId, String accountsettype, boolean isadjustperiod, String adjustperiod, BigDecimal yxsfl, BigDecimal jsnyxsfl, BigDecimal dqsdsfy, BigDecimal jsndqsdsfy, BigDecimal dysdsfy, BigDecimal jsndysdsfy, Long draftid) {

        // Returns false without querying when any key field is null. saveBusinessData then reports
        // failure.
        if (!(orgId == null || skssqq == null || skssqz == null || taxationsysId == null || accountsettype == null)) {
            QFilter orgQfilter = new QFilter("org", "=", orgId);
            QFilter taxqFilter = new QFilter("taxsystem", "=", taxationsysId);
            QFilter ztqFilter = new QFilter("accountsettype", "=", accountsettype);
            QFilter sksqFilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
            QFilter isadjustperiodFilter = new QFilter("isadjustperiod", "=", isadjustperiod);
            // When the period is an adjustment period, the record must also match the adjustment
            // period value.
            if (isadjustperiod) {
                isadjustperiodFilter.and("adjustperiod", "=", adjustperiod);
            }

            DynamicObject object = BusinessDataServiceHelper.loadSingle("itp_draft_etr", "yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy", new QFilter[]{orgQfilter, taxqFilter, taxqFilter, ztqFilter, sksqFilter, isadjustperiodFilter});
            // No record matches the key, so a new one is created with all key fields and the draft
            // id. An existing record keeps its original draft id.
            if (object == null) {
                object = BusinessDataServiceHelper.newDynamicObject("itp_draft_etr");
                object.set("draftid", draftid);
                object.set("org", orgId);
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("taxsystem", taxationsysId);
                object.set("accountsettype", accountsettype);
                object.set("isadjustperiod", isadjustperiod);
                object.set("adjustperiod", adjustperiod);
            }
            // The six figures are written whether the record was loaded or newly created.
            object.set("yxsfl", yxsfl);
            object.set("jsnyxsfl", jsnyxsfl);
            object.set("dqsdsfy", dqsdsfy);
            object.set("jsndqsdsfy", jsndqsdsfy);
            object.set("dysdsfy", dysdsfy);
            object.set("jsndysdsfy", jsndysdsfy);
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{object});
            if (save == null || save.length == 0) {
                return Boolean.FALSE;
            }
            return true;
        }
        return false;
    }

    // Loads the record of the same period one year earlier
    private DynamicObject getEtrInfo(Long orgId, Date skssqq, Date skssqz, Long taxationsysId, String accountsettype, boolean isadjustperiod, String adjustperiod) {
        QFilter orgQfilter = new QFilter("org", "=", orgId);
        QFilter taxqFilter = new QFilter("taxsystem", "=", taxationsysId);
        QFilter ztqFilter = new QFilter("accountsettype", "=", accountsettype);
        QFilter sksqFilter = new QFilter("skssqq", "=", DateUtils.addMonth(skssqq, -12)).and("skssqz", "=", DateUtils.addMonth(skssqz, -12));
        QFilter isadjustperiodFilter = new QFilter("isadjustperiod", "=", isadjustperiod);
        if (isadjustperiod) {
            isadjustperiodFilter.and("adjustperiod", "=", adjustperiod);
        }
        return BusinessDataServiceHelper.loadSingle("itp_draft_etr", "id,yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy", new QFilter[]{orgQfilter, taxqFilter, taxqFilter, ztqFilter, sksqFilter, isadjustperiodFilter});
    }

    /**
     * Divides the sum of the two tax amounts by the total chosen by account set type, to four
     * decimals with rounding mode 4 (HALF_UP). Null or empty entries count as 0, while a
     * non-numeric string makes the BigDecimal constructor throw. Example: 30 plus 10 over a total
     * of 200 gives 0.2000.
     */
    private BigDecimal getYxsfl(Map<String, Object> resultData, String accountsettype) {
        BigDecimal dqsdsfy = new BigDecimal(resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString()) ? resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal dysdsfy = new BigDecimal(resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString()) ? resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;

        // Only "jtzt" and "bdzt" select a total, ignoring case; any other account set type leaves
        // the total at zero, so the result is zero.
        if ("jtzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_jt#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        } else if ("bdzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_bd#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        // The zero test uses longValue, which drops the fraction, so a total such as 0.5 is also
        // treated as zero and returns 0 instead of dividing.
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        return dqsdsfy.add(dysdsfy).divide(ztValue, 4, 4);
    }

    /**
     * Current ratio minus the year-earlier ratio; this can be negative.
     */
    private BigDecimal getJsnyxsfl(BigDecimal getYxsfl, BigDecimal getYxsfl_tb) {
        return getYxsfl.subtract(getYxsfl_tb);
    }

    /**
     * Same total selection and zero rule as getYxsfl, but only the first tax amount is divided.
     * Example: 30 over 200 gives 0.1500.
     */
    private BigDecimal getDqsdsfy(Map<String, Object> resultData, String accountsettype) {
        BigDecimal dqsdsfy = new BigDecimal(resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString()) ? resultData.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;

        if ("jtzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_jt#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        } else if ("bdzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_bd#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        return dqsdsfy.divide(ztValue, 4, 4);
    }

    /**
     * Current ratio minus the year-earlier value loaded by getEtrInfo, or minus 0.00 when no
     * record was found.
     */
    private BigDecimal getJsndqsdsfy(BigDecimal dqsdsfy, BigDecimal dqsdsfy_tb) {
        return dqsdsfy.subtract(dqsdsfy_tb);
    }

    /**
     * Same total selection and zero rule as getYxsfl, but only the second tax amount is divided.
     * Example: 10 over 200 gives 0.0500.
     */
    private BigDecimal getDysdsfy(Map<String, Object> resultData, String accountsettype) {
        BigDecimal dysdsfy = new BigDecimal(resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString()) ? resultData.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;

        if ("jtzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_jt#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        } else if ("bdzt".equalsIgnoreCase(accountsettype)) {
            ztValue = new BigDecimal(resultData.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(resultData.get("dqsds_sqlr_bd#dqsds_hj").toString()) ? resultData.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        return dysdsfy.divide(ztValue, 4, 4);
    }

    /**
     * Current ratio minus the year-earlier value, with no rounding beyond the scales of the two
     * operands.
     */
    private BigDecimal getJsndysdsfy(BigDecimal dysdsfy, BigDecimal dysdsfy_tb) {
        return dysdsfy.subtract(dysdsfy_tb);
    }

}
