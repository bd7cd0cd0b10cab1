// Stand-in of the host platform API: the filter container of a list is being built.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    public FilterContainerInitArgs(Object source) { super(source); }
}
