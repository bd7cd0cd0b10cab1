// Stand-in of the host platform API: the properties of a type, also found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
}
