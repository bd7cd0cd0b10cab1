// Stand-in of the host platform API: listener called before the F7 list of a base-data field opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
