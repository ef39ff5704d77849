package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in (Kingdee Cosmic platform): a page of a tab container. */
public class TabPage extends Container {
    public void setText(LocaleString text) {
        record("text", text == null ? null : text.getLocaleValue());
    }
}
