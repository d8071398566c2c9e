/*
 * Entry point that builds a provider and a transaction module when constructed, then starts
 * transaction, amendment, printing and card-reading processes on request. Each start method
 * validates its arguments, creates a process, starts or triggers it, and returns it to the caller.
 * Card-present transaction starts are refused while CardPresentTransactionProcess counts one or
 * more instances, and hardReset sets that count back to zero along with resetting the provider.
 * The provider created here is also published through MposHelper as the shared provider.
 */
package io.mpos.shared.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.process.DefaultCardProcess;
import io.mpos.process.DefaultPrintingProcess;
import io.mpos.process.state.TransactionProcessFactory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.DefaultTransactionModule;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionModule;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.Map;

public class DefaultTransactionProvider implements TransactionProvider {

    private static final String TAG = "TransactionProvider";

    /**
     * Process-wide profiler; the constructor marks this provider as its trigger source.
     */
    private Profiler mProfiler = Profiler.getInstance();
    /**
     * Builds the processes returned by amendTransaction and every startTransaction overload.
     */
    private TransactionProcessFactory mTransactionProcessFactory;

    private ProviderWithServerSubsystem mProvider;

    private TransactionModule mTransactionModule;

    private Map<TransactionProcessDetailsStateDetails, LocalizationPrompt> mPromptLookupTable;

    public DefaultTransactionProvider(PlatformToolkit toolkit, ProviderOptions options) {
        mTransactionProcessFactory = new TransactionProcessFactory();

        // The previous shared provider is cleared before the new one is built, and the new one is
        // published right after. Code reading MposHelper then sees this provider's instance.
        MposHelper.clearSharedProvider();
        mProvider = new DefaultProvider(toolkit, options);
        MposHelper.setSharedProvider(mProvider);

        mProfiler.setTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        // The module wraps the same provider instance that was just shared.
        mTransactionModule = new DefaultTransactionModule(mProvider);
    }

    private void checkOngoingCardPresentTransaction() {
        // The static counter is read rather than any instance state. A value of 1 or more stops
        // the call with TRANSACTION_BUSY before any process is created.
        if (CardPresentTransactionProcess.instanceCount.get() >= 1) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A transaction is already ongoing!");
        }
    }

    @Override
    public TransactionProcess amendTransaction(final TransactionParameters transactionParameters,
                                               final BasicTransactionProcessListener listener) {
        // Amendment needs no accessory and skips the busy check, so it is not blocked by an
        // ongoing card-present transaction.
        ParameterValidator.checkNull(
                Arrays.asList(transactionParameters, listener),
                Arrays.asList("transactionParameters", "listener")
        );

        StartableTransactionProcess process =
                mTransactionProcessFactory.createBasicProcess(transactionParameters, listener);
        // Started here, so callers receive a process that is already running.
        process.start();

        return process;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mProvider.getLocalizationToolbox();
    }

    @Override
    public TransactionModule getTransactionModule() {
        return mTransactionModule;
    }

    public void hardReset() {
        ((DefaultProvider)mProvider).hardReset();
        // Setting the counter to 0 lifts the busy check for later startTransaction calls, whatever
        // processes are still counted.
        CardPresentTransactionProcess.instanceCount.set(0);
    }

    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
                                                              PrintingProcessListener listener) {
        // The identifier must be non-null and non-empty. The accessory parameters are checked
        // before their family is read, so a null parameters object is reported by the validator
        // rather than failing inside getAccessoryFamily.
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters),
                Arrays.asList("accessoryParameters")
        );
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters.getAccessoryFamily()),
                Arrays.asList("accessoryFamily")
        );
        // Neither printing nor card reading consults the busy check. The process starts work with
        // the transaction lookup and is returned once that call has been issued.
        DefaultPrintingProcess printingProcess = new DefaultPrintingProcess(accessoryParameters, listener);
        printingProcess.lookupTransaction(transactionIdentifier);
        return printingProcess;
    }

    @Override
    public CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters),
                Arrays.asList("accessoryParameters")
        );
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters.getAccessoryFamily()),
                Arrays.asList("accessoryFamily")
        );

        // As with printing, the listener is not validated before the process is created and told
        // to start reading.
        DefaultCardProcess cardProcess = new DefaultCardProcess(accessoryParameters, listener);

        cardProcess.startReadingCard();

        return cardProcess;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters,
                                               AccessoryParameters accessoryParameters,
                                               TransactionProcessWithRegistrationListener listener) {
        // Delegates with null process parameters, which the factory receives as they are.
        return startTransaction(transactionParameters, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters,
                                                          AccessoryParameters accessoryParameters,
                                                          TransactionProcessParameters processParameters,
                                                          TransactionProcessWithRegistrationListener listener) {
        // Null checks run before the busy check, so a missing argument is reported even while a
        // transaction is ongoing.
        ParameterValidator.checkNull(
                Arrays.asList(transactionParameters, accessoryParameters, listener),
                Arrays.asList("transactionParameters", "accessoryParameters", "listener")
        );
        checkOngoingCardPresentTransaction();

        StartableTransactionProcess process =
                mTransactionProcessFactory.createProcess(transactionParameters, accessoryParameters, processParameters, listener);
        process.start();
        return process;
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters,
                                               TransactionProcessListener listener) {
        // Delegates with null process parameters to the session-based overload.
        return startTransaction(sessionIdentifier, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters,
                                               TransactionProcessParameters processParameters,
                                               TransactionProcessListener listener) {
        // The session identifier is checked for null only, so an empty string passes this step.
        ParameterValidator.checkNull(
                Arrays.asList(sessionIdentifier, accessoryParameters, listener),
                Arrays.asList("sessionIdentifier", "accessoryParameters", "listener")
        );
        checkOngoingCardPresentTransaction();

        // The named-charge process is driven by a session identifier instead of transaction
        // parameters, but is gated by the same busy check.
        StartableTransactionProcess process =
                mTransactionProcessFactory.createNamedChargeProcess(
                        sessionIdentifier, accessoryParameters, processParameters, listener);
        process.start();
        return process;
    }

}
