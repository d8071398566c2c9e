/*
 * Connects views found in source to a SettingsChargesFragment's seekAmount, editAmount and radios
 * fields, and returns an Unbinder that nulls those fields again. bind resolves each id through the
 * Finder and casts it to the field's type. It collects six radio buttons into radios in a fixed
 * order: approved, declined, refunded, pre-auth, captured, released. The fragment's setup loop
 * walks that list. The returned Unbinder can be used once.
 */
package co.obvolio.reskin.ui.settings;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class SettingsChargesFragment$$ViewBinder<T extends SettingsChargesFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    SettingsChargesFragment$$ViewBinder.InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field, so a missing or wrongly typed view is reported
    // against it.
    view = finder.findRequiredView(source, R.id.seekAmount, "field 'seekAmount'");
    target.seekAmount = finder.<AppCompatSeekBar>castView(view, R.id.seekAmount, "field 'seekAmount'");
    view = finder.findRequiredView(source, R.id.editAmount, "field 'editAmount'");
    target.editAmount = finder.<EditText>castView(view, R.id.editAmount, "field 'editAmount'");
    target.radios = Utils.listOf(
        finder.<RadioButton>findRequiredView(source, R.id.radioApproved, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioDeclined, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioRefunded, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioPreAuth, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioCaptured, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioReleased, "field 'radios'"));
    return unbinder;
  }

  /**
   * Protected hook so a subclass binder can return an InnerUnbinder subclass that also clears its
   * own fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SettingsChargesFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first call makes a second unbind fail loudly instead of quietly
      // re-nulling the fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.seekAmount = null;
      target.editAmount = null;
      target.radios = null;
    }
  }
}
