// Stand-in of the host platform API: a column of a list: field, key, caption, order and visibility.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private String fieldName, listFieldKey;
    private LocaleString caption;
    private int visible = 11;

    public String getFieldName() { return fieldName; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    /**
     * Ignored here, as are setEntityName and setSeq, while the platform's column stores each.
     */
    public void setKey(String key) { }

    public String getListFieldKey() { return listFieldKey; }

    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }

    public void setEntityName(String entityName) { }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    public void setSeq(int seq) { }

    public int getVisible() { return visible; }

    public void setVisible(int visible) { this.visible = visible; }
}
