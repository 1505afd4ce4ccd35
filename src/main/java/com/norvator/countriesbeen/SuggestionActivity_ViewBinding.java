/*
 * Binds SuggestionActivity's five annotated view fields to views found by id, and clears them
 * again on unbind. The one-argument constructor uses the window's decor view as the root, so it
 * must run after setContentView. Utils.findRequiredViewAsType fails when a view is missing or has
 * the wrong type, and the quoted field name appears in that error.
 */
package com.norvator.countriesbeen;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SuggestionActivity_ViewBinding implements Unbinder {
    private SuggestionActivity target;

    public SuggestionActivity_ViewBinding(SuggestionActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public SuggestionActivity_ViewBinding(SuggestionActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.spinnerView = Utils.findRequiredViewAsType(source, R.id.message_type_spinner, "field 'spinnerView'", Spinner.class);
        target.suggestionMessageView = Utils.findRequiredViewAsType(source, R.id.suggestion_message, "field 'suggestionMessageView'", EditText.class);
        target.submitButton = Utils.findRequiredViewAsType(source, R.id.submit_suggestion_button, "field 'submitButton'", Button.class);
        target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        SuggestionActivity target = this.target;
        // Unbinding is allowed once: the target is cleared before the fields, so a second call
        // throws instead of nulling again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.spinnerView = null;
        target.suggestionMessageView = null;
        target.submitButton = null;
        target.progressLayout = null;
    }
}
