/*
 * Drives a payment accessory through an update as a chain of asynchronous steps: firmware,
 * software, security keys, configuration, a read-back of the device configuration, a report to the
 * backend and a reload of the whitelist. Each check step reads the accessory's update requirement.
 * If its component is not affected, it calls the next check directly. Otherwise it shows a prompt
 * on the accessory, fetches the items from the accessory processor and uploads them. It then
 * removes that component from the requirement and marks it active in the shared UpdateStates. An
 * upload that reports a restart stops the chain, and a later CONNECTED bus event re-enters
 * start(), which skips components already removed. startUpdate must run first because it creates
 * the states every step writes to; every path ends in handleFailure or finishSuccessfully.
 */
package io.mpos.accessory.update;

import bolts.Continuation;
import bolts.Task;

import com.squareup.otto.Subscribe;

import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.processor.AccessoryProcessor;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.processor.listeners.AccessoryConfigurationListener;
import io.mpos.internal.processor.listeners.AccessoryKeysListener;
import io.mpos.processor.listeners.AccessoryRequirementsListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.AccessoryConnectionStateChangedEvent;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class AccessoryUpdateWorkflow extends AbstractWorkflow {

    private final AbstractPaymentAccessory accessory;
    /**
     * Set true only by completeUpdate and reset by start(); while true, CONNECTED events no longer
     * restart the chain.
     */
    boolean done = false;
    /**
     * May be null; every notification checks for null before calling it.
     */
    public AccessoryUpdateListener accessoryUpdateListener;

    /**
     * Replaced by startUpdate with four inactive records; a restart after reconnect keeps the same
     * object, so flags set before the restart survive into the report.
     */
    private UpdateStates states;
    /**
     * Stays null when the constructor's lookup throws; the uploads still run, and only
     * registerUpdates fails with ACCESSORY_NOT_WHITELISTED.
     */
    private WhitelistAccessory whitelistAccessory = null;

    /**
     * Chooses in startUpdate whether start() runs on a background task or on the calling thread.
     */
    boolean runInBackground = true;

    /**
     * Taken in startUpdate; used only for the elapsed-time log lines at the end.
     */
    long startTime;

    /**
     * Set when a firmware, software or key step reports that the accessory restarts.
     */
    boolean restartRequired;

    /**
     * Registers on the bus so that connectionStateChanged receives events; the registration lasts
     * until handleFailure or finishSuccessfully unregisters it.
     */
    public AccessoryUpdateWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);

        this.accessory = accessory;

        try {
            whitelistAccessory = this.provider.getResourceHandler().getWhitelistAccessoryForAccessory(this.accessory);
        } catch (MposRuntimeException mpose) {
            // catch the case that we just have not whitelisted the specific accessory yet.
            Log.d("AccessoryUpdateWorkflow", "Whitelist accessory not available:" + mpose.getError().getInfo());
        }
        BusProvider.getInstance().register(this);
    }

    /**
     * Converts each whitelist requirement into a ConfigurationItem, in list order, and replaces
     * the status's items. Two requirements give an array of length 2, and an empty list gives an
     * empty array. A signature's bytes become a String using the platform default charset, and a
     * null signature stays null.
     */
    private void setConfigurationItems(ComponentStatus state, List<WhitelistAccessoryRequirement> availableUpdates) {
        int i = 0;
        ConfigurationItem[] items = new ConfigurationItem[availableUpdates.size()];
        for (WhitelistAccessoryRequirement item : availableUpdates) {
            items[i] = new ConfigurationItem(item.getName(), item.getVersion(),
                    item.getSha256(),
                    item.getSignature() != null ? new String(item.getSignature()) : null);
            i++;
        }
        state.setItems(items);
    }

    /**
     * The three checks are independent, and only the READY state counts. For example, PIN and SRED
     * READY with GENERIC in any other state gives {PIN, SRED}. If none is ready, the result is an
     * empty set, never null.
     */
    private void setEncryptionModes(EncryptionStatus encryptionStatus, EncryptionDetails encryptionDetails) {
        EnumSet<EncryptionStatus.EncryptionMode> encryptionModes = EnumSet
                .noneOf(EncryptionStatus.EncryptionMode.class);
        if (encryptionDetails.getGenericState() == EncryptionDetailsState.READY) {
            encryptionModes.add(EncryptionStatus.EncryptionMode.GENERIC);
        }
        if (encryptionDetails.getPinState() == EncryptionDetailsState.READY) {
            encryptionModes.add(EncryptionStatus.EncryptionMode.PIN);
        }
        if (encryptionDetails.getSredState() == EncryptionDetailsState.READY) {
            encryptionModes.add(EncryptionStatus.EncryptionMode.SRED);
        }
        encryptionStatus.setEncryptionModes(encryptionModes);
    }

    /**
     * Last of the three key stages: initialize on the accessory, request keys from the processor,
     * then activate them here. On success, SECURITY leaves the requirement so a restarted run
     * skips this step.
     */
    private void injectKeys(AccessoryKeys keys) {
        Log.t("AccessoryUpdateWorkflow", "injecting keys=" + keys);

        accessory.getSecurityModule().activateEncryption(keys, new EncryptionActivateListener() {
            @Override
            public void success(Accessory accessory, EncryptionDetails encryptionDetails, boolean restartRequired) {
                // remove security requirement
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement()
                        .removeRequiredComponent(AccessoryUpdateRequirementComponent.SECURITY);

                // mark this as updated.
                states.getEncryptionStatus().setActive(true);

                // On restart the chain stops here; it resumes only through connectionStateChanged,
                // and the re-run skips SECURITY since it was just removed.
                if (restartRequired) {
                    AccessoryUpdateWorkflow.this.restartRequired = true;
                } else {
                    checkConfiguration();
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                handleFailure(error);
            }
        });
    }

    private void uploadFirmware(List<WhitelistAccessoryRequirement> firmwareUpdates) {
        Log.t("AccessoryUpdateWorkflow", "uploading firmware");
        accessory.getSystemModule().setFirmware(firmwareUpdates, new SystemSetSoftwareListener() {
            @Override
            public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> configurationItems,
                                boolean restartRequired) {
                Log.t("AccessoryUpdateWorkflow", "uploading firmware done");
                // Removing FIRMWARE is what lets start(), when re-entered after a reconnect, go
                // straight past checkFirmware.
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(
                        AccessoryUpdateRequirementComponent.FIRMWARE);

                states.getFirmwareStatus().setActive(true);

                states.getFirmwareStatus().setItems(new ConfigurationItem[] {new ConfigurationItem("dummy",
                        "vDummy", "#Hash", "##signature##")});

                if (restartRequired) {
                    AccessoryUpdateWorkflow.this.restartRequired = true;
                } else {
                    // Without a restart, the chain continues with the software step.
                    checkSoftware();
                }
            }

            @Override
            public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> configurationItems,
                                MposError error) {
                Log.t("AccessoryUpdateWorkflow", "uploading firmware failed");
                handleFailure(error);
            }
        });
    }

    /**
     * Passes the parameters from initializeEncryption to the processor; any keys returned go
     * straight to injectKeys.
     */
    private void requestKeys(final Map<String, Object> securityOptions) {
        provider.getAccessoryProcessor().requestAccessoryKeys(securityOptions, accessory, new AccessoryKeysListener() {
            @Override
            public void success(Accessory accessory, AccessoryKeys keys) {
                injectKeys(keys);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                handleFailure(error);
            }
        });
    }

    private void uploadSoftware(List<WhitelistAccessoryRequirement> softwareUpdates) {
        Log.t("AccessoryUpdateWorkflow", "uploading software");
        accessory.getSystemModule().setSoftware(softwareUpdates, new SystemSetSoftwareListener() {
            @Override
            public void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> configurationItems,
                                boolean restartRequired) {
                Log.t("AccessoryUpdateWorkflow", "uploading software done");
                // Removing SOFTWARE lets a restarted run skip this step; without a restart, the
                // chain moves on to keys.
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(
                        AccessoryUpdateRequirementComponent.SOFTWARE);

                states.getSoftwareStatus().setActive(true);

                if (restartRequired) {
                    AccessoryUpdateWorkflow.this.restartRequired = true;
                } else {
                    checkKeys();
                }
            }

            @Override
            public void failure(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> configurationItems,
                                MposError error) {
                handleFailure(error);
            }
        });
    }

    private void uploadConfiguration(List<WhitelistAccessoryRequirement> configurationItems) {
        Log.t("AccessoryUpdateWorkflow", "uploading config");
        // After a successful upload, the chain goes to downloadConfiguration, so the stored
        // configuration is what the device reports rather than what was sent. If a restart is
        // reported, nothing follows here, and the reconnect event resumes the chain.
        accessory.getSystemModule().setConfiguration(configurationItems, new SystemSetConfigurationListener() {
            @Override
            public void success(Accessory accessory, List<WhitelistAccessoryRequirement> configurationItems,
                                boolean restartRequired) {
                Log.t("AccessoryUpdateWorkflow", "uploading config done");
                AccessoryUpdateWorkflow.this.accessory.getUpdateRequirement().removeRequiredComponent(
                        AccessoryUpdateRequirementComponent.CONFIGURATION);

                states.getConfigurationStatus().setActive(true);

                if (!restartRequired) {
                    downloadConfiguration();
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                handleFailure(error);
            }
        });
    }

    /**
     * Re-entered after each reconnect, so it must stay repeatable: it re-marks the accessory
     * UPDATING, clears done and re-reads the requirement.
     */
    private void start() {
        Log.t("AccessoryUpdateWorkflow", "start");
        accessory.propagateAccessoryState(AccessoryState.UPDATING);
        done = false;
        // Every check step dereferences getUpdateRequirement(), so without a requirement the check
        // workflow has to run first.
        if (accessory.getUpdateRequirement() == null) {
            Log.t("AccessoryUpdateWorkflow", "getting update requirements before continuing update");
            // get requirements
            AccessoryUpdateCheckWorkflow workflow = new AccessoryUpdateCheckWorkflow(provider, accessory);

            // Only the two check callbacks do anything here; the update callbacks are left empty.
            workflow.start(new AccessoryUpdateListener() {
                @Override
                public void onAccessoryCheckUpdateSuccess(Accessory accessory,
                        AccessoryUpdateRequirement updateRequirement) {
                    Log.t("AccessoryUpdateWorkflow", "got update requirements");
                    // checkFirmware reads the requirement from the accessory, not from the
                    // callback argument, so it depends on the accessory holding it by now.
                    checkFirmware();
                }

                @Override
                public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError error) {
                    handleFailure(error);
                }

                @Override
                public void onAccessoryUpdateSuccess(Accessory accessory) {

                }

                @Override
                public void onAccessoryUpdateFailure(Accessory accessory, MposError error) {

                }
            });
        } else {
            checkFirmware();
        }
    }

    /**
     * Runs on every CONNECTED event. It restarts only if the update has not completed and the
     * accessory still reports CONNECTED when checked.
     */
    private void continueAfterDisconnect() {
        Log.t("AccessoryUpdateWorkflow", "continueAfterDisconnect : done?" + done + " connection state accessory="
                + accessory.getConnectionState() + "requirement=" + accessory.getUpdateRequirement());
        if (!done && accessory.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            start();
        }
    }

    /**
     * First step of the chain. Each check step has the same shape: skip to the next check, or show
     * a prompt and then request and upload the items.
     */
    private void checkFirmware() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.FIRMWARE)) {
            // no firmware update needed. continue with next update
            checkSoftware();
            return;
        } else {
            // The request starts only after the prompt is shown; a display failure aborts the
            // whole update.
            WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                    requestFirmware();
                }

                @Override
                public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                    handleFailure(error);
                }
            }, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE);
        }
    }

    /**
     * The returned requirement list is passed unchanged to uploadFirmware.
     */
    private void requestFirmware() {
        provider.getAccessoryProcessor().requestFirmwareRequirements(accessory, new GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>>() {
            @Override
            public void onOperationSuccess(PaymentAccessory paymentAccessory, List<WhitelistAccessoryRequirement> firmwareUpdates) {
                uploadFirmware(firmwareUpdates);
            }

            @Override
            public void onOperationFailure(PaymentAccessory paymentAccessory, MposError error) {
                handleFailure(error);
            }
        });
    }

    /**
     * Second step; it is entered from the firmware upload or when no firmware update is needed.
     */
    private void checkSoftware() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SOFTWARE)) {
            // no software update needed. continue with next update
            Log.d("AccessoryUpdateWorkflow", "no software update required.");
            checkKeys();
            return;
        } else {
            WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                    requestSoftware();
                }

                @Override
                public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                    handleFailure(error);
                }
            }, LocalizationPrompt.UPDATING_DEVICE_SOFTWARE_UPDATE);
        }
    }

    /**
     * The returned list is passed unchanged to uploadSoftware.
     */
    private void requestSoftware() {
        // request software requirements
        provider.getAccessoryProcessor().requestSoftwareRequirements(accessory,
                new AccessoryRequirementsListener() {
                    @Override
                    public void success(PaymentAccessory accessory,
                            List<WhitelistAccessoryRequirement> softwareItems) {
                        uploadSoftware(softwareItems);
                    }

                    @Override
                    public void failure(PaymentAccessory accessory, MposError error) {
                        handleFailure(error);
                    }
                });
    }

    /**
     * Third step. It shows the key-injection prompt and then starts the three-stage key sequence.
     */
    private void checkKeys() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.SECURITY)) {
            // no key update needed. continue with next update
            Log.d("AccessoryUpdateWorkflow", "no key update required.");
            checkConfiguration();
            return;
        } else {
            WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                    initializeKeys();
                }

                @Override
                public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                    handleFailure(error);
                }
            }, LocalizationPrompt.UPDATING_DEVICE_KEY_INJECTION);
        }
    }

    /**
     * The accessory produces the parameters that the processor needs for requestAccessoryKeys.
     */
    private void initializeKeys() {
        accessory.getSecurityModule().initializeEncryption(new EncryptionInitializeListener() {
            @Override
            public void success(Accessory accessory, Map<String, Object> encryptionInitializeParameters) {
                requestKeys(encryptionInitializeParameters);
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                handleFailure(error);
            }
        });
    }

    /**
     * Fourth step. Both branches reach downloadConfiguration: this one directly, and the other
     * after the upload.
     */
    private void checkConfiguration() {
        if (!accessory.getUpdateRequirement().affects(AccessoryUpdateRequirementComponent.CONFIGURATION)) {
            // no configuration update needed. continue with next update
            Log.d("AccessoryUpdateWorkflow", "no configuration update required");
            downloadConfiguration();
            return;
        } else {
            WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
                @Override
                public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                    requestConfiguration();
                }

                @Override
                public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                    handleFailure(error);
                }
            }, LocalizationPrompt.UPDATING_DEVICE_CONFIGURATION_UPDATE);
        }
    }

    /**
     * The returned items are passed unchanged to uploadConfiguration.
     */
    private void requestConfiguration() {
        provider.getAccessoryProcessor().requestConfigurationRequirements(accessory,
                new AccessoryConfigurationListener() {
                    @Override
                    public void success(Accessory accessory,
                            List<WhitelistAccessoryRequirement> configurationItems) {
                        uploadConfiguration(configurationItems);
                    }

                    @Override
                    public void failure(Accessory accessory, MposError error) {
                        handleFailure(error);
                    }
                });

    }

    /**
     * Runs in every successful chain, whether or not configuration was uploaded. The configuration
     * status therefore always holds what the device reports.
     */
    private void downloadConfiguration() {
        Log.t("AccessoryUpdateWorkflow", "downloading config");
        accessory.getSystemModule().getConfiguration(new SystemGetConfigurationListener() {
            @Override
            public void success(Accessory accessory, Set<ConfigurationItem> configurationItems) {
                Log.t("AccessoryUpdateWorkflow", "downloading config done");
                // The same set is stored on the accessory and copied into the report.
                AccessoryUpdateWorkflow.this.accessory.setCurrentConfiguration(configurationItems);

                // The array order follows the set's iteration order.
                states.getConfigurationStatus().setItems(
                        configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));

                promptDeviceUpdate();

            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                handleFailure(error);
            }
        });

    }

    /**
     * Shows the final prompt before reporting; a display failure aborts before anything is sent to
     * the backend.
     */
    private void promptDeviceUpdate() {

        WorkflowHelper.displayTextWithPrompt(accessory, new GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt>() {
            @Override
            public void onOperationSuccess(Accessory paymentAccessory, LocalizationPrompt localizationPrompt) {
                registerUpdates();
            }

            @Override
            public void onOperationFailure(Accessory paymentAccessory, MposError error) {
                handleFailure(error);
            }
        }, LocalizationPrompt.UPDATING_DEVICE);
    }

    /**
     * Fills in the report and sends it. Fallback items are set first, whitelist data overwrites
     * them where present, and the encryption modes are read from the accessory.
     */
    private void registerUpdates() {
        Log.d("AccessoryUpdateWorkflow", "Notify the server that we updated");

        // add the states that have not been handled before.
        if (states.getFirmwareStatus().getItems() == null) {
            final ConfigurationItem[] firmwareItems = new ConfigurationItem[] {new ConfigurationItem("firmware",
                    accessory.getAccessoryDetails().getOsVersion(), null, null)
            };
            states.getFirmwareStatus().setItems(firmwareItems);
        }

        if (states.getSoftwareStatus().getItems() == null) {
            final ConfigurationItem[] softwareItems = new ConfigurationItem[] {new ConfigurationItem("software",
                    accessory.getAccessoryDetails().getSoftwareVersion(), null, null)
            };
            states.getSoftwareStatus().setItems(softwareItems);
        }

        // This check runs after all uploads, so an accessory missing from the whitelist has
        // already been updated when the failure is reported.
        if (whitelistAccessory == null) {
            this.handleFailure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
            return;
        }

        // The version always comes from the whitelist. The required-software list, if present,
        // replaces both the fallback items and any items set earlier in the run.
        states.getSoftwareStatus().setVersion(whitelistAccessory.getSoftwareVersion());
        if (whitelistAccessory.getRequiredSoftware() != null) {
            setConfigurationItems(states.getSoftwareStatus(), whitelistAccessory.getRequiredSoftware());
        }

        states.getFirmwareStatus().setVersion(whitelistAccessory.getFirmwareVersion());
        if (whitelistAccessory.getRequiredFirmware() != null) {
            setConfigurationItems(states.getFirmwareStatus(), whitelistAccessory.getRequiredFirmware());
        }

        // Configuration items stay as downloaded; only the version comes from the whitelist.
        states.getConfigurationStatus().setVersion(whitelistAccessory.getConfigurationVersion());

        // Reflects the accessory's current encryption details, so modes are reported even when no
        // keys were injected in this run.
        setEncryptionModes(states.getEncryptionStatus(), accessory.getEncryptionDetails());

        // Sends the report; completion waits on the whitelist reload that follows success.
        provider.getAccessoryProcessor()
                .registerAccessoryUpdate(accessory, states, new GenericOperationSuccessFailureListener<Void, Void>() {
                    @Override
                    public void onOperationSuccess(Void nothing, Void nothing2) {
                        refreshWhitelist();
                    }

                    @Override
                    public void onOperationFailure(Void nothing, MposError error) {
                        handleFailure(error);
                    }
                });
    }

    /**
     * Clears this merchant's cached whitelist and loads it again. The loaded set is not used here;
     * only success or failure matters.
     */
    private void refreshWhitelist() {
        provider.getResourceHandler()
                .getWhitelistCache()
                .clear(provider.getProviderOptions().getMerchantIdentifier());
        provider.getAccessoryProcessor().loadWhitelist(
                new GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>>() {
                    @Override
                    public void onOperationSuccess(AccessoryProcessor accessoryProcessor,
                            Set<WhitelistAccessory> whitelistAccessories) {
                        completeUpdate();
                    }

                    @Override
                    public void onOperationFailure(AccessoryProcessor accessoryProcessor, MposError error) {
                        handleFailure(error);
                    }
                });
    }

    /**
     * Setting done keeps later CONNECTED events from re-entering start() after the update has
     * finished.
     */
    private void completeUpdate() {
        Log.d("AccessoryUpdateWorkflow", "all successful");

        done = true;
        accessory.getUpdateRequirement().setAccessoryUpdateRequirementStatus(AccessoryUpdateRequirementStatus.NO_UPDATE_AVAILABLE);
        finishSuccessfully();
    }

    /**
     * Returns the accessory to IDLE and unregisters from the bus, so no reconnect can resume the
     * chain. If the idle screen is shown, the listener receives the original error. If the idle
     * screen fails, the listener receives the display error instead.
     */
    protected void handleFailure(MposError failure) {
        Log.t("AccessoryUpdateWorkflow", "overallFailure elapsed time=" + (System.currentTimeMillis() - startTime));
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);

        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                if (accessoryUpdateListener != null) {
                    accessoryUpdateListener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, failure);
                }
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                if (accessoryUpdateListener != null) {
                    accessoryUpdateListener.onAccessoryUpdateFailure(AccessoryUpdateWorkflow.this.accessory, error);
                }
            }
        } );
    }

    /**
     * The listener is told of success even if the idle screen cannot be shown.
     */
    protected void finishSuccessfully() {
        Log.t("AccessoryUpdateWorkflow", "overallSuccess elapsed time=" + (System.currentTimeMillis() - startTime));
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        BusProvider.getInstance().unregister(this);
        accessory.getDisplayModule().displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                if (accessoryUpdateListener != null) {
                    accessoryUpdateListener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }

            @Override
            public void failure(Accessory accessory, MposError failure) {
                if (accessoryUpdateListener != null) {
                    accessoryUpdateListener.onAccessoryUpdateSuccess(AccessoryUpdateWorkflow.this.accessory);
                }
            }
        });

    }

    /**
     * Must be called before any step runs because it creates the states that every step writes to.
     */
    public void startUpdate(AccessoryUpdateListener accessoryUpdateListener) {
        startTime = System.currentTimeMillis();

        this.accessoryUpdateListener = accessoryUpdateListener;

        // reset state
        states = new UpdateStates();

        states.setSoftwareStatus(new ComponentStatus());
        states.getSoftwareStatus().setActive(false);

        states.setFirmwareStatus(new ComponentStatus());
        states.getFirmwareStatus().setActive(false);

        states.setConfigurationStatus(new ComponentStatus());
        states.getConfigurationStatus().setActive(false);

        states.setEncryptionStatus(new EncryptionStatus());
        states.getEncryptionStatus().setActive(false);

        Callable<Void> starthere = new Callable<Void>() {
            @Override
            public Void call() {
                start();
                return null;
            }
        };

        // With runInBackground true, the default, start() runs through Task.callInBackground;
        // otherwise it runs on the calling thread.
        Task<Void> task = !runInBackground ? Task.call(starthere) : Task.callInBackground(starthere);
        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // Only what start() throws or cancels while it runs reaches this point; errors
                // reported through listeners go to handleFailure directly.
                if (task.isCancelled() || task.isFaulted()) {
                    handleFailure(new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Disconnects are ignored; the workflow simply waits until a CONNECTED event arrives.
     */
    @Subscribe
    public void connectionStateChanged(AccessoryConnectionStateChangedEvent event) {
        Log.t("AccessoryUpdateWorkflow", "AccessoryConnectionStateChangedEvent received: " + event.getConnectionState());

        if (event.getConnectionState() == AccessoryConnectionState.CONNECTED) {
            continueAfterDisconnect();
        }
    }

}
