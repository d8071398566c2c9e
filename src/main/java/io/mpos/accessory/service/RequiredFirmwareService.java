/*
 * Gets the firmware a reader requires from readers/<serialNumber>/requiredFirmware, and
 * prepareRequest chooses between two routes. If the device needs a file cache, downloadFirmware
 * opens its own HTTPS connection and copyFirmware splits the stream: the firmware data goes to a
 * temp file in the cache directory, and the rest is kept in memory and parsed as a
 * BackendAccessoryServicesResponseDTO. The file is registered in CacheHelper, and the DTO goes to
 * the caller's callback, which is saved in callback2. Otherwise the base class get runs.
 */
package io.mpos.accessory.service;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderRequiredEntitiesFileDTO;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Service will be called if the required firmware will be retrieved.
 */
public class RequiredFirmwareService extends MerchantAuthClient implements AccessoryServiceCallback<String> {

    /**
     * Holds the caller's callback, saved here by downloadFirmware before callback is replaced with
     * this; it is set only on the download route.
     */
    private AccessoryServiceCallback<BackendAccessoryServicesResponseDTO> callback2;
    private DeviceInformation deviceInformation2;

    public RequiredFirmwareService(final DeviceInformation deviceInformation,
                                   final AccessoryServiceCallback<BackendAccessoryServicesResponseDTO> callback,
                                   final ProviderMode providerMode,
                                   final ProviderOptions providerOptions,
                                   final String serialNumber) {

        super(deviceInformation, callback, providerMode, providerOptions);
        setPath("readers/" + serialNumber + "/requiredFirmware");
        this.accessoryId = serialNumber;
        this.deviceInformation2 = deviceInformation;
    }


    private void downloadFirmware() throws IOException {

        // The swap happens first, so the DTO is handed to callback2 while the base field points at
        // this instance.
        callback2 = callback;
        callback = this;
        String url = this.getUrl();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // The base class headers are copied onto the connection by hand, because this route does
        // not go through the base get.
        Map<String, String> keyValues = headers();
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        connection.setDoInput(true);
        connection.connect();
        InputStream inputStream = connection.getInputStream();

        // The firmware goes to a temp file in the cache directory, and only the rest of the
        // response is buffered in memory.
        File tempfile = File.createTempFile("firmware_base64", null, deviceInformation2.getCacheDirectory());
        FileOutputStream fileout = new FileOutputStream(tempfile);
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileout);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10000);
        copyFirmware(inputStream, bufferedOutputStream, byteArrayOutputStream);
        bufferedOutputStream.close();
        inputStream.close();

        String json = byteArrayOutputStream.toString();
        BackendObjectMapper mapper = new BackendObjectMapper();
        final BackendAccessoryServicesResponseDTO dto = mapper.readValue(json, BackendAccessoryServicesResponseDTO.class);
        Set<Map.Entry<String, BackendWhiteListReaderRequiredEntitiesFileDTO>> entries = dto.getData().getFiles().entrySet();
        // Only the first file key that contains os-v, compared in lower case, gets the temp file,
        // and the loop stops at that match.
        for (Map.Entry<String, BackendWhiteListReaderRequiredEntitiesFileDTO> entry : entries) {
            if (entry.getKey().toLowerCase().contains("os-v")) {
                CacheHelper.getInstance().addCachedFile(entry.getKey(), tempfile);
                break;
            }
        }
        callback2.onSuccess(this, dto);

    }

    @Override
    public void onFailure(final BaseHttpClient client, final MposError error) {

    }

    @Override
    public void onSuccess(final BaseHttpClient client, final String response) {

    }

    /**
     * Writes the base64 firmware data that follows the "data" key after the "OS-V" marker to
     * {@code output} and the rest of the response to {@code output2}.
     */
    void copyFirmware(InputStream input, OutputStream output, OutputStream output2) throws IOException {
        byte[] markerToFind = {(byte) 0x4F, (byte) 0x53, (byte) 0x2D, (byte) 0x56};
        byte[] searchPattern = {(byte) 0x22, (byte) 0x64, (byte) 0x61, (byte) 0x74, (byte) 0x61, (byte) 0x22, (byte) 0x3A};
        // The flags only move forward, from marker to pattern to closing quote, and together they
        // decide which output each window goes to.
        byte[] buffer = new byte[1024];
        boolean isMarkerFound = false;
        boolean isPatternFound = false;
        boolean isClosingQuoteFound = false;

        byte[] carry = new byte[0];
        int bytesReadSum = 0;
        int bytesRead = 0;
        // Scanning is done on the bytes of each read joined to the tail held back from the
        // previous read, so a marker or pattern split across two reads is still matched.
        while ((bytesRead = input.read(buffer)) != -1) {
            bytesReadSum += bytesRead;
            int positionFound = 0;
            byte[] window = new byte[carry.length + bytesRead];
            System.arraycopy(carry, 0, window, 0, carry.length);
            System.arraycopy(buffer, 0, window, carry.length, bytesRead);
            carry = new byte[0];

            // On a marker hit, positionFound is left at the marker, so the pattern search below
            // starts there within the same window.
            if (!isMarkerFound && !isPatternFound) {
                positionFound = ByteHelper.find(window, markerToFind, 0);
                if (positionFound > -1) {
                    isMarkerFound = true;
                }
            }
            if (isMarkerFound && !isPatternFound) {
                positionFound = ByteHelper.find(window, searchPattern, positionFound);
                if (positionFound > -1 && positionFound + searchPattern.length < window.length) {
                    isPatternFound = true;
                    // Example: with the pattern at 100 in a 1024-byte window, bytes 0 to 107 go to
                    // output2 and bytes 108 to 1023 go to output. The one byte after the 7-byte
                    // pattern therefore stays with output2, and the check above requires that this
                    // byte exists.
                    output2.write(window, 0, positionFound + searchPattern.length + 1);
                    output.write(window, positionFound + searchPattern.length + 1, window.length - positionFound - searchPattern.length - 1);
                    int length = positionFound + searchPattern.length + 10;
                    continue;
                }
            } else if (isMarkerFound && isPatternFound && !isClosingQuoteFound) {
                // positionFound is reset to 0 on each read, so each window is searched from its
                // start. Bytes before the hit are firmware, and the hit and everything after it go
                // to output2.
                positionFound = ByteHelper.find(window, (byte) 0x22, positionFound);
                if (positionFound > -1) {
                    output.write(window, 0, positionFound);
                    output2.write(window, positionFound, window.length - positionFound);
                    isClosingQuoteFound = true;
                    continue;
                }
            }
            // No closing byte has appeared in this window yet, so the whole window is firmware
            // data.
            if (isMarkerFound && isPatternFound && isClosingQuoteFound == false) {
                output.write(window, 0, window.length);
            } else if (!isPatternFound) {
                // Until the pattern is found, the last bytes are held back and searched again
                // with the next read.
                int keep = Math.min(window.length, searchPattern.length + 1);
                // Example: a 1024-byte window without the pattern writes 1016 bytes and carries 8,
                // which is the pattern length plus one, so a pattern that starts in the tail is
                // seen whole on the next read.
                output2.write(window, 0, window.length - keep);
                carry = Arrays.copyOfRange(window, window.length - keep, window.length);
            } else {
                output2.write(window, 0, window.length);
            }
        }
        // Bytes still held back when the stream ends are written out here, so output2 loses
        // nothing if the pattern never showed up.
        output2.write(carry, 0, carry.length);
    }

    @Override
    public void prepareRequest() {

        // isFileCacheRequired selects the streaming route; otherwise the base class get delivers
        // the DTO to the original callback.
        if (deviceInformation2.isFileCacheRequired()) {
            try {
                downloadFirmware();
            } catch (Exception e) {
                Log.e("GetFirmwareAccessoryService", "required firmware failure", e);
                callback2.onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, e.getLocalizedMessage()));
            }
        } else {
            get(getUrl(), BackendAccessoryServicesResponseDTO.class);
        }
    }
}
