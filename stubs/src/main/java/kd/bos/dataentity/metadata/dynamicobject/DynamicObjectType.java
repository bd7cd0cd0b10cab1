// Stand-in of the host platform API: the type of a DynamicObject, a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (case-insensitive), or null. */
    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
    }

    @Override
    public String toString() {
        return name;
    }
}
