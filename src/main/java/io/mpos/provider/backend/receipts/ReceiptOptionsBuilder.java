/*
 * Builds the query string that asks the backend to include merchant and customer receipts, each
 * followed by URL-encoded JSON holding language, region and time zone. buildReceiptQuery is the
 * entry point: it resolves the device locale, serializes ReceiptParams with the injected
 * ObjectMapper and encodes the result. Failures are logged and give an empty string instead of an
 * exception.
 */
package io.mpos.provider.backend.receipts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.platform.DeviceInformation;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.payworks.services.response.dto.util.ReceiptParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

public class ReceiptOptionsBuilder {

    private ObjectMapper objectMapper;

    public ReceiptOptionsBuilder(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    private String buildReceiptOptions(final String language, final String region, final String timeZone) {
        String result;
        try {
            String paramsJSON = serializeReceiptParams(language, region, timeZone);
            String encodedParams = URLEncoder.encode(paramsJSON, "UTF-8");
            // The same encoded JSON goes straight after each field name, giving
            // fields[]=merchantReceipt<json>&fields[]=customerReceipt<json>.
            result = "fields[]=merchantReceipt" + encodedParams +
                    "&fields[]=customerReceipt" + encodedParams;
        } catch (UnsupportedEncodingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            result = "";
        }
        return result;
    }

    private String serializeReceiptParams(final String language, final String region, final String timeZone) {
        String result;
        try {
            ReceiptParams receiptParams = new ReceiptParams(language, region, timeZone);
            result = objectMapper.writeValueAsString(receiptParams);
        } catch (JsonProcessingException e) {
            Log.w("ReceiptOptionsBuilder", "Cannot build receipt options", e);
            // An empty JSON string still reaches the caller, so the query keeps both field names
            // with nothing after them.
            result = "";
        }
        return result;
    }

    public String buildReceiptQuery(DeviceInformation deviceInformation) {
        // The same API-format locale string is passed as both language and region.
        String locale = LocalizationServer.getInApiFormat(LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(deviceInformation.getLocale()));
        return buildReceiptOptions(locale, locale, TimeZone.getDefault().getID());
    }
}
