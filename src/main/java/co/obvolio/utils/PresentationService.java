/*
 * Turns card data and transaction or charge states into what the UI shows: brand names and icons,
 * code lengths, length checks, status text, colours and icons, plus a Picasso transformation that
 * crops images into circles. Brand detection by number prefix feeds the length and code-length
 * helpers. Each status helper tests flags in a fixed order, and the first match decides the
 * result.
 */
package co.obvolio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import co.obvolio.R;
import co.obvolio.model.stripe.ExpandedCharge;
import co.obvolio.model.sugar.TransactionEvent;

import com.squareup.picasso.Transformation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresentationService {

    /**
     * Brand names are compared in lower case, so the "american express" string from
     * cardTypeForNumber matches; anything else, such as "unknown", gets the default icon. cardName
     * must not be null, since toLowerCase is called on it.
     */
    public static int creditCardResourceForCardName (String cardName) {

        if("visa".equals(cardName.toLowerCase())){
            return R.drawable.core_card_icon_visa_color;
        }else if( "mastercard".equals(cardName.toLowerCase())
                || "mc".equals(cardName.toLowerCase())){
            return R.drawable.core_card_icon_mastercard_color;
        }else if ( "american express".equals(cardName.toLowerCase())
                || "american_express".equals(cardName.toLowerCase())){
            return R.drawable.core_card_icon_amex_color;
        }else if ( "jcb".equals(cardName.toLowerCase())){
            return R.drawable.core_card_icon_jcb_color;
        }else if ( "discover".equals(cardName.toLowerCase())){
            return R.drawable.core_card_icon_discover_color;
        }else {
            return R.drawable.core_card_icon_default_color;
        }
    }

    /**
     * Uses the brand detected from the prefix: for "3712..." that is american express, which gives
     * 4; every other brand, including unknown, gives 3.
     */
    public static int cardVerificationCodeLength(String number) {
        String cardName = cardTypeForNumber(number);

        if(    "american express".equals(cardName.toLowerCase())
                || "american_express".equals(cardName.toLowerCase())){

            return 4;
        }else {
            return 3;
        }
    }

    /**
     * Compares only the string length against the detected brand. American Express accepts 15 or
     * 16 characters and every other brand exactly 16, so a 16-character string starting with 9
     * passes while a 15-character Visa number fails. Any spaces count toward the length. number
     * must not be null, since length() is called first.
     */
    public static boolean cardNumberIsValid(String number) {
        int length = number.length();
        boolean valid = false;

        String cardName = cardTypeForNumber(number);

        if(    "american express".equals(cardName.toLowerCase())
                || "american_express".equals(cardName.toLowerCase())){

            if((length == 15)
                    || (length == 16)){
                valid = true;
            }else{
                valid = false;
            }
        }else {
            if(length == 16)
                valid = true;
        }

        return valid;
    }

    /**
     * Tests prefixes in the order visa, mastercard, amex, discover, jcb and returns the first
     * match. Each pattern is anchored with ^, so only the start of the string counts. Null or
     * unmatched input returns "unknown"; for example, "2221..." does not match, because the
     * mastercard pattern covers only 51 to 55.
     */
    public static String cardTypeForNumber (String number) {
        String amex, mastercard, visa, discover, jcb;
        Pattern p;
        Matcher m;

        if(number != null){
            visa = "^4";
            p = Pattern.compile(visa);
            m = p.matcher(number);

            if (m.find())
                return "visa";

            mastercard = "^5[1-5]";
            p = Pattern.compile(mastercard);
            m = p.matcher(number);

            if (m.find())
                return "mastercard";

            amex = "^3[47]";
            p = Pattern.compile(amex);
            m = p.matcher(number);

            if (m.find())
                return "american express";

            // Matches 6011, 644 to 649, any 65, or 6221 to 6229; for example, "6229..." matches
            // through the 22[1-9] branch.
            discover = "^6(011|4[4-9]|5|22[1-9])";
            p = Pattern.compile(discover);
            m = p.matcher(number);

            if (m.find())
                return "discover";

            // Besides 35, numbers starting with 2131 or 1800 are also reported as jcb.
            jcb = "^(2131|1800|35)";
            p = Pattern.compile(jcb);
            m = p.matcher(number);

            if (m.find())
                return "jcb";
        }

        return "unknown";
    }

    /**
     * Refunded takes priority over every other flag, then disputed, then declined or failed, the
     * last two giving the red case colour. A captured event is dark blue, and anything left is
     * treated as a preauthorisation in regular blue.
     */
    public static Integer statusColorForTransaction(Context context, TransactionEvent transactionEvent){

        if(transactionEvent.isRefunded())
            return context.getResources().getColor(R.color.control_dark_blue);

        if(transactionEvent.isDisputed())
            return context.getResources().getColor(R.color.control_red_case);

        if(transactionEvent.isDeclined() || transactionEvent.isFailed())
            return context.getResources().getColor(R.color.control_red_case);

        if(transactionEvent.isCapture() || transactionEvent.isDeclined())
            if(transactionEvent.isApproved())
                return context.getResources().getColor(R.color.control_dark_blue);
            else
                return context.getResources().getColor(R.color.control_dark_blue);

        // Preauthorised
        return context.getResources().getColor(R.color.control_regular_blue);
    }

    /**
     * Follows the same flag order as the colour helper. A capture must also be approved to read as
     * approved; otherwise the literal "UNKNOWN" is returned rather than a resource string.
     */
    public static String statusTextForTransaction(Context context, TransactionEvent transactionEvent){

        if(transactionEvent.isRefunded())
            return context.getResources().getString(R.string.charge_status_refunded);

        if(transactionEvent.isDisputed())
            return context.getResources().getString(R.string.charge_status_chargeback);

        if(transactionEvent.isDeclined() || transactionEvent.isFailed())
            return context.getResources().getString(R.string.charge_status_declined);

        if(transactionEvent.isCapture() || transactionEvent.isDeclined())
            if(transactionEvent.isApproved() && transactionEvent.isCapture())
                return context.getResources().getString(R.string.charge_status_approved);
            else
                return "UNKNOWN";

        // Preauthorised
        return context.getResources().getString(R.string.charge_status_preauth);
    }

    /**
     * Refunded is checked before failed, and failed before captured. A captured charge shows
     * approved when paid and declined when unpaid, and a charge neither captured nor failed is a
     * preauthorisation. A null charge gives the literal "None".
     */
    public static String statusTextForExpandedCharge(Context context, ExpandedCharge charge){

        if(charge != null){
            if(charge.getRefunded())
                return context.getResources().getString(R.string.charge_status_refunded_detail);

            if(charge.getFailed())
                return context.getResources().getString(R.string.charge_status_declined_detail);

            if(charge.getCaptured() || charge.getFailed())
                if(charge.getPaid() && charge.getCaptured())
                    return context.getResources().getString(R.string.charge_status_approved_detail);
                else if(!charge.getPaid())
                    return context.getResources().getString(R.string.charge_status_declined_detail);
                else
                    return "Unknown";

            // Preauthorised
            return context.getResources().getString(R.string.charge_status_preauth_detail);
        }else{
            return "None";
        }
    }

    /**
     * Follows the flag order of statusTextForExpandedCharge but returns drawable ids. Callers must
     * check for -1 before loading the result as a drawable, because a null charge returns it.
     */
    public static int statusIconForExpandedCharge(Context context, ExpandedCharge charge){

        // -1 means no icon
        if(charge != null) {
            if (charge.getRefunded())
                return R.drawable.ic_status_refunded;

            if(charge.getFailed())
                return R.drawable.ic_status_declined;

            if (charge.getCaptured() || charge.getFailed())
                if (charge.getPaid() && charge.getCaptured())
                    return R.drawable.ic_status_approved;
                else if(!charge.getPaid())
                    return R.drawable.ic_status_declined;
                else
                    return -1;

            // Preauthorised
            return R.drawable.ic_status_preauth;
        }else{
            return -1;
        }
    }

    /**
     * Failed is not checked on its own here: a failed, unpaid charge reaches the
     * captured-or-failed branch and gets the red case colour. Refunded and approved charges share
     * light blue, as does a null charge.
     */
    public static int statusColorForExpandedCharge(Context context, ExpandedCharge charge) {

        if(charge != null) {
            if (charge.getRefunded())
                return context.getResources().getColor(R.color.control_light_blue);

            if (charge.getCaptured() || charge.getFailed())
                if (charge.getPaid() && charge.getCaptured())
                    return context.getResources().getColor(R.color.control_light_blue);
                else if(!charge.getPaid())
                    return context.getResources().getColor(R.color.control_red_case);
                else
                    return context.getResources().getColor(R.color.control_light_blue);

            // Preauthorised
            return context.getResources().getColor(R.color.control_regular_blue);
        }else{
            return context.getResources().getColor(R.color.control_light_blue);
        }
    }


    /**
     * Picasso transformation that turns any source image into a circular 100x100 bitmap.
     */
    public static class RoundTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // The output size is fixed at 100x100 pixels, whatever the size of the source or the
            // target view.
            int targetWidth = 100,
                    targetHeight = 100;
            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Path path = new Path();
            // The circle is centred at (49.5, 49.5) with a radius of 50, half the smaller side.
            // Clipping to it before drawing keeps only the pixels inside the circle and leaves the
            // corners of the ARGB_8888 bitmap transparent.
            path.addCircle(((float) targetWidth - 1) / 2,
                    ((float) targetHeight - 1) / 2,
                    (Math.min(((float) targetWidth),
                            ((float) targetHeight)) / 2), Path.Direction.CCW);

            canvas.clipPath(path);

            // Takes the largest centred square of the source: a 300x200 image gives size 200, left
            // 50 and top 0, so 50 pixels are cut from each side before the square is scaled into
            // 100x100.
            int size = Math.min(source.getWidth(), source.getHeight());
            int left = (source.getWidth() - size) / 2;
            int top = (source.getHeight() - size) / 2;
            canvas.drawBitmap(source, new Rect(left, top, left + size,
                    top + size), new Rect(0, 0, targetWidth,
                    targetHeight), null);
            // The source is recycled only after it has been drawn into output, which is the bitmap
            // returned.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            return "round()";
        }

    }
}
