/*
 * Collects the optional idle text and locale for an audio-jack accessory and builds
 * AccessoryParameters with connection type AUDIO_JACK, using the family supplied by
 * AccessoryParameters.Builder.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class AudioJackBuilder {
    String[] idleText;
    Locale locale;
    AccessoryFamily accessoryFamily;

    private AudioJackBuilder() {
    }

    AudioJackBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    /**
     * Only the family is required: a null family throws IllegalArgumentException, while idle text
     * and locale may stay null. Each call creates a new instance from the current field values.
     */
    public AccessoryParameters build() {
        if (this.accessoryFamily != null) {
            return new AccessoryParameters(this);
        }
        throw new IllegalArgumentException("Accessory Family cannot be null");
    }

    public AudioJackBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public AudioJackBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }
}
