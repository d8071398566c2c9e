/*
 * Carries out system commands on a Miura accessory by creating a chain handler for each step and
 * registering it with addAndSetupChainHandler. In each handler callback, that handler is removed
 * from the accessory before the code either starts the next step or reports to the caller's
 * listener. getInformation chains three steps: the ResetHandler reply builds the details,
 * fetchBatteryState stores battery data on the accessory, and fetchExtendedInfo optionally adds a
 * serial and a type. initialize runs a strict abort and then sets the clock. Configuration and
 * software updates first upload files through the uploader field, then run a DeviceStatusHandler
 * before reporting.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.MiuraFileUploader;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.BatteryStatusListener2;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.ConfigurationListener;
import io.mpos.accessories.miura.callbacks.DataReceivedListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.BatteryStatusHandler;
import io.mpos.accessories.miura.chain.ConfigurationHandler;
import io.mpos.accessories.miura.chain.DeviceInfoHandler;
import io.mpos.accessories.miura.chain.DeviceStatusHandler;
import io.mpos.accessories.miura.chain.ResetHandler;
import io.mpos.accessories.miura.chain.StrictAbortChainHandler;
import io.mpos.accessories.miura.chain.SystemClockHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AccessorySystemModule implementation of Miura Executes the commands which are
 * sent to a PaymentAccessory to control the accessory or get information out of
 * it.
 */
public class MiuraSystemModule extends AbstractSystemModule {

    /**
     * Set anew by every uploadFiles call, so it only ever holds the uploader of the most recent
     * configuration or software upload.
     */
    private MiuraFileUploader uploader;

    /**
     * Creates new SystemModule for Miura
     *
     * @param accessory the device to which the command should be sent
     */
    public MiuraSystemModule(PaymentAccessory accessory) {
        // Any PaymentAccessory is accepted here, but every operation below casts mAccessory to
        // MiuraPaymentAccessory, so those operations need a Miura accessory and otherwise throw
        // ClassCastException.
        super(accessory);
    }

    /**
     * Orders two "-"-separated versions segment by segment and returns a negative, zero or
     * positive int; only the sign is meaningful, since text comparisons return character
     * differences. For example, "1-30" against "1-4" compares 1 with 1, then 30 with 4
     * numerically, and returns a positive value, whereas plain string order would put "1-30"
     * first.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("-");
        String[] pb = b.split("-");
        int n = Math.min(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int c;
            // Both segments must be non-empty digit runs to compare as numbers; an empty segment,
            // as from "1--2", or one containing letters falls back to case-insensitive text order.
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                // BigInteger cannot overflow on long digit runs and treats "030" and "30" as
                // equal.
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            } else {
                c = pa[i].compareToIgnoreCase(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // All shared segments matched, so the version with more segments is greater: "1-30"
        // against "1-30-1" gives -1, and equal lengths give 0.
        return pa.length - pb.length;
    }

    /**
     * Queues one AccessoryFile per list element, in list order, on a fresh uploader that reports
     * to the given listener; each element must be a WhitelistAccessoryRequirement or the cast
     * throws before uploadNext is reached.
     */
    private void uploadFiles(List files, SuccessFailureListener listener) {
        this.uploader = new MiuraFileUploader((MiuraPaymentAccessory) mAccessory, listener);

        for (final Object fileObj : files) {
            WhitelistAccessoryRequirement file = (WhitelistAccessoryRequirement) fileObj;
            AccessoryFile accessoryFile = new AccessoryFile(file.getName(), file.getData());
            this.uploader.addFile(accessoryFile);
        }

        // Started only after the loop, so all files are already queued when uploading begins.
        uploader.uploadNext();
    }

    /*
    PACKAGE-PROTECTED
     */
    final void fetchBatteryState(final SystemGetInformationListener listener, final AccessoryDetails details) {

        // Second step of getInformation: on success the level and state are stored on the
        // accessory and the flow continues to fetchExtendedInfo with the same details, while an
        // error ends the whole query with listener.failure.
        final BatteryStatusListener2 batteryStatusListener = new BatteryStatusListener2() {
            @Override
            public void onBatteryStatusReceived(AbstractMiuraChainHandler originalHandler, int batteryLevel, AccessoryBatteryState accessoryBatteryState) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                ((MiuraPaymentAccessory) mAccessory).setBatteryLevel(batteryLevel);
                ((MiuraPaymentAccessory) mAccessory).setAccessoryBatteryState(accessoryBatteryState);
                fetchExtendedInfo(listener, details);
            }

            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, error);
            }
        };

        // Each callback above removes this handler from the accessory first, so it is gone before
        // the next step registers its own handler.
        BatteryStatusHandler batteryStatusHandler = new BatteryStatusHandler((MiuraPaymentAccessory) mAccessory, batteryStatusListener);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(batteryStatusHandler);
    }

    /**
     * Last step of initialize, reached only after the strict abort succeeded; its result is passed
     * straight to the caller's listener.
     */
    final void setSystemClock(final SystemInitializeListener listener) {
        ChainHandlerListener internalSuccessError = new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler originalHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.success(mAccessory);
            }

            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, error);
            }
        };

        SystemClockHandler systemClockHandler = new SystemClockHandler((MiuraPaymentAccessory) mAccessory, internalSuccessError);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(systemClockHandler);
    }

    final void fetchExtendedInfo(final SystemGetInformationListener listener, final AccessoryDetails details) {

        // A device software version older than this ends the query with type UNKNOWN and no serial
        // update. For example, "1-29" gives compareVersions("1-30", "1-29") > 0, while "1-30" (0)
        // and "2-1" (negative) go on to DeviceInfoHandler.
        final String EXT_INFO_MIN_VERSION = "1-30";

        // The "-"-separated parts are compared numerically where both are digits, otherwise as
        // text. A null software version throws here.
        if (compareVersions(EXT_INFO_MIN_VERSION, details.getSoftwareVersion()) > 0) {
            // extended device info not available, we are done
            listener.success(mAccessory, details, AccessoryType.UNKNOWN);
        } else {
            // extended device info available, getting extended info

            final GenericOperationSuccessFailureListener extInfoListener = new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(Object operation, Object output) {
                    AbstractMiuraChainHandler chainHandler = (AbstractMiuraChainHandler) operation;
                    // The output carries the serial number first and the accessory type second.
                    TwoValueHolder<String, AccessoryType> extInfo = (TwoValueHolder<String, AccessoryType>) output;
                    ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);

                    // The serial read in getInformation is replaced only when a non-null one
                    // arrives; details built by getInformation are always DefaultAccessoryDetails,
                    // so the type check only matters for other callers.
                    if (extInfo.getFirst() != null && details instanceof DefaultAccessoryDetails) {
                        ((DefaultAccessoryDetails) details).setSerialNumber(extInfo.getFirst());
                    }

                    listener.success(mAccessory, details, extInfo.getSecond());
                }

                @Override
                public void onOperationFailure(Object operation, MposError error) {
                    AbstractMiuraChainHandler chainHandler = (AbstractMiuraChainHandler) operation;

                    ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                    listener.failure(mAccessory, error);
                }
            };

            // DeviceInfoHandler reports through the generic listener, which receives the handler
            // itself as the operation so it can be removed.
            DeviceInfoHandler getExtendedInfoHandler = new DeviceInfoHandler((MiuraPaymentAccessory) mAccessory, extInfoListener);

            ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(getExtendedInfoHandler);
        }

    }

    /*
    PUBLIC
     */
    @Override
    public void getConfiguration(final SystemGetConfigurationListener listener) {

        // Removes the configuration handler in both callbacks, then hands the caller either the
        // set of ConfigurationItem values or the error.
        ConfigurationListener internalListener = new ConfigurationListener() {
            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError mposError) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, mposError);
            }

            @Override
            public void onConfiguration(AbstractMiuraChainHandler originalHandler, Set<ConfigurationItem> supportedTransactionTypes) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.success(mAccessory, supportedTransactionTypes);
            }
        };
        ConfigurationHandler configurationHandler = new ConfigurationHandler((MiuraPaymentAccessory) mAccessory, internalListener);
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(configurationHandler);
    }

    @Override
    public void getInformation(final SystemGetInformationListener listener) {

        // First step of getInformation: the ResetHandler reply map supplies serialNumber,
        // osVersion, mpiVersion and deviceType, after which fetchBatteryState and
        // fetchExtendedInfo complete the query; an error at any step goes straight to
        // listener.failure.
        final DataReceivedListener dataReceivedListener = new DataReceivedListener() {
            @Override
            public void onDataReceived(AbstractMiuraChainHandler originalHandler, Map values) {
                // use the values to generate the AccessoryDetails for the accessory,
                // then retrieve the battery state and go on to get additional information
                String serial = (String) values.get("serialNumber");

                // left-pad the serial number with zeros to nine digits
                if (serial.length() < 9) {
                    // Prepending nine zeros and then cutting off as many leading characters as the
                    // serial is long keeps the last nine: "1234" becomes "0000000001234", and
                    // substring(4) gives "000001234". A missing serial throws NullPointerException
                    // at the length check.
                    serial = ("000000000" + serial).substring(serial.length());
                }

                // Missing keys yield null here and are passed on unchanged into the details.
                String softwareVersion = (String) values.get("osVersion");
                String firmwareVersion = (String) values.get("mpiVersion");
                String type = (String) values.get("deviceType");
                final AccessoryDetails details = new DefaultAccessoryDetails(serial, softwareVersion, firmwareVersion, type);

                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);

                // we now have the serial number for this reader
                fetchBatteryState(listener, details);
            }

            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, error);
            }
        };

        // ResetHandler is the handler whose reply supplies the device values read above.
        ResetHandler resetHandler = new ResetHandler((MiuraPaymentAccessory) mAccessory, dataReceivedListener);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(resetHandler);
    }

    @Override
    public void initialize(final SystemInitializeListener listener) {
        // The system clock is set only after the strict abort succeeded; an abort failure reports
        // the error and skips the clock step.
        ChainHandlerListener internalSuccessError = new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler originalHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                setSystemClock(listener);
            }

            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, error);
            }
        };

        StrictAbortChainHandler strictAbortHandler = new StrictAbortChainHandler((MiuraPaymentAccessory) mAccessory, internalSuccessError);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(strictAbortHandler);
    }

    @Override
    public void restart(final SystemRestartListener listener) {
        ChainHandlerListener internalSuccessError = new ChainHandlerListener() {
            @Override
            public void onSuccess(AbstractMiuraChainHandler originalHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.success(mAccessory);
            }

            @Override
            public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                listener.failure(mAccessory, error);
            }
        };

        // The restart result comes from a DeviceStatusHandler, the same handler that ends
        // configuration and software uploads.
        DeviceStatusHandler systemRestartHandler = new DeviceStatusHandler((MiuraPaymentAccessory) mAccessory, internalSuccessError);

        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(systemRestartHandler);
    }

    @Override
    public void setConfiguration(final List config, final SystemSetConfigurationListener listener) {

        // The upload result comes first, then a DeviceStatusHandler run; the caller sees success,
        // with config and true, only after both succeed.
        SuccessFailureListener internalListener = new SuccessFailureListener() {
            @Override
            public void onFailure(MposError mposError) {

                // The uploader's own error is dropped here and replaced by a generic
                // ACCESSORY_ERROR, whereas setSoftware passes the upload error through.
                listener.failure(mAccessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }

            @Override
            public void onSuccess(Object object) {
                ChainHandlerListener chainHandlerListener = new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractMiuraChainHandler originalHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                        listener.success(mAccessory, config, true);
                    }

                    @Override
                    public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                        listener.failure(mAccessory, error);
                    }
                };
                // A failure of this follow-up step reports its own error, unlike an upload
                // failure.
                DeviceStatusHandler systemRestartHandler = new DeviceStatusHandler((MiuraPaymentAccessory) mAccessory, chainHandlerListener);
                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(systemRestartHandler);
            }
        };

        uploadFiles(config, internalListener);
    }

    @Override
    public void setFirmware(final List firmware, final SystemSetSoftwareListener listener) {
        // Firmware uses the same upload and DeviceStatusHandler path as software, with the same
        // listener.
        setSoftware(firmware, listener);
    }

    @Override
    public void setSoftware(final List software, final SystemSetSoftwareListener listener) {

        // Same two-stage flow as setConfiguration, but every failure passes on the original error
        // together with the software list.
        SuccessFailureListener internalListener = new SuccessFailureListener() {
            @Override
            public void onFailure(MposError mposError) {

                listener.failure(mAccessory, software, mposError);
            }

            @Override
            public void onSuccess(Object object) {
                ChainHandlerListener chainHandlerListener = new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractMiuraChainHandler originalHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                        listener.success(mAccessory, software, true);
                    }

                    @Override
                    public void onError(AbstractMiuraChainHandler originalHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(originalHandler);
                        listener.failure(mAccessory, software, error);
                    }
                };
                DeviceStatusHandler systemRestartHandler = new DeviceStatusHandler((MiuraPaymentAccessory) mAccessory, chainHandlerListener);
                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(systemRestartHandler);
            }
        };

        // uploadFiles casts each element to WhitelistAccessoryRequirement, so other element types
        // throw before any upload starts.
        uploadFiles(software, internalListener);
    }
}
