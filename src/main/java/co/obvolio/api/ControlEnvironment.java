/*
 * Enumerates four server targets for ControlApi.init, each supplying a Gson converter with
 * identity field naming, a Retrofit log level and a base URL. LOCAL, DEV and TEST log full request
 * and response traffic, while LIVE logs nothing.
 */
package co.obvolio.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public enum ControlEnvironment implements ApiEnvironment {
    LOCAL() {
        @Override
        public Converter getConverter() {
            // Builds a new Gson and converter on each call; ControlApi.init asks for one per init.
            return new GsonConverter(
                    new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                            .create());
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            // FULL logs the headers, bodies and metadata of each request and response.
            return RestAdapter.LogLevel.FULL;
        }

        @Override
        public String getUrl() {
            return "https://local-service.api.example";
        }
    },
    DEV() {
        @Override
        public Converter getConverter() {
            return new GsonConverter(
                    new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                            .create());
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            return RestAdapter.LogLevel.FULL;
        }

        @Override
        public String getUrl() {
            return "https://int-service.api.example";
        }
    },
    TEST() {
        @Override
        public Converter getConverter() {
            return new GsonConverter(
                    new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                            .create());
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            return RestAdapter.LogLevel.FULL;
        }

        @Override
        public String getUrl() {
            return "https://stag-service.api.example";
        }
    },
    LIVE() {
        @Override
        public Converter getConverter() {
            return new GsonConverter(
                    new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                            .create());
        }

        @Override
        public RestAdapter.LogLevel getLogLevel() {
            // NONE turns adapter logging off entirely for this target.
            return RestAdapter.LogLevel.NONE;
        }

        @Override
        public String getUrl() {
            // ControlApi.init uses this address unless the control.api.url system property is set.
            return "https://service.api.example";
        }
    };
}
