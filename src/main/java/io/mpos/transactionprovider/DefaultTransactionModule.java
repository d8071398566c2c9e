/*
 * Turns the callback-based Provider into one result per request for three operations: looking up a
 * transaction by identifier, querying a page of transactions, and emailing a customer receipt.
 * Each method registers an anonymous Provider listener first and then starts the request on the
 * same provider. Each listener compares the request values passed back with its own captured ones.
 * On a match it forwards the result to the caller's listener and unregisters itself; results for
 * other requests leave it in place.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

/**
 * The provider is the only field; all per-request state lives in the values captured by the
 * anonymous listeners each call creates.
 */
public class DefaultTransactionModule implements TransactionModule {

    /**
     * Used both to issue requests and to add and remove the result listeners.
     */
    private Provider mProvider;

    public DefaultTransactionModule(final Provider provider) {
        mProvider = provider;
    }

    /**
     * On success the caller gets the transaction and a null error; on failure it gets a null
     * transaction and the error. The identifier passed on is always the requested one.
     */
    @Override
    public void lookupTransaction(final String transactionIdentifier,
                                  final LookupTransactionListener listener) {
        // The value list and the name list are paired by position.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier),
                                            Arrays.asList("transactionIdentifier"));
        mProvider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String requestedTransactionIdentifier,
                                                                            MposError error) {
                // The null check keeps equals off a null echoed identifier, and a result for any
                // other identifier leaves this listener registered to wait for its own.
                if (requestedTransactionIdentifier != null && requestedTransactionIdentifier.equals(transactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, null, error);
                    // Unregistering after notifying means later results for the same identifier no
                    // longer reach the caller.
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String requestedTransactionIdentifier,
                                                                            Transaction transaction) {
                if (requestedTransactionIdentifier != null && requestedTransactionIdentifier.equals(transactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });
        // Issued only after the listener is added, so a result delivered during this call is still
        // caught.
        mProvider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters,
                                  QueryTransactionsListener listener) {
        // Defaults are sortAscendingByTimestamp false, offset 0 and limit 20, so the call is the
        // same as asking for the first 20 entries in non-ascending timestamp order.
        queryTransactions(filterParameters, false, 0, 20, listener);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters,
                                  final boolean sortAscendingByTimestamp,
                                  final int offset,
                                  final int limit,
                                  final QueryTransactionsListener listener) {
        final FilterParameters filterParametersToUse;
        // A null filter is replaced by a default-built one, and that replacement is both sent to
        // the provider and used in matches, so the echoed filter is compared with the very object
        // that was sent.
        if (filterParameters == null) {
            filterParametersToUse = new FilterParameters.Builder().build();
        } else {
            filterParametersToUse = filterParameters;
        }

        // Provider callbacks are shared across requests, so the listener filters by the request
        // parameters and only the matching query completes and unregisters it.
        mProvider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsSuccess(FilterParameters requestedFilterParameters,
                                                   boolean requestedSortAscendingByTimestamp,
                                                   int requestedOffset,
                                                   int requestedLimit,
                                                   List<Transaction> transactions) {
                // The caller receives the echoed values; with a null filter it therefore gets the
                // default-built filter rather than null.
                if (matches(requestedFilterParameters, requestedSortAscendingByTimestamp, requestedOffset, requestedLimit)) {
                    listener.onCompleted(requestedFilterParameters, requestedSortAscendingByTimestamp, requestedOffset, requestedLimit, transactions, null);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters,
                                                   boolean sortAscendingByTimestamp,
                                                   int offset,
                                                   int limit,
                                                   MposError mposError) {
                if (matches(filterParameters, sortAscendingByTimestamp, offset, limit)) {
                    listener.onCompleted(filterParameters, sortAscendingByTimestamp, offset, limit, null, mposError);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }

            // Example: a listener for offset 20 and limit 20 ignores a result echoed with offset
            // 0, even when filter and sort agree; filter equality depends on
            // FilterParameters.equals.
            private boolean matches(FilterParameters requestedFilterParameters,
                                    boolean requestedSortAscendingByTimestamp,
                                    int requestedOffset,
                                    int requestedLimit) {
                return filterParametersToUse.equals(requestedFilterParameters)
                        && requestedSortAscendingByTimestamp == sortAscendingByTimestamp
                        && requestedOffset == offset
                        && requestedLimit == limit;
            }
        });
        mProvider.queryTransactions(filterParametersToUse, sortAscendingByTimestamp, offset, limit);
    }

    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier,
                                                  final String emailAddress,
                                                  final SendReceiptListener listener) {
        // Only the transaction identifier comes back in the callbacks, so two sends for the same
        // transaction to different addresses cannot be told apart, and the first result matches
        // both.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, emailAddress),
                                            Arrays.asList("transactionIdentifier", "email"));
        mProvider.addSendCustomerReceiptListener(new SendCustomerReceiptListener() {

            @Override
            public void onCustomerReceiptSendSuccess(String requestedTransactionIdentifier) {
                // Calling equals on the captured identifier makes a null echoed identifier simply
                // fail to match.
                if (transactionIdentifier.equals(requestedTransactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, null);
                    mProvider.removeSendCustomerReceiptListener(this);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }

            @Override
            public void onCustomerReceiptSendFailure(String requestedTransactionIdentifier,
                                                     MposError mposError) {
                if (transactionIdentifier.equals(requestedTransactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, mposError);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }
        });
        // Started after registration, as in the other two methods.
        mProvider.sendCustomerReceiptForTransaction(transactionIdentifier, emailAddress);
    }

}
