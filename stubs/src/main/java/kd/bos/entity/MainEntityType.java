// Stand-in of the host platform API: the main entity type of a form/base data/bill, built from metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private final String appId;

    public MainEntityType(String name, String table, String appId) {
        super(name, table, "fid", null, null);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /** The header's own fields (implicit id, entries excluded), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) if (isField(p)) m.put(p.getName(), p);
        return m;
    }

    private static boolean isField(IDataEntityProperty p) {
        return !"id".equals(p.getName()) && !"seq".equals(p.getName()) && (!(p instanceof EntryProp) || p instanceof MulBasedataProp);
    }

    /** Every field of the header, its entries and subentries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        collect(this, m);
        return m;
    }

    private static void collect(EntityType t, Map<String, IDataEntityProperty> m) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (isField(p)) m.putIfAbsent(p.getName(), p);
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), m);
        }
    }
}
