// Stand-in of the host platform API: result of an API call (an import save).
package kd.bos.entity.api;

public class ApiResult {
    private final boolean success;
    private final Object data;

    public ApiResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean getSuccess() { return success; }

    public Object getData() { return data; }
}
