/*
 * Static facade that configures one Retrofit RestAdapter and forwards app calls to the account,
 * device, provider and view services it creates. init must run first: it stores the tablet flag
 * and device id, installs a request interceptor that adds client headers to every call, and fills
 * the four static service fields, which stay null until then. Most public methods check the ids
 * they need, pack their arguments into a map or request object, call one service method and return
 * its response. They return null instead when a required id is missing. The device registration
 * methods instead turn an ApiException into a string starting with "Error: ".
 */
package co.obvolio.api;

import co.obvolio.api.model.ControlSettings;
import co.obvolio.api.model.ControlToken;
import co.obvolio.api.model.PaypalClassicToken;
import co.obvolio.api.model.StripeToken;
import co.obvolio.api.net.ApiErrorHandler;
import co.obvolio.api.net.ApiException;
import co.obvolio.api.net.request.LinkPayworksRequest;
import co.obvolio.api.net.request.LinkProviderRequest;
import co.obvolio.api.net.request.RegisterExistingRequest;
import co.obvolio.api.net.response.AccountDetailResponse;
import co.obvolio.api.net.response.ActivateDeviceResponse;
import co.obvolio.api.net.response.ApiResponse;
import co.obvolio.api.net.response.CustomerDetailResponse;
import co.obvolio.api.net.response.DashboardResponse;
import co.obvolio.api.net.response.ErrorResponse;
import co.obvolio.api.net.response.ProviderResponse;
import co.obvolio.api.net.response.RevenueResponse;
import co.obvolio.api.net.response.SignInResponse;
import co.obvolio.api.net.response.SignUpResponse;
import co.obvolio.api.service.AccountService;
import co.obvolio.api.service.DeviceService;
import co.obvolio.api.service.ProviderService;
import co.obvolio.api.service.ViewService;
import co.obvolio.api.util.RequestUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ControlApi {


    /**
     * Provider path names passed to the provider service; linkProvider and updateProvider pick one
     * from the token's runtime class.
     */
    public static final String PROVIDER_NAME_STRIPE = "stripe";
    public static final String PROVIDER_NAME_PAYPAL_CLASSIC = "paypal";

    /**
     * Service proxies built by init from the shared RestAdapter; every call below dereferences
     * them, so init has to run before any of them is used.
     */
    private static AccountService accountService;
    private static DeviceService deviceService;
    private static ProviderService providerService;
    private static ViewService viewService;
    /**
     * Holds the device id handed to init; the public calls take their own deviceId argument and do
     * not read this field.
     */
    private static String deviceId = null;
    /**
     * Chooses the platform value sent on device registration: "4" when true, "2" otherwise.
     */
    private static boolean isTablet;
    /**
     * IDENTITY naming keeps JSON keys identical to Java field names; this instance is only handed
     * out by getGson and is separate from the Gson inside the adapter's converter.
     */
    private static Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
            .create();

    /**
     * Calling init again builds a new adapter and replaces all four services as well as the stored
     * tablet flag and device id.
     */
    public static void init(final String appKey, String device, ControlEnvironment env, boolean tablet, final String appversion, final String locale, final int versionCode) {
        isTablet = tablet;
        // Runs for every request and adds four headers from values captured here, so changing the
        // app key, version or locale needs a new init call.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", "Android Control Client v" + appversion);
                request.addHeader("client-build-number", Integer.toString(versionCode));
                request.addHeader("app-key", appKey);
                request.addHeader("language", locale);
            }
        };

        // The error handler, interceptor, log level, OkHttp transport and converter set here apply
        // to every service created from this adapter.
        RestAdapter restAdapter = new RestAdapter.Builder()
                // The system property "control.api.url", when set, points the app at another server.
                .setEndpoint(System.getProperty("control.api.url", env.getUrl()))
                .setErrorHandler(new ApiErrorHandler())
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(env.getLogLevel())
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(env.getConverter())
                .build();


        deviceId = device;
        // Retrofit's create returns a proxy that turns each annotated interface method into an
        // HTTP call on this adapter.
        accountService = restAdapter.create(AccountService.class);
        deviceService = restAdapter.create(DeviceService.class);
        providerService = restAdapter.create(ProviderService.class);
        viewService = restAdapter.create(ViewService.class);

    }

    public static String getDeviceId(){
        return  deviceId;
    }

    public static Gson getGson() {
        return gson;
    }

    private static AccountService getAccountService() {
        return accountService;
    }

    private static DeviceService getDeviceService() {
        return deviceService;
    }

    private static ProviderService getProviderService() {
        return providerService;
    }

    private static ViewService getViewService() {
        return viewService;
    }


    /**
     * Reads the server error out of an ApiException; returns null when e is null or when the
     * exception carries no error.
     */
    public static ErrorResponse getError(Exception e) {
        ErrorResponse result = null;
        ApiException ae = (ApiException) e;
        if(ae != null){
            result = ae.getError();
        }
        return result;
    }

    /**
     * Registers a new device and returns its id only when the response status is exactly
     * "success"; any other status yields null.
     */
    public static String activateNewDevice(String name, String pushToken) {
        Map<String, String> params = new HashMap<String,String>();
        params.put("device_name", name);
        // A null or empty push token is left out of the map entirely rather than sent blank.
        if(pushToken != null && !"".equals(pushToken)) {
            params.put("push_token", pushToken);
        }
        params.put("platform", isTablet ? "4" : "2");

        String result = null;
        try {
            ActivateDeviceResponse response = deviceService.activateDevice(params);
            if("success".equals(response.getStatus()))
                result = response.getDeviceId();
        } catch (ApiException e) {
            if(e.getError() != null)
                result = "Error: " + e.getError().getDescription();
        }

        return result;
    }


    /**
     * Builds the request through RequestUtils with the same platform rule as activateNewDevice; if
     * no request comes back, nothing is sent and null is returned.
     */
    public static String registerExistingDevice(String name, String email, String pushToken, String stripeEmail, String stripeId, ControlToken token) {
        RegisterExistingRequest req = RequestUtils.makeRegisterExistingRequest(name, email, pushToken, stripeEmail,
                stripeId, isTablet ? "4" : "2", token);
        return req != null ? registerExistingDevice(req) : null;
    }

    /**
     * The device calls below share one pattern: a null deviceId skips the request and returns
     * null, while the other arguments are passed on unchecked.
     */
    public static ApiResponse updatePushToken(String deviceId, String token) {
        ApiResponse result = null;
        if(deviceId !=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("push_token",token);
            result = deviceService.updatePushToken(deviceId,params);
        }
        return result;
    }

    public static ApiResponse deviceInUse(String deviceId, String accountId) {
        ApiResponse result = null;
        if(deviceId !=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("account_id", accountId);
            result = deviceService.deviceInUse(deviceId,params);
        }
        return result;
    }

    public static ApiResponse updateSettings(String deviceId, ControlSettings req) {
        ApiResponse result = null;
        if(deviceId !=null){
            result = deviceService.updateSettings(deviceId, req);
        }
        return result;
    }

    /**
     * signUp, signIn and resetPassword also put the device id into the form map; only deviceId is
     * checked before sending.
     */
    public static SignUpResponse signUp(String deviceId, String name, String email, String pass) {
        SignUpResponse result = null;
        if(deviceId!=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("device_id",deviceId);
            params.put("email",email);
            params.put("password",pass);
            params.put("name",name);
            result = accountService.signUp(params);
        }
        return result;
    }

    public static SignInResponse signIn(String deviceId, String email, String pass) {
        SignInResponse result = null;
        if(deviceId!=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("device_id",deviceId);
            params.put("email",email);
            params.put("password",pass);
            result = accountService.signIn(params);
        }
        return result;
    }

    /**
     * Both ids must be non-null, otherwise no sign-out request goes out and null is returned.
     */
    public static ApiResponse signOut(String deviceId, String accountId) {
        ApiResponse result = null;
        if(deviceId!=null && accountId != null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("device_id",deviceId);
            params.put("account_id",accountId);
            result = accountService.signOut(params);
        }
        return result;
    }

    public static AccountDetailResponse accountDetail(String deviceId, String accountId) {
        AccountDetailResponse result = null;
        if(deviceId!=null && accountId != null){
            result = accountService.accountDetail(deviceId,accountId);
        }
        return result;
    }

    public static ApiResponse resetPassword(String deviceId, String email) {
        ApiResponse result = null;
        if(deviceId!=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("device_id",deviceId);
            params.put("email",email);
            result = accountService.resetPassword(params);
        }
        return result;
    }

    public static ProviderResponse getProviders(String deviceId, String accountId) {
        ProviderResponse result = null;
        if(deviceId!=null && accountId != null){
            // The service takes the account id first and the device id second, the reverse of this
            // method's parameter order.
            result = providerService.getProviders(accountId, deviceId);
        }
        return result;
    }

    public static ApiResponse linkProvider(String deviceId, String accountId, String providerEmail,
                                           String providerAccountId, ControlToken token) {
        // The token's runtime class picks the provider path: a StripeToken goes to "stripe" and a
        // PaypalClassicToken to "paypal"; a null token or any other class falls through to null
        // without a request.
        if(deviceId!=null && accountId != null) {

            LinkProviderRequest req = RequestUtils.makeLinkProviderRequest(deviceId, accountId, providerEmail, providerAccountId, token);
            if(token instanceof StripeToken) {
                return linkProvider(req, PROVIDER_NAME_STRIPE);
            } else if (token instanceof PaypalClassicToken) {
                return linkProvider(req, PROVIDER_NAME_PAYPAL_CLASSIC);
            }
        }
        return null;
    }


    public static ApiResponse unlinkProvider(String deviceId, String providerAccountId, String provider) {
        ApiResponse result = null;
        if(deviceId!=null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("device_id",deviceId);
            params.put("provider_account_id",providerAccountId);
            result = providerService.unlinkProvider(provider,params);
        }
        return result;
    }

    public static ApiResponse updateProvider(String deviceId, String accountId, String providerEmail,
                                             String providerAccountId, ControlToken token) {

        // Uses the same request building and provider selection as linkProvider, but sends through
        // the service's update call.
        if(deviceId!=null && accountId != null) {
            LinkProviderRequest req = RequestUtils.makeLinkProviderRequest(deviceId, accountId, providerEmail, providerAccountId, token);
            if(token instanceof StripeToken) {
                return updateProvider(req, PROVIDER_NAME_STRIPE);
            } else if (token instanceof PaypalClassicToken) {
                return updateProvider(req, PROVIDER_NAME_PAYPAL_CLASSIC);
            }
        }
        return null;
    }


    public static ApiResponse linkPayworks(String deviceId, String accountId, String providerAccountId, String merchantId, String merchantKey, String readerSN) {
        ApiResponse result = null;
        // Copies the merchant and reader details onto a LinkPayworksRequest; both deviceId and
        // accountId must be non-null.
        if(deviceId!=null && accountId != null){
            LinkPayworksRequest req = new LinkPayworksRequest();
            req.setDeviceId(deviceId);
            req.setAccountId(accountId);
            req.setProviderAccountId(providerAccountId);
            req.setMerchantId(merchantId);
            req.setMerchantKey(merchantKey);
            req.setReaderSn(readerSN);
            result = providerService.linkPayworks("stripe",req);
        }
        return result;
    }

    /**
     * Backs the public registerExistingDevice and uses the same "success" check and "Error: "
     * handling as activateNewDevice.
     */
    private static String registerExistingDevice(RegisterExistingRequest req) {
        String result = null;
        try {
            ActivateDeviceResponse response = deviceService.registerExistingDevice(req);
            if("success".equals(response.getStatus()))
                result = response.getDeviceId();
        } catch (ApiException e) {
            if(e.getError() != null)
                result = "Error: " + e.getError().getDescription();
        }
        return result;
    }

    private static ApiResponse updateProvider(LinkProviderRequest req, String provider) {
        ApiResponse result = null;
        // Stops on a null request from RequestUtils or on a null or empty provider name, so no
        // call goes out with a blank provider path.
        if (req == null || provider == null || "".equals(provider)) return result;

        result = providerService.updateProvider(provider, req);
        return result;
    }


    private static ApiResponse linkProvider(LinkProviderRequest req, String provider) {
        ApiResponse result = null;
        if (req == null || provider == null || "".equals(provider)) return result;

        result = providerService.linkProvider(provider, req);
        return result;
    }


    //ViewService calls
    public static DashboardResponse dashboard(String deviceId,String accountId,String providerAccountId,long start, long end, String currency) {
        DashboardResponse result = null;

        if(deviceId!=null && accountId != null){
            // start and end are sent as decimal strings, for example 1500 becomes "1500"; the unit
            // is whatever the caller passes.
            Map<String, String> params = new HashMap<String,String>();
            params.put("provider_account_id",providerAccountId);
            params.put("start",String.valueOf(start));
            params.put("end",String.valueOf(end));
            // currency must be non-null; it is upper-cased with the default locale, so "usd" is
            // sent as "USD".
            params.put("currency",currency.toUpperCase());
            result = viewService.dashboard(deviceId, accountId, params);
        }
        return result;
    }

    public static RevenueResponse revenue(String deviceId,String accountId,String providerAccountId,String graphId, String currency) {
        RevenueResponse result = null;

        if(deviceId!=null && accountId != null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("provider_account_id",providerAccountId);
            params.put("currency",currency.toUpperCase());
            // graphId goes to the service as its own argument rather than in the query map.
            result = viewService.revenue(deviceId, accountId, graphId, params);
        }
        return result;
    }

    public static CustomerDetailResponse customerDetail(String deviceId,String accountId,String providerAccountId,String customerId, String currency) {
        CustomerDetailResponse result = null;

        if(deviceId!=null && accountId != null){
            Map<String, String> params = new HashMap<String,String>();
            params.put("provider_account_id",providerAccountId);
            params.put("currency",currency.toUpperCase());
            // Same id checks and currency handling as revenue, with the customer id passed as its
            // own argument.
            result = viewService.customerDetail(deviceId, accountId, customerId, params);
        }
        return result;
    }

}
