/*
 * Holds the key part of the update report: whether keys were injected in this run, and which
 * encryption modes are ready. The modes stay null until setEncryptionModes is called.
 */
package io.mpos.accessory.update;

import java.util.EnumSet;

public class EncryptionStatus {
    private boolean active;
    private EnumSet<EncryptionMode> encryptionModes;

    public void setEncryptionModes(EnumSet<EncryptionMode> encryptionModes) {
        this.encryptionModes = encryptionModes;
    }

    public enum EncryptionMode {
        SRED, PIN, GENERIC
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public EnumSet<EncryptionMode> getEncryptionModes() {
        return encryptionModes;
    }
}
