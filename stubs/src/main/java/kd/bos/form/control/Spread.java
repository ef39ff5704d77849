package kd.bos.form.control;

import java.util.Map;

import host.FormView;

/**
 * Host stand-in (Kingdee Cosmic platform): a spreadsheet control, whose sheet lives on the client. Asked for its
 * json, the client answers by calling the plug-in method that "invokemethod" names with the sheet the server side
 * last gave it (the module's SpreadDataModel keeps that in the page cache as "&lt;key&gt;_json").
 */
public class Spread extends Control {
    public void getSpreadJson(Map<String, String> params) {
        ((FormView) getView()).invokeMethod(params.get("invokemethod"), getView().getPageCache().get(getKey() + "_json"));
    }
}
