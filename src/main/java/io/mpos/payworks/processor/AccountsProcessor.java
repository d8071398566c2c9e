/*
 * Runs account operations (password reset and application login) against backend HTTP services.
 * Each method builds a service object around an anonymous callback that forwards the outcome to
 * the caller's listener, then calls prepareRequest on it, so results reach the caller only through
 * that listener. The device information and provider mode stored by the constructor are passed
 * into every service this class builds.
 */
package io.mpos.payworks.processor;

import io.mpos.errors.MposError;
import io.mpos.internal.processor.AccountProcessor;
import io.mpos.processor.listeners.LoginListener2;
import io.mpos.processor.listeners.PasswordResetListener;
import io.mpos.backend.http.AccessoryServiceCallback;
import io.mpos.backend.http.BaseHttpClient;
import io.mpos.a.f.b.a.accounts.LoginService;
import io.mpos.a.f.b.a.accounts.PasswordResetService;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccountServicesResponseDTO;

public class AccountsProcessor extends AccountProcessor {

    /**
     * Log tag shared by both operations.
     */
    private final String processorName = "PayworksAccountsProcessor";
    private DeviceInformation deviceInformation;
    private ProviderMode providerMode;

    public AccountsProcessor(DeviceInformation deviceInformation, AssetsLoader assetsLoader, ProviderMode providerMode) {
        super();
        // Static initialization of the assets handler with the given loader, done before this
        // instance builds any service.
        AssetsHandler.init(assetsLoader);
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
    }

    @Override
    public void resetPassword(String username, String password, final PasswordResetListener listener) {

        Log.d(processorName, "resetPassword");

        // The callback is a raw AccessoryServiceCallback, so the success payload arrives as a
        // plain Object and is ignored; the listener only learns that the reset completed, while a
        // failure passes the MposError through unchanged.
        PasswordResetService passwordResetService = new PasswordResetService(deviceInformation, username, password, providerMode, new AccessoryServiceCallback() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, Object companion) {
                listener.success();
            }
        });

        passwordResetService.prepareRequest();
    }

    @Override
    public void loginWithApplication(String username, String password, String marketplaceId, final LoginListener2 listener) {

        Log.d(processorName, "loginWithApplication");

        // The callback is typed to the account response DTO so that success can read the merchant
        // identifier and merchant secret key from its data and hand both to the listener; a
        // failure passes the MposError through unchanged.
        LoginService loginService = new LoginService(deviceInformation, username, password, marketplaceId, providerMode, new AccessoryServiceCallback<BackendAccountServicesResponseDTO>() {
            @Override
            public void onFailure(BaseHttpClient httpClient, MposError error) {
                listener.failure(error);
            }

            @Override
            public void onSuccess(BaseHttpClient httpClient, BackendAccountServicesResponseDTO companion) {
                listener.success(companion.getData().getMerchantIdentifier(), companion.getData().getMerchantSecretKey());
            }
        });

        loginService.prepareRequest();
    }
}
