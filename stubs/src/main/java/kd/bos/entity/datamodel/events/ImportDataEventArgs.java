// Stand-in of the host platform API: a row imported into a form: its source data; may be cancelled with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private final Object sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object sourceData) { this.sourceData = sourceData; }

    public Object getSourceData() { return sourceData; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public void setCancelMessages(int rowIndex, int subRowIndex, List<String> messages) { cancelMessages.addAll(messages); }

    public List<String> getCancelMessages() { return cancelMessages; }
}
