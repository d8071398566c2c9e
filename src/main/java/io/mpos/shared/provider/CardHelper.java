/*
 * Classifies payment cards and masks card data. Account numbers and track2 strings are parsed with
 * two regular expressions, and a six-digit BIN is taken from the number. That BIN is checked
 * against inclusive integer ranges: either the fixed tables here, or the ranges, exclusions and
 * co-branded BINs a PaymentDetailsSchemesContainer gives for a scheme. A scheme is found from an
 * EMV AID (prefix match against each valid scheme's AIDs, with number or track2 to break ties) or
 * from an account number alone (a co-brand pass before the range pass). All methods are static and
 * the only shared state is the constant tables, so calls need no order.
 */
package io.mpos.shared.provider;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card related functions.
 */
public class CardHelper {
    
    private static final String AID_EMV_MAESTRO = "a0000000043060";
    private static final String AID_EMV_MASTERCARD = "a0000000041010";
    private static final String AID_EMV_VISA_ELECTRON = "a0000000032010";
    private static final String AID_EMV_GIROCARD_LASTSCHRIFT = "a0000003591010028001";
    
    /**
     * Each row is an inclusive {start, end} pair of six-digit BINs, read by isNumberInRange; the
     * tables below use the same layout.
     */
    private static final int[][] MAGSTRIPE_VISA_PREFIXES_RANGE = {
        {400000, 499999},
    };
    
    private static final int[][] MAGSTRIPE_MASTERCARD_PREFIXES_RANGE = {
        {510000, 559999},
    };

    private static final int[][] MAGSTRIPE_MAESTRO_PREFIXES = {
        {500000, 509999},
        {560000, 699999},
    };

    /**
     * Rows that isInMaestroRange removes from the Maestro ranges: 601130 lies in 560000-699999 but
     * also in 601120-601149, so it is not treated as Maestro.
     */
    private static final int[][] MAGSTRIPE_MAESTRO_PREFIX_RANGE_EXCLUSION = {
        {601100, 601109},
        {601120, 601149},
        {601174, 601174},
        {601177, 601179},
        {601186, 601199},
        {644000, 649999},
        {650000, 659999},
    };

    /**
     * Read only by isInELVRange, together with the table below.
     */
    private static final int[][] MAGSTRIPE_GIROCARD_MAESTRO_PREFIXES = {
        {672000, 672999},
        {680000, 680999},
    };

    private static final int[][] MAGSTRIPE_GIROCARD_VPAY_PREFIXES = {
        {466600, 466699},
        {466900, 466999},
        {458900, 458999},
        {458600, 458699},
        {482200, 482299},
        {471100, 471199},
        {482500, 482599},
    };
    
    private static final int MAGSTRIPE_VISA_PREFIXES_COUNT = 1;
    private static final int MAGSTRIPE_MASTERCARD_PREFIXES_COUNT = 1;
    private static final int MAGSTRIPE_MAESTRO_PREFIXES_COUNT = 2;
    private static final int MAGSTRIPE_MAESTRO_PREFIX_RANGE_EXCLUSION_COUNT = 7;
    private static final int MAGSTRIPE_GIROCARD_MAESTRO_PREFIXES_COUNT = 2;
    private static final int MAGSTRIPE_GIROCARD_VPAY_PREFIXES_COUNT = 7;

    /**
     * Groups: 2 is the first six digits, 3 the middle of the number and 4 its last four digits.
     * Group 5 is four characters after the '=' or 'D' separator, or a lone '=' when that field is
     * empty; group 6 is three characters or '='; group 7 is everything up to an optional '?'. A
     * leading ';' and anything after '?' are accepted but fall outside group 1. For example
     * ';4111111111111111=25121010000?' gives 411111, 111111, 1111, 2512, 101 and 0000.
     */
    private static final Pattern TRACK2_REGEX = Pattern.compile(";?(([0-9]{6})(.*)([0-9]{4})[=D](.{4}|=)(.{3}|=)([^\\?]*))\\??.*");
    /**
     * Matches only strings of at least ten characters that start with six digits and end with
     * four; the middle may hold anything, including nothing.
     */
    private static final Pattern ACCOUNT_NUMBER_REGEX = Pattern.compile("^([0-9]{6})(.*)([0-9]{4})$");

    private static final String ACCOUNT_NUMBER_MASKED_CHAR = "X";

    private static final String TAG = "CardHelper";

    /**
     * Takes the last two characters of a four-character date, so '2512' gives '12'; null or any
     * other length gives null.
     */
    public static String expiryMonthFromExpiryDate(String expiryDate) {
        String result = null;
        if (expiryDate != null && expiryDate.length() == 4) {
            result = expiryDate.substring(2);
            Log.d(TAG, "found expiry year :" + result + " from expiryDate" + expiryDate);
        }
        return result;
    }

    /**
     * Takes the first two characters, so '2512' gives '25'; null or a length other than four gives
     * null.
     */
    public static String expiryYearFromExpiryDate(String expiryDate) {
        String result = null;
        if (expiryDate != null && expiryDate.length() == 4) {
            result = expiryDate.substring(0, 2);
            Log.d(TAG, "found expiry year :" + result + " from expiryDate" + expiryDate);
        }
        return result;
    }

    /**
     * Returns 0 for null and for any string ACCOUNT_NUMBER_REGEX rejects, which includes numbers
     * of six to nine characters because the regex needs ten; '4111111111111111' gives 411111. A 0
     * BIN then falls in no range that starts above 0.
     */
    private static int firstSixDigitsFromAccountNumber(String accountNumber) {
        int result = 0;
        if (accountNumber != null) {
            if (accountNumber.length() >= 6) {
                Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(accountNumber);
                if (matcher.matches()) {
                    String intCode = matcher.group(1);
                    if (intCode.length() == 6) {
                        result = Integer.parseInt(intCode);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike the six-digit helper there is no pattern check, so a non-digit among the first three
     * characters makes Integer.parseInt throw NumberFormatException; null or shorter input gives
     * 0.
     */
    public static int firstThreeDigitsFromAccountNumber(String accountNumber) {
        int result = 0;
        if (accountNumber != null) {
            if (accountNumber.length() >= 3) {
                String intCode = accountNumber.substring(0, 3);
                result = Integer.parseInt(intCode);
            }
        }
        return result;
    }

    /**
     * Same rules as the three-digit variant: 0 for null or fewer than two characters,
     * NumberFormatException for non-digits, and '5123...' gives 51.
     */
    public static int firstTwoDigitsFromAccountNumber(String accountNumber) {
        int result = 0;
        if (accountNumber != null) {
            if (accountNumber.length() >= 2) {
                String intCode = accountNumber.substring(0, 2);
                result = Integer.parseInt(intCode);
            }
        }
        return result;
    }
    
    /**
     * True when the BIN lies in either girocard table; expects a six-digit BIN such as
     * firstSixDigitsFromAccountNumber yields.
     */
    public static boolean isInELVRange(int bin) {
        boolean result = false;
        if (isNumberInRange(MAGSTRIPE_GIROCARD_MAESTRO_PREFIXES, bin) ||
            isNumberInRange(MAGSTRIPE_GIROCARD_VPAY_PREFIXES, bin)) {
            result = true;
        }
        return result;
    }

    /**
     * Both tests are needed: 650000 lies in 560000-699999 but also in the exclusion 650000-659999,
     * so it gives false, while 601150 matches no exclusion row and gives true.
     */
    public static boolean isInMaestroRange(int bin) {
        boolean result = false;
        if (isNumberInRange(MAGSTRIPE_MAESTRO_PREFIXES, bin) &&
            !isNumberInRange(MAGSTRIPE_MAESTRO_PREFIX_RANGE_EXCLUSION, bin)) {
            result = true;
        }
        return result;
    }
    
    public static boolean isInMasterCardRange(int bin) {
        boolean result = false;
        if (isNumberInRange(MAGSTRIPE_MASTERCARD_PREFIXES_RANGE, bin)) {
            result = true;
        }
        return result;
    }
    
    public static boolean isInVISARange(int bin) {
        boolean result = false;
        if (isNumberInRange(MAGSTRIPE_VISA_PREFIXES_RANGE, bin)) {
            result = true;
        }
        return result;
    }

    /**
     * Linear scan with inclusive bounds that stops at the first matching row; an empty table gives
     * false.
     */
    private static boolean isNumberInRange(int[][] range, int number) {
        boolean result = false;
        for (int i = 0; i < range.length; i++) {
            int start = range[i][0];
            int end = range[i][1];
            if (start <= number && number <= end) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns true if given account number co-brandedly matches the given payment details' scheme.
     * 
     * @param scheme the scheme that should be co-branded with the given account number
     * @param number the card's account number
     * @return true if number matches scheme
     */
    public static boolean isSchemeCoBrandCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String number) {
        // A number the account regex rejects yields BIN 0, which is compared like any other value;
        // the first equal co-branded entry ends the loop.
        boolean result = false;
        
        Log.t(TAG, "checking if number=" + maskAccountNumber(number) + " co-brandedly matches scheme=" + scheme);
        
        // get bin number of card
        int binNumber = firstSixDigitsFromAccountNumber(number);
        
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
        for (int bin : container.getMagstripeCoBrandedBins()) {
            int adaptedBin = binNumber;
            // Stored co-branded BINs may be shorter than six digits, so the card BIN is cut to
            // match. Below 10000 compares the first four digits: stored 6723 and BIN 672345 gives
            // 6723, a match. Below 100000 compares the first five (67234), and larger values
            // compare all six.
            if (bin < 10000) {
                adaptedBin = adaptedBin / 100;
            } else if (bin < 100000) {
                adaptedBin = adaptedBin / 10;
            }
            
            if (adaptedBin == bin) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns true if given track2 co-brandedly matches the given payment details' scheme.
     * 
     * @param scheme the scheme the given track2 matches with
     * @param track2 the card's track2
     * @return true if track2 matches scheme
     */
    public static boolean isSchemeCoBrandCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        boolean result;
        
        Log.t(TAG, "checking if scheme=" + scheme + " is co-brand compatible with track2");

        // retrieve card number from track2
        String number = parseAccountNumberFromTrack2(track2);

        // parseAccountNumberFromTrack2 returns an empty string for unparseable track2, which
        // becomes BIN 0 here.
        result = isSchemeCoBrandCompatibleWithAccountNumber(scheme, number);
        
        return result;
    }

    /**
     * Returns true if given account number matches the given payment details' scheme.
     * 
     * @param scheme the scheme the given number matches with
     * @param number the card's account number
     * @return true if number matches scheme
     */
    public static boolean isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme scheme, String number) {
        boolean result;
        
        Log.t(TAG, "checking if number=" + maskAccountNumber(number) + " matches scheme=" + scheme);
        
        // get bin number of card
        int binNumber = firstSixDigitsFromAccountNumber(number);

        // check for valid bin number range
        PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
        int[][] binNumberRanges = container.getBINNumberRanges();
        int[][] binNumberExcludes = container.getBINNumberExcludes();
        // Acceptance needs a non-null range table containing the BIN and no exclusion row
        // containing it. A null range table therefore always rejects, and a null exclusion table
        // excludes nothing.
        boolean accept = false;
        boolean except = false;
        if (binNumberRanges != null) {
            accept = isNumberInRange(binNumberRanges, binNumber); 
        }
        if (binNumberExcludes != null) {
            except = isNumberInRange(binNumberExcludes, binNumber);
        }

        // check ranges to be accepted/excluded
        if (!accept || except) {
            // Clearing the local scheme only drives the result and makes the log line below show
            // null for a rejected scheme.
            scheme = null;
        }

        result = scheme != null;
        
        Log.t(TAG, "compatible scheme=" + scheme);

        return result;
    }
    
    /**
     * Returns true if given track2 matches the given payment details' scheme.
     * 
     * @param scheme the scheme the given track2 matches with
     * @param track2 the card's track2
     * @return true if track2 matches scheme
     */
    public static boolean isSchemeCompatibleWithTrack2(PaymentDetailsScheme scheme, String track2) {
        boolean result;
        
        Log.t(TAG, "checking if scheme=" + scheme + " is compatible with track2");

        // retrieve card number from track2
        String number = parseAccountNumberFromTrack2(track2);

        // Unparseable track2 reaches this call as an empty number, giving BIN 0.
        result = isSchemeCompatibleWithAccountNumber(scheme, number);
        
        return result;
    }
    
    public static String maskAccountNumber(String number) {
        // input is returned unchanged if it doesn't look like an account number
        String result = number;

        Log.t(TAG, "generating masked number");

        if (number != null) {
            Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(number);
            if (matcher.matches()) {
                // The first six and last four characters stay, and the middle group is replaced by
                // the filler Helper.fillStringWithCharacter builds from that group's length and X.
                int digits = matcher.group(2).length();
                result = matcher.group(1) + Helper.fillStringWithCharacter(digits, ACCOUNT_NUMBER_MASKED_CHAR) + matcher.group(3);
                Log.d(TAG, "got converted to: " + result);
            }
        }

        return result;
    }

    public static String maskTrack2Data(String data) {
        // input is returned unchanged if it doesn't look like track2 data
        String result = data;
        
        Log.d(TAG, "generating masked track2");

        if (data != null) {
            // On a match, the leading ';', the '?' and anything after it are dropped, and 'D' is
            // always written as separator even when the input used '='. Only the number part is
            // masked.
            Matcher matcher = TRACK2_REGEX.matcher(data);
            if (matcher.matches()) {
                // get number and mask it
                String number = matcher.group(2) + matcher.group(3) + matcher.group(4);
                number = maskAccountNumber(number);
                String emvData = matcher.group(5) + matcher.group(6) + matcher.group(7);
                result = number + "D" + emvData;
                Log.d(TAG, "got converted to masked number: " + number);
            }
        }
        
        return result;
    }
    
    public static String maskedAccountNumberForReceiptFromAccountNumber(String number) {
        // input is returned unchanged if it doesn't look like an account number
        String result = number;

        Log.d(TAG, "generating masked number for receipt");

        if (number != null) {
            // get number and mask it
            Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(number);
            if (matcher.matches()) {
                // Here the leading six digits are masked as well, so only the last four characters
                // stay readable, unlike maskAccountNumber.
                String firstDigits = matcher.group(1);
                String maskedLeadingDigits = Helper.fillStringWithCharacter(firstDigits.length(), ACCOUNT_NUMBER_MASKED_CHAR);
                String maskedTrailingDigits = Helper.fillStringWithCharacter(matcher.group(2).length(), ACCOUNT_NUMBER_MASKED_CHAR);
                String trailingDigits = matcher.group(3);
                result = maskedLeadingDigits + maskedTrailingDigits + trailingDigits;
                Log.d(TAG, "got converted to: " + result);
            }
        }

        return result;
    }
    
    public static String nameForAID(byte[] aid, String number, String track2) {
        String result;
        
        // retrieve matching scheme
        PaymentDetailsScheme scheme = schemeForAid(aid, number, track2);
        
        // return name
        result = scheme.name();
        
        return result;
    }

    public static String parseAccountNumberFromTrack2(String data) {
        // Starts as an empty string, not null, so null or unparseable data gives "" and callers
        // such as isSchemeCompatibleWithTrack2 need no null check.
        String result = "";

        // check arguments
        if (data == null) {
            return result;
        }

        // get number from data if possible
        Matcher matcher = TRACK2_REGEX.matcher(data);
        if (matcher.matches()) {
            result = matcher.group(2) + matcher.group(3) + matcher.group(4);
            Log.t(TAG, "foundNumberFromTrack2 number=" + maskAccountNumber(result));
        }

        return result;
    }
    
    public static String parseExpiryDateFromTrack2(String data) {
        String result = null;

        // check arguments
        if (data == null) {
            return result;
        }

        // get expiry date from data if possible
        Matcher matcher = TRACK2_REGEX.matcher(data);
        if (matcher.matches()) {
            // Group 5 is '=' rather than four characters when the field is empty;
            // expiryMonthFromExpiryDate and expiryYearFromExpiryDate turn that into null because
            // its length is not four.
            result = matcher.group(5);
            Log.t(TAG, "found emv date=" + result);
        }

        return result;
    }
    
    public static String parseServiceCodeFromTrack2(String data) {
        String result = null;

        // check arguments
        if (data == null) {
            return result;
        }

        // get service code from data if possible
        Matcher matcher = TRACK2_REGEX.matcher(data);
        if (matcher.matches()) {
            // Group 6 holds three characters, or '=' when the track has no service code.
            result = matcher.group(6);
            Log.t(TAG, "found service code=" + result);
        }

        return result;
    }

    
    public static PaymentDetailsScheme schemeForAccountNumber(String number) {
        PaymentDetailsScheme result;
        
        // get all valid scheme
        List<PaymentDetailsScheme> schemes = PaymentDetailsSchemesContainer.getAllValidSchemes();

        // detect co-branded schemes
        result = PaymentDetailsScheme.UNKNOWN;
        // Co-branded matches take priority over plain range matches. Within each pass, the order
        // from getAllValidSchemes decides which of several matching schemes wins, and UNKNOWN
        // remains when neither pass finds one.
        for (PaymentDetailsScheme scheme : schemes) {
            if (isSchemeCoBrandCompatibleWithAccountNumber(scheme, number)) {
                result = scheme;
                break;
            }
        }

        // detect normal schemes
        if (result == PaymentDetailsScheme.UNKNOWN) {
            for (PaymentDetailsScheme scheme : schemes) {
                if (isSchemeCompatibleWithAccountNumber(scheme, number)) {
                    result = scheme;
                    break;
                }
            }
        }
        
        return result;
    }
    
    public static PaymentDetailsScheme schemeForAid(byte[] aid, String number, String track2) {
        PaymentDetailsScheme result;
        
        // get list of possible schemes for a given aid
        List<PaymentDetailsScheme> possibleSchemes = schemesForAid(aid);
        
        // determine scheme
        if (possibleSchemes.isEmpty()) {
            // undetermined card type
            result = PaymentDetailsScheme.UNKNOWN;
        } else if (possibleSchemes.size() == 1) {
            // no need to detect card according to given card number, track2
            result = possibleSchemes.get(0);
        } else {
            // detect card according to card number
            result = null;
            // Candidates are tried in list order, account number before track2, and the first hit
            // wins; a null number or track2 skips that check. A scheme that schemesForAid listed
            // twice still counts toward the size, so it lands here and is simply returned by one
            // of these paths.
            for (PaymentDetailsScheme possibleScheme : possibleSchemes) {
                if (number != null && isSchemeCompatibleWithAccountNumber(possibleScheme, number)) {
                    // number bin is compatible with card
                    result = possibleScheme;
                    break;
                }
                
                if (track2 != null && isSchemeCompatibleWithTrack2(possibleScheme, track2)) {
                    // track2 is compatible with card
                    result = possibleScheme;
                    break;
                }
            }
            if (result == null) {
                // no match found, so assign first scheme in list
                result = possibleSchemes.get(0);
            }
        }
        
        return result;
    }
    
    public static List<PaymentDetailsScheme> schemesForAid(byte[] aid) {
        String aidHex = ByteHelper.toHexShortString(aid);
        List<PaymentDetailsScheme> result = new ArrayList<PaymentDetailsScheme>();
        
        List<PaymentDetailsScheme> schemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
        for (PaymentDetailsScheme scheme : schemes) {
            PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(scheme);
            for (String schemeAid : schemesContainer.getAids()) {
                // A scheme is added once for each of its own AIDs that prefixes the card's hex
                // AID. A card AID longer than the stored one still matches, and a scheme with two
                // matching AIDs appears twice.
                if (aidHex.startsWith(schemeAid)) {
                    result.add(scheme);
                }
            }
        }
        
        return result;
    }

}
