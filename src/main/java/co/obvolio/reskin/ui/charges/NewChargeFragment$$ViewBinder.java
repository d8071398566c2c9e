/*
 * Copies each view the fragment annotates out of an inflated layout into its fields, and clears
 * those fields again on unbind. bind looks up every id through the Finder, casts the view where
 * the field has a narrower type, and returns an InnerUnbinder that holds the target. That
 * unbinder's unbind nulls the same fields. The id-to-field pairs here must stay in step with the
 * @BindView annotations on the fragment, because fields are matched only through this code.
 */
package co.obvolio.reskin.ui.charges;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

import com.joanzapata.iconify.widget.IconButton;

public class NewChargeFragment$$ViewBinder<T extends NewChargeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // createUnbinder is a hook: a subclass of this binder can return its own InnerUnbinder
    // subclass that also clears fields the subclass adds.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws when the id is missing from the layout, so every one of these views
    // must exist in the inflated layout. The quoted field description only feeds that error
    // message.
    view = finder.findRequiredView(source, R.id.cardLayout, "field 'cardLayout'");
    target.cardLayout = view;
    view = finder.findRequiredView(source, R.id.customerLayout, "field 'customerLayout'");
    target.customerLayout = view;
    view = finder.findRequiredView(source, R.id.layoutProgress, "field 'progressLayout'");
    target.progressLayout = view;
    view = finder.findRequiredView(source, R.id.layoutDescriptionCustomer, "field 'layoutDescriptionCustomer'");
    target.layoutDescriptionCustomer = view;
    view = finder.findRequiredView(source, R.id.selectingCustomerLayout, "field 'selectingCustomerLayout'");
    target.selectingCustomerLayout = view;
    view = finder.findRequiredView(source, R.id.inputAmount, "field 'mInputAmount'");
    // Fields typed View take the lookup result directly. Typed fields go through castView, which
    // checks the view against the field's declared type and reports the same field description on
    // a mismatch.
    target.mInputAmount = finder.castView(view, R.id.inputAmount, "field 'mInputAmount'");
    view = finder.findRequiredView(source, R.id.inputCardNumber, "field 'mInputCardNumber'");
    target.mInputCardNumber = finder.castView(view, R.id.inputCardNumber, "field 'mInputCardNumber'");
    view = finder.findRequiredView(source, R.id.inputCVC, "field 'mInputCVC'");
    target.mInputCVC = finder.castView(view, R.id.inputCVC, "field 'mInputCVC'");
    view = finder.findRequiredView(source, R.id.inputExpires, "field 'mInputExpiry'");
    target.mInputExpiry = finder.castView(view, R.id.inputExpires, "field 'mInputExpiry'");
    view = finder.findRequiredView(source, R.id.inputDescription, "field 'mInputDescription'");
    target.mInputDescription = finder.castView(view, R.id.inputDescription, "field 'mInputDescription'");
    view = finder.findRequiredView(source, R.id.inputDescriptionCustomer, "field 'inputDescriptionCustomer'");
    target.inputDescriptionCustomer = finder.castView(view, R.id.inputDescriptionCustomer, "field 'inputDescriptionCustomer'");
    view = finder.findRequiredView(source, R.id.buttonCurrency, "field 'buttonCurrency'");
    target.buttonCurrency = finder.castView(view, R.id.buttonCurrency, "field 'buttonCurrency'");
    view = finder.findRequiredView(source, R.id.buttonCardio, "field 'buttonCardio'");
    target.buttonCardio = finder.castView(view, R.id.buttonCardio, "field 'buttonCardio'");
    view = finder.findRequiredView(source, R.id.buttonSelectCustomer, "field 'buttonSelectCustomer'");
    target.buttonSelectCustomer = finder.castView(view, R.id.buttonSelectCustomer, "field 'buttonSelectCustomer'");
    // The layout id and the field name differ here, as they also do for layoutProgress and
    // preauthQuestion. Error messages always quote the field name, not the id.
    view = finder.findRequiredView(source, R.id.buttonSaveAsNew, "field 'buttonCreateCustomer'");
    target.buttonCreateCustomer = finder.castView(view, R.id.buttonSaveAsNew, "field 'buttonCreateCustomer'");
    view = finder.findRequiredView(source, R.id.preauthQuestion, "field 'buttonHelpPreAuth'");
    target.buttonHelpPreAuth = view;
    view = finder.findRequiredView(source, R.id.checkPreAuth, "field 'checkPreAuth'");
    target.checkPreAuth = finder.castView(view, R.id.checkPreAuth, "field 'checkPreAuth'");
    view = finder.findRequiredView(source, R.id.buttonSave, "field 'buttonSave'");
    target.buttonSave = finder.castView(view, R.id.buttonSave, "field 'buttonSave'");
    view = finder.findRequiredView(source, R.id.textCustomerName, "field 'customerName'");
    target.customerName = finder.castView(view, R.id.textCustomerName, "field 'customerName'");
    view = finder.findRequiredView(source, R.id.textCustomerMail, "field 'customerMail'");
    target.customerMail = finder.castView(view, R.id.textCustomerMail, "field 'customerMail'");
    view = finder.findRequiredView(source, R.id.customerCardIcon, "field 'customerCardIcon'");
    target.customerCardIcon = finder.castView(view, R.id.customerCardIcon, "field 'customerCardIcon'");
    view = finder.findRequiredView(source, R.id.cardIcon, "field 'cardIcon'");
    target.cardIcon = finder.castView(view, R.id.cardIcon, "field 'cardIcon'");
    view = finder.findRequiredView(source, R.id.last4, "field 'customerLast4'");
    target.customerLast4 = finder.castView(view, R.id.last4, "field 'customerLast4'");
    view = finder.findRequiredView(source, R.id.layoutPreAuth, "field 'layoutPreAuth'");
    target.layoutPreAuth = view;
    view = finder.findRequiredView(source, R.id.useReaderView, "field 'useReaderView'");
    target.useReaderView = view;
    view = finder.findRequiredView(source, R.id.checkUseReader, "field 'checkUseReader'");
    target.checkUseReader = finder.castView(view, R.id.checkUseReader, "field 'checkUseReader'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the bound fragment until unbind runs. A null target marks the bindings as already
   * cleared.
   */
  protected static class InnerUnbinder<T extends NewChargeFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second call throws instead of clearing twice, because target is set to null after the
      // first unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls every field that bind assigned, so the view hierarchy can be released while the
     * fragment object lives on. It is overridable so that a subclass unbinder can also null its
     * own fields.
     */
    protected void unbind(T target) {
      target.cardLayout = null;
      target.customerLayout = null;
      target.progressLayout = null;
      target.layoutDescriptionCustomer = null;
      target.selectingCustomerLayout = null;
      target.mInputAmount = null;
      target.mInputCardNumber = null;
      target.mInputCVC = null;
      target.mInputExpiry = null;
      target.mInputDescription = null;
      target.inputDescriptionCustomer = null;
      target.buttonCurrency = null;
      target.buttonCardio = null;
      target.buttonSelectCustomer = null;
      target.buttonCreateCustomer = null;
      target.buttonHelpPreAuth = null;
      target.checkPreAuth = null;
      target.buttonSave = null;
      target.customerName = null;
      target.customerMail = null;
      target.customerCardIcon = null;
      target.cardIcon = null;
      target.customerLast4 = null;
      target.layoutPreAuth = null;
      target.useReaderView = null;
      target.checkUseReader = null;
    }
  }
}
