/*
 * Base for accessories that receive bytes from a CommunicationModule, buffer them and hand them to
 * a subclass for parsing. Each incoming chunk passes through onIncomingData, which logs a hex
 * preview, appends it to a shared receive buffer and then calls handleQueuedData; the subclass
 * empties that buffer with getCurrentQueuedData. Outgoing bytes go through sendData to the same
 * module, which also reports connection state and type. Every state other than CONNECTED is
 * reported to the provider given by setProvider and posted on the event bus, so setProvider must
 * run before the first such change.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.specs.helper.ByteHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Abstract implementation of Accessory
 * generalizing the incoming data handling with {@link #onIncomingData(byte[])} method
 */
public abstract class AbstractAccessory implements Accessory, CommunicationDelegate {

    /**
     * Info-level logs show at most this many leading bytes of a chunk; any chunk of 7 or more
     * bytes also gets a "..." suffix with its full length.
     */
    static final int BYTES_TO_LOG = 7;
    /**
     * Debug-level logs show up to this many bytes, so chunks shorter than 1000 bytes appear there
     * in full.
     */
    static final int BYTES_TO_LOG_DEBUG = 1000;

    public static final String TAG = "AbstractAccessory";
    public AccessoryDetails mAccessoryDetails;
    public AccessoryType mAccessoryType = AccessoryType.UNKNOWN;
    protected AccessoryFamily mAccessoryFamily = AccessoryFamily.UNKNOWN;
    protected Locale mLocale = LocalizationServer.FALLBACK_DEFAULT;
    /**
     * Stays -1 until a battery level is set.
     */
    public int mBatteryLevel = -1;
    public AccessoryBatteryState mAccessoryBatteryState = AccessoryBatteryState.UNKNOWN;
    /**
     * Created once per instance and never reassigned; equals and hashCode depend on this
     * identifier alone, not on the accessory's details.
     */
    private final String mInternalUniqueId = Helper.createRandomUUID();
    public CommunicationModule mCommunicationModule;
    /**
     * Guarded by synchronizing on itself; onIncomingData writes to it and getCurrentQueuedData
     * empties it.
     */
    private final ByteArrayOutputStream mReceiveBuffer;
    private AbstractProvider mProvider;

    public AbstractAccessory(CommunicationModule communicationModule) {
        mCommunicationModule = communicationModule;
        mReceiveBuffer = new ByteArrayOutputStream();
    }

    public abstract void connect(SuccessFailureListener connectListener);

    @Override
    public void connectionStateChanged(AccessoryConnectionState connectionState) {
        // Every state other than CONNECTED makes the provider react to a disconnect; mProvider
        // must already be set or this throws a NullPointerException.
        if (connectionState != AccessoryConnectionState.CONNECTED) {
            mProvider.internalReactToAccessoryDisconnect(this);
        }
        Log.t(TAG, "Fire event: " + connectionState);
        // The posted event carries a null first argument and only the new state.
        AccessoryConnectionStateChangedEvent eventConnectionChanged = new AccessoryConnectionStateChangedEvent(null, connectionState);
        BusProvider.getInstance().post(eventConnectionChanged);
    }

    public abstract void disconnect(SuccessFailureListener disconnectListener);

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so an instance of any subclass can be equal here when the identifiers
        // match.
        return this == obj
                || obj instanceof AbstractAccessory && (mInternalUniqueId != null ? mInternalUniqueId.equals(((AbstractAccessory) obj).mInternalUniqueId) : ((
                AbstractAccessory) obj).mInternalUniqueId == null);
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    @Override
    public AccessoryBatteryState getBatteryState() {
        return mAccessoryBatteryState;
    }

    @Override
    public AccessoryConnectionState getConnectionState() {
        return mCommunicationModule.getConnectionState();
    }

    @Override
    public AccessoryConnectionType getConnectionType() {
        return mCommunicationModule.getConnectionType();
    }

    /**
     * Copies and resets inside one lock, so no chunk written by onIncomingData can land between
     * the copy and the reset and be lost; returns an empty array when nothing is queued.
     */
    protected byte[] getCurrentQueuedData() {
        byte[] bytes;
        synchronized (mReceiveBuffer) {
            bytes = mReceiveBuffer.toByteArray();
            mReceiveBuffer.reset();
        }
        return bytes;
    }

    @Override
    public AccessoryFamily getFamily() {
        return mAccessoryFamily;
    }

    @Override
    public Locale getLocale() {
        return mLocale;
    }

    @Override
    public AccessoryType getType() {
        return mAccessoryType;
    }

    protected abstract void handleQueuedData();

    @Override
    public int hashCode() {
        return mInternalUniqueId != null ? mInternalUniqueId.hashCode() : 0;
    }

    @Override
    public void onIncomingData(byte[] data) {
        // Null or empty chunks return early, so handleQueuedData is not called for them.
        if (data == null || data.length == 0) {
            Log.i(TAG, "got 0 data");
            return;
        }

        // Example: a 10-byte chunk logs its first 7 bytes plus "... (10 bytes)" at info level and
        // all 10 bytes at debug level.
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }

        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, "<<<<<" + ByteHelper.toHexShortString(data));
        }

        // write(byte[]) is inherited from OutputStream and declares IOException; if it fails, the
        // chunk is logged and dropped, and handleQueuedData still runs on whatever was queued
        // before.
        try {
            synchronized (mReceiveBuffer) {
                mReceiveBuffer.write(data);
            }
        } catch (IOException e) {
            Log.e(TAG, "exception queueing incoming data");
        }
        // Called after the lock is released and on the caller's thread, so the subclass takes the
        // lock again through getCurrentQueuedData.
        handleQueuedData();
    }

    public void sendData(byte[] data) {
        // Unlike onIncomingData there is no null or empty check here, so data must be non-null;
        // the same info and debug previews are logged before sending.
        if (data.length >= BYTES_TO_LOG) {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG)) + "... (" + data.length + " bytes)");
        } else {
            Log.i(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }

        if (data.length >= BYTES_TO_LOG_DEBUG) {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(Arrays.copyOf(data, BYTES_TO_LOG_DEBUG)) + "... (" + data.length + " bytes)");
        } else {
            Log.d(TAG, ">>>>>" + ByteHelper.toHexShortString(data));
        }
        mCommunicationModule.sendData(data);
    }

    /**
     * Sets the battery state of the accessory.
     */
    public void setAccessoryBatteryState(AccessoryBatteryState accessoryBatteryState) {
        mAccessoryBatteryState = accessoryBatteryState;
    }

    /**
     * Sets the battery level of the accessory.
     */
    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    @Override
    public void setLocale(Locale locale) {
        // The stored locale is whatever LocalizationServer returns for the argument, so getLocale
        // may not return the value passed in.
        mLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
    }

    public void setProvider(AbstractProvider provider) {
        this.mProvider = provider;
    }

    @Override
    public String toString() {
        return "AbstractAccessory{" +
                ", mAccessoryType=" + mAccessoryType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mAccessoryDetails=" + mAccessoryDetails +
                ", mLocale=" + mLocale +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mAccessoryBatteryState=" + mAccessoryBatteryState +
                ", mInternalUniqueId='" + mInternalUniqueId + '\'' +
                '}';
    }
}
