/*
 * Opens the questionnaire preview form as a fixed-size window in edit status, passing the
 * questionnaire id and the metadata form name to it as custom parameters.
 */
package kd.taxc.bdtaxr.formplugin.questionnaire;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;

public class QuestionnaireUtils {

    public static final String BDTAXR_QUESNAIREPREVIEW = "bdtaxr_quesnairepreview";

    /**
     * Uses the caller's show type. The key is turned into a string for the questionnaireid
     * parameter, so 42 becomes "42", and questionName becomes the window caption.
     */
    public static void showQuesnairePreview(long pkValue, IFormView view, ShowType showType, String metadataname,
        String questionName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BDTAXR_QUESNAIREPREVIEW);
        formShowParameter.getOpenStyle().setShowType(showType);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // Margins, width and height are fixed values, applied whatever show type the caller chose.
        StyleCss styleCss = new StyleCss();
        styleCss.setMarginRight("500");
        styleCss.setMarginLeft("500");
        styleCss.setWidth("1150");
        styleCss.setHeight("600");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setCustomParam("metadataname", metadataname);
        formShowParameter.setCustomParam("questionnaireid", String.valueOf(pkValue));
        // 标题设置
        formShowParameter.setCaption(questionName);
        view.showForm(formShowParameter);
    }
}
