// Stand-in of the host platform API: a donothing-type operation (only its plug-ins act).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
