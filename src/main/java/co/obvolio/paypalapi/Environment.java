/*
 * Describes one target environment: a Retrofit converter and log level plus the REST, classic and
 * classic transaction endpoint URLs.
 */
package co.obvolio.paypalapi;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

public interface Environment
{
    Converter getConverter();

    RestAdapter.LogLevel getLogLevel();

    String getRestEndPoint();

    String getClassicEndPoint();

    String getClassicTransactionEndPoint();
}
