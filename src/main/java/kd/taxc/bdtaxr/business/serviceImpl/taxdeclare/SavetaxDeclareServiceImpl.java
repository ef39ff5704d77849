/*
 * Saves tax declaration data along two paths and records a per-cell change history for each.
 * saveTaxDeclare can resolve an existing declaration by unique key. It then builds history rows
 * from recalculated and user-edited cells, keeps only data for tables listed in the response
 * metadata, hands the write to a handler chosen by template id, and finally persists the history.
 * saveTaxDeclareData handles multi-table templates itself. It holds a distributed lock on "add"
 * events, creates or updates a main-table record from "table#...#field" keys, and diffs the
 * remaining detail cells against stored rows. Changed cells are replaced in one new transaction,
 * and edits are logged afterwards. All history rows go to the "tctb_declare_his" entity, stamped
 * with the current user and time.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.CellType;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Keeps no instance state; the only shared members are the static logger and the static list of
 * main-table fields that edits must not overwrite.
 */
public class SavetaxDeclareServiceImpl implements SavetaxDeclareService {

    private static Log LOGGER = LogFactory.getLog(SavetaxDeclareServiceImpl.class);

    // 编辑保存时不覆盖的主表字段
    private static List<String> editSaveExcludeFields = Lists.newArrayList("billno", "org", "skssqq", "skssqz",
                                                                           "templateid", "createtime", "creator", "attachment");

    /**
     * Resolves the declaration id, builds history rows before the handler saves, and then persists
     * those rows against the id the request carries after the save; returns whatever map the
     * handler's save produces.
     */
    @Override
    public Map<String, String> saveTaxDeclare(String ssbId,
                                              Map<String, String> updateMap,// 修改的内容
                                              Map<String, String> currMap,// 当前界面未修改前的所有内容
                                              Map<String, String> remarkMap, // 修改原因
                                              DeclareRequestModel requestModel,
                                              DeclareResponseModel responseModel,
                                              Map<String, String> newData // 需要保存或者更新的数据
    ) {

        // Both models are read and written throughout the method, so a null model is rejected
        // before any query runs.
        if (requestModel == null || responseModel == null) {
            throw new IllegalArgumentException("Illegal parameters!!!");
        }

        List<DynamicObject> hisList = new ArrayList<>();
        // With a unique key, a declaration already stored for this org, template type, tax period
        // and extra parameters overrides the passed ssbId. Its id goes into the response and its
        // bill number into the request, so the handler saves onto that record instead of creating
        // another.
        if (StringUtil.isNotBlank(requestModel.getUniKey())) {
            DynamicObject declareObj = YbnsrServiceHelper.queryYbnsrWithEx(String.valueOf(requestModel.getOrgId()),
                requestModel.getTemplateType(), requestModel.getSkssqq(), requestModel.getSkssqz(),
                requestModel.getExtendParams());
            if (declareObj != null) {
                ssbId = declareObj.getString("id");
                responseModel.setId(Long.valueOf(ssbId));
                requestModel.setBillNo(declareObj.getString("billno"));
            }
        }
        // History is built at this point from ssbId as resolved above; in refresh mode this step
        // can also remove cells from updateMap.
        convertHisList(ssbId, updateMap, currMap, newData, remarkMap, responseModel, requestModel, hisList);
        // The request takes the response id so the handler and the later re-read of ssbId use the
        // same record.
        requestModel.setId(responseModel.getId());
        boolean hasHis = !CollectionUtils.isEmpty(hisList);
        // The presence of this taxpayer-info key marks the payload as containing the taxpayer
        // information table, which drives both the stamping below and the modified flag set after
        // saving.
        boolean isNsrxx = newData.containsKey("tcvat_nsrxx#1#ewblxh");
        // Modification time and user are written into the saved data only when at least one
        // history row was produced.
        if (hasHis && isNsrxx) {
            newData.put("tcvat_nsrxx#1#modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            newData.put("tcvat_nsrxx#1#modifier", RequestContext.get().getUserId());
        }
        QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory
                .create(responseModel.getTemplateId());
        Map<String, String> metaDataMap = responseModel.getMetaDataMap();
        Map<String, String> filterNewData = newData;
        // Keeps only entries whose table prefix, the text before the first '#', is a key of the
        // metadata map. For example, "tcvat_nsrxx#1#ewblxh" survives only if "tcvat_nsrxx" is
        // listed. With empty metadata the unfiltered newData is passed on.
        if (EmptyCheckUtils.isNotEmpty(metaDataMap)) {
            filterNewData = newData.entrySet().stream()
                    .filter(entry -> metaDataMap.containsKey(entry.getKey().split("#")[0]))
                    .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
        }
        Map<String, String> resultMap = handler.save(requestModel, filterNewData,responseModel.getData(), metaDataMap);
        // The id is re-read after the handler's save, so history rows and the modified flag use
        // the id held by the request at that point.
        ssbId = String.valueOf(requestModel.getId());
        doSaveCellAndNxx(ssbId, hisList, hasHis, isNsrxx);
        return resultMap;
    }

    /**
     * Runs only when history rows exist: saves them all, and for the taxpayer info table also sets
     * ismodified to 1 on the main record with the given id.
     */
    private void doSaveCellAndNxx(String entryId, List<DynamicObject> hisList, boolean hasHis, boolean isNsrxx) {
        if (hasHis) {
            SaveServiceHelper.save(hisList.toArray(new DynamicObject[0]));

            if (isNsrxx) {
                // If no taxpayer info record exists for the id, the history is still saved and no
                // flag is set.
                DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(entryId, "tcvat_nsrxx");
                if (declareMain != null) {
                    declareMain.set("ismodified", 1);
                    SaveServiceHelper.update(declareMain);
                }
            }
        }
    }

    /**
     * Order matters: in refresh mode the recalculation pass runs first and removes from updateMap
     * the cells it has already recorded, so the edit pass that follows does not write a second
     * history row for them.
     */
    private void convertHisList(String entryId, Map<String, String> updateMap, Map<String, String> currMap,
            Map<String, String> newData, Map<String, String> remarkMap, DeclareResponseModel responseModel,
            DeclareRequestModel requestModel, List<DynamicObject> hisList) {
        if (requestModel.getRefresh()) {
            doConvertRecaleCellEditHis(entryId, newData, responseModel, hisList, remarkMap, updateMap);
        }
        doConvertCellEditHis(entryId, updateMap, currMap, remarkMap, responseModel, hisList);
    }

    /**
     * 转换单元格编辑历史列表
     *
     * @param entryId   条目ID
     * @param updateMap 更新的映射
     * @param currMap   当前映射
     * @param remarkMap 备注映射
     * @param responseModel 响应模型
     * @param hisList   编辑历史对象列表
     *                  <p>
     *                  本方法主要用于根据更新和当前映射构建单元格编辑历史记录列表，
     *                  特别是在用户对某些内容进行了编辑的情况下。
     */
    private void doConvertCellEditHis(String entryId, Map<String, String> updateMap, Map<String, String> currMap,
            Map<String, String> remarkMap, DeclareResponseModel responseModel, List<DynamicObject> hisList) {
        // With no edits there is nothing to record, and hisList is left unchanged.
        if (updateMap == null || updateMap.isEmpty()) {
            return;
        }

        Map<String, List<String>> basePkListMap = new HashMap<>();
        Map<String, List<String>> baseFieldListMap = new HashMap<>();
        Map<String, CellType> cellTypeMap = new HashMap<>();
        Map<String, DynamicObject> baseValueMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : basePkListMap.entrySet()) {
            QFilter qFilter = new QFilter("id", "in", entry.getValue());

            DynamicObjectCollection resultCollection = QueryServiceHelper.query(entry.getKey(),
                String.join(",", baseFieldListMap.get(entry.getKey())), new QFilter[] {qFilter});
            if (resultCollection != null) {
                for (DynamicObject result : resultCollection) {
                    String valIndex = entry.getKey() + result.getString("id");
                    baseValueMap.put(valIndex, result);
                }
            }
        }
        // Field types come from the response metadata; a cell with no type entry gets a null type
        // and skips the decimal cleanup below.
        Map<String, EntityField> typeMap = getTypeMap(responseModel);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        RequestContext context = RequestContext.get();
        for (Map.Entry<String, String> entry : updateMap.entrySet()) {
            DynamicObject dObj = new DynamicObject(mainEntityType);
            dObj.set("sbbid", entryId);
            dObj.set("cellid", entry.getKey());
            dObj.set("modifytype", "2");
            EntityField type = typeMap.get(entry.getKey());
            // The new value is formatted for saving first, and then commas are stripped for
            // Decimal fields, so a formatted "1,234.50" is stored as "1234.50".
            String formatValue = TemplateUtils.dataFormatPreSave(entry.getValue(), type);
            // 数值去除逗号分隔
            if (null != type && "Decimal".equals(type.getFieldType()) && StringUtils.isNotBlank(formatValue)) {
                formatValue = formatValue.replaceAll(",", "");
            }
            CellType cellType = cellTypeMap.get(entry.getKey());
            String originalvalue = null;
            // The original value is handled in the opposite order to the new value: commas are
            // stripped first, then it is formatted. A null currMap leaves the original value null.
            if (null != currMap) {
                originalvalue = currMap.get(entry.getKey());
                if (null != type && "Decimal".equals(type.getFieldType()) && StringUtils.isNotBlank(originalvalue)) {
                    originalvalue = originalvalue.replaceAll(",", "");
                    originalvalue = TemplateUtils.dataFormatPreSave(originalvalue, type);
                }
            }
            if (cellType != null && "5".equals(cellType.getCellType())) {
                BigDecimal origDec = BigDecimalUtil.toBigDecimal(originalvalue);
                if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                    DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + origDec.longValue());
                    dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                } else {
                    DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + originalvalue);
                    dObj.set("originalvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                }

                BigDecimal tarDec = BigDecimalUtil.toBigDecimal(formatValue);
                if (BigDecimal.ZERO.compareTo(origDec) != 0) {
                    DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + tarDec.longValue());
                    dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                } else {
                    DynamicObject baseObj = baseValueMap.get(cellType.getBaseEntityId() + formatValue);
                    dObj.set("targetvalue", TemplateShowUtils.getDisplayText(cellType.getDisplayConfig(), baseObj));
                }
            } else if (cellType != null && cellType.getItemMap() != null) {
                dObj.set("originalvalue", getItemName(originalvalue, cellType.getItemMap()));
                dObj.set("targetvalue", getItemName(formatValue, cellType.getItemMap()));

            } else {
                dObj.set("originalvalue", originalvalue);
                dObj.set("targetvalue", formatValue);
            }
            // Remarks are looked up per cell id; a cell without a remark gets null.
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(entry.getKey()));
            }
            // Every row from this pass uses modify type "2", the user from the request context and
            // the current time.
            dObj.set("modifierfield", context.getUserId());
            dObj.set("modifydatefield", new Date());
            hisList.add(dObj);
        }
    }

    /**
     * A null response or null metadata yields an empty map, so the type lookup never receives
     * null.
     */
    private Map<String, EntityField> getTypeMap(DeclareResponseModel responseModel) {
        Map<String, String> listTab = null != responseModel && responseModel.getMetaDataMap() != null
                ? responseModel.getMetaDataMap()
                : Collections.emptyMap();
        return TemplateUtils.getAllFieldTypeToShow(listTab);
    }

    /**
     * Delegates to a fresh DeclareService on each call and returns its result unchanged.
     */
    @Override
    public boolean saveRiskItem(String sbbId, List<Map<String, String>> checkResultList, List<Map<String, String>> riskResultList, int saveType) {
        DeclareService declareService = new DeclareService();
        return declareService.saveRiskItem(sbbId, checkResultList, riskResultList, saveType);
    }

    /**
     * Converts a comma-separated list of option keys into their display texts. For example, with
     * items {"1":"A","2":"B"}, the value "1,2,3" becomes "A,B" because the unknown key "3" is
     * skipped. A null value or null map returns null.
     */
    private static String getItemName(String value, Map<String, String> itemMap) {
        if (value == null || itemMap == null)
            return null;
        String[] strs = value.split(",");
        StringBuilder sb = new StringBuilder();
        int size = itemMap.size();
        for (String str : strs) {
            String text = itemMap.get(str);
            // When the map holds exactly one option and that option has empty text, the localized
            // word for "select" is appended instead, without a comma separator.
            if (size == 1 && itemMap.containsKey(str) && StringUtils.isEmpty(text)) {
                sb.append(
                        ResManager.loadKDString("选择", "SavetaxDeclareServiceImpl_0", "taxc-bdtaxr", new Object[0]));
            } else if (StringUtils.isEmpty(text)) {
                continue;
            } else {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * Saves one multi-table declaration and returns the merged cell map as data with code OK. It
     * returns FAIL when the lock is taken, when an "add" finds an existing main record, or when
     * saving throws.
     */
    @Override
    public BaseResult saveTaxDeclareData(TaxDeclareSaveDataDto saveDataDto) {
        BaseResult result = new BaseResult();
        Long modelId = saveDataDto.getModelId();
        long orgId = saveDataDto.getOrgId();
        String skssqq = saveDataDto.getSkssqq();
        String skssqz = saveDataDto.getSkssqz();
        Long sbbId = saveDataDto.getSbbId();
        Map<String, String> updateMap = saveDataDto.getUpdateMap();
        Map<String, String> currMap = saveDataDto.getCurrMap();
        Map<String, String> remarkMap = saveDataDto.getRemarkMap();
        // A missing type map becomes an empty one, so later lookups return null instead of
        // failing.
        Map<String, EntityField> typeMap = saveDataDto.getTypeMap() == null ? new HashMap<>(1) : saveDataDto.getTypeMap();
        String templateType = saveDataDto.getTemplateType();
        Map<String, String> newMaps = saveDataDto.getNewMaps();
        // User edits are merged into the new-data map, and on equal keys the edits win over the
        // DTO's new data.
        if (updateMap != null) {
            if (newMaps == null) {
                newMaps = new HashMap<>(updateMap.size());
            }
            newMaps.putAll(updateMap);
        }
        // With nothing to save, the current map is returned as OK and no database access takes
        // place.
        if (CollectionUtils.isEmpty(newMaps)) {
            result.setData(currMap);
            result.setCode(BaseResult.OK);
            return result;
        }
        // The returned data is the current map overlaid with the new values, so callers see the
        // state after the save.
        Map<String, String> resultMap = new HashMap<>(currMap.size());
        resultMap.putAll(currMap);
        if (newMaps != null) {
            resultMap.putAll(newMaps);
        }
        // The model id selects the main and detail table names; the row and column member maps
        // then translate key segments into row and column ids.
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        String mainTable = declareTable.getMainTable();
        String detailTable = declareTable.getDetalTable();

        Map<String, Long> rowMember = MultiDataService.getRowColMember(modelId, "tpo_row_member");
        Map<String, Long> colMember = MultiDataService.getRowColMember(modelId, "tpo_col_member");
        // Detail rows belong to a declaration through the entryid field, which is matched against
        // sbbId.
        QFilter sbbidFlter = new QFilter("entryid", "=", sbbId);
        boolean createNew = false;
        QFilter extendFilter = null;
        // A template-specific extension can narrow the main-record lookup with extra conditions
        // built from the extended parameters.
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(templateType);
        if (null != declareReportService) {
            extendFilter = declareReportService.getDeclareMainQueryExtendFilter(saveDataDto.getExtendParams());
        }
        // 新增时对uniKey加锁
        DLock lock = null;
        // For "add", a unique key is required. A non-blocking lock on it keeps two concurrent adds
        // from creating the same declaration, and a caller that cannot get the lock receives FAIL
        // immediately.
        if ("add".equals(saveDataDto.getCustomEvent())) {
            if (StringUtil.isEmpty(saveDataDto.getUniKey())) {
                throw new KDBizException("uniKey is null!");
            }
            lock = DLock.create(saveDataDto.getUniKey());
            // 是否拿到了锁
            boolean getLock = lock.tryLock();
            if (!getLock) {
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("没有拿到锁！", "SavetaxDeclareServiceImpl_1", "taxc-bdtaxr", new Object[0]));
                return result;
            }
        }
        // Every exit from this block, including the early returns, passes through the finally
        // clause that releases the lock.
        try {
            // 查询或者新建主表数据
            DynamicObject mainObj = YbnsrService.queryMultiDeclareMain(mainTable, orgId, templateType, skssqq, skssqz, extendFilter);
            // An "add" must not find an existing main record; if one exists, nothing is written.
            if (mainObj != null && "add".equals(saveDataDto.getCustomEvent())) {
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("新增操作时当前主表数据不为空！", "SavetaxDeclareServiceImpl_2", "taxc-bdtaxr", new Object[0]));
                return result;
            }
            DataEntityPropertyCollection propertyCollection = null;
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainTable);
            propertyCollection = mainEntityType.getProperties();
            // With no stored main record, a new one is created with the given id and template
            // type. createNew then lets every main-table field be set and skips the edit history
            // at the end.
            if (mainObj == null) {
                mainObj = new DynamicObject(mainEntityType);
                mainObj.set("id", sbbId);
                mainObj.set("templatetype", templateType);
                createNew = true;
            }
            // The stored detail cells are loaded before the diff so that unchanged cells can be
            // left untouched.
            DynamicObjectCollection coll = QueryServiceHelper.query(detailTable,
                "cellnumber, value", new QFilter[] {sbbidFlter});
            List<String> deleteList = new ArrayList<>(1);
            if (newMaps == null) {
                newMaps = new HashMap<>(currMap.size());
                for (Map.Entry entry : currMap.entrySet()) {
                    if (entry.getKey().toString().startsWith(mainTable + "#")) {
                        newMaps.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }
            // Iterates over a copy of the keys because entries are removed from newMaps inside the
            // loop.
            List<String> keys = new ArrayList<>(newMaps.keySet());
            for (String key : keys) {
                // Keys without '#' match neither the main table nor the detail cell format, so
                // they are dropped.
                if (!key.contains("#")) {
                    newMaps.remove(key);
                    continue;
                }
                if (key.startsWith(mainTable + "#")) {
                    String[] keySplit = key.split("#");
                    String property = keySplit[keySplit.length - 1];
                    // The field name is the last key segment. On an edit, fields in the exclusion
                    // list are skipped, so "main#1#billno" leaves the stored bill number
                    // unchanged, while a new record takes every field.
                    if (createNew || !editSaveExcludeFields.contains(property)) {
                        String propertType = "";
                        // A field missing from the main entity metadata, or one without a property
                        // type, is dropped instead of being set.
                        if (propertyCollection == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        if (propertyCollection.get(property) == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        if (((IDataEntityProperty)propertyCollection.get(property)).getPropertyType() == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        try {
                            propertType =
                                    ((IDataEntityProperty)propertyCollection.get(property)).getPropertyType().getName();
                        }
                        catch (Exception e) {
                            LOGGER.error("元数据不存在此属性!" + e);
                        }
                        // The value is taken out of newMaps here, and null values are not written
                        // to the main record.
                        Object value = newMaps.remove(key);
                        if (propertType == null || value == null) {
                            continue;
                        }
                        // Date fields are parsed with the cell's own format string when the type
                        // map has one, and otherwise with "yyyy-MM-dd HH:mm:ss". If parsing fails,
                        // the error is logged and the raw string is kept.
                        if (propertType.equals("java.util.Date")) {
                            try {
                                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                                if (typeMap != null && typeMap.get(key) != null && StringUtil.isNotEmpty(typeMap.get(key).getFormatStr())) {
                                    dateFormat = typeMap.get(key).getFormatStr();
                                }
                                value = DateUtils.stringToDate(value.toString(), dateFormat);
                            } catch (Exception e) {
                                LOGGER.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        // Long fields and base-data reference fields are set by numeric id, so
                        // their text is parsed as a Long; if parsing fails, the raw string is
                        // kept.
                        if (propertType.equals("long")
                                || propertType.equals("kd.bos.dataentity.entity.DynamicObject")) {
                            try {
                                value = Long.valueOf(value.toString());
                            }
                            catch (Exception e) {
                                LOGGER.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        mainObj.set(property, value);
                    }
                    // Every main-table key leaves newMaps, whether it was set or skipped, so only
                    // detail cells remain for the diff below.
                    newMaps.remove(key);
                    continue;
                }
            }
            // Cells whose stored value equals the new value are removed from newMaps and left in
            // place, and stored cells absent from newMaps are queued for deletion. For example,
            // with stored A=1, B=2, C=3 and new A=1, B=5, D=7, A is removed from newMaps and C is
            // queued.
            if (coll != null) {
                label:
                for (DynamicObject obj : coll) {
                    String number = obj.getString("cellnumber");
                    String value = obj.getString("value");
                    if (newMaps.get(number) != null) {
                        if (newMaps.get(number).equals(value)) {
                            newMaps.remove(number);
                            continue label;
                        }
                    }
                    if (!newMaps.containsKey(number)) {
                        deleteList.add(number);
                    }
                }
                // Every changed or added cell is also queued, so its old row is deleted before it
                // is inserted again. In the example above, the delete list becomes C, B, D and the
                // rows B=5 and D=7 are inserted.
                deleteList.addAll(newMaps.keySet());
            }
            List<DynamicObject> list = new ArrayList<>(newMaps.size());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(detailTable);
            // Each remaining cell becomes a new detail row with a random id. Its row id comes from
            // the first key segment and its column id from the last segment, each set only when
            // the member map has a match.
            for (Map.Entry entry : newMaps.entrySet()) {
                String key = entry.getKey().toString();
                String[] keySplit = key.split("#");
                DynamicObject obj = new DynamicObject(entityType);
                obj.set("id", UUID.randomUUID());
                obj.set("entryid", sbbId);
                if (rowMember.get(keySplit[0]) != null) {
                    obj.set("row", rowMember.get(keySplit[0]));
                }
                if (colMember.get(keySplit[keySplit.length - 1]) != null) {
                    obj.set("column", colMember.get(keySplit[keySplit.length - 1]));
                }
                obj.set("cellnumber", key);
                String fieldType = "";
                // The value type is the cell's field type from the type map, or an empty string
                // when the cell has none.
                EntityField field = typeMap == null ? null : typeMap.get(key);
                if (field != null && !StringUtils.isEmpty(field.getFieldType()))
                    fieldType = field.getFieldType();
                obj.set("valuetype", fieldType);
                obj.set("value", entry.getValue());
                // Three-segment keys denote dynamic rows. For "t#2#f", the dynamic row is "t#1"
                // and the index is "2".
                if (keySplit.length == 3) {
                    obj.set("dynrowno", keySplit[0] + "#1");
                    obj.set("index", keySplit[1]);
                }
                list.add(obj);
            }
            // The main record, the deletions and the inserts run in their own new transaction.
            // Inserts happen only in the delete branch; when the detail query returned rows, every
            // cell left in newMaps is also in the delete list, so a non-empty list always gets
            // there.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DynamicObject[] dataEntities = {mainObj};
                    SaveServiceHelper.save(dataEntities);
                    if (deleteList.size() > 0) {
                        QFilter numberFilter = new QFilter("cellnumber", "in", deleteList);
                        DeleteServiceHelper.delete(detailTable, new QFilter[] {sbbidFlter, numberFilter});
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                    }
                }
                catch (Exception e) {
                    // Any failure rolls back the main save, the deletions and the inserts
                    // together, and the caller gets FAIL with a rollback message.
                    h.markRollback();
                    LOGGER.error("taxc-DeferPayRptPlugin pay fail:", e.getMessage());
                    result.setCode(BaseResult.FAIL);
                    result.setMessage(ResManager.loadKDString("数据库保存异常，已回滚！", "SavetaxDeclareServiceImpl_3", "taxc-bdtaxr", new Object[0]));
                    return result;
                }
            }
        }
        catch (Exception e) {
            // Failures outside the transaction, such as a metadata or query error, also yield
            // FAIL, after the lock has been released.
            LOGGER.error(e);
            result.setCode(BaseResult.FAIL);
            result.setMessage(ResManager.loadKDString("保存异常！", "SavetaxDeclareServiceImpl_4", "taxc-bdtaxr", new Object[0]));
            return result;
        } finally {
            // The lock exists only for "add" events and is released once the save attempt ends,
            // whatever the outcome.
            if (lock != null) lock.unlock();
        }

        try {
            // 编辑时记录修改历史
            if (!createNew) {
                updateHisData(sbbId, updateMap, currMap, typeMap, remarkMap);
            }
        }
        catch (Exception e) {
            // A history failure is only logged: the declaration is already committed and the
            // result stays OK.
            LOGGER.error("edit history data update fail!");
        }

        result.setData(resultMap);
        result.setCode(BaseResult.OK);
        return result;
    }

    /**
     * 对比历史记录中各单元格最后的目标值与重算后的当前数据，为发生变化的单元格生成编辑历史，
     * 并从修改数据中移除这些单元格
     *
     * @param sbbId          申报表id
     * @param curData        当前数据映射，键为单元格标识，值为单元格内容
     * @param responseModel  申报响应模型，包含返回的申报数据
     * @param hisList        单元格编辑历史列表，存储修改记录
     * @param remarkMap      备注映射，记录特定单元格的备注信息
     * @param updateMap      修改的数据，已生成历史的单元格会被移除
     */
    public void doConvertRecaleCellEditHis(String sbbId, Map<String, String> curData,
            DeclareResponseModel responseModel, List<DynamicObject> hisList,
            Map<String, String> remarkMap, Map<String, String> updateMap) {
        // Gets the latest target value recorded for each cell and keeps the cells whose current,
        // recalculated value differs from it. For example, a history target of "100" against a
        // current "120" yields a row with original "100" and target "120".
        Map<String, String> cellEditHistoryMap = doQueryCellEditHistory(sbbId);
        Map<String, String> changedCellMap = cellEditHistoryMap.entrySet().stream()
                .filter(k -> !k.getValue().equals(curData.get(k.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));
        if (CollectionUtils.isEmpty(changedCellMap)) {
            return;
        }
        Map<String, EntityField> typeMap = getTypeMap(responseModel);
        for (Map.Entry<String, String> entry : changedCellMap.entrySet()) {
            DynamicObject dObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_declare_his"));
            dObj.set("sbbid", sbbId);
            dObj.set("cellid", entry.getKey());
            // Type "1" marks a change from recalculation; it becomes "2" when the user also edited
            // the same cell in this request.
            dObj.set("modifytype", "1");
            if (updateMap != null && updateMap.containsKey(entry.getKey())) {
                dObj.set("modifytype", "2");
            }
            // The earlier history value is formatted for its field type, then commas are stripped
            // for Decimal fields; the current value is only stripped of commas.
            String originalvalue = TemplateUtils.dataFormatPreSave(entry.getValue(), typeMap.get(entry.getKey()));
            // 数值去除逗号分隔
            if (null != typeMap.get(entry.getKey()) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType())
                    && StringUtils.isNotBlank(originalvalue)) {
                originalvalue = originalvalue.replaceAll(",", "");
            }
            String targetvalue = curData.get(entry.getKey());
            // 数值去除逗号分隔
            if (null != typeMap.get(entry.getKey()) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType())
                    && StringUtils.isNotBlank(targetvalue)) {
                targetvalue = targetvalue.replaceAll(",", "");
            }
            // Cells that are blank both before and after produce no history row, even though the
            // two strings differ.
            if (StringUtil.isBlank(originalvalue) && StringUtil.isBlank(targetvalue)) {
                continue;
            }
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(entry.getKey()));
            }
            dObj.set("originalvalue", originalvalue);
            dObj.set("targetvalue", targetvalue);
            dObj.set("modifierfield", RequestContext.get().getUserId());
            dObj.set("modifydatefield", new Date());
            hisList.add(dObj);
        }
        // Cells recorded here are removed from updateMap by rebuilding it in place, so the edit
        // pass that follows skips them while the caller's map reference stays valid.
        if (!CollectionUtils.isEmpty(updateMap)) {
            Map<String, String> temp = updateMap.entrySet().stream().filter(k -> !changedCellMap.containsKey(k.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));
            updateMap.clear();
            updateMap.putAll(temp);
        }
    }

    /**
     * Reads every history row of the declaration and returns, for each cell id, the target value
     * of the row with the largest id. An empty history yields an empty map.
     */
    private Map<String, String> doQueryCellEditHistory(String sbbid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        DynamicObjectCollection changedCells = QueryServiceHelper.query("tctb_declare_his",
                "id,cellid,sbbid,targetvalue,remark,modifytype,originalvalue,modifierfield,modifydatefield",
                new QFilter[] {new QFilter("sbbid", "=", sbbid)});
        if (CollectionUtils.isEmpty(changedCells)) {
            return new HashMap<>();
        }
        return changedCells.stream().collect(Collectors.groupingBy(c -> c.getString("cellid"))).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        v -> v.getValue().stream().max(Comparator.comparing(d -> d.getLong("id")))
                                .orElseGet(() -> new DynamicObject(mainEntityType)).getString("targetvalue"),
                        (v1, v2) -> v1));
    }

    /**
     * 更新历史数据
     *
     * @param ssbId     主表id 申报表id
     * @param updateData 需要更新的数据
     * @param currMap   更新前所有内容
     * @param typeMap   字段类型
     * @param remarkMap 备注信息
     */
    private void updateHisData(long ssbId, Map<String, String> updateData, Map<String, String> currMap,
            Map<String, EntityField> typeMap, Map<String, String> remarkMap) {
        // Writes one type "2" history row for each edited cell and saves them in one call; unlike
        // the handler path, values are formatted through the multi-table data formatter.
        if (typeMap == null) {
            typeMap = new HashMap<>(1);
        }
        ArrayList<DynamicObject> hisList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        for (Map.Entry<String, String> entry : updateData.entrySet()) {
            DynamicObject dObj = new DynamicObject(mainEntityType);
            dObj.set("sbbid", ssbId);
            dObj.set("cellid", entry.getKey());
            dObj.set("modifytype", "2");
            EntityField cellType = typeMap.get(entry.getKey());
            // The new value is formatted and then stripped of commas for Decimal fields, while the
            // original value below is only stripped of commas, so "1,000" is recorded as "1000".
            String formatValue = MultiDataService.dataFormat(entry.getValue(), cellType);
            // 数值去除逗号分隔
            if (null != typeMap.get(entry.getKey()) && "Decimal".equals(cellType.getFieldType())
                    && StringUtils.isNotBlank(formatValue)) {
                formatValue = formatValue.replaceAll(",", "");
            }
            String originalvalue = null;
            if (null != currMap) {
                originalvalue = currMap.get(entry.getKey());
                if (null != typeMap.get(entry.getKey()) && "Decimal".equals(cellType.getFieldType())
                        && StringUtils.isNotBlank(originalvalue)) {
                    originalvalue = originalvalue.replaceAll(",", "");
                }
            }
            dObj.set("originalvalue", originalvalue);
            dObj.set("targetvalue", formatValue);
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(entry.getKey()));
            }
            // Each row records the current request user and the current time as modifier and
            // modification date.
            RequestContext context = RequestContext.get();
            dObj.set("modifierfield", context.getUserId());
            dObj.set("modifydatefield", new Date());
            hisList.add(dObj);
        }
        // Nothing is saved when there are no edits, so an empty update map writes no history.
        if (!CollectionUtils.isEmpty(hisList)) {
            DynamicObject[] arrInsertDobj = new DynamicObject[hisList.size()];
            arrInsertDobj = hisList.toArray(arrInsertDobj);
            SaveServiceHelper.save(arrInsertDobj);
        }
    }
}
