package kd.bd.assistant.plugin.er.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExpenseItemUtil {

	public static void updateItemHaveRelOrg(List<Long> expItemIds) {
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
			SaveServiceHelper.update(expItems);
		});
	}

}
