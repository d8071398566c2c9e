/*
 * Plain request body that ProviderService.linkPayworks posts; it carries account, device and
 * provider account ids with merchant id, merchant key and reader serial number, and has no logic
 * beyond getters and setters.
 */
package co.obvolio.api.net.request;

public class LinkPayworksRequest {

    /**
     * Under Gson's default naming these snake_case field names become the JSON keys, so renaming a
     * field changes what the server receives even though the getters keep their names.
     */
    private String account_id;
    private String device_id;
    private String provider_account_id;
    private String merchant_id;
    private String merchant_key;
    /**
     * Every field starts null and no setter checks its input; Gson by default leaves null fields
     * out of the JSON.
     */
    private String reader_sn;

    public String getAccountId() {
        return account_id;
    }

    public void setAccountId(String accountId) {
        this.account_id = accountId;
    }

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public String getProviderAccountId() {
        return provider_account_id;
    }

    public void setProviderAccountId(String providerAccountId) {
        this.provider_account_id = providerAccountId;
    }

    public String getMerchantId() {
        return merchant_id;
    }

    public void setMerchantId(String merchantId) {
        this.merchant_id = merchantId;
    }

    public String getMerchantKey() {
        return merchant_key;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchant_key = merchantKey;
    }

    public String getReaderSn() {
        return reader_sn;
    }

    public void setReaderSn(String reader_sn) {
        this.reader_sn = reader_sn;
    }

}
