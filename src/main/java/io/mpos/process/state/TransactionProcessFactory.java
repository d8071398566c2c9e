/*
 * Builds the transaction process that matches a request and returns it as a
 * StartableTransactionProcess for the caller to start. The type of the TransactionParameters
 * selects the concrete class, and any type a method does not handle raises an MposRuntimeException
 * with PARAMETER_INVALID. There are separate entry points for full processes with an accessory and
 * a registration listener, for basic processes that take only a listener, and for a charge
 * addressed by a transaction identifier.
 */
package io.mpos.process.state;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.CaptureTransactionProcess;
import io.mpos.process.CardNotPresentRefundTransactionProcess;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.process.RefundTransactionProcess;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionProcessFactory {

    /**
     * REFUND builds a card-not-present refund, and CHARGE builds a card-present process whose
     * identifier argument is null. Any other type, for example CAPTURE, is rejected here; capture
     * is handled by createBasicProcess. A null transactionParameters or a null type throws
     * NullPointerException before any process is built.
     */
    public StartableTransactionProcess createProcess(TransactionParameters transactionParameters,
                                             AccessoryParameters accessoryParameters,
                                             TransactionProcessParameters transactionProcessParameters,
                                             TransactionProcessWithRegistrationListener registrationListener) {
        StartableTransactionProcess result;

        switch (transactionParameters.getParametersType()) {
            case REFUND:
                result = new CardNotPresentRefundTransactionProcess(transactionParameters,
                        accessoryParameters, transactionProcessParameters, registrationListener);
                break;
            case CHARGE:
                result = new CardPresentTransactionProcess(transactionParameters,
                        accessoryParameters, transactionProcessParameters, registrationListener, null);
                break;
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }

        return result;
    }

    /**
     * REFUND maps to a different class here than in createProcess: a RefundTransactionProcess that
     * needs no accessory. CAPTURE is accepted here, but CHARGE and every other type are rejected.
     */
    public StartableTransactionProcess createBasicProcess(TransactionParameters transactionParameters, BasicTransactionProcessListener listener){
        StartableTransactionProcess result;
        switch (transactionParameters.getParametersType()){
            case REFUND:
                result = new RefundTransactionProcess(transactionParameters, listener);
                break;
            case CAPTURE:
                result = new CaptureTransactionProcess(transactionParameters, listener);
                break;
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }
        return result;
    }

    /**
     * Uses the same class as the CHARGE case, but with the inputs swapped: the transaction
     * parameters are null and the identifier fills the last argument. A plain
     * TransactionProcessListener stands in the slot that createProcess fills with a registration
     * listener.
     */
    public StartableTransactionProcess createNamedChargeProcess(String transactionIdentifier,
                                                                AccessoryParameters accessoryParameters,
                                                                TransactionProcessParameters transactionProcessParameters,
                                                                TransactionProcessListener listener) {
        StartableTransactionProcess result;
        result = new CardPresentTransactionProcess(null,
                accessoryParameters, transactionProcessParameters, listener, transactionIdentifier);
        return result;
    }
}
