package kd.bos.entity.property;

/** Host stand-in (Kingdee Cosmic platform): the main organisation field (refers to bos_org). */
public class MainOrgProp extends BasedataProp {
    public MainOrgProp() {
        setBaseEntityId("bos_org");
    }
}
