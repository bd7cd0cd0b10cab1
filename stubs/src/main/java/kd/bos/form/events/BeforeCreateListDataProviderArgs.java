// Stand-in of the host platform API: lets a plug-in replace the data provider of a list.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) { super(source); }

    public ListDataProvider getListDataProvider() { return listDataProvider; }

    public void setListDataProvider(ListDataProvider p) { this.listDataProvider = p; }
}
