/*
 * Stores and reads tax-code calculation results in two entities: a flat detail table
 * (bdtaxr_tax_details) and a result table (bdtaxr_taxcode_result) whose headers hold entries and
 * sub-entries. Every row carries a datastatus of "0" for working data or "1" for saved data, and
 * most methods pick one of the two. saveResult writes fresh calculations as status "0", and
 * deleteOldResult removes status "0" rows that match a result's keys. saveTaxcodeResult promotes a
 * draft's status "0" rows to "1", replacing earlier "1" rows. buildCopyData does the reverse,
 * copying "1" rows back as new "0" rows.
 */
package kd.taxc.bdtaxr.business.taxcode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeSubDetailDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算结果-业务类
 */
public class TaxCodeResultBussiness {

    /**
     * This slf4j logger is used only by saveResult; the other methods log through the platform Log
     * below.
     */
    private static final Logger log = LoggerFactory.getLogger(TaxCodeResultBussiness.class);
    private static Log LOGGER = LogFactory.getLog(TaxCodeResultBussiness.class);

    /**
     * Loads detail rows for one template, report key, tax period (skssqq to skssqz) and org,
     * narrowed by whichever optional dimensions are present, and reads back only the listed
     * fields.
     */
    public static DynamicObject[] getTaxDetails(long templateid,Long org, Date skssqq, Date skssqz,
                                                Object taxationsys, Object taxtype,Object taxareagroup,
                                                String reportkey, Object draftpurpose, String operation) {
        // The five mandatory conditions are always applied, even when a value is null.
        QFilter filter = new QFilter("templateid", "=", templateid).and("reportkey", "=", reportkey).and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz).and("orgid", "=", org);

        // ObjectUtils.isEmpty skips null and empty strings. Any other value is converted through
        // toString into a Long, so a non-numeric value throws NumberFormatException before any
        // query runs.
        if (!ObjectUtils.isEmpty(taxationsys)){
            filter.and("taxationsys","=",Long.valueOf(taxationsys.toString()));
        }

        if (!ObjectUtils.isEmpty(taxtype)){
            filter.and("taxtype","=",Long.valueOf(taxtype.toString()));
        }

        if (!ObjectUtils.isEmpty(taxareagroup)){
            filter.and("taxareagroup","=",Long.valueOf(taxareagroup.toString()));
        }

        // Unlike the id dimensions, draftpurpose is a substring match: the value "A" also selects
        // rows whose purpose is "BAC".
        if (!ObjectUtils.isEmpty(draftpurpose)){
            filter.and("draftpurpose","like","%"+draftpurpose+"%");
        }

        // Only the exact string "read" selects saved rows ("1"). Any other operation, null
        // included, selects working rows ("0").
        if ("read".equals(operation)) {
            filter.and("datastatus","=","1");
        } else {
            filter.and("datastatus","=","0");
        }

        DynamicObject[] data = BusinessDataServiceHelper.load("bdtaxr_tax_details",
                "id,orgid,range,taxrate,intervalamount,intervalrateamount,taxcodetype,taxratetype",
                new QFilter[]{filter});

        return data;
    }

    /**
     * Builds the same filter as getTaxDetails but runs it against the result table. The query also
     * pulls the entry and sub-entry fields that the map-building overload and the UI read.
     */
    public static DynamicObject[] queryTaxcodeResult(long templateid,Long org, Date skssqq, Date skssqz,
                                                     Object taxationsys, Object taxtype,Object taxareagroup,
                                                     String reportkey, Object draftpurpose, String operation) {
        QFilter filter = new QFilter("templateid", "=", templateid).and("reportkey", "=", reportkey).and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz).and("orgid", "=", org);

        if (!ObjectUtils.isEmpty(taxationsys)){
            filter.and("taxationsys","=",Long.valueOf(taxationsys.toString()));
        }

        if (!ObjectUtils.isEmpty(taxtype)){
            filter.and("taxtype","=",Long.valueOf(taxtype.toString()));
        }

        if (!ObjectUtils.isEmpty(taxareagroup)){
            filter.and("taxareagroup","=",Long.valueOf(taxareagroup.toString()));
        }

        if (!ObjectUtils.isEmpty(draftpurpose)){
            filter.and("draftpurpose","like","%"+draftpurpose+"%");
        }

        if ("read".equals(operation)) {
            filter.and("datastatus","=","1");
        } else {
            filter.and("datastatus","=","0");
        }
        // Only the fields named here are loaded, so any entry or sub-entry field read from the
        // returned objects must be added to this list first.
        DynamicObject[] data = BusinessDataServiceHelper.load("bdtaxr_taxcode_result",
                "id,orgid,splitstartdate,entryentity.resultnumber,entryentity.resultname,entryentity.intervalstartdate,entryentity.intervalenddate," +
                        "entryentity.taxcodetype,entryentity.taxratetype,entryentity.days,entryentity.proportion,entryentity.taxbaseamount,entryentity.sumintervalamount,"+
                        "subentryentity.interval,subentryentity.intervalamount,subentryentity.intervaltaxrate,subentryentity.intervaltaxamount",
                new QFilter[]{filter});

        return data;
    }

    /**
     * 获取指定模板-税款所属期间-税源范围-所属主体的 计算结果
     * @param customParams
     * @return Map<String, Map<String, String>>
     *     key-计算结果分录id  value-计算结果详情集合
     */
    public static Map<String, Map<String, String>> queryTaxcodeResult(Map<String, Object> customParams){
        // Unpacks the parameter map and delegates to the filtered query, reading the keys
        // taxcategory as taxtype and cellid as reportkey. templateId must already be a Long; a
        // missing value fails on unboxing. org, skssqq, skssqz, cellid and operation must be
        // non-null because toString is called on them. The LinkedHashMap keeps entries in load
        // order across all headers.
        Map<String, Map<String, String>> resultMap = new LinkedHashMap<>(16);
        DynamicObject[] rows = queryTaxcodeResult((Long) customParams.get("templateId"),
                Long.valueOf(customParams.get("org").toString()),
                DateUtils.stringToDate2(customParams.get("skssqq").toString()),
                DateUtils.stringToDate2(customParams.get("skssqz").toString()),
                customParams.get("taxationsys"), customParams.get("taxcategory"),
                customParams.get("taxareagroup"), customParams.get("cellid").toString(),
                customParams.get("draftpurpose"), customParams.get("operation").toString());
        if (ObjectUtils.isNotEmpty(rows)) {
            for (DynamicObject row : rows) {
                DynamicObjectCollection collection = row.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isNotEmpty(collection)) {
                    for (DynamicObject col : collection) {
                        Map<String, String> detailMap = new LinkedHashMap<>(16);
                        detailMap.put("resultnumber", col.getString("resultnumber"));
                        detailMap.put("resultname", col.getString("resultname"));
                        // A missing date becomes an empty string instead of a formatted one, so
                        // the range text built below still forms with one side blank.
                        detailMap.put("intervalstartdate", ObjectUtils.isEmpty(col.get("intervalstartdate"))? "" : DateUtils.format(col.getDate("intervalstartdate")));
                        detailMap.put("intervalenddate", ObjectUtils.isEmpty(col.get("intervalenddate")) ? "" : DateUtils.format(col.getDate("intervalenddate")));
                        // Fills a localized two-argument template with the start date as the first
                        // argument and the end date as the second, reusing the strings already
                        // placed in the map.
                        detailMap.put("intervaldate", String.format(ResManager.loadKDString("%1$s至%2$s",
                                "TaxCodeResultBussiness_0", "taxc-bdtaxr", new Object[0]),
                                detailMap.get("intervalstartdate"), detailMap.get("intervalenddate")));
                        // Keyed by the entry id, not the header id, so each entry of every loaded
                        // header becomes its own map item.
                        resultMap.put(col.getString("id"), detailMap);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 保存-明细表和计算结果表
     *
     * @param draftid
     * @return true-保存成功  false-保存失败
     */
    public static boolean saveTaxcodeResult(Long draftid) {
        // Loads the draft's working rows (status "0") and flips them to "1" in memory only.
        // Nothing is written until the transaction below runs.
        DynamicObject[] dynamicObjects = loadTaxdetails(draftid, false);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("datastatus", "1");
            }
        }

        DynamicObject[] dynamicObjectNewTaxs = loadTaxcodeResult(draftid, false);
        if (ObjectUtils.isNotEmpty(dynamicObjectNewTaxs)) {
            for (DynamicObject dynamicObject : dynamicObjectNewTaxs) {
                dynamicObject.set("datastatus", "1");
            }
        }

        // Opens a new transaction independent of any caller's. The deletes must run before the
        // saves: they target rows whose stored status is already "1", which at that moment are
        // only the previous saved version. If the saves ran first, the delete would also remove
        // the rows just promoted.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 删除旧的已保存记录（明细表+结果表）
                DeleteServiceHelper.delete("bdtaxr_tax_details",
                        new QFilter[]{new QFilter("draftid", "=", draftid).and("datastatus", "=", "1")});
                DeleteServiceHelper.delete("bdtaxr_taxcode_result",
                        new QFilter[]{new QFilter("draftid", "=", draftid).and("datastatus", "=", "1")});
                // 保存新数据（明细表+结果表）
                SaveServiceHelper.save(dynamicObjects);
                SaveServiceHelper.save(dynamicObjectNewTaxs);
            } catch (Exception e) {
                // Marking rollback undoes the deletes as well as any partial save, so the previous
                // saved version survives a failure and the method reports false.
                h.markRollback();
                // Only the exception message is logged, not the stack trace.
                LOGGER.error("saveTaxcodeResult error:{}", e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 数据复制
     *
     * @param draftid
     */
    public static void buildCopyData(Long draftid) {
        // Collects new copies of the draft's saved detail rows and saved result rows. Each copy is
        // built as a fresh object with status "0", and the originals are left untouched.
        List<DynamicObject> newCopyOldTaxDataList = new ArrayList<>(12);
        List<DynamicObject> newCopyNewTaxDataList = new ArrayList<>(12);
        // 根据草稿id获取原有的明细数据(明细表)-已保存的-复制数据
        DynamicObject[] dynamicObjects = loadTaxdetails(draftid, true);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            newCopyOldTaxDataList.addAll(buildOldTaxScheduleData(dynamicObjects));
        }
        // 根据草稿id获取新的计算结果(计算结果表)-已保存的-复制数据
        DynamicObject[] dynamicObjectNewTaxs = loadTaxcodeResult(draftid, true);
        if (ObjectUtils.isNotEmpty(dynamicObjectNewTaxs)) {
            newCopyNewTaxDataList.addAll(buildNewTaxScheduleData(dynamicObjectNewTaxs));
        }

        // Within one new transaction, clears the draft's current working rows and then saves the
        // copies, so the working set ends up matching the saved set. A failure rolls both steps
        // back but is only logged; the method returns normally either way.
        try (TXHandle h = TX.requiresNew()){
            try {
                // 删除旧的未保存记录（明细表+结果表）
                DeleteServiceHelper.delete("bdtaxr_tax_details",
                        new QFilter[]{new QFilter("draftid", "=", draftid).and("datastatus", "=", "0")});
                DeleteServiceHelper.delete("bdtaxr_taxcode_result",
                        new QFilter[]{new QFilter("draftid", "=", draftid).and("datastatus", "=", "0")});
                // 保存新复制数据（明细表+结果表）
                SaveServiceHelper.save(newCopyOldTaxDataList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(newCopyNewTaxDataList.toArray(new DynamicObject[0]));
            }catch (Exception e){
                h.markRollback();
                LOGGER.error("TaxCodeResultBussiness buildCopyData error:{}", e.getMessage());
            }
        }
    }

    /**
     * 旧结果（明细表）-构造数据
     *
     * @param dynamicObjects
     * @return List
     */
    public static List<DynamicObject> buildOldTaxScheduleData(DynamicObject[] dynamicObjects) {
        // Builds one new detail object per input row without copying the id, so each copy is a new
        // record. Reference fields are read through their ".id" path and stored as plain ids.
        // Every field read here must appear in loadTaxdetails' select list, or it will not be
        // loaded.
        List<DynamicObject> result = new ArrayList<>(12);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject taxDetails = BusinessDataServiceHelper.newDynamicObject("bdtaxr_tax_details");
            taxDetails.set("orgid", dynamicObject.getLong("orgid.id"));
            taxDetails.set("draftid", dynamicObject.getLong("draftid"));
            taxDetails.set("range", dynamicObject.getString("range"));
            taxDetails.set("reportkey", dynamicObject.getString("reportkey"));
            taxDetails.set("skssqq", dynamicObject.getDate("skssqq"));
            taxDetails.set("skssqz", dynamicObject.getDate("skssqz"));
            taxDetails.set("taxareagroup", dynamicObject.getLong("taxareagroup.id"));
            taxDetails.set("taxationsys", dynamicObject.getLong("taxationsys.id"));
            taxDetails.set("taxcodetype", dynamicObject.getLong("taxcodetype.id"));
            taxDetails.set("taxrate", dynamicObject.get("taxrate"));
            taxDetails.set("intervalamount", dynamicObject.get("intervalamount"));
            taxDetails.set("intervalrateamount", dynamicObject.get("intervalrateamount"));
            taxDetails.set("taxtype", dynamicObject.getLong("taxtype.id"));
            taxDetails.set("templateid", dynamicObject.get("templateid"));
            taxDetails.set("taxratetype", dynamicObject.getLong("taxratetype.id"));
            taxDetails.set("draftpurpose", dynamicObject.getString("draftpurpose"));
            // Copies are always marked as working data regardless of the source row's status.
            taxDetails.set("datastatus", "0");
            result.add(taxDetails);
        }
        return result;
    }

    /**
     * 新结果（结果表）-构造数据
     *
     * @param dynamicObjects
     * @return List
     */
    public static List<DynamicObject> buildNewTaxScheduleData(DynamicObject[] dynamicObjects) {
        // Rebuilds each result header with its entries and sub-entries as new objects marked "0".
        // The field values are taken from the source, but no ids are copied. The source objects
        // come from loadTaxcodeResult, so its select list limits which values exist to copy.
        List<DynamicObject> resultList = new ArrayList<>(12);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 计算结果-主表
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("bdtaxr_taxcode_result");
            result.set("draftid", dynamicObject.getLong("draftid"));
            result.set("orgid", dynamicObject.getLong("orgid.id"));
            result.set("templateid", dynamicObject.getLong("templateid"));
            result.set("taxationsys", dynamicObject.getLong("taxationsys.id"));
            result.set("taxtype", dynamicObject.getLong("taxtype.id"));
            result.set("skssqq", dynamicObject.getDate("skssqq"));
            result.set("skssqz", dynamicObject.getDate("skssqz"));
            result.set("taxareagroup", dynamicObject.getLong("taxareagroup.id"));
            result.set("reportkey", dynamicObject.getString("reportkey"));
            result.set("draftpurpose", dynamicObject.getString("draftpurpose"));
            result.set("splitstartdate", dynamicObject.getDate("splitstartdate"));
            result.set("taxamount", dynamicObject.get("taxamount"));
            result.set("taxcode", dynamicObject.getString("taxcode"));
            result.set("createdate", dynamicObject.getDate("createdate"));
            result.set("creater", dynamicObject.getLong("creater.id"));
            result.set("datastatus", "0");

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
                // Each source entry becomes a new entry appended to the new header's own
                // collection, keeping the source order.
                for (DynamicObject col : dynamicObjectCollection) {
                    // 计算结果详情-分录
                    DynamicObject detail = result.getDynamicObjectCollection("entryentity").addNew();
                    detail.set("totaldays", col.get("totaldays"));
                    detail.set("days", col.get("days"));
                    detail.set("proportion", col.get("proportion"));
                    detail.set("taxbaseamount", col.get("taxbaseamount"));
                    detail.set("sumintervalamount", col.get("sumintervalamount"));
                    detail.set("intervalstartdate", col.getDate("intervalstartdate"));
                    detail.set("intervalenddate", col.getDate("intervalenddate"));
                    detail.set("resultnumber", col.get("resultnumber"));
                    detail.set("resultname", col.get("resultname"));
                    detail.set("resultsource", col.get("resultsource.id"));
                    detail.set("resultid", col.get("resultid"));
                    detail.set("startdate", col.get("startdate"));
                    detail.set("enddate", col.get("enddate"));
                    detail.set("taxcodetype", col.getLong("taxcodetype.id"));
                    detail.set("taxratetype", col.getLong("taxratetype.id"));

                    // Sequence numbers are carried over from the source rather than renumbered,
                    // unlike saveResult, which numbers from 1.
                    detail.set("seq", col.get("seq"));
                    // 计算结果详情-子分录
                    DynamicObjectCollection subentryentity = col.getDynamicObjectCollection("subentryentity");
                    if (ObjectUtils.isNotEmpty(subentryentity)) {
                        // Sub-entries are copied under the newly created entry, preserving the
                        // header, entry and sub-entry nesting.
                        for (DynamicObject scol : subentryentity) {
                            DynamicObject subDetail = detail.getDynamicObjectCollection("subentryentity").addNew();
                            subDetail.set("seq", scol.get("seq"));
                            subDetail.set("interval", scol.get("interval"));
                            subDetail.set("intervaljson_tag", scol.get("intervaljson_tag"));
                            subDetail.set("intervaltaxrate", scol.get("intervaltaxrate"));
                            subDetail.set("intervalamount", scol.get("intervalamount"));
                            subDetail.set("intervaltaxamount", scol.get("intervaltaxamount"));
                        }
                    }
                }
            }
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 通过草稿id,获得原有的明细数据
     */
    public static DynamicObject[] loadTaxdetails(Long draftid, boolean ispersistence){
        // Selects by draft only. ispersistence true picks saved rows ("1"), and false picks
        // working rows ("0").
        QFilter filter = new QFilter("draftid", "=", draftid);
        if (ispersistence) {
            filter.and("datastatus", "=", "1");
        } else {
            filter.and("datastatus", "=", "0");
        }

        // This field list is what buildOldTaxScheduleData and saveTaxcodeResult can see, so it
        // must cover every field they read or write back.
        DynamicObject[] data = BusinessDataServiceHelper.load("bdtaxr_tax_details",
                "id,draftid,orgid,templateid,range,taxrate,intervalamount,intervalrateamount," +
                        "taxationsys,taxtype,skssqq,skssqz,reportkey,taxcodetype,taxareagroup,taxratetype,draftpurpose,datastatus",
                new QFilter[]{filter});

        return data;
    }

    /**
     * 通过草稿id,获得原有的计算结果
     */
    public static DynamicObject[] loadTaxcodeResult(Long draftid, boolean ispersistence){
        // Same status choice as loadTaxdetails, applied to the result table.
        QFilter filter = new QFilter("draftid", "=", draftid);
        if (ispersistence) {
            filter.and("datastatus", "=", "1");
        } else {
            filter.and("datastatus", "=", "0");
        }

        // The list spans header, entry and sub-entry fields because buildNewTaxScheduleData reads
        // all three levels from the loaded objects.
        DynamicObject[] data = BusinessDataServiceHelper.load("bdtaxr_taxcode_result",
                "id,orgid,draftid,templateid,taxamount,taxationsys,taxtype,skssqq,skssqz,splitstartdate,reportkey,totaldays,taxareagroup,draftpurpose," +
                        "datastatus,createdate,creater,taxcode," +
                        "entryentity.resultnumber,entryentity.resultname,entryentity.intervalstartdate,entryentity.intervalenddate," +
                        "entryentity.taxcodetype,entryentity.taxratetype,entryentity.days,entryentity.proportion,entryentity.taxbaseamount," +
                        "entryentity.seq,entryentity.resultsource,entryentity.startdate,entryentity.enddate,entryentity.resultid,entryentity.taxcodetype,entryentity.sumintervalamount," +
                        "entryentity.subentryentity,subentryentity,subentryentity.seq,subentryentity.intervaljson_tag,subentryentity.interval,subentryentity,subentryentity.intervalamount,subentryentity.intervaltaxrate," +
                        "subentryentity.intervaltaxamount",
                new QFilter[]{filter});

        return data;
    }

    /**
     * 删除匹配条件的未保存计算结果表、明细表记录
     *
     * @param resultDto
     * @param cellkeyList
     **/
    public static void deleteOldResult(TaxcodeResultDto resultDto, List<String> cellkeyList) {
        // 构造查询条件
        QFilter qfilter = new QFilter("orgid", "=", resultDto.getOrgId());
        // The one filter is applied to both entities, so both must carry every field named here.
        // reportkey matches any key in cellkeyList, and draftpurpose must match exactly, unlike
        // the substring match in the queries. The filter has no draftid condition, so matching
        // working rows are removed whichever draft created them. Saved rows ("1") are never
        // touched.
        qfilter.and(new QFilter("taxationsys", "=", resultDto.getTaxationsys()));
        qfilter.and(new QFilter("taxtype", "=", resultDto.getTaxtype()));
        qfilter.and(new QFilter("reportkey", "in", cellkeyList));
        qfilter.and(new QFilter("taxareagroup", "=", resultDto.getTaxareagroup()));
        qfilter.and(new QFilter("templateid", "=", resultDto.getTemplateId()));
        qfilter.and(new QFilter("draftpurpose", "=", resultDto.getDraftpurpose()));
        qfilter.and(new QFilter("skssqq", "=", resultDto.getSkssqq()));
        qfilter.and(new QFilter("skssqz", "=", resultDto.getSkssqz()));
        qfilter.and(new QFilter("datastatus", "=", "0"));

        // 删除旧的
        DeleteServiceHelper.delete("bdtaxr_taxcode_result", new QFilter[]{qfilter});
        // No transaction wraps these two deletes, so if the second fails, the first stays applied.
        DeleteServiceHelper.delete("bdtaxr_tax_details", new QFilter[]{qfilter});

    }

    /**
     * 保存计算结果
     *
     * @param resultDtoList
     */
    public static void saveResult(List<TaxcodeResultDto> resultDtoList) {
        // Builds one result header per DTO, skipping DTOs whose detail list is empty or null.
        List<DynamicObject> saveResultList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(resultDtoList)) {
            // This single try wraps the whole loop. The first exception, such as a null detail
            // amount or a null sub-detail list, stops all further DTOs. Headers already built are
            // still saved below.
            try {
                for (TaxcodeResultDto resultDto : resultDtoList) {
                    if (ObjectUtils.isEmpty(resultDto.getTaxcodeDetailDtoList())) {
                        continue;
                    }
                    // 税源计算金额
                    BigDecimal taxAmount = BigDecimal.ZERO;

                    // 税码id（取最后一条明细的）
                    Long taxcodeId = 0L;

                    // Sums the detail amounts into the header total; for example, details of
                    // 100.50 and 20 give 120.50. The tax code is overwritten on each pass, so with
                    // detail tax codes 5 then 9 the header stores 9.
                    for (TaxcodeDetailDto taxcodeDetailDto : resultDto.getTaxcodeDetailDtoList()) {
                        taxAmount = taxAmount.add(taxcodeDetailDto.getSumIntervalAmount());
                        taxcodeId = taxcodeDetailDto.getTaxCodeId();
                    }

                    // 构造计算结果-主表
                    DynamicObject result = BusinessDataServiceHelper.newDynamicObject("bdtaxr_taxcode_result");
                    result.set("draftid", resultDto.getDraftId());
                    result.set("orgid", resultDto.getOrgId());
                    result.set("templateid", resultDto.getTemplateId());
                    result.set("taxationsys", resultDto.getTaxationsys());
                    result.set("taxtype", resultDto.getTaxtype());
                    result.set("skssqq", resultDto.getSkssqq());
                    result.set("skssqz", resultDto.getSkssqz());
                    result.set("taxareagroup", resultDto.getTaxareagroup());
                    result.set("reportkey", resultDto.getReportkey());
                    result.set("draftpurpose", resultDto.getDraftpurpose());
                    result.set("splitstartdate", resultDto.getSplitstartdate());
                    result.set("taxamount", taxAmount);
                    result.set("taxcode", taxcodeId);
                    // Creation time and creator are the current time and current request user, not
                    // values from the DTO.
                    result.set("createdate", new Date());
                    result.set("creater", RequestContext.get().getCurrUserId());
                    // New results always start as working data; they become saved only through
                    // saveTaxcodeResult.
                    result.set("datastatus", "0");

                    // 计算结果/税源详情+计算明细
                    int detailSeq = 1;
                    for (TaxcodeDetailDto taxcodeDetailDto : resultDto.getTaxcodeDetailDtoList()) {
                        // 构造计算结果-分录
                        DynamicObject detail = result.getDynamicObjectCollection("entryentity").addNew();
                        detail.set("totaldays", taxcodeDetailDto.getTotalDays());
                        detail.set("days", taxcodeDetailDto.getDays());
                        detail.set("proportion", taxcodeDetailDto.getProportion());
                        detail.set("taxbaseamount", taxcodeDetailDto.getTaxbaseAmount());
                        detail.set("sumintervalamount", taxcodeDetailDto.getSumIntervalAmount());
                        detail.set("intervalstartdate", taxcodeDetailDto.getIntervalStartdate());
                        detail.set("intervalenddate", taxcodeDetailDto.getIntervalEnddate());
                        detail.set("resultnumber", taxcodeDetailDto.getResultNumber());
                        detail.set("resultname", taxcodeDetailDto.getResultName());
                        detail.set("resultsource", taxcodeDetailDto.getResultSource());
                        detail.set("resultid", taxcodeDetailDto.getResultId());
                        detail.set("startdate", taxcodeDetailDto.getStartDate());
                        detail.set("enddate", taxcodeDetailDto.getEndDate());
                        detail.set("taxcodetype", taxcodeDetailDto.getTaxcodeType());
                        detail.set("taxratetype", taxcodeDetailDto.getTaxrateType());
                        detail.set("seq", detailSeq++);

                        // 构造计算结果-子分录
                        int subDetailSeq = 1;
                        for (TaxcodeSubDetailDto subDetailDto : taxcodeDetailDto.getTaxcodeSubDetailDtoList()) {
                            DynamicObject subDetail = detail.getDynamicObjectCollection("subentryentity").addNew();
                            subDetail.set("seq", subDetailSeq++);
                            subDetail.set("interval", subDetailDto.getInterval());
                            subDetail.set("intervaljson_tag", subDetailDto.getIntervaljson());
                            subDetail.set("intervaltaxrate", subDetailDto.getIntervalTaxRate());
                            subDetail.set("intervalamount", subDetailDto.getIntervalAmount());
                            subDetail.set("intervaltaxamount", subDetailDto.getIntervalTaxAmount());
                        }
                    }
                    saveResultList.add(result);
                }
            } catch (Exception e) {
                // The failure is logged at info level with the message only, and the method goes
                // on to save what it built.
                log.info("TaxCodeResultBussiness saveResult:{}", e.getMessage());
            }
        }

        // Runs outside the try, so it also executes when the input is empty or a build step
        // failed. In those cases it saves an empty or partial array.
        SaveServiceHelper.save(saveResultList.toArray(new DynamicObject[saveResultList.size()]));
    }
}
