// Stand-in of the host platform API: a business-rule exception whose message is shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("BizException", message));
    }
}
