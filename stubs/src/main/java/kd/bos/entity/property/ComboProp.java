// Stand-in of the host platform API: a combo (or multi-select combo) field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String type, String column, String caption, Object defaultValue) {
        super(name, type, column, caption, defaultValue);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
