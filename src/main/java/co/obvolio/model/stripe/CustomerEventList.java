/*
 * Keeps an in-memory list of Stripe customers for the active account and runs the Stripe calls
 * that load and change them, reporting each outcome to java.util.Observer instances as an
 * OperationResult. Each public request method registers the caller's observer and starts an
 * AsyncTask. Its doInBackground calls Stripe and, for most tasks, updates the cached entries, and
 * its onPostExecute calls setChanged and notifyObservers. List loading pages through customers
 * with a limit and a starting_after cursor taken from the last cached entry; requestAll chains
 * pages through requestAllFarther, while the static inProgress, requestAll and nextObserver fields
 * keep list loads from overlapping. makeCustomerEvent turns a Stripe Customer into a
 * CustomerEvent, reusing the cached object when one matches, and the class never removes an
 * observer, so each notification reaches every observer registered so far.
 */
package co.obvolio.model.stripe;

import android.util.Log;

import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.DateUtils;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.compat.AsyncTask;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCardCollection;
import com.stripe.model.CustomerCollection;
import com.stripe.model.CustomerSubscriptionCollection;
import com.stripe.model.DeletedCustomer;
import com.stripe.model.Subscription;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton cache of customers for the active account, plus the requests that fill and change it;
 * results reach registered Observers through notifyObservers as an OperationResult.
 */
public class CustomerEventList extends Observable {

    /**
     * Result codes carried to observers inside OperationResult. Each success code names the
     * request that finished, so one observer can tell results apart. The tasks here set none of
     * the exception codes and pass the caught exception instead; the one exception is
     * RETURN_API_EXCEPTION, which createCard sends together with a tokenization error.
     */
    public final static int RETURN_API_CONNECTION_EXCEPTION = 0;
    public final static int RETURN_AUTHENTICATION_EXCEPTION = 1;
    public final static int RETURN_INVALID_REQUEST_EXCEPTION = 2;
    public final static int RETURN_CARD_EXCEPTION = 3;
    public final static int RETURN_API_EXCEPTION = 4;
    public final static int RETURN_CUSTOMERS_OK = 5;
    public final static int RETURN_CUSTOMER_OK = 6;
    public final static int RETURN_CREATE_CUSTOMER_OK = 10;
    public final static int RETURN_UPDATE_CUSTOMER_OK = 20;
    public final static int RETURN_DELETE_CUSTOMER_OK  = 15;
    public final static int RETURN_CREATE_CARD_OK  = 30;
    public static final int RETURN_UPDATE_CARD_OK  = 40;
    public static final int RETURN_DELETE_CARD_OK  = 50;
    /**
     * Shared by UpdatePlansAsyncTask and UpdatePlanAsyncTask, so an observer cannot tell those two
     * results apart by code alone.
     */
    public static final int RETURN_UPDATE_PLANS_OK  = 60;
    private static final String TAG = "CustomerEventList";

    /**
     * Created lazily in getInstance; from then on every caller shares the same list, flags and
     * observer set.
     */
    private static CustomerEventList customerEventList = null;
    /**
     * Cache of loaded customers. Order matters: list pages are appended in the order Stripe
     * returns them and getLast supplies the starting_after cursor for the next page, while newly
     * created customers go to index 0 so that cursor is unchanged. getList and setList expose and
     * refill this same object.
     */
    private List<CustomerEvent> cList = new ArrayList<>();
    /**
     * Starts true so the first requestAll goes to the network. Each finished page sets it from
     * Stripe's has-more flag, and a missing or non-Stripe account sets it false, which ends a
     * requestAll chain.
     */
    private boolean hasMore = true;
    /**
     * Last list task started by requestAny, requestNext, requestAll or requestAllFarther; it is
     * the only task cancelLoadingData reaches. Null until the first list request.
     */
    private CustomersAsyncTask currentCustomersAsyncTask = null;
    /**
     * LIMIT sizes the pages for requestAny and requestNext, and LARGE_LIMIT the pages of the
     * requestAll chain. At 20 per page a full load of 100 customers takes 5 calls, against 2 at
     * LIMIT.
     */
    private static final int LIMIT = 50; // quantidade de intens pedidos por cada chamada
    private static final int LARGE_LIMIT = 20; // quantidade de intens pedidos por cada chamada
    /**
     * Static flag that guards against starting a second list request while one is running; it is
     * cleared in CustomersAsyncTask.onPostExecute or CustomersAsyncTask.onCancelled.
     */
    private static boolean inProgress = false;
    /**
     * Set by requestAll so that CustomersAsyncTask.onPostExecute keeps fetching pages while
     * hasMore is true. It is cleared when the chain ends, in requestRefresh, or at once when
     * nothing is left to load.
     */
    private static boolean requestAll = false;
    /**
     * Observer of a requestAll call that arrived while a list task was running. The running task's
     * onPostExecute registers it and starts the full load. A second such call made before then
     * replaces the first, and the replaced observer is never registered.
     */
    private static Observer nextObserver;


    /**
     * Private so that getInstance is the only way to obtain the list.
     */
    private CustomerEventList() {}

    public static CustomerEventList getInstance(){
        if (customerEventList == null)
            customerEventList = new CustomerEventList();
        return customerEventList;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Cancel only marks the task; the list is cleared in onCancelled of that task, so customers
     * already loaded are dropped.
     */
    public void cancelLoadingData(){
        AppLog.d(TAG, "cancelLoadingData", "called");
        // Cancels only the most recent list task; single-customer, card and plan tasks keep
        // running.
        if (currentCustomersAsyncTask != null) {
            AppLog.d(TAG, "cancelLoadingData", "trying to cancel");
            currentCustomersAsyncTask.cancel(true);
        }
    }

    /**
     * Refills the existing list object rather than replacing it, so lists obtained earlier from
     * getList see the new contents. Passing the list that getList returned empties the cache,
     * because it is cleared before the copy.
     */
    public void setList(List<CustomerEvent> list){
        if (!cList.isEmpty()){
            cList.clear();
        }
        cList.addAll(list);
    }

    /**
     * Returns the live cache, not a copy. The tasks edit it from their background threads, and any
     * change a caller makes goes straight into it.
     */
    public List<CustomerEvent> getList(){
        return cList;
    }

    /**
     * Builds a new list of the customers holding at least one card, in cache order; a null card
     * list counts as none.
     */
    public List<CustomerEvent> getWithCard(){
        List<CustomerEvent> customerEvents = new ArrayList<>();
        for (CustomerEvent customerEvent : cList){
            if (customerEvent.getCardEvents() != null && customerEvent.getCardEvents().size() > 0)
                customerEvents.add(customerEvent);
        }
        return customerEvents;
    }

    /**
     * Linear scan by customer id, where the first match wins; returns -1 when the id is absent or
     * the cache is empty. add and addAll use it to replace an entry in place instead of appending
     * a duplicate.
     */
    public int indexOf(String id){
        if (!cList.isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getCustomerId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOf but returns the entry itself, or null. The update and card tasks call
     * setters on the result, so the customer has to be cached before those tasks run.
     */
    public CustomerEvent findWithId(String id){
        if (!cList.isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getCustomerId().equals(id)) {
                    return cList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Upserts each item by customer id: a match is replaced at its current position and anything
     * else is appended. For example, cache [A, B] plus [B2, C], where B2 has B's id, gives [A, B2,
     * C]. Each item triggers a full scan, so the cost grows with cache size times list size.
     */
    public void addAll(List<CustomerEvent> list){
        for (int i = 0; i< list.size(); i++){
            CustomerEvent item = list.get(i);
            int current = indexOf(item.getCustomerId());
            if (current != -1){
                cList.set(current, item);
            } else {
                cList.add(item);
            }
        }
    }

    /**
     * Single-item form of addAll; CustomerAsyncTask uses it so that a refetched customer replaces
     * its cached entry.
     */
    public void add(CustomerEvent event){
        int current = indexOf(event.getCustomerId());
        if (current != -1){
            cList.set(current, event);
        } else {
            cList.add(event);
        }
    }

    public void clear(){
        AppLog.d(TAG, "CustomerEventList", "clear all data");
        cList.clear();
    }

    /**
     * Supplies the starting_after cursor for paging. It is null on an empty cache, which makes the
     * next request start at the first page.
     */
    public CustomerEvent getLast(){
        CustomerEvent customerEvent = !isEmpty() ? cList.get(cList.size() -1) : null;
        return customerEvent;
    }

    public CustomerEvent getFirst(){
        CustomerEvent customerEvent = !isEmpty() ? cList.get(0) : null;
        return customerEvent;
    }

    /**
     * Finds the existing entry through findCustomer, so the id is compared with each entry's email
     * as well as its customer id. A match is replaced at the position cList.indexOf reports;
     * otherwise the event is appended.
     */
    public void addCustomer(CustomerEvent customerEvent){
        CustomerEvent current = findCustomer(customerEvent.getCustomerId());
        if (current != null){
            cList.set(cList.indexOf(current),customerEvent);
        } else {
            cList.add(customerEvent);
        }
    }

    /**
     * Starts one DeleteCustomerAsyncTask for each cached entry with this id. If no entry matches,
     * no request is made and the observer is neither registered nor notified, so a caller waiting
     * for a result gets none.
     */
    public void deleteCustomer(String id, Observer observer){
        for (CustomerEvent customer : cList){
            if (customer.getCustomerId().equals(id)){
                addObserver(observer);
                DeleteCustomerAsyncTask task = new DeleteCustomerAsyncTask(customer);
                task.execute();
            }
        }
    }

    public boolean isEmpty(){
        return cList.isEmpty();
    }

    /**
     * Returns every cached email sorted without regard to case, e.g. [beta, Alpha] becomes [Alpha,
     * beta]; a null left after sorting is output as no value. An empty cache yields a one-element
     * array holding a fixed string, never an empty array.
     */
    public String[] getEmails() {
        String[] emails;
        if (!isEmpty()) {
            ArrayList<String> toSort = new ArrayList<>();

            for (CustomerEvent customerEvent : cList)
                toSort.add(customerEvent.getEmail());

            Collections.sort(toSort, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            emails = new String[toSort.size()];
            for (int i=0; i<toSort.size(); i++) {
                emails[i] = toSort.get(i);
                if (emails[i] == null)
                    emails[i] = "no value";
            }
        } else {
            emails = new String[1];
            emails[0] = "customer@email.com";
        }
        return emails;
    }

    /**
     * Exact, case-sensitive match. For each entry the email is tested before the customer id, and
     * the first entry matching either is returned, else null. makeCustomerEvent and addCustomer
     * pass an id here.
     */
    public CustomerEvent findCustomer(String query) {
        if (!isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getEmail().equals(query)) {
                    return cList.get(i);
                } else if (cList.get(i).getCustomerId().equals(query)) {
                    return cList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring search over the email, then the description; the else-if adds
     * each customer at most once. An empty query matches every customer whose email or description
     * is non-null, since any string contains the empty string.
     */
    public List<CustomerEvent> findCustomers(String query) {
        List<CustomerEvent> events = new ArrayList<>();
        if (!isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getEmail() != null && cList.get(i).getEmail().toLowerCase().contains(query.toLowerCase())) {
                    events.add(cList.get(i));
                } else if (cList.get(i).getDescription() != null && cList.get(i).getDescription().toLowerCase().contains(query.toLowerCase())) {
                    events.add(cList.get(i));
                }
            }
        }
        return events;
    }

    /**
     * Same matching as findCustomers, limited to the customers that getWithCard would return.
     */
    public List<CustomerEvent> findCustomersWithCard(String query) {
        List<CustomerEvent> events = new ArrayList<>();
        if (!isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getCardEvents() != null && cList.get(i).getCardEvents().size() > 0) { // apenas clientes com cartão associado são exibidos
                    if (cList.get(i).getEmail() != null && cList.get(i).getEmail().toLowerCase().contains(query.toLowerCase())) {
                        events.add(cList.get(i));
                    } else if (cList.get(i).getDescription() != null && cList.get(i).getDescription().toLowerCase().contains(query.toLowerCase())) {
                        events.add(cList.get(i));
                    }
                }
            }
        }
        return events;
    }

    /**
     * Reloads the first page. The call is ignored while any list load is running, and the observer
     * is then not registered either. Otherwise it empties the cache and ends full-load mode before
     * requestAny fetches LIMIT customers.
     */
    public void requestRefresh(Observer observer){
        AppLog.d(TAG, "requestRefresh", "called");
        if (!inProgress) {
            clear();
            requestAll = false;
            requestAny(observer);
        }
    }

    /**
     * Fetches the first page with no cursor and does not check inProgress itself. It replaces
     * currentCustomersAsyncTask, and addAll later merges the page by id into whatever is already
     * cached.
     */
    public void requestAny(Observer observer){
        AppLog.d(TAG, "requestAny", "called");
        inProgress = true;
        addObserver(observer);
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("limit", LIMIT);

        currentCustomersAsyncTask = new CustomersAsyncTask(customerParams);
        currentCustomersAsyncTask.execute();
    }

    /**
     * Loads the page after the last cached customer, or the first page when the cache is empty.
     * While another list load runs, the call is dropped and the observer is not registered.
     */
    public void requestNext(Observer observer){
        AppLog.d(TAG, "requestNext", "called");
        if (!inProgress) {
            inProgress = true;
            addObserver(observer);
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("limit", LIMIT);

            if (getLast() != null) {
                customerParams.put("starting_after", getLast().getCustomerId());
            }

            currentCustomersAsyncTask = new CustomersAsyncTask(customerParams);
            currentCustomersAsyncTask.execute();
        }

    }

    /**
     * Loads every remaining page. If hasMore is already false, it notifies all observers at once,
     * on the caller's thread, with RETURN_CUSTOMERS_OK. When idle it starts the first LARGE_LIMIT
     * page; when busy it only stores the observer in nextObserver, and the running task goes on
     * into a full load. Example: after requestNext cached 50 customers with hasMore true, pages of
     * 20 follow, starting after the 50th id, until Stripe reports no more.
     */
    public void requestAll(Observer observer){
        AppLog.d(TAG, "requestAll", "called");
        requestAll = true;
        if (hasMore) {
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("limit", LARGE_LIMIT);

            if (getLast() != null) {
                customerParams.put("starting_after", getLast().getCustomerId());
            }

            if (!inProgress) {
                inProgress = true;
                addObserver(observer);
                currentCustomersAsyncTask = new CustomersAsyncTask(customerParams);
                currentCustomersAsyncTask.execute();
            } else {
                nextObserver = observer;
            }
        } else {
            AppLog.d(TAG, "requestAll", "nothing to download");
            addObserver(observer);
            requestAll = false;
            setChanged();
            notifyObservers(new OperationResult(RETURN_CUSTOMERS_OK));
        }
    }

    /**
     * Next page of the requestAll chain, called only from CustomersAsyncTask.onPostExecute. It
     * leaves inProgress set and registers no observer, since both were handled when the chain
     * began.
     */
    private void requestAllFarther(){
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("limit", LARGE_LIMIT);

        if (getLast() != null) {
            customerParams.put("starting_after", getLast().getCustomerId());
        }
        currentCustomersAsyncTask = new CustomersAsyncTask(customerParams);
        currentCustomersAsyncTask.execute();
    }

    /**
     * Fetches one customer and upserts it into the cache; the observer gets RETURN_CUSTOMER_OK or
     * the exception.
     */
    public void requestCustomer(String customerId, Observer observer){
        addObserver(observer);
        CustomerAsyncTask task = new CustomerAsyncTask(customerId);
        task.execute();
    }

    /**
     * Email and token go to Stripe as given, nulls included; the created customer is put at the
     * front of the cache.
     */
    public void createCustomer(String email, String token, Observer observer){
        addObserver(observer);
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("email", email);
        customerParams.put("source", token);
        CreateCustomerAsyncTask task = new CreateCustomerAsyncTask(customerParams);
        task.execute();
    }

    /**
     * The token may be null and is then omitted. description and planId must not be null, and an
     * empty string leaves that field out. A plan id asks Stripe to subscribe the new customer
     * within the same create call.
     */
    public void createCustomer(String email, String description, String token, String planId, Observer observer){
        addObserver(observer);
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("email", email);
        if (token != null)
            customerParams.put("source", token);
        if (!description.equals(""))
            customerParams.put("description", description);
        if (!planId.equals(""))
            customerParams.put("plan", planId);
        CreateCustomerAsyncTask task = new CreateCustomerAsyncTask(customerParams);
        task.execute();
    }

    /**
     * Like the previous overload, but with no description and an optional metadata map; planId
     * must not be null.
     */
    public void createCustomer(String email, String token,  String planId, Map<String,String> metadata, Observer observer){
        addObserver(observer);
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("email", email);
        if (token != null)
            customerParams.put("source", token);
        if (!planId.equals(""))
            customerParams.put("plan", planId);
        if (metadata != null)
            customerParams.put("metadata", metadata);
        CreateCustomerAsyncTask task = new CreateCustomerAsyncTask(customerParams);
        task.execute();
    }

    /**
     * Email is always sent, even when null. Phone and name go into Stripe metadata only when they
     * are non-blank after trimming, and they are stored untrimmed, so a phone of ' 555 ' is sent
     * with its spaces while a phone of only spaces is dropped. When both are dropped, no metadata
     * key is sent. The task runs with updatePlan false.
     */
    public void updateCustomer(String customerId, String customerName, String customerEmail, String customerPhone, Observer observer){
        addObserver(observer);
        Map<String, Object> customerParams = new HashMap<>();
        customerParams.put("email", customerEmail);
        Map<String,String> metadata = new HashMap<>();
        if (customerPhone != null && !customerPhone.trim().equals(""))
            metadata.put("phone", customerPhone);
        if (customerName != null && !customerName.trim().equals(""))
            metadata.put("name", customerName);

        if (metadata.size() > 0)
            customerParams.put("metadata",metadata);
        UpdateCustomerAsyncTask task = new UpdateCustomerAsyncTask(customerId, customerParams, false);
        task.execute();
    }

    /**
     * Toggles one plan: UpdatePlanAsyncTask cancels the customer's subscriptions to planId, or
     * creates one if none exists.
     */
    public void updatePlan(String customerId, String planId, Observer observer){
        addObserver(observer);
        UpdatePlanAsyncTask task = new UpdatePlanAsyncTask(customerId, planId);
        task.execute();
    }

    /**
     * Works in two steps. The Stripe Android SDK first turns the raw card into a token using the
     * active account's publishable key, and only then does CreateCardAsyncTask attach that token
     * as the card source. The observer is registered first, so a token error also reaches it, as
     * RETURN_API_EXCEPTION with the error.
     */
    public void createCard(final String customerId, String cardNumber, String cardCVV, int cardExpiryMonth, int cardExpiryYear, final boolean makeDefault, Observer observer){
        addObserver(observer);
        final Map<String, Object> cardParams = new HashMap<>();
        final String cusId = customerId;

        Card card = new Card(cardNumber, cardExpiryMonth, cardExpiryYear, cardCVV);

        // create token
        Stripe stripe = new Stripe();
        // Used without a null check, so an active account must exist before a card is created. The
        // tasks, by contrast, test for one.
        ApplicationAccount account = AccountsService.getActiveAccount();
        stripe.createToken(card, account.getPublisableKey(), new TokenCallback() {
            @Override
            public void onSuccess(Token token) {

                AppLog.d(TAG, "createCard", "token: "+token.getId());
                cardParams.put("source", token.getId());
                CreateCardAsyncTask task = new CreateCardAsyncTask(cusId, cardParams, makeDefault);
                task.execute();
            }

            @Override
            public void onError(Exception error) {
                setChanged();
                notifyObservers(new OperationResult(RETURN_API_EXCEPTION, error));
                AppLog.e(TAG, "createCard", "error: " + error.getMessage());
            }
        });
    }

    /**
     * Only the expiry month and year are sent to the card; the task applies makeDefault as a
     * separate customer update.
     */
    public void updateCard(String customerId, String cardId, int expMonth, int expYear, boolean makeDefault, Observer observer){
        addObserver(observer);
        Map<String, Object> cardParams = new HashMap<>();
        cardParams.put("exp_month", expMonth);
        cardParams.put("exp_year", expYear);
        UpdateCardAsyncTask task = new UpdateCardAsyncTask(customerId, cardId, cardParams, makeDefault);
        task.execute();
    }

    public void deleteCard(String customerId, String cardId, Observer observer){
        addObserver(observer);
        DeleteCardAsyncTask task = new DeleteCardAsyncTask(customerId, cardId);
        task.execute();
    }


    /**
     * Never returns null: a null collection, null data or no cards gives an empty list. A card
     * whose fields cannot be copied is skipped, and the rest are kept.
     */
    public List<CardEvent> makeCardEventList(CustomerCardCollection cardCollection){

        List<CardEvent> cardEvents = new ArrayList<>();
        if (cardCollection != null){
            List<com.stripe.model.Card> cardList = cardCollection.getData();
            if (cardList != null && cardList.size() > 0){
                for (com.stripe.model.Card card : cardList) {
                    try {
                        CardEvent cardEvent = new CardEvent();
                        cardEvent.setId(card.getId());
                        cardEvent.setExpiryMonth(card.getExpMonth());
                        cardEvent.setExpiryYear(card.getExpYear());
                        cardEvent.setLast4(card.getLast4());
                        cardEvent.setType(card.getType());
                        cardEvent.setCountry(card.getCountry());
                        cardEvents.add(cardEvent);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }

        return cardEvents;
    }

    /**
     * Reuses the cached CustomerEvent when findCustomer finds the id, so a refetch updates the
     * object already in cList and in any view holding it. A new event is not added to the cache
     * here; callers do that. Stripe's created time is in seconds, so it is multiplied by 1000L to
     * give the milliseconds Date expects.
     */
    public CustomerEvent makeCustomerEvent(Customer cus){

        CustomerEvent event = findCustomer(cus.getId());
        if (event == null) {
            event = new CustomerEvent();
        }

        event.setCustomerId(cus.getId());

        // A null or empty email is cached as No Email, so later email lookups see a value rather
        // than null.
        if (cus.getEmail() != null && !cus.getEmail().equals(""))
            event.setEmail(cus.getEmail());
        else
            event.setEmail("No Email");

        event.setDescription(cus.getDescription());
        event.setDate(cus.getCreated());
        event.setBalance(cus.getAccountBalance());
        event.setDefaultCardId(cus.getDefaultCard());
        event.setDayMonthYear(DateUtils.formatDate(DateUtils.getMonthDayYearFormat(), new Date(cus.getCreated() * 1000L)));


        CustomerCardCollection cardCollection = cus.getCards();
        event.setCardEvents(makeCardEventList(cardCollection));

        // tratando assinatura
        CustomerSubscriptionCollection sub = cus.getSubscriptions();



        // The first subscription supplies status, plan name and currency, and every subscription
        // becomes a PlanEvent. No subscriptions gives none, none and usd. An exception while
        // reading them sets status and plan to none and leaves currency and plans as they were.
        // When the collection is absent, only a single subscription's status is taken.
        if (sub != null){
            List<Subscription> sList = sub.getData();
            if (sList != null) {
                try {
                    if (sList.size() > 0) {
                        event.setStatus(sList.get(0).getStatus());
                        event.setPlan(sList.get(0).getPlan().getName());
                        event.setCurrency(sList.get(0).getPlan().getCurrency());
                        List<PlanEvent> plans = new ArrayList<>();
                        for (Subscription subscription : sList) {
                            PlanEvent planEvent = PlanEventList.getInstance().makePlanEvent(subscription.getPlan());
                            plans.add(planEvent);
                        }
                        event.setPlans(plans);
                    } else {
                        event.setStatus("none");
                        event.setPlan("none");
                        event.setCurrency("usd");
                    }
                } catch (Exception e){
                    event.setStatus("none");
                    event.setPlan("none");
                }
            }
        } else if (cus.getSubscription() != null){
            event.setStatus(cus.getSubscription().getStatus());
        }


        // trazendo informacoes adicionais da tabela de metadados
        Map<String, String> metadata =  cus.getMetadata();
        // Copies five metadata keys, and a missing key sets that field to null. With no metadata
        // at all, a reused event keeps its earlier values.
        if (metadata != null && metadata.size() > 0){
            event.setPhone(metadata.get("phone"));
            event.setName(metadata.get("name"));
            event.setLocation(metadata.get("location"));
            event.setCompany(metadata.get("company"));
            event.setWebsite(metadata.get("website"));
        }

        return event;
    }

    /**
     * Fetches one page of customers. doInBackground writes hasMore off the main thread; onPostExecute
     * adds the page to cList and decides whether to fetch another page.
     */
    public class CustomersAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        /**
         * Paging parameters: the limit, plus starting_after when the cache had a last entry at
         * request time.
         */
        Map<String, Object> customerParams;
        private boolean multiAccountToken = false;
        /**
         * Set by onCancelled and checked in onPostExecute, so a cancelled load neither merges nor
         * notifies.
         */
        boolean cancelled = false;
        /**
         * Page built in doInBackground and merged into cList only in onPostExecute, on the main
         * thread. It stays null when the fetch fails, is cancelled, or the account is not Stripe.
         * Entries already cached may still have been changed in place by makeCustomerEvent during
         * the fetch.
         */
        private List<CustomerEvent> loadedCustomers = null;

        public CustomersAsyncTask(Map<String, Object> customerParams) {
            this.customerParams = customerParams;
        }

        /**
         * Observers get no notification on cancel. Clearing inProgress lets the next list request
         * start.
         */
        @Override
        protected void onCancelled() {
            cancelled = true;
            inProgress = false;
            clear(); // unload the customers already loaded
            AppLog.d(TAG, "CANCEL LOAD CUSTOMERS", "");
        }



        @Override
        protected void onPreExecute() {}

        /**
         * Decides what follows a page. In full-load mode, with more pages and no error, it fetches
         * the next page and keeps inProgress set. Otherwise a waiting nextObserver starts its own
         * full load. Observers are notified only when neither applies, and then once, with this
         * page's result, so a five-page full load reports a single time at the end.
         */
        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "CustomersAsyncTask", "onPostExecute "+(cancelled? "CANCELLED":""));
            if (!cancelled) {
                if (loadedCustomers != null) {
                    addAll(loadedCustomers);
                }

                // continue to get if is requesting all
                if (requestAll && hasMore && params.exception == null) {
                    requestAllFarther();
                }
                // making new request using new observer
                else if (nextObserver != null){
                    // inProgress is already true here; setting requestAll makes the chain continue
                    // until hasMore is false.
                    inProgress = true;
                    requestAll = true;
                    addObserver(nextObserver);
                    nextObserver = null;
                    requestAllFarther();
                }
                // update result
                else {
                    // Observable.notifyObservers does nothing unless setChanged was called first.
                    // The flags are reset only after notifying, so an observer that calls
                    // requestNext or requestRefresh from its update method is ignored.
                    setChanged();
                    notifyObservers(params);
                    inProgress = false;
                    requestAll = false;
                }
            } else {
                // Same cleanup as onCancelled, for a task that was marked cancelled.
                inProgress = false;
                clear(); // unload the customers already loaded
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Unlike the other tasks, this one passes the account's access token through
         * RequestOptions on the call instead of using the static com.stripe.Stripe.apiKey. A
         * failed call returns the exception and leaves hasMore unchanged. A missing or non-Stripe
         * account returns RETURN_CUSTOMERS_OK with no customers and hasMore false.
         */
        @Override
        protected OperationResult doInBackground(Void... params) {

            AppLog.d(TAG, "startLoadCustomers", "requestAll: " + requestAll);
            CustomerCollection collection;

            String apiKey;

            ApplicationAccount account = AccountsService.getActiveAccount();

            Calendar trDate = Calendar.getInstance();

            List<CustomerEvent> tempCustomerList = new ArrayList<>();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                try {
                    RequestOptions options = (new RequestOptions.RequestOptionsBuilder()).setApiKey(apiKey).build();
                    collection = Customer.list(customerParams, options);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }

                // A cancel that lands during the network call discards the fetched page and leaves
                // hasMore as it was.
                if (!isCancelled()) {
                    List<Customer> cuList = collection.getData();
                    int size = cuList.size();
                    for (int i = 0; i < size; i++) {
                        Customer customer = cuList.get(i);

                        CustomerEvent customerEvent = makeCustomerEvent(customer);
                        trDate.setTimeInMillis(customer.getCreated() * 1000L);
                        tempCustomerList.add(customerEvent);
                    }
                    // Written on the background thread; requestAll and onPostExecute read it
                    // afterwards.
                    setHasMore(collection.getHasMore());
                    loadedCustomers = tempCustomerList;
                    AppLog.d(TAG, "FINISH LOAD CUSTOMERS", "customers: " + cList.size() + " Has More: "+String.valueOf(hasMore));
                } else {
                    AppLog.d(TAG, "CANCELLED LOAD CUSTOMERS", "");
                }
            } else {
                setHasMore(false);
            }
            return new OperationResult(RETURN_CUSTOMERS_OK);
        }
    }

    /**
     * Fetches one customer by id and upserts it into the cache from the background thread. Like
     * each task below, it sets the static com.stripe.Stripe.apiKey from the active account, so
     * tasks running together share that key. It reports its success code without calling Stripe
     * when the active account is missing or is not a Stripe one.
     */
    public class CustomerAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        String customerId;

        public CustomerAsyncTask(String customerId) {
            this.customerId = customerId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();

            AppLog.d(TAG, "startLoadCustomer", "start");
            if (account != null && account.getService().equals(ServiceType.STRIPE.name())) {
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }

                CustomerEvent customerEvent = makeCustomerEvent(customer);
                add(customerEvent);

            }
            AppLog.d(TAG, "startLoadCustomer", "ok");
            return new OperationResult(RETURN_CUSTOMER_OK);
        }
    }

    /**
     * Creates a customer, then caches it at index 0 so that getLast, the paging cursor, still
     * names the last listed customer.
     */
    public class CreateCustomerAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        Map<String, Object> customerParams;

        public CreateCustomerAsyncTask(Map<String, Object> customerParams) {
            this.customerParams = customerParams;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "CreateCustomerAsyncTask", "starting onPostExecute, parameter: " +params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.create(customerParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
                cList.add(0, makeCustomerEvent(customer));
                Log.d("FINISH CREATE CUSTOMER", "DONE");
            }
            return new OperationResult(RETURN_CREATE_CUSTOMER_OK);
        }
    }


    /**
     * Changes one customer. With updatePlan true it handles the plan key against the first
     * subscription; with false it sends the params as a plain customer update. updateCustomer
     * passes false.
     */
    public class  UpdateCustomerAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        String customerId;
        Map<String, Object> customerParams;
        boolean updatePlan;

        public UpdateCustomerAsyncTask(String customerId, Map<String, Object> customerParams, boolean updatePlan) {
            this.customerId = customerId;
            this.customerParams = customerParams;
            this.updatePlan = updatePlan;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "UpdateCustomerAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    // The customer must already be in the cache, because the entry from findWithId
                    // is updated after the Stripe call.
                    customer = Customer.retrieve(customerId); // para atualizar cliente existente
                    CustomerEvent customerEvent = findWithId(customerId);

                    // Plan update; the plan value must be a non-null string. With an existing
                    // subscription, an empty or none value (in any case) cancels the first
                    // subscription after the plan key is removed, and any other value updates that
                    // subscription. With no subscription, one is created only for a real plan id.
                    // The cached plan name is then looked up in PlanEventList, or set empty.
                    if (updatePlan){
                        // nova subscription
                        CustomerSubscriptionCollection collection = customer.getSubscriptions();
                        String plan = (String) customerParams.get("plan");
                        if (collection != null && collection.getData().size() > 0){
                            Subscription subscription = customer.getSubscriptions().getData().get(0);
                            AppLog.d(TAG, "UpdateCustomerAsyncTask", "subscription: " +subscription.getPlan().getName());
                            AppLog.d(TAG, "UpdateCustomerAsyncTask", "new plan: " +plan);
                            if (plan.equals("") || plan.toLowerCase().equals("none")) {
                                customerParams.remove("plan");
                                subscription.cancel(customerParams);
                            } else {
                                subscription.update(customerParams);
                            }
                        } else {
                            if (!plan.equals("") && !plan.toLowerCase().equals("none")) {
                                customer.createSubscription(customerParams);
                            }
                        }
                        if (!plan.equals("") && !plan.toLowerCase().equals("none")) {
                            customerEvent.setPlan(PlanEventList.getInstance().findPlanById(plan).getName());
                        } else {
                            customerEvent.setPlan("");
                        }
                    } else {
                        // Plain update. The cache is patched from the same params rather than
                        // refetched, taking the phone from metadata when metadata is present.
                        customer.update(customerParams);
                        customerEvent.setDescription((String) customerParams.get("description"));
                        customerEvent.setEmail((String) customerParams.get("email"));
                        Map<String, String> metadata = (Map<String, String>) customerParams.get("metadata");
                        if (metadata != null && metadata.size() > 0){
                            customerEvent.setPhone(metadata.get("phone"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_UPDATE_CUSTOMER_OK);
        }
    }

    /**
     * Deletes the customer on Stripe and removes this exact entry from cList only when Stripe
     * reports it deleted. Any error returns the exception and leaves the cache as it was.
     */
    public class DeleteCustomerAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        CustomerEvent customerEvent;

        public DeleteCustomerAsyncTask(CustomerEvent customerEvent) {
            this.customerEvent = customerEvent;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "DeleteCustomerAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;
            DeletedCustomer dc;
            ApplicationAccount account = AccountsService.getActiveAccount();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerEvent.getCustomerId());
                    dc = customer.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
                if (dc.getDeleted()){
                    cList.remove(customerEvent);
                    Log.d("FINISH DELETE CUSTOMER", "DONE");
                }
            }
            return new OperationResult(RETURN_DELETE_CUSTOMER_OK);
        }
    }



    /**
     * Attaches a tokenized card and refreshes the cached card list, and the customer must already
     * be cached. The customer is fetched again after the card is created so that the collection
     * includes the new card. When the refetched customer has one card, that card is made the
     * default whatever makeDefault says. With more cards, the new one becomes default only when
     * makeDefault is true; two existing cards plus the new one gives three, so makeDefault alone
     * decides.
     */
    public class CreateCardAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        String customerId;
        Map<String, Object> cardParams;
        boolean makeDefault = false;

        public CreateCardAsyncTask(String customerId, Map<String, Object> cardParams, boolean makeDefault) {
            this.customerId = customerId;
            this.cardParams = cardParams;
            this.makeDefault = makeDefault;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "CreateCardAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            CustomerCardCollection cardCollection;

            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId);
                    com.stripe.model.Card createdCard = customer.getCards().create(cardParams);

                    customer = Customer.retrieve(customerId);

                    CustomerEvent customerEvent = findWithId(customerId);

                    cardCollection = customer.getCards();
                    // When a card already existed, the newly created card is made the default.
                    // This block and the next both do the same update.
                    if (makeDefault && cardCollection.getData().size() > 1) {
                        String cardId = createdCard.getId();
                        Map<String, Object> customerParams = new HashMap<>();
                        customerParams.put("default_source", cardId);
                        customer.update(customerParams);
                        customerEvent.setDefaultCardId(cardId);
                    }

                    if (cardCollection.getData().size() > 1) {
                        if (makeDefault) {
                            String cardId = createdCard.getId();
                            Map<String, Object> customerParams = new HashMap<>();
                            customerParams.put("default_source", cardId);
                            customer.update(customerParams);
                            customerEvent.setDefaultCardId(cardId);
                        }
                    } else {
                        // é o primeiro cartão
                        String cardId = cardCollection.getData().get(0).getId();
                        Map<String, Object> customerParams = new HashMap<>();
                        customerParams.put("default_source", cardId);
                        customer.update(customerParams);
                        customerEvent.setDefaultCardId(cardId);
                    }

                    // Rebuilt from the refetched collection so the cached cards match Stripe, new
                    // card included.
                    customerEvent.setCardEvents(makeCardEventList(cardCollection));
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_CREATE_CARD_OK);
        }
    }

    /**
     * Updates a card's expiry and, optionally, makes it the default, then refreshes the cached
     * card list. The customer must already be cached.
     */
    public class UpdateCardAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        String customerId;
        String cardId;
        Map<String, Object> cardParams;
        boolean makeDefault = false;

        public UpdateCardAsyncTask(String customerId, String cardId, Map<String, Object> cardParams, boolean makeDefault) {
            this.customerId = customerId;
            this.cardId = cardId;
            this.cardParams = cardParams;
            this.makeDefault = makeDefault;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "UpdateCardAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            CustomerCardCollection cardCollection;
            com.stripe.model.Card card;

            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId);
                    card = customer.getCards().retrieve(cardId);

                    card.update(cardParams);

                    if (makeDefault) {
                        Map<String, Object> customerParams = new HashMap<>();
                        customerParams.put("default_source", cardId);
                        customer.update(customerParams);
                    }
                    // Refetched because the customer object read before the update still holds the
                    // old card data.
                    customer = Customer.retrieve(customerId);
                    cardCollection = customer.getCards();

                    CustomerEvent customerEvent = findWithId(customerId);
                    customerEvent.setCardEvents(makeCardEventList(cardCollection));
                    if (makeDefault)
                        customerEvent.setDefaultCardId(cardId);

                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_UPDATE_CARD_OK);
        }
    }

    /**
     * Deletes one card, then refetches the customer and rebuilds its cached cards; the customer
     * must already be cached.
     */
    public class DeleteCardAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        String customerId;
        String cardId;

        public DeleteCardAsyncTask(String customerId, String cardId) {
            this.customerId = customerId;
            this.cardId = cardId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "DeleteCardAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            CustomerCardCollection cardCollection;

            String apiKey;
            ApplicationAccount account = AccountsService.getActiveAccount();
            
            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId);
                    customer.getCards().retrieve(cardId).delete();

                    customer = Customer.retrieve(customerId);
                    cardCollection = customer.getCards();

                    CustomerEvent customerEvent = findWithId(customerId);
                    customerEvent.setCardEvents(makeCardEventList(cardCollection));
                    // The default card id is taken from the refetched customer rather than worked
                    // out locally, so the cache shows whatever default Stripe reports after the
                    // deletion.
                    customerEvent.setDefaultCardId(customer.getDefaultCard());

                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_DELETE_CARD_OK);
        }
    }

    // atualiza os planos do cliente
    public class UpdatePlansAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        String customerId;
        List<String> plans;

        public UpdatePlansAsyncTask(String customerId, List<String> plans) {
            this.customerId = customerId;
            this.plans = plans;
        }

        @Override
        protected void onPreExecute() {
            AppLog.d(TAG, "UpdatePlansAsyncTask", "starting onPreExecute");
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "UpdatePlansAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Replaces all subscriptions. Each existing one is cancelled with an empty parameter map,
         * then one is created per plan id in list order, reusing the cleared map. An empty list
         * leaves the customer with none. Calls already made are not undone on failure: with plans
         * [a, b] and b failing, the customer keeps only a and the exception is returned. cList is
         * not updated.
         */
        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;

            ApplicationAccount account = AccountsService.getActiveAccount();

            final Map<String, Object> plansParams = new HashMap<String, Object>(){};

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId); // para atualizar cliente existente

                    // cancela totas as subscrições
                    List<Subscription> subscriptions = customer.getSubscriptions().getData();
                    for (Subscription subscription : subscriptions) {
                        subscription.cancel(plansParams);
                    }

                    if (plans.size() > 0){
                        for (String planId : plans) {
                            plansParams.clear();
                            plansParams.put("plan", planId);
                            customer.createSubscription(plansParams);
                            AppLog.d(TAG, "UpdatePlansAsyncTask", "plan stored: "+planId);
                        }
                    } else {
                        AppLog.d(TAG, "UpdatePlansAsyncTask", "no plans");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_UPDATE_PLANS_OK);
        }
    }

    public class UpdatePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        String customerId;
        String planId;

        public UpdatePlanAsyncTask(String customerId, String planId) {
            this.customerId = customerId;
            this.planId = planId;
        }

        @Override
        protected void onPreExecute() {
            AppLog.d(TAG, "UpdatePlansAsyncTask", "starting onPreExecute");
        }

        @Override
        protected void onPostExecute(OperationResult params) {
            AppLog.d(TAG, "UpdatePlansAsyncTask", "starting onPostExecute, parameter: " + params);
            setChanged();
            notifyObservers(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Toggles planId: every subscription to that plan is cancelled, and a new subscription is
         * created only if none was found. Example: for a customer on P1 and P2, planId P2 cancels
         * P2, while planId P3 adds P3. cList is left as it is, so cached plans change only on a
         * later fetch.
         */
        @Override
        protected OperationResult doInBackground(Void... params) {
            Customer customer;
            String apiKey;

            ApplicationAccount account = AccountsService.getActiveAccount();

            final Map<String, Object> plansParams = new HashMap<String, Object>(){};

            if (account != null && account.getService().equals(ServiceType.STRIPE.name())){
                apiKey = account.getAccessToken();
                com.stripe.Stripe.apiKey = apiKey;
                try {
                    customer = Customer.retrieve(customerId); // para atualizar cliente existente

                    // cancela os planos correspondentes
                    boolean cancel =  false;
                    List<Subscription> subscriptions = customer.getSubscriptions().getData();
                    for (Subscription subscription : subscriptions) {
                        if (planId.equals(subscription.getPlan().getId())) {
                            subscription.cancel(plansParams);
                            cancel =  true;
                        }
                    }

                    // inclui um novo plano à lista
                    if (!cancel) {
                        plansParams.clear();
                        plansParams.put("plan", planId);
                        customer.createSubscription(plansParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new OperationResult(e);
                }
            }
            return new OperationResult(RETURN_UPDATE_PLANS_OK);
        }
    }
}
