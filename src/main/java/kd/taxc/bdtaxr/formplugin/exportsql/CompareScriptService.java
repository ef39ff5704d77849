/*
 * Checks the SQL scripts shipped in each tax-cloud app's data-model zip. runCheck reads the app
 * codes from the metadata database, downloads and unpacks each app's zip into the temp directory,
 * and hands the unpacked tree to compare. compare first gathers CREATE TABLE definitions from
 * dbschema scripts, then checks every other script against them or against the live database.
 * Findings from all apps go into one ordered set that is appended after the loop; per-app failures
 * are written inline, and cleanup runs for every app.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.io.FileUtils;

/**
 * 脚本比对：下载各应用的数据模型包，taxc 库脚本引用的表须在 dbschema 中预置，其它库脚本插入的字段须是库表已有字段。
 * 下载地址取系统参数 bdtaxr.datamodel.url。
 */
public class CompareScriptService {
    private static final Log LOGGER = LogFactory.getLog(CompareScriptService.class);
    private static final String URL_KEY = "bdtaxr.datamodel.url";
    private static final String APP_SQL = "select b.fnumber as code from t_meta_bizcloud a,t_meta_bizapp b where a.fid =b.fbizcloudid and a.fnumber ='TAXC'";
    private static final String WORK = System.getProperty("java.io.tmpdir") + File.separator;
    /**
     * Group 1 is the table name, possibly schema-qualified or quoted; group 2 is the body up to
     * the first ')' followed by ';'. The flags make matching case-insensitive and let '.' cross
     * line breaks.
     */
    private static final Pattern CREATE = Pattern.compile("(?is)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?([\\w.\"]+)\\s*\\((.*?)\\)\\s*;");
    /**
     * Group 1 is the table touched by INSERT, UPDATE, DELETE or ALTER; group 2 is an optional
     * parenthesized column list right after the name, as in "insert into t (a, b)".
     */
    private static final Pattern USE = Pattern.compile("(?i)(?:insert\\s+into|update|delete\\s+from|alter\\s+table)\\s+([\\w.\"]+)(?:\\s*\\(([^)]*)\\))?");

    /**
     * A blank or unset system property stops at once with one message; otherwise the report holds
     * per-app failure lines, then the findings, or "no diff!!!" when nothing was written.
     */
    public StringBuilder runCheck() {
        String uri = System.getProperty(URL_KEY);
        StringBuilder builder = new StringBuilder();
        if (uri == null || uri.trim().isEmpty()) {
            return builder.append(String.format(ResManager.loadKDString("未设置数据模型下载地址（系统参数 %s）。", "CompareScriptService_0", "taxc-bdtaxr"), URL_KEY));
        }
        Set<CompareLogVo> logs = new LinkedHashSet<>();
        for (Map<String, Object> app : DBUtils.query(DBRoute.meta.getRouteKey(), APP_SQL)) {
            String appid = String.valueOf(app.get("CODE"));
            // For app code X the zip is taxc-X-dm-1.x.zip, unpacked into folder taxc-X-dm-1. The
            // URL prefix is joined to it with no separator, so the property must end with '/'.
            String zipName = String.format("taxc-%s-dm-1.x.zip", appid);
            String destDir = zipName.replace(".x.zip", "");
            try {
                File zip = HttpConnectionUtil.downloadFile(uri + zipName, WORK, zipName);
                ZipUtils.decompress(zip, WORK + destDir);
                compare(appid, new File(WORK + destDir), logs);
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                builder.append(String.format(ResManager.loadKDString("【%1$s】应用的数据模型包【%2$s】下载或解析失败：%3$s", "CompareScriptService_1", "taxc-bdtaxr"),
                        appid, uri + zipName, e)).append("\n");
            } finally {
                // Cleanup is in finally, so the zip and its folder are deleted even when download
                // or unpacking fails.
                ZipUtils.delDir(WORK, zipName);
                ZipUtils.delDir(WORK, destDir);
            }
        }
        // Findings follow all failure lines because they are appended only after the loop; the
        // LinkedHashSet keeps first-found order and drops entries CompareLogVo treats as equal.
        logs.forEach(builder::append);
        return builder.length() == 0 ? builder.append("no diff!!!") : builder;
    }

    /**
     * Two passes over the same file list: the first fills the table-to-columns map from every
     * dbschema script, so the second can check the other scripts whatever their order.
     */
    private void compare(String appid, File dir, Set<CompareLogVo> logs) throws IOException {
        Collection<File> files = FileUtils.listFiles(dir, new String[]{"sql"}, true);
        Map<String, Set<String>> schema = new HashMap<>();
        for (File f : files) {
            if (f.getPath().contains("dbschema")) {
                Matcher m = CREATE.matcher(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
                while (m.find()) {
                    Set<String> cols = new HashSet<>();
                    for (String col : m.group(2).split(",")) {
                        // Each comma-separated piece is cut to its first word and normalized, e.g.
                        // "FId BIGINT NOT NULL" gives "fid".
                        cols.add(name(col.trim().split("\\s+")[0]));
                    }
                    // A later CREATE of the same table replaces the earlier column set.
                    schema.put(name(m.group(1)), cols);
                }
            }
        }
        for (File f : files) {
            if (f.getPath().contains("dbschema")) {
                continue;
            }
            // The folder holding the script is taken as the database route key.
            String dbKey = f.getParentFile().getName();
            Matcher m = USE.matcher(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
            while (m.find()) {
                String table = name(m.group(1));
                // On the taxc route only the table's presence in dbschema is checked, logged with
                // null columns; on other routes only statements with a column list are checked,
                // against the database's columns.
                if ("taxc".equalsIgnoreCase(dbKey)) {
                    if (!schema.containsKey(table)) {
                        logs.add(new CompareLogVo(appid, dbKey, f.getName(), table, null));
                    }
                } else if (m.group(2) != null) {
                    Set<String> dbCols = dbColumns(dbKey, table);
                    StringBuilder extra = new StringBuilder();
                    for (String col : m.group(2).split(",")) {
                        if (!dbCols.contains(name(col))) {
                            // Missing columns are joined with commas, e.g. list (a, b, c) where
                            // the table has only a gives "b,c".
                            extra.append(extra.length() == 0 ? "" : ",").append(name(col));
                        }
                    }
                    if (extra.length() > 0) {
                        logs.add(new CompareLogVo(appid, dbKey, f.getName(), table, extra.toString()));
                    }
                }
            }
        }
    }

    /**
     * Column names come from information_schema.columns on the given route, matched by lowercased
     * table name in any schema; single quotes are doubled before formatting. A table not found
     * gives an empty set, so every listed column is reported.
     */
    private Set<String> dbColumns(String dbKey, String table) {
        Set<String> cols = new HashSet<>();
        List<Map<String, Object>> rows = DBUtils.query(dbKey, String.format(
                "select column_name from information_schema.columns where lower(table_name) = '%s'", table.replace("'", "''")));
        rows.forEach(r -> cols.add(name(String.valueOf(r.get("COLUMN_NAME")))));
        return cols;
    }

    /**
     * Trims, strips double quotes, lowercases and keeps the part after the last dot, so
     * "\"Sch\".\"T_A\"" becomes "t_a".
     */
    private static String name(String s) {
        String n = s.trim().replace("\"", "").toLowerCase();
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
