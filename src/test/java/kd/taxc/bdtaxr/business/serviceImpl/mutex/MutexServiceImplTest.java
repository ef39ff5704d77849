package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MutexServiceImplTest {
    /** BS-16: the edit lock is taken for a free declaration, refused when another user holds it, and released by its holder. */
    @Test
    public void takesRefusesAndReleasesEditLocks() {
        String c = "{'call':'kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl','method':";
        String info = c + "'setMutexLockInfo','args':[{'entityKey':'tcvat_nsrxx','operationKey':'edit','groupId':'g','dataObjId':";
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_datalock':[{'id':5,'objectid':'600','entitykey':'tcvat_nsrxx',"
                + "'user':{'id':2,'name':'李四'}}]},'steps':[" + info + "'500'}]}," + c + "'setMutexLock','args':[]}," + info + "'600'}]}," + c + "'setMutexLock','args':[]},"
                + c + "'releaseMutexLock','args':['600','edit',1]}," + c + "'releaseMutexLock','args':['500','edit',1]}]}");
        assertEquals("true|false", JSONPath.eval(out, "$.steps[1]") + "|" + JSONPath.eval(out, "$.steps[3]"));
        assertEquals("[{\"id\":1000001,\"deleted\":true}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(out, "$.store.bos_datalock")));
    }
}
