/*
 * Downloads the daily currency rates document as a raw XML string and hands it, or the failure, to
 * a CurrencyListener. The endpoint comes from the system property currency.rates.url when that is
 * set, and otherwise from a built-in default.
 */
package co.obvolio.async;

import co.obvolio.utils.AppLog;
import co.obvolio.utils.ConnectionUtils;

public class CurrencyAsync extends SafeAsyncTask<String> {

    private static String TAG = CurrencyAsync.class.getSimpleName();

    private CurrencyListener currencyListener;

    public CurrencyAsync(CurrencyListener listener) {
        currencyListener = listener;
    }

    @Override
    public String call() throws Exception {
        AppLog.v(TAG, "call", "started");
        // The whole response body is logged at verbose level before it is returned.
        String result = ConnectionUtils.executeGet(System.getProperty("currency.rates.url", "http://www.ecb.int/stats/eurofxref/eurofxref-daily.xml"));
        AppLog.v(TAG, "call", "result: "+result);
        return result;
    }

    @Override
    protected void onSuccess(String xml) throws Exception {
        AppLog.v(TAG, "onCurrencySuccess", "started");
        if (currencyListener != null) {
            currencyListener.onCurrencySuccess(xml);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        AppLog.v(TAG, "onCurrencyException", "started");
        AppLog.e(TAG, "onCurrencyException", "exception: " + e.getMessage());
        if (currencyListener != null) {
            currencyListener.onCurrencyFailed(e);
        }
    }

    @Override
    protected void onThrowable(Throwable t) throws RuntimeException {
        // Only the message is logged, at debug level, without the verbose entry that exceptions
        // get.
        AppLog.d(TAG, "MESSAGE: ", t.getMessage());
        if (currencyListener != null) {
            currencyListener.onCurrencyFailed(t);
        }
    }



    public interface CurrencyListener {
        void onCurrencySuccess(String xml) throws Exception;
        void onCurrencyFailed(Throwable t) throws RuntimeException;
    }

}
