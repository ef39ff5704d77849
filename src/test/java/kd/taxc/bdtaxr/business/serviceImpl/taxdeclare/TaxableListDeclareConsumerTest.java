/*
 * Feeds four messages in order through the declare and draft queues, then checks the taxable
 * listing and how each message was settled. The listing row is found by org, period and category.
 * An audit message sets declare status, pay status and bill number. A draft save sets the draft
 * status and draft number on the same row. A delete for ccxws matches by tax authority and tax
 * type as well, and resets the row. The fourth message, of an unknown declare type, is discarded.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxableListDeclareConsumerTest {
    /** Declare and draft messages update the listing of their org, period and category; a tcret delete resets it. */
    @Test
    public void messagesUpdateTheTaxableListing() {
        // The org and October period shared by row 1 and the first two messages. Row 2 carries
        // September and so is not matched.
        String p = "'org':{'id':100},'skssqq':'2026-10-01','skssqz':'2026-10-31'";
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_taxable_listing':[{'id':1," + p + ",'sbbcategory':'zzs','dgcategory':'zzs','declarestatus':'nodata'},"
                + "{'id':2,'org':{'id':100},'skssqq':'2026-09-01','skssqz':'2026-09-30','sbbcategory':'zzs','declarestatus':'nodata'},"
                + "{'id':3,'org':{'id':100},'skssqq':'2026-07-01','skssqz':'2026-09-30','sbbcategory':'ccxws','taxcatetory':{'id':77},'taxauthority':{'id':5},'declarestatus':'declared','sbbno':'C1'}]},"
                + "'steps':[{'mq':'kd.taxc.bdtaxr.declare','message':{'topic':'DECLARE','event':'AUDIT','declareType':'zzsybnsr','sbbid':'11','org':100,"
                + "'skssqq':'2026-10-01','skssqz':'2026-10-31','declarestatus':'declared','paystatus':'unpaid','billno':'SB-1'}},"
                + "{'mq':'kd.taxc.bdtaxr.draft','message':{'event':'SAVE','drafttype':'draft_zzsybnsr','org':100,'skssqq':'2026-10-01','skssqz':'2026-10-31','billstatus':'B','billno':'DG-1'}},"
                + "{'mq':'kd.taxc.bdtaxr.declare','message':{'event':'DELETE','declareType':'ccxws','org':100,'taxauthority':5,'data':[{'skssqq':'2026-07-01','skssqz':'2026-09-30','taxType':'77'}]}},"
                + "{'mq':'kd.taxc.bdtaxr.declare','message':{'event':'AUDIT','declareType':'nosuch','org':100}}]}");
        // Each step records how its message was settled: the first three are acknowledged and the
        // unknown type is discarded.
        assertEquals("[\"ack\",\"ack\",\"ack\",\"discard\"]", String.valueOf(JSONPath.eval(out, "$.steps.settled")));
        Object zzs = JSONPath.eval(out, "$.store.bdtaxr_taxable_listing[0]");
        // Row 1 takes declared, unpaid and SB-1 from the audit message, and status B and DG-1 from
        // the draft message.
        assertEquals("1|declared|unpaid|SB-1|B|DG-1", JSONPath.eval(zzs, "$.id") + "|" + JSONPath.eval(zzs, "$.declarestatus") + "|" + JSONPath.eval(zzs, "$.paystatus")
                + "|" + JSONPath.eval(zzs, "$.sbbno") + "|" + JSONPath.eval(zzs, "$.draftstatus") + "|" + JSONPath.eval(zzs, "$.draftno"));
        Object ccxws = JSONPath.eval(out, "$.store.bdtaxr_taxable_listing[1]");
        // After the delete, row 3 is back to nodata, its bill number is cleared, and pay status
        // reads unpaid.
        assertEquals("3|nodata|unpaid|null", JSONPath.eval(ccxws, "$.id") + "|" + JSONPath.eval(ccxws, "$.declarestatus") + "|"
                + JSONPath.eval(ccxws, "$.paystatus") + "|" + JSONPath.eval(ccxws, "$.sbbno"));
        // Only rows 1 and 3 show as changed; row 2 is left alone.
        assertEquals(2, ((java.util.List<?>) JSONPath.eval(out, "$.store.bdtaxr_taxable_listing")).size());
    }
}
