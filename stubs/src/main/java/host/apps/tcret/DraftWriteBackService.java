package host.apps.tcret;

import java.util.List;

/**
 * Other-app stand-in (tcret, property and behaviour taxes): told after a ccxws declaration is rectified, to write
 * the declaration's fields back to that app's reports. Those reports live in that app; here the call is only traced
 * by the dispatch.
 */
public class DraftWriteBackService {
    public void writeBackDeclareReportByField(List<Object> declareIds) {
    }
}
