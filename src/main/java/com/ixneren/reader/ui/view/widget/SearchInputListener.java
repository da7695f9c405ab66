package com.ixneren.reader.ui.view.widget;

/**
 * Typing and submitting in an editable SearchInputView.
 */
public interface SearchInputListener {
    void onTextChanged(String input);

    void onTextSubmitted(String input);
}
