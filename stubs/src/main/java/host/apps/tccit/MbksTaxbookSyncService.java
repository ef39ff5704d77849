package host.apps.tccit;

import java.util.List;

/**
 * Other-app stand-in (tccit, corporate income tax): told when 2.0 declarations are audited (DeclareListSubmitOp) to
 * sync its tax books. The books live in that app; here the call is only traced by the dispatch.
 */
public class MbksTaxbookSyncService {
    public void syncData(List<Object> declareIds) {
    }
}
