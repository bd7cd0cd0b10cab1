// Stand-in of the host platform API: a row about to be imported into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeImportDataEventArgs extends EventObject {
    public BeforeImportDataEventArgs(Object source) { super(source); }
}
