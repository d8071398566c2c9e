/*
 * Holds one stored account record for the app, persisted through Sugar ORM's SugarRecord, with
 * identity, locale, currency, merchant keys and access and refresh tokens as plain fields. Most
 * setters change only the in-memory field, so callers must call save() themselves. setMerchantId,
 * setMerchantKey and setCountry are the exceptions and write the record at once. Several getters
 * replace a null field with a fallback: "" for merchant id, merchant key and country, "UTC" for
 * timezone and "-1" for service. Callers therefore never get null from those getters.
 */
package co.obvolio.model.sugar;

import android.content.Context;

import co.obvolio.utils.AppLog;

import com.orm.SugarRecord;

public class ApplicationAccount extends SugarRecord {

	private String name;
	private String displayName;
	private String country;
	private String defaultCurrency;
	private String timezone;
	private String service;
	private boolean activeAccount;
	private String currencies;
	private long created;
	private String email;
	/**
	 * Sugar ORM derives column names from field names, so renaming this or any other field changes
	 * the stored column.
	 */
	private String merchant_id;
	private String publisableKey;
	private String businessName;
    private String merchant_key;

    /**
     * Each read writes a debug line under the ApplicationAccountUtils tag with both the merchant
     * id and the account id.
     */
    public String getMerchantId()
	{
		AppLog.d("ApplicationAccountUtils", "getMerchantId", "merchant_id: " + merchant_id + ",accountID: " + this.accountId);

		if(merchant_id != null)
			return merchant_id;

		return "";
	}

    /**
     * save() writes every field of the record, not only merchant_id, so any unsaved changes to
     * other fields are stored along with it.
     */
    public void setMerchantId(String merchantId) {
		AppLog.d("ApplicationAccountUtils", "setMerchantId", "merchant_id: " + merchantId + ",accountID: " + this.accountId);
		this.merchant_id = merchantId;
        this.save();
    }

	public String getMerchantKey()
	{
        if(this.merchant_key != null)
            return this.merchant_key;

        return "";
	}

	/**
	 * Stores the argument as the merchant key and saves the whole record at once, like
	 * setMerchantId.
	 */
	public void setMerchantKey(String merchant_token) {
		this.merchant_key = merchant_token;
        this.save();
	}

	/**
	 * The setters for these fields only change memory; the values reach storage when something
	 * calls save(), for example setMerchantId or setCountry.
	 */
	private String stripeToken;
	private boolean savedToBackend;
	private String accountId;

	private boolean chargeAccount;
	private String accessToken;
	private String refreshToken;
	private String accountType;


	/**
	 * Both constructors leave every field at its Java default; Sugar ORM needs the no-argument one
	 * to build the records it loads.
	 */
	public ApplicationAccount( Context ctx )
	{
	}

    public ApplicationAccount()
    {
    }
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The UTC fallback is written into the field, so a later save() stores it even if no timezone
	 * was ever set.
	 */
	public String getTimezone() {
		if( timezone == null )
			timezone = "UTC";
		return timezone;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
    /**
     * Callers test for the string "-1" rather than null to find an account with no service.
     */
    public String getService() {
        if(service != null)
            return service;
        else
            return "-1";
    }
	public void setService(String service) {
		this.service = service;
	}
	public boolean isActiveAccount() {
		return activeAccount;
	}
	public void setActiveAccount(boolean activeAccount) {
		this.activeAccount = activeAccount;
	}
	public String getCurrencies() {
		return currencies;
	}
	public void setCurrencies(String currencies) {
		this.currencies = currencies;
	}
	public long getCreated() {
		return created;
	}
	public void setCreated(long created) {
		this.created = created;
	}

	public String getCountry() {
		AppLog.d("ApplicationAccountUtils", "getCountry", "country: " + country + ",accountID: " + this.accountId);

		if(country != null)
			return country;

		return "";
	}

	/**
	 * Saves before logging, so the log line is written only if save() returns without throwing.
	 */
	public void setCountry(String country) {

		this.country = country;
        this.save();
		AppLog.d("ApplicationAccountUtils", "setCountry", "country: " + country + ",accountID: " + this.accountId);
	}

	public String getDefaultCurrency() {
		return defaultCurrency;
	}
	public void setDefaultCurrency(String defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPublisableKey() {
		return publisableKey;
	}
	public void setPublisableKey(String publisableKey) {
		this.publisableKey = publisableKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

    public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public boolean isChargeAccount() {
		return chargeAccount;
	}

	public void setChargeAccount(boolean chargeAccount) {
		this.chargeAccount = chargeAccount;
	}

    public String getStripeToken() {
        return stripeToken;
    }

    public void setStripeToken(String stripeToken) {
        this.stripeToken = stripeToken;
    }

    public boolean getSavedToBackend() {
        return savedToBackend;
    }

    public void setSavedToBackend(boolean savedToBackend) {
        this.savedToBackend = savedToBackend;
    }

    public String getPaypalToken() {
        return "";
    }

    public void setPaypalToken(String val) {

    }

    public long getPaypalExpiry() {
        return 0;
    }

    public void setPaypalExpiry(long val) {
    }

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
}
