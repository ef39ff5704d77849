package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/**
 * Host stand-in (Kingdee Cosmic platform): the cursor of a formula field, kept in the page cache. With no client to
 * move it, the cursor is where it was last set (at most the text's end), else at the end of the text.
 */
public class FormulaEditHelper {
    private static final String KEY = "cursorIndex_";

    public static int getCursorIndex(IFormView view, String clickedKey, String field) {
        Object value = view.getModel().getValue(field);
        int length = value == null ? 0 : value.toString().length();
        String saved = view.getPageCache().get(KEY + field);
        return saved == null ? length : Math.min(Integer.parseInt(saved), length);
    }

    public static void setCursorIndex(IFormView view, String field, int index) {
        view.getPageCache().put(KEY + field, String.valueOf(index));
    }
}
