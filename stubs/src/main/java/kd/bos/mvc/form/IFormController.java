package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

/** Host stand-in (Kingdee Cosmic platform): the server side of a form that client requests go to. */
public interface IFormController {
    /** Takes the field values the client posts (maps of field -> value) into the model. */
    void postData(List<Map<String, Object>> postData);

    /** Lets the plug-ins register their listeners again. */
    void registerListener();
}
