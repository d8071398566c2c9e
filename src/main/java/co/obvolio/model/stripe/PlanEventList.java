/*
 * Keeps one process-wide list of Stripe plans in memory and loads, creates, updates and deletes
 * plans through background tasks, reporting each outcome to Observers as an OperationResult. A
 * caller passes an Observer to a request method. The matching task makes its Stripe call in
 * doInBackground with the active account's access token and edits the shared list. Its
 * onPostExecute then notifies every registered observer. Observers added by each request are not
 * removed inside this class, so one notification reaches all of them. Paging uses the id of the
 * last plan in the list as the starting_after cursor, and the hasMore, inProgress and requestAll
 * fields coordinate successive page loads.
 */
package co.obvolio.model.stripe;

import android.util.Log;

import co.obvolio.model.OperationResult;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.AppLog;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;
import com.stripe.model.DeletedPlan;
import com.stripe.model.Plan;
import com.stripe.model.PlanCollection;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Class for describe stripe plan event list.
 */
public class PlanEventList extends Observable {

    /**
     * Return codes carried in OperationResult so observers can tell which kind of operation
     * finished. The update task also reports RETURN_CREATE_PLAN_OK.
     */
    public static final int RETURN_LOAD_PLANS_OK = 25;
    public static final int RETURN_CREATE_PLAN_OK = 30;
    public static final int RETURN_DELETE_PLAN_OK = 35;
    private static PlanEventList planEventList;
    private static final String TAG = "PlanList";
    /**
     * Page size for requestAny and requestNext. The requestAll chain uses LARGE_LIMIT, so 250
     * plans take three requests there (100, 100, 50) instead of five.
     */
    private static final int LIMIT = 50;
    private static final int LARGE_LIMIT = 100;
    /**
     * Static flags also read and written by the task callbacks. inProgress is set when a load
     * starts and cleared once a result is delivered or the task is cancelled. requestAll marks a
     * chain that keeps fetching pages until hasMore turns false.
     */
    private static boolean inProgress = false;
    private static boolean requestAll = false;
    private List<PlanEvent> cList = new ArrayList<>();
    /**
     * An Observer that called requestAll while another load was running. Only the most recent such
     * caller is kept; it is attached and served when the running task's onPostExecute runs.
     */
    private static Observer nextObserver;
    /**
     * Starts true so the first requestAll fetches a page. It is then set from each page's has-more
     * flag, and forced to false when there is no active account or the account is not a Stripe
     * one.
     */
    private boolean hasMore = true;
    /**
     * Only the most recent plan-loading task is kept here, which is what cancelLoadingData can
     * cancel. The create, update and delete tasks are not tracked.
     */
    private PlansAsyncTask currentPlansAsyncTask = null;

    private PlanEventList() {
    }

    public static PlanEventList getInstance() {
        if (planEventList == null) {
            planEventList = new PlanEventList();
        }
        return planEventList;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean set) {
        hasMore = set;
    }

    /**
     * The task's onCancelled resets inProgress and requestAll, so a later request is not blocked
     * by the cancelled one.
     */
    public void cancelLoadingData() {
        if (currentPlansAsyncTask != null) {
            currentPlansAsyncTask.cancel(true);
        }
    }

    /**
     * Replaces the contents but keeps the same list object, so references obtained from getList
     * stay current.
     */
    public void setList(List<PlanEvent> list) {
        if (!cList.isEmpty()) {
            cList.clear();
        }
        cList.addAll(list);
    }

    public List<PlanEvent> getList() {
        return cList;
    }

    /**
     * Linear search by id that returns -1 when the id is absent. addAll uses this result to choose
     * between replacing and appending.
     */
    private int indexOf(String id) {
        if (!cList.isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Add all plans to list.
     * @param list List<PlanEvent>
     */
    public void addAll(List<PlanEvent> list) {
        // Merges by id: a plan that is already present is replaced at its position, and a new one
        // is appended, so reloading a page does not create duplicates. Example: the list [a, b]
        // merged with [b', c] becomes [a, b', c].
        for (int i = 0; i < list.size(); i++) {
            PlanEvent plan = list.get(i);
            int current = indexOf(plan.getId());
            if (current != -1) {
                cList.set(current, plan);
            } else {
                cList.add(plan);
            }
        }
    }

    /**
     * Clear plans list.
     */
    public void clear() {
        cList.clear();
    }

    /**
     * The last plan is the paging cursor for the starting_after requests; null
     * when the list is empty.
     */
    public PlanEvent getLast() {
        PlanEvent plan;
        if (!isEmpty()) {
            plan = cList.get(cList.size() - 1);
        } else {
            plan = null;
        }
        return plan;
    }

    public void addPlan(PlanEvent plan) {
        cList.add(plan);
    }

    /**
     * Delete single plan from sever and local list.
     * @param id String plan id
     * @param callback Observer
     */
    public void deletePlan(String id, Observer callback) {
        // Starts a delete task for each plan whose id matches. If none matches, no task runs and
        // the callback is neither added nor notified. Observable.addObserver skips an observer
        // that is already registered.
        for (PlanEvent plan : cList) {
            if (plan.getId().equals(id)) {
                addObserver(callback);
                DeletePlanAsyncTask dpat = new DeletePlanAsyncTask(plan);
                dpat.execute();
            }
        }
    }

    public boolean isEmpty() {
        return cList.isEmpty();
    }

    /**
     * Returns the first plan whose name equals the argument, or null when the list is empty or
     * nothing matches.
     */
    public PlanEvent findPlan(String name) {
        PlanEvent plan = null;
        if (!isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getName().equals(name)) {
                    plan = cList.get(i);
                    break;
                }
            }
        }
        return plan;
    }

    /**
     * Same search by id. UpdatePlanAsyncTask relies on it to find the local copy it overwrites.
     */
    public PlanEvent findPlanById(String id) {
        PlanEvent plan = null;
        if (!isEmpty()) {
            for (int i = 0; i < cList.size(); i++) {
                if (cList.get(i).getId().equals(id)) {
                    plan = cList.get(i);
                    break;
                }
            }
        }
        return plan;
    }

    /**
     * Update list of stripe plans.
     * @param callback Observer callback
     */
    public void requestRefresh(Observer callback) {
        // Does nothing while a load is running. Otherwise it empties the list first, so the first
        // page fetched by requestAny replaces the old contents instead of merging into them.
        AppLog.d(TAG, "requestRefresh", "called");
        if (!inProgress) {
            clear();
            requestAny(callback);
        }
    }

    /**
     * Does not check inProgress and sends no cursor, so it always fetches the first 50 plans and
     * merges them by id.
     */
    public void requestAny(Observer callback) {
        AppLog.d(TAG, "requestAny", "called");
        inProgress = true;
        addObserver(callback);
        Map<String, Object> params = new HashMap<>();
        params.put("limit", LIMIT);
        currentPlansAsyncTask = new PlansAsyncTask(params);
        currentPlansAsyncTask.execute();
    }

    /**
     * Continues after the last plan held. Example: if the list ends with a plan whose id is p50,
     * the request asks for 50 plans starting after p50. With an empty list no cursor is sent and
     * the first page is fetched.
     */
    public void requestNext(Observer callback) {
        AppLog.d(TAG, "requestNext", "called");
        if (!inProgress) {
            inProgress = true;
            addObserver(callback);
            Map<String, Object> params = new HashMap<>();
            params.put("limit", LIMIT);
            if (getLast() != null) {
                params.put("starting_after", getLast().getId());
            }
            currentPlansAsyncTask = new PlansAsyncTask(params);
            currentPlansAsyncTask.execute();
        }
    }

    /**
     * Load all plans from stripe server.
     * @param callback Observer
     */
    public void requestAll(Observer callback) {
        AppLog.d(TAG, "requestAll", "called");
        // When hasMore is already false, nothing is fetched and the callback, together with every
        // other registered observer, is notified at once on the calling thread with
        // RETURN_LOAD_PLANS_OK.
        if (hasMore) {
            Map<String, Object> params = new HashMap<>();
            params.put("limit", LARGE_LIMIT);
            if (getLast() != null) {
                params.put("starting_after", getLast().getId());
            }
            // The parameters built above are used only when no load is running. Otherwise the
            // callback is parked in nextObserver, replacing any caller parked earlier.
            if (!inProgress) {
                inProgress = true;
                requestAll = true;
                addObserver(callback);
                currentPlansAsyncTask = new PlansAsyncTask(params);
                currentPlansAsyncTask.execute();
            } else {
                nextObserver = callback;
            }
        } else {
            AppLog.d(TAG, "requestAll", "nothing to download");
            addObserver(callback);
            setChanged();
            notifyObservers(new OperationResult(RETURN_LOAD_PLANS_OK));
        }
    }

    /**
     * Load next plans from stripe server.
     */
    private void requestAllFarther() {
        // Fetches the next 100 plans after the current last one. It is called from onPostExecute
        // after the previous page has been merged, so getLast already points at the newest page.
        Map<String, Object> params = new HashMap<>();
        params.put("limit", LARGE_LIMIT);
        if (getLast() != null) {
            params.put("starting_after", getLast().getId());
        }
        currentPlansAsyncTask = new PlansAsyncTask(params);
        currentPlansAsyncTask.execute();
    }

    /**
     * Create plan.
     * @param params parameters
     * @param callback Observer
     */
    public void createPlan(Map<String, Object> params, Observer callback) {
        // Has no inProgress check, so it can run alongside a page load. The result reaches all
        // registered observers.
        addObserver(callback);
        CreatePlanAsyncTask cpat = new CreatePlanAsyncTask(params);
        cpat.execute();
    }

    /**
     * Update an exist plan.
     * @param params parameters
     * @param callback Observer
     */
    public void updatePlan(Map<String, Object> params, Observer callback) {
        addObserver(callback);
        UpdatePlanAsyncTask upat = new UpdatePlanAsyncTask(params);
        upat.execute();
    }

    /**
     * Create plan event object from stripe plan object.
     * @param plan Plan
     * @return PlanEvent
     */
    public PlanEvent makePlanEvent(Plan plan) {
        // Copies the plan's fields into a new PlanEvent. The trial period is set only when Stripe
        // returns one, so otherwise PlanEvent keeps its own default.
        PlanEvent planEvent = new PlanEvent();
        planEvent.setId(plan.getId());
        planEvent.setName(plan.getName());
        planEvent.setAmount(plan.getAmount());
        planEvent.setCurrency(plan.getCurrency());
        planEvent.setInterval(plan.getInterval());
        planEvent.setIntervalCount(plan.getIntervalCount());
        planEvent.setStatementDescriptor(plan.getStatementDescriptor());
        if (plan.getTrialPeriodDays() != null) {
            planEvent.setTrialPeriod(plan.getTrialPeriodDays());
        }
        return planEvent;
    }

    /**
     * Loads one page of plans. doInBackground builds loadedPlans and updates hasMore.
     * onPostExecute merges the page on the callback thread and then either notifies observers or
     * fetches the next page of a requestAll chain.
     */
    public class PlansAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        Map<String, Object> params;
        private boolean multiAccountToken = false;
        private boolean cancelled = false;
        private List<PlanEvent> loadedPlans = null;

        public PlansAsyncTask(Map<String, Object> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {
            // Marks this task so that onPostExecute discards its result, and frees the shared
            // flags for the next request.
            cancelled = true;
            inProgress = false;
            requestAll = false;
        }

        @Override
        protected void onPostExecute(final OperationResult param) {
            if (!cancelled) {
                if (loadedPlans != null) {
                    addAll(loadedPlans);
                }
                // Notifies when this is not a requestAll chain, when the last page has been
                // reached, or when the load failed. Example: requestAll with 150 plans fetches 100
                // with hasMore true and continues, then fetches 50 with hasMore false and
                // notifies.
                if (!requestAll || !hasMore || param.exception != null) {
                    //set every that needed have been done -> notify
                    setChanged();
                    notifyObservers(param);
                    inProgress = false;
                    requestAll = false;
                } else {
                    //not all items have been loaded - keep on loading
                    requestAllFarther();
                }
                // A requestAll caller that was parked during this load is now attached, and
                // fetching continues after the last plan held.
                if (nextObserver != null) {
                    inProgress = true;
                    requestAll = true;
                    addObserver(nextObserver);
                    nextObserver = null;
                    requestAllFarther();
                }
            } else {
                // A cancelled load empties the local list, so no partial results are kept.
                clear();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected OperationResult doInBackground(Void... voids) {

            AppLog.d(TAG, "startLoadPlans", "starting doInBackground");

            AccountsService tpaccs = new AccountsService();
            ApplicationAccount accstripe = AccountsService.getActiveAccount();

            final Calendar cal = Calendar.getInstance();

            List<PlanEvent> tempPlanList = new ArrayList<>();

            if (accstripe != null) {

                if (accstripe.getService().equals(ServiceType.STRIPE.name())) {
                    if (cal != null) {
                        String secreteKey = accstripe.getAccessToken();
                        // Sets the global Stripe.apiKey and also passes the key explicitly through
                        // RequestOptions for this list call.
                        Stripe.apiKey = secreteKey;
                        PlanCollection planCollection;
                        try {

                            RequestOptions options = new RequestOptions.RequestOptionsBuilder().setApiKey(secreteKey).build();
                            planCollection = Plan.list(params, options);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return new OperationResult(e);
                        }
                        // If the task was cancelled during the network call, the page is dropped
                        // and loadedPlans stays null, so onPostExecute merges nothing.
                        if (!isCancelled()) {
                            List<Plan> cuList = planCollection.getData();
                            int size = cuList.size();
                            for (int i = 0; i < size; i++) {
                                Plan plan = cuList.get(i);
                                PlanEvent planEvent = makePlanEvent(plan);
                                tempPlanList.add(planEvent);
                            }
                            // hasMore is written here on the background thread and read afterwards
                            // in onPostExecute to decide whether the chain goes on.
                            setHasMore(planCollection.getHasMore());

                            Log.d("FINISH LOAD PLANS", "has More: " + String.valueOf(hasMore));
                            loadedPlans = tempPlanList;

                        } else {
                            Log.d("CANCELLED LOAD PLANS", "");
                        }
                    }
                }
            }
            // With no active account or a non-Stripe account, hasMore becomes false. This ends any
            // requestAll chain, and the result is still RETURN_LOAD_PLANS_OK with no plans loaded.
            if (accstripe == null || !accstripe.getService().equals(ServiceType.STRIPE.name())) {
                setHasMore(false);
            }
            // Failures have already returned early with the exception, so reaching this line means
            // success, even when no page was fetched.
            return new OperationResult(RETURN_LOAD_PLANS_OK);
        }
    }

    public class CreatePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        Map<String, Object> params;


        public CreatePlanAsyncTask(Map<String, Object> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final OperationResult param) {

            AppLog.d(TAG, "CreatePlanAsyncTask", "starting onPostExecute, parameter: " + param);
            setChanged();
            notifyObservers(param);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected OperationResult doInBackground(Void... voids) {

            AccountsService tpaccs = new AccountsService();
            ApplicationAccount accstripe = AccountsService.getActiveAccount();
            Plan plan;
            final Calendar cal = Calendar.getInstance();

            if (accstripe != null) {

                if (accstripe.getService().equals(ServiceType.STRIPE.name())) {
                    if (cal != null) {
                        String secreteKey = accstripe.getAccessToken();
                        Stripe.apiKey = secreteKey;

                        try {

                            // Plan.create passes no RequestOptions, so it uses the global
                            // Stripe.apiKey set just above.
                            plan = Plan.create(params);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return new OperationResult(e);
                        }
                        PlanEvent planEvent = makePlanEvent(plan);
                        // Inserts the new plan at the front, so the last plan used as the paging
                        // cursor stays the same.
                        cList.add(0, planEvent);
                        Log.d("FINISH CREATE PLAN", "DONE");
                    }
                }
            }
            return new OperationResult(RETURN_CREATE_PLAN_OK);
        }
    }

    public class UpdatePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {
        Map<String, Object> params;


        public UpdatePlanAsyncTask(Map<String, Object> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final OperationResult param) {

            AppLog.d(TAG, "UpdatePlanAsyncTask", "starting onPostExecute, parameter: " + param);
            setChanged();
            notifyObservers(param);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected OperationResult doInBackground(Void... voids) {

            ApplicationAccount accstripe = AccountsService.getActiveAccount();
            Plan plan;
            final Calendar cal = Calendar.getInstance();

            if (accstripe != null) {

                if (accstripe.getService().equals(ServiceType.STRIPE.name())) {
                    if (cal != null) {
                        String secreteKey = accstripe.getAccessToken();
                        Stripe.apiKey = secreteKey;

                        // The id is taken out of the caller's map so that only the fields to
                        // change are passed to update. The caller's map loses its id entry as a
                        // result.
                        String planId = (String) params.get("id");
                        params.remove("id");

                        try {

                            plan = Plan.retrieve(planId);
                            plan.update(params);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return new OperationResult(e);
                        }
                        // Overwrites the local copy field by field, so existing references to that
                        // PlanEvent see the new values. The plan must already be in the list,
                        // because findPlanById returns null otherwise.
                        PlanEvent planEvent = findPlanById(planId);
                        planEvent.setId(plan.getId());
                        planEvent.setName(plan.getName());
                        planEvent.setAmount(plan.getAmount());
                        planEvent.setCurrency(plan.getCurrency());
                        planEvent.setInterval(plan.getInterval());
                        planEvent.setIntervalCount(plan.getIntervalCount());
                        planEvent.setStatementDescriptor(plan.getStatementDescriptor());
                        if (plan.getTrialPeriodDays() != null) {
                            planEvent.setTrialPeriod(plan.getTrialPeriodDays());
                        }

                        Log.d("FINISH UPDATE PLAN", "DONE");
                    }
                }
            }
            // A successful update reports RETURN_CREATE_PLAN_OK, so observers see the same code as
            // after a create.
            return new OperationResult(RETURN_CREATE_PLAN_OK);
        }
    }

    public class DeletePlanAsyncTask extends AsyncTask<Void, Void, OperationResult> {

        /**
         * The local plan object itself. After a confirmed delete, it is removed with List.remove,
         * which matches by equals.
         */
        PlanEvent planEvent;

        public DeletePlanAsyncTask(PlanEvent planEvent) {
            this.planEvent = planEvent;
        }

        @Override
        protected void onPreExecute() {

            AppLog.d(TAG, "DeletePlanAsyncTask", "starting onPreExecute, planId: " + planEvent.getId());
        }

        @Override
        protected void onPostExecute(final OperationResult param) {

            AppLog.d(TAG, "DeletePlanAsyncTask", "starting onPostExecute, parameter: " + param.returnCode);
            setChanged();
            notifyObservers(param);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected OperationResult doInBackground(Void... voids) {

            ApplicationAccount accstripe = AccountsService.getActiveAccount();
            Plan plan;
            DeletedPlan deletedPlan;
            final Calendar cal = Calendar.getInstance();

            if (accstripe != null) {

                if (accstripe.getService().equals(ServiceType.STRIPE.name())) {
                    if (cal != null) {
                        String secreteKey = accstripe.getAccessToken();
                        Stripe.apiKey = secreteKey;

                        try {
                            plan = Plan.retrieve(planEvent.getId());
                            deletedPlan = plan.delete();

                            AppLog.d(TAG, "DeletePlanAsyncTask", "list size before: " + cList.size());

                        } catch (Exception e) {
                            e.printStackTrace();
                            return new OperationResult(e);
                        }
                        // The plan is removed locally only when Stripe reports it as deleted. Both
                        // branches still report RETURN_DELETE_PLAN_OK.
                        if (deletedPlan.getDeleted()) {

                            cList.remove(planEvent);
                            AppLog.d(TAG, "DeletePlanAsyncTask", "DONE");
                            return new OperationResult(RETURN_DELETE_PLAN_OK);
                        } else {

                            AppLog.d(TAG, "DeletePlanAsyncTask", "list size after: " + cList.size());
                        }
                    }
                }
            }
            return new OperationResult(RETURN_DELETE_PLAN_OK);
        }
    }


}
