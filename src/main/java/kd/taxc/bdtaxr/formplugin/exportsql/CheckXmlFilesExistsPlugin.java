/*
 * Checks, for each chosen TAXC app, that every form recorded in the metadata database has a
 * matching .dym file inside that app's published data-model zip. When the form is created,
 * afterCreateNewData fills the app combo from the meta database and prefills the cloud, branch and
 * download address. On OK, click downloads and unpacks each app's zip into the JVM temp directory,
 * queries formSql for that app's form numbers and lists the missing files in the output field. A
 * failing app is reported and the loop moves on, and each app's zip and unpacked folder are
 * removed before the next one.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckXmlFilesExistsPlugin extends AbstractFormPlugin {
    private final static Log LOGGER = LogFactory.getLog(CheckXmlFilesExistsPlugin.class);
    private static final String OK = "btnok";
    private static final String CANCEL = "btncancel";
    private static final String DESTPATH = "destpath";
    private static final String APPCLOUD = "appcloud";
    private static final String APPIDS = "appids";
    private static final String OUTPRINT = "outprint";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(OK, CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Lists the number of every app under the TAXC cloud; each row is read through its
        // upper-case CODE key, which becomes both the caption and the value of a combo item.
        List<Map<String, Object>> columnList = DBUtils.query(DBRoute.meta.getRouteKey(), appidSql);
        this.getModel().setValue(APPCLOUD, "taxc");
        this.getModel().setValue(BRANCH, "patchscm");
        // The download address defaults to the Base64-decoded CODE_STORE; click later requires it
        // to end with datamodel/.
        this.getModel().setValue(DESTPATH, getDecode(CODE_STORE));
        ComboEdit comboEdit = (ComboEdit) this.getControl(APPIDS);
        List<ComboItem> comboItems = columnList.stream().map(s -> new ComboItem(new LocaleString(s.get("CODE").toString())
                , s.get("CODE").toString())).collect(Collectors.toList());
        comboEdit.setComboItems(comboItems);
    }

    String entitySql = "select a.fnumber,a.fid,a.fdata,d.ftablename,e.fname entityname,e.fnumber entityid,f.fbizunitid from t_meta_bizapp a, t_meta_bizcloud  b, t_meta_entitydesign c,t_meta_entityinfo d, t_meta_entitydesign_l e," +
            "t_meta_bizunitrelform f" +
            " where a.fbizcloudid = b.fid " +
            " and b.fnumber = 'TAXC' " +
            " and a.fid = c.fbizappid " +
            " and e.flocaleid = 'zh_CN' " +
            " and c.fid = e.fid " +
            " and c.fid = d.fentityid " +
            " and d.fentityid=f.fformid and a.fnumber='%s' order by a.fnumber, f.fbizunitid, e.fnumber";
    String formSql = "select  a.fnumber, a.fid, a.fdata, d.fname entityname, d.fnumber entityid, e.fbizunitid from  t_meta_bizapp a, t_meta_bizcloud b, t_meta_formdesign c, t_meta_formdesign_l  d," +
            " t_meta_bizunitrelform e where a.fbizcloudid = b.fid " +
            " and b.fnumber ='TAXC' " +
            " and a.fid =c.fbizappid " +
            " and c.fid =d.fid " +
            " and d.flocaleid ='zh_CN'" +
            " and e.fformid =c.fentityid and a.Fnumber='%s' order by a.fnumber, e.fbizunitid, d.fnumber";
    String appidSql = "select b.fnumber as code from t_meta_bizcloud a,t_meta_bizapp b where a.fid =b.fbizcloudid and a.fnumber ='TAXC'";
    private final static String SEPARATOR = File.separator;
    private final static String WORK = System.getProperty("java.io.tmpdir") + SEPARATOR;
    /**
     * Template for the metadata folder inside an unpacked zip; its %s is filled with the app id in
     * click.
     */
    private final static String metaDataPath = SEPARATOR + "datamodel" + SEPARATOR + "1.5" + SEPARATOR + "main" + SEPARATOR + "%s" + SEPARATOR + "metadata";
    private static final String BRANCH = "branch";
    private static final String CODE_STORE = "aHR0cHM6Ly9mZWF0dXJlLmtpbmdkZWUuY29tOjEwMjYvY29zbWljLWNkLXNjbS9wYXRjaHNjbS90ZXN0L3ByZXBhcmUvcnVudGltZS9kYXRhbW9kZWwv";


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Cleared on every click, Cancel included, so an old report never sits beside a new run.
        this.getModel().setValue(OUTPRINT, null);
        String appids = (String) this.getModel().getValue(APPIDS);
        StringBuilder builder = new StringBuilder();
        String key = ((Control) evt.getSource()).getKey();
        String uri = (String) this.getModel().getValue(DESTPATH);
        if (OK.equalsIgnoreCase(key)) {
            // The zip name is appended straight onto this address, hence the required trailing
            // datamodel/.
            if (StringUtils.isEmpty(uri) || !uri.endsWith("datamodel/")) {
                this.getView().showErrorNotification("please input uri!");
                return;
            }
            if (StringUtils.isEmpty(appids)) {
                this.getView().showErrorNotification("please select appid!");
                return;
            }
            // The combo value holds the selected codes separated by commas; blank pieces are
            // dropped, so "a,,b" gives [a, b].
            List<String> collects = Arrays.stream(appids.split(",")).filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());
            for (String appid : collects) {
                // For app abc this gives taxc-abc-dm-1.x.zip, and destDir below becomes
                // taxc-abc-dm-1.
                String zipName = String.format("taxc-%s-dm-1.x.zip", appid);
                String destDir = zipName.replace(".x.zip", "");
                try {
                    String downloadUrl = uri + zipName;
                    LOGGER.info("downloadUrl---" + downloadUrl);
                    LOGGER.info("zipUrl---" + WORK + zipName);
                    HttpConnectionUtil.downloadFile(downloadUrl, WORK, zipName);
                    String decompressUrl = WORK + destDir;
                    LOGGER.info("decompressUrl---" + decompressUrl);
                    ZipUtils.decompress(new File(FilenameUtils.normalize(WORK + FilenameUtils.getName(zipName))), decompressUrl);
                    // escape quotes so the app id cannot break out of the SQL literal
                    List<Map<String, Object>> columnList = DBUtils.query(DBRoute.meta.getRouteKey(), String.format(formSql, appid.replace("'", "''")));
                    // Only rows carrying an ENTITYID key are kept; each gives one form number
                    // whose file must exist.
                    List<String> entitys = columnList.stream().filter(s -> s.containsKey("ENTITYID")).map(a -> (String) a.get("ENTITYID")).collect(Collectors.toList());
                    for (String entity : entitys) {
                        // For app abc this resolves to
                        // <temp>/taxc-abc-dm-1/datamodel/1.5/main/abc/metadata.
                        String filePath = String.format(WORK + destDir + metaDataPath, appid);
                        // getName keeps only the last path segment of the form number plus .dym,
                        // so the checked file sits directly in that metadata folder.
                        String normalize = FilenameUtils.normalize(filePath + SEPARATOR + FilenameUtils.getName(entity + ".dym"));
                        Path path = Paths.get(normalize);
                        if (!Files.exists(path)) {
                            builder.append("entity or form files of xml not exists in projects\uFF1A");
                            builder.append(entity);
                            builder.append("\n");
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                    builder.append("check failed for appid\uFF1A").append(appid).append("\n");
                } finally {
                    // Cleanup runs after every app, whether its check succeeded or not; its own
                    // errors are only logged, so they never reach the report.
                    try {
                        //\u5220\u9664\u751F\u6210\u7684zip\u4E0E\u63A2\u5305\u6587\u4EF6
                        ZipUtils.delDir(WORK, zipName);
                        ZipUtils.delDir(WORK, destDir);
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage());
                    }
                }
            }
            // An empty report means no app failed and every expected file was found.
            this.getModel().setValue(OUTPRINT, StringUtils.isEmpty(builder) ? "no diff!!!" : builder.toString());
        }


    }

    private static String getDecode(String encoded) {
        // Builds the string with the platform default charset.
        return new String(Base64.getDecoder().decode(encoded));
    }


}
