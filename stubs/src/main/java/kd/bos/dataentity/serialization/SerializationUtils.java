// Stand-in of the host platform API: JSON (fastjson) and Base64 Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * toJsonString flattens DynamicObjects into ordered property maps before fastjson writes them,
 * giving each base-data field as its id and recursing into entries and arrays. The Base64 pair
 * uses Java serialization, wraps failures in IllegalArgumentException and maps null text to null.
 */
public class SerializationUtils {
    /** JSON text; DynamicObjects are written as their property values (references as ids). */
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o));
    }

    private static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties())
                m.put(p.getName(), p instanceof BasedataProp ? d.get(p.getName() + "_id") : plain(d.get(p.getName())));
            return m;
        }
        if (o instanceof DynamicObject[] || o instanceof DynamicObjectCollection) {
            List<Object> l = new ArrayList<>();
            for (Object x : o instanceof DynamicObject[] ? List.of((DynamicObject[]) o) : (List<?>) o) l.add(plain(x));
            return l;
        }
        return o;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object o) {
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bo)) {
            out.writeObject(o);
            out.flush();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (Exception e) {
            throw new IllegalArgumentException("not serializable: " + o, e);
        }
    }

    public static Object deSerializeFromBase64(String s) {
        if (s == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad serialized value", e);
        }
    }
}
