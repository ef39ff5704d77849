/*
 * Opens the risk view form modally with draftid and drafttable as parameters and no close
 * callback; DeclareService stores declare-sheet risks under drafttable "tcvat_nsrxx".
 */
package kd.taxc.bdtaxr.common.draft;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/** 底稿的风险提示页面：风险事项按底稿 id 与底稿所在表查询 */
public class DraftService {
    public static void showRiskDialog(String draftId, String draftEntity, IFormView view) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("draftid", draftId);
        params.put("drafttable", draftEntity);
        PageShowCommon.showForm(ShowType.Modal, DeclareUtils.RISK_VIEW_FORM, view, params, null);
    }
}
