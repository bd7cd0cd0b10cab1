// Stand-in of the host platform API: text field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
