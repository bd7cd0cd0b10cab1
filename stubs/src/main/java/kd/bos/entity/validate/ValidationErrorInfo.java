// Stand-in of the host platform API: one validation or operation error.
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String title, message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() { return pkValue; }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public String getTitle() { return title; }

    public String getMessage() { return message; }

    public ErrorLevel getLevel() { return level; }
}
