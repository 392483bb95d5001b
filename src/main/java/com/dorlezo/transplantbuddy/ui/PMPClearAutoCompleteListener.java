/*
 * Callback that PMPClearAutoComplete calls after its clear button empties the text.
 */
package com.dorlezo.transplantbuddy.ui;

public interface PMPClearAutoCompleteListener {
    void onClearClick();
}
