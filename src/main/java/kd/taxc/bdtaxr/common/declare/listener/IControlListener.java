/*
 * Contract for listeners on the outer declare page's controls: one method reacts to a field
 * change, using the handler to reopen inner content, and the other reports whether the control's
 * input is valid.
 */
package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;

/** 申报表外层页面控件的监听：值变更处理与输入校验 */
public interface IControlListener {

    /**
     * OrgListener returns early for other properties, so each implementation filters the changed
     * property itself.
     */
    void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model);

    /** 控件输入有效时为 true */
    boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model);
}
