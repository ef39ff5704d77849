package kd.bos.mvc.form;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import host.FormView;

/** Host stand-in (Kingdee Cosmic platform): the form controller of a view. */
public class FormController implements IFormController {
    private final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    /** Each posted map's values are set on the model; other posted parts (client state) are ignored. */
    @Override
    public void postData(List<Map<String, Object>> postData) {
        for (Object part : postData) {
            if (part instanceof Map) {
                ((Map<?, ?>) part).forEach((k, v) -> view.getModel().setValue(String.valueOf(k), v));
            }
        }
    }

    @Override
    public void registerListener() {
        view.fire(p -> p.registerListener(new EventObject(view)));
    }
}
