// Stand-in of the host platform API: a text field (text, largetext, multilang).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String type, String column, String caption, Object defaultValue) {
        super(name, type, column, caption, defaultValue);
    }
}
