/*
 * Arguments passed before payment records are saved: the operation key and the ids of the records
 * involved.
 */
package kd.taxc.bdtaxr.business.subplugin.args;

import java.util.List;

public class PayRecordSaveBeforeArgs {
    private String operateKey;
    private List<Long> payRecordIds;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public List<Long> getPayRecordIds() { return payRecordIds; }
    public void setPayRecordIds(List<Long> payRecordIds) { this.payRecordIds = payRecordIds; }
}
