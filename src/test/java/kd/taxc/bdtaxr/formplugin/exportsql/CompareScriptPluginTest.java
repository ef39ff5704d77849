/*
 * Tests for the plugin that compares SQL scripts in the data-model package against its dbschema
 * and against known table columns, for every seeded app. The download address comes from the
 * bdtaxr.datamodel.url system property. The test runs the plugin once without that property and
 * once with a generated package.
 */
package kd.taxc.bdtaxr.formplugin.exportsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class CompareScriptPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Taxc scripts using tables missing from the dbschema and other scripts inserting unknown columns are reported, as are
     *  a package that can't be downloaded and a missing download address. */
    @Test
    public void reportsScriptFindings() throws Exception {
        // Adds a second app, tcvat, and closes the sql array left open by APPS. No form data is
        // seeded, so the plugin starts on an empty form.
        String steps = "{" + CheckXmlFilesExistsPluginTest.APPS + ",'INSERT INTO t_meta_bizapp VALUES (\\'a2\\',\\'tcvat\\',\\'c1\\',\\'\\')'],'steps':[{'form':"
                + "'bdtaxr_comparescript','plugins':['kd.taxc.bdtaxr.formplugin.exportsql.CompareScriptPlugin'],'events':[{'click':'btnok'}]}]}";
        // With the system property unset, the only output is the message about the missing
        // download address.
        assertEquals("未设置数据模型下载地址（系统参数 bdtaxr.datamodel.url）。", JSONPath.eval(Scenarios.step(Scenarios.run(steps), 0), "$.values.outprint"));
        // The package's dbschema creates only t_a. The taxc upgrade script inserts into t_a and
        // t_b, and the sys script inserts an fxx column into t_meta_bizapp.
        System.setProperty("bdtaxr.datamodel.url", CheckXmlFilesExistsPluginTest.datamodel(tmp,
                "dbschema/taxc/t.sql", "CREATE TABLE t_a (fid BIGINT, fname VARCHAR(10));",
                "upgrade/taxc/u.sql", "INSERT INTO t_a (fid) VALUES (1); INSERT INTO t_b (fid) VALUES (2);",
                "upgrade/sys/m.sql", "INSERT INTO t_meta_bizapp (fid, fnumber, fxx) VALUES ('x','y','z');"));
        // The property is JVM-wide, so the finally block clears it even when an assertion fails,
        // keeping it out of other tests.
        try {
            Object out = Scenarios.step(Scenarios.run(steps), 0);
            String text = (String) JSONPath.eval(out, "$.values.outprint");
            assertTrue(text, text.contains("【bdtaxr】应用中【taxc】库的脚本：【u.sql】引用的表：【t_b】不在dbschema中预置过\t\n"));
            assertTrue(text, text.contains("【bdtaxr】应用中【sys】库的脚本：【m.sql】，【t_meta_bizapp】表：字段【fxx】多余,请仔细检查\t\n"));
            // tcvat has no zip in the folder, so its download failure is the first line of the
            // output.
            assertTrue(text, text.startsWith("【tcvat】应用的数据模型包【" + System.getProperty("bdtaxr.datamodel.url") + "taxc-tcvat-dm-1.x.zip】下载或解析失败："));
            // There are exactly three findings: the tcvat failure, t_b, and fxx. The reference to
            // t_a must not be reported.
            assertEquals(text, 3, text.split("\n").length);
        } finally {
            System.clearProperty("bdtaxr.datamodel.url");
        }
    }
}
