// Stand-in of the host platform API: a control of a form, found by key; keeps the plug-ins listening to its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public void setView(IFormView view) { this.view = view; }

    /** Listeners of this control (click, item click, F7, tree, list columns), in order of adding. */
    public List<Object> getListeners() { return listeners; }

    public void addListener(Object l) {
        if (!listeners.contains(l)) listeners.add(l);
    }
}
