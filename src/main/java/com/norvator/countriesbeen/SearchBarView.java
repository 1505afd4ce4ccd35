package com.norvator.countriesbeen;

import android.content.Context;
import android.os.IBinder;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Search field of the map's toolbar (action view of action_search). Typing filters the adapter set
 * with setAdapter; the picked entry comes back through the item click listener.
 */
public class SearchBarView extends AppCompatAutoCompleteTextView {

    public SearchBarView(Context context) {
        super(context);
        setHint(R.string.search_hint);
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setEms(10);
        // The list spans the screen width.
        setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Token of the window the field sits in, for hiding the soft keyboard.
     */
    public IBinder getSearchWindowToken() {
        return getWindowToken();
    }
}
