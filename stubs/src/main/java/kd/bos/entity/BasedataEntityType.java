package kd.bos.entity;

/** Host stand-in (Kingdee Cosmic platform): the type of a base-data entity (records with number and name). */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
