/*
 * Binds the charge-details presenter's view fields to views found under a source object by
 * resource id, and returns an Unbinder that clears those fields again. bind looks up each id
 * through the Finder as a required view, casts it to the field's declared type and assigns it to
 * the target. Only after every field is set does it hand back the InnerUnbinder built by
 * createUnbinder. That unbinder holds the target until its single permitted unbind call.
 */
package co.obvolio.reskin.ui.charges;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class StripeChargeDetailsPresenter$$ViewBinder<T extends StripeChargeDetailsPresenter> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is built before any lookup but is returned only after all seventeen fields
        // are assigned, so a lookup that throws leaves the caller with no unbinder for the partly
        // bound target.
        StripeChargeDetailsPresenter$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // findRequiredView throws when the id is absent under source; the quoted field name is the
        // description it puts in that error.
        view = finder.findRequiredView(source, R.id.buttonRelease, "field 'buttonRelease'");
        // castView converts the found View to the type of the field it is assigned to, here a
        // Button, and reports the same description if the cast fails.
        target.buttonRelease = finder.castView(view, R.id.buttonRelease, "field 'buttonRelease'");
        view = finder.findRequiredView(source, R.id.buttonCapture, "field 'buttonCapture'");
        target.buttonCapture = finder.castView(view, R.id.buttonCapture, "field 'buttonCapture'");
        view = finder.findRequiredView(source, R.id.buttonRefund, "field 'buttonRefund'");
        target.buttonRefund = finder.castView(view, R.id.buttonRefund, "field 'buttonRefund'");
        view = finder.findRequiredView(source, R.id.buttonSendReceipt, "field 'buttonSendReceipt'");
        target.buttonSendReceipt = finder.castView(view, R.id.buttonSendReceipt, "field 'buttonSendReceipt'");
        view = finder.findRequiredView(source, R.id.buttonCardLeft, "field 'buttonCardLeft'");
        target.buttonCardLeft = finder.castView(view, R.id.buttonCardLeft, "field 'buttonCardLeft'");
        view = finder.findRequiredView(source, R.id.buttonCardRight, "field 'buttonCardRight'");
        target.buttonCardRight = finder.castView(view, R.id.buttonCardRight, "field 'buttonCardRight'");
        // The container field is declared as a plain View, so the found view is assigned directly
        // without a cast.
        view = finder.findRequiredView(source, R.id.captureReleaseContainer, "field 'captureReleaseContainer'");
        target.captureReleaseContainer = view;
        view = finder.findRequiredView(source, R.id.amountCharge, "field 'amountCharge'");
        target.amountCharge = finder.castView(view, R.id.amountCharge, "field 'amountCharge'");
        view = finder.findRequiredView(source, R.id.imgCustomer, "field 'imgCustomer'");
        target.imgCustomer = finder.castView(view, R.id.imgCustomer, "field 'imgCustomer'");
        view = finder.findRequiredView(source, R.id.nameCustomer, "field 'nameCustomer'");
        target.nameCustomer = finder.castView(view, R.id.nameCustomer, "field 'nameCustomer'");
        // Ids with the txt prefix feed fields named text..., and the description quotes the field
        // name rather than the id.
        view = finder.findRequiredView(source, R.id.txtCardType, "field 'textCardType'");
        target.textCardType = finder.castView(view, R.id.txtCardType, "field 'textCardType'");
        view = finder.findRequiredView(source, R.id.txtShippingInfo, "field 'textShippingInfo'");
        target.textShippingInfo = finder.castView(view, R.id.txtShippingInfo, "field 'textShippingInfo'");
        view = finder.findRequiredView(source, R.id.txtCountryTo, "field 'textCountryTo'");
        target.textCountryTo = finder.castView(view, R.id.txtCountryTo, "field 'textCountryTo'");
        view = finder.findRequiredView(source, R.id.txtBillingInfo, "field 'textBillingInfo'");
        target.textBillingInfo = finder.castView(view, R.id.txtBillingInfo, "field 'textBillingInfo'");
        view = finder.findRequiredView(source, R.id.txtCardCountry, "field 'textCardCountry'");
        target.textCardCountry = finder.castView(view, R.id.txtCardCountry, "field 'textCardCountry'");
        view = finder.findRequiredView(source, R.id.txtWarning, "field 'textWarning'");
        target.textWarning = finder.castView(view, R.id.txtWarning, "field 'textWarning'");
        view = finder.findRequiredView(source, R.id.buttonFraudBlock, "field 'buttonFraudBlock'");
        target.buttonFraudBlock = finder.castView(view, R.id.buttonFraudBlock, "field 'buttonFraudBlock'");
        return unbinder;
    }

    /**
     * createUnbinder is protected so a subclass can return its own InnerUnbinder subtype, for
     * example one whose unbind(T) also clears extra fields.
     */
    protected StripeChargeDetailsPresenter$$ViewBinder.InnerUnbinder<T> createUnbinder(T target) {
        return new StripeChargeDetailsPresenter$$ViewBinder.InnerUnbinder<T>(target);
    }

    /**
     * Keeps a reference to the bound target so that unbind can clear the same fields bind filled.
     */
    protected static class InnerUnbinder<T extends StripeChargeDetailsPresenter> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target is set to null after the first successful call, so any second call ends up
            // here and throws instead of clearing twice.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            // If the per-field clearing throws, the next line is skipped and target stays set, so
            // unbind can be called again.
            unbind(target);
            target = null;
        }

        /**
         * Clears the seventeen fields that bind assigned; a field added to bind must also be
         * cleared here, or it stays referenced after unbinding.
         */
        protected void unbind(T target) {
            target.buttonRelease = null;
            target.buttonCapture = null;
            target.buttonRefund = null;
            target.buttonSendReceipt = null;
            target.buttonCardLeft = null;
            target.buttonCardRight = null;
            target.captureReleaseContainer = null;
            target.amountCharge = null;
            target.imgCustomer = null;
            target.nameCustomer = null;
            target.textCardType = null;
            target.textShippingInfo = null;
            target.textCountryTo = null;
            target.textBillingInfo = null;
            target.textCardCountry = null;
            target.textWarning = null;
            target.buttonFraudBlock = null;
        }
    }
}
