/*
 * Asks the backend to send a transaction's receipt of a given type to a recipient with a
 * merchant-authenticated POST. The constructor stores the identifier and recipient and builds the
 * path from the JVM default time zone and the device locale as region. It also wraps the recipient
 * in the payload. prepareRequest posts it and expects a data status response.
 */
package io.mpos.provider.backend.requests;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendSendReceiptServicePayloadDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

public class SendReceiptRequest extends MerchantAuthClient {

    String transactionIdentifier;
    String recipient;
    BackendSendReceiptServicePayloadDTO payload;

    public SendReceiptRequest(DeviceInformation deviceInformation,
                              ProviderMode providerMode,
                              ProviderOptions providerOptions,
                              String transactionIdentifier,
                              String receipientChannel,
                              String receiptType,
                              final AccessoryServiceCallback callback) {
        super(deviceInformation, callback, providerMode, providerOptions);
        // The time zone comes from the JVM default, not from the device information.
        String timeZone = TimeZone.getDefault().getID();
        // Unlike ReceiptOptionsBuilder, the locale is formatted without going through
        // checkAndAssignLocaleWithFallbackToLanguage.
        String region = LocalizationServer.getInApiFormat(deviceInformation.getLocale());
        // Must be set before buildReceiptPath runs, because that method reads this field into the
        // path.
        this.transactionIdentifier = transactionIdentifier;
        this.recipient = receipientChannel;
        path = buildReceiptPath(receiptType, timeZone, region);
        payload = new BackendSendReceiptServicePayloadDTO(receipientChannel);
    }

    private String buildReceiptPath(final String receiptType, final String timeZone, final String region) {
        String result = null;
        try {
            // Only the time zone is URL-encoded, so "America/New_York" becomes
            // "America%2FNew_York". The receipt type and region are inserted as given.
            String timeZoneInUrlFormat = URLEncoder.encode(timeZone, "UTF-8");
            result = "transactions/" + transactionIdentifier + "/receipts/" + receiptType +
                    "?timezone=" + timeZoneInUrlFormat +
                    "&region=" + region;
        } catch (UnsupportedEncodingException usee) {
            // this should never occur
        }
        return result;
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
