/*
 * Loads the first header that matches an id or bill number and picks a page from its type and
 * status. It then asks the type's open handler for custom parameters and shows the page in a new
 * main tab. Both public entry points share this path, which shows a tip when nothing matches and
 * throws when the type has no page.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.DeclareReportOpenFactory;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 按 2.0 申报表（tcvat_nsrxx）的 id 或编号打开申报界面：已申报的打开查看界面，否则打开申报界面 */
public class DeclarePageOpenHelper {
    private static final String NSRXX = "tcvat_nsrxx";

    public static void linkDeclarePageByPkId(IFormView view, Object pkId) {
        // pkId is converted through its string form, so it must print as a whole number.
        open(view, new QFilter("id", "=", Long.valueOf(String.valueOf(pkId))));
    }

    public static void linkDeclarePageByBillNo(IFormView view, String billNo) {
        open(view, new QFilter("billno", "=", billNo));
    }

    private static void open(IFormView view, QFilter filter) {
        // Only these columns are loaded, so the open handler sees just them on the record.
        DynamicObject[] rows = BusinessDataServiceHelper.load(NSRXX,
                "id,billno,type,org,skssqq,skssqz,templateid,declarestatus,datatype,modifytime", filter.toArray());
        if (rows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("申报数据已删除！", "DeclarePageOpenHelper_0", "taxc-bdtaxr-common", new Object[0]));
            return;
        }
        DynamicObject nsrxx = rows[0];
        String type = nsrxx.getString("type");
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // Only the exact status declared selects the show page; any other status, including null,
        // selects the entry page.
        boolean declared = "declared".equals(nsrxx.getString("declarestatus"));
        String formId = templateEnum == null ? null : declared ? templateEnum.getDeclareShowPage() : templateEnum.getDeclarePage();
        if (StringUtil.isBlank(formId)) {
            throw new KDBizException(ResManager.loadKDString("此申报表类型暂不支持跳转查看，请到业务所在应用打开。", "DeclarePageOpenHelper_1", "taxc-bdtaxr-common", new Object[0]));
        }
        Map<String, Object> params = DeclareReportOpenFactory.createHandler(type).getExtendParams(type, nsrxx, false);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        if (declared) {
            // Only the show page gets a caption: the type's name from the type map followed by the
            // declared-data suffix.
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        }
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
