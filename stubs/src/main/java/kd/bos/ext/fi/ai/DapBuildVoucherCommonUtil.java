package kd.bos.ext.fi.ai;

import java.util.List;

import host.Trace;

/**
 * Host stand-in (Kingdee Cosmic platform, finance voucher app "ai"): puts bills on the voucher write-back list;
 * the call goes to the other app, so it is recorded by host.Trace.
 */
public class DapBuildVoucherCommonUtil {
    public enum executeType {
        INSERTWRITE
    }

    public static boolean executeWriteBillDBOperation(String entityNumber, String operation, List<Long> billIds,
            executeType type) {
        Trace.dispatched("ai", "DapBuildVoucherCommonUtil", "executeWriteBillDBOperation",
                new Object[] {entityNumber, operation, billIds, type.name()});
        return true;
    }
}
