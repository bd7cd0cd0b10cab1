/*
 * Tests that copying a material group opens a new form marked iscopy, with pk 0 and "+copy"
 * appended to number and name, e.g. 01 becomes 01+copy and Steel becomes Steel+copy.
 */
package kd.bd.assistant.plugin.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class MaterialCategoryGroupPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void copyAppendsCopyToNumberAndName() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_materialgroup");
        group.set("number", "01");
        group.set("name", "Steel");
        SaveServiceHelper.save(new DynamicObject[]{group});
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("bd_materialgroup");
        p.setPkId(group.getPkValue());
        FormView view = Host.open(p);

        // The copy opens as a new shown view, not in place of the source form.
        view.invokeOperation("copy");

        FormView copy = view.getShownViews().get(0);
        assertEquals(Boolean.TRUE, copy.getFormShowParameter().getCustomParam("iscopy"));
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertEquals("01+copy", copy.getModel().getValue("number"));
        assertEquals("Steel+copy", copy.getModel().getValue("name").toString());
    }
}
