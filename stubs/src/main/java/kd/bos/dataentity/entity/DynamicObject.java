// Stand-in of the host platform API: a data record; case-insensitive names, dotted paths, X_id, typed getters.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

/**
 * Keeps each property's value in one map under its lower-cased name, with entries starting as
 * empty collections and fields at their default. A base-data field holds a bare id until get loads
 * its record through Store.loadRef and caches it in place. The X_id and X.id forms read the id
 * without loading, and any other dotted path recurses into the referenced record. Unknown names
 * throw IllegalArgumentException.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = null;
            if (p instanceof EntryProp) v = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            else if (p instanceof FieldProp) v = ((FieldProp) p).getDefaultValue();
            values.put(p.getName().toLowerCase(), v);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type.findProperty("id") == null ? null : values.get("id");
    }

    public Object get(String name) {
        String k = name.toLowerCase();
        IDataEntityProperty p = type.findProperty(k);
        if (p != null) return p instanceof BasedataProp ? ref((BasedataProp) p, k) : values.get(k);
        if (type.findIdOwner(k) != null) return Store.toLong(values.get(k.substring(0, k.length() - 3)));
        int dot = k.indexOf('.');
        if (dot > 0 && type.findProperty(k.substring(0, dot)) != null) {
            Object raw = values.get(k.substring(0, dot));
            if ("id".equals(k.substring(dot + 1)) && type.findProperty(k.substring(0, dot)) instanceof BasedataProp && !(raw instanceof DynamicObject)) {
                long id = Store.toLong(raw); // a reference's id is known without loading the record
                return id == 0 ? null : id;
            }
            Object head = get(k.substring(0, dot));
            if (head == null) return null;
            if (head instanceof DynamicObject) return ((DynamicObject) head).get(k.substring(dot + 1));
        }
        throw new IllegalArgumentException("no property " + name + " in " + type.getName());
    }

    private Object ref(BasedataProp p, String k) {
        Object v = values.get(k);
        if (v == null || v instanceof DynamicObject) return v;
        long id = Store.toLong(v);
        if (id == 0) return null;
        DynamicObject o = Store.loadRef(p.getBaseEntityId(), id);
        if (o != null) values.put(k, o);
        return o;
    }

    public void set(String name, Object value) {
        String k = name.toLowerCase();
        IDataEntityProperty p = type.findProperty(k);
        if (p == null && type.findIdOwner(k) != null) {
            values.put(k.substring(0, k.length() - 3), Store.toLong(value));
            return;
        }
        if (p == null) throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        if (p instanceof BasedataProp) values.put(k, value instanceof DynamicObject ? value : Store.toLong(value));
        else if (p instanceof EntryProp) {
            DynamicObjectCollection c = (DynamicObjectCollection) values.get(k);
            if (value == c) return;
            c.clear();
            if (value != null) for (Object r : (java.util.Collection<?>) value) c.add((DynamicObject) r);
        } else values.put(k, p instanceof FieldProp ? ((FieldProp) p).convert(value, values.get(k)) : value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return Store.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Store.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Store.toBool(get(name));
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
