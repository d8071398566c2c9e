/*
 * Collects idle text and locale for a mock accessory and builds AccessoryParameters whose family
 * is always MOCK and whose connection type is UNKNOWN.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class MockBuilder {
    String[] idleText;
    Locale locale;
    AccessoryFamily accessoryFamily;

    private MockBuilder() {
    }

    MockBuilder(AccessoryFamily accessoryFamily) {
        // The argument is ignored, so a builder made by AccessoryParameters.Builder.mocked() has a
        // non-null family and its build() does not throw.
        this.accessoryFamily = AccessoryFamily.MOCK;
    }

    public AccessoryParameters build() {
        if (this.accessoryFamily != null) {
            return new AccessoryParameters(this);
        }
        throw new IllegalArgumentException("Accessory Family cannot be null");
    }

    public MockBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public MockBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
}
