package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in (Kingdee Cosmic platform): the configuration of a form. Without form metadata, a form's app is the
 * prefix of its id.
 */
public class FormConfig {
    private final String formId;
    private final boolean list;

    public FormConfig(String formId, boolean list) {
        this.formId = formId;
        this.list = list;
    }

    public String getAppId() {
        int i = formId.indexOf('_');
        return i > 0 ? formId.substring(0, i) : formId;
    }

    public LocaleString getCaption() {
        return new LocaleString(formId);
    }

    public ShowType getViewShowType() {
        return list ? ShowType.Modal : ShowType.MainNewTabPage;
    }

    public String getF7ListFormId() {
        return "bos_listf7";
    }
}
