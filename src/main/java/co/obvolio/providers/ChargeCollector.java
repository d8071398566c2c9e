/*
 * Contract for pulling charges from one payment account; hasMore reports whether another collect
 * call can fetch more.
 */
package co.obvolio.providers;

import android.content.Context;

import co.obvolio.model.sugar.ApplicationAccount;

public interface ChargeCollector {

    boolean collect(Context context, ApplicationAccount applicationAccount, int numberOfDays, boolean isAdd);

    boolean hasMore();

}
