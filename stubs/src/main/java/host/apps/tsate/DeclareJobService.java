package host.apps.tsate;

import java.util.Map;

/**
 * Other-app stand-in (tsate, e-declaration with the tax bureau): takes a declare/pay job (the call is traced by the
 * dispatch) and gives the job's message id as its ticket.
 */
public class DeclareJobService {
    public Object submitJob(Map<String, Object> params) {
        return params.get("messageId");
    }
}
