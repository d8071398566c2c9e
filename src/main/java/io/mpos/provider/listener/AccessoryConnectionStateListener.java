/*
 * Connection results come in success and failure pairs for connect, cancel-connect and disconnect.
 * A connect failure carries no Accessory, only the MposError, so the failure itself does not say
 * which accessory failed.
 */
package io.mpos.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;

/**
 * Results of connecting to and disconnecting from an accessory.
 */
public interface AccessoryConnectionStateListener extends MposListener {
    void onAccessoryConnectSuccess(Accessory accessory);

    void onAccessoryConnectFailure(MposError error);

    void onAccessoryCancelConnectSuccess(Accessory accessory);

    void onAccessoryCancelConnectFailure(Accessory accessory, MposError error);

    void onAccessoryDisconnectSuccess(Accessory accessory);

    void onAccessoryDisconnectFailure(Accessory accessory, MposError error);
}
