// Stand-in of the host platform API: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult { Yes, No }
