/*
 * Imports a declaration of template type rdesd_gxqyyhmx through importing and mainFile, statically
 * imported from DeclareReportImportFactoryTest, over an existing tpo_declare_main_tsd record. It
 * then checks the import message, the renumbered stored record and the queued message.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import static org.junit.Assert.assertEquals;
import static kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.DeclareReportImportFactoryTest.*;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare.ImportFiles;

/** The template type's declaration service gives the model, the id and the bill number of an imported declaration. */
public class DeclareReportFactoryTest {
    @Test
    public void hitechDiscountDraftIsNumberedByItsOwnCodeRuleInTheDraftModel() throws Exception {
        String m = "tpo_declare_main_tsd";
        String[] keys = {m + "#nsrsbh", m + "#skssqq", m + "#skssqz"};
        // Seeded record 3 has billno FZ1 and templatetype hnte_fzzhz, and both are expected to be
        // replaced. The keys array is passed both to build the template file and to the import.
        Map<String, Object> out = importing("rdesd_gxqyyhmx", ImportFiles.template(keys), keys, mainFile(), "'" + m + "':[{'id':3,"
                + "'billno':'FZ1','org':{'id':100},'skssqq':'2024-01-01','skssqz':'2024-01-31','templatetype':'hnte_fzzhz','billstatus':'C'}],");
        assertEquals("导入成功。", JSONPath.eval(out, "$.steps[0].messages[0].text"));
        assertEquals("RDESD_GXQYYHMXB_LIST-000001", JSONPath.eval(out, "$.store." + m + "[0].billno"));
        assertEquals("rdesd_gxqyyhmx", JSONPath.eval(out, "$.store." + m + "[0].templatetype"));
        // The queued message is compared as a raw string, so contains is used to find modelId 2.
        assertEquals(true, String.valueOf(JSONPath.eval(out, "$.mq[0].message")).contains("\"modelId\":2"));
    }
}
