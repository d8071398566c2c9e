/*
 * Simulates the card-processing steps of a payment accessory for tests, driven entirely by the
 * current DefaultMockConfiguration. The configured scheme picks canned ICC or magstripe data, and
 * the behavior and option flags decide whether a run ends approved, declined, cancelled or failed.
 * startTransaction stores its listener in a shared field, then either offers two applications for
 * selection or goes straight to authorizeTransaction; continueTransactionWithAppSelection later
 * resumes that same path. authorizeTransaction attaches mock payment details, plays an optional
 * PIN sequence and otherwise reports the outcome from a background task after the configured long
 * delay. continueTransactionWithOnlineAuthorization then sends the final result to the stored
 * listener, so startTransaction must run first on the same instance.
 */
package io.mpos.mock.accessory.modules;

import bolts.Continuation;
import bolts.Task;

import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultApplicationInformation;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

public class MockCardProcessingModule extends AbstractCardProcessingModule {

	/**
	 * Set by startTransaction and read later by the background tasks of authorizeTransaction and
	 * continueTransactionWithOnlineAuthorization; a later startTransaction replaces it for all of
	 * them.
	 */
	CardProcessingStartTransactionListener startTransactionListener;

	public MockCardProcessingModule(PaymentAccessory accessory) {
		super(accessory);
	}

	/**
	 * Builds new ICC payment details on each call; the scheme read from the current configuration
	 * chooses between two fixed sets of application name, identifier, masked number, encrypted
	 * data with its key serial number and cryptogram tag list, and any scheme other than
	 * MASTERCARD takes the VISA branch.
	 */
	private DefaultPaymentDetails createMockPaymentDetails() {
		DefaultPaymentDetails mockPaymentDetails = new DefaultPaymentDetails();
		mockPaymentDetails.setSource(PaymentDetailsSource.ICC);

		IccInformation iccInformation = new IccInformation();
		final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(mockPaymentDetails);

		iccInformation.setCardSequenceNumber("2");
		iccInformation.setExpirationDate("200606");

		paymentDetailsIccWrapper.setIccInformation(iccInformation);

		// Read at call time, so a configuration change between transactions switches the canned
		// data.
		if (DefaultMockConfiguration.getCurrent().getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {

			mockPaymentDetails.setScheme(PaymentDetailsScheme.MASTERCARD);

			paymentDetailsIccWrapper.setApplicationName("Mocked MasterCard");
			paymentDetailsIccWrapper.setApplicationIdentifier(EnDecodeHelper.toHex("a0000000041010"));

			iccInformation.setMaskedAccountNumber("541333******0045");
			iccInformation.setSredData("0de70cc437d4a3b263af9b3b51203bf7dcf31a37279ee329");
			iccInformation.setSredKSN("ffff9900022222e00265");

			// The hex string is parsed into a flat list of TLV objects and stored through
			// setDataArqc.
			paymentDetailsIccWrapper
					.setDataArqc(TLVHelper
							.deserializeFlatTlvObjects(ByteHelper
									.fromHexString("9F2701809F360200199F2608C9963104653807E69F3901059F4104000000515F3401039F10120210A0000F240000420300000000000000FF9F37042B4B2523950500000480009A031405149F21031034319C01005F2A020978820258009F1A0202769F34034203009F3303E040C89F3501229F1E0831323334353637388408A0000000041010029F090200029B02E8009F0607A00000000410109F02060000000010009F03060000000000009F120A4D6173746572436172645F25030401015F280200569F4502DAC09F0E0500000000009F0F05F870A498009F0D05FC50A000009F4005F000F0A0019F160F2020202020202020202020202020205F20104D54495030382D32204D4344203930415F2D06656E646566729F080200025F3601025F300202018E1C0000000000000000410342031E031F00000000000000000000000000")));
		} else {

			mockPaymentDetails.setScheme(PaymentDetailsScheme.VISA);

			paymentDetailsIccWrapper.setApplicationName("Mocked VISA");
			paymentDetailsIccWrapper.setApplicationIdentifier(EnDecodeHelper.toHex("A0000000031010"));

			iccInformation.setMaskedAccountNumber("476173******0119");
			iccInformation.setSredData("8738ccd2aa71b0766d77a23f833bd9ede284304c68ff91f0");
			iccInformation.setSredKSN("ffff9900022222e0025f");

			paymentDetailsIccWrapper
					.setDataArqc(TLVHelper
							.deserializeFlatTlvObjects(ByteHelper
									.fromHexString("9F2701809F360200729F2608A396CC549D69B3DB9F3901059F41040000004F5F3401019F100706010A03A000009F3704B713B895950500000480009A031405149F21031015039C01005F2A02097882025C009F1A0202769F34030203009F3303E040C89F3501229F1E0831323334353637388407A00000000310109F0902008C9B02E8009F0607A00000000310109F02060000000010009F03060000000000009F120F4352454449544F20444520564953415F25030907015F280208409F4502DAC59F0E0500100000009F0F05F0400098009F0D05F0400088009F4005F000F0A0019F160F2020202020202020202020202020205F201A56495341204143515549524552205445535420434152442030319F0802008C5F3601025F300202018E1C00000000000000001E0302031F000000000000000000000000000000")));
		}

		return mockPaymentDetails;
	}

	/**
	 * Payment details are set first because handlePinEntry casts and changes them; if
	 * handlePinEntry returns true it has already ended the transaction, so only a false result
	 * schedules the outcome task below.
	 */
	private void authorizeTransaction(final DefaultTransaction transaction) {
		transaction.setPaymentDetails(createMockPaymentDetails());
		// The task below reads this object instead of calling getCurrent again.
		final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
		if (!handlePinEntry(transaction, startTransactionListener)) {
			Task.callInBackground(new Callable<Void>() {
				@Override
				public Void call() {
					if (startTransactionListener != null) {
						try {
							// Simulates processing time; an interrupt is only printed and the
							// outcome is still reported.
							Thread.sleep(configuration.getDelayLong());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// DECLINE_OFFLINE marks the transaction declined with AAC data before
						// notifying, ABORT reports a user cancel, ERROR an accessory error, and
						// every other behavior goes on to online authorization.
						if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.DECLINE_OFFLINE)) {
							declineTransaction(transaction);
							startTransactionListener.declined(mAccessory, transaction);
						} else if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.ABORT)) {
							startTransactionListener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
						} else if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.ERROR)) {
							startTransactionListener.failure(mAccessory, transaction,
									new DefaultMposError(ErrorType.ACCESSORY_ERROR));
						} else {
							// ASK_SIGNATURE overrides any earlier verification, so with PIN_ASK_OK
							// also set the PIN set by handlePinEntry is replaced by SIGNATURE
							// here.
							if (configuration.getPaymentAccessoryOptions()
									.contains(MockConfiguration.PaymentAccessoryOptions.ASK_SIGNATURE)) {
								((DefaultPaymentDetails) transaction.getPaymentDetails())
										.setCustomerVerification(PaymentDetailsCustomerVerification.SIGNATURE);
							}

							startTransactionListener.onlineAuthorization(mAccessory, transaction);
						}
					}

					return null;
				}
			}).continueWith(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) {
					// An exception thrown inside the task, for example by a listener call, ends up
					// here and is reported as a failure to the stored listener.
					if (task.isCancelled() || task.isFaulted()) {
						startTransactionListener.failure(mAccessory, transaction,
								new DefaultMposError(task.getError()));
					}
					return null;
				}
			});
		}
	}

	/**
	 * Sends numberOfPinEntries UPDATED events counted from 1, e.g. 4 sends counts 1, 2, 3, 4, as
	 * if digits were typed one by one; it runs on the caller's thread and blocks about 30 ms per
	 * entry.
	 */
	private void sendPinUpdates(final Transaction transaction, final CardProcessingStartTransactionListener listener,
			int numberOfPinEntries) {
		for (int i = 1; i <= numberOfPinEntries; i++) {
			final DefaultPinInformation pinInformation = new DefaultPinInformation(PinInformationStatus.UPDATED, i);
			final String[] textLines = DefaultPinInformation.constructPINEntryText(pinInformation, mAccessory
					.getDisplayModule().getLineWidth(), mAccessory.getLocale());
			listener.pinUpdate(mAccessory, (DefaultTransaction) transaction, pinInformation, textLines);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Returns true when the simulated PIN entry already ended the transaction (cancelled or declined).
	private boolean handlePinEntry(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener) {
		final EnumSet<MockConfiguration.PaymentAccessoryOptions> paymentAccessoryOptions = DefaultMockConfiguration.getCurrent()
				.getPaymentAccessoryOptions();
		// The PIN flow runs only when PIN_ASK_OK or PIN_WRONG is set; otherwise the method returns
		// false without sending any update.
		if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_ASK_OK)
				|| paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG)) {
			((DefaultPaymentDetails) transaction.getPaymentDetails())
				.setCustomerVerification(PaymentDetailsCustomerVerification.PIN);
			DefaultPinInformation pinInformation = new DefaultPinInformation(PinInformationStatus.STARTED, 0);
			String[] textLines = DefaultPinInformation.constructPINEntryText(pinInformation, mAccessory
					.getDisplayModule().getLineWidth(), mAccessory.getLocale());
			listener.pinUpdate(mAccessory, transaction, pinInformation, textLines);

			// PIN_LAST_TRY or PIN_RETRY first simulate a failed attempt: four digits, then
			// LAST_TRY, or INCORRECT when PIN_RETRY is set, which wins if both are present; the
			// second attempt follows below.
			if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_LAST_TRY)
					|| paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_RETRY)) {
				sendPinUpdates(transaction, listener, 4);
				PinInformationStatus pinInformationStatus = PinInformationStatus.LAST_TRY;
				if(paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_RETRY)) {
					pinInformationStatus = PinInformationStatus.INCORRECT;
				}
				pinInformation = new DefaultPinInformation(pinInformationStatus, 0);
				textLines = DefaultPinInformation.constructPINEntryText(pinInformation, mAccessory.getDisplayModule()
						.getLineWidth(), mAccessory.getLocale());
				listener.pinUpdate(mAccessory, transaction, pinInformation, textLines);
			}


			// ABORT cancels after two digits and returns true, so authorizeTransaction schedules
			// nothing more.
			if (MockConfiguration.PaymentAccessoryBehavior.ABORT == DefaultMockConfiguration.getCurrent().getPaymentAccessoryBehavior()) {
				sendPinUpdates(transaction, listener, 2);
				listener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
				return true;
			} else {
				sendPinUpdates(transaction, listener, 4);
				// PIN_ASK_OK is checked before PIN_WRONG, so with both set the PIN completes,
				// false is returned and authorization goes on.
				if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_ASK_OK)) {
					pinInformation = new DefaultPinInformation(PinInformationStatus.COMPLETED, 4);
					textLines = DefaultPinInformation.constructPINEntryText(pinInformation, mAccessory
							.getDisplayModule().getLineWidth(), mAccessory.getLocale());
					listener.pinUpdate(mAccessory, transaction, pinInformation, textLines);
					return false;
				}

				if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG)) {
					pinInformation = new DefaultPinInformation(PinInformationStatus.INCORRECT, 4);
					textLines = DefaultPinInformation.constructPINEntryText(pinInformation, mAccessory
							.getDisplayModule().getLineWidth(), mAccessory.getLocale());
					listener.pinUpdate(mAccessory, transaction, pinInformation, textLines);
				}

				// Only PIN_WRONG reaches this point: the status becomes DECLINED on the caller's
				// thread, while the declined callback follows after the long delay on a background
				// thread.
				declineTransaction(transaction);
				Task.callInBackground(new Callable<Void>() {
					@Override
					public Void call() {
						try {
							Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayLong());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						listener.declined(mAccessory, transaction);
						return null;
					}
				});
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs payment details already on the transaction; it sets DECLINED and stores a fixed TLV
	 * list as AAC data through a new wrapper around those details.
	 */
	private void declineTransaction(DefaultTransaction transaction) {
		transaction.setStatus(TransactionStatus.DECLINED);
		final PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
		paymentDetailsIccWrapper.setDataAac(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString("8a0101")));
	}

	@Override
	public void setNewTransaction(DefaultTransaction transaction) {
	}

	@Override
	public void startTransaction(final DefaultTransaction transaction,
			final CardProcessingStartTransactionListener listener, Integer operationTimout) {
		startTransactionListener = listener;


		final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();

		// With ICC_WITH_MULTIPLE_APPS the flow stops after offering two applications and resumes
		// only when continueTransactionWithAppSelection is called.
		if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
			List<ApplicationInformation> applicationInformation = new ArrayList<ApplicationInformation>();

			if (configuration.getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
				applicationInformation.add(new DefaultApplicationInformation(0, "Mocked MasterCard", "a000000004101001"));
				applicationInformation
						.add(new DefaultApplicationInformation(1, "Mocked MasterCard Checkings", "a000000004101002"));
			} else {
				applicationInformation.add(new DefaultApplicationInformation(0, "Mocked VISA", "A000000003101001"));
				applicationInformation.add(new DefaultApplicationInformation(1, "Mocked VISA DEBIT", "A000000003101002"));
			}
			startTransactionListener.appSelection(mAccessory, transaction, applicationInformation);
		} else {
			authorizeTransaction(transaction);
		}
	}

	@Override
	public void continueTransactionWithAppSelection(final DefaultTransaction transaction, ApplicationInformation applicationInformation, final GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {
		// Success with a null result is sent on a background thread while authorizeTransaction
		// starts at once on the caller's thread, so the two can interleave; applicationInformation
		// is not read and the details come from createMockPaymentDetails.
		Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() {
				if (listener != null) {
					listener.onOperationSuccess(mAccessory, null);
				}
				return null;
			}
		});
		authorizeTransaction(transaction);
	}

	@Override
	public void startNFCTransaction(final DefaultTransaction transaction,
			final CardProcessingStartTransactionListener listener) {
	}

	@Override
	public void requestPIN(final DefaultTransaction transaction, boolean pinByPass, final CardProcessingRequestPINListener listener) {

	}

	@Override
	public void abortTransaction(DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
		// A non-null listener is always told of failure with TRANSACTION_ERROR; with a null
		// listener nothing happens.
		if (listener != null) {
				listener.failure(mAccessory, transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "DefaultTransaction aborted"));
		}
	}

    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean authorizationSucceeded, final CardProcessingContinueTransactionListener listener) {

        // The continue listener gets success first; authorizationSucceeded is not read, and after
        // the delay the stored start listener is told declined only for DECLINE_ONLINE, otherwise
        // approved.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                if (listener != null) {
                    listener.success(mAccessory, transaction);
                }

				final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();

				if (startTransactionListener != null) {
					try {
						Thread.sleep(configuration.getDelayLong());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.DECLINE_ONLINE)) {
						transaction.setStatus(TransactionStatus.DECLINED);
						startTransactionListener.declined(mAccessory, transaction);
					} else {
						startTransactionListener.approved(mAccessory, transaction);
					}
				}

                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    startTransactionListener.failure(mAccessory, transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    @Override
	public void detectCardOnInterface(EnumSet<ActiveInterface> activeInterface, boolean pinByPass,
			final CardProcessingDetectCardListener listener) {
		// Captured once and used by the task after its delay.
		final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
		Task.callInBackground(new Callable<Void>() {
			// Unlike the other tasks, an interrupt here is thrown out of call, so the task faults
			// and the listener is not called.
			public Void call() throws InterruptedException {
				Thread.sleep(configuration.getDelayLong());
				// MAGSTRIPE returns canned track data with encrypted data and key serial number
				// for the scheme; every other source reports an EMV card with null data, leaving
				// ICC data to startTransaction.
				if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
					MagstripeInformation magstripeInformation;
					if (configuration.getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
						magstripeInformation = new MagstripeInformation(
								";510000*********0069=1412220085130111?<");
						magstripeInformation.setSredData(
								"bb1380f00f839e062bfa1c47c0e9bb790ba11520bb29b0cd04acff8a6078dc1dbee66ddcefb2308caa8ff0812d864d9d");
						magstripeInformation.setSredKSN("ffff0203d1daa400000d");
					} else {
						magstripeInformation = new MagstripeInformation(
							";476173XXXXXX0671=15122201350607689?6");
						magstripeInformation.setSredData(
							"9ad308d38b76c96276e5630d4031c4fe51bebe68621100aa7cb7e684aa0d559c5b4c3e3edbe66635");
						magstripeInformation.setSredKSN("ffff0203d1daa4000009");
					}
					listener.success(mAccessory, CardType.MAGSTRIPE, magstripeInformation);
				} else {
					listener.success(mAccessory, CardType.EMV, null);
				}
				return null;
			}
		});
	}

	@Override
	public void  detectCardRemoval(final CardProcessingRemoveCardListener listener) {
		// Removal is reported after the long delay; with a null listener the task only waits.
		Task.callInBackground(new Callable<Void>() {
			@Override
			public Void call() {
				try {
					Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayLong());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.success(mAccessory);
				}
				return null;
			}
		});
	}
}
