/*
 * Registers itself as the F7 listener on the nextstatus multi-basedata field. Before that picker
 * opens, it sets the custom parameter open_from_status on the list show parameter.
 * ProjectStatusListPlugin.setFilter checks for that parameter and skips its project-kind filtering
 * when it is present.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * 项目状态表单插件
 *
 */
public class ProjectStatusEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        MulBasedataEdit nextStatus = this.getControl("nextstatus");
        nextStatus.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        if ("nextstatus".equals(key)) {
            //置一个标识，供下游的状态列表过滤
            param.setCustomParam("open_from_status", true);
        }
    }
}
