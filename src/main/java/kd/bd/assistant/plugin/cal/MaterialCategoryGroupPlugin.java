/*
 * Hooks the base-data copy event and appends "+copy" to the copied number and name in the model;
 * the suffix is added to whatever getValue returns, so a null value becomes the text "null+copy".
 */
package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

/**
 * @ClassName MaterialCategoryGroupPlugin
 * @Description 复制数据后，在编号字段和名称字段后面添加"+copy"，便于区分复制出的数据。
 */
public class MaterialCategoryGroupPlugin  extends AbstractBasePlugIn {
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("number", this.getModel().getValue("number") + "+copy");
        this.getModel().setValue("name", this.getModel().getValue("name") + "+copy");
    }
}
