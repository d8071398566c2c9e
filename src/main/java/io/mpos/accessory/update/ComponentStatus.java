/*
 * Holds one component's part of the update report: its version, whether this run updated it, and
 * its items. The workflow fills these in step by step and sends them through UpdateStates.
 */
package io.mpos.accessory.update;

import io.mpos.shared.workflows.accessory.ConfigurationItem;

public class ComponentStatus {
    private String version;
    private boolean active;
    private ConfigurationItem[] items;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setItems(ConfigurationItem[] items) {
        this.items = items;
    }

    public boolean isActive() {
        return active;
    }

    public String getVersion() {
        return version;
    }

    public ConfigurationItem[] getItems() {
        return items;
    }
}
