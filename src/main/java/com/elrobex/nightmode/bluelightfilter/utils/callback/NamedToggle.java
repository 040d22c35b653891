/*
 * Holds a name fixed at construction together with an on/off flag that starts disabled.
 */
package com.elrobex.nightmode.bluelightfilter.utils.callback;

public class NamedToggle {
    private boolean enabled = false;
    private String name;

    public NamedToggle(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return this.name;
    }
}
