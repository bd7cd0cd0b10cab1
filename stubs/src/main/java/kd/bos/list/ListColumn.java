// Stand-in of the host platform API: a column of a list: field, key, caption, order and visibility.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String fieldName, key, listFieldKey, entityName;
    private LocaleString caption;
    private int seq, visible = 11;

    public String getFieldName() { return fieldName; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getListFieldKey() { return listFieldKey; }

    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }

    public String getEntityName() { return entityName; }

    public void setEntityName(String entityName) { this.entityName = entityName; }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    public int getSeq() { return seq; }

    public void setSeq(int seq) { this.seq = seq; }

    public int getVisible() { return visible; }

    public void setVisible(int visible) { this.visible = visible; }
}
