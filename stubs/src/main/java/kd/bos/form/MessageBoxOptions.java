// Stand-in of the host platform API: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions { OK, YesNo }
