// Stand-in of the host platform API: the data model of a form view; edits outside beginInit/endInit report the change.
package kd.bos.entity.datamodel;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changed;
    private int init;

    protected AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changed) {
        this.dataEntity = dataEntity;
        this.changed = changed;
    }

    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    public DynamicObject getDataEntity() { return dataEntity; }

    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    private IDataEntityProperty prop(String key) {
        return ((MainEntityType) dataEntity.getDataEntityType()).getAllFields().get(key);
    }

    /** The record holding the field: the header, or row rowIndex of the field's entry. */
    private DynamicObject target(String key, int rowIndex) {
        IDataEntityProperty p = prop(key);
        if (p == null || p.getParent() == dataEntity.getDataEntityType()) return dataEntity;
        return getEntryEntity(p.getParent().getName()).get(rowIndex);
    }

    /**
     * For a field of an entry this stub always reads row 0, whereas the host platform reads the
     * entry's current focused row.
     */
    public Object getValue(String key) { return getValue(key, 0); }

    public Object getValue(String key, int rowIndex) { return target(key, rowIndex).get(key); }

    /**
     * For a field of an entry this stub always writes row 0, whereas the host platform writes the
     * entry's current focused row.
     */
    public void setValue(String key, Object value) { setValue(key, value, 0); }

    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject t = target(key, rowIndex);
        Object old = t.get(key);
        IDataEntityProperty p = prop(key);
        if (p instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection c = t.getDynamicObjectCollection(key);
            c.clear();
            Collection<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
            if (ids != null) ids.forEach(id -> c.addNew().set("fbasedataid", id));
        } else t.set(key, value);
        if (init == 0) changed.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, t, old, t.get(key))}));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) { return dataEntity.getDynamicObjectCollection(entryKey); }

    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        values.getRows().forEach(row -> {
            DynamicObject r = getEntryEntity(entryKey).addNew();
            row.forEach(r::set);
        });
    }

    public void deleteEntryData(String entryKey) { getEntryEntity(entryKey).clear(); }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) rows.remove(sorted[i]);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).getDataEntityType().findProperty("seq") != null) rows.get(i).set("seq", i + 1);
    }

    public void beginInit() { init++; }

    public void endInit() { init--; }
}
