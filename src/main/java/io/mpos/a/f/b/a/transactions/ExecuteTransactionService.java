/*
 * Submits a card-present transaction to "frontend/ExecutePayment" inside the transaction's session
 * and returns the parsed result to the caller. The constructor flattens the transaction, its
 * payment details and the accessory into named form fields through addTransactionParameters and
 * addParameter, and prepareRequest posts them. The object is its own HTTP callback. onSuccess
 * pulls a URL-encoded JSON value out of the raw text after "URL=", decodes and parses it, and
 * forwards the DTO to callback4. Every failure path goes through onFailure to that same caller
 * callback.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.ApiClient;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ExecuteTransactionService extends ApiClient implements AccessoryServiceCallback<String> {

    /**
     * Form fields keyed by name; putting the same key twice keeps only the later value.
     */
    Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Receives the parsed BackendExecuteTransactionResponseDTO or any error, always with this
     * client as the source.
     */
    AccessoryServiceCallback<BackendExecuteTransactionResponseDTO> callback4;
    ProviderMode mode;

    public ExecuteTransactionService(DeviceInformation deviceInformation, ProviderMode mode, WhitelistAccessory accessory, AccessoryServiceCallback<BackendExecuteTransactionResponseDTO> callback, Transaction transaction) {
        super(deviceInformation, mode, null);

        // The base constructor got a null callback, so this object is installed afterwards to
        // receive the raw String reply.
        this.callback = this;
        this.callback4 = callback;
        this.mode = mode;

        // The session identifier from the processing details is attached as a jsessionid path
        // parameter, tying this request to that session.
        setPath("frontend/ExecutePayment;jsessionid=" + transaction.getProcessingDetails().getSessionIdentifier());

        addTransactionParameters(accessory, transaction);
    }

    /**
     * Returns the scheme's brand from PaymentDetailsSchemesContainer, or "__" when the container
     * has none.
     */
    protected String brandFor(PaymentDetailsScheme scheme) {
        String brand = new PaymentDetailsSchemesContainer(scheme).getBrand();

        if (brand == null) {
            brand = "__";
        }

        return brand;
    }

    /**
     * Builds "<method>.<transaction code>". For example, a scheme whose container gives no method,
     * with type CHARGE and override UNKNOWN, yields "__.DB".
     */
    protected String paymentCodeFor(PaymentDetailsScheme scheme, TransactionType type, TransactionType overrideType) {
        String pmc = new PaymentDetailsSchemesContainer(scheme).getMethod();

        if (pmc == null) {
            pmc = "__";
        }

        // An UNKNOWN override means no override, so the transaction's own type decides the code.
        if (overrideType == TransactionType.UNKNOWN) {
            overrideType = type;
        }

        String trc = "__";

        // CREDIT and REFUND both map to "RF"; types not listed keep "__".
        switch (overrideType) {
            case CHARGE:
                trc = "DB";
                break;

            case REFUND:
                trc = "RF";
                break;

            case PREAUTHORIZE:
                trc = "PA";
                break;

            case CREDIT:
                trc = "RF";
                break;
        }

        return pmc + "." + trc;
    }

    @Override
    public void onFailure(BaseHttpClient baseHttpClient, MposError mposError) {
        // Reports with this client as the source, whichever client reported the error.
        this.callback4.onFailure(this, mposError);
    }

    @Override
    public void onSuccess(BaseHttpClient baseHttpClient, String response) {

        // A null body becomes an invalid-response failure through onFailure.
        if (response == null) {

            MposError mposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!");
            onFailure(this, mposError);

        } else {

            // the URL-encoded JSON is the value after the first '=' following "URL=", up to the closing quote
            String content = null;

            String startToken = "URL=";

            // Example: for the text x URL=a?b=c%20d" the token starts at 2. The next "=" after it
            // is at 9 and the first quote from 7 onward is at 15, so content is "c%20d", which
            // decodes to "c d".
            int start = response.indexOf(startToken);
            int startVal = 0;
            int end = 0;

            // A match at index 0, or no match at all, leaves content null and ends in the failure
            // below.
            if (start > 0) {
                startVal = response.indexOf("=", start + startToken.length());
                end = response.indexOf("\"", start + startToken.length() + 1);

                // Rejects a missing "=" or quote (indexOf gives -1) and a quote that comes before
                // the "=", so substring is only called on a well-ordered range.
                if (startVal > start && end > startVal) {
                    content = response.substring(startVal + 1, end);
                }
            }

            if (content == null) {
                MposError mposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response: " + response);
                onFailure(this, mposError);
                return;
            }

            BackendExecuteTransactionResponseDTO backendExecuteTransactionResponseDTO;

            try {
                // The text is decoded as UTF-8 and "+" becomes a space. A malformed percent escape
                // throws and is handled by the catch below as a parse failure.
                String decoded = URLDecoder.decode(content, "utf-8");

                BackendObjectMapper mapper = new BackendObjectMapper();
                Log.t("ExecuteTransactionService", "Execute JSON: " + decoded);
                backendExecuteTransactionResponseDTO = mapper.readValue(decoded, BackendExecuteTransactionResponseDTO.class);

            } catch (Exception e) {
                DefaultMposError mposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:" + response + " Exception thrown " + e.getLocalizedMessage());
                mposError.add(e);
                onFailure(this, mposError);
                return;
            }

            // A mapper that returns null without throwing still ends as a failure, not a null
            // success.
            if (backendExecuteTransactionResponseDTO == null) {
                onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" + response));
            } else {
                callback4.onSuccess(this, backendExecuteTransactionResponseDTO);
            }
        }
    }

    /**
     * Fills the form from the transaction. An UNKNOWN scheme returns at once, so the form is
     * posted with no fields. The casts to DefaultTransaction and DefaultPaymentDetails throw
     * ClassCastException for other implementations.
     */
    protected void addTransactionParameters(WhitelistAccessory accessory, Transaction transaction) {
        if (PaymentDetailsScheme.UNKNOWN.equals(transaction.getPaymentDetails().getScheme())) {
            return;
        }

        DTOConversionHelper conversionHelper = new DTOConversionHelper();

        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();

        addParameter("ACCOUNT.POS.TRANSACTION_SOURCE", "POS");
        addParameter("ACCOUNT.BRAND", brandFor(scheme));
        addParameter("CRITERION.transaction.paymentDetails.scheme", transaction.getPaymentDetails().getScheme().name());
        addParameter("CRITERION.transaction.paymentDetails.cvm", ((DefaultPaymentDetails)transaction.getPaymentDetails()).getCustomerVerificationDetailed().getBackendValue());
        // ENTRY_MODE and the source criterion carry the same string from
        // createPaymentDetailsSourceString.
        addParameter("ACCOUNT.POS.ENTRY_MODE", conversionHelper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        addParameter("PAYMENT.CODE", paymentCodeFor(transaction.getPaymentDetails().getScheme(), transaction.getType(), ((DefaultTransaction)transaction).getInternalTypeOverride()));
        addParameter("CRITERION.transaction.paymentDetails.source", conversionHelper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        final DefaultTransaction apiTransaction = (DefaultTransaction) transaction;
        // The offline authorisation field is only added for OFFLINE approval; otherwise it is
        // absent, not "FALSE".
        if (TransactionFlags.ApprovalType.OFFLINE == apiTransaction.getFlags().getApprovalType()) {
            addParameter("PROCESSING.POS.OFFLINE_AUTHORIZATION", "TRUE");
        }

        // The versions and terminal id are skipped when null, so unlike addParameter they are
        // never sent as empty strings.
        if (accessory.getSoftwareVersion() != null) {
            addParameter("CRITERION.terminal.softwareVersion", accessory.getSoftwareVersion());
        }
        if (accessory.getConfigurationVersion() != null) {
            addParameter("CRITERION.terminal.configurationVersion", accessory.getConfigurationVersion());
        }

        // The terminal id is looked up per card scheme, so one accessory can report different ids
        // for different schemes.
        String tid = accessory.getTerminalId(scheme);

        if (tid != null) {
            addParameter("ACCOUNT.POS.TERMINAL_ID", tid);
        }

        addParameter("CONTACT.EMAIL", "dev.null@gateway.example");
        // The user agent string is reported as the SDK version criterion.
        addParameter("CRITERION.sdkVersion", getUserAgent());

        final Accessory accessory1 = apiTransaction.getAccessory();
        // The accessory's serial number is sent twice, as the terminal serial number and as the
        // device id.
        addParameter("CRITERION.terminal.serialNumber", accessory1.getAccessoryDetails().getSerialNumber());
        addParameter("CRITERION.terminal.model", accessory1.getType().name());

        addParameter("ACCOUNT.POS.PIN_ENTRY_CAPABILITY", "PIN_ENTRY_AVAILABLE");

        addParameter("ACCOUNT.POS.DEVICE_ID", accessory1.getAccessoryDetails().getSerialNumber());

        // Mock accessories send the generic type string from their details, while the others send
        // the helper's conversion of the accessory type.
        if (AccessoryType.MOCK.equals(accessory1.getType())) {
            String genericType = accessory1.getAccessoryDetails().getType();
            addParameter("ACCOUNT.POS.DEVICE_TYPE", genericType);
        } else {
            String type = new DTOConversionHelper().createAccessoryTypeString(accessory1.getType());
            addParameter("ACCOUNT.POS.DEVICE_TYPE", type);
        }

        // Magnetic stripe and fallback swipes take this branch, and ICC, NFC_ICC and NFC_MAGSTRIPE
        // take the next one. Any other source adds no card data.
        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {
            PaymentDetailsMagstripeWrapper magstripePaymentDetails = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails)apiTransaction.getPaymentDetails());
            MagstripeInformation magstripeInformation = magstripePaymentDetails.getMagstripeInformation();

            // The SRED data and KSN are always added, becoming empty strings through addParameter
            // when null.
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_DATA", magstripeInformation.getSredData());
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_KSN", magstripeInformation.getSredKSN());

            // PIN data and its KSN are sent only as a pair; if either is null, neither is sent.
            if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_DATA", magstripeInformation.getPinData());
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_KSN", magstripeInformation.getPinKSN());
            }

            if (magstripeInformation.getCardholderName() != null) {
                addParameter("ACCOUNT.HOLDER", magstripeInformation.getCardholderName());
            }

            if (magstripeInformation.getUnencryptedTrack3() != null && magstripeInformation.getUnencryptedTrack3().length() > 0) {
                // Track 3 is sent as the hex form of its US-ASCII bytes; a null or empty track is
                // left out.
                addParameter("ACCOUNT.POS.TRACK_3", ByteHelper.toHexShortString(magstripeInformation.getUnencryptedTrack3().getBytes(Charset.forName("US-ASCII"))));
            }

            addParameter("CRITERION.transaction.paymentDetails.maskedAccount", magstripeInformation.getMaskedAccountNumber());
        } else if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {

            PaymentDetailsIccWrapper iccPaymentDetails = new PaymentDetailsIccWrapper((DefaultPaymentDetails)apiTransaction.getPaymentDetails());

            // The ARQC data is serialised as flat TLV. If the result is null, both ICC data fields
            // are omitted.
            byte[] serializedTlv = TLVHelper.serializeFlatTlvObjects(iccPaymentDetails.getDataArqc());

            if (serializedTlv != null) {
                String hexShortString = ByteHelper.toHexShortString(serializedTlv);

                // ICC_DATA is upper-cased, while the criterion copy keeps the helper's own case.
                addParameter("ACCOUNT.POS.ICC_DATA", hexShortString.toUpperCase());
                addParameter("CRITERION.transaction.paymentDetails.iccData.arqc", hexShortString);
            }

            addParameter("ACCOUNT.POS.TRANSACTION_SEQUENCE_NUMBER", iccPaymentDetails.getTransactionSequenceNumber());

            String sn = iccPaymentDetails.getIccInformation().getCardSequenceNumber();

            // Falls back to the wrapper's card sequence number when the ICC information has none.
            if (sn == null) {
                sn = iccPaymentDetails.getCardSequenceNumber();
            }

            Log.t("ExecuteTransactionService", "sequence number is now set to " + sn);
            addParameter("ACCOUNT.POS.PAN_SEQUENCE_NUMBER", sn);

            IccInformation iccInformation = iccPaymentDetails.getIccInformation();

            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_DATA", iccInformation.getSredData());
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_KSN", iccInformation.getSredKSN());

            if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_DATA", iccInformation.getPinData());
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_KSN", iccInformation.getPinKSN());
            }

            if (iccInformation.getCardholderName() != null) {
                addParameter("ACCOUNT.HOLDER", iccInformation.getCardholderName());
            }

            // The expiry comes from the application expiry date on the card.
            addParameter("ACCOUNT.EXPIRY_YEAR", iccPaymentDetails.getApplicationExpiryDateYear());
            addParameter("ACCOUNT.EXPIRY_MONTH", iccPaymentDetails.getApplicationExpiryDateMonth());
            addParameter("CRITERION.transaction.paymentDetails.maskedAccount", iccPaymentDetails.getIccInformation().getMaskedAccountNumber());
        }
    }

    /**
     * A null value is replaced by an empty string and logged with its key, so every key added here
     * is present in the posted form.
     */
    public void addParameter(String key, String value) {
        if (value == null) {
            value = "";
            Log.d("ExecuteTransactionService", "Whooo, don't add a null value. Will add an empty string instead. key: " + key);
        }
        parameters.put(key, value);
    }

    @Override
    public void prepareRequest() {
        // Posts the collected fields as a form-encoded body.
        postForm(getUrl(), this.parameters);
    }
}
