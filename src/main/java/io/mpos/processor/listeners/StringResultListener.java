/*
 * Callback giving a string result on success, or an identifier with an error.
 */
package io.mpos.processor.listeners;

import io.mpos.errors.MposError;

public interface StringResultListener {

    void success (String result);

    void failure(String identifier, MposError error);
}
