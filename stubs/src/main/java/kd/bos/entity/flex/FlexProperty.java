// Stand-in of the host platform API: a flex property and its display style, kept as JSON text {"displayProperty":"2"}.
package kd.bos.entity.flex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FlexProperty {

    /** What a flex value shows: its number, its name, or both. */
    public enum DisplayProperty {
        Number("1"), Name("2"), NumberAndName("3");

        private final String value;

        DisplayProperty(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The display property of that value; Name for an unknown one. */
        public static DisplayProperty forValue(String value) {
            for (DisplayProperty p : values()) {
                if (p.value.equals(value)) {
                    return p;
                }
            }
            return Name;
        }
    }

    public class DisplayStyle {

        private final JSONObject style;

        /** Reads the style text; a blank one is the default style (Name). */
        public DisplayStyle(String text) {
            style = StringUtils.isBlank(text) ? new JSONObject() : JSON.parseObject(text);
        }

        public DisplayProperty getDisplayProperty() {
            return DisplayProperty.forValue(style.getString("displayProperty"));
        }

        public void setDisplayProperty(DisplayProperty displayProperty) {
            style.put("displayProperty", displayProperty.getValue());
        }

        @Override
        public String toString() {
            return style.toJSONString();
        }
    }
}
