/*
 * Calls PayPal's classic name-value-pair APIs. It uses the Permissions service to obtain an access
 * token and personal data, and the transaction endpoint to refund, read balances, and search or
 * fetch transactions. Each method builds a request, posts it through
 * ConnectionUtils.executePostPaypal to an endpoint taken from Paypal.env, decodes the reply with
 * NVPUtil.decode and turns it into a result. The token pair stored by requestAccessToken or
 * UpdateToken is passed with every call after the token exchange. Each public method that posts
 * catches and prints any exception and then returns null.
 */
package co.obvolio.paypalapi;

import co.obvolio.paypalapi.model.classic.common.AckCode;
import co.obvolio.paypalapi.model.classic.common.BasicAmount;
import co.obvolio.paypalapi.model.classic.common.ErrorData;
import co.obvolio.paypalapi.model.classic.common.RequestEnvelope;
import co.obvolio.paypalapi.model.classic.merchant.GetTransactionDetailsResponse;
import co.obvolio.paypalapi.model.classic.merchant.RefundTransactionRequest;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchRequest;
import co.obvolio.paypalapi.model.classic.merchant.TransactionSearchResponse;
import co.obvolio.paypalapi.model.classic.perm.GetAccessTokenRequest;
import co.obvolio.paypalapi.model.classic.perm.GetAccessTokenResponse;
import co.obvolio.paypalapi.model.classic.perm.GetBasicPersonalDataRequest;
import co.obvolio.paypalapi.model.classic.perm.GetBasicPersonalDataResponse;
import co.obvolio.paypalapi.model.classic.perm.PersonalAttribute;
import co.obvolio.paypalapi.model.classic.perm.PersonalAttributeList;
import co.obvolio.paypalapi.model.classic.perm.RequestPermissionsRequest;
import co.obvolio.paypalapi.model.classic.perm.RequestPermissionsResponse;
import co.obvolio.paypalapi.util.ConnectionUtils;
import co.obvolio.paypalapi.util.PaypalUtils;

import com.paypal.core.NVPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PaypalApiClassic
{
	private static String TAG = "PaypalApiClassic";

	/**
	 * Static, so it is shared by all instances and replaced each time one is constructed; only
	 * requestRequestToken sends it, while requestAccessToken builds its own envelope.
	 */
	private static RequestEnvelope requestEnvelope;
	/**
	 * Access token and secret passed to every signed call; both stay null until UpdateToken or a
	 * successful requestAccessToken sets them.
	 */
	private String mToken, mTokenSecret;

	public void UpdateToken(String token, String tokenSecret)
	{
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public PaypalApiClassic(PaypalEnvironment environment)
	{
		requestEnvelope = new RequestEnvelope();
		requestEnvelope.setErrorLanguage("en_us");
	}

	/**
	 * Asks for the fixed scope list with the Paypal.REDIRECT_URL callback and sends no token pair.
	 * A FAILURE ack still returns the decoded response, so callers must check its ack themselves.
	 * Null means the post or the decoding threw.
	 */
	public RequestPermissionsResponse requestRequestToken()
	{
		RequestPermissionsRequest req = new RequestPermissionsRequest();
		req.setRequestEnvelope(requestEnvelope);
		List<String> scope = new ArrayList<String>();
		scope.add("ACCOUNT_BALANCE");
		scope.add("TRANSACTION_DETAILS");
		scope.add("TRANSACTION_SEARCH");
		scope.add("SETTLEMENT_REPORTING");
		scope.add("RECURRING_PAYMENT_REPORT");
		scope.add("EXCEPTION_PROCESSING_REPORT");
		scope.add("ACCESS_BASIC_PERSONAL_DATA");
		scope.add("ACCESS_ADVANCED_PERSONAL_DATA");
		scope.add("REFUND");
		req.setScope(scope);
		req.setCallback(Paypal.REDIRECT_URL);

		RequestPermissionsResponse r = null;

		try
		{
			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicEndPoint()+"/Permissions/RequestPermissions?"
					, req.toNVPString());

			r = RequestPermissionsResponse.createInstance(NVPUtil.decode(res), "", -1);

			if (r.getResponseEnvelope().getAck() == AckCode.FAILURE)
			{
				List<ErrorData> e2 = r.getError();

				for (ErrorData i : e2)
				{
					switch (i.getErrorId())
					{
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			r = null;
		}

		return r;
	}

	/**
	 * Exchanges a request token and verifier for an access token. On any ack other than FAILURE,
	 * the returned token and secret replace mToken and mTokenSecret. The signed calls below
	 * therefore need this to have succeeded first, or UpdateToken to have been called. A FAILURE
	 * response is returned as is and leaves the stored pair untouched.
	 */
	public GetAccessTokenResponse requestAccessToken(String token, String verifier)
	{
		GetAccessTokenResponse r2 = null;

		try
		{
			GetAccessTokenRequest req = new GetAccessTokenRequest();
			req.setRequestEnvelope(new RequestEnvelope("en_US"));
			req.setToken(token);
			req.setVerifier(verifier);

			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicEndPoint() + "/Permissions/GetAccessToken?", req.toNVPString());

			r2 = GetAccessTokenResponse.createInstance(NVPUtil.decode(res), "", -1);

			if (r2.getResponseEnvelope().getAck() == AckCode.FAILURE)
			{
				List<ErrorData> e2 = r2.getError();

				for (ErrorData i : e2)
				{
					switch (i.getErrorId())
					{
					}
				}
			} else
			{
				mToken = r2.getToken();
				mTokenSecret = r2.getTokenSecret();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			r2 = null;
		}
		return r2;
	}

	/**
	 * Refunds amt against the given transaction's id, store id and currency; partial selects a
	 * Partial refund, otherwise Full. Returns "success" unless ACK equals exactly "Failure", in
	 * which case it returns L_SHORTMESSAGE0 (null if that key is absent). A missing ACK therefore
	 * also reads as success, and null comes back when the call throws.
	 */
	public String refundTransaction(GetTransactionDetailsResponse trans, String amt, boolean partial)
	{
		RefundTransactionRequest req = new RefundTransactionRequest();
		req.setTransactionId(trans.getTransactionId());
		req.setAmt(amt);
		req.setStoreId(trans.getStoreId());
		req.setCurrencyCode(trans.getCurrencyCode());
		req.setRefundSource("default");
		if(partial)
		{
			req.setRefundType("Partial");
		}
		else {
			req.setRefundType("Full");
		}

		String result = "";
		try {

			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicTransactionEndPoint(), "RefundTransaction",
					req.toNVPString(), mToken, mTokenSecret);
			Map<String, String> ret = NVPUtil.decode(res);
			if ("Failure".equals(ret.get("ACK"))) {
				result = ret.get("L_SHORTMESSAGE0");
		}
			else{
				result = "success";
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Requests a fixed set of fourteen personal attributes, signed with the stored token pair. As
	 * with the permissions calls, a FAILURE ack still returns the response and an exception
	 * returns null.
	 */
	public GetBasicPersonalDataResponse retrievePersonalData()
	{
		GetBasicPersonalDataRequest req = new GetBasicPersonalDataRequest();
		PersonalAttributeList pal = new PersonalAttributeList();
		List<PersonalAttribute> atts = new ArrayList<PersonalAttribute>();
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGNAMEPERSONFIRST);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGNAMEPERSONLAST);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTEMAIL);
		atts.add(PersonalAttribute.HTTPSCHEMAOPENIDNETCONTACTFULLNAME);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCOMPANYNAME);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTCOUNTRYHOME);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGBIRTHDATE);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTPOSTALCODEHOME);
		atts.add(PersonalAttribute.HTTPSCHEMAOPENIDNETCONTACTSTREET1);
		atts.add(PersonalAttribute.HTTPSCHEMAOPENIDNETCONTACTSTREET);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTCITYHOME);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTSTATEHOME);
		atts.add(PersonalAttribute.HTTPAXSCHEMAORGCONTACTPHONEDEFAULT);
		atts.add(PersonalAttribute.HTTPSWWWPAYPALCOMWEBAPPSAUTHSCHEMAPAYERID2);
		pal.setAttribute(atts);

		req.setAttributeList(pal);

		GetBasicPersonalDataResponse r2 = null;

		try
		{
			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicEndPoint()+"/Permissions/GetBasicPersonalData"

					, req.toNVPString(), mToken, mTokenSecret);

			r2 = GetBasicPersonalDataResponse.createInstance(NVPUtil.decode(res), "", -1);

			if (r2.getResponseEnvelope().getAck() == AckCode.FAILURE)
			{
				List<ErrorData> e2 = r2.getError();

				for (ErrorData i : e2)
				{
					switch (i.getErrorId())
					{
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			r2 = null;
		}

		return r2;
	}

	/**
	 * Returns the number that follows from inside field. For example, field L_AMT3 with from L_AMT
	 * splits into "" and "3" and yields 3. split treats from as a regex, and the prefixes passed
	 * hold no special characters. A key with nothing or a non-number after the prefix throws, and
	 * the callers' catch turns that into a null result.
	 */
	private Integer extractIdx(String field, String from)
	{
		String[] parts = field.split(from);
		return Integer.parseInt(parts[1]);
	}

	/**
	 * Fetches balances in every currency. Amounts and codes are gathered into TreeMaps keyed by
	 * index, then paired by that index in ascending order. For example, L_AMT0=10.00,
	 * L_CURRENCYCODE0=USD, L_AMT1=5.00 and L_CURRENCYCODE1=EUR give [10.00 USD, 5.00 EUR]. An
	 * amount with no matching code gets a null currency. Returns null on a Failure ack or any
	 * exception.
	 */
	public List<BasicAmount> retrieveBalance()
	{
		List<BasicAmount> result = null;

		try
		{
			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicTransactionEndPoint(), "GetBalance",
					"RETURNALLCURRENCIES=1", mToken, mTokenSecret);

			Map<String,String> ret = NVPUtil.decode(res);
			if("Failure".equals(ret.get("ACK")))
				return null;

			result = new ArrayList<BasicAmount>();
			TreeMap<Integer, String> amounts = new TreeMap<Integer, String>();
			TreeMap<Integer, String> currencies = new TreeMap<Integer, String>();

			for (Map.Entry<String, String> entry : ret.entrySet())
			{
				String key = entry.getKey();
				if(key.contains("L_AMT"))
				{
					amounts.put(extractIdx(key, "L_AMT"), entry.getValue());
				}
				if(key.contains("L_CURRENCYCODE"))
				{
					currencies.put(extractIdx(key, "L_CURRENCYCODE"), entry.getValue());
				}
			}

			for (Map.Entry<Integer, String> amtEntry : amounts.entrySet())
			{
				result.add(new BasicAmount(amtEntry.getValue(), currencies.get(amtEntry.getKey())));
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Fetches one transaction by id, signed with the stored token pair. The ack is not checked
	 * here, so callers must inspect the returned response; null means only that the post or the
	 * decoding threw.
	 */
	public GetTransactionDetailsResponse retrieveTransaction(String id)
	{
		GetTransactionDetailsResponse r = null;
		try
		{
			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicTransactionEndPoint(), "GetTransactionDetails",
					"TRANSACTIONID=" + id, mToken, mTokenSecret);

			r = GetTransactionDetailsResponse.createInstance(NVPUtil.decode(res), "", -1);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			r = null;
		}
		return r;
	}

	/**
	 * Searches from start onward for transactions matching id; no end date is set.
	 */
	public TransactionSearchResponse retrieveTransactions(Date start, String id)
	{
		TransactionSearchRequest req = new TransactionSearchRequest();
		req.setTransactionId(id);
		req.setStartDate(PaypalUtils.FormatDate(start));

		return retrieveTransactions(req);
	}

	/**
	 * Searches all transactions between start and end, with both dates formatted by
	 * PaypalUtils.FormatDate.
	 */
	public TransactionSearchResponse retrieveTransactions(Date start, Date end)
	{
		TransactionSearchRequest req = new TransactionSearchRequest();
		req.setStartDate(PaypalUtils.FormatDate(start));
		req.setEndDate(PaypalUtils.FormatDate(end));

		return retrieveTransactions(req);
	}

	/**
	 * Sends the search and rebuilds the reply as eleven index-keyed maps, one per field. Returns
	 * null on a Failure ack or on any exception.
	 */
	public TransactionSearchResponse retrieveTransactions(TransactionSearchRequest req)
	{
		TransactionSearchResponse result = null;

		try
		{
			String res = ConnectionUtils.executePostPaypal(Paypal.env.getClassicTransactionEndPoint(), "TransactionSearch",
					req.toNVPString(), mToken, mTokenSecret);
			Map<String,String> resp = NVPUtil.decode(res);
			// A Failure reply returns here before any parsing and prints nothing, while an
			// exception also yields null but prints its stack trace.
			if("Failure".equals(resp.get("ACK")))
				return null;

				TreeMap<Integer, String> timestamps = new TreeMap<Integer, String>();
				TreeMap<Integer, String> timezones = new TreeMap<Integer, String>();
				TreeMap<Integer, String> types = new TreeMap<Integer, String>();
				TreeMap<Integer, String> emails = new TreeMap<Integer, String>();
				TreeMap<Integer, String> names = new TreeMap<Integer, String>();
				TreeMap<Integer, String> transactionIds = new TreeMap<Integer, String>();
				TreeMap<Integer, String> statuses = new TreeMap<Integer, String>();
				TreeMap<Integer, String> currencyCodes = new TreeMap<Integer, String>();
				TreeMap<Integer, String> amts = new TreeMap<Integer, String>();
				TreeMap<Integer, String> feeAmts = new TreeMap<Integer, String>();
				TreeMap<Integer, String> netAmts = new TreeMap<Integer, String>();

				// keys look like L_FOO<n>; values are grouped per field by the index n
				for (Map.Entry<String, String> entry : resp.entrySet())
				{

					String key = entry.getKey();
					// Each test is an independent contains check, so a key holding a prefix
					// anywhere in it is counted. The prefixes do not overlap; for example,
					// L_FEEAMT and L_NETAMT keys never contain L_AMT.
					if (key.contains("L_TIMESTAMP"))
					{
						timestamps.put(extractIdx(key, "L_TIMESTAMP"), entry.getValue());
					}
					if (key.contains("L_TIMEZONE"))
					{
						timezones.put(extractIdx(key, "L_TIMEZONE"), entry.getValue());
					}
					if (key.contains("L_TYPE"))
					{

						types.put(extractIdx(key, "L_TYPE"), entry.getValue());
					}
					if (key.contains("L_EMAIL"))
					{
						emails.put(extractIdx(key, "L_EMAIL"), entry.getValue());
					}
					if (key.contains("L_NAME"))
					{
						names.put(extractIdx(key, "L_NAME"), entry.getValue());
					}
					if (key.contains("L_TRANSACTIONID"))
					{
						transactionIds.put(extractIdx(key, "L_TRANSACTIONID"), entry.getValue());
					}
					if (key.contains("L_STATUS"))
					{
						statuses.put(extractIdx(key, "L_STATUS"), entry.getValue());
					}
					if (key.contains("L_CURRENCYCODE"))
					{
						currencyCodes.put(extractIdx(key, "L_CURRENCYCODE"), entry.getValue());
					}
					if (key.contains("L_AMT"))
					{
						amts.put(extractIdx(key, "L_AMT"), entry.getValue());
					}
					if (key.contains("L_FEEAMT"))
					{
						feeAmts.put(extractIdx(key, "L_FEEAMT"), entry.getValue());
					}
					if (key.contains("L_NETAMT"))
					{
						netAmts.put(extractIdx(key, "L_NETAMT"), entry.getValue());
					}
				}

				// The maps are passed by position in this order, so adding a field means changing
				// both the map list and this argument order. The maps stay separate, so an index
				// missing from one field has no entry in that map.
				result = new TransactionSearchResponse(timestamps, timezones, types,
						emails, names, transactionIds, statuses, currencyCodes, amts, feeAmts, netAmts);

		} catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}

}
