package kd.bos.entity.property;

/** Host stand-in (Kingdee Cosmic platform): a currency field (refers to bd_currency). */
public class CurrencyProp extends BasedataProp {
    public CurrencyProp() {
        setBaseEntityId("bd_currency");
    }
}
