package io.mpos.accessories.components.interaction;

import io.mpos.errors.MposError;

/**
 * Result of an interaction on the accessory.
 */
public interface GenericInteractionComponentListener {
    /**
     * success carries no value, so the result of a number prompt is not returned here.
     */
    void success();

    void failure(MposError error);
}
