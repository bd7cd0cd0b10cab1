// Stand-in of the host platform API: example run: seeds material groups, opens one in its form and copies it.
package kd.bos.stub;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Example {
    public static void main(String[] args) {
        Host.reset();
        DynamicObject[] groups = new DynamicObject[2];
        String[][] rows = {{"01", "Steel"}, {"02", "Copper"}};
        for (int i = 0; i < rows.length; i++) {
            groups[i] = BusinessDataServiceHelper.newDynamicObject("bd_materialgroup");
            groups[i].set("number", rows[i][0]);
            groups[i].set("name", rows[i][1]);
        }
        SaveServiceHelper.save(groups);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("bd_materialgroup");
        p.setPkId(groups[0].getPkValue());
        FormView view = Host.open(p);
        System.out.println("opened:  " + view.getModel().getValue("number") + " " + view.getModel().getValue("name"));
        view.invokeOperation("copy");
        FormView copy = view.getShownViews().get(0);
        System.out.println("copy:    " + copy.getModel().getValue("number") + " " + copy.getModel().getValue("name")
                + " (pk " + copy.getModel().getDataEntity().getPkValue() + ", by " + copy.getPlugins().get(0).getClass().getSimpleName() + ")");
    }
}
