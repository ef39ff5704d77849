package kd.bos.dataentity.metadata.clr;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): the type of a Java bean class; its properties are the bean's. */
public class DataEntityType extends DynamicObjectType {
    private final Class<?> beanType;

    public DataEntityType(Class<?> beanType) {
        super(beanType.getSimpleName());
        this.beanType = beanType;
        try {
            for (PropertyDescriptor d : Introspector.getBeanInfo(beanType, Object.class).getPropertyDescriptors()) {
                registerSimpleProperty(new DynamicProperty(d.getName(), d.getPropertyType()));
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Class<?> getBeanType() {
        return beanType;
    }
}
