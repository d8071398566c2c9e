/*
 * Holds one set of processing settings: permission, fallback permission, attempt count and CVM
 * type. ProcessingOptionsContainer stores it at default, source or scheme-and-source level. It
 * also declares the feature and accessory-behaviour enums that the container collects.
 */
package io.mpos.internal.options;

public final class ProcessingOptions {

    protected Permission permission;
    protected Permission fallbackPermission;
    protected int maxAttempts;
    protected CvmType cvm;

    /**
     * A fresh instance allows everything, has maxAttempts 0 and CVM DEFAULT. With it,
     * ProcessingOptionsContainer.isSourceAllowed and usesDefaultCvm both return true.
     */
    public ProcessingOptions() {
        permission = Permission.ALLOWED;
        fallbackPermission = Permission.ALLOWED;
        maxAttempts = 0;
        cvm = CvmType.DEFAULT;
    }

    public enum Permission {
        ALLOWED, BLOCKED
    }

    public enum CvmType {
        /**
         * usesDefaultCvm checks only for DEFAULT, so any other value, NONE included, counts as
         * non-default.
         */
        NONE, SIGNATURE, PIN, DEFAULT
    }

    public enum Feature {
        TIPPING, READ_LOYALTY_CARD
    }

    public enum AccessoryBehavior {
        NFC_ENABLE_REQUIRES_INTERACTION, NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD
    }


    public Permission getPermission() {
        return permission;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setCvm(CvmType cvm) {
        this.cvm = cvm;
    }

    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    public CvmType getCvm() {
        return cvm;
    }

    public void setFallbackPermission(Permission fallbackPermission) {
        this.fallbackPermission = fallbackPermission;
    }
}
