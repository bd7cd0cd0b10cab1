// Stand-in of the host platform API: a read-once result set of Rows, iterable and closeable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int pos;

    public DataSet(List<DynamicObject> rows) {
        for (DynamicObject o : rows) this.rows.add(new Row(o));
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(pos, rows.size()).iterator();
    }

    @Override
    public void close() {
    }
}
