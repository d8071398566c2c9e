/*
 * Translates between the backend service's DTOs and the SDK's domain objects in both directions.
 * Responses such as transactions, receipts, refund details, processing options, whitelisted
 * accessories and generated keys become domain objects. Transaction parameters, payment details,
 * accessory update state and profiler metrics become request payloads. Enum and string pairs go
 * through ten static BiMap tables, which the first constructor call fills and later instances
 * reuse. createTransactionFromBackendTransactionDTO is the widest path: it fans out to the smaller
 * create…FromDTO helpers for each nested section and calls itself for a previous transaction.
 * Strings with no mapping generally come back as null or as an UNKNOWN constant rather than
 * raising an error.
 */
package io.mpos.shared.processors.payworks.services.response;

import io.mpos.accessory.update.ComponentStatus;
import io.mpos.accessory.update.EncryptionStatus;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.options.ProcessingOptions;
import io.mpos.internal.options.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.receipts.impl.ClearingDetailsImpl;
import io.mpos.receipts.impl.EmvData;
import io.mpos.receipts.impl.ReceiptImpl;
import io.mpos.receipts.impl.ReceiptLineItemImpl;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCardDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendClearingDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCustomerVerificationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCustomerVerificationSignatureDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendErrorDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPaymentDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPaymentDetailsIccDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPreviousTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptDetailsEntityDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptLineItemDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendShopperDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionReceiptDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseEmbeddedDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseEmbeddedListsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderRequiredEntitiesFileDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultReceiptDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultShopperDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.text.BiMap;
import io.mpos.text.SignatureImageEncoder;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-instance data. Every instance reads the same static tables, so any instance gives
 * the same conversions once the tables exist.
 */
public class DTOConversionHelper {

    /**
     * Log tag for the warnings written when a currency, scheme, processing option behavior or CVM
     * string cannot be mapped.
     */
    public static final String TAG = "ConversionHelper";

    /**
     * Acts as the initialisation flag: the constructor builds every table only while this one is
     * still null.
     */
    static BiMap<TransactionStatusDetailsCodes, String> transactionStatusDetailsCodesLookupTable;
    /**
     * Each table pairs an SDK enum constant with the string the backend uses. getKey turns a
     * backend string into the constant, and getValue turns the constant back into the string, so
     * one table serves both response parsing and payload building.
     */
    static BiMap<TransactionType, String> transactionTypeLookupTable;
    static BiMap<TransactionStatus, String> transactionStatusLookupTable;
    static BiMap<RefundDetailsStatus, String> refundDetailsStatusStringLookupTable;
    static BiMap<RefundTransactionCode, String> refundTransactionCodeLookupTable;
    static BiMap<RefundDetailsProcess, String> refundDetailsProcessLookupTable;
    static BiMap<PaymentDetailsCustomerVerification, String> paymentDetailsCustomerVerificationLookupTable;
    static BiMap<PaymentDetailsSource, String> paymentDetailsSourceLookupTable;
    static BiMap<AccessoryType, String> accessoryTypeLookupTable;
    static BiMap<ReceiptLineItemKey, String> receiptLineItemKeyLookupTable;

    /**
     * Only the first construction fills the ten tables. After that,
     * transactionStatusDetailsCodesLookupTable is non-null and later instances skip straight to
     * reuse. None of the init methods reads another table, so their order here only decides which
     * table is assigned first.
     */
    public DTOConversionHelper() {
        synchronized (this) {
            if (transactionStatusDetailsCodesLookupTable == null) {
                initTransactionStatusDetailsCodesLookupTable();
                initTransactionTypeLookupTable();
                initTransactionStatusLookupTable();
                initRefundDetailsStatusLookupTable();
                initRefundProcessLookupTable();
                initPaymentDetailsCostumerVerificationLookupTable();
                initPaymentDetailsSourceLookupTable();
                initAccessoryTypeLookupTable();
                initReceiptLineItemKeyLookupTable();
                initRefundTransactionCodeLookupTable();
            }
        }
    }

    /**
     * Copies holder name, expiry month and year, fingerprint and masked number as they are. The
     * scheme string is converted only when the DTO has one, so a card without a scheme keeps
     * whatever default DefaultCardDetails starts with, and no scheme warning is logged for it.
     */
    private CardDetails createCardDetailsFromDTO(BackendCardDetailsDTO dto) {
        DefaultCardDetails cardDetails = new DefaultCardDetails();
        cardDetails.setCardHolderName(dto.getCardholderName());
        cardDetails.setExpiryMonth(dto.getExpiryMonth());
        cardDetails.setExpiryYear(dto.getExpiryYear());
        cardDetails.setFingerprint(dto.getFingerprint());
        cardDetails.setMaskedCardNumber(dto.getMaskedCardNumber());
        if (dto.getScheme() != null) {
            cardDetails.setScheme(createPaymentDetailsSchemeFromString(dto.getScheme()));
        }
        return cardDetails;
    }

    /**
     * Plain field-by-field copy into a new ClearingDetailsImpl, including both the transaction
     * identifier and the original transaction identifier. dto must be non-null, which the
     * transaction converter checks before calling.
     */
    private ClearingDetails createClearingDetailsFromDTO(BackendClearingDetailsDTO dto) {
        ClearingDetailsImpl clearingDetails = new ClearingDetailsImpl();
        clearingDetails.setAuthorizationCode(dto.getAuthorizationCode());
        clearingDetails.setCompleted(dto.getCompleted());
        clearingDetails.setInstitute(dto.getInstitute());
        clearingDetails.setMerchantId(dto.getMerchantId());
        clearingDetails.setTransactionIdentifier(dto.getTransactionIdentifier());
        clearingDetails.setOriginalTransactionIdentifier(dto.getOriginalTransactionIdentifier());
        clearingDetails.setStatusText(dto.getStatusText());
        clearingDetails.setTerminalId(dto.getTerminalId());
        return clearingDetails;
    }

    /**
     * A null label or value becomes an empty string, so every line item built here carries
     * non-null text. The key comes from the caller: the fixed receipt fields use fixed keys, while
     * detail sections look up the key from the entry itself. dto must be non-null because its
     * getters are called directly.
     */
    private ReceiptLineItem createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey key, BackendReceiptLineItemDTO dto) {
        String label = dto.getLabel() == null ? "" : dto.getLabel();
        String value = dto.getValue() == null ? "" : dto.getValue();
        return new ReceiptLineItemImpl(key, label, value);
    }

    /**
     * Returns null, not an empty set, when the backend sent no process list. A list with only
     * unrecognised entries gives an empty set. Strings the table does not know are dropped
     * silently, and repeats collapse because an EnumSet holds each constant once. Example:
     * [SAME_CARD, FOO, SAME_CARD] gives {SAME_CARD}.
     */
    private EnumSet<RefundDetailsProcess> createRefundDetailsProcesses(List<String> processes) {
        if (processes == null) {
            return null;
        } else {
            EnumSet<RefundDetailsProcess> refundDetailsProcesses = EnumSet.noneOf(RefundDetailsProcess.class);
            for (String process : processes) {
                // The first lookup only filters out unknown strings; the second lookup gets the
                // constant to add.
                if (refundDetailsProcessLookupTable.getKey(process) != null) {
                    refundDetailsProcesses.add(refundDetailsProcessLookupTable.getKey(process));
                }
            }
            return refundDetailsProcesses;
        }
    }

    /**
     * Returns the table's result as it is. No fallback to RefundTransactionCode.UNKNOWN happens
     * here, so only the four registered strings are certain to map.
     */
    private RefundTransactionCode createRefundTransactionCodeFromString(String value) {
        return refundTransactionCodeLookupTable.getKey(value);
    }

    /**
     * A null DTO gives null, which createRefundTransactionList uses to skip the entry. Type and
     * status are mapped through the same tables that the main transaction conversion uses. The
     * optional code and status details are added only when their nested values exist.
     */
    private DefaultRefundTransaction createRefundTransactionFromDTO(BackendRefundTransactionDTO backendRefundTransactionDTO) {
        if (backendRefundTransactionDTO == null) {
            return null;
        } else {
            DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
            refundTransaction.setType(createTransactionTypeFromString(backendRefundTransactionDTO.getType()));
            refundTransaction.setIdentifier(backendRefundTransactionDTO.getIdentifier());
            refundTransaction.setAmount(backendRefundTransactionDTO.getAmount());
            refundTransaction.setCurrency(backendRefundTransactionDTO.getCurrency());
            refundTransaction.setStatus(transactionStatusLookupTable.getKey(backendRefundTransactionDTO.getStatus()));
            // getCreated() must be non-null here, because getTime() is read from it without a
            // check.
            refundTransaction.setCreatedTimestamp(backendRefundTransactionDTO.getCreated().getTime());

            // The code is read only when both the type details block and its code are present;
            // otherwise the refund keeps no code.
            if (backendRefundTransactionDTO.getTypeDetails() != null && backendRefundTransactionDTO.getTypeDetails().getCode() != null) {
                refundTransaction.setCode(createRefundTransactionCodeFromString(backendRefundTransactionDTO.getTypeDetails().getCode()));
            }

            BackendStatusDetailsDTO statusDetailsDTO = backendRefundTransactionDTO.getStatusDetails();
            // Status details without a description are skipped, the same rule the top-level
            // transaction conversion applies.
            if (statusDetailsDTO != null && statusDetailsDTO.getDescription() != null) {
                refundTransaction.setStatusDetails(createTransactionStatusDetailsFromDTO(statusDetailsDTO));
            }

            return refundTransaction;
        }
    }

    /**
     * Never returns null: an absent DTO list gives an empty list, so callers can iterate the
     * refund transactions without a null check.
     */
    private List<RefundTransaction> createRefundTransactionList(List<BackendRefundTransactionDTO> backendRefundTransactionDTOs) {
        List<RefundTransaction> list;
        if (backendRefundTransactionDTOs == null) {
            list = new ArrayList<RefundTransaction>();
        } else {
            // The DTO list is sorted in place before conversion. The output runs oldest created
            // first, and the list passed in is reordered as well.
            backendRefundTransactionDTOs = sortRefundTransactionsDTOListByCreatedDate(backendRefundTransactionDTOs);

            list = new ArrayList<RefundTransaction>();
            for (BackendRefundTransactionDTO backendRefundTransactionDTO : backendRefundTransactionDTOs) {
                DefaultRefundTransaction transaction = createRefundTransactionFromDTO(backendRefundTransactionDTO);

                // createRefundTransactionFromDTO returns null only for a null element, so null
                // entries in the input list are left out instead of being added.
                if (transaction != null) {
                    list.add(transaction);
                }
            }
        }
        return list;
    }

    /**
     * Matching is exact and case-sensitive, unlike the encryption and update status converters.
     * Unknown strings are ignored, and a null list gives an empty set, never null. Each element
     * must be non-null because equals is called on it. Example: [PIN, pin, SRED] gives {PIN,
     * SRED}.
     */
    private EnumSet<WhitelistAccessory.RequiredEncryption> createRequiredEncryptionsFromStrings(List<String> strings) {
        EnumSet<WhitelistAccessory.RequiredEncryption> result = EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class);

        if(strings != null) {
            for(String element : strings) {
                if(element.equals("SRED")) {
                    result.add(WhitelistAccessory.RequiredEncryption.SRED);
                } else if(element.equals("PIN")) {
                    result.add(WhitelistAccessory.RequiredEncryption.PIN);
                } else if(element.equals("GENERIC")) {
                    result.add(WhitelistAccessory.RequiredEncryption.GENERIC);
                }
            }
        }

        return result;
    }

    /**
     * Copies only email and identifier. dto must be non-null; the transaction converter checks
     * this.
     */
    private ShopperDetails createShopperDetailsFromDTO(BackendShopperDetailsDTO dto) {
        DefaultShopperDetails details = new DefaultShopperDetails();
        details.setEmail(dto.getEmail());
        details.setIdentifier(dto.getIdentifier());
        return details;
    }

    /**
     * Only the application fee, the included tip and the metadata go into this nested details
     * section. Amount, currency, type and the other fields are set directly on the registration
     * payload by createTransactionRegistrationDTOFromTransactionParameters.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransactionParameters(TransactionParameters transactionParams) {
        BackendTransactionDetailsDTO backendTransactionDetailsDTO = new BackendTransactionDetailsDTO();
        backendTransactionDetailsDTO.setApplicationFee(transactionParams.getApplicationFee());
        backendTransactionDetailsDTO.setIncludedTipAmount(transactionParams.getIncludedTipAmount());
        backendTransactionDetailsDTO.setMetadata(transactionParams.getMetadata());
        return backendTransactionDetailsDTO;
    }

    /**
     * Sorts ascending by creation date, oldest first. Collections.sort is stable, so entries that
     * compare equal keep their input order. An entry with no created date compares as equal to any
     * other. Example: creation times t3, t1, t2 come out as t1, t2, t3. The same list object is
     * returned.
     */
    private List<BackendRefundTransactionDTO> sortRefundTransactionsDTOListByCreatedDate(List<BackendRefundTransactionDTO> backendRefundTransactionDTOs) {
        Collections.sort(backendRefundTransactionDTOs, new Comparator<BackendRefundTransactionDTO>() {
            @Override
            public int compare(BackendRefundTransactionDTO lhs, BackendRefundTransactionDTO rhs) {
                if (lhs.getCreated() == null || rhs.getCreated() == null) {
                    return 0;
                } else {
                    return lhs.getCreated().compareTo(rhs.getCreated());
                }
            }
        });
        return backendRefundTransactionDTOs;
    }

    /**
     * dto.getIccData() must be non-null; createPaymentDetailsFromDTO checks this before calling.
     * Each of the four hex fields arqc, arpc, aac and tc goes through the same steps: hex to
     * bytes, then a parse into a flat TLV array. A field is handed to the wrapper only when the
     * string is present and the parse returns non-null, so a missing or unparseable field is
     * skipped and the others still go through.
     */
    private void updatePaymentDetailsIccData(DefaultPaymentDetails paymentDetails, BackendPaymentDetailsDTO dto) {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);

        if (dto.getIccData().getArqc() != null) {
            TlvObject[] flatTlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(dto.getIccData().getArqc()));
            if (flatTlvObjects != null) {
                iccWrapper.setDataArqc(flatTlvObjects);
            }
        }

        if (dto.getIccData().getArpc() != null) {
            TlvObject[] flatTlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(dto.getIccData().getArpc()));
            if (flatTlvObjects != null) {
                iccWrapper.setDataArpc(flatTlvObjects);
            }
        }

        if (dto.getIccData().getAac() != null) {
            TlvObject[] flatTlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(dto.getIccData().getAac()));
            if (flatTlvObjects != null) {
                iccWrapper.setDataAac(flatTlvObjects);
            }
        }

        if (dto.getIccData().getTc() != null) {
            TlvObject[] flatTlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(dto.getIccData().getTc()));
            if (flatTlvObjects != null) {
                iccWrapper.setDataTc(flatTlvObjects);
            }
        }
    }

    /**
     * Tolerates null at both levels: a missing embedded DTO or a missing logging section gives
     * null instead of an exception.
     */
    public String createAccessTokenFromResponseEmbeddedDTO(BackendTransactionResponseEmbeddedDTO embeddedDTO){
        return embeddedDTO != null && embeddedDTO.getLogging() != null ? embeddedDTO.getLogging().getAccessToken() : null;
    }

    /**
     * dto.getData() must be non-null. The HSM public key is copied as it is, while every key and
     * signature field is Base64-decoded into bytes. The sred and pin blocks are each optional and
     * handled the same way. Within each block, the terminal management key and signature are
     * optional too, so a response with only a pin block fills only the pin fields.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGenerateAccessoryServiceResponse(BackendGenerateKeysAccessoryServiceResponseDTO dto) {
        AccessoryKeys accessoryKeys = new AccessoryKeys();

        accessoryKeys.setHsmPublicKey(dto.getData().getHsmPublicKey());

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn sred = dto.getData().getSred();
        if(sred != null) {
            accessoryKeys.setSredKey(Helper.decodeBase64AsBytes(sred.getKey()));
            accessoryKeys.setSredIksn(dto.getData().getSred().getIksn());
            if(sred.getTerminalManagement() != null) {
                accessoryKeys.setSredTerminalManagementKey(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getKey()));
                accessoryKeys.setSredTerminalManagementSignature(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getSignature()));
            }
        }

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn pin = dto.getData().getPin();
        if(pin != null) {
            accessoryKeys.setPinKey(Helper.decodeBase64AsBytes(pin.getKey()));
            accessoryKeys.setPinIksn(dto.getData().getPin().getIksn());
            if(pin.getTerminalManagement() != null) {
                accessoryKeys.setPinTerminalManagementKey(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getKey()));
                accessoryKeys.setPinTerminalManagementSignature(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getSignature()));
            }
        }

        return accessoryKeys;
    }

    /**
     * Reverse lookup for the reader model strings. Only the seven strings registered in
     * initAccessoryTypeLookupTable are certain to give a type; for any other string the caller
     * gets whatever the table returns.
     */
    public synchronized AccessoryType createAccessoryTypeFromString(String accessoryTypeRepresentation) {
        return accessoryTypeLookupTable.getKey(accessoryTypeRepresentation);
    }
    /**
     * Gives the backend string for a type, which is the same text as the enum constant's name for
     * every registered type.
     */
    public String createAccessoryTypeString(AccessoryType routeType) {
        return accessoryTypeLookupTable.getValue(routeType);
    }

    /**
     * Takes a snapshot of the Profiler singleton: the reference timestamp, the phone info and one
     * trace point for each profile item. Accessory, transaction and provider sections are added
     * only when present. profiler.getProvider() itself must be non-null, because only its options
     * are checked.
     */
    public synchronized BackendMetricsDTO createBackendMetricsDTO() {
        Profiler profiler = Profiler.getInstance();

        BackendMetricsDTO metrics = new BackendMetricsDTO();
        metrics.setReference(profiler.getReferenceTimestamp());
        metrics.setPhone(profiler.getPhoneInfo());

        // Traces
        for(Profiler.ProfilerItem item : profiler.getProfileItems()) {
            // Category and action are sent as enum names, together with the timepoint, the error
            // and the info text of the item.
            metrics.addTracepoint(new BackendMetricsDTO.TracePoint(item.getCategory().name(), item.getAction().name(), item.getTimepoint(), item.getError(), item.getInfo()));
        }

        // Accessory
        Accessory accessory = profiler.getAccessory();
        if(accessory != null) {
            // The accessory section holds the serial number, the type's toString text and the
            // profiler's own accessory identifier. getAccessoryDetails() must be non-null here.
            metrics.setAccessory(new BackendMetricsDTO.Accessory(accessory.getAccessoryDetails().getSerialNumber(), accessory.getType().toString(), profiler.getAccessoryIdentifier()));
        }

        // Transaction
        Transaction transaction = profiler.getTransaction();
        if(transaction != null) {
            metrics.setTransaction(new BackendMetricsDTO.Transaction(transaction.getIdentifier(), transaction.getSessionIdentifier()));
        }

        // Provider
        ProviderOptions options = profiler.getProvider().getProviderOptions();
        if(options != null) {
            // The provider mode is sent as its toString text, paired with the merchant identifier
            // from the same options.
            metrics.setProvider(new BackendMetricsDTO.Provider(options.getProviderMode().toString(), options.getMerchantIdentifier()));
        }

        return metrics;
    }


    /**
     * Builds the outgoing payment details payload in three steps: customer verification, masked
     * track2 and account number, then the ICC data block. details must be a DefaultPaymentDetails,
     * because it is cast at several points. selectApplicationAcknowledgeRequested decides which
     * single ICC field goes out: true sends aac, false sends tc, and the other field stays unset.
     */
    public synchronized BackendPaymentDetailsDTO createBackendPaymentDetailsDTO(PaymentDetails details, boolean selectApplicationAcknowledgeRequested) {
        BackendPaymentDetailsDTO backendPaymentDetailsDTO = new BackendPaymentDetailsDTO();

        if(details.getCustomerVerification() != null) {
            BackendCustomerVerificationDTO backendCustomerVerificationDTO = new BackendCustomerVerificationDTO();
            backendCustomerVerificationDTO.setType(paymentDetailsCustomerVerificationLookupTable.getValue(details.getCustomerVerification()));
            backendPaymentDetailsDTO.setCustomerVerification(backendCustomerVerificationDTO);

            // Only SIGNATURE and PIN_AND_SIGNATURE get a signature block; every other verification
            // sends only its type string.
            if(details.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE)
                    || details.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
                BackendCustomerVerificationSignatureDTO backendCustomerVerificationSignatureDTO = new BackendCustomerVerificationSignatureDTO();
                PaymentDetailsSignatureWrapper wrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) details);

                // The image is encoded only when the wrapper holds a signature; otherwise the
                // image field is explicitly null.
                backendCustomerVerificationSignatureDTO.setImage(wrapper.getSignature() != null ? SignatureImageEncoder.encodeToString(wrapper.getSignature(), 2) : null);

                // An UNKNOWN signature type is left out rather than sent by name.
                if (wrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                    backendCustomerVerificationSignatureDTO.setType(wrapper.getType().name());
                }

                // The signature block is attached only if it carries an image or a type, so an
                // empty signature object is never sent.
                if (backendCustomerVerificationSignatureDTO.getImage() != null || backendCustomerVerificationSignatureDTO.getType() != null) {
                    backendCustomerVerificationDTO.setSignature(backendCustomerVerificationSignatureDTO);
                }
            }
        }

        // When sourceHasICCData() is true, the masked values come from the ICC information. Every
        // other source, including manual entry, is read through the magstripe wrapper. If the
        // chosen information object is null, both masked fields stay unset.
        if(((DefaultPaymentDetails) details).sourceHasICCData()) {
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(details);
            if(wrapper.getIccInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(wrapper.getIccInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(wrapper.getIccInformation().getMaskedAccountNumber());
            }
        } else {
            PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(details);
            if(wrapper.getMagstripeInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(wrapper.getMagstripeInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(wrapper.getMagstripeInformation().getMaskedAccountNumber());
            }
        }

        // The ICC data block is always attached, even for magstripe sources. It is empty when the
        // chosen field is absent or serialises to null.
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) details);
        BackendPaymentDetailsIccDataDTO iccDataDTO = new BackendPaymentDetailsIccDataDTO();

        if(selectApplicationAcknowledgeRequested) {
            if(wrapper.getDataAac() != null) {
                // The TLV objects are serialised back to bytes and sent as hex text, the reverse
                // of updatePaymentDetailsIccData.
                byte[] aacData = TLVHelper.serializeFlatTlvObjects(wrapper.getDataAac());
                if(aacData != null) {
                    iccDataDTO.setAac(ByteHelper.toHexShortString(aacData));
                }
            }
        } else {
            if (wrapper.getDataTc() != null) {
                byte[] tcdata = TLVHelper.serializeFlatTlvObjects(wrapper.getDataTc());
                if (tcdata != null) {
                    iccDataDTO.setTc(ByteHelper.toHexShortString(tcdata));
                }
            }
        }

        backendPaymentDetailsDTO.setIccData(iccDataDTO);
        return backendPaymentDetailsDTO;
    }

    /**
     * The reverse of createReceiptDetailsFromDTO. The authorization code sits at the top level,
     * while application id, label, transaction status information and terminal verification result
     * go under a new emv entity. receiptDetails must be non-null.
     */
    public synchronized BackendReceiptDetailsDTO createBackendReceiptDetailsDTO(EmvData receiptDetails) {
        BackendReceiptDetailsDTO backendReceiptDetailsDTO = new BackendReceiptDetailsDTO();

        backendReceiptDetailsDTO.setAuthorizationCode(receiptDetails.getAuthorizationCode());
        backendReceiptDetailsDTO.setEmv(new BackendReceiptDetailsEntityDTO());
        backendReceiptDetailsDTO.getEmv().setApplicationID(receiptDetails.getApplicationId());
        backendReceiptDetailsDTO.getEmv().setApplicationLabel(receiptDetails.getApplicationLabel());
        backendReceiptDetailsDTO.getEmv().setTransactionStatusInformation(receiptDetails.getTransactionStatusInformation());
        backendReceiptDetailsDTO.getEmv().setTerminalVerificationResult(receiptDetails.getTerminalVerificationResult());

        return backendReceiptDetailsDTO;
    }

    /**
     * Only amount and currency are sent. The currency goes out as its ISO code, taken through
     * CurrencyWrapper.
     */
    public synchronized BackendCaptureTransactionPayloadDTO createCaptureTransactionPayloadDTOFromTransactionParameters(TransactionParameters transactionParams) {
        BackendCaptureTransactionPayloadDTO captureTransactionPayloadDTO = new BackendCaptureTransactionPayloadDTO();
        captureTransactionPayloadDTO.setAmount(transactionParams.getAmount());
        captureTransactionPayloadDTO.setCurrency(new CurrencyWrapper(transactionParams.getCurrency()).getIsoCode());
        return captureTransactionPayloadDTO;
    }

    /**
     * The component version is sent as serverVersion and isActive as updated. The items are
     * converted one by one through the array overload below.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO createComponentInformationDTOFromComponentInformation(ComponentStatus componentInformation) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO componentInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO();
        componentInformationDTO.setServerVersion(componentInformation.getVersion());
        componentInformationDTO.setUpdated(componentInformation.isActive());
        componentInformationDTO.setItems(createConfigurationInformationDTOFromConfigurationInformation(componentInformation.getItems()));
        return componentInformationDTO;
    }

    /**
     * Passes name, version, hash and signature to the DTO constructor in that order.
     * configurationItem must be non-null.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem configurationItem) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO configurationInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO(configurationItem.getName(), configurationItem.getVersion(), configurationItem.getHash(), configurationItem.getSignature());
        return configurationInformationDTO;
    }

    /**
     * The output array has the same length and order as the input, one DTO per item. An empty
     * array gives an empty array, and configurationItems must be non-null because its length is
     * read first.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem[] configurationItems) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] result = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[configurationItems.length];
        int count = 0;

        for(ConfigurationItem item : configurationItems) {
            result[count++] = createConfigurationInformationDTOFromConfigurationInformation(item);
        }

        return result;
    }

    /**
     * Delegates to CurrencyWrapper and only logs a warning when there is no match. Null is
     * returned in that case, and createTransactionFromBackendTransactionDTO passes that null on
     * into the new transaction.
     */
    public synchronized Currency createCurrencyFromString(String currencyString) {
        Currency currency = CurrencyWrapper.createCurrencyFromString(currencyString);

        if (currency == null) {
            Log.w(TAG, "no appropriate Currency found for " + currencyString);
        }

        return currency;
    }

    /**
     * Backend string to verification constant. The backend sends SHOPPER_DEVICE for
     * CUSTOMER_DEVICE; all other entries share the constant's name.
     */
    public PaymentDetailsCustomerVerification createCustomerVerificationFromString(String representation) {
        return paymentDetailsCustomerVerificationLookupTable.getKey(representation);
    }
    public String createCustomerVerificationString(PaymentDetailsCustomerVerification customerVerification) {
        return paymentDetailsCustomerVerificationLookupTable.getValue(customerVerification);
    }

    /**
     * isActive is sent as updated. Each encryption mode is turned into text through
     * createKeyString in the order getEncryptionModes yields them, collected in a list, then
     * copied into the String array the DTO expects.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO createEncryptionInformationDTOFromEncryptionInformation(EncryptionStatus encryptionInformation) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryptionInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO();
        encryptionInformationDTO.setUpdated(encryptionInformation.isActive());

        List<String> stringList = new LinkedList<String>();
        for (EncryptionStatus.EncryptionMode key : encryptionInformation.getEncryptionModes()) {
            stringList.add(createKeyString(key));
        }

        String[] stringArray = new String[stringList.size()];
        // An array of exactly the list's size is passed, so toArray fills and returns that same
        // array.
        stringArray = stringList.toArray(stringArray);

        encryptionInformationDTO.setAvailable(stringArray);
        return encryptionInformationDTO;
    }

    /**
     * Comparison ignores case, so "ok", "Ok" and "OK" all give OK. Null and any unrecognised
     * string both keep the starting UNKNOWN value, so this method never returns null.
     */
    public synchronized WhitelistAccessory.EncryptionStatus createEncryptionStatusFromString(String string) {
        WhitelistAccessory.EncryptionStatus encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;

        if(string == null) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        } else {
            if("OK".equalsIgnoreCase(string)) {
                encryptionStatus = WhitelistAccessory.EncryptionStatus.OK;
            } else if ("INVALID".equalsIgnoreCase(string)) {
                encryptionStatus = WhitelistAccessory.EncryptionStatus.INVALID;
            }
        }

        return encryptionStatus;
    }

    /**
     * Groups the product signing, terminal and temporary key loading certificates into one
     * certificate object. The IKSN sits beside it at the top level. All values are copied from the
     * wrapper without conversion.
     */
    public synchronized BackendGenerateKeysAccessoryServicePayloadDTO createGenerateKeysAccessoryServicePayloadFromWrapper(AccessoryKeysWrapper accessoryKeysWrapper) {
        BackendGenerateKeysAccessoryServicePayloadDTO payloadDTO = new BackendGenerateKeysAccessoryServicePayloadDTO();

        BackendGenerateKeysAccessoryServicePayloadDTO.Certificate certificate = new BackendGenerateKeysAccessoryServicePayloadDTO.Certificate();
        certificate.setProductSigning(accessoryKeysWrapper.getProductSigning());
        certificate.setTerminal(accessoryKeysWrapper.getTerminal());
        certificate.setTemporaryKeyLoading(accessoryKeysWrapper.getTemporaryKeyLoading());
        payloadDTO.setCertificates(certificate);

        payloadDTO.setIksn(accessoryKeysWrapper.getIksn());

        return payloadDTO;
    }

    /**
     * Gives each of the three encryption modes the same string that
     * createRequiredEncryptionsFromStrings accepts, so a mode survives a round trip through the
     * backend. A constant outside these three cases would give null. key must be non-null, because
     * a switch on a null enum throws.
     */
    public synchronized String createKeyString(EncryptionStatus.EncryptionMode key) {
        String keyString = null;

        switch (key) {
            case GENERIC:
                keyString = "GENERIC";
                break;
            case PIN:
                keyString = "PIN";
                break;
            case SRED:
                keyString = "SRED";
                break;
        }

        return keyString;
    }

    /**
     * Maps the backend's error code string to an ErrorType and passes the description on unchanged
     * in every branch. Any code not listed falls to the default and gives SERVER_ERROR, the same
     * as the two codes listed under it. Example: "5529" gives TRANSACTION_DECLINED.
     * error.getError() and its code must be non-null, because a switch on a null String throws.
     */
    public synchronized MposError createMposError(BackendErrorDTO error) {
        MposError result;

        switch(error.getError().getErrorCode()) {
            case "5541":
                result = new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED, error.getError().getErrorDescription());
                break;

            case "5122":
                result = new DefaultMposError(ErrorType.SERVER_UNKNOWN_USERNAME, error.getError().getErrorDescription());
                break;

            // These four codes share the TRANSACTION_ERROR type.
            case "5522":
            case "5523":
            case "5525":
            case "5528":
                  result = new DefaultMposError(ErrorType.TRANSACTION_ERROR, error.getError().getErrorDescription());
                  break;


            // These three codes all give ACCESSORY_NOT_WHITELISTED.
            case "5211":
            case "5154":
            case "5030":
                 result = new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, error.getError().getErrorDescription());
                 break;

            case "5527":
            case "5529":
                  result = new DefaultMposError(ErrorType.TRANSACTION_DECLINED, error.getError().getErrorDescription());
                  break;

            case "5526":
            case "5530":
                result = new DefaultMposError(ErrorType.SERVER_ERROR, error.getError().getErrorDescription());
                break;

            default:
                result = new DefaultMposError(ErrorType.SERVER_ERROR, error.getError().getErrorDescription());
        }

        return result;
    }

    /**
     * Scheme, source and verification are converted only when present; missing ones reach the
     * factory as null. The factory result is cast to DefaultPaymentDetails. What follows depends
     * on the source. For sources with ICC data, a fresh IccInformation gets the masked account,
     * the cardholder name and, if sent, the ICC data. For magstripe and magstripe fallback, the
     * existing magstripe information is filled, or created first if missing. Other sources, such
     * as MANUAL, get neither masked account nor cardholder name.
     */
    public synchronized PaymentDetails createPaymentDetailsFromDTO(BackendPaymentDetailsDTO backendPaymentDetailsDTO) {
        PaymentDetailsScheme scheme = backendPaymentDetailsDTO.getScheme() != null ? createPaymentDetailsSchemeFromString(backendPaymentDetailsDTO.getScheme()) : null;
        PaymentDetailsSource source = backendPaymentDetailsDTO.getSource() != null ? createPaymentDetailsSourceFromString(backendPaymentDetailsDTO.getSource()) : null;
        PaymentDetailsCustomerVerification verification = backendPaymentDetailsDTO.getCustomerVerification() != null && backendPaymentDetailsDTO.getCustomerVerification().getType() != null ? createCustomerVerificationFromString(backendPaymentDetailsDTO.getCustomerVerification().getType()) : null;

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) new DefaultPaymentDetailsFactory().createPaymentDetails(scheme, source, verification);

        if (paymentDetails.sourceHasICCData()) {
            // A new IccInformation is set on every call, replacing any the factory may have
            // created. The magstripe branch below keeps an existing object instead.
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            IccInformation iccInformation = new IccInformation();
            iccWrapper.setIccInformation(iccInformation);

            if(backendPaymentDetailsDTO.getMaskedAccount() != null) {
                iccInformation.setMaskedAccountNumber(backendPaymentDetailsDTO.getMaskedAccount());
            }

            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                iccInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }

            // The ICC data block is optional; when present, its four hex fields are parsed into
            // the wrapper by updatePaymentDetailsIccData.
            if (backendPaymentDetailsDTO.getIccData() != null) {
                updatePaymentDetailsIccData(paymentDetails, backendPaymentDetailsDTO);
            }

        } else if (paymentDetails.getSource() == PaymentDetailsSource.MAGNETIC_STRIPE || paymentDetails.getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            // Magstripe information the factory may already have set is kept, and a new one is
            // created only when none exists. It is then read back through the wrapper, so both
            // cases continue with the same variable.
            if (magstripeWrapper.getMagstripeInformation() == null) {
                magstripeWrapper.setMagstripeInformation(new MagstripeInformation());
            }

            MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();

            if(backendPaymentDetailsDTO.getMaskedAccount() != null) {
                magstripeInformation.setMaskedAccountNumber(backendPaymentDetailsDTO.getMaskedAccount());
            }

            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                magstripeInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }
        }

        return paymentDetails;
    }

    /**
     * The literal "UNKNOWN" is matched directly to PaymentDetailsScheme.UNKNOWN. Every other
     * string goes to PaymentDetailsSchemesContainer.schemeForKey. A null result there is logged
     * and returned as it is, so callers may receive null.
     */
    public synchronized PaymentDetailsScheme createPaymentDetailsSchemeFromString(String schemeString) {
        PaymentDetailsScheme scheme;

        if ("UNKNOWN".equals(schemeString)) {
            scheme = PaymentDetailsScheme.UNKNOWN;
        } else {
            scheme = PaymentDetailsSchemesContainer.schemeForKey(schemeString);
            if (scheme == null) {
                Log.w(TAG, "couldn't create PaymentDetailsScheme from " + schemeString);
            }
        }

        return scheme;
    }

    /**
     * The reverse of createPaymentDetailsSchemeFromString. UNKNOWN is special-cased the same way.
     * Other schemes take their key from a PaymentDetailsSchemesContainer, and a missing key is
     * logged and returned as null.
     */
    public synchronized String createPaymentDetailsSchemeString(PaymentDetailsScheme scheme) {
        String schemeString;

        if (PaymentDetailsScheme.UNKNOWN.equals(scheme)) {
            schemeString = "UNKNOWN";
        } else {
            schemeString = new PaymentDetailsSchemesContainer(scheme).getKey();
            if (schemeString == null) {
                Log.w(TAG, "no string representation for PaymentDetailsScheme " + scheme);
            }
        }

        return schemeString;
    }

    /**
     * Backend strings here differ from the enum names for the two magstripe sources: MAGSTRIPE and
     * MAGSTRIPE_AS_FALLBACK.
     */
    public PaymentDetailsSource createPaymentDetailsSourceFromString(String representation) {
        return paymentDetailsSourceLookupTable.getKey(representation);
    }
    public String createPaymentDetailsSourceString(PaymentDetailsSource paymentDetailsSource) {
        return paymentDetailsSourceLookupTable.getValue(paymentDetailsSource);
    }

    /**
     * Carries over only the session identifier, the transaction identifier and the timestamp
     * string; the fourth constructor argument is always null from here.
     */
    public synchronized ProcessingDetails createProcessingDetailsFromDTO(BackendProcessingDetailsDTO backendProcessingDetailsDTO) {
        String sessionIdentifier = backendProcessingDetailsDTO.getSessionIdentifier();
        String transactionIdentifier = backendProcessingDetailsDTO.getIdentifier();
        String acceptedTimestamp = backendProcessingDetailsDTO.getTimestamp();
        return new DefaultProcessingDetails(sessionIdentifier, transactionIdentifier, acceptedTimestamp, null);
    }

    /**
     * Exact, case-sensitive match against two strings; anything else is logged and gives null.
     * behavior must be non-null, because equals is called on it. The container method that calls
     * this adds the result without a null check.
     */
    protected ProcessingOptions.AccessoryBehavior createProcessingOptionsBehaviorFromString(String behavior) {
        ProcessingOptions.AccessoryBehavior accessoryBehavior = null;

        if(behavior.equals("NFC_ENABLE_REQUIRES_INTERACTION")) {
            accessoryBehavior = ProcessingOptions.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION;
        } else if (behavior.equals("NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD")) {
            accessoryBehavior = ProcessingOptions.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD;
        } else {
            Log.w(TAG, "No appropriate processing options behavior found for string: " + behavior);
        }

        return accessoryBehavior;
    }

    /**
     * A null cvm gives null without a log line. An unrecognised non-null string is logged and also
     * gives null. Example: "PIN" gives CvmType.PIN, and "pin" gives null with a warning.
     */
    protected ProcessingOptions.CvmType createProcessingOptionsCVMFromString(String cvm) {
        ProcessingOptions.CvmType type = null;
        if (cvm != null) {
            if (cvm.equals("NONE")) {
                type = ProcessingOptions.CvmType.NONE;
            } else if (cvm.equals("SIGNATURE")) {
                type = ProcessingOptions.CvmType.SIGNATURE;
            } else if (cvm.equals("PIN")) {
                type = ProcessingOptions.CvmType.PIN;
            } else if (cvm.equals("DEFAULT")) {
                type = ProcessingOptions.CvmType.DEFAULT;
            } else {
                Log.w(TAG, "No appropriate cmv found for string=" + cvm);
            }
        }
        return type;
    }

    /**
     * The backend names carry a FEATURE_ON_DEVICE_ prefix that the enum names drop:
     * FEATURE_ON_DEVICE_TIPPING gives TIPPING. Unknown strings give null without a log line, and
     * the caller skips them. feature must be non-null.
     */
    protected ProcessingOptions.Feature createProcessingOptionsFeatureFromString(String feature) {
        ProcessingOptions.Feature type = null;

        if(feature.equals("FEATURE_ON_DEVICE_TIPPING")) {
            type = ProcessingOptions.Feature.TIPPING;
        } else if(feature.equals("FEATURE_ON_DEVICE_READ_LOYALTY_CARD")) {
            type = ProcessingOptions.Feature.READ_LOYALTY_CARD;
        }

        return type;
    }

    /**
     * cvm and status are always converted, and either may end up null. Fallback permission and
     * maxAttempts are set only when a fallback block exists. Its requiredRetries is copied into
     * maxAttempts without change.
     */
    protected ProcessingOptions createProcessingOptionsFromBackendProcessingOptionsDTO(BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO dto) {
        ProcessingOptions options = new ProcessingOptions();
        options.setCvm(createProcessingOptionsCVMFromString(dto.getCvm()));
        options.setPermission(createProcessingOptionsStatusFromString(dto.getStatus()));

        if (dto.getFallback() != null) {
            options.setFallbackPermission(createProcessingOptionsStatusFromString(dto.getFallback().getStatus()));
            options.setMaxAttempts(dto.getFallback().getRequiredRetries());
        }
        return options;
    }

    /**
     * A null DTO gives an empty container, never null. Defaults are stored per source, then
     * scheme-specific options per scheme and source pair, then behaviors and features. Map keys
     * pass through the source and scheme converters, and whatever those return, including null, is
     * used as the container key. Example: defaults {"ICC": {cvm "PIN", status "ALLOWED"}} stores
     * options with CvmType.PIN and Permission.ALLOWED under PaymentDetailsSource.ICC.
     */
    public synchronized ProcessingOptionsContainer createProcessingOptionsFromProcessingOptionsDTO(BackendProcessingOptionsDTO processingOptionsDTO) {
        ProcessingOptionsContainer container = new ProcessingOptionsContainer();

        if (processingOptionsDTO != null) {
            Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> defaults = processingOptionsDTO.getDefaults();
            if (defaults != null) {
                for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> entry : defaults.entrySet()) {
                    PaymentDetailsSource paymentDetailsSource = createPaymentDetailsSourceFromString(entry.getKey());
                    container.putSourceOptions(paymentDetailsSource, createProcessingOptionsFromBackendProcessingOptionsDTO(entry.getValue()));
                }
            }

            Map<String, HashMap<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemes = processingOptionsDTO.getSchemes();
            if (schemes != null) {
                for (Map.Entry<String, HashMap<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemeEntryMap : schemes.entrySet()) {
                    PaymentDetailsScheme scheme = createPaymentDetailsSchemeFromString(schemeEntryMap.getKey());
                    // Each scheme maps to its own source map, so one scheme can carry different
                    // options per source. The scheme is converted once, outside the inner loop.
                    for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> sourceEntryMap : schemeEntryMap.getValue().entrySet()) {
                        PaymentDetailsSource source = createPaymentDetailsSourceFromString(sourceEntryMap.getKey());
                        container.putSchemeOptions(scheme, source, createProcessingOptionsFromBackendProcessingOptionsDTO(sourceEntryMap.getValue()));
                    }
                }
            }

            if(processingOptionsDTO.getBehavior() != null) {
                for(String behavior : processingOptionsDTO.getBehavior()) {
                    container.addAccessoryBehavior(createProcessingOptionsBehaviorFromString(behavior));
                }
            }

            if(processingOptionsDTO.getFeatures() != null) {
                for(String feature : processingOptionsDTO.getFeatures()) {
                    // Features are filtered for null here, while behaviors above are added even
                    // when the conversion gave null.
                    ProcessingOptions.Feature createdFeature = createProcessingOptionsFeatureFromString(feature);
                    if(createdFeature != null) {
                        container.addFeature(createdFeature);
                    }
                }
            }
        }

        return container;
    }

    /**
     * Only the exact strings BLOCKED and ALLOWED map to a permission. Null and anything else give
     * null without logging.
     */
    protected ProcessingOptions.Permission createProcessingOptionsStatusFromString(String status) {
        ProcessingOptions.Permission type = null;
        if (status != null) {
            if (status.equals("BLOCKED")) {
                type = ProcessingOptions.Permission.BLOCKED;
            } else if (status.equals("ALLOWED")) {
                type = ProcessingOptions.Permission.ALLOWED;
            }
        }
        return type;
    }

    /**
     * The model is set from the AccessoryType value itself, not from its table string. The serial
     * number comes from the accessory details, which must be non-null.
     */
    public BackendProvisionAccessoryPayloadDTO createProvisionAccessoryPayloadDTO(Accessory accessory) {
        BackendProvisionAccessoryPayloadDTO provisionAccessoryPayloadDTO = new BackendProvisionAccessoryPayloadDTO();
        provisionAccessoryPayloadDTO.setModel(accessory.getType());
        provisionAccessoryPayloadDTO.setSerialNo(accessory.getAccessoryDetails().getSerialNumber());
        return provisionAccessoryPayloadDTO;
    }

    /**
     * getEmv() must be non-null; the transaction converter checks emv and its application id
     * before calling. The values are passed with the application id before the label, the reverse
     * of the order they are read above.
     */
    public synchronized EmvData createReceiptDetailsFromDTO(BackendReceiptDetailsDTO backendReceiptDetailsDTO) {
        BackendReceiptDetailsEntityDTO emv = backendReceiptDetailsDTO.getEmv();
        String applicationLabel = emv.getApplicationLabel();
        String applicationId = emv.getApplicationID();
        String authorizationCode = backendReceiptDetailsDTO.getAuthorizationCode();
        String tvr = emv.getTerminalVerificationResult();
        String tsi = emv.getTransactionStatusInformation();

        return new DefaultReceiptDetails(applicationId, applicationLabel, authorizationCode, tvr, tsi);
    }

    /**
     * A null DTO gives null. The eight fixed fields are stored under fixed keys, whatever key
     * their DTO carries. Merchant, clearing and payment detail lists use the key each entry
     * carries, with UNKNOWN as the fallback. All eight fixed line item DTOs and all three lists
     * must be non-null, because none of them is checked.
     */
    public synchronized Receipt createReceiptFromBackendTransactionReceiptDTO(BackendTransactionReceiptDTO backendTransactionReceiptDTO) {
        if (backendTransactionReceiptDTO == null) {
            return null;
        } else {
            ReceiptImpl receipt = new ReceiptImpl();

            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.RECEIPT_TYPE, backendTransactionReceiptDTO.getReceiptType()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TRANSACTION_TYPE, backendTransactionReceiptDTO.getTransactionType()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.SUBJECT, backendTransactionReceiptDTO.getSubject()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.IDENTIFIER, backendTransactionReceiptDTO.getIdentifier()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, backendTransactionReceiptDTO.getAmountAndCurrency()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DATE, backendTransactionReceiptDTO.getDate()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TIME, backendTransactionReceiptDTO.getTime()));
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.STATUS_TEXT, backendTransactionReceiptDTO.getStatusText()));

            for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getMerchantDetails()) {
                receipt.addMerchantDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
            }

            for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getClearingDetails()) {
                receipt.addClearingDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
            }

            for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getPaymentDetails()) {
                receipt.addPaymentDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
            }

            // Copies the backend's flag for whether a signature line is needed.
            receipt.setSignatureLineRequired(backendTransactionReceiptDTO.isSignatureLineRequired());

            return receipt;
        }
    }

    /**
     * Any string the table has no entry for becomes ReceiptLineItemKey.UNKNOWN, so line items
     * built from this path never carry a null key. Example: "MerchantDetailsZip" gives
     * MERCHANT_DETAILS_ZIP, and "Foo" gives UNKNOWN.
     */
    public ReceiptLineItemKey createReceiptLineItemKeyFromBackendKey(String key) {
        final ReceiptLineItemKey receiptLineItemKey = receiptLineItemKeyLookupTable.getKey(key);
        return receiptLineItemKey == null ? ReceiptLineItemKey.UNKNOWN : receiptLineItemKey;
    }

    /**
     * The status goes through the refund status table. Processes may come back null when the
     * backend omitted them. The refund transaction list is never null and is sorted oldest first.
     */
    public synchronized RefundDetails createRefundDetailsFromDTO(BackendRefundDetailsDTO refundDetailsDTO) {
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();

        refundDetails.setRefundDetailsStatus(refundDetailsStatusStringLookupTable.getKey(refundDetailsDTO.getStatus()));
        refundDetails.setRefundDetailsProcesses(createRefundDetailsProcesses(refundDetailsDTO.getProcess()));
        refundDetails.setRefundTransactions(createRefundTransactionList(refundDetailsDTO.getRefundTransactions()));

        return refundDetails;
    }


    /**
     * Copies tip amount, application fee and metadata, the same three fields that
     * createTransactionDetailsDTOFromTransactionParameters sends.
     */
    public synchronized TransactionDetails createTransactionDetailsFromDTO(BackendTransactionDetailsDTO backendTransactionDetailsDTO) {
        DefaultTransactionDetails transactionDetails = new DefaultTransactionDetails();
        transactionDetails.setIncludedTipAmount(backendTransactionDetailsDTO.getIncludedTipAmount());
        transactionDetails.setApplicationFee(backendTransactionDetailsDTO.getApplicationFee());
        transactionDetails.setMetadata(backendTransactionDetailsDTO.getMetadata());

        return transactionDetails;
    }

    /**
     * Builds the transaction from amount, currency and type, either of the last two possibly null.
     * Scalar fields are copied next, and then each nested section is attached only when the DTO
     * contains it. getCreated() must be non-null, because its time is read without a check.
     * Sections left out keep whatever DefaultTransaction starts with.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO backendTransactionDTO) {
        BigDecimal amount = backendTransactionDTO.getAmount();
        Currency currency = createCurrencyFromString(backendTransactionDTO.getCurrency());
        TransactionType type = createTransactionTypeFromString(backendTransactionDTO.getType());
        DefaultTransaction defaultTransaction = new DefaultTransaction(amount, currency, type);

        defaultTransaction.setIdentifier(backendTransactionDTO.getIdentifier());
        defaultTransaction.setCustomIdentifier(backendTransactionDTO.getCustomIdentifier());
        defaultTransaction.setSubject(backendTransactionDTO.getSubject());
        defaultTransaction.setStatus(transactionStatusLookupTable.getKey(backendTransactionDTO.getStatus()));
        defaultTransaction.setReferencedTransactionIdentifier(backendTransactionDTO.getReferencedTransactionIdentifier());
        defaultTransaction.setGroupIdentifier(backendTransactionDTO.getGroupIdentifier());
        defaultTransaction.setCreatedTimestamp(backendTransactionDTO.getCreated().getTime());
        defaultTransaction.setStatementDescriptor(backendTransactionDTO.getStatementDescriptor());
        // When the override lookup gives null, including when no override was sent, UNKNOWN is
        // stored instead, so the override is never left null.
        TransactionType overrideType = createTransactionTypeFromString(backendTransactionDTO.getInternalTypeOverride());
        if(overrideType != null) {
            defaultTransaction.setInternalTypeOverride(overrideType);
        } else {
            defaultTransaction.setInternalTypeOverride(TransactionType.UNKNOWN);
        }
        defaultTransaction.setCaptured(backendTransactionDTO.isCaptured());

        final BackendTransactionDetailsDTO detailsDTO = backendTransactionDTO.getDetails();
        if(detailsDTO != null) {
            defaultTransaction.setDetails(createTransactionDetailsFromDTO(detailsDTO));
        }

        BackendPaymentDetailsDTO backendPaymentDetailsDTO = backendTransactionDTO.getPaymentDetails();
        if (backendPaymentDetailsDTO != null) {
            defaultTransaction.setPaymentDetails(createPaymentDetailsFromDTO(backendPaymentDetailsDTO));
        }

        BackendProcessingDetailsDTO backendProcessingDetailsDTO = backendTransactionDTO.getProcessingDetails();
        if (backendProcessingDetailsDTO != null) {
            defaultTransaction.setProcessingDetails(createProcessingDetailsFromDTO(backendProcessingDetailsDTO));
        }

        BackendReceiptDetailsDTO backendReceiptDetailsDTO = backendTransactionDTO.getReceiptDetails();
        // Receipt details need an emv block with an application id. Without one, the whole receipt
        // details section is dropped, authorization code included.
        if (backendReceiptDetailsDTO != null && backendReceiptDetailsDTO.getEmv() != null && backendReceiptDetailsDTO.getEmv().getApplicationID() != null) {
            defaultTransaction.setReceiptDetails(createReceiptDetailsFromDTO(backendReceiptDetailsDTO));
        }

        BackendRefundDetailsDTO refundDetailsDTO = backendTransactionDTO.getRefundDetails();
        if (refundDetailsDTO != null) {
            defaultTransaction.setRefundDetails(createRefundDetailsFromDTO(refundDetailsDTO));
        }

        BackendClearingDetailsDTO backendClearingDetailsDTO = backendTransactionDTO.getClearingDetails();
        if (backendClearingDetailsDTO != null) {
            defaultTransaction.setClearingDetails(createClearingDetailsFromDTO(backendClearingDetailsDTO));
        }

        BackendStatusDetailsDTO backendStatusDetailsDTO = backendTransactionDTO.getStatusDetails();
        // Status details are converted only when they carry a description, so a code sent without
        // a description is lost.
        if (backendStatusDetailsDTO != null && backendStatusDetailsDTO.getDescription() != null) {
            defaultTransaction.setStatusDetails(createTransactionStatusDetailsFromDTO(backendStatusDetailsDTO));
        }

        BackendCardDetailsDTO cardDetails = backendTransactionDTO.getCardDetails();
        if (cardDetails != null) {
            defaultTransaction.setCardDetails(createCardDetailsFromDTO(cardDetails));
        }

        BackendShopperDetailsDTO shopperDetails = backendTransactionDTO.getShopperDetails();
        if (shopperDetails != null) {
            defaultTransaction.setShopperDetails(createShopperDetailsFromDTO(shopperDetails));
        }

        // The previous transaction goes through this same method, so a chain of previous
        // transactions becomes a chain of DefaultTransaction objects. When the DTO has none, null
        // is set explicitly.
        BackendPreviousTransactionDTO backendPreviousTransactionDTO = backendTransactionDTO.getPreviousTransaction();
        if (backendPreviousTransactionDTO != null) {
            defaultTransaction.setPreviousTransaction((DefaultTransaction) createTransactionFromBackendTransactionDTO(backendPreviousTransactionDTO));
        } else {
            defaultTransaction.setPreviousTransaction(null);
        }

        return defaultTransaction;
    }

    /**
     * Builds the transaction as above, then attaches the merchant and customer receipts from the
     * embedded block when each is present. A null embedded block leaves both receipts unset.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO backendTransactionDTO, BackendTransactionResponseEmbeddedDTO backendTransactionResponseEmbeddedDTO) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(backendTransactionDTO);

        if (backendTransactionResponseEmbeddedDTO != null) {
            if (backendTransactionResponseEmbeddedDTO.getMerchantReceipt() != null) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendTransactionResponseEmbeddedDTO.getMerchantReceipt());
                defaultTransaction.setMerchantReceipt(receipt);
            }
            if (backendTransactionResponseEmbeddedDTO.getCustomerReceipt() != null) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendTransactionResponseEmbeddedDTO.getCustomerReceipt());
                defaultTransaction.setCustomerReceipt(receipt);
            }
        }

        return defaultTransaction;
    }


    /**
     * The session identifier comes from the response data's own identifier, not from the
     * transaction DTO. The transaction inside must be non-null.
     */
    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO backendTransactionResponseDataDTO) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(backendTransactionResponseDataDTO.getTransaction());
        defaultTransaction.setSessionIdentifier(backendTransactionResponseDataDTO.getIdentifier());
        return defaultTransaction;
    }

    /**
     * Receipts are first indexed by the value of their identifier line item, then matched to each
     * transaction whose identifier equals that value. A receipt with no matching transaction is
     * ignored. A later receipt with the same identifier replaces an earlier one in the map. A null
     * map means that kind of receipt was not sent. The output keeps input order, one transaction
     * for each DTO.
     */
    public synchronized List<Transaction> createTransactionListFromBackendTransactionListDTO(List<BackendTransactionDTO> backendTransactionDTOs, BackendTransactionResponseEmbeddedListsDTO embeddedListsDTO) {
        HashMap<Object, Receipt> merchantReceiptMap;
        if (embeddedListsDTO != null && embeddedListsDTO.getMerchantReceipt() != null) {
            merchantReceiptMap = new HashMap<Object, Receipt>(embeddedListsDTO.getMerchantReceipt().size());
            for (BackendTransactionReceiptDTO backendReceiptDTO : embeddedListsDTO.getMerchantReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendReceiptDTO);
                // The map key is the identifier line item's value, so the receipt DTOs in the list
                // must be non-null and each must carry an identifier entry.
                merchantReceiptMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        } else {
            merchantReceiptMap = null;
        }

        HashMap<Object, Receipt> customerReceiptMap;
        if (embeddedListsDTO != null && embeddedListsDTO.getCustomerReceipt() != null) {
            customerReceiptMap = new HashMap<Object, Receipt>(embeddedListsDTO.getCustomerReceipt().size());
            for (BackendTransactionReceiptDTO backendReceiptDTO : embeddedListsDTO.getCustomerReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendReceiptDTO);
                customerReceiptMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        } else {
            customerReceiptMap = null;
        }

        // backendTransactionDTOs must be non-null; its size fixes the list's initial capacity.
        List<Transaction> transactionList = new ArrayList<Transaction>(backendTransactionDTOs.size());
        for (BackendTransactionDTO backendTransactionDTO : backendTransactionDTOs) {
            DefaultTransaction defaultTransaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(backendTransactionDTO);

            // containsKey and get compare the transaction identifier with the receipt identifier
            // values by equals.
            if (merchantReceiptMap != null && merchantReceiptMap.containsKey(defaultTransaction.getIdentifier())) {
                defaultTransaction.setMerchantReceipt(merchantReceiptMap.get(defaultTransaction.getIdentifier()));
            }

            if (customerReceiptMap != null && customerReceiptMap.containsKey(defaultTransaction.getIdentifier())) {
                defaultTransaction.setCustomerReceipt(customerReceiptMap.get(defaultTransaction.getIdentifier()));
            }

            transactionList.add(defaultTransaction);
        }
        return transactionList;
    }

    /**
     * The type goes out as its table string and the currency as its ISO code. Auto capture, the
     * referenced transaction, subject and statement descriptor are copied directly. Fee, tip and
     * metadata are placed in a nested details object.
     */
    public synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransactionParameters(ProviderMode providerMode, TransactionParameters transactionParams) {
        BackendTransactionRegistrationDTO registerTransactionPayloadDTO = new BackendTransactionRegistrationDTO();
        registerTransactionPayloadDTO.setAmount(transactionParams.getAmount());
        registerTransactionPayloadDTO.setCurrency(new CurrencyWrapper(transactionParams.getCurrency()).getIsoCode());
        registerTransactionPayloadDTO.setCustomIdentifier(transactionParams.getCustomIdentifier());
        registerTransactionPayloadDTO.setType(transactionTypeLookupTable.getValue(transactionParams.getType()));
        registerTransactionPayloadDTO.setAutoCapture(transactionParams.isAutoCapture());
        registerTransactionPayloadDTO.setReferencedTransactionIdentifier(transactionParams.getReferencedTransactionIdentifier());
        registerTransactionPayloadDTO.setSubject(transactionParams.getSubject());
        registerTransactionPayloadDTO.setStatementDescriptor(transactionParams.getStatementDescriptor());
        registerTransactionPayloadDTO.setDetails(createTransactionDetailsDTOFromTransactionParameters(transactionParams));

        // every mode other than the live ones is registered as test
        if(providerMode == ProviderMode.LIVE || providerMode == ProviderMode.LIVE_FIXED) {
            // LIVE_FIXED is sent under the plain LIVE name, so the backend only ever receives LIVE
            // or TEST.
            registerTransactionPayloadDTO.setMode(ProviderMode.LIVE.name());
        } else {
            registerTransactionPayloadDTO.setMode(ProviderMode.TEST.name());
        }

        return registerTransactionPayloadDTO;
    }

    /**
     * Used for the void and finalize reason. It gives the wire string, which differs from the enum
     * name for several codes, for example INITIALIZED_SERVER for INITIALIZED_AT_SERVER.
     */
    public synchronized String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes transactionStatusDetailsCode) {
        return transactionStatusDetailsCodesLookupTable.getValue(transactionStatusDetailsCode);
    }

    public synchronized TransactionStatusDetailsCodes createTransactionStatusDetailsCodesFromString(String string) {
        TransactionStatusDetailsCodes key = transactionStatusDetailsCodesLookupTable.getKey(string);
        return key;
    }

    /**
     * The code goes through the status details table, while description and developer description
     * are copied as they are. backendStatusDetailsDTO must be non-null.
     */
    public synchronized DefaultTransactionStatusDetails createTransactionStatusDetailsFromDTO(BackendStatusDetailsDTO backendStatusDetailsDTO) {
        TransactionStatusDetailsCodes code = createTransactionStatusDetailsCodesFromString(backendStatusDetailsDTO.getCode());
        String description = backendStatusDetailsDTO.getDescription();
        String developerDescription = backendStatusDetailsDTO.getDeveloperDescription();
        return new DefaultTransactionStatusDetails(code, description, developerDescription);
    }

    /**
     * Reverse lookup over the five registered type strings; a null or other string gets whatever
     * the table returns, which the transaction converter treats as no override when it is null.
     */
    public TransactionType createTransactionTypeFromString(String representation) {
        return transactionTypeLookupTable.getKey(representation);
    }
    public String createTransactionTypeString(TransactionType transactionType) {
        return transactionTypeLookupTable.getValue(transactionType);
    }


    /**
     * Comparison ignores case, so "device_performs_check" gives DEVICE_PERFORMS_CHECK. Null and
     * any unrecognised string keep the starting UNKNOWN, so the result is never null.
     */
    public synchronized WhitelistAccessory.UpdateStatus createUpdateStatusFromString(String string) {
        WhitelistAccessory.UpdateStatus updateStatus = WhitelistAccessory.UpdateStatus.UNKNOWN;

        if(string == null) {
            updateStatus = WhitelistAccessory.UpdateStatus.UNKNOWN;
        } else {
            if("INVALID".equalsIgnoreCase(string)) {
                updateStatus = WhitelistAccessory.UpdateStatus.INVALID;
            } else if ("DEVICE_PERFORMS_CHECK".equalsIgnoreCase(string)) {
                updateStatus = WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK;
            } else if ("OK".equalsIgnoreCase(string)) {
                updateStatus = WhitelistAccessory.UpdateStatus.OK;
            }
        }

        return updateStatus;
    }

    /**
     * addReason does two jobs. It adds the status details code as the reason, and, passed on as
     * selectApplicationAcknowledgeRequested, it makes the payment details carry aac instead of tc.
     * transaction must be a DefaultTransaction with receipt details and payment details, and its
     * status details must be non-null whenever addReason is true.
     */
    public synchronized BackendVoidFinalizeTransactionPayloadDTO createVoidFinalizeTransactionPayloadDTOFromTransaction(Transaction transaction, boolean addReason) {
        BackendVoidFinalizeTransactionPayloadDTO payloadDTO = new BackendVoidFinalizeTransactionPayloadDTO();

        if(addReason) {
            payloadDTO.setReason(this.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode()));
        }

        // A bare BackendTransactionDTO serves only as a holder for the receipt and payment
        // details; no other transaction field is set on it.
        payloadDTO.setTransaction(new BackendTransactionDTO());
        payloadDTO.getTransaction().setReceiptDetails(this.createBackendReceiptDetailsDTO(((DefaultTransaction) transaction).getReceiptDetails()));
        payloadDTO.getTransaction().setPaymentDetails(this.createBackendPaymentDetailsDTO(transaction.getPaymentDetails(), addReason));

        return payloadDTO;
    }


    /**
     * Builds one WhitelistAccessory for each reader. The set drops a reader that
     * WhitelistAccessory.equals finds equal to one already added. The list, each reader and each
     * reader's details must be non-null, because none of them is checked.
     */
    public synchronized Set<WhitelistAccessory> createWhiteListAccessoriesFromBackendWhitelistReadersDTO(List<BackendWhiteListReaderDTO> backendWhiteListReaderDTOs) {

        // a LinkedHashSet keeps the order of accessories as returned from the backend
        Set<WhitelistAccessory> whitelistAccessoriesSet = new LinkedHashSet<>();

        for (BackendWhiteListReaderDTO reader : backendWhiteListReaderDTOs) {
            String identifier = reader.getIdentifier();
            String status = reader.getStatus();

            AccessoryType type = createAccessoryTypeFromString(reader.getModel());

            BackendWhiteListReaderDetailsDTO details = reader.getDetails();
            String serialNo = details.getSerialNo();
            String transactionCounter = details.getTransactionCounter();

            // The fifth constructor argument is null here. Versions, requirements, terminal ids
            // and statuses are filled in below.
            WhitelistAccessory whitelistAccessory = new WhitelistAccessory(serialNo, status, identifier, type, null, transactionCounter);

            // Software requirements are read only when a software version is present, while
            // configuration and firmware need only their file map. So a software block with files
            // but no version adds nothing.
            if (details.getRequiredSoftware() != null) {
                if (details.getRequiredSoftware().getVersion() != null) {
                    whitelistAccessory.setSoftwareVersion(details.getRequiredSoftware().getVersion());
                    if (details.getRequiredSoftware().getFiles() != null) {
                        List<WhitelistAccessoryRequirement> softwareRequirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredSoftware().getFiles());
                        if (softwareRequirements != null) {
                            for (WhitelistAccessoryRequirement whitelistAccessoryRequirement : softwareRequirements) {
                                whitelistAccessory.addSoftwareRequirement(whitelistAccessoryRequirement);
                            }
                        }
                    }
                }
            }

            if (details.getRequiredConfiguration() != null && details.getRequiredConfiguration().getFiles() != null) {
                // The configuration version is copied even when it is null, as long as the file
                // map exists; the firmware block below follows the same rule.
                whitelistAccessory.setConfigurationVersion(details.getRequiredConfiguration().getVersion());

                List<WhitelistAccessoryRequirement> configRequirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredConfiguration().getFiles());
                if (configRequirements != null) {
                    for (WhitelistAccessoryRequirement whitelistAccessoryConfigRequirement : configRequirements) {
                        whitelistAccessory.addConfigRequirement(whitelistAccessoryConfigRequirement);
                    }
                }
            }

            if (details.getRequiredFirmware() != null && details.getRequiredFirmware().getFiles() != null) {
                whitelistAccessory.setFirmwareVersion(details.getRequiredFirmware().getVersion());
                List<WhitelistAccessoryRequirement> firmwareRequirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredFirmware().getFiles());
                if (firmwareRequirements != null) {
                    for (WhitelistAccessoryRequirement whitelistAccessoryFirmwareRequirement : firmwareRequirements) {
                        whitelistAccessory.addFirmwareRequirement(whitelistAccessoryFirmwareRequirement);
                    }
                }
            }

            // Terminal ids are re-keyed from scheme strings to schemes. Keys that give the same
            // scheme, including null for unrecognised ones, overwrite each other, and the entry
            // iterated last wins.
            if(details.getTerminalIds() != null) {
                HashMap<PaymentDetailsScheme, String> ids = new HashMap<PaymentDetailsScheme, String>();
                for(Map.Entry<String, String> entry : details.getTerminalIds().entrySet()) {
                    ids.put(createPaymentDetailsSchemeFromString(entry.getKey()), entry.getValue());
                }
                whitelistAccessory.setTerminalIds(ids);
            }

            // Encryption and update status are always set and never null, given their converters.
            // The required encryption set is always set too, empty when none is listed.
            whitelistAccessory.setEncryptionStatus(this.createEncryptionStatusFromString(details.getEncryptionStatus()));
            whitelistAccessory.setUpdateStatus(this.createUpdateStatusFromString(details.getUpdateStatus()));
            whitelistAccessory.setRequiredEncryption(this.createRequiredEncryptionsFromStrings(details.getRequiredEncryption()));

            whitelistAccessoriesSet.add(whitelistAccessory);
        }

        return whitelistAccessoriesSet;
    }

    /**
     * Builds one requirement for each map entry, named by the entry's key, in the map's iteration
     * order. Data and signature are stored as decoded bytes. md5 and sha256 arrive Base64-encoded
     * and are stored as hex text, and only when decoding gives non-null. files and each of its
     * values must be non-null.
     */
    public synchronized List<WhitelistAccessoryRequirement> createWhiteListAccessoryRequirementsFromBackendDTO(Map<String, BackendWhiteListReaderRequiredEntitiesFileDTO> files) {
        List<WhitelistAccessoryRequirement> requirements = new ArrayList<>();
        for (Map.Entry<String, BackendWhiteListReaderRequiredEntitiesFileDTO> e : files.entrySet()) {
            WhitelistAccessoryRequirement req = new WhitelistAccessoryRequirement(e.getKey());

            req.setData(Helper.decodeBase64AsBytes(e.getValue().getData()));

            byte[] md5 = Helper.decodeBase64AsBytes(e.getValue().getMd5());
            if(md5 != null) {
                req.setMd5(ByteHelper.toHexShortString(md5));
            }

            byte[] sha256 = Helper.decodeBase64AsBytes(e.getValue().getSha256());
            if(sha256 != null) {
                req.setSha256(ByteHelper.toHexShortString(sha256));
            }

            req.setSignature(Helper.decodeBase64AsBytes(e.getValue().getSignature()));
            req.setVersion(e.getValue().getVersion());
            requirements.add(req);
        }

        return requirements;
    }

    /**
     * For all seven types the wire string is the same as the enum constant's name.
     */
    void initAccessoryTypeLookupTable() {
        accessoryTypeLookupTable = new BiMap<AccessoryType, String>();
        accessoryTypeLookupTable.put(AccessoryType.UNKNOWN, "UNKNOWN");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_SHUTTLE, "MIURA_SHUTTLE");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M007, "MIURA_M007");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M010, "MIURA_M010");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E105, "VERIFONE_E105");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_CHIPPER, "BBPOS_CHIPPER");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_WISEPAD, "BBPOS_WISEPAD");
    }

    /**
     * CUSTOMER_DEVICE is the one entry whose wire string differs from its name: the backend uses
     * SHOPPER_DEVICE. Both directions go through this table, so sending and parsing stay
     * consistent.
     */
    void initPaymentDetailsCostumerVerificationLookupTable() {
        paymentDetailsCustomerVerificationLookupTable = new BiMap<>();
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.UNKNOWN, "UNKNOWN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.NONE, "NONE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.SIGNATURE, "SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN, "PIN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE, "PIN_AND_SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE, "SHOPPER_DEVICE");
    }

    /**
     * The two magstripe sources use shortened wire strings. These strings also appear as keys in
     * the processing options defaults and scheme maps, which go through this same table.
     */
    void initPaymentDetailsSourceLookupTable() {
        paymentDetailsSourceLookupTable = new BiMap<>();
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.UNKNOWN, "UNKNOWN");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.ICC, "ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE, "MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, "MAGSTRIPE_AS_FALLBACK");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MANUAL, "MANUAL");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_ICC, "NFC_ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_MAGSTRIPE, "NFC_MAGSTRIPE");
    }

    /**
     * The backend uses camel-case keys for receipt line items.
     * createReceiptLineItemKeyFromBackendKey resolves the detail entries through this table, and
     * UNKNOWN covers any key not listed here. Most pairs differ only in style, but
     * MERCHANT_IDENTIFIER is sent as ClearingDetailsMerchantId.
     */
    void initReceiptLineItemKeyLookupTable() {
        receiptLineItemKeyLookupTable = new BiMap<>();
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.RECEIPT_TYPE, "ReceiptType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TRANSACTION_TYPE, "TransactionType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.SUBJECT, "Subject");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.IDENTIFIER, "Identifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "AmountAndCurrency");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.DATE, "Date");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TIME, "Time");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS_TEXT, "StatusText");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS, "Status");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "PaymentDetailsSchemeOrLabel");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "PaymentDetailsMaskedAccount");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SOURCE, "PaymentDetailsSource");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_EMV_APPLICATION_ID, "PaymentDetailsEMVApplicationID");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER, "PaymentDetailsAccountSequenceNumber");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_CUSTOMER_VERIFICATION, "PaymentDetailsCustomerVerification");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "ClearingDetailsTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_ORIGINAL_TRANSACTION_IDENTIFIER, "ClearingDetailsOriginalTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "ClearingDetailsAuthorizationCode");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "ClearingDetailsMerchantId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "ClearingDetailsTerminalId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "MerchantDetailsPublicName");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "MerchantDetailsAddress");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "MerchantDetailsZip");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "MerchantDetailsCity");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "MerchantDetailsCountry");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "MerchantDetailsContact");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDITIONAL_INFORMATION, "MerchantDetailsAdditionalInformation");
    }

    /**
     * No entry stands for an unknown status, so a string outside these four gets whatever getKey
     * returns for it.
     */
    void initRefundDetailsStatusLookupTable() {
        refundDetailsStatusStringLookupTable = new BiMap<>();

        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.NON_REFUNDABLE, "NON_REFUNDABLE");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL, "REFUNDABLE_PARTIAL_AND_FULL");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, "REFUNDABLE_FULL_ONLY");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDED, "REFUNDED");
    }

    /**
     * Wire strings match the three constant names; createRefundDetailsProcesses drops anything
     * else.
     */
    void initRefundProcessLookupTable() {
        refundDetailsProcessLookupTable = new BiMap<>();

        refundDetailsProcessLookupTable.put(RefundDetailsProcess.ANY_CARD, "ANY_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.WITHOUT_CARD, "WITHOUT_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.SAME_CARD, "SAME_CARD");
    }

    /**
     * Refund transaction codes, each sent under its own constant name, including UNKNOWN.
     */
    void initRefundTransactionCodeLookupTable() {
        refundTransactionCodeLookupTable = new BiMap<RefundTransactionCode, String>();

        refundTransactionCodeLookupTable.put(RefundTransactionCode.UNKNOWN, "UNKNOWN");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.PARTIAL_CAPTURE, "PARTIAL_CAPTURE");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_AFTER_CLEARING, "REFUND_AFTER_CLEARING");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_BEFORE_CLEARING, "REFUND_BEFORE_CLEARING");
    }

    /**
     * Both directions use this table, so each constant needs its own string for a round trip.
     * Several wire strings differ from the enum names: INITIALIZED_AT_SERVER is
     * INITIALIZED_SERVER, PENDING_AWAITING_FINALIZATION is PENDING_WAITING_FOR_FINALIZATION, and
     * DECLINED_INVALID_SESSION_EXPIRED is DECLINED_SESSION_EXPIRED.
     */
    void initTransactionStatusDetailsCodesLookupTable() {
        transactionStatusDetailsCodesLookupTable = new BiMap<>();

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.NONE, "NONE");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER, "INITIALIZED_SERVER");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR, "INITIALIZED_PROCESSOR");
        // The replacement code is sent as INITIALIZED_TRANSACTION_REPLACED, not under its enum
        // name.
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, "INITIALIZED_TRANSACTION_REPLACED");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "PENDING_WAITING_FOR_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION, "PENDING_WAITING_FOR_FINALIZATION");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.APPROVED, "APPROVED");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED, "DECLINED_CARD_OR_TERMINAL_DECLINED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "DECLINED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_SOFTWARE, "DECLINED_INVALID_TERMINAL_SOFTWARE");
        // The configuration code is shortened on the wire to DECLINED_INVALID_TERMINAL_CONFIG.
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_CONFIGURATION, "DECLINED_INVALID_TERMINAL_CONFIG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL, "DECLINED_INVALID_TERMINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SESSION_EXPIRED, "DECLINED_SESSION_EXPIRED");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG, "DECLINED_PIN_WRONG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG_TOO_OFTEN, "DECLINED_PIN_WRONG_TOO_OFTEN");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED, "DECLINED_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_SCHEME, "DECLINED_CARD_INVALID_SCHEME");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_PAN, "DECLINED_CARD_INVALID_PAN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_STOLEN, "DECLINED_CARD_STOLEN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_USE_ORIGINAL, "DECLINED_CARD_USE_ORIGINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT, "DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_INCONSISTENT_STATE, "DECLINED_PROCESSOR_INCONSISTENT_STATE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED, "DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MALFORMED_REQUEST, "DECLINED_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MANIPULATION_SUSPECTED, "DECLINED_MANIPULATION_SUSPECTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_BLOCKED, "DECLINED_CARD_BLOCKED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INSUFFICIENT_FUNDS, "DECLINED_INSUFFICIENT_FUNDS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_TRANSACTION_FREQUENCY_EXCEEDED, "DECLINED_TRANSACTION_FREQUENCY_EXCEEDED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_LOST, "DECLINED_CARD_LOST");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME, "DECLINED_INVALID_SCHEME");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_AMOUNT, "DECLINED_INVALID_AMOUNT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_CONFIGURATION, "DECLINED_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_DUPLICATE_TRANSACTION, "DECLINED_DUPLICATE_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_WORKFLOW, "DECLINED_INVALID_WORKFLOW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_CARD_EXPIRED, "DECLINED_PROCESSOR_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE, "DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED, "DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_AMOUNT_EXCEEDS_LIMIT, "DECLINED_AMOUNT_EXCEEDS_LIMIT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD, "ABORTED_SHOPPER_REMOVED_CARD");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED, "ABORTED_SHOPPER_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, "ABORTED_MERCHANT_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT, "ABORTED_PRESENT_CARD_TIMED_OUT");

        // The first five processor errors swap word order on the wire.
        // ERROR_INVALID_PROCESSOR_FORMAT becomes ERROR_PROCESSOR_INVALID_FORMAT, and
        // ERROR_MISSING_PROCESSOR_SESSION becomes ERROR_PROCESSOR_MISSING_SESSION. The rest of
        // this group keep their enum names.
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_FORMAT, "ERROR_PROCESSOR_INVALID_FORMAT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS, "ERROR_PROCESSOR_INVALID_STATUS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_MISSING_PROCESSOR_SESSION, "ERROR_PROCESSOR_MISSING_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_SESSION, "ERROR_PROCESSOR_INVALID_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_NONCE, "ERROR_PROCESSOR_INVALID_NONCE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR, "ERROR_PROCESSOR_CONNECTION_ERROR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED, "ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS, "ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_CONFIGURATION, "ERROR_PROCESSOR_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_MALFORMED_REQUEST, "ERROR_PROCESSOR_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS, "ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE, "ERROR_PROCESSOR_CONNECTION_NO_RESPONSE");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, "ERROR_TERMINAL_ERROR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_TIMEOUT, "ERROR_TERMINAL_TIMEOUT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, "ERROR_SERVER_INVALID_RESPONSE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, "ERROR_SERVER_UNAVAILABLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT, "ERROR_SERVER_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED, "ERROR_SERVER_AUTHENTICATION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED, "ERROR_SERVER_PINNING_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_DEACTIVATED, "ERROR_SERVER_ACCESSORY_DEACTIVATED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT, "ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SESSION_TIMEOUT, "ERROR_SESSION_TIMEOUT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, "ERROR_APPROVED_OFFLINE");
    }

    /**
     * All seven status strings match their constant names. Both the transaction and the refund
     * transaction conversions read this table.
     */
    void initTransactionStatusLookupTable() {
        transactionStatusLookupTable = new BiMap<>();
        transactionStatusLookupTable.put(TransactionStatus.UNKNOWN, "UNKNOWN");
        transactionStatusLookupTable.put(TransactionStatus.INITIALIZED, "INITIALIZED");
        transactionStatusLookupTable.put(TransactionStatus.PENDING, "PENDING");
        transactionStatusLookupTable.put(TransactionStatus.APPROVED, "APPROVED");
        transactionStatusLookupTable.put(TransactionStatus.DECLINED, "DECLINED");
        transactionStatusLookupTable.put(TransactionStatus.ERROR, "ERROR");
        transactionStatusLookupTable.put(TransactionStatus.ABORTED, "ABORTED");
    }

    /**
     * Only these five types have a wire string. A type outside them gets whatever getValue returns
     * when a registration payload is built.
     */
    void initTransactionTypeLookupTable() {
        transactionTypeLookupTable = new BiMap<>();
        transactionTypeLookupTable.put(TransactionType.UNKNOWN, "UNKNOWN");
        transactionTypeLookupTable.put(TransactionType.CHARGE, "CHARGE");
        transactionTypeLookupTable.put(TransactionType.REFUND, "REFUND");
        transactionTypeLookupTable.put(TransactionType.PREAUTHORIZE, "PREAUTHORIZE");
        transactionTypeLookupTable.put(TransactionType.CREDIT, "CREDIT");
    }
}
