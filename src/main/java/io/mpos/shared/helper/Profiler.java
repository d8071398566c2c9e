/*
 * Holds one shared recording of timing events: each BEGIN, END or ERROR item carries a Category
 * and a UTC timestamp. It sits alongside weak references to the current provider, transaction and
 * accessory, plus phone and accessory identifiers. Items are kept in a CopyOnWriteArrayList, and
 * repeated accessory connect attempts are pruned as they arrive. Reset and persist act only when
 * the caller's TriggerSource equals the active one, so one owner cannot wipe or store another's
 * recording. Persisting hands the work to the provider's TransactionProcessor.
 */
package io.mpos.shared.helper;

import io.mpos.internal.processor.TransactionProcessor;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactions.Transaction;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects profiling data of transaction/provider/accessory connection.
 */
public class Profiler {

    public enum Action {
        BEGIN, END, ERROR;
    }

    public enum Category {
        INTERNAL, PROVIDER, HTTP,
        ACCESSORY_CONNECT, ACCESSORY_UPDATE_CHECK, ACCESSORY_UPDATE, ACCESSORY_PROVISION,
        TRANSACTION_LOOKUP, TRANSACTION_REGISTRATION, TRANSACTION_REFUND, TRANSACTION_CAPTURE,
        TRANSACTION_PROCESSING, TRANSACTION_PROCESSING_UPDATE_CHECK, TRANSACTION_PROCESSING_DETECTING_CARD,
        TRANSACTION_PROCESSING_PAYMENT_WORKFLOW,
        TRANSACTION_PROCESSING_ON_DEVICE,
        TRANSACTION_PROCESSING_ACTION_REQUIRED,
        TRANSACTION_PROCESSING_EXECUTE,
        TRANSACTION_PROCESSING_FINALIZE,
        TRANSACTION_PROCESSING_ABORT,
        TRANSACTION_PROCESSING_VOID,
        TRANSACTION_PROCESSING_ERROR,
        TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
        TRANSACTION_PROVIDER_PRINTING_PROCESS,
        TRANSACTION_PROVIDER_CARD_PROCESS,
        RECEIPT_QUERY, TRANSACTION_QUERY;
    }

    /**
     * Identifies which owner is currently in control of resetting and persisting the recording.
     */
    public enum TriggerSource {
        PROVIDER, TRANSACTION_PROVIDER
    }

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Profiler sharedProfiler;

    private static SimpleDateFormat mUtcDateFormat;

    /**
     * The formatter is built on first use and always renders UTC as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    static String getCurrentUtcString() {
        if (mUtcDateFormat == null) {
            mUtcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            mUtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return mUtcDateFormat.format(new Date());
    }

    public static Profiler getInstance() {
        if (sharedProfiler == null) {
            sharedProfiler = new Profiler();
        }
        return sharedProfiler;
    }

    /**
     * Weak references do not keep these objects alive; the getters return null once they are
     * collected or were never set.
     */
    private WeakReference<DefaultProvider> mProvider;
    private WeakReference<Transaction> mTransaction;
    private WeakReference<Accessory> mAccessory;
    /**
     * Copy-on-write, so readers of getProfileItems iterate a stable snapshot while new items are
     * added.
     */
    private List<ProfilerItem> mProfileItems = new CopyOnWriteArrayList<>();
    /**
     * Start time of the current recording, renewed on each effective reset.
     */
    private String mReferenceTimestamp;
    private String mPhoneInfo;
    private String mAccessoryIdentifier;
    /**
     * Starts as PROVIDER, which lets the constructor's reset call take effect.
     */
    private TriggerSource mTriggerSource = TriggerSource.PROVIDER;

    private Profiler() {
        resetFromTriggerSource(TriggerSource.PROVIDER);
        mReferenceTimestamp = getCurrentUtcString();
    }

    private void addToProfilerItems(ProfilerItem profilerItem) {
        checkAndDeleteAccessoryConnectErrorRepetition(profilerItem);
        this.mProfileItems.add(profilerItem);
    }

    /**
     * Runs only when a new ACCESSORY_CONNECT BEGIN arrives. It scans at most the last five items
     * backwards, since amount goes from 4 down to 0. If two earlier connect BEGINs are found
     * there, everything from the more recent one onward is cleared. For example, with [CB1, E1,
     * CB2, E2] the scan hits CB2 first, then CB1, so CB2 and E2 are removed before the new BEGIN
     * is appended.
     */
    private void checkAndDeleteAccessoryConnectErrorRepetition(ProfilerItem profilerItem) {
        if (profilerItem.getCategory() == Category.ACCESSORY_CONNECT && profilerItem.getAction() == Action.BEGIN) {
            int amount = 4;
            int firstErrorIndex = -1;
            int errorCount = 0;
            for (int i = mProfileItems.size() - 1; i >= 0 && amount >= 0; i--) {
                amount--;
                if (mProfileItems.get(i).getCategory() == Category.ACCESSORY_CONNECT
                        && mProfileItems.get(i).getAction() == Action.BEGIN) {
                    errorCount++;
                    if (errorCount == 1) {
                        firstErrorIndex = i;
                    } else if (errorCount == 2) {
                        mProfileItems.subList(firstErrorIndex, mProfileItems.size()).clear();
                    }
                }
            }
        }
    }

    public void beginMeasurement(Category category, String info) {
        ProfilerItem profilerItem = new ProfilerItem(category, Action.BEGIN, Profiler.getCurrentUtcString(), info);
        addToProfilerItems(profilerItem);
    }

    public void endMeasurement(Category category, String info) {
        ProfilerItem profilerItem = new ProfilerItem(category, Action.END, Profiler.getCurrentUtcString(), info);
        addToProfilerItems(profilerItem);
    }

    /**
     * The error text is stored in mError, while mInfo stays null.
     */
    public void endMeasurementWithError(Category category, String error) {
        ProfilerItem profilerItem = new ProfilerItem(category, Action.ERROR, Profiler.getCurrentUtcString());
        profilerItem.mError = error;
        addToProfilerItems(profilerItem);
    }

    public Accessory getAccessory() {
        return this.mAccessory == null ? null : this.mAccessory.get();
    }

    public String getAccessoryIdentifier() {
        return mAccessoryIdentifier;
    }

    public String getPhoneInfo() {
        return mPhoneInfo;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ProfilerItem> getProfileItems() {
        return mProfileItems;
    }

    public DefaultProvider getProvider() {
        return this.mProvider == null ? null : this.mProvider.get();
    }

    public String getReferenceTimestamp() {
        return mReferenceTimestamp;
    }

    public Transaction getTransaction() {
        return this.mTransaction == null ? null : this.mTransaction.get();
    }

    public TriggerSource getTriggerSource() {
        return mTriggerSource;
    }

    /**
     * Persisting requires a provider that is still reachable. Both success and failure of the
     * persist operation are ignored.
     */
    public void persistFromTriggerSource(TriggerSource triggerSource) {
        // only the active trigger source may persist
        if (mTriggerSource == triggerSource) {
            DefaultProvider provider = getProvider();
            if (provider != null) {
                provider.getTransactionProcessor().persist(new GenericOperationSuccessFailureListener<TransactionProcessor, Void>() {
                    @Override
                    public void onOperationFailure(TransactionProcessor transactionProcessor, MposError me) {

                    }

                    @Override
                    public void onOperationSuccess(TransactionProcessor transactionProcessor, Void aVoid) {

                    }
                });
            }
        }
    }

    /**
     * Clears the items, transaction, accessory and accessory identifier and starts a new reference
     * timestamp. The provider and phone info are kept.
     */
    public void resetFromTriggerSource(TriggerSource triggerSource) {
        if (mTriggerSource == triggerSource) {
            this.mProfileItems.clear();
            this.mTransaction = null;
            this.mAccessory = null;
            this.mAccessoryIdentifier = null;
            this.mReferenceTimestamp = Profiler.getCurrentUtcString();
        }
    }

    public void setAccessory(Accessory accessory) {
        this.mAccessory = new WeakReference<Accessory>(accessory);
    }

    public void setAccessoryIdentifier(String mAccessoryIdentifier) {
        this.mAccessoryIdentifier = mAccessoryIdentifier;
    }

    public void setPhoneInfo(String phoneInfo) {
        this.mPhoneInfo = phoneInfo;
    }

    private void setPhoneInfo(DeviceInformation deviceInformation) {
        mPhoneInfo = deviceInformation.getManufacturer() + " " + deviceInformation.getDeviceName();
    }

    /**
     * Also derives the phone info from the provider's device information as "manufacturer
     * deviceName".
     */
    public void setProvider(DefaultProvider provider) {
        this.mProvider = new WeakReference<DefaultProvider>(provider);
        setPhoneInfo(mProvider.get().getPlatformToolkit().getDeviceInformation());
    }

    public void setTransaction(Transaction transaction) {
        this.mTransaction = new WeakReference<Transaction>(transaction);
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        this.mTriggerSource = triggerSource;
    }

    /**
     * Inner class, so each item belongs to a Profiler instance. mError is assigned after
     * construction by endMeasurementWithError.
     */
    public class ProfilerItem {

        Category mCategory;
        Action mAction;
        String mTimepoint;
        String mInfo;
        String mError;

        public ProfilerItem(Category category, Action action, String timepoint) {
            this.mCategory = category;
            this.mAction = action;
            this.mTimepoint = timepoint;
        }

        public ProfilerItem(Category category, Action action, String timepoint, String info) {
            this.mCategory = category;
            this.mAction = action;
            this.mTimepoint = timepoint;
            this.mInfo = info;
        }

        public Action getAction() {
            return mAction;
        }

        public Category getCategory() {
            return mCategory;
        }

        public String getError() {
            return mError;
        }

        public String getInfo() {
            return mInfo;
        }

        public String getTimepoint() {
            return mTimepoint;
        }

        /**
         * Labels itself "ProfilerData" and quotes info and error, printing 'null' when they are
         * unset.
         */
        @Override
        public String toString() {
            return "ProfilerData{" +
                    "mCategory=" + mCategory +
                    ", mAction=" + mAction +
                    ", mTimepoint=" + mTimepoint +
                    ", mInfo='" + mInfo + '\'' +
                    ", mError='" + mError + '\'' +
                    '}';
        }
    }
}
