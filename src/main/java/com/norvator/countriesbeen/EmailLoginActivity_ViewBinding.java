/*
 * Looks up in a root view each view that EmailLoginActivity's @BindView fields name, stores it in
 * the matching field, and clears those fields on unbind. findRequiredViewAsType throws an
 * exception quoting the field's description when an id is missing or the view has another type, so
 * the activity's layout must contain all thirteen ids with the expected classes. The one-argument
 * constructor uses the activity window's decor view as the root.
 */
package com.norvator.countriesbeen;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EmailLoginActivity_ViewBinding implements Unbinder {
  private EmailLoginActivity target;

  public EmailLoginActivity_ViewBinding(EmailLoginActivity target) {
    // Looking up from the decor view finds views anywhere in the window, so this must run after
    // setContentView has filled it.
    this(target, target.getWindow().getDecorView());
  }

  public EmailLoginActivity_ViewBinding(EmailLoginActivity target, View source) {
    this.target = target;

    target.emailStatus = Utils.findRequiredViewAsType(source, R.id.email_icon, "field 'emailStatus'", ImageView.class);
    target.pwdStatus = Utils.findRequiredViewAsType(source, R.id.pwd_icon, "field 'pwdStatus'", ImageView.class);
    target.confirmPwdStatus = Utils.findRequiredViewAsType(source, R.id.confirm_pwd_icon, "field 'confirmPwdStatus'", ImageView.class);
    target.pwdLayout = Utils.findRequiredViewAsType(source, R.id.pwd_layout, "field 'pwdLayout'", RelativeLayout.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.email_input, "field 'emailInput'", EditText.class);
    target.pwdInput = Utils.findRequiredViewAsType(source, R.id.pwd_input, "field 'pwdInput'", EditText.class);
    target.confirmPwdInput = Utils.findRequiredViewAsType(source, R.id.confirm_pwd_input, "field 'confirmPwdInput'", EditText.class);
    target.confirmPwdLayout = Utils.findRequiredViewAsType(source, R.id.confirm_pwd_layout, "field 'confirmPwdLayout'", RelativeLayout.class);
    target.progressBarLayout = Utils.findRequiredViewAsType(source, R.id.progressBarLayout, "field 'progressBarLayout'", LinearLayout.class);
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.login_button, "field 'actionButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.action_button_group, "field 'radioGroup'", RadioGroup.class);
    target.resetPwdText = Utils.findRequiredViewAsType(source, R.id.reset_pwd, "field 'resetPwdText'", TextView.class);
  }

  @Override
  public void unbind() {
    EmailLoginActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call before the fields are
    // reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field drops the activity's references to its views.
    target.emailStatus = null;
    target.pwdStatus = null;
    target.confirmPwdStatus = null;
    target.pwdLayout = null;
    target.emailInput = null;
    target.pwdInput = null;
    target.confirmPwdInput = null;
    target.confirmPwdLayout = null;
    target.progressBarLayout = null;
    target.actionButton = null;
    target.toolbar = null;
    target.radioGroup = null;
    target.resetPwdText = null;
  }
}
