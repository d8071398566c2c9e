package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the Control API stand-in (stands in for the back end's views): the dashboard and the
 * revenue graphs of a linked Stripe or PayPal account, computed from the charges the Stripe
 * stand-in holds for it (or the PayPal stand-in's payments, given as such charges) in the asked
 * currency. Revenue is what paid, captured charges kept after refunds (cents); a payer is the
 * charge's customer, else its card. Graph periods are in UTC, on the stand-in clock.
 */
final class ControlViews {

    private static final long HOUR = 3600, DAY = 86400;

    private ControlViews() {
    }

    /** The view of this id, or null for an unknown id; charges null (not readable) gives fetched false. */
    static JsonObject view(String id, List<JsonObject> charges, JsonObject body) {
        String currency = String.valueOf(StandInServer.string(body, "currency")).toLowerCase(Locale.ROOT);
        List<JsonObject> mine = new ArrayList<>();
        if (charges != null) {
            for (JsonObject c : charges) {
                if (currency.equals(StripeApi.str(c, "currency"))) {
                    mine.add(c);
                }
            }
        }
        if (id.equals("dashboard")) {
            return charges == null ? notFetched()
                    : dashboard(mine, Long.parseLong(StandInServer.string(body, "start")), Long.parseLong(StandInServer.string(body, "end")));
        }
        long now = StripeApi.now();
        ZonedDateTime today = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        List<Long> from = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        switch (id) {
            case "24hours":
                rolling(from, labels, now, 24, HOUR, DateTimeFormatter.ofPattern("HH:mm"));
                break;
            case "7days":
                rolling(from, labels, now, 7, DAY, DateTimeFormatter.ofPattern("MMM d", Locale.US));
                break;
            case "3months":
            case "cumulative":
                rolling(from, labels, now, 13, 7 * DAY, DateTimeFormatter.ofPattern("MMM d", Locale.US));
                break;
            case "weekToDate":
                for (ZonedDateTime d = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); !d.isAfter(today); d = d.plusDays(1)) {
                    add(from, labels, d, "EEE");
                }
                break;
            case "monthToDate":
                for (ZonedDateTime d = today.withDayOfMonth(1); !d.isAfter(today); d = d.plusDays(1)) {
                    add(from, labels, d, "d");
                }
                break;
            case "monthly":
                for (int k = 11; k >= 0; k--) {
                    add(from, labels, today.withDayOfMonth(1).minusMonths(k), "MMM");
                }
                break;
            case "quarterly":
                ZonedDateTime quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
                for (int k = 3; k >= 0; k--) {
                    ZonedDateTime q = quarter.minusMonths(3 * k);
                    from.add(q.toEpochSecond());
                    labels.add("Q" + ((q.getMonthValue() + 2) / 3) + " " + q.getYear());
                }
                break;
            default:
                return null;
        }
        if (charges == null) {
            return notFetched();
        }
        from.add(now + 1);
        return graph(mine, from, labels, id.equals("cumulative"));
    }

    /** The figures of [start, end] against the period of the same length before it. */
    private static JsonObject dashboard(List<JsonObject> charges, long start, long end) {
        Stats now = new Stats(charges, start, end + 1);
        Stats before = new Stats(charges, 2 * start - end - 1, start);
        Set<String> earlier = new Stats(charges, Long.MIN_VALUE, start).payers;
        int returning = 0;
        for (String payer : now.payers) {
            if (earlier.contains(payer)) {
                returning++;
            }
        }
        String[] revenueChange = change(now.revenue, before.revenue);
        if (!revenueChange[0].equals("n/a") && !revenueChange[0].equals("no change")) {
            revenueChange[0] = String.valueOf(Math.abs(Long.parseLong(revenueChange[0])));
        }
        String[] customersChange = change(now.payers.size(), before.payers.size());
        String[] chargesChange = change(now.attempts, before.attempts);
        JsonObject view = new JsonObject();
        view.addProperty("fetched", true);
        view.add("revenue", StripeApi.o("amount", String.valueOf(now.revenue), "total", String.valueOf(now.paid),
                "change", revenueChange[0], "change_status", revenueChange[1]));
        view.add("customers", StripeApi.o("amount", String.valueOf(now.payers.size()), "returning", String.valueOf(returning),
                "new_customers", customersChange[0].equals("no change") ? "0" : customersChange[0], "new_status", customersChange[1]));
        view.add("charges", StripeApi.o("amount", String.valueOf(now.attempts),
                "approval_rate", now.attempts == 0 ? "n/a" : String.valueOf(Math.round(now.paid * 100.0 / now.attempts)),
                "new_charges", chargesChange[0], "new_status", chargesChange[1]));
        view.add("arpu", StripeApi.o("amount", now.payers.isEmpty() ? "n/a" : String.valueOf(now.revenue / now.payers.size())));
        return view;
    }

    /** Revenue per period from[i]..from[i+1] (running sums when cumulative) and the totals of the whole range. */
    private static JsonObject graph(List<JsonObject> charges, List<Long> from, List<String> labels, boolean cumulative) {
        JsonArray values = new JsonArray();
        long sum = 0;
        for (int i = 0; i + 1 < from.size(); i++) {
            long revenue = new Stats(charges, from.get(i), from.get(i + 1)).revenue;
            sum += revenue;
            values.add(cumulative ? sum : revenue);
        }
        JsonArray names = new JsonArray();
        for (String label : labels) {
            names.add(label);
        }
        Stats all = new Stats(charges, from.get(0), from.get(from.size() - 1));
        JsonObject view = StripeApi.o("fetched", true, "labels", names, "values", values, "total", String.valueOf(all.revenue),
                "charges", String.valueOf(all.paid), "customers", String.valueOf(all.payers.size()));
        return view;
    }

    /** Periods of one step each, the last ending now, labelled by their end. */
    private static void rolling(List<Long> from, List<String> labels, long now, int count, long step, DateTimeFormatter format) {
        for (int k = count; k > 0; k--) {
            from.add(now + 1 - k * step);
            labels.add(format.format(Instant.ofEpochSecond(now - (k - 1) * step).atZone(ZoneOffset.UTC)));
        }
    }

    private static void add(List<Long> from, List<String> labels, ZonedDateTime start, String pattern) {
        from.add(start.toEpochSecond());
        labels.add(DateTimeFormatter.ofPattern(pattern, Locale.US).format(start));
    }

    /** The change in percent (signed) and its sign; "n/a" without an earlier figure, "no change" when equal. */
    private static String[] change(long now, long before) {
        if (before == 0) {
            return new String[]{"n/a", "n/a"};
        }
        if (now == before) {
            return new String[]{"no change", "0"};
        }
        return new String[]{String.valueOf(Math.round((now - before) * 100.0 / before)), now > before ? "1" : "-1"};
    }

    private static JsonObject notFetched() {
        return StripeApi.o("fetched", false);
    }

    /** Charge figures of the charges created in [from, to). */
    private static class Stats {
        long revenue;
        int paid;
        int attempts;
        final Set<String> payers = new HashSet<>();

        Stats(List<JsonObject> charges, long from, long to) {
            for (JsonObject c : charges) {
                long created = c.get("created").getAsLong();
                if (created < from || created >= to) {
                    continue;
                }
                attempts++;
                if (StripeApi.bool(c, "paid") && StripeApi.bool(c, "captured")) {
                    paid++;
                    revenue += c.get("amount").getAsLong() - c.get("amount_refunded").getAsLong();
                    String customer = StripeApi.str(c, "customer");
                    payers.add(customer != null ? customer : "card:" + StripeApi.str(c.getAsJsonObject("card"), "fingerprint"));
                }
            }
        }
    }
}
