/*
 * Factory methods that pick implementations at runtime. Accessory, account, transaction and
 * transaction-query processors are the mock classes when the provider mode is MOCK and the
 * non-mock classes for any other mode. The payment workflow is chosen first by transaction type
 * and then by how the card was read, and a delay after a failed connect is chosen by connection
 * type. Nothing is kept between calls, and the private constructor prevents instances.
 */
package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.internal.processor.AccessoryProcessor;
import io.mpos.internal.processor.AccountProcessor;
import io.mpos.internal.processor.TransactionProcessor;
import io.mpos.internal.processor.TransactionQueryProcessor;
import io.mpos.payworks.processor.AccountsProcessor;
import io.mpos.payworks.processor.PayworksAccessoryProcessor;
import io.mpos.payworks.processor.PayworksTransactionProcessor;
import io.mpos.payworks.processor.PayworksTxQueryProcessor;
import io.mpos.mockprovider.MockAccessoryProvider;
import io.mpos.mockprovider.MockCredentialsProvider;
import io.mpos.mockprovider.MockTransactionListProvider;
import io.mpos.mockprovider.MockTransactionProvider;
import io.mpos.core.workflows.WorkflowCallbacks;
import io.mpos.refund.emv.NfcChargeWorkflow;
import io.mpos.refund.emv.NfcRefundWorkflow;
import io.mpos.refund.emv.PaymentEmvChargeWorkflow;
import io.mpos.refund.emv.PaymentEmvRefundWorkflow;
import io.mpos.refund.emv.PaymentMagstripeChargeWorkflow;
import io.mpos.refund.emv.PaymentMagstripeRefundWorkflow;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.transaction.workflow.DefaultTransactionWorkflow;
import io.mpos.transaction.workflow.TransactionWorkflow;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.transactions.DefaultTransaction;

public class ProviderHelper {

    private static final String LOG_TAG = "ProviderHelper";

    private ProviderHelper() {
        // static class
    }

    public static AccessoryProcessor createAccessoryProcessor(DeviceInformation deviceInformation, Provider provider, ProviderOptions providerOptions) {
        AccessoryProcessor processor;
        // Only MOCK has its own branch; a null options object or a null mode throws
        // NullPointerException before any processor is built.
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                processor = new MockAccessoryProvider(provider);
                break;
            default:
                processor = new PayworksAccessoryProcessor(deviceInformation, provider, providerOptions);
                break;
        }
        return processor;
    }

    public static AccountProcessor createAccountProcessor(DeviceInformation deviceInformation, AssetsLoader assetsLoader, ProviderMode providerMode) {
        AccountProcessor processor;
        // Takes the mode directly rather than from ProviderOptions. The mock branch receives only
        // the mode, while the other also gets device information and the assets loader.
        switch (providerMode) {
            case MOCK:
                processor = new MockCredentialsProvider(providerMode);
                break;
            default:
                processor = new AccountsProcessor(deviceInformation, assetsLoader, providerMode);
                break;
        }
        return processor;
    }

    public static TransactionProcessor createTransactionProcessor(DeviceInformation deviceInformation, Provider provider, ProviderOptions providerOptions) {
        TransactionProcessor processor;
        // Same MOCK-or-default rule as the accessory factory.
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                processor = new MockTransactionProvider(provider);
                break;
            default:
                processor = new PayworksTransactionProcessor(deviceInformation, provider, providerOptions);
                break;
        }
        return processor;
    }

    public static TransactionQueryProcessor createTransactionQueryProcessor(DeviceInformation deviceInformation, Provider provider, ProviderOptions providerOptions) {
        TransactionQueryProcessor processor;
        // Same MOCK-or-default rule as the accessory factory.
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                processor = new MockTransactionListProvider(provider);
                break;
            default:
                processor = new PayworksTxQueryProcessor(deviceInformation, provider, providerOptions);
                break;
        }
        return processor;
    }

    public static TransactionWorkflow createTransactionWorkflow(DefaultProvider provider) {
        // Unlike the processor factories this ignores provider mode and always builds
        // DefaultTransactionWorkflow.
        return new DefaultTransactionWorkflow(provider);
    }

    private static WorkflowCallbacks getPaymentWorkflowForChargeTransaction(
            DefaultProvider provider,
            DefaultTransaction transaction) {
        PaymentWorkflow workflow;
        // Both magnetic stripe sources share one workflow, as do both NFC sources; any other
        // source yields null, which getPaymentWorkflowForTransaction passes to its caller.
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                workflow = new PaymentEmvChargeWorkflow(provider, transaction);
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                workflow = new PaymentMagstripeChargeWorkflow(provider, transaction);
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                workflow = new NfcChargeWorkflow(provider, transaction);
                break;
            default:
                workflow = null;
                break;
        }
        return workflow;
    }

    private static WorkflowCallbacks getPaymentWorkflowForRefundTransaction(
            DefaultProvider provider,
            DefaultTransaction transaction) {
        PaymentWorkflow workflow;
        // Mirrors the charge selection with the refund workflow classes, with the same null result
        // for an unlisted source.
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                workflow = new PaymentEmvRefundWorkflow(provider, transaction);
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                workflow = new PaymentMagstripeRefundWorkflow(provider, transaction);
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                workflow = new NfcRefundWorkflow(provider, transaction);
                break;
            default:
                workflow = null;
                break;
        }
        return workflow;
    }

    public static WorkflowCallbacks getPaymentWorkflowForTransaction(DefaultProvider provider, DefaultTransaction transaction) {
        WorkflowCallbacks workflow;
        // CHARGE and PREAUTHORIZE both get the charge workflows; other types give null, so callers
        // must check the result before use.
        switch (transaction.getType()) {
            case CHARGE:
            case PREAUTHORIZE:
                workflow = getPaymentWorkflowForChargeTransaction(provider, transaction);
                break;
            case REFUND:
                workflow = getPaymentWorkflowForRefundTransaction(provider, transaction);
                break;
            default:
                workflow = null;
                break;
        }
        return workflow;
    }

    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType connectionType) {
        long timeout = 0L;
        // AUDIO_JACK and SERIAL_PORT get 500; every other connection type keeps the initial 0.
        switch (connectionType) {
            case AUDIO_JACK:
            case SERIAL_PORT:
                timeout = 500L;
                break;
            default:
                break;
        }
        return timeout;
    }
    
}
