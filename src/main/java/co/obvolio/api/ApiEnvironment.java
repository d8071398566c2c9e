/*
 * Supplies the converter, log level and base URL for a REST adapter.
 */
package co.obvolio.api;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

public interface ApiEnvironment {

    Converter getConverter();

    RestAdapter.LogLevel getLogLevel();

    String getUrl();
}
