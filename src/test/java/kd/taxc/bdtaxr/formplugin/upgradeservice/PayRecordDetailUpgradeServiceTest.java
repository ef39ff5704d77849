/*
 * Seeds two pay records by SQL and two tcret tax-item rows, runs the detail upgrade and reads
 * every created detail line ordered by record and sequence. Paystatus decides whether a line's
 * amount lands in the paid or the owed column.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class PayRecordDetailUpgradeServiceTest {
    /** Pay records without detail get one line of their tax (paid or owed), ccxws records one line per tcret tax item. */
    @Test
    public void createsPayDetailLines() {
        // Record 7 (zzs, 100, paystatus '1') has no tcret rows. Record 8 (ccxws, 42, paystatus
        // '2') matches the two tcret rows for sbbid 2, with ybse 30 and 12, which sum to its 42.
        Map<String, Object> out = Scenarios.run("{'data':{'tcret_ccxws_zb_hb':[{'id':21,'sbbid':'2','taxtype':'房产税','startdate':'2026-07-01','enddate':'2026-09-30',"
                + "'sm':'从价计征','ybse':30},{'id':22,'sbbid':'2','taxtype':'房产税','startdate':'2026-07-01','enddate':'2026-09-30','sm':'从租计征','ybse':12}]},"
                + "'sql':['INSERT INTO t_bdtaxr_pay_record (fid,fssbbid,fnsrtype,ftaxtype,fyjje,fpaystatus,fskssqq,fskssqz) VALUES "
                + "(7,\\'1\\',\\'zzsybnsr\\',\\'zzs\\',100,\\'1\\',NULL,NULL),(8,\\'2\\',\\'ccxws\\',\\'fcs\\',42,\\'2\\',\\'2026-07-01\\',\\'2026-09-30\\')'],"
                + "'steps':[{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.PayRecordDetailUpgradeService'},"
                + "{'sqlQuery':'select fid,fseq,ftaxitem,fyjjemx,fsjjemx,fsyqjjemx from t_bdtaxr_pay_detail order by fid,fseq'}]}");
        // Sequence numbers restart at 0 per record. Record 7 puts all 100 as paid. Record 8's
        // lines take their item from sm and their amount from ybse, all of it owed. Amounts have
        // scale 10, so zero prints as 0E-10.
        assertEquals("[{fid=7, fseq=0, ftaxitem=zzs, fyjjemx=100.0000000000, fsjjemx=100.0000000000, fsyqjjemx=0E-10}, "
                + "{fid=8, fseq=0, ftaxitem=从价计征, fyjjemx=30.0000000000, fsjjemx=0E-10, fsyqjjemx=30.0000000000}, "
                + "{fid=8, fseq=1, ftaxitem=从租计征, fyjjemx=12.0000000000, fsjjemx=0E-10, fsyqjjemx=12.0000000000}]",
                String.valueOf(((List<?>) out.get("steps")).get(1)));
    }
}
