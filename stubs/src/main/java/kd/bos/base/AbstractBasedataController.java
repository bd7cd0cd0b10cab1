// Stand-in of the host platform API: base-data controller: adds the core filters of an entity's F7 lists.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    }
}
