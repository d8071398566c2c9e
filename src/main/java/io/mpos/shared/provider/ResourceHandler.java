/*
 * Tracks which accessories are connected, which transaction runs on which accessory, which
 * workflows are attached to each accessory, and the whitelist of accessories supplied through
 * updateWhitelist. attachTransaction fills two mirror maps and an ongoing set, and
 * detachTransaction clears all three. canTransaction reads that state so that a new transaction
 * starts only when none is ongoing, and only on a connected, unused accessory. Whitelist lookups
 * fail until updateWhitelist is first called. After that, they match accessories by serial suffix
 * and type, and they may rewrite an accessory's type from the matched entry.
 */
package io.mpos.shared.provider;

import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.provider.Provider;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.cache.WhitelistMemoryCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceHandler {

    private static final String TAG = "ResourceHandler";

    private final Provider mProvider;
    private WhitelistCache mWhitelistCache;
    private Set<Accessory> mConnectedAccessories;
    private Set<Transaction> mOngoingTransactions;
    /**
     * Inverse of mTransactionToAccessory; attachTransaction and detachTransaction update both
     * together so lookups in either direction agree.
     */
    private Map<Accessory, Transaction> mAccessoryToTransaction;
    private Map<Transaction, Accessory> mTransactionToAccessory;
    /**
     * A list is created on the first attach or detach for an accessory and then stays in place,
     * possibly empty.
     */
    private Map<Accessory, ArrayList<AbstractWorkflow>> mAccessoryToWorkflow;
    private ProcessingOptionsContainer mProcessingOptionsContainer;
    /**
     * Null until updateWhitelist runs, which means no whitelist is available; an empty list means
     * one is available that matches nothing.
     */
    private List<WhitelistAccessory> mWhitelist;

    public ResourceHandler(Provider provider) {
        mConnectedAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
        mOngoingTransactions = Collections.synchronizedSet(new HashSet<Transaction>());
        mAccessoryToTransaction = Collections.synchronizedMap(new HashMap<Accessory, Transaction>());
        mTransactionToAccessory = Collections.synchronizedMap(new HashMap<Transaction, Accessory>());
        mAccessoryToWorkflow = Collections.synchronizedMap(new HashMap<Accessory, ArrayList<AbstractWorkflow>>());

        mProvider = provider;
        // The lifetime passed is 20 times Helper.MILLISECONDS_PER_MINUTE, so twenty minutes' worth
        // of milliseconds.
        mWhitelistCache = new WhitelistMemoryCache(20L * Helper.MILLISECONDS_PER_MINUTE);
        mWhitelist = null;
    }

    /**
     * Changes the accessory only when it does not report its own type and the types differ;
     * afterwards the two types are equal, so the lookup's type check passes.
     */
    private void conditionallyUpdateAccessory(PaymentAccessory accessory, WhitelistAccessory wlAccessory) {
        // If the accessory does not provide its own type, then we use whatever the server returns.
        if (!accessory.isTypeProvidedByAccessory() && accessory.getType() != wlAccessory.getType()) {
            accessory.setType(wlAccessory.getType());
            Log.d(TAG, "server indicates different accessory type:" + wlAccessory.getType() + " applying this now");
        }
    }

    /**
     * Ensures a list exists for the accessory so attach and detach can call add or remove without
     * a null check; the workflow argument plays no part here.
     */
    private void internalInitForWorkflowAndAccessory(AbstractWorkflow workflow, Accessory accessory) {
        if (mAccessoryToWorkflow.get(accessory) == null) {
            mAccessoryToWorkflow.put(accessory, new ArrayList<AbstractWorkflow>());
        }
    }

    public void addConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.add(accessory);
    }

    /**
     * Both checks run before any write, so a rejected call leaves all three collections unchanged;
     * an accessory and a transaction can each be attached only once until detached.
     */
    public void attachTransaction(Transaction transaction, Accessory accessory) {
        if (isAccessoryUsedForTransaction(accessory)) {
            throw new IllegalArgumentException("This accessory is already attached: " + accessory);
        }
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }

        mAccessoryToTransaction.put(accessory, transaction);
        mTransactionToAccessory.put(transaction, accessory);
        mOngoingTransactions.add(transaction);
    }

    public void attachWorkflow(AbstractWorkflow workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).add(workflow);
    }

    /**
     * True only for a connected accessory with no attached transaction; attached workflows are not
     * considered.
     */
    public boolean canAccessoryDisconnect(Accessory accessory) {
        return !isAccessoryUsedForTransaction(accessory) && isConnected(accessory);
    }

    /**
     * The checks run in a fixed order, and only the first failing one is logged: an ongoing
     * transaction on any accessory blocks a new one, then the accessory must be connected, then it
     * must hold no transaction.
     */
    public boolean canTransaction(Transaction transaction, Accessory accessory) {
        boolean result = false;

        if (isAnyTransactionOngoing()) {
            Log.t(TAG, "transaction is already ongoing");
        } else if (!isConnected(accessory)) {
            Log.t(TAG, "accessory is not registered as connected");
        } else if (isAccessoryUsedForTransaction(accessory)) {
            Log.t(TAG, "accessory is currently utilized");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Each collection is updated from its own argument, and removing an absent key does nothing,
     * so a repeated detach is harmless.
     */
    public void detachTransaction(Transaction transaction, Accessory accessory) {
        mAccessoryToTransaction.remove(accessory);
        mTransactionToAccessory.remove(transaction);
        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    public void detachWorkflow(AbstractWorkflow workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).remove(workflow);
    }

    public ProcessingOptionsContainer getProcessingOptionsContainer() {
        return mProcessingOptionsContainer;
    }

    public Transaction getTransactionRunningOnAccessory(Accessory accessory) {
        return mAccessoryToTransaction.get(accessory);
    }

    /**
     * Throws ACCESSORY_NOT_WHITELISTED when no whitelist is loaded or no entry matches. Throws
     * ACCESSORY_DEACTIVATED when the first full match has status DEACTIVATED in any letter case.
     */
    public WhitelistAccessory getWhitelistAccessoryForAccessory(PaymentAccessory accessory) {
        if (!isWhitelistAvailable()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
        }

        for (WhitelistAccessory wlAccessory : mWhitelist) {
            if (wlAccessory.getSerialNumber() == null) {
                Log.d(TAG, "skipping: whitelist serial number is null");
                continue;
            } else {
                Log.d(TAG, "comparing serial of item:" + wlAccessory.getSerialNumber() + " to accessory:" + accessory.getAccessoryDetails().getSerialNumber());

                // The serial match is a suffix test: an entry serial ABC12345 matches an accessory
                // reporting 12345 or 345, but not 1234.
                if (!wlAccessory.getSerialNumber().endsWith(accessory.getAccessoryDetails().getSerialNumber())) {
                    Log.d(TAG, "skipping: mismatch in serial number");
                    continue;
                } else {
                    Log.d(TAG, "pre comparing type of item:" + wlAccessory.getType() + " to accessory:" + accessory.getType());

                    // Runs before the type check, so for an accessory without its own type, the
                    // first serial match sets its type and then passes the comparison; this change
                    // to the accessory persists after the lookup returns.
                    conditionallyUpdateAccessory(accessory, wlAccessory);

                    Log.d(TAG, "post comparing type of item:" + wlAccessory.getType() + " to accessory:" + accessory.getType());

                    if(wlAccessory.getType() != accessory.getType()) {
                        Log.d(TAG, "skipping: mismatch in type");
                        continue;
                    } else {
                        // A deactivated match ends the search with an exception instead of trying
                        // later entries.
                        if(wlAccessory.getStatus().equalsIgnoreCase("DEACTIVATED")){
                            Log.e(TAG, "accessory is deactivated.");
                            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED));
                        }
                        Log.d(TAG, "found a match");
                        return wlAccessory;
                    }
                }
            }
        }

        throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
    }

    public WhitelistCache getWhitelistCache() {
        return mWhitelistCache;
    }

    /**
     * False both when no workflow was ever attached and when every attached one was detached,
     * leaving an empty list.
     */
    public boolean isAccessoryInWorkflow(Accessory accessory) {
        ArrayList<AbstractWorkflow> workflowsOnAccessory = mAccessoryToWorkflow.get(accessory);
        return workflowsOnAccessory != null && workflowsOnAccessory.size() != 0;
    }

    /**
     * Runs the full lookup, including its possible type change on the accessory, and turns every
     * MposRuntimeException, deactivation included, into false.
     */
    public boolean isAccessoryOnWhiteList(PaymentAccessory accessory) {
        boolean result = false;

        try {
            getWhitelistAccessoryForAccessory(accessory);
            result = true;
        } catch (MposRuntimeException e) {
            // this is fine
        }

        return result;
    }

    public boolean isAccessoryUsedForTransaction(Accessory accessory) {
        return mAccessoryToTransaction.containsKey(accessory);
    }

    public boolean isAnyTransactionOngoing() {
        return mOngoingTransactions.size() > 0;
    }

    public boolean isConnected(Accessory accessory) {
        return mConnectedAccessories.contains(accessory);
    }

    public boolean isOngoing(Transaction transaction) {
        return mOngoingTransactions.contains(transaction);
    }

    public boolean isTransactionAttached(Transaction transaction) {
        return mTransactionToAccessory.containsKey(transaction);
    }

    public boolean isWhitelistAvailable() {
        return mWhitelist != null;
    }

    public void removeConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.remove(accessory);
    }

    public void setProcessingOptionsContainer(ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }

    /**
     * Replaces the whitelist in place: the list is created once, then cleared and refilled from
     * the set, so isWhitelistAvailable stays true after the first call even when the set is empty.
     */
    public void updateWhitelist(final Set<WhitelistAccessory> whitelistAccessories) {
        if(mWhitelist == null) {
            mWhitelist = Collections.synchronizedList(new ArrayList<WhitelistAccessory>());
        }
        mWhitelist.clear();
        mWhitelist.addAll(whitelistAccessories);
    }
}
