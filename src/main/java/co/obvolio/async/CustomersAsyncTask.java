/*
 * Fetches one page of Stripe customers in the background for the active account and turns each one
 * into a CustomerEvent. Each event holds the status, plan text and currency of the customer's
 * first subscription, plus a PlanEvent for every subscription that has a plan. doInBackground sets
 * the global Stripe API key from the account token, calls Customer.all with the caller's
 * parameters, and appends the page and its has-more flag to the CustomerEventList singleton. It
 * returns an integer code that onPostExecute, on the UI thread, maps to listener callbacks: 5 is
 * completion, 0 is a connection error and 1 to 4 are the other Stripe exceptions.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.listeners.CustomersListener;
import co.obvolio.model.ServiceType;
import co.obvolio.model.stripe.CustomerEvent;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEvent;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerCollection;
import com.stripe.model.CustomerSubscriptionCollection;
import com.stripe.model.Plan;
import com.stripe.model.Subscription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CustomersAsyncTask extends AsyncTask<Void, Void, Integer> {
    private boolean multiAccountToken = false;
    /**
     * Query parameters passed unchanged to Customer.all, so paging and filtering are set by the
     * caller.
     */
    Map<String, Object> customerParams;
    CustomersListener delegate;
    Context context;

    public CustomersAsyncTask(Map<String, Object> customerParams, CustomersListener delegate, Context context) {
        this.customerParams = customerParams;
        this.delegate = delegate;
        this.context = context;
    }

    /**
     * Code 0, a connection failure, goes to onLoadFail0; every other code goes to onLoadFail1, so
     * the listener cannot tell authentication, request, card and API errors apart.
     */
    private void showMessage(int error) {
        switch (error) {
            case 0: {
                delegate.onLoadFail0();
                return;
            }
            default: {
                delegate.onLoadFail1();
                return;
            }
        }
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected void onPostExecute(Integer result) {
        // A null delegate drops the result, and a code outside 0 to 5 reaches no callback.
        // Example: an InvalidRequestException gives 2, which calls showMessage(2) and lands on
        // onLoadFail1.
        if (delegate != null) {
            switch (result) {
                case 0:
                    showMessage(0);
                    break;
                case 1:
                    showMessage(1);
                    break;
                case 2:
                    showMessage(2);
                    break;
                case 3:
                    showMessage(3);
                    break;
                case 4:
                    showMessage(4);
                    break;
                case 5:
                    delegate.onLoadComplete();
                    break;
            }
        }

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Void... params) {

        AccountsService aS = new AccountsService();
        ApplicationAccount acc = aS.getActiveAccount();

        CustomerCollection collection = null;

        Calendar trDate = Calendar.getInstance();

        List<Customer> cuList;
        List<CustomerEvent> tempCustomerList = new ArrayList<>();
        List<Subscription> sList;

        // Only an active account whose service equals the STRIPE name is loaded. With no active
        // account, or an account of another service, nothing is fetched and the method still
        // returns 5, so the listener gets onLoadComplete.
        if (acc != null && acc.getService().equals(ServiceType.STRIPE.name())) {
            // Stripe.apiKey is a static field, so this key applies to every later Stripe call in
            // the process, not just to this task.
            Stripe.apiKey = acc.getAccessToken();
            try {
                // Each caught Stripe exception type becomes its own result code for onPostExecute;
                // runtime exceptions are not caught here.
                collection = Customer.all(customerParams);
            } catch (AuthenticationException e) {
                e.printStackTrace();
                return 1;
            } catch (InvalidRequestException e) {
                e.printStackTrace();
                return 2;
            } catch (APIConnectionException e) {
                e.printStackTrace();
                return 0;
            } catch (CardException e) {
                e.printStackTrace();
                return 3;
            } catch (APIException e) {
                e.printStackTrace();
                return 4;
            }

            cuList = collection.getData();
            int size = cuList.size();
            Customer cu;
            CustomerEvent customerEvent;
            for (int i = 0; i < size; i++) {
                customerEvent = new CustomerEvent();

                cu = cuList.get(i);

                customerEvent.setCustomerId(cu.getId());
                customerEvent.setEmail(cu.getEmail());
                customerEvent.setDescription(cu.getDescription());
                customerEvent.setDate(cu.getCreated());
                customerEvent.setBalance(cu.getAccountBalance());
                customerEvent.setDefaultCardId(cu.getDefaultCard());

                // Any exception while reading subscriptions is swallowed and the customer is still
                // added. Status and plan become "none", and currency stays unset, unlike the
                // empty-subscription branch, which sets "usd".
                try {
                    CustomerSubscriptionCollection sub = cu.getSubscriptions();
                    sList = sub.getData();

                    // Status, plan text and currency come from the first subscription only, while
                    // plans collects every subscription with a non-null plan. Example:
                    // subscriptions on plans A and B give the first one's status and a plans list
                    // of two entries.
                    if (sList.size() != 0) {
                        customerEvent.setStatus(sList.get(0).getStatus());
                        customerEvent.setPlan(sList.get(0).getPlan().getStatementDescription());

                        Subscription subscription;
                        Plan plan;
                        List<PlanEvent> plans = new ArrayList<>();
                        for (int j = 0; j < sList.size(); j++) {
                            subscription = sList.get(j);
                            plan = subscription.getPlan();
                            if (plan != null) {
                                PlanEvent planEvent = new PlanEvent();
                                planEvent.setId(plan.getId());
                                planEvent.setName(plan.getName());
                                planEvent.setAmount(plan.getAmount());
                                planEvent.setCurrency(plan.getCurrency());
                                planEvent.setInterval(plan.getInterval());
                                planEvent.setIntervalCount(plan.getIntervalCount());
                                planEvent.setStatementDescriptor(plan.getStatementDescription());
                                // The trial period is copied only when it is present; otherwise
                                // the PlanEvent keeps its own default.
                                if (plan.getTrialPeriodDays() != null) {
                                    planEvent.setTrialPeriod(plan.getTrialPeriodDays());
                                }
                                plans.add(planEvent);
                            }
                        }
                        customerEvent.setPlans(plans);
                        customerEvent.setCurrency(sList.get(0).getPlan().getCurrency());
                    } else {
                        customerEvent.setStatus("none");
                        customerEvent.setPlan("none");
                        customerEvent.setCurrency("usd");
                    }

                } catch (Exception e) {
                    customerEvent.setStatus("none");
                    customerEvent.setPlan("none");
                }

                // The created time is in seconds since the epoch, so it is multiplied by 1000 to
                // give the milliseconds that Calendar expects.
                trDate.setTimeInMillis((long) (cu.getCreated()) * 1000);


                tempCustomerList.add(customerEvent);
            }
            // The has-more flag is stored so the caller can tell whether another page exists, and
            // the page is added only after every customer in it has been built.
            CustomerEventList.getInstance().setHasMore(collection.getHasMore());
            CustomerEventList.getInstance().addAll(tempCustomerList);

        }

        return 5;
    }
}
