/*
 * Blocks changes to an expense item's quota settings once quota or fee-standard records refer to
 * that item. validate compares each entity's new control mode and control method with the stored
 * row in er_expenseitemedit. For each change it counts rows in er_reimburseamount, er_dept_reimctl
 * or er_standard that point at the item. checkPersonAmt and checkDeptAmt take a collection the
 * method-change branch may already have loaded and return it, so each table is queried at most
 * once per entity.
 */
package kd.bd.assistant.plugin.er;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ExpenseItemLimitValidator extends AbstractValidator {
    // 额度控制方式、额度控制方法的字段标识，由 LimitExpenseItemEdit 传入
    private final String reimburseAmountCtlField;
    private final String reimburseAmountCtlMethodField;

    /**
     * The two field keys are used twice: to read the new values from the entity and as the select
     * list when querying the stored row.
     */
    ExpenseItemLimitValidator(String reimburseAmountCtlField, String reimburseAmountCtlMethodField) {
        this.reimburseAmountCtlField = reimburseAmountCtlField;
        this.reimburseAmountCtlMethodField = reimburseAmountCtlMethodField;
    }

    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            Long pkValue = (Long)dataEntity.getDataEntity().getPkValue();
            // An entity whose key is 0 has no stored row to compare against, so it gets no checks.
            if (pkValue != 0L) {
                String reimburseamountctl = dataEntity.getDataEntity().getString(this.reimburseAmountCtlField);
                String reimburseamountctlmethod = dataEntity.getDataEntity().getString(this.reimburseAmountCtlMethodField);
                QFilter[] idFilters = new QFilter[]{new QFilter("id", "=", pkValue)};
                // Reads the stored control method and control mode, so a change can be found by
                // comparing them with the values being saved.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_expenseitemedit", this.reimburseAmountCtlMethodField + "," + this.reimburseAmountCtlField, idFilters);
                // Checks run only when a stored row exists and its stored control mode is not "0";
                // an item stored with mode "0" can be changed freely.
                if (!Objects.isNull(dynamicObject) && !"0".equals(dynamicObject.getString(this.reimburseAmountCtlField))) {
                    QFilter[] expenseItemFilters = new QFilter[]{new QFilter("expenseitem", "=", pkValue)};
                    DynamicObjectCollection querySizeErreimburseamount = null;
                    DynamicObjectCollection querySizeErdeptreimctl = null;
                    // A changed control method checks both the personal and the department quota
                    // tables, whatever the mode is.
                    if (reimburseamountctlmethod != null && !reimburseamountctlmethod.equals(dynamicObject.getString(this.reimburseAmountCtlMethodField))) {
                        querySizeErreimburseamount = QueryServiceHelper.query("er_reimburseamount", "id", expenseItemFilters);
                        if (querySizeErreimburseamount.size() > 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_0", "bd-assistant-formplugin"));
                        }

                        querySizeErdeptreimctl = QueryServiceHelper.query("er_dept_reimctl", "id", expenseItemFilters);
                        if (querySizeErdeptreimctl.size() > 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_1", "bd-assistant-formplugin"));
                        }
                    }

                    // A changed mode switches on the new value. For example, stored "1" changed to
                    // "0" checks personal, department and fee-standard records. "3" skips the fee
                    // standard, and values other than "0" to "3" check nothing.
                    if (reimburseamountctl != null && !reimburseamountctl.equals(dynamicObject.getString(this.reimburseAmountCtlField))) {
                        switch(reimburseamountctl) {
                            case "0":
                                querySizeErreimburseamount = this.checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
                                querySizeErdeptreimctl = this.checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
                                this.checkFeeStand(dataEntity, expenseItemFilters);
                                break;
                            case "1":
                                querySizeErdeptreimctl = this.checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
                                this.checkFeeStand(dataEntity, expenseItemFilters);
                                break;
                            case "2":
                                querySizeErreimburseamount = this.checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
                                this.checkFeeStand(dataEntity, expenseItemFilters);
                                break;
                            case "3":
                                querySizeErreimburseamount = this.checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
                                querySizeErdeptreimctl = this.checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The fee-standard table is never cached because only the mode branch checks it, and each case
     * calls it at most once.
     */
    private void checkFeeStand(ExtendedDataEntity dataEntity, QFilter[] expenseItemFilters) {
        DynamicObjectCollection querySizeFeeStand = QueryServiceHelper.query("er_standard", "id", expenseItemFilters);
        if (querySizeFeeStand.size() > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“费用标准控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_2", "bd-assistant-formplugin"));
        }

    }

    /**
     * If the collection passed in is null, er_dept_reimctl is queried first. The collection is
     * returned so the caller can store it for later checks.
     */
    private DynamicObjectCollection checkDeptAmt(ExtendedDataEntity dataEntity, QFilter[] expenseItemFilters, DynamicObjectCollection querySizeErdeptreimctl) {
        querySizeErdeptreimctl = querySizeErdeptreimctl == null ? QueryServiceHelper.query("er_dept_reimctl", "id", expenseItemFilters) : querySizeErdeptreimctl;
        if (querySizeErdeptreimctl.size() > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_3", "bd-assistant-formplugin"));
        }

        return querySizeErdeptreimctl;
    }

    /**
     * Works like checkDeptAmt, using er_reimburseamount for personal quota records.
     */
    private DynamicObjectCollection checkPersonAmt(ExtendedDataEntity dataEntity, QFilter[] expenseItemFilters, DynamicObjectCollection querySizeErreimburseamount) {
        querySizeErreimburseamount = querySizeErreimburseamount == null ? QueryServiceHelper.query("er_reimburseamount", "id", expenseItemFilters) : querySizeErreimburseamount;
        if (querySizeErreimburseamount.size() > 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_4", "bd-assistant-formplugin"));
        }

        return querySizeErreimburseamount;
    }
}
