/*
 * Tests for the plugin that lists forms of an app with no metadata file in the downloaded
 * data-model package, driven through the scenario host by JSON events. The datamodel helper builds
 * a local folder holding the package zip and returns its URI for the destpath field. APPS seeds
 * one cloud and one app (a1, number bdtaxr), and CompareScriptPluginTest reuses both APPS and
 * datamodel.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class CheckXmlFilesExistsPluginTest {
    /**
     * Opens the scenario's 'sql' array without closing it, so callers append further statements
     * and must close the array with ']'.
     */
    static final String APPS = "'sql':['INSERT INTO t_meta_bizcloud VALUES (\\'c1\\',\\'TAXC\\')','INSERT INTO t_meta_bizapp VALUES (\\'a1\\',\\'bdtaxr\\',\\'c1\\',\\'\\')'";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A local data-model folder (…/datamodel/) holding taxc-bdtaxr-dm-1.x.zip with the given entries (path, text, …). */
    static String datamodel(TemporaryFolder tmp, String... entries) throws Exception {
        // The folder is named datamodel so the returned URI ends in …/datamodel/, and the package
        // is found under that address.
        File dir = new File(tmp.getRoot(), "datamodel");
        dir.mkdirs();
        // The zip name matches the taxc-<app>-dm-1.x.zip pattern that CompareScriptPluginTest
        // expects, so an app without such a zip cannot be checked.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "taxc-bdtaxr-dm-1.x.zip")))) {
            // Entries come in path/text pairs; an odd count throws ArrayIndexOutOfBoundsException
            // at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The directory exists by now, so File.toURI adds a trailing slash and callers can append
        // a file name to the result.
        return dir.toURI().toString();
    }

    /** Forms of the app with no .dym file in the downloaded package are listed; address and app are required. */
    @Test
    public void listsMissingMetadataFiles() throws Exception {
        // Only bdtaxr_a has a .dym file, so of forms f1 (bdtaxr_a) and f2 (bdtaxr_b) only bdtaxr_b
        // should be reported.
        String url = datamodel(tmp, "datamodel/1.5/main/bdtaxr/metadata/bdtaxr_a.dym", "x");
        // The clicks run in order: first without the trailing slash, then with the correct address
        // but no app, and last with appids ',bdtaxr,'. Each form design is tied to the same
        // business unit u1.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + APPS + ",'INSERT INTO t_meta_formdesign VALUES (\\'f1\\',\\'a1\\',\\'e1\\'),(\\'f2\\',\\'a1\\',\\'e2\\')',"
                + "'INSERT INTO t_meta_formdesign_l VALUES (\\'f1\\',\\'zh_CN\\',\\'A\\',\\'bdtaxr_a\\'),(\\'f2\\',\\'zh_CN\\',\\'B\\',\\'bdtaxr_b\\')',"
                + "'INSERT INTO t_meta_bizunitrelform VALUES (\\'e1\\',\\'u1\\'),(\\'e2\\',\\'u1\\')'],"
                + "'data':{'bdtaxr_checkxml':[{'id':99,'destpath':'','appids':'','outprint':''}]},'steps':[{'form':'bdtaxr_checkxml',"
                + "'plugins':['kd.taxc.bdtaxr.formplugin.exportsql.CheckXmlFilesExistsPlugin'],'events':[{'setValue':'destpath','value':'" + url.substring(0, url.length() - 1) + "'},"
                + "{'click':'btnok'},{'setValue':'destpath','value':'" + url + "'},{'click':'btnok'},{'setValue':'appids','value':',bdtaxr,'},{'click':'btnok'}]}]}"), 0);
        // The address without its trailing slash is refused before any app check runs.
        assertEquals("please input uri!", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("please select appid!", JSONPath.eval(s, "$.messages[1].text"));
        // The combo lists the seeded app as number=name, which here is bdtaxr=bdtaxr.
        assertEquals("[bdtaxr=bdtaxr]", JSONPath.eval(s, "$.controls.appids.comboItems").toString());
        assertEquals("entity or form files of xml not exists in projects：bdtaxr_b\n", JSONPath.eval(s, "$.values.outprint"));
    }

    /** An app whose data-model package cannot be had is reported, not passed as "no diff". */
    @Test
    public void reportsAppThatCouldNotBeChecked() throws Exception {
        // The folder holds only the bdtaxr package, so tcvat has nothing to download.
        String url = datamodel(tmp, "datamodel/1.5/main/bdtaxr/metadata/bdtaxr_a.dym", "x");
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + APPS + "],'data':{'bdtaxr_checkxml':[{'id':99,'destpath':'','appids':'','outprint':''}]},"
                + "'steps':[{'form':'bdtaxr_checkxml','plugins':['kd.taxc.bdtaxr.formplugin.exportsql.CheckXmlFilesExistsPlugin'],'events':[{'setValue':'destpath','value':'" + url + "'},"
                + "{'setValue':'appids','value':'tcvat'},{'click':'btnok'}]}]}"), 0);
        // The unchecked app must show up in outprint rather than leave the output empty.
        assertEquals("check failed for appid：tcvat\n", JSONPath.eval(s, "$.values.outprint"));
    }
}
