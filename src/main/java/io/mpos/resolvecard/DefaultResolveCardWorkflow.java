/*
 * Turns the presented card into payment details by showing a prompt on the accessory and then
 * asking the card-processing module to detect a card on a chosen set of interfaces.
 * runVerification picks the prompt and the interfaces from the inherited state, and each prompt's
 * success callback either starts detection directly or first waits for the card to be removed. A
 * detection result can build chip or magstripe payment details, switch to a swipe fallback, prompt
 * again, report a contactless upgrade, or lead into the inherited abort and error paths. A
 * Profiler measurement for card detection begins in runVerification and is ended by the success,
 * cancel and failure overrides.
 */
package io.mpos.resolvecard;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.refund.emv.WorkflowHelper;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionState;

import java.util.EnumSet;

public class DefaultResolveCardWorkflow extends AbstractResolveCardWorkflow {

    /**
     * True only during a run in WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE; it is passed to the
     * card module and checked again when the shopper opts out.
     */
    private boolean contactlessUpgradeAllowed;

    Profiler profiler;

    public DefaultResolveCardWorkflow(final DefaultProvider aProvider, final DefaultTransaction aTransaction) {
        super(aProvider, aTransaction);
        profiler = Profiler.getInstance();
    }

    @Override
    protected void notifyFailure(MposError error) {
        // Ends the detection measurement with the error's text before the listener is told; the
        // error must not be null, since its toString is taken.
        profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, error.toString());
        super.notifyFailure(error);
    }

    @Override
    protected void cancelOperation(AbstractCardProcessingModule.CancelReason reason) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "cancel detecting card for reason " + reason.name());
        super.cancelOperation(reason);
    }

    @Override
    protected void succeedOperation(DefaultPaymentDetails paymentDetails) {
        profiler.endMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "got card information, now starting appropriate workflow");
        super.succeedOperation(paymentDetails);
    }

    /**
     * Left empty; in this class detection is started by setOperationListener through
     * runVerification.
     */
    @Override
    protected void startWorkflow() {
    }

    @Override
    protected void runVerification() {
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROCESSING_DETECTING_CARD, "detecting card");
        // The flag is cleared on each run, so a state that allowed an upgrade earlier cannot carry
        // over into a later run in another state.
        this.contactlessUpgradeAllowed = false;

        // Maps the state to a prompt and a set of interfaces. Only CARD_NOT_SUPPORTED and the two
        // swipe-fallback states can wait for card removal first, and they do so when the current
        // payment details came from the chip. For example, WAITING_FOR_CARD_ICC_ONLY opens ICC
        // alone, while WAITING_FOR_CARD opens MAGSTRIPE, ICC and NFC.
        switch (this.state) {
            case WAITING_FOR_CARD:
                showInsertOrSwipePrompt(false, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                break;
            case WAITING_FOR_CARD_ICC_ONLY:
                showInsertCardPrompt(false, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                break;
            case WAITING_FOR_CARD_ALLOW_CONTACTLESS_UPGRADE:
                this.contactlessUpgradeAllowed = true;
                showContactlessUpgradePrompt(false, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC));
                break;
            case INSERT_REQUIRED:
                showInsertCardRetryPrompt(false, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.ICC));
                break;
            case CARD_NOT_SUPPORTED:
                showCardNotSupportedPrompt(applyForcedCvm(), EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                break;
            case MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR:
                // fall through
            case MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR:
                showSwipePrompt(applyForcedCvm(), EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                break;
            default:
                // nothing
        }
    }

    /**
     * Shows INSERT_CARD with the amount; once the accessory confirms, detection starts, after card
     * removal when performRemoval is set. A display failure goes to the error path.
     */
    private void showInsertCardPrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards");

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleFailure(Accessory anAccessory, MposError anError) {
                errorTransaction();
            }

            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            // The generic listener delivers plain objects, so the accessory and the prompt are
            // cast before dispatch.
            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.INSERT_CARD, getFormattedAmount());
    }

    /**
     * Shows the insert-or-swipe prompt with NFC activation. NFC is not among the interfaces passed
     * here; a USER_OPTED_OUT cancel from detection is what becomes the contactless upgrade.
     */
    private void showContactlessUpgradePrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "step0_displayCardPromptPlusContactlessUpgradeAndWaitForCardRemovalAfterwards");

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleFailure(Accessory anAccessory, MposError anError) {
                errorTransaction();
            }

            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.INSERT_OR_SWIPE_CARD_ACTIVATE_NFC, getFormattedAmount());
    }

    /**
     * Shows CARD_NOT_SUPPORTED_ICC_MAGSTRIPE without an amount. A display failure is stored on the
     * transaction before errorTransaction, so the operation listener receives that error.
     */
    private void showCardNotSupportedPrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardNotSupportedPromptAndWaitForCardRemovalAfterwards");

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleFailure(Accessory anAccessory, MposError anError) {
                transaction.setError(anError);
                errorTransaction();
            }

            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.CARD_NOT_SUPPORTED_ICC_MAGSTRIPE);
    }

    /**
     * Unlike the other prompts, a display failure does not end the transaction: detection on the
     * given interfaces starts anyway.
     */
    private void showInsertCardRetryPrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            public void handleFailure(Accessory anAccessory, MposError anError) {
                detectCard(interfaces);
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.INSERT_CARD, getFormattedAmount());
    }

    /**
     * The default prompt, also shown again when detection returns an unrecognised card type; both
     * callers pass MAGSTRIPE, ICC and NFC.
     */
    private void showInsertOrSwipePrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardPromptAndWaitForCardRemovalAfterwards");

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleFailure(Accessory anAccessory, MposError anError) {
                transaction.setError(anError);
                errorTransaction();
            }

            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.INSERT_OR_SWIPE_CARD, getFormattedAmount());
    }

    /**
     * Magstripe-only prompt used for both fallback states. It is called with performRemoval true
     * after an ICC result, so the card must leave the reader before a swipe is awaited.
     */
    private void showSwipePrompt(final boolean performRemoval, final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        Log.t("DefaultResolveCardWorkflow", "displayCardSwipePromptAndWaitForCardRemovalAfterwards");

        WorkflowHelper.displayTextWithPrompt(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
            public void handleFailure(Accessory anAccessory, MposError anError) {
                transaction.setError(anError);
                errorTransaction();
            }

            public void handlePrompt(Accessory anAccessory, LocalizationPrompt aPrompt) {
                if (performRemoval) {
                    detectCardRemoval2(interfaces);
                } else {
                    detectCard(interfaces);
                }
            }

            @Override
            public void onOperationFailure(Object anAccessory, MposError anError) {
                handleFailure((Accessory) anAccessory, anError);
            }

            @Override
            public void onOperationSuccess(Object anAccessory, Object aPrompt) {
                handlePrompt((Accessory) anAccessory, (LocalizationPrompt) aPrompt);
            }
        }, LocalizationPrompt.SWIPE_CARD, getFormattedAmount());
    }

    /**
     * True only when the transaction already holds payment details with source ICC; any other
     * source, or no details at all, gives false. Callers use it as the performRemoval flag.
     */
    private boolean applyForcedCvm() {
        boolean applyForcedCvm = false;
        if (transaction.getPaymentDetails() != null) {
            switch (transaction.getPaymentDetails().getSource()) {
                case ICC:
                    applyForcedCvm = true;
                    break;
                default:
                    break;
            }
        }
        return applyForcedCvm;
    }

    private void detectCard(final EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        // The contactless flag from the current run goes to the module, and the cancel handler
        // reads the field again when it fires.
        transaction.getAccessory().getCardProcessingModule().detectCardOnInterface(interfaces, this.contactlessUpgradeAllowed, new CardProcessingDetectCardListener() {
            @Override
            public void cancel(final PaymentAccessory anAccessory, final AbstractCardProcessingModule.CancelReason aCancelReason) {
                // USER_OPTED_OUT becomes a contactless upgrade only when this run allowed it;
                // otherwise it is only logged and no outcome is reported. Every other reason takes
                // abortOnCancel.
                if (aCancelReason == AbstractCardProcessingModule.CancelReason.USER_OPTED_OUT) {
                    if (contactlessUpgradeAllowed) {
                        upgradeOperation(ResolveCardUpgrade.CONTACTLESS);
                    } else {
                        Log.d("DefaultResolveCardWorkflow", "got opted out from card processing module without allowing it");
                    }
                } else {
                    abortOnCancel(aCancelReason);
                }
            }

            @Override
            public void failure(final PaymentAccessory anAccessory, final MposError anError) {
                // Storing the error first lets errorTransaction's ErrorWorkflow pass it to the
                // operation listener.
                transaction.setError(anError);
                errorTransaction();
            }

            @Override
            public void success(final PaymentAccessory anAccessory, final AbstractCardProcessingModule.CardType aCardType, final MagstripeInformation aMagstripeInformation) {
                Log.t("DefaultResolveCardWorkflow", "got detect card feedback=" + aCardType);
                // EMV leads to the chip path, ICC to a swipe fallback with indicator, and
                // MAGSTRIPE to the magstripe path; any other type shows the insert-or-swipe prompt
                // again. The ICC branch needs the transaction to already hold
                // DefaultPaymentDetails, because they are cast and marked as fallback.
                if (aCardType == AbstractCardProcessingModule.CardType.EMV) {
                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                    completeIcc();
                } else if (aCardType == AbstractCardProcessingModule.CardType.ICC) {
                    // icc card: fall back to swiping with the fallback indicator
                    state = CardWorkflowState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR;
                    ((DefaultPaymentDetails) transaction.getPaymentDetails()).setFallback(true);
                    // The new state makes completeMagstripe tag the later swipe as
                    // MAGNETIC_STRIPE_FALLBACK.
                    showSwipePrompt(true, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE));
                } else if (aCardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
                    transaction.propagateStateChange(TransactionState.AWAITING_CARD_IDENTIFICATION);
                    completeMagstripe(aMagstripeInformation);
                } else {
                    // was not able to detect card - ask user again
                    showInsertOrSwipePrompt(false, EnumSet.of(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE, AbstractCardProcessingModule.ActiveInterface.ICC, AbstractCardProcessingModule.ActiveInterface.NFC));
                }
            }
        });
    }

    /**
     * The source is MAGNETIC_STRIPE_FALLBACK only when the state is
     * MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR, which the ICC detection result sets;
     * MAGSTRIPE_FALLBACK_ALLOWED_WITHOUT_FALLBACK_INDICATOR and every other state give plain
     * MAGNETIC_STRIPE. The scheme is derived from the masked account number, and its name and the
     * track data are placed on the wrapper built around the same paymentDetails passed to
     * succeedOperation.
     */
    private void completeMagstripe(final MagstripeInformation aMagstripeInformation) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        if (state == CardWorkflowState.MAGSTRIPE_FALLBACK_ALLOWED_REQUIRES_INDICATOR) {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
        } else {
            paymentDetails.setSource(PaymentDetailsSource.MAGNETIC_STRIPE);
        }
        PaymentDetailsMagstripeWrapper desiredPaymentDetails = new PaymentDetailsMagstripeWrapper(paymentDetails);
        desiredPaymentDetails.setMagstripeInformation(aMagstripeInformation);
        paymentDetails.setScheme(CardHelper.schemeForAccountNumber(aMagstripeInformation.getMaskedAccountNumber()));
        desiredPaymentDetails.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(paymentDetails.getScheme()));

        // Detection is over at this point, so the display is told to return to idle after its
        // timeout.
        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        this.succeedOperation(paymentDetails);
    }

    /**
     * Only the ICC source is filled in; unlike the magstripe path, no scheme is set here.
     */
    private void completeIcc() {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(PaymentDetailsSource.ICC);

        transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        this.succeedOperation(paymentDetails);
    }

    /**
     * Waits for the card to leave the reader, then detects on the given interfaces. A cancel
     * aborts through abortOnCancel, and a failure stores the error and takes the error path.
     */
    private void detectCardRemoval2(EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces) {
        transaction.getAccessory().getCardProcessingModule().detectCardRemoval(new CardProcessingRemoveCardListener() {
            @Override
            public void cancel(final PaymentAccessory anAccessory, final AbstractCardProcessingModule.CancelReason aCancelReason) {
                abortOnCancel(aCancelReason);
            }

            @Override
            public void failure(final PaymentAccessory anAccessory, final MposError anError) {
                transaction.setError(anError);
                errorTransaction();
            }

            @Override
            public void success(final PaymentAccessory anAccessory) {
                detectCard(interfaces);
            }
        });
    }
}
