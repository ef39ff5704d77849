package kd.bos.metadata.domainmodel;

/** Host stand-in (Kingdee Cosmic platform): binds metadata types of a model kind for serialization. */
public class DomainModelBinder {
    private final DomainModelType domainModelType;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType domainModelType) {
        this.domainModelType = domainModelType;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
