/*
 * Holds a licence flag as a string and the warning rows as raw string maps, not turned into
 * objects as MultiTctrcwarningVo does.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.util.List;
import java.util.Map;

public class TctrcwarningVo {
    //是否有使用权限
    private String haslicense;
    private List<Map<String,String>> tctrcwarning;

    public String getHaslicense() {
        return haslicense;
    }

    public void setHaslicense(String haslicense) {
        this.haslicense = haslicense;
    }

    public List<Map<String, String>> getTctrcwarning() {
        return tctrcwarning;
    }

    public void setTctrcwarning(List<Map<String, String>> tctrcwarning) {
        this.tctrcwarning = tctrcwarning;
    }
}
