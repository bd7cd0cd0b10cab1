// Stand-in of the host platform API: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getFieldName();

    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);
}
