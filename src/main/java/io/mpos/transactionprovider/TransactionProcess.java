package io.mpos.transactionprovider;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

/**
 * A Transaction - the main object of the transaction provider.
 * You modify/enrich transactions by calling methods on this object. It (or the responses of such modifying tasks) notify you about what is happening.
 * <p></p>Use {@link io.mpos.transactionprovider.TransactionProcessListener} for listening methods and {@link io.mpos.transactionprovider.BasicTransactionProcessListener} for reacting on necessary actions yourself.
 */
public interface TransactionProcess {

    /**
     * The accessory currently used for this transaction.
     *
     * @return the accessory object;
     */
    Accessory getAccessory();

    /**
     * The transaction associated with the process.
     *
     * @return The transaction object.
     */
    Transaction getTransaction();

    /**
     * Additional details about the process at the current time.
     *
     * @return The transaction process details object.
     */
    TransactionProcessDetails getDetails();

    /**
     * Determines, if aborting the current process is possible in the current state.
     *
     * @return Indicates, whether the transaction process can be aborted at the moment or not.
     */
    boolean canBeAborted();

    /**
     * Tries to aborts the process.
     * <p></p>Results can be retrieved through a {@link TransactionProcessListener}.
     *
     * @return indicates, whether it was possible to request an abort.
     */
    boolean requestAbort();
    
    /**
     * Lets the SDK know to continue with the processing of the invoked transaction
     * after the merchant did compare the generated signature with the signature on the transaction receipt.
     */
    void continueWithCustomerSignatureOnReceipt();

    /**
     * Continue after verifying the customer's identity.
     * See {@link TransactionAction#CUSTOMER_IDENTIFICATION}
     * @param verified Whether or not the customer was verified.
     */
    void continueWithCustomerIdentityVerified(boolean verified);
    
    /**
     * Continue with provided signature.
     * See {@link TransactionAction#CUSTOMER_SIGNATURE}
     * @param signature signature as an instance of {@link Bitmap}
     * @param signatureOnReceipt Whether or not the customer signed on the receipt.
     */
    void continueWithCustomerSignature(Bitmap signature, boolean signatureOnReceipt);

    /**
     * Continue with provided signature.
     * See {@link TransactionAction#CUSTOMER_SIGNATURE}
     * @param signature signature as a PNG image byte array
     * @param signatureOnReceipt Whether or not the customer signed on the receipt.
     */
	void continueWithCustomerSignature(byte[] signature, boolean signatureOnReceipt);

    /**
     * Continue with selected application.
     * See {@link TransactionAction#APPLICATION_SELECTION}
     * @param applicationInformation containing the selected application
     */
    void continueWithSelectedApplication(ApplicationInformation applicationInformation);

    /**
     * Sets the listener that receives this process's status and completion callbacks.
     */
    void setTransactionProcessListener(TransactionProcessListener transactionProcessListener);

    /**
     * Detaches the listener set above.
     */
    void removeTransactionProcessListener();
}
