// Stand-in of the host platform API: result of an API call (an import save).
package kd.bos.entity.api;

public class ApiResult {
    public ApiResult(boolean success, Object data) {
    }
}
