/*
 * Seeds declarations, prepay links, localized project names and history rows. It then runs the
 * remark upgrade followed by the main-declaration upgrade and reads back the remark and modified
 * flag per declaration.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class NsrxxRemarkUpgradeServiceTest {
    /** Prepay declarations get the prepay project name as remark; declarations with history are flagged modified. */
    @Test
    public void backFillsRemarkAndModifiedFlag() {
        // Declarations 1 and 2 have type zzsyjskb with a blank and a NULL remark, and 3 has type
        // yhs. Prepay row 1 points to project 71, which has zh_CN and en_US names, and row 2
        // points to project 0. The history rows give declaration 2 one entry and declaration 3 two
        // entries.
        Map<String, Object> out = Scenarios.run("{'sql':['INSERT INTO t_tctb_declare_main (fid,fbillno,fnsrtype,fremark) VALUES (1,\\'S1\\',\\'zzsyjskb\\',\\' \\'),"
                + "(2,\\'S2\\',\\'zzsyjskb\\',NULL),(3,\\'S3\\',\\'yhs\\',NULL)','INSERT INTO t_tcvat_prepay_declare (fid,fprepayproject) VALUES (1,71),(2,0)',"
                + "'INSERT INTO t_tcvat_prepay_project_l (fid,flocaleid,fname) VALUES (71,\\'zh_CN\\',\\'建筑服务预缴\\'),(71,\\'en_US\\',\\'Building\\')',"
                + "'INSERT INTO t_tctb_declare_his (fid,fsbbid) VALUES (91,\\'2\\'),(92,\\'3\\'),(93,\\'3\\')'],'steps':["
                + "{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.NsrxxRemarkUpgradeService'},{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.DeclareMainUpgradeService'},"
                + "{'sqlQuery':'select fid,fremark,fismodified from t_tctb_declare_main order by fid'}]}");
        // Declaration 1 gets the zh_CN name even though its remark held a single space.
        // Declaration 2 keeps NULL because project 0 has no name row. Declarations 2 and 3 get
        // flag 1 since they have history, and 3 gets a single flag despite its two rows.
        assertEquals("[{fid=1, fremark=建筑服务预缴, fismodified=null}, {fid=2, fremark=null, fismodified=1}, {fid=3, fremark=null, fismodified=1}]",
                String.valueOf(((List<?>) out.get("steps")).get(2)));
    }
}
