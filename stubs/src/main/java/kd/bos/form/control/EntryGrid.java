// Stand-in of the host platform API: grid of an entry: the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() { return selectRows; }

    public void selectRows(int... rows) { selectRows = rows; }

    public void clearEntryState() { selectRows = new int[0]; }

    public void setPageIndex(int pageIndex) {
    }
}
