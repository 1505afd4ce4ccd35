/*
 * Collects an email and password and returns them to the starting activity in a result Intent, or
 * asks the app's FirebaseLogin to send a password reset email. A radio group chooses between
 * logging in and creating a user, and the resetMode flag overrides the login choice with a reset
 * screen. updateUI maps the radio choice and resetMode to one of three layouts, and updateButtonUI
 * enables the action button only when the fields that mode needs are valid. Text watchers on the
 * three inputs refresh their status icons and the button on every edit, and resetMode is kept in
 * the saved instance state so the reset screen survives recreation.
 */
package com.norvator.countriesbeen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

public class EmailLoginActivity extends AppCompatActivity {

    // Constants
    public static final String MODE         = "mode";
    /**
     * Stored under MODE in the result Intent to tell the caller whether to sign in or create the
     * account.
     */
    public static final String MODE_LOGIN   = "mode_login";
    public static final String MODE_CREATE  = "mode_create";
    public static final String EMAIL        = "email";
    /**
     * Carries the password exactly as typed, whereas the EMAIL extra is lowercased before it is
     * returned.
     */
    public static final String PWD          = "pwd";
    /**
     * Bundle key under which resetMode is saved and restored across recreation.
     */
    public static final String RESET_MODE   = "reset_mode";

    private static final String TAG = "PB-EmailLoginActivity";
    private static String ANALYTICS_CATEGORY = "Email Login Activity";

    // UI elements
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.action_button_group) RadioGroup  radioGroup;
    @BindView(R.id.login_button) Button actionButton;
    @BindView(R.id.email_input) EditText emailInput;
    @BindView(R.id.pwd_input) EditText pwdInput;
    @BindView(R.id.confirm_pwd_input) EditText confirmPwdInput;
    @BindView(R.id.email_icon) ImageView emailStatus;
    @BindView(R.id.pwd_icon) ImageView pwdStatus;
    @BindView(R.id.confirm_pwd_icon) ImageView confirmPwdStatus;
    @BindView(R.id.pwd_layout) RelativeLayout pwdLayout;
    @BindView(R.id.confirm_pwd_layout) RelativeLayout confirmPwdLayout;
    @BindView(R.id.reset_pwd) TextView resetPwdText;
    @BindView(R.id.progressBarLayout) LinearLayout progressBarLayout;

    // variables

    boolean resetMode = false;

    // methods

    private void setLoginLayout() {
        // Shows the password field without its status icon and hides the confirm field; it also
        // clears resetMode, which makes it the way out of the reset screen.
        radioGroup.setVisibility(View.VISIBLE);
        actionButton.setText("Login");
        pwdLayout.setVisibility(View.VISIBLE);
        pwdInput.setVisibility(View.VISIBLE);
        pwdStatus.setVisibility(View.INVISIBLE);
        confirmPwdLayout.setVisibility(View.INVISIBLE);
        confirmPwdInput.setVisibility(View.INVISIBLE);
        // The same text view serves as the link into the reset screen and, relabelled with
        // back_text, as the link back out.
        resetPwdText.setText(getResources().getText(R.string.reset_text));
        resetMode = false;
        resetPwdText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the reset link, so the reset screen can be entered only from the login layout.
     */
    private void setNewUserLayout() {
        radioGroup.setVisibility(View.VISIBLE);
        actionButton.setText("Create and Login");
        pwdLayout.setVisibility(View.VISIBLE);
        pwdInput.setVisibility(View.VISIBLE);
        pwdStatus.setVisibility(View.VISIBLE);
        confirmPwdLayout.setVisibility(View.VISIBLE);
        confirmPwdInput.setVisibility(View.VISIBLE);
        resetPwdText.setVisibility(View.INVISIBLE);
    }

    private void setResetLayout() {
        // The radio group is hidden so the mode cannot be switched while resetting; only the reset
        // link, now reading back, leaves this screen.
        radioGroup.setVisibility(View.INVISIBLE);
        actionButton.setText("Send Reset Email");
        pwdLayout.setVisibility(View.INVISIBLE);
        pwdInput.setVisibility(View.INVISIBLE);
        confirmPwdLayout.setVisibility(View.INVISIBLE);
        confirmPwdInput.setVisibility(View.INVISIBLE);
        resetPwdText.setText(getResources().getText(R.string.back_text));
        resetMode = true;
        resetPwdText.setVisibility(View.VISIBLE);
    }

    /**
     * Reset and login each need only a valid email, so login enables the button even with an empty
     * password; new user also needs matching passwords of at least five characters, so "abcd"
     * typed twice leaves it disabled.
     */
    private void updateButtonUI() {

        // Enables or disables the action button depending on the current input

        int selected = radioGroup.getCheckedRadioButtonId();

        if (resetMode) {
            if (validEmailData()) {
                actionButton.setEnabled(true);
            } else {
                actionButton.setEnabled(false);
            }
        } else {
            switch (selected) {
                case R.id.radio_login:
                    RLLogger.d(TAG, "login active");
                    if (validEmailData()) {
                        actionButton.setEnabled(true);
                    } else {
                        actionButton.setEnabled(false);
                    }
                    break;
                case R.id.radio_new_user:
                    RLLogger.d(TAG, "new user active");
                    if (validEmailData() && validPasswordData()) {
                        actionButton.setEnabled(true);
                    } else {
                        actionButton.setEnabled(false);
                    }
                    break;
                // With no radio button checked the id is -1; the login layout is applied and the
                // button's enabled state is left as it was.
                default:
                    setLoginLayout();
            }
        }

    }

    private void updateUI() {

        int selected = radioGroup.getCheckedRadioButtonId();
        // Runs before the layout switch below; the layout setters change visibility and labels but
        // never the enabled state, so the result stays valid.
        updateButtonUI();

        switch (selected) {

            case R.id.radio_login:
                RLLogger.d(TAG, "login active");
                // resetMode is honoured only under the login choice; under new user the new-user
                // layout is shown whatever the flag says.
                if (resetMode) {
                    setResetLayout();
                } else {
                    setLoginLayout();
                }

                break;

            case R.id.radio_new_user:
                RLLogger.d(TAG, "new user active");
                setNewUserLayout();
                break;

            default:
                setLoginLayout();
        }

    }

    private boolean validEmailData() {
        // Matches the whole input against the platform email pattern, so an empty field or one
        // with trailing text fails.
        if (Patterns.EMAIL_ADDRESS.matcher(this.emailInput.getText()).matches()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validPasswordData() {
        // Both fields must be equal and at least five characters: "secret" twice passes, while
        // "abc" twice or "secret" against "secreT" fails.
        if ((this.pwdInput.getText().toString().equals(this.confirmPwdInput.getText().toString())) &&
                (this.pwdInput.getText().length() >= 5)){
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_login);
        // Must come after setContentView, because the bindings look the views up in the content
        // just set; every @BindView field is null until then.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize the UI
        this.progressBarLayout.setVisibility(View.GONE);

        this.emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            if (validEmailData()) {
                    emailStatus.setImageResource(R.drawable.ic_done_white_36dp);
                } else {
                    emailStatus.setImageResource(R.drawable.ic_error_white_36dp);
                }
                updateButtonUI();
            }
        });

        this.pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This icon judges length only; whether the two passwords match is shown by the
                // confirm field's icon.
                if (s.length() >= 5) {
                    pwdStatus.setImageResource(R.drawable.ic_done_white_36dp);
                } else {
                    pwdStatus.setImageResource(R.drawable.ic_error_white_36dp);
                }
                // Clearing the field fires the confirm watcher below, which turns the confirm icon
                // to error and refreshes the button before this watcher's own update runs.
                confirmPwdInput.setText(""); // ensures that you always need to test for validity and both strings must match then
                updateButtonUI();
            }
        });

        this.confirmPwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                RLLogger.d(TAG, "pwdInput length: " + pwdInput.getText().length() + " confirmInput length: " + s.length());
                RLLogger.d(TAG, "if: "+ pwdInput.getText().toString().equals(s.toString()) + " " + (pwdInput.getText().length() >= 5));

                if (validPasswordData()) {
                    confirmPwdStatus.setImageResource(R.drawable.ic_done_white_36dp);
                } else {
                    confirmPwdStatus.setImageResource(R.drawable.ic_error_white_36dp);
                }
                updateButtonUI();
            }
        });

        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selected = radioGroup.getCheckedRadioButtonId();

                // Validity is checked again on click, so a press never acts on input that fails
                // the current mode's rules.
                if (resetMode) {

                    if (validEmailData()) {

                        // The reset request completes asynchronously and done reports success or
                        // failure later, after this click handler has returned.
                        PlacesBeenApp.getInstance().getFirebaseLogin().setPasswordResetEmail(emailInput.getText().toString(), new FirebaseLogin.ResetPasswordEmailListener() {
                            @Override
                            public void done(boolean success) {

                                int actionBarHeight = 0;
                                // If the action bar is missing the NullPointerException is
                                // reported as non-fatal and the offset stays 0, placing the toast
                                // at the very top.
                                try {
                                    actionBarHeight = getSupportActionBar().getHeight();
                                } catch (NullPointerException e) {
                                    PlacesBeenApp.getInstance().sendException(e, false);
                                }

                                String resetSendText = getResources().getString(R.string.reset_send_text);
                                if (!success) {
                                    resetSendText = getResources().getString(R.string.reset_send_failed_text);
                                }

                                Toast msg  = Toast.makeText(getApplicationContext(), resetSendText,Toast.LENGTH_LONG);
                                // The toast sits below the action bar at one and a half times its
                                // height, for example 168 pixels for a 112-pixel bar.
                                msg.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, (int)(actionBarHeight*1.5));
                                msg.show();
                            }
                        });
                        // Switches back to login immediately after sending the request, so the
                        // toast arrives while the login layout is already showing.
                        setLoginLayout();
                    }

                } else {
                    switch (selected) {

                        case R.id.radio_login:
                            RLLogger.d(TAG, "login active");
                            if (validEmailData()) {
                                // setup the extras and return the data.
                                Intent myreturn = new Intent();
                                myreturn.putExtra(MODE,MODE_LOGIN);
                                // The email is lowercased so the caller always receives one
                                // spelling for an address; setResult must precede finish for the
                                // caller to get RESULT_OK with these extras.
                                myreturn.putExtra(EMAIL, emailInput.getText().toString().toLowerCase());
                                myreturn.putExtra(PWD,pwdInput.getText().toString());
                                setResult(RESULT_OK,myreturn );
                                finish();
                            }

                            break;

                        case R.id.radio_new_user:
                            RLLogger.d(TAG, "new user active");
                            if (validEmailData() && validPasswordData()) {
                                // setup the extras and return the data.
                                Intent myreturn = new Intent();
                                // The new-user branch returns the same EMAIL and PWD extras as
                                // login and differs only in the MODE value.
                                myreturn.putExtra(MODE,MODE_CREATE);
                                myreturn.putExtra(EMAIL, emailInput.getText().toString().toLowerCase());
                                myreturn.putExtra(PWD,pwdInput.getText().toString());
                                setResult(RESULT_OK,myreturn );
                                finish();
                            }

                            break;

                        default:
                            break;
                    }

                }
            }
        });

        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes without setResult, so the caller receives RESULT_CANCELED and no
        // extras.
        if (item.getItemId()== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes a View so it can serve as a layout onClick handler; the view is ignored and the whole
     * UI is recomputed from the radio group.
     */
    public void onRadioButtonClicked(View view) {
        updateUI();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, whose updateUI saw resetMode false; restoring the flag and
        // calling updateUI again brings the reset screen back, with the radio selection already
        // restored by the superclass call.
        resetMode = savedInstanceState.getBoolean(RESET_MODE);
        updateUI();
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only resetMode needs saving by hand; the input text and the radio selection are saved by
        // the superclass with the view hierarchy.
        outState.putBoolean(RESET_MODE, resetMode);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    public void resetPasswordClick(View view) {
        // Toggles between the login and reset layouts, each of which sets resetMode itself.
        if (view.getId() == R.id.reset_pwd) {
            if (resetMode) {
                setLoginLayout();
            } else {
                setResetLayout();
            }
        }
    }


}
