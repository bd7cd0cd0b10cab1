/*
 * Narrows a list of bank records to those marked as downloaded from the cloud whose cloud province
 * or city text differs from the local column, and reloads the list after a successful confirm
 * operation. setFilter runs its own query for the matching ids first, then hands the list only an
 * id-in condition.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 只显示从云端下载、且省份或城市与本地不一致的行名行号。
 */
public class BeBankExceptionListPlugin extends AbstractListPlugin {

	/**
	 * Entity queried in setFilter to find the mismatching ids.
	 */
	private static final String ENTITY_BEBANK = "bd_bebank";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// 点击“确认”按钮，刷新列表数据
		if (StringUtils.equals(opKey, "confirm") && result.isSuccess()) {
			((ListView) this.getView()).refresh();
		}

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("isfromcloud", "=", "1");
		// sqlExpress compares two columns in SQL rather than a column with a literal, so a row
		// matches when either pair differs.
		qFilters[1] = QFilter.sqlExpress("provincecloud", "<>", "fprovincetxt")
				.or(QFilter.sqlExpress("citycloud", "<>", "fcitytxt"));
		DynamicObjectCollection beBankErr = QueryServiceHelper.query(ENTITY_BEBANK, "id", qFilters);
		List<Object> idList = beBankErr.stream().map(o -> o.get("id")).collect(Collectors.toList());
		// The outer list receives only ids, so other filters already on the event still apply on
		// top of this set.
		e.getQFilters().add(new QFilter("id", "in", idList));
	}
}
