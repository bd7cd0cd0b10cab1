/*
 * Adds a custom query filter to the invoice type list every time the list sets its filter.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 发票类型界面列表插件
 */
public class InvoiceTypeListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
		List<QFilter> filter = new ArrayList<>();

		// The number is compared with the string "0", so only that exact code is hidden.
		QFilter filterNull = new QFilter("number", "!=", "0");
		//排除编码为0的发票类型
		filter.add(filterNull);
		e.setCustomQFilters(filter);
    }
}
