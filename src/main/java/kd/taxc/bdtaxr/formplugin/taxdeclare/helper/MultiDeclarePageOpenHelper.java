/*
 * Opens declaration pages in a form view by declaration type: a single declaration, a filtered
 * declaration list, or a historical declaration built from a template. Show parameters come from
 * MultiDeclareBizBusiness. Each method catches its own errors. A KDBizException's message is shown
 * to the user. Any other exception is logged and replaced by a fixed localized notice, so callers
 * never see a throw.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class MultiDeclarePageOpenHelper {
    private static final Log logger = LogFactory.getLog(MultiDeclarePageOpenHelper.class);

    /**
     * 根据申报表类型，跳转到申报表编辑页
     */
    public static void openDeclareSbb(IFormView view, String type, Long id, String number, Map<String, Object> params) {
        try {
            // Model version three opens a show parameter built for the type. Other versions link
            // through DeclarePageOpenHelper, by primary key when id is non-empty, otherwise by
            // bill number.
            String modelVersion = MultiDeclareBizBusiness.getModelVersion(type);
            if (DeclareConstant.MODEL_VERSION_THREE.equalsIgnoreCase(modelVersion)) {
                FormShowParameter showParameter = MultiDeclareBizBusiness.getOpenDeclareSsbShowParameter(type, id, number, params);
                view.showForm(showParameter);
            } else {
                if (ObjectUtils.isNotEmpty(id)) {
                    DeclarePageOpenHelper.linkDeclarePageByPkId(view, id);
                } else {
                    DeclarePageOpenHelper.linkDeclarePageByBillNo(view, number);
                }
            }
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("此申报表类型暂不支持跳转查看，请到业务所在应用打开。", e);
            view.showErrorNotification(ResManager.loadKDString("此申报表类型暂不支持跳转查看，请到业务所在应用打开。", "MultiDeclarePageOpenHelper_0", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 根据申报表类型，跳转申报表列表
     */
    public static void openDeclareSbbList(IFormView view, String type, QFilter qFilter, Map<String, Object> customParams) {
        try {
            FormShowParameter showParameter = MultiDeclareBizBusiness.getOpenDeclareSsbListParameter(type, customParams);
            // The filter travels to the list page serialized under "customFilter". A null qFilter
            // fails here and lands in the generic catch, which shows the fixed notice.
            showParameter.setCustomParam("customFilter", qFilter.toSerializedString());
            view.showForm(showParameter);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("此申报表类型暂不支持跳转查看，请到业务所在应用打开。", e);
            view.showErrorNotification(ResManager.loadKDString("此申报表类型暂不支持跳转查看，请到业务所在应用打开。", "MultiDeclarePageOpenHelper_0", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 根据模板配置，打开历史申报表
     *
     * @param view    当前页面
     * @param modelId 模板ID
     * @param sbbid   历史申报表ID
     */
    public static void openHistorySbb(IFormView view, Long modelId, Long sbbid) {
        try {
            // The page comes from the template configuration (modelId) plus the stored historical
            // declaration id (sbbid).
            FormShowParameter showParameter = MultiDeclareBizBusiness.getOpenHistorySsbShowParameter(modelId, sbbid);
            view.showForm(showParameter);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("此历史申报表暂不支持跳转查看。", e);
            view.showErrorNotification(ResManager.loadKDString("此历史申报表暂不支持跳转查看。", "MultiDeclarePageOpenHelper_1", "taxc-bdtaxr", new Object[0]));
        }
    }
}
