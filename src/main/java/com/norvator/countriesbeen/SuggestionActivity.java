/*
 * Form for sending a suggestion of one of three kinds. The starting kind comes from the KIND
 * intent extra, and the spinner both shows and changes it, updating the message hint. Submit shows
 * a blocking progress overlay and rejects an empty message. Otherwise it sends the user id, kind
 * name and text through the ApiHelper observable: the work runs on an IO thread and the result
 * comes back on the main thread. A success dialog closes the activity and a failure dialog leaves
 * it open. The subscription is disposed in onDestroy.
 */
package com.norvator.countriesbeen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;

public class SuggestionActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = "PB-SuggestionActivity";

    private     static String   ANALYTICS_CATEGORY = "Suggestion Activity";

    /**
     * The kind constants double as spinner positions and as indices into kindNames, so the three
     * must stay in the same order.
     */
    public static final int KIND_PLACE = 0;
    public static final int KIND_URL = 1;
    public static final int KIND_OTHER = 2;
    public static final String  KIND = "kind";

    private final String[] kindNames = {"City","URL","Other"};

    private int     activeKind = KIND_PLACE;

    /**
     * Holds only the most recent submit subscription, which is the one onDestroy disposes.
     */
    private Disposable observerDisposable;

    @BindView(R.id.toolbar)
    Toolbar     toolbar;

    @BindView(R.id.message_type_spinner)
    Spinner     spinnerView;

    @BindView(R.id.suggestion_message)
    EditText    suggestionMessageView;

    @BindView(R.id.submit_suggestion_button)
    Button      submitButton;

    @BindView(R.id.progress_layout)
    RelativeLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must be 0 to 2, since it becomes the spinner selection and an index into
        // kindNames.
        activeKind = getIntent().getIntExtra(KIND,KIND_PLACE);

        progressLayout.setVisibility(View.INVISIBLE);
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //absorb touch so no other view get the touch
            }
        });

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position is used directly as the kind; KIND_OTHER keeps only the
                // base hint text.
                activeKind = i;
                String hint = "Write Suggestion here. \n \n";
                switch(activeKind){
                    case KIND_PLACE:
                        hint += "Please give use the name of the place and which country and state it belongs to.";
                        break;
                    case KIND_URL:
                        hint += "Please give use the URL and for which place it is for.";
                        break;
                    case KIND_OTHER:
                        break;
                }
                suggestionMessageView.setHint(hint);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_row_head, Arrays.asList(kindNames));
        adapter.setDropDownViewResource(R.layout.spinner_row_layout);
        spinnerView.setAdapter(adapter);
        // The selection listener is attached before this call, so the initial selection also sets
        // the matching hint.
        spinnerView.setSelection(activeKind);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.VISIBLE);
                // "Guest" is sent when there is no login data; otherwise the logged-in user's uid
                // is used.
                String userid = "Guest";
                if (PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData() != null) {
                    userid = PlacesBeenApp.getInstance().getFirebaseLogin().getAuthData().getUid();
                }

                String message = suggestionMessageView.getText().toString();
                // The overlay is already visible at this point; for an empty message the dialog's
                // button hides it again and nothing is sent.
                if (message.isEmpty()){
                    DialogTools.AddMessageDialog(SuggestionActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressLayout.setVisibility(View.INVISIBLE);
                        }
                    }).show();
                }else{

                    // The send event is logged before the result is known; success or failure is
                    // logged separately when the user dismisses the result dialog.
                    PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Suggestion Send", kindNames[activeKind]);

                    io.reactivex.Observable<Boolean> mySubmitObservable =
                            ApiHelper.getInstance().createSubmitSuggestionObservable(userid, kindNames[activeKind], message);
                    // Subscribing on the IO scheduler keeps the network call off the UI thread,
                    // and observing on the main thread lets the result dialogs and the overlay be
                    // changed there.
                    observerDisposable = mySubmitObservable
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    new io.reactivex.functions.Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean success) throws Exception {
                                            // On success, dismissing the dialog hides the overlay
                                            // and closes the activity; on failure the overlay is
                                            // hidden and the form stays filled so the user can try
                                            // again.
                                            if(success){
                                                DialogTools.MessageReceivedDialog(SuggestionActivity.this, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Suggestion Success", kindNames[activeKind]);
                                                        progressLayout.setVisibility(View.INVISIBLE);
                                                        finish();
                                                    }
                                                }).show();
                                            } else {
                                                DialogTools.MessageFailedDialog(SuggestionActivity.this, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Suggestion Failed", kindNames[activeKind]);
                                                        progressLayout.setVisibility(View.INVISIBLE);
                                                    }
                                                }).show();
                                            }
                                        }
                                    }
                            );
                }
            }
        });


        //if dialog submit dismiss activity
        //if dialog cancel go back to activity
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disposing stops a late result from showing dialogs for an activity that is already
        // destroyed.
        if (observerDisposable != null && !observerDisposable.isDisposed()){
            observerDisposable.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        // The home item is the up arrow enabled on the action bar in onCreate; it simply closes
        // this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
