/*
 * Wraps Sugar ORM queries on the ApplicationAccount table. Most lookups go through getAccounts,
 * which only returns rows whose service column equals the static activeService. For that reason,
 * activeService has to be set before any account is read. The active account is found by scanning
 * those rows for the isActiveAccount flag. findById, findByAccountId, getAnyAccount and the delete
 * methods ignore activeService and work on the whole table.
 */
package co.obvolio.services;

import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;

import com.orm.StringUtil;

import java.util.List;

public class AccountsService {

    private static final String TAG = "AccountsService";
    /**
     * Shared static state for every caller: it is the bind value for the service filter in
     * getAccounts and in every method built on it.
     */
    public static String activeService;

    public static List<ApplicationAccount> getAccounts() {
        // The table name is derived from the class name through Sugar's StringUtil.toSQLName, so
        // the raw SQL stays in step with the table Sugar creates.
        List<ApplicationAccount> accounts = ApplicationAccount.findWithQuery(
                ApplicationAccount.class, "Select * from " +
                        StringUtil.toSQLName(ApplicationAccount.class.getSimpleName()) +
                        " where service = ?", activeService);

        return accounts;
    }

    public int getCount(){
        List<ApplicationAccount> accounts = getAccounts();
        if (accounts!=null)
            return accounts.size();
        else
            return 0;
    }

    /**
     * Returns access and refresh tokens only when the active account's service is PAYPAL_CLASSIC.
     * For any other service, or when no account is active, it returns null.
     */
    public static String[] getActiveAccountTokens() {
        ApplicationAccount accounts = getActiveAccount();
        String[] arrayTokens = null;
        if (accounts!=null){
            if (ServiceType.STRIPE.name().equals(accounts.getService())){
            } else if (ServiceType.PAYPAL_CLASSIC.name().equals(accounts.getService())){
                arrayTokens = new String[]{accounts.getAccessToken(), accounts.getRefreshToken()};
            } else if (ServiceType.PAYPAL_REST.name().equals(accounts.getService())){
            } else if (ServiceType.CONEKTA.name().equals(accounts.getService())){
            }
        }
        return arrayTokens;
    }

    public static ApplicationAccount getActiveAccount() {
        List<ApplicationAccount> accounts = getAccounts();

        ApplicationAccount activeAccount = null;

        // The loop does not break, so when several rows are flagged active, the last one in query
        // order wins. If none is flagged, the result is null.
        for (ApplicationAccount acc: accounts) {
            if (acc.isActiveAccount()) {
                activeAccount = acc;
            }
        }

        return activeAccount;
    }

    public static boolean activeAccountIsPaypal(){
        boolean flag = false;
        List<ApplicationAccount> accounts = getAccounts();
        for (ApplicationAccount acc: accounts) {
            if (acc.isActiveAccount()) {
                // Same last-wins scan as getActiveAccount; the result stays false when no account
                // is active.
                flag = ServiceType.PAYPAL_CLASSIC.name().equals(acc.getService());
            }
        }
        return flag;
    }

    public static boolean activeAccountIsConeka(){
        boolean flag = false;
        List<ApplicationAccount> accounts = getAccounts();
        for (ApplicationAccount acc: accounts) {
            if (acc.isActiveAccount()) {
                flag = ServiceType.CONEKTA.name().equals(acc.getService());
            }
        }
        return flag;
    }

    public static ApplicationAccount findById(long id) {
        ApplicationAccount acc = ApplicationAccount.findById(
                ApplicationAccount.class, id);

        return acc;
    }

    public static ApplicationAccount findByAccountId(String accountId) {
        List<ApplicationAccount> acc = ApplicationAccount.find(ApplicationAccount.class, "account_id = ?", accountId);

        // When several rows share the account id, the first returned is used; null means no match.
        return acc!=null&&acc.size()>0?acc.get(0):null;
    }


    /**
     * The long id is passed as a string bind argument because executeQuery takes string arguments.
     */
    public void deleteAccountById(long accountId) {
        ApplicationAccount.executeQuery("delete from " +
                        StringUtil.toSQLName(ApplicationAccount.class.getSimpleName()) + " where id = ?",
                String.valueOf(accountId));
    }

    /**
     * Not filtered by activeService, so rows for every service are removed.
     */
    public void deleteAllAccounts() {
        ApplicationAccount.executeQuery("delete from " +
                StringUtil.toSQLName(ApplicationAccount.class.getSimpleName()));
    }

    public void deleteAccountByName(String accountName) {
        ApplicationAccount.executeQuery("delete from " +
                        StringUtil.toSQLName(ApplicationAccount.class.getSimpleName()) + " where name = ?",
                String.valueOf(accountName));
    }

    /**
     * Returns the highest id plus one, read from the last row of an id-ordered query. For example,
     * ids 1, 2 and 5 give 6. An empty table, or a query that throws, gives 1.
     */
    public static int getNextAccountId() {
        int lastId;

        List<ApplicationAccount> accounts = null;
        try {
            accounts = ApplicationAccount.findWithQuery(ApplicationAccount.class,
                    "Select * from " +
                            StringUtil.toSQLName(ApplicationAccount.class.getSimpleName()) +
                            " order by id");
        } catch (Exception ignored){
            return 1;
        }

        if (accounts == null || accounts.size() == 0)
            lastId = 1;
        else {
            ApplicationAccount lastAccount = accounts.get(accounts.size() - 1);
            // intValue narrows the long id to an int.
            lastId = lastAccount.getId().intValue() + 1;
        }

        return lastId;
    }


    /**
     * listAll is not filtered by activeService, so this can return an account of any service.
     */
    public ApplicationAccount getAnyAccount() {

        List<ApplicationAccount> accounts = ApplicationAccount.listAll(ApplicationAccount.class);

        if (accounts == null || accounts.size() == 0) {
            return null;
        } else {
            return accounts.get(0); // any account will do
        }

    }

    /**
     * Scoped to activeService, unlike getAnyAccount.
     */
    public boolean hasAccounts() {
        List<ApplicationAccount> accounts = getAccounts();
        if (accounts == null || accounts.size() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
