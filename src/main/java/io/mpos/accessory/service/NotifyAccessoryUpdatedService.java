/*
 * Reports a reader's update status to the backend by posting to readers/<serialNumber>/updates,
 * with a BackendDataStatusResponseDTO expected in reply. The constructor uses a
 * DTOConversionHelper to convert the firmware, software, configuration and encryption status of
 * UpdateStates into DTOs and bundles them into one payload. All conversion therefore happens
 * before prepareRequest runs, and prepareRequest only posts the payload built then.
 */
package io.mpos.accessory.service;

import io.mpos.accessory.update.UpdateStates;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;

public class NotifyAccessoryUpdatedService extends MerchantAuthClient {

    /**
     * Built fully in the constructor and never reassigned, so the request body is fixed when the
     * service is created.
     */
    private final BackendNotifyAccessoryWasUpdatedServicePayloadDTO payload;

    public NotifyAccessoryUpdatedService(final DeviceInformation deviceInformation,
                                         final AccessoryServiceCallback<BackendDataStatusResponseDTO> callback,
                                         final ProviderMode providerMode,
                                         final ProviderOptions providerOptions,
                                         final String serialNumber,
                                         final UpdateStates updateStates) {
        super(deviceInformation, callback, providerMode, providerOptions);

        this.setPath("readers/" + serialNumber + "/updates");

        DTOConversionHelper dtoConversionHelper = new DTOConversionHelper();

        // Firmware, software and configuration statuses go through the same component converter,
        // while the encryption status has its own DTO type and converter.
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO firmwarePayload = dtoConversionHelper
                .createComponentInformationDTOFromComponentInformation(updateStates.getFirmwareStatus());

        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO softwarePayload = dtoConversionHelper
                .createComponentInformationDTOFromComponentInformation(updateStates.getSoftwareStatus());

        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO configurationPayload = dtoConversionHelper
                .createComponentInformationDTOFromComponentInformation(updateStates.getConfigurationStatus());
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryptionInformationDTO = dtoConversionHelper
                .createEncryptionInformationDTOFromEncryptionInformation(updateStates.getEncryptionStatus());

        // The constructor takes encryption first, then firmware, software and configuration, which
        // is not the order in which they were converted above.
        payload = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO(
                encryptionInformationDTO,
                firmwarePayload,
                softwarePayload,
                configurationPayload
        );

        this.accessoryId = serialNumber;
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
