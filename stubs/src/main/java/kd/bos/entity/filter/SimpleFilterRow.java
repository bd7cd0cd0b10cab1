// Stand-in of the host platform API: one row of a filter condition: field, comparison, values, brackets and logic (a JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName, compareType, logic = "0", leftBracket = "", rightBracket = "";
    private List<FilterValue> value = new ArrayList<>(), baseDataIds = new ArrayList<>();

    public String getFieldName() { return fieldName; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public String getCompareType() { return compareType; }

    public void setCompareType(String compareType) { this.compareType = compareType; }

    public String getLogic() { return logic; }

    public void setLogic(String logic) { this.logic = logic; }

    public String getLeftBracket() { return leftBracket; }

    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }

    public String getRightBracket() { return rightBracket; }

    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }

    public List<FilterValue> getValue() { return value; }

    public void setValue(List<FilterValue> value) { this.value = value; }

    public List<FilterValue> getBaseDataIds() { return baseDataIds; }

    public void setBaseDataIds(List<FilterValue> baseDataIds) { this.baseDataIds = baseDataIds; }
}
