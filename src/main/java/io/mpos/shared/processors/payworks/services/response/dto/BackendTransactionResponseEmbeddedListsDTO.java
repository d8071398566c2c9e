/*
 * Holds the receipts of several listed transactions as two lists, one of customer receipts and one
 * of merchant receipts. Both are stored and returned by reference with no checks, and either list
 * is null until set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Embedded part of a transaction list: the receipts of the listed transactions.
 */
public class BackendTransactionResponseEmbeddedListsDTO {

    private List<BackendTransactionReceiptDTO> customerReceipt;
    private List<BackendTransactionReceiptDTO> merchantReceipt;

    public List<BackendTransactionReceiptDTO> getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(List<BackendTransactionReceiptDTO> customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public List<BackendTransactionReceiptDTO> getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(List<BackendTransactionReceiptDTO> merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }
}
