/*
 * Sugar ORM maps each non-@Ignore field to a column of the record, so saved rows hold only the
 * account, charge, date and status fields. dividerToken and countCharges exist only in memory.
 * runQuery gives raw SQL access to the same database Sugar writes to, reaching it through
 * reflection because Sugar does not expose it. The getters and setters only read and write fields;
 * there is no other logic.
 */
package co.obvolio.model.sugar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.lang.reflect.Method;

/**
 * Sugar-persisted charge of any provider (table TRANSACTION_EVENT), as the collectors store them.
 * date_time is in seconds. A divider token is a list-only row (never saved) that heads one day's
 * charges with their count and total.
 */
public class TransactionEvent extends SugarRecord {

    private long accountId;
    private String accountName;
    private String service;
    private String transactionId;
    private String customerId;
    private long amount;
    /** Searched by the charge lists' amount filter; nothing fills it, so it stays NULL. */
    private Long amountBalance;
    private String currency;
    /**
     * A boxed Long, so it stays null until setDateTime is called.
     */
    private Long dateTime;
    /**
     * A primitive, so it is 0 when setCollectedTime is never called.
     */
    private long collectedTime;
    private String dayMonth;
    private String dayMonthYear;
    private String cardType;
    private String lastFour;
    private String cardCountry;
    private String cardName;
    private boolean approved;
    private boolean capture;
    private boolean declined;
    private boolean disputed;
    private boolean failed;
    private boolean refunded;
    private String failedMessage;

    @Ignore
    private boolean dividerToken;
    @Ignore
    private int countCharges;

    /**
     * Sugar builds records by reflection through this no-argument constructor.
     */
    public TransactionEvent() {
    }

    /**
     * The context is ignored; the result is the same as the no-argument constructor.
     */
    public TransactionEvent(Context ctx) {
    }

    /**
     * Runs a raw SQL query on Sugar's database, binding args to the "?" placeholders in order.
     * The caller closes the cursor.
     */
    public static Cursor runQuery(String sql, String... args) {
        // Arguments bind positionally: runQuery("SELECT * FROM TRANSACTION_EVENT WHERE ACCOUNT_ID
        // = ?", "3") binds "3" to the single placeholder. With no args, an empty array is passed.
        return database().rawQuery(sql, args);
    }

    /** Sugar 1.5 keeps its open database behind a private SugarRecord method. */
    private static SQLiteDatabase database() {
        try {
            // Looked up on SugarRecord itself and invoked with a null receiver because the method
            // is static.
            Method m = SugarRecord.class.getDeclaredMethod("getSugarDataBase");
            // Required because the method is private.
            m.setAccessible(true);
            return (SQLiteDatabase) m.invoke(null);
        } catch (Exception e) {
            // Any reflection failure becomes an unchecked exception with the cause kept, so
            // runQuery declares no checked exceptions.
            throw new IllegalStateException("Sugar database not available", e);
        }
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Null for a record whose date was never set.
     */
    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    public void setCollectedTime(long collectedTime) {
        this.collectedTime = collectedTime;
    }

    public void setDayMonth(String dayMonth) {
        this.dayMonth = dayMonth;
    }

    public String getDayMonthYear() {
        return dayMonthYear;
    }

    public void setDayMonthYear(String dayMonthYear) {
        this.dayMonthYear = dayMonthYear;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isCapture() {
        return capture;
    }

    public void setCapture(boolean capture) {
        this.capture = capture;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }

    public boolean isDisputed() {
        return disputed;
    }

    public void setDisputed(boolean disputed) {
        this.disputed = disputed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public boolean isRefunded() {
        return refunded;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    public boolean isDividerToken() {
        return dividerToken;
    }

    public void setDividerToken(boolean dividerToken) {
        this.dividerToken = dividerToken;
    }

    public int getCountCharges() {
        return countCharges;
    }

    public void setCountCharges(int countCharges) {
        this.countCharges = countCharges;
    }
}
