/*
 * Refreshes the unified list with 2.0 records B1 and B2, 3.0 records B1 and B3, and an extFilter
 * entry in bdtaxr_paramconfig, then reads the 3.0 table by SQL. B1 must take status C and org 100
 * from its 2.0 source. B2 must be added under id 2. B3 must be gone because its sourcebillid 3 has
 * no 2.0 record.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import host.Scenarios;

/** Refreshing the unified list syncs the 2.0 declaration main table into the 3.0 one (add, update, delete). */
public class DeclareMainTableSyncBusinessTest {
    @SuppressWarnings("unchecked")
    @Test
    public void refreshAddsUpdatesAndDeletesModel3RowsWithAnExtraFilterConfigured() {
        // B1's 2.0 row is modified later than its 3.0 copy, which is still at status A. The
        // upper-cased comparison below makes the check ignore the case of the column names the
        // query returns.
        List<Object> steps = (List<Object>) Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'tcvat_nsrxx':[{'id':1,'billno':'B1','org':{'id':100},'type':'zzsybnsr','billstatus':'C','modifytime':'2024-02-01 00:00:00'},"
                + "{'id':2,'billno':'B2','org':{'id':100},'type':'zzsybnsr','billstatus':'A','modifytime':'2024-02-01 00:00:00'}],"
                + "'tpo_declare_main_tsc':[{'id':1,'billno':'B1','sourcebillid':1,'modifytime':'2024-01-01 00:00:00','billstatus':'A'},"
                + "{'id':102,'billno':'B3','sourcebillid':3,'modifytime':'2024-01-01 00:00:00','billstatus':'A'}],"
                + "'bdtaxr_paramconfig':[{'id':1,'configtype':'DeclareMainTableSync','configkey':'extFilter','configvalue':\"fnsrtype <> 'x'\"}]},"
                + "'steps':[{'form':'bdtaxr_unideclare_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
                + "'params':{'billFormId':'tpo_declare_main_tsc'},'events':[{'operation':'refresh'}]},"
                + "{'sqlQuery':'SELECT fid,fbillno,fbillstatus,forgid FROM t_tpo_declare_main_tsc ORDER BY fid'}]}").get("steps");
        // B1 updated from 2.0 (audited, org), B2 added, B3 (no 2.0 source left) deleted
        assertEquals("[{FID=1, FBILLNO=B1, FBILLSTATUS=C, FORGID=100}, {FID=2, FBILLNO=B2, FBILLSTATUS=A, FORGID=100}]",
                String.valueOf(steps.get(1)).toUpperCase());
    }
}
