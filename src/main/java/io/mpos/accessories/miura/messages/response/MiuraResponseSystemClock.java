/*
 * Validates a clock reply and, when the inherited tlv field is set, reads the date and time tags
 * into a Calendar.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MiuraResponseSystemClock extends MiuraResponse {

    private final static SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat("yyMMdd hhmmss", Locale.getDefault());

    private MiuraResponseSystemClock(MiuraResponse response) throws MiuraResponseException {
        super(response);
        validate();

        if (tlv != null) {
	        TagTransactionDate ym = TagTransactionDate.wrap(getPrimitive(TagTransactionDate.TAG_BYTES));
	        TagTransactionTime hms = TagTransactionTime.wrap(getPrimitive(TagTransactionTime.TAG_BYTES));
	
	        // getInstance starts from the current time, and set replaces year through second, so
	        // milliseconds keep their current value.
	        Calendar calendar = Calendar.getInstance();
	        calendar.set(ym.getYY(), ym.getMM(),
	        		ym.getDD(), hms.getHH(), hms.getMM(), hms.getSS());
 
	        // getTime makes the Calendar compute its time from the fields just set.
	        calendar.getTime();
        }
    }

    public static MiuraResponseSystemClock wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseSystemClock(response);
    }

}
