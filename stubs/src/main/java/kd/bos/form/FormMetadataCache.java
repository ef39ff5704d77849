package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): form configurations by form id. */
public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return formId == null ? null : new FormConfig(formId, false);
    }

    public static FormConfig getListFormConfig(String entityId) {
        return entityId == null ? null : new FormConfig(entityId, true);
    }
}
