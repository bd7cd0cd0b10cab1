// Stand-in of the host platform API: the type of a DynamicObject, a named list of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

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

    /** The base-data property whose id a name of the form {@code X_id} reads (case-insensitive), or null. */
    public BasedataProp findIdOwner(String name) {
        if (!name.toLowerCase().endsWith("_id")) return null;
        IDataEntityProperty p = findProperty(name.substring(0, name.length() - 3));
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
    }

    @Override
    public String toString() {
        return name;
    }
}
