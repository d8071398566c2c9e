/*
 * Shows one invoice inside TransactionDetailsActivity as a list of its line items, with a footer
 * holding the formatted total, the billing period and the paid status. The invoice must be handed
 * in through setInvoice before the view is built, because onCreateView reads the invoice and its
 * line items only once. Without an invoice, the list and footer are left unfilled.
 */
package co.obvolio.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.adapter.InvoiceLinesAdapter;
import co.obvolio.ui.TransactionDetailsActivity;
import co.obvolio.utils.AppLog;
import co.obvolio.utils.CurrencyService;
import co.obvolio.utils.DateUtils;
import co.obvolio.utils.UIUtils;

import com.stripe.model.Invoice;
import com.stripe.model.InvoiceLineItem;

import java.util.Date;
import java.util.List;

public class InvoiceDetailsFragment extends Fragment {

    private static final String TAG = "InvoiceDetailsFragment";

    private View mRootView;
    private TransactionDetailsActivity mActivity;

    private Invoice invoice;

    private List<InvoiceLineItem> invoiceLineItems;
    private InvoiceLinesAdapter linesAdapter;

    private View footerView;

    public InvoiceDetailsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = (TransactionDetailsActivity) getActivity();
        mRootView = inflater.inflate(R.layout.fragment_invoice_details, container, false);

        UIUtils.setActionBarTypeface(mActivity, mActivity.getSupportActionBar(), mActivity.getString(R.string.title_invoice_details));
        ListView linesList = (ListView) mRootView.findViewById(R.id.listInvoiceLines);

        // The footer is inflated against the list for its layout params but not attached, then
        // added with addFooterView so it scrolls after the last line item; it is added before
        // setAdapter, which older Android versions require.
        footerView = inflater.inflate(R.layout.fragment_invoice_details_footer, linesList, false);
        linesList.addFooterView(footerView);

        TextView total = (TextView) footerView.findViewById(R.id.invoiceTotal);
        TextView period = (TextView) footerView.findViewById(R.id.invoicePeriod);
        TextView status = (TextView) footerView.findViewById(R.id.invoiceStatus);

        if (invoice != null) {
            total.setText(CurrencyService.formatValueWithCentsWithCurrency(invoice.getTotal().intValue(), invoice.getCurrency()));
            // Period start and end are Unix seconds; multiplying by the long 1000L gives the
            // milliseconds Date expects, so 1000 seconds becomes 1000000 ms without int overflow.
            period.setText(DateUtils.formatDate(DateUtils.getMonthDayFormat(), new Date(invoice.getPeriodStart() * 1000L)) 
                + " - " + DateUtils.formatDate(DateUtils.getMonthDayFormat(), new Date(invoice.getPeriodEnd() * 1000L)));
            if (invoice.getPaid()) {
                status.setText(getResources().getString(R.string.invoice_status_paid));
            } else {
                status.setText(getResources().getString(R.string.invoice_status_not_paid));
            }

            // The adapter gets the list cached by setInvoice, so an invoice set after the view
            // exists does not refresh it.
            linesAdapter = new InvoiceLinesAdapter(mActivity, invoiceLineItems);
            linesList.setAdapter(linesAdapter);

            AppLog.d(TAG, "getInvoiceDetails", invoice.toString());
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the invoice and caches its lines' data list for the adapter; it must be called before
     * onCreateView, and it needs a non-null invoice because it calls getLines on it.
     */
    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
        invoiceLineItems = invoice.getLines().getData();
    }
}
