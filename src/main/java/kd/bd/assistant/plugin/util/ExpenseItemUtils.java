/*
 * Static helpers around expense items: recomputing each item's haverelorg flag from
 * bd_expitemreldept rows, opening a form from a form plugin with an optional callback and custom
 * parameters, and reading, deleting and inserting item-to-bill-type rows in er_expenseitembill.
 * Both showPage overloads build their parameter through createShowParameter. saveRelation inserts
 * without reading existing rows, so replacing an item's bill types takes
 * deleteRelation4ExpenseItem first.
 */
package kd.bd.assistant.plugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExpenseItemUtils {

	/**
	 * Sets haverelorg to whether any bd_expitemreldept row references the item, in batches of at
	 * most 3000 ids, each batch doing two loads and one update; 7000 ids run as batches of 3000,
	 * 3000 and 1000.
	 */
	public static void updateItemHaveRelOrg(List<Long> expItemIds) {
		// Null or empty input returns before any query.
		if (CollectionUtils.isEmpty(expItemIds)) {
			return;
		}
		// 如果费用项数组超过3000，则分批处理
		Lists.partition(new ArrayList<>(expItemIds), 3000).forEach(ids -> {
			QFilter qf = new QFilter("expenseitem", "in", ids);
			DynamicObject[] expItemRelDepts = BusinessDataServiceHelper.load("bd_expitemreldept",
					"id,expenseitem", new QFilter[] { qf });
			// 已关联组织的费用项目
			Set<Long> relExpItems = Arrays.stream(expItemRelDepts).map(e -> e.getLong("expenseitem_id"))
					.collect(Collectors.toSet());
			QFilter idsFilter = new QFilter("id", "in", ids);
			DynamicObject[] expItems = BusinessDataServiceHelper.load("er_expenseitemedit",
					"id,haverelorg", new QFilter[] { idsFilter });
			for (DynamicObject expItem : expItems) {
				// The flag is true only when at least one bd_expitemreldept row points to the
				// item, so items without relations are reset to false. Ids with no
				// er_expenseitemedit row are skipped.
				expItem.set("haverelorg", relExpItems.contains(expItem.getLong("id")));
			}
			// One update per batch writes every loaded item, changed or not.
			SaveServiceHelper.update(expItems);
		});
	}

	/**
	 * 打开页面
	 *
	 * @param params formId 表单, formName 标题, showType 打开方式, needCallBack 是否回调（回调标识为表单标识）;
	 *               formType 不影响动态表单的打开
	 */
	public static void showPage(Map<String, Object> params, AbstractFormPlugin plugin) {
		String formId = (String) params.get("formId");
		// Only Boolean.TRUE enables the callback, so a missing key or the string true gives none;
		// the callback's action id is the form id.
		CloseCallBack callBack = Boolean.TRUE.equals(params.get("needCallBack")) ? new CloseCallBack(plugin, formId) : null;
		FormShowParameter showParameter = createShowParameter(formId, (ShowType) params.get("showType"), callBack, null);
		// This overload sets a caption but passes no custom params.
		showParameter.setCaption((String) params.get("formName"));
		plugin.getView().showForm(showParameter);
	}

	/**
	 * 打开页面
	 */
	public static void showPage(String formId, ShowType showType, AbstractFormPlugin plugin, CloseCallBack callBack,
			Map<String, Object> customParams) {
		// No caption is set here; a null callBack or customParams is simply not applied.
		plugin.getView().showForm(createShowParameter(formId, showType, callBack, customParams));
	}

	private static FormShowParameter createShowParameter(String formId, ShowType showType, CloseCallBack callBack,
			Map<String, Object> customParams) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(showType);
		if (callBack != null) {
			showParameter.setCloseCallBack(callBack);
		}
		if (customParams != null) {
			showParameter.setCustomParams(customParams);
		}
		return showParameter;
	}

	/**
	 * 上级费用项目关联的单据类型id；没有上级时为空集合
	 */
	public static Set<Object> getParentExpenseItemType(Object pk) {
		// Reads only the parent column; a missing item or a parent of 0 gives an empty set.
		DynamicObject item = QueryServiceHelper.queryOne("er_expenseitemedit", "parent",
				new QFilter[] { new QFilter("id", "=", pk) });
		Set<Object> billTypes = new HashSet<>();
		if (item != null && item.getLong("parent") != 0L) {
			// Ids are added as Long, so duplicates across relation rows collapse.
			QueryServiceHelper.query("er_expenseitembill", "billtype",
					new QFilter[] { new QFilter("expenseitem", "=", item.getLong("parent")) })
					.forEach(relation -> billTypes.add(relation.getLong("billtype")));
		}
		return billTypes;
	}

	/**
	 * 删除费用项目与单据类型的关联
	 */
	public static void deleteRelation4ExpenseItem(Object[] itemPks) {
		// An empty array skips the delete call; a null array throws NullPointerException.
		if (itemPks.length > 0) {
			DeleteServiceHelper.delete("er_expenseitembill", new QFilter[] { new QFilter("expenseitem", "in", itemPks) });
		}
	}

	/**
	 * 保存每个费用项目与每个单据类型的关联
	 */
	public static void saveRelation(Object[] itemPks, Object[] billTypePks) {
		// Builds the cross product in a presized list: 2 items and 3 bill types give 6 new rows.
		List<DynamicObject> relations = new ArrayList<>(itemPks.length * billTypePks.length);
		for (Object itemPk : itemPks) {
			for (Object billTypePk : billTypePks) {
				DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("er_expenseitembill");
				relation.set("expenseitem", itemPk);
				relation.set("billtype", billTypePk);
				relations.add(relation);
			}
		}
		// An empty array on either side yields no rows and no save call.
		if (!relations.isEmpty()) {
			SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
		}
	}

}
