package kd.bos.lang;

import kd.bos.context.RequestContext;

/** Host stand-in (Kingdee Cosmic platform): the user's language. */
public enum Lang {
    zh_CN, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
