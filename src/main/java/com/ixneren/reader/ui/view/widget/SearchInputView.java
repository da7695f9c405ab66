/*
 * A rounded search box made of an icon, a single-line field and a clear button, working in one of
 * two modes fixed at construction. In editable mode, a text watcher shows the clear button for
 * non-empty text and forwards each change to the SearchInputListener, and the keyboard's search
 * action sends the current text as a submit. In read-only mode, the field takes no focus or taps
 * and the whole box opens the search screen. settingText marks edits made by setKeyword so that
 * they are not forwarded as typing.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.search.SearchActivity;
import com.mianfeia.book.R;

import java.util.List;

/**
 * The search box of the title bar. Editable (search screen): typing and the keyboard's search key
 * go to the SearchInputListener. Not editable (main tabs): shows a hint and opens the search
 * screen when tapped.
 */
public class SearchInputView extends LinearLayout {
    private final boolean editable;
    private final EditText editText;
    private final ImageView clearView;
    private SearchInputListener inputListener;
    private boolean settingText;

    public SearchInputView(Context context, boolean editable) {
        super(context);
        this.editable = editable;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.search_input_bg);
        // 8dp unit in pixels: the box is at least 25 units (200dp) wide, and the icons are 2 units
        // (16dp) square.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        setMinimumWidth(pad * 25);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.icon_search_small);
        addView(icon, new LayoutParams(pad * 2, pad * 2));
        editText = new EditText(context);
        editText.setId(R.id.search_input_edit);
        // Transparent, so the box's own background shows through.
        editText.setBackgroundColor(0);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setHintTextColor(getResources().getColor(R.color.search_hint_text));
        editText.setPadding(pad, 0, pad, 0);
        // Gives the keyboard a search key, which the editor action listener below handles.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setHint(R.string.txt_search_hint_default);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clearView = new ImageView(context);
        clearView.setImageResource(R.drawable.icon_search_clear);
        clearView.setVisibility(GONE);
        addView(clearView, new LayoutParams(pad * 2, pad * 2));
        if (editable) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear button follows the text length, including text set from code.
                    clearView.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                    // Only typing reaches the listener; setKeyword raises settingText around its
                    // own edit.
                    if (inputListener != null && !settingText) {
                        inputListener.onTextChanged(s.toString());
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && inputListener != null) {
                        inputListener.onTextSubmitted(getText());
                        // Returning true consumes the search action; other actions, or no
                        // listener, fall through to the default handling.
                        return true;
                    }
                    return false;
                }
            });
            clearView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing runs the watcher, so the listener gets onTextChanged with an empty
                    // string.
                    editText.setText("");
                }
            });
        } else {
            // Without focus or clicks, the field lets taps reach the box, whose listener opens the
            // search screen.
            editText.setFocusable(false);
            editText.setClickable(false);
            editText.setCursorVisible(false);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(SearchActivity.createIntent(getContext()));
                }
            });
        }
    }

    public void setInputListener(SearchInputListener listener) {
        inputListener = listener;
    }

    /**
     * asHint true shows the keyword as the grey hint and leaves the box empty; false puts it in
     * the box (without a text-changed callback) with the cursor at the end.
     */
    public void setKeyword(String keyword, boolean asHint) {
        if (asHint) {
            // A null or empty keyword leaves the current hint unchanged.
            if (!TextUtils.isEmpty(keyword)) editText.setHint(keyword);
        } else {
            // The flag is up only during setText, whose watcher callback runs inside that call;
            // after it, typing is forwarded again.
            settingText = true;
            editText.setText(keyword == null ? "" : keyword);
            // Puts the cursor after the last character.
            editText.setSelection(editText.getText().length());
            settingText = false;
        }
    }

    /**
     * The typed text ("" when empty); a hint is not returned.
     */
    public String getText() {
        return editText.getText().toString();
    }

    public void requestInputFocus(boolean showKeyboard) {
        // A read-only box never takes focus.
        if (!editable) return;
        editText.requestFocus();
        if (showKeyboard) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The hint of a read-only box, e.g. the last searched word. An empty hint falls back to the
     * default text when useDefault is true.
     */
    public void setSearchHint(String hint, boolean useDefault) {
        // With no word and useDefault false, the hint stays as it was; a word is placed into the
        // hint format string.
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(getResources().getString(R.string.txt_search_hint_format, hint));
        } else if (useDefault) {
            editText.setHint(R.string.txt_search_hint_default);
        }
    }

    /**
     * The newest entry of the search history as the hint.
     */
    public void setSearchHint(List<String> history, boolean useDefault) {
        // Only the first entry is used; a null or empty list counts as no word.
        setSearchHint(history == null || history.isEmpty() ? null : history.get(0), useDefault);
    }
}
