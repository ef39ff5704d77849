/*
 * Runs StandardDeclareDataUpdService for app tcvat on one 2.0 VAT declaration. It checks the 3.0
 * main row, the detail cell, the plugin upgrade log and the app's update flag. A second test calls
 * beforeExecuteSqlWithResult with no upgrade config record and expects success false.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

/** The upgrade copies an app's 2.0 declarations into the 3.0 main and detail tables and marks the app upgraded. */
public class StandardDeclareDataUpdServiceTest {
    @SuppressWarnings("unchecked")
    @Test
    public void vatDeclarationIsCopiedToModel3() {
        // Rows with id 9 in the main, detail, upgrade and dynrow tables exist before the run, and
        // the SQL skips main row 9 so that only copied rows are compared. tcvat_zb row 70 (row 1,
        // je 100) belongs to declaration 1 through sbbid 1. The mapping for tcvat_zb maps its row
        // 1 and amount column je to one detail cell. The 'new' key builds the service with app id
        // tcvat before update is called.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{"
                + "'tpo_sbmodel_update_conf':[{'id':1,'taxappid':'tcvat','isautoupd':true,'isupdated':false}],"
                + "'bdtaxr_plugin_upgrade':[{'id':9,'table':'t','key':'0','type':'x','success':'0'}],"
                + "'tpo_declare_main_tsc':[{'id':9,'billno':'X'}],'tpo_declare_detail_tsc':[{'id':9,'cellnumber':'x'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'B1','org':{'id':100},'type':'zzsybnsr','templateid':'10','billstatus':'C'}],"
                + "'bdtaxr_template_main':[{'id':10,'number':'T1','type':{'id':'zzsybnsr','number':'zzsybnsr'}}],"
                + "'bdtaxr_template_type':[{'id':3,'number':'zzsybnsr','entryentity':[{'id':31,'entityid':'tcvat_zb'}]}],"
                + "'bdtaxr_template_dynrow':[{'id':9,'template_id':'0','modeltype':'3'}],'tpo_template':[{'id':10,'number':'T1N'}],"
                + "'tcvat_zb':[{'id':70,'sbbid':'1','ewblxh':'1','je':100}],'tpo_rowcol_mapping':[{'id':80,'number':'tcvat_zb',"
                + "'rowentity':[{'id':81,'row':'1'}],'columnentity':[{'id':82,'column':'je','columnmember':{'id':5,'datatype':'amount'}}]}]},"
                + "'steps':[{'call':'kd.taxc.bdtaxr.business.taxdeclare.update.StandardDeclareDataUpdService','new':['tcvat'],'method':'update'},"
                + "{'sqlQuery':'SELECT fid,fbillno,forgid,ftemplatetypeid,fbillstatus FROM t_tpo_declare_main_tsc WHERE fid <> 9'}]}");
        // The template type id comes from the type of template 10, and the whole row is
        // upper-cased.
        assertEquals("[{FID=1, FBILLNO=B1, FORGID=100, FTEMPLATETYPEID=ZZSYBNSR, FBILLSTATUS=C}]",
                String.valueOf(((List<Object>) out.get("steps")).get(1)).toUpperCase());
        Map<String, List<Map<String, Object>>> store = (Map<String, List<Map<String, Object>>>) out.get("store");
        Map<String, Object> detail = store.get("tpo_declare_detail_tsc").get(0);
        // The cell number joins entity_row and entity_column with #.
        assertEquals("tcvat_zb_1#tcvat_zb_je", detail.get("cellnumber"));
        assertEquals("100", detail.get("value"));
        // The upgrade log row's key moves from 0 to 1.
        assertEquals("1", store.get("bdtaxr_plugin_upgrade").get(0).get("key"));
        // isupdated moves from false to true, marking the app as upgraded.
        assertEquals(true, store.get("tpo_sbmodel_update_conf").get(0).get("isupdated"));
    }

    /** An app without an upgrade config record fails the upgrade instead of reporting success. */
    @Test
    public void missingConfigFailsTheUpgrade() {
        // The scenario has no data, so tpo_sbmodel_update_conf holds no row for tcvat.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'steps':[{'call':"
                + "'kd.taxc.bdtaxr.business.taxdeclare.update.StandardDeclareDataUpdService','new':['tcvat'],'method':'beforeExecuteSqlWithResult',"
                + "'args':['1','1','taxc','x']}]}");
        assertEquals(false, JSONPath.eval(out, "$.steps[0].success"));
    }
}
