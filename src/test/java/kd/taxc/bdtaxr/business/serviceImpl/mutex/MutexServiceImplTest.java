/*
 * Runs the edit-lock service through one scripted scenario. A declare form asks for the edit lock
 * on two declarations. Declaration 600 is already locked in the seeded bos_datalock table by user
 * 2, and 500 is free. The service then releases the edit lock on both for user 1. The asserts read
 * the form step's messages and the lock table left in the store.
 */
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MutexServiceImplTest {
    /** The edit lock is taken for a free declaration, refused when another user holds it, and released by its holder. */
    @Test
    public void takesRefusesAndReleasesEditLocks() {
        String c = "{'call':'kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl','method':";
        // Each edit fragment closes a cache event and adds a click on the edit button, so the lock
        // is asked for right after sbbid is put in the form cache.
        String edit = "},{'itemClick':'bar_edit'}";
        // The clicks must come before the release calls, or there would be no lock on 500 to
        // release.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_datalock':[{'id':5,'objectid':'600','entitykey':'tcvat_nsrxx',"
                + "'user':{'id':2,'name':'李四'}}]},'steps':[{'form':'tcvat_declare','plugins':['host.forms.DeclareReportFormPlugin'],'params':{'templatetype':'zzsybnsr'},"
                + "'events':[{'cache':{'sbbid':'500'}" + edit + ",{'cache':{'sbbid':'600'}" + edit + "]},"
                + c + "'releaseMutexLock','args':['600','edit',1]}," + c + "'releaseMutexLock','args':['500','edit',1]}]}");
        // Only the click on 600 is refused, with the message naming the user who holds the lock.
        assertEquals("[\"李四正在编辑该记录，请稍后再试或联系系统管理员。\"]", String.valueOf(JSONPath.eval(out, "$.steps[0].messages.text")));
        // The store lists a single lock, marked deleted: the one taken for 500 and then released.
        // Lock 5 on 600, held by user 2, is not deleted by user 1's release call.
        assertEquals("[{\"id\":1000001,\"deleted\":true}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(out, "$.store.bos_datalock")));
    }
}
