package kd.bos.metadata.domainmodel;

/** Host stand-in (Kingdee Cosmic platform): a metadata model kind by name (e.g. "DynamicFormModel"). */
public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean withExtension) {
        return new DomainModelType(name);
    }
}
