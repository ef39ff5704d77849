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

    /** FP-18: taxc scripts using tables missing from the dbschema and other scripts inserting unknown columns are reported. */
    @Test
    public void reportsScriptFindings() throws Exception {
        System.setProperty("bdtaxr.datamodel.url", CheckXmlFilesExistsPluginTest.datamodel(tmp,
                "dbschema/taxc/t.sql", "CREATE TABLE t_a (fid BIGINT, fname VARCHAR(10));",
                "upgrade/taxc/u.sql", "INSERT INTO t_a (fid) VALUES (1); INSERT INTO t_b (fid) VALUES (2);",
                "upgrade/sys/m.sql", "INSERT INTO t_meta_bizapp (fid, fnumber, fxx) VALUES ('x','y','z');"));
        try {
            Object out = Scenarios.step(Scenarios.run("{" + CheckXmlFilesExistsPluginTest.APPS + "],'steps':[{'form':'bdtaxr_comparescript',"
                    + "'plugins':['kd.taxc.bdtaxr.formplugin.exportsql.CompareScriptPlugin'],'events':[{'click':'btnok'}]}]}"), 0);
            String text = (String) JSONPath.eval(out, "$.values.outprint");
            assertTrue(text, text.contains("【bdtaxr】应用中【taxc】库的脚本：【u.sql】引用的表：【t_b】不在dbschema中预置过\t\n"));
            assertTrue(text, text.contains("【bdtaxr】应用中【sys】库的脚本：【m.sql】，【t_meta_bizapp】表：字段【fxx】多余,请仔细检查\t\n"));
            assertEquals(text, 2, text.split("\n").length);
        } finally {
            System.clearProperty("bdtaxr.datamodel.url");
        }
    }
}
