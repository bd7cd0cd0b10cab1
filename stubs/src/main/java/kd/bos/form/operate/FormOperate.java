// Stand-in of the host platform API: an operation run from a form or list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
