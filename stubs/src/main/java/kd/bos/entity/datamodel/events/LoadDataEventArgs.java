// Stand-in of the host platform API: a stored record being loaded into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) { super(source); }
}
