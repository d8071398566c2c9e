/*
 * Registers a new transaction session for the merchant. It converts the transaction parameters
 * into a BackendTransactionRegistrationDTO and posts it to "merchants/<merchant
 * id>/transactionSessions". The DTO is wrapped under a single "transaction" key, so the posted
 * body holds it under that name, and the reply is read as a BackendTransactionServicesResponseDTO.
 */
package io.mpos.a.f.b.a.transactions;

import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.MerchantAuthClient;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

public class TransactionSessionCreateService extends MerchantAuthClient {

    /**
     * Sized for its single "transaction" entry.
     */
    Map<String, BackendTransactionRegistrationDTO> registrationParameters = new HashMap<String, BackendTransactionRegistrationDTO>(1);

    public TransactionSessionCreateService(DeviceInformation deviceInformation, ProviderMode mode, ProviderOptions options,
                                           TransactionParameters parameters, AccessoryServiceCallback callback) {
        super(deviceInformation, callback, mode, options);

        // The base client is already constructed here, so getMerchantIdentifier can be used to
        // build the path. The path is fixed from then on.
        path = "merchants/" + getMerchantIdentifier() + "/transactionSessions";
        // The provider mode is passed into the conversion along with the parameters.
        BackendTransactionRegistrationDTO registrationDTO = new DTOConversionHelper().createTransactionRegistrationDTOFromTransactionParameters(mode, parameters);
        registrationParameters.put("transaction", registrationDTO);
    }

    @Override
    public void prepareRequest() {
        post(getUrl(), this.registrationParameters, BackendTransactionServicesResponseDTO.class);
    }
}
