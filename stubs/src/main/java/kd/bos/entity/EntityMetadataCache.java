// Stand-in of the host platform API: entity types built from the metadata files (kd.bos.stub.Meta).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.Meta;

/**
 * Builds an entity type from the JSON metadata Meta.get returns and caches it by id; a form id
 * redirects to its entity, and metadata with neither fields nor table gives null. Entries,
 * subentries and mulbasedata fields become child types filled recursively. Every type gets an id
 * field, and each child except an fpkid-keyed one also gets a seq field.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The entity type of an entity id (a form id resolves to the entity it edits); null when there is none. */
    public static MainEntityType getDataEntityType(String id) {
        JSONObject m = Meta.get(id);
        if (m == null) return null;
        String entity = m.getString("entity");
        if (entity != null && !entity.equals(id)) return getDataEntityType(entity);
        if (m.getJSONObject("fields") == null && m.getString("table") == null) return null;
        return CACHE.computeIfAbsent(id, k -> build(k, m));
    }

    private static MainEntityType build(String id, JSONObject m) {
        MainEntityType t = new MainEntityType(id, m.getString("table"), m.getString("app"));
        fill(t, m.getJSONObject("fields"));
        return t;
    }

    private static void fill(EntityType t, JSONObject fields) {
        t.addProperty(new FieldProp("id", "long", t.getPkColumn(), "id", null));
        if (t.getParentType() != null && !"fpkid".equals(t.getPkColumn())) t.addProperty(new FieldProp("seq", "integer", "fseq", "seq", null));
        if (fields == null) return;
        for (String name : fields.keySet()) {
            JSONObject f = fields.getJSONObject(name);
            String type = f.getString("type"), caption = f.getString("caption");
            String column = f.getString("column") != null ? f.getString("column") : "f" + name.toLowerCase();
            Object def = f.get("default");
            switch (type) {
                case "text": case "largetext": case "multilang":
                    t.addProperty(new TextProp(name, type, column, caption, def));
                    break;
                case "combo": case "mulcombo": {
                    ComboProp p = new ComboProp(name, type, column, caption, def);
                    JSONObject items = f.getJSONObject("items");
                    if (items != null) items.forEach((k, v) -> p.getComboItems().add(new ValueMapItem(k, new LocaleString(String.valueOf(v)))));
                    t.addProperty(p);
                    break;
                }
                case "basedata":
                    t.addProperty(new BasedataProp(name, column, caption, f.getString("ref")));
                    break;
                case "mulbasedata": {
                    EntityType item = new EntityType(name, t.getAlias() == null ? null : t.getAlias() + "_" + name, "fpkid", t.getPkColumn(), t);
                    fill(item, null);
                    item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", caption, f.getString("ref")));
                    t.addProperty(new MulBasedataProp(name, caption, item, f.getString("ref")));
                    break;
                }
                case "entry": case "subentry": {
                    EntityType item = new EntityType(name, f.getString("table"), "entry".equals(type) ? "fentryid" : "fdetailid", t.getPkColumn(), t);
                    fill(item, f.getJSONObject("fields"));
                    t.addProperty(new EntryProp(name, type, caption, item));
                    break;
                }
                default:
                    t.addProperty(new FieldProp(name, type, column, caption, def));
            }
        }
    }
}
