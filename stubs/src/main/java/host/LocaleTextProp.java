package host;

import kd.bos.entity.property.TextProp;

/**
 * Host stand-in (Kingdee Cosmic platform): a multi-language text field; its values are OrmLocaleValue, and a text set
 * on it is the text of the current (default) language.
 */
public class LocaleTextProp extends TextProp {
}
