/*
 * Supplies per-environment settings for the Retrofit adapters. SANDBOX returns fixed sandbox URLs
 * with full logging, while LIVE passes its URLs through at() and turns logging off. Both build a
 * new Gson converter on every call, mapping camelCase fields to lower_case_with_underscores JSON
 * names.
 */
package co.obvolio.paypalapi;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public enum PaypalEnvironment implements Environment {

    SANDBOX {

        @Override
        public String getRestEndPoint() {
            return "https://api.sandbox.paypal.com";
        }

        @Override
        public String getClassicEndPoint() {
            return "https://svcs.sandbox.paypal.com";
        }

        @Override
        public String getClassicTransactionEndPoint() {
            return "https://api-3t.sandbox.paypal.com/nvp";
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            return RestAdapter.LogLevel.FULL;
        }

        @Override
        public Converter getConverter() {
            return new GsonConverter(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create());
        }

    },

    LIVE {

        @Override
        public String getRestEndPoint() {
            // Only LIVE endpoints go through at(); SANDBOX ignores the system property.
            return at("https://api.paypal.com");
        }

        @Override
        public String getClassicEndPoint() {
            return at("https://svcs.paypal.com");
        }

        @Override
        public String getClassicTransactionEndPoint() {
            return at("https://api-3t.paypal.com/nvp");
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            return RestAdapter.LogLevel.NONE;
        }

        @Override
        public Converter getConverter() {
            return new GsonConverter(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create());
        }

    };

    /** The system property "paypal.api.url", when set, takes the place of the URL's scheme and host. */
    public static String at(String url) {
        String base = System.getProperty("paypal.api.url");
        return base == null ? url : base + url.replaceFirst("^https://[^/]+", "");
    }
}
