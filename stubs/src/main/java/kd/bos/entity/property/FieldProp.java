// Stand-in of the host platform API: a field of an entity, with its metadata type, column and default.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String alias;
    private final LocaleString displayName;
    private final Object defaultValue;
    private DynamicObjectType parent;

    /** type: the metadata field type (text, integer, boolean, basedata, entry, ...; "any" keeps values as given). */
    public FieldProp(String name, String type, String column, String caption, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.alias = column;
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The metadata field type. */
    public String getType() {
        return type;
    }

    /** The table column (null for entries and fields kept in other tables). */
    public String getAlias() {
        return alias;
    }

    /** A fresh value for a new object: the metadata default, else "" / 0 / false / null. */
    public Object getDefaultValue() {
        if (defaultValue != null) return convert(defaultValue, null);
        switch (type) {
            case "text": case "largetext": case "combo": case "mulcombo": return "";
            case "multilang": return new LocaleString();
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** The value as stored in a DynamicObject for a value given by a caller. */
    public Object convert(Object v, Object old) {
        switch (type) {
            case "text": case "largetext": case "combo": case "mulcombo": return v == null ? "" : v.toString();
            case "multilang": {
                LocaleString ls = new LocaleString();
                if (v instanceof LocaleString) ls.putAll((LocaleString) v);
                else {
                    if (old instanceof LocaleString) ls.putAll((LocaleString) old);
                    ls.setLocaleValue(v == null ? "" : v.toString());
                }
                return ls;
            }
            case "integer": return (int) Store.toLong(v);
            case "long": return Store.toLong(v);
            case "decimal": return v == null ? BigDecimal.ZERO : Store.toDecimal(v);
            case "boolean": return Store.toBool(v);
            case "date": case "datetime": return Store.toDate(v);
            default: return v;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
