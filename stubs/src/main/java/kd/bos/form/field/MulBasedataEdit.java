// Stand-in of the host platform API: multi-select base-data field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
