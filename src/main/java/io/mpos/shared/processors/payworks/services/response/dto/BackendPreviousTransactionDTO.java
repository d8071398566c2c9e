package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * The transaction a transaction follows on from; it has the same shape.
 */
public class BackendPreviousTransactionDTO extends BackendTransactionDTO {
}
