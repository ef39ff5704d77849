/*
 * Builds downloadable Excel copies of an organization's declared, not yet archived tax returns
 * whose periods fall inside a date range, and returns a JSON list that describes each file.
 * createDeclareTempFile checks the organization id, parses the dates, turns the optional filter
 * text into a QFilter and hands off to doCreateFile. For each matching tcvat_nsrxx record,
 * doCreateFile picks the new or old template utilities, depending on whether bdtaxr_template_main
 * has rows for that record's type. It then fills the template with the record's values, caches the
 * workbook as a temporary URL and collects a map of record, period, taxpayer and tax details. A
 * record with no template, or one that fails while it is built, is logged and left out, so the
 * output can be shorter than the query result.
 */
package kd.taxc.bdtaxr.business.archive.impl;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.archive.ArchiveService;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class ArchiveServiceImpl implements ArchiveService {
    private static final String ARCHIVESTATUS = "archivestatus";
    private static Log LOGGER = LogFactory.getLog(ArchiveServiceImpl.class);

    /**
     * Archive status values; only the unfiled one is used, in the query filter of doCreateFile.
     */
    private static final String ARCHIVE_STATUS_WGD = "unfiled";
    private static final String ARCHIVE_STATUS_YGD = "filed";
    /**
     * Throws KDBizException when orgid is null. Any error from filter building or file creation is
     * logged and rethrown unchanged, so callers see the original exception.
     */
    @Override
    public String createDeclareTempFile(Long orgid, String startdate, String enddate, String templateType, String nsrxxfilter) {
        LOGGER.info("ArchiveServiceImpl createDeclareTempFile start");
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        if (orgid == null) {
            LOGGER.error("orgid is null");
            throw new KDBizException("Required parameters are missing！orgid");
        }
        try {
            // A blank filter string becomes "id != 0", so doCreateFile always gets a non-null
            // filter to put in its query filter array.
            QFilter convertQfilter = convertQfilter(nsrxxfilter);
            String response = doCreateFile(orgid, skssqq, skssqz, templateType, convertQfilter);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ArchiveServiceImpl createDeclareTempFile result:", response);
            }
            LOGGER.info("ArchiveServiceImpl createDeclareTempFile end");
            return response;
        } catch (Throwable e) {
            LOGGER.error("ArchiveServiceImplError", e);
            throw e;
        }
    }

    /**
     * Runs one query for the records, one query for the organization's tax registration, and at
     * most one template-existence check per distinct type, caching the answer. It then renders
     * each record separately.
     */
    private String doCreateFile(Long orgid, Date startdate, Date enddate, String templateType, QFilter nsrxxfilter) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Matches only records whose whole period lies inside the range. A monthly return inside a
        // quarterly range matches, but one that ends after enddate does not, even if it starts
        // inside the range.
        QFilter tansferQFilter = new QFilter("org", "=", orgid)
                .and("skssqq", ">=", startdate)
                .and("skssqz", "<=", enddate)
                .and("type", "=", templateType);

        // Restricts the query to returns already declared whose archive status is unfiled or
        // blank, so filed returns are never exported again.
        QFilter defaultQfilter = new QFilter("declarestatus", "=", "declared").and(ARCHIVESTATUS, "in", Arrays.asList(ARCHIVE_STATUS_WGD, ""));
        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id,skssqq,skssqz,type,org,templateid,org.name,org.number,sbrq,billno",
                new QFilter[]{tansferQFilter, defaultQfilter, nsrxxfilter});
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            // Every record shares orgid, so the tax registration is read once. If it is missing,
            // the taxpayer name and number are empty strings in every map.
            DynamicObject bdTaxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode,taxpayer", new QFilter("org", "=", orgid).toArray());
            String unifiedsocialcode = bdTaxOrg != null ? bdTaxOrg.getString("unifiedsocialcode") : "";
            String taxpayer = bdTaxOrg != null ? bdTaxOrg.getString("taxpayer") : "";
            // Keyed by template type. With three records of one type, the exists query runs for
            // the first record and the cached Boolean is reused for the other two.
            Map<String, Boolean> isNewTemplateMap = new HashMap<>();
            for (DynamicObject nsrxx : collection) {
                String type = nsrxx.getString("type");
                QFilter qFilter = new QFilter("type", "=", type);
                Boolean isNewTemplate = isNewTemplateMap.containsKey(type) ? isNewTemplateMap.get(type) : QueryServiceHelper.exists("bdtaxr_template_main", new QFilter[]{qFilter});
                isNewTemplateMap.put(type, isNewTemplate);
                String templateid = nsrxx.getString("templateid");
                String org = nsrxx.getString("org");
                Date skssqq = nsrxx.getDate("skssqq");
                Date skssqz = nsrxx.getDate("skssqz");
                String pk = nsrxx.getString("id");
                String orgName = nsrxx.getString("org.name");
                Date declaredate = nsrxx.getDate("sbrq");
                Object billno = nsrxx.getString("billno");

                DynamicObject template = null;
                // Lookup order: the template id stored on the record first, then the template
                // configured for the organization and period. If neither finds one, the record is
                // skipped.
                if (StringUtils.isNotEmpty(templateid)) {
                    template = isNewTemplate ? TemplateUtils.getTemplateObjectById(type, templateid) : TemplateUtilsOld.getTemplateObjectById(type, templateid);
                }
                if (template == null && org != null) {
                    template = isNewTemplate ? TemplateUtils.getTemplateObjectByConfig(type, org, skssqq, skssqq) : TemplateUtilsOld.getTemplateObjectByConfig(type, org, skssqq, skssqq);
                }
                if (template == null) {
                    LOGGER.error(String.format("can't find template object,sbbid:%s", pk));
                    continue;
                }
                // Both branches key the values with "_" as separator, matching the display
                // separator used on declaration pages. The new path looks data up by template id,
                // the old one by type.
                Map<String, String> valMap = isNewTemplate ? TemplateShowUtils.queryData(Long.valueOf(template.getLong("id")), pk, "_") :
                        kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.queryData(type, pk, "_");
                // Try-with-resources closes the workbook stream after it is cached. Any exception
                // in this block, including a non-numeric id or org, is logged with the record id
                // and drops only that record.
                try (InputStream in = isNewTemplate ? TemplateShowUtils.getDownResultExcelFile(template, valMap) : kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.getDownResultExcelFile(template, valMap)) {
                    // The display name comes from the type map, or the raw type when it is
                    // unmapped, then organization name, start and end. For example "VAT", "A Co"
                    // and two formatted dates give "VAT_A Co_<start>_<end>.xlsx".
                    String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_" + orgName + "_" + DateUtils.format(skssqq) + "_" + DateUtils.format(skssqz) + ".xlsx";
                    // Stores the stream in the temporary file cache and returns a download URL.
                    // TIME_OUT is not declared in this class, so it comes from the implemented
                    // ArchiveService interface.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TIME_OUT);
                    // Registers access to the new URL under the bdtaxr app and the tcvat_nsrxx
                    // entity, with the given permission item, so the download can be authorized.
                    PermissionUtils.putTempFilePermissionCache(urls, "bdtaxr", "tcvat_nsrxx", "4730fc9f000004ae");
                    HashMap<String, Object> map = new HashMap<>(8);
                    map.put("id", Long.parseLong(pk));
                    map.put("billno", billno);
                    map.put("url", urls);
                    map.put("filename", fileName);
                    map.put("startdate", DateUtils.format(skssqq));
                    map.put("enddate", DateUtils.format(skssqz));
                    map.put("templatetype", type);
                    map.put("orgid", Long.parseLong(org));
                    // Period is the year and month of the declaration date, or an empty string
                    // when the record has none.
                    map.put("period", declaredate == null ?  "" : DateUtils.format(declaredate,"yyyy-MM"));
                    map.put("templatetypename", TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type));
                    map.put("taxpayername", taxpayer);
                    map.put("taxnumber", unifiedsocialcode);
                    map.put("taxpayercode", nsrxx.getString("org.number"));
                    // The tax code is resolved from the template type, and the localized tax name
                    // from that code. Both are empty strings when no mapping is found.
                    String taxcode = getTaxCode(type);
                    map.put("taxcode", taxcode);
                    String taxname = getTaxName(taxcode);
                    map.put("taxname", taxname);
                    result.add(map);
                } catch (Exception e) {
                    LOGGER.error(String.format("sbbid:%s", pk), e);
                }
            }
        }

        // When no record matches, or all are skipped, this serializes an empty JSON array instead
        // of returning null.
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Returns the description of the declare tax type matching the code. A null code, or one with
     * no match, gives an empty string.
     */
    private String getTaxName(String taxcode) {
        if (taxcode != null) {
            MultiLangEnumBridge multiLangEnumBridge = DeclareTaxType.nssbMatchBaseName(taxcode);
            if (multiLangEnumBridge != null){
                return multiLangEnumBridge.getDescription();
            }
        }
        return "";
    }

    /**
     * Scans each tax code entry of the type map and returns the first key whose array lists the
     * given type, or an empty string if none does. If a type appears under several keys, the
     * result depends on the map's iteration order.
     */
    private String getTaxCode(String type) {
        Map<String, String[]> typeMap = TemplateTypeConstant.getTypeMap();
        for (Map.Entry<String, String[]> entry : typeMap.entrySet()) {
            String[] value = entry.getValue();
            // Copies the array into a list only to use contains for the membership test.
            ArrayList<String> strings = Lists.newArrayList(value);
            if (strings.contains(type)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A non-empty string is parsed as a custom filter against tcvat_nsrxx; otherwise a filter that
     * every saved record satisfies is returned.
     */
    private QFilter convertQfilter(String nsrxxfilter) {
        if (StringUtil.isNotEmpty(nsrxxfilter)) {
            return FilterBuilderUtils.getCustomQFilter("tcvat_nsrxx", nsrxxfilter);
        }
        return new QFilter("id", "!=", 0L);
    }
}
