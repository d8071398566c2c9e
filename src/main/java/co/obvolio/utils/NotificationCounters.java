/*
 * Keeps a count of open notifications for each account in a static map that all callers share,
 * plus a running id for new notifications. Counts are stored under the decimal string of the
 * account id and remain until clear() empties the map.
 */
package co.obvolio.utils;

import java.util.HashMap;

/**
 * Manages the different counters of open notifications linked to a given account
 */
public class NotificationCounters {
    private static HashMap<String, Integer> counters = new HashMap<>();
    private static int notificationId = 0;

    public NotificationCounters() {

    }

    /**
     * Returns the stored count for the account, or 0 when there is no entry, so callers get a
     * number even for ids never set.
     */
    public static Integer getCounter(int id){
        Integer counter = 0;

        if(counters.containsKey(String.valueOf(id))) {
            AppLog.d("NotificationCounters", "getCounter", "accountId: " + id);
            AppLog.d("NotificationCounters", "getCounter", "counter: " + counters.get(String.valueOf(id)));
            counter = counters.get(String.valueOf(id));
        }

        return counter;
    }

    public static void setCounter(int id, Integer counter){
        AppLog.d("NotificationCounters", "setCounter", "accountId: " + id);
        AppLog.d("NotificationCounters", "setCounter", "counter: " + counter);


        if(counters.containsKey(String.valueOf(id)))
            counters.remove(String.valueOf(id));

        counters.put(String.valueOf(id), counter);


    }

    public static void clear() {
        counters.clear();
    }

    /**
     * Increments before returning, so the first call gives 1 and the next gives 2; clear() does
     * not reset this sequence.
     */
    public static int getId() {
        return ++notificationId;
    }


}
