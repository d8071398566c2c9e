package io.mpos.backend.http;

import io.mpos.errors.MposError;

/**
 * Result of one backend request: the parsed response of type T, or the error it failed with.
 */
public interface AccessoryServiceCallback<T> {

    void onFailure(BaseHttpClient client, MposError error);

    void onSuccess(BaseHttpClient client, T response);
}
