package host.apps.tcvat;

import java.util.List;

/**
 * Other-app stand-in (tcvat, VAT refunds): told after declarations are saved or audited. The refund applications
 * live in that app; here the call is only traced by the dispatch.
 */
public class TaxRefundService {
    public Object createTaxRefund(List<Object> declareIds, String operateKey) {
        return null;
    }
}
