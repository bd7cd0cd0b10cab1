// Stand-in of the host platform API: loads stored objects (whole records; a select list is checked against the metadata, not trimmed).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity); // a dynamic form may have no table
        return new DynamicObject(t != null ? t : Store.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType t = Store.checkFields(Store.type(entity), selectFields);
        if (orderBy == null) return Store.load(t, filters).toArray(new DynamicObject[0]);
        List<Object> ids = Store.query(entity, "id", filters, orderBy, -1).stream().map(DynamicObject::getPkValue).distinct().collect(java.util.stream.Collectors.toList());
        return Store.loadByIds(t, ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.loadByIds(Store.type(type.getName()), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadRef(entity, Store.toLong(pk));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> l = Store.load(Store.type(entity), filters);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        Store.checkFields(Store.type(entity), selectFields);
        return loadSingle(entity, filters);
    }

    /**
     * This stub reads the store on every call and keeps no cache, whereas the platform's
     * loadFromCache serves records from its cache, so a record changed in the store shows up at
     * once here.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Store.loadByIds(Store.type(entity), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(Store.load(Store.type(entity), filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Store.checkFields(Store.type(entity), selectFields);
        return loadFromCache(entity, filters);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> l) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : l) m.put(o.getPkValue(), o);
        return m;
    }
}
