/*
 * Edits the permission list of one project status. A new record is prefilled from the status whose
 * pk arrives as statusPkValue, copying its number, name and project kind. When opened in VIEW
 * status, the new, delete, save and disable toolbar items are hidden. The entityobject picker
 * excludes objects already chosen in entryentity, so the same object cannot be picked twice from
 * the picker.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectStatusPermEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit entityObject = this.getControl("entityobject");
        // The listener is registered only when the entityobject control is present on the form.
        if (entityObject != null) {
            entityObject.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // ProjectStatusListPlugin passes this pk when a user with edit permission opens a status
        // that has no permission record yet.
        Object projectStatus = this.getView().getFormShowParameter().getCustomParam("statusPkValue");
        this.getModel().setValue("projectstatus", projectStatus);
        // Reads the status record by pk to copy its number, name and project kind, so the
        // permission record carries the same identity as its status.
        DynamicObject bdProjectStatus = BusinessDataServiceHelper.loadSingle(projectStatus, "bd_projectstatus");
        this.getModel().setValue("number", bdProjectStatus.getString("number"));
        this.getModel().setValue("name", bdProjectStatus.getString("name"));
        this.getModel().setValue("projectkind", bdProjectStatus.get("projectkind"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // VIEW status is set by the list when the user lacks the edit permission item; hiding
        // these four items removes the toolbar actions that change data.
        if (OperationStatus.VIEW.equals(status)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_delete", "bar_save", "bar_disable"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if ("entityobject".equals(propName)){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Collects the pk of the chosen entityobject in every entry row, skipping rows where
            // none is chosen. Example: rows holding objects 11 and 12 plus one empty row give {11,
            // 12}, so the picker hides those two.
            Set<Object> objectPkSet = entryEntity.stream()
                    .filter(dyn -> dyn.getDynamicObject("entityobject") != null)
                    .map(dyn -> dyn.getDynamicObject("entityobject").getPkValue())
                    .collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "not in", objectPkSet);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
