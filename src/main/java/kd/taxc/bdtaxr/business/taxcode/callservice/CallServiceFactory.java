/*
 * Maps a tax-code row type string to one of a fixed set of call-service instances held in an enum.
 * Lookup walks the constants in declaration order and compares each stored type exactly, so case
 * matters. Any unmatched value, including null, falls back to DEFAULT. Each constant builds its
 * service once, and every caller shares that instance.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

public class CallServiceFactory {

    public static   AbstractCallService getCallService(String taxCodeRowType){
        CallServiceEnum[] values = CallServiceEnum.values();
        for(CallServiceEnum value : values){
            // Calling equals on the stored type keeps a null argument safe: it never matches and
            // so reaches the DEFAULT return.
            if(value.type.equals(taxCodeRowType)){
                return value.getCallService();
            }
        }
        return CallServiceEnum.DEFAULT.getCallService();
    }

    public enum CallServiceEnum{
        DEFAULT("default",new DefaultCallService()),
        CACHE_CALL("cache_call",new CacheCallService()),
        ADDITIONALTAX("additionaltax",new AdditionalTaxCallService()),
        ADDITIONALTAX_NOTRELIEFRATE("additionaltax_notreliefrate",new AdditionalTaxNotReliefRateCallService()),
        TAXRATE_RELIEFRATE("taxrate_reliefrate",new TaxRateReliefRateCallService()),
        TAXRATE_NOTRELIEFRATE("taxrate_notreliefrate",new TaxRateNotReliefRateCallService()),
        ;
        private String type;
        private AbstractCallService callService;

        CallServiceEnum(String type, AbstractCallService callService) {
            this.type = type;
            this.callService = callService;
        }

        public String getType() {
            return type;
        }

        /**
         * The enum is shared state, so changing a type here changes what getCallService matches
         * for every later caller.
         */
        public void setType(String type) {
            this.type = type;
        }

        public AbstractCallService getCallService() {
            return callService;
        }
    }
}
