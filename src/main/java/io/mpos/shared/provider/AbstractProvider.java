/*
 * Base class for payment providers. The constructor pushes platform services into static helpers
 * (default locale, asset loader, logger) and builds an InternalEventQueue on the platform's event
 * dispatcher. Every add and remove listener method delegates to that queue, so registration and
 * dispatch live there, and some adders first reject null. Subclasses are expected to assign the
 * processors, provider mode and supported actions, and to keep the accessory set current through
 * addAccessory and removeAccessory. hardReset resets only the event queue.
 */
package io.mpos.shared.provider;

import io.mpos.internal.processor.AccessoryProcessor;
import io.mpos.internal.processor.TransactionProcessor;
import io.mpos.internal.processor.TransactionQueryProcessor;
import io.mpos.accessories.Accessory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.listener.InternalEventQueue;
import io.mpos.transactions.TransactionAction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractProvider implements ProviderWithServerSubsystem {

	/**
	 * Key under which the platform logger is registered with Log in the constructor.
	 */
	private final static String DEFAULT_LOGGER_KEY = "DEFAULT_LOGGER";
	/**
	 * Static and public, and overwritten by every constructor call with the device locale, so when
	 * several providers exist the last one constructed decides its value for all code reading it.
	 */
	public static Locale DefaultLocale;

	/**
	 * The four processor and mode fields below are never assigned in this class, so their getters
	 * return null until a subclass sets them.
	 */
	protected AccessoryProcessor mAccessoryProcessor;
	protected ProviderMode mProviderMode;
	protected TransactionProcessor mTransactionProcessor;
	protected TransactionQueryProcessor mTransactionQueryProcessor;
	protected InternalEventQueue mInternalEventQueue;
    protected PlatformToolkit mPlatformToolkit;

	/**
	 * Starts empty. getSupportedActions hands out this same EnumSet, so changes made by a caller
	 * affect the provider.
	 */
	protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);
	/**
	 * The synchronized wrapper makes single add and remove calls thread-safe. Iterating over it,
	 * including over the set returned by getAccessories, still needs a synchronized block on the
	 * set.
	 */
	protected Set<Accessory> mAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
	protected LocalizationToolbox mLocalizationToolbox;
	
    /**
     * Order matters: the event queue and the static locale come first. Log.clear runs before
     * Log.init, so loggers registered by an earlier provider are dropped and only this platform's
     * logger remains, in debug mode when the build is a debug build. The options argument is not
     * read in this constructor.
     */
    public AbstractProvider(final PlatformToolkit platformToolkit, final ProviderOptions options) {
		mInternalEventQueue = new InternalEventQueue(platformToolkit.getEventDispatcher());
		DefaultLocale = platformToolkit.getDeviceInformation().getLocale();
		AssetsHandler.init(platformToolkit.getAssetsLoader());
		Log.clear();
        Log.init(DEFAULT_LOGGER_KEY, platformToolkit.getLogger(), platformToolkit.isDebugBuild());
		mLocalizationToolbox = platformToolkit.getLocalizationToolbox();
		mPlatformToolkit = platformToolkit;
    }

	/**
	 * Set semantics apply, so adding an accessory that equals one already present changes nothing.
	 */
	protected void addAccessory(final Accessory accessory) {
		mAccessories.add(accessory);
	}

	/**
	 * No null check here, unlike the connection-state, provision, update and transaction adders.
	 * Whatever is passed goes straight to the queue.
	 */
	@Override
	public void addAccessoryComponentListener(
			final AccessoryComponentListener listener) {
		mInternalEventQueue.addAccessoryComponentListener(listener);
	}

	@Override
	public void addAccessoryConnectionStateListener(
			final AccessoryConnectionStateListener listener) {
		// A null listener is rejected with IllegalArgumentException before the queue is touched.
		// The same guard is repeated in the other checked adders below.
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addAccessoryConnectionStateListener(listener);
    }

	@Override
	public void addAccessoryProvisionListener(
			final AccessoryProvisionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addAccessoryProvisionListener(listener);
	}

	@Override
	public void addAccessoryUpdateListener(
			final AccessoryUpdateListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addAccessoryUpdateListener(listener);
	}

	@Override
	public void addCaptureTransactionListener(
			final CaptureTransactionListener listener) {
		mInternalEventQueue.addCaptureTransactionListener(listener);
	}
	
	@Override
	public void addProviderComponentListener(
			final ProviderComponentListener listener) {
		mInternalEventQueue.addProviderComponentListener(listener);
	}

	@Override
	public void addQueryTransactionsListener(
			final QueryTransactionsListener listener) {
		mInternalEventQueue.addQueryTransactionsListener(listener);
	}

	/**
	 * The receipt listener is registered through the queue's receipt-send method; the names differ
	 * but refer to the same listener list.
	 */
	@Override
	public void addSendCustomerReceiptListener(
			final SendCustomerReceiptListener listener) {
		mInternalEventQueue.addReceiptSendListener(listener);
	}

	@Override
	public void addTransactionListener(
			final TransactionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addTransactionListener(listener);
	}

	@Override
	public void addTransactionLookupWithSessionIdentifierListener(
			final TransactionLookupWithSessionIdentifierListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addTransactionLookupWithSessionIdentifierListener(
				listener);
	}

	@Override
	public void addTransactionLookupWithTransactionIdentifierListener(
			final TransactionLookupWithTransactionIdentifierListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue
				.addTransactionLookupWithTransactionIdentifierListener(listener);
	}

	@Override
	public void addTransactionRefundListener(
			final RefundTransactionListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addTransactionRefundListener(listener);
	}

	@Override
	public void addTransactionRegisterListener(
			final TransactionRegisterListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener must not be null");
		}
		mInternalEventQueue.addTransactionRegisterListener(listener);
	}

	/**
	 * Returns the live synchronized set, not a copy, so later addAccessory and removeAccessory
	 * calls are visible to the caller.
	 */
	@Override
	public Set<Accessory> getAccessories() {
		return this.mAccessories;
	}

	public AccessoryProcessor getAccessoryProcessor() {
		return mAccessoryProcessor;
	}
	
	@Override
	public LocalizationToolbox getLocalizationToolbox() {
    	return mLocalizationToolbox;
    }

	public PlatformToolkit getPlatformToolkit() {
		return mPlatformToolkit;
	}

	@Override
	public ProviderMode getProviderMode() {
		return mProviderMode;
	}

	@Override
	public EnumSet<TransactionAction> getSupportedActions() {
		return mSupportedActions;
	}

	public TransactionProcessor getTransactionProcessor() {
		return mTransactionProcessor;
	}
    /**
     * Resets only the internal event queue. Accessories, processors, provider mode and supported
     * actions keep their values.
     */
    public void hardReset() {
        mInternalEventQueue.reset();
    }
	/**
	 * Each concrete provider must supply its own reaction when an accessory disconnects.
	 */
	public abstract void internalReactToAccessoryDisconnect(AbstractAccessory accessory);

	/**
	 * Removal matches by equals; removing an accessory that is not present does nothing.
	 */
	protected void removeAccessory(final Accessory accessory) {
		mAccessories.remove(accessory);
	}
	

	/**
	 * None of the remove methods check for null; each passes the listener straight to the matching
	 * queue method.
	 */
	@Override
	public void removeAccessoryComponentListener(
			final AccessoryComponentListener listener) {
		mInternalEventQueue.removeAccessoryComponentListener(listener);
	}
	@Override
	public void removeAccessoryConnectionStateListener(
			final AccessoryConnectionStateListener listener) {
		mInternalEventQueue.removeAccessoryConnectionStateListener(listener);
	}

	@Override
	public void removeAccessoryProvisionListener(
			final AccessoryProvisionListener listener) {
		mInternalEventQueue.removeAccessoryProvisionListener(listener);
	}

	@Override
	public void removeAccessoryUpdateListener(
			final AccessoryUpdateListener listener) {
		mInternalEventQueue.removeAccessoryUpdateListener(listener);
	}

	@Override
	public void removeCaptureTransactionListener(
			final CaptureTransactionListener listener) {
		mInternalEventQueue.removeCaptureTransactionListener(listener);
	}
	
	@Override
	public void removeProviderComponentListener(
			final ProviderComponentListener listener) {
		mInternalEventQueue.removeProviderComponentListener(listener);
	}

	@Override
	public void removeQueryTransactionsListener(
			final QueryTransactionsListener listener) {
		mInternalEventQueue.removeQueryTransactionsListener(listener);
	}

	/**
	 * Mirrors addSendCustomerReceiptListener by using the queue's receipt-send removal method.
	 */
	@Override
	public void removeSendCustomerReceiptListener(
			final SendCustomerReceiptListener listener) {
		mInternalEventQueue.removeReceiptSendListener(listener);
	}

	@Override
	public void removeTransactionListener(
			final TransactionListener listener) {
		mInternalEventQueue.removeTransactionListener(listener);
	}

	@Override
	public void removeTransactionLookupWithSessionIdentifierListener(
			final TransactionLookupWithSessionIdentifierListener listener) {
		mInternalEventQueue
				.removeTransactionLookupWithSessionIdentifierListener(listener);
	}

	@Override
	public void removeTransactionLookupWithTransactionIdentifierListener(
			final TransactionLookupWithTransactionIdentifierListener listener) {
		mInternalEventQueue
				.removeTransactionLookupWithTransactionIdentifierListener(listener);
	}

	@Override
	public void removeTransactionRefundListener(
			final RefundTransactionListener listener) {
		mInternalEventQueue.removeTransactionRefundListener(listener);
	}

	/**
	 * Removes from the same queue list that addTransactionRegisterListener fills.
	 */
	@Override
	public void removeTransactionRegisterListener(
			final TransactionRegisterListener listener) {
		mInternalEventQueue.removeTransactionRegisterListener(listener);
	}
}
