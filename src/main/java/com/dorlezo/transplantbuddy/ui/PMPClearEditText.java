/*
 * Wraps a PMPEditText in a ConstraintLayout with a clear button, an edit icon and an underline,
 * arranged as in PMPClearAutoComplete. The inner field's focus changes toggle those decorations
 * and the background, hide the keyboard on focus loss, and then reach any caller listener stored
 * here. Focus given to the layout itself passes on to the inner field, and clearing focus clears
 * both. Child view state is kept inside this view's saved state so that repeated instances do not
 * clash over shared child ids.
 */
package com.dorlezo.transplantbuddy.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.ChildrenSaveState;

public class PMPClearEditText extends ConstraintLayout implements CustomEditText {
    PMPEditText editText;
    ImageButton btnClear;
    ImageView ivEdit;
    View vUnderline;
    View rootView;
    Context context;

    /**
     * Return edit text object
     */
    public PMPEditText getEditText() {
        return editText;
    }

    /**
     * Caller's focus listener. init puts a no-op here, and setOnFocusChangeListener replaces it.
     */
    OnFocusChangeListener focusChangeListener;

    public PMPClearEditText(Context context) {
        super(context);
        init(context, null);
    }

    public PMPClearEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Children save into a SparseArray inside ChildrenSaveState. With dispatchFreezeSelfOnly
     * below, their ids never reach the window-wide container, where instances sharing this
     * layout's ids would overwrite one another.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ChildrenSaveState childrenSaveState = new ChildrenSaveState(superState);
        childrenSaveState.setChildrenStates(new SparseArray<Parcelable>());
        // save state of children
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).saveHierarchyState(childrenSaveState.getChildrenStates());
        return childrenSaveState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of any other type is passed to the parent class unchanged, and the children are
        // left as they are.
        if (!(state instanceof ChildrenSaveState)) {
            super.onRestoreInstanceState(state);
        } else {
            ChildrenSaveState childrenSaveState = (ChildrenSaveState) state;
            super.onRestoreInstanceState(childrenSaveState.getSuperState());
            // restore state of children
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).restoreHierarchyState(childrenSaveState.getChildrenStates());
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Stop parent id state from being saved
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        //Stop parent id state from being restored
        dispatchThawSelfOnly(container);
    }

    private void init(final Context context, @Nullable AttributeSet attrs) {
        this.context = context;
        // inflate with this as the parent returns this layout, so rootView and this are the same
        // view.
        rootView = inflate(context, R.layout.pmp_clear_edittext, this);
        editText = rootView.findViewById(R.id.editText);
        btnClear = rootView.findViewById(R.id.bntClear);
        ivEdit = rootView.findViewById(R.id.ivEdit);
        vUnderline = rootView.findViewById(R.id.vUnderline);

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike PMPClearAutoComplete, no listener is notified after clearing.
                editText.setText("");
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ivEdit.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                // The clear button shows only when the field is focused and holds text; the
                // watcher below updates it while typing.
                btnClear.setVisibility(hasFocus && !TextUtils.isEmpty(editText.getText()) ? View.VISIBLE : View.GONE);
                vUnderline.setVisibility(hasFocus ? View.GONE : View.VISIBLE);

                //Change background if in focus and not in focus
                rootView.setBackground(hasFocus ? ContextCompat.getDrawable(context, R.drawable.text_field) : null);

                //if losing focus, close keyboard
                if (!hasFocus) {
                    hideKeyboard(view);
                }

                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(view, hasFocus);
                }

            }
        });
        // Set input type and hint
        if (attrs != null) {
            // Only XML-built instances read these attributes. The third entry is the app's own
            // imeOptions attribute, not the platform one.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType, R.attr.imeOptions});
            editText.setHint(a.getText(0));
            editText.setInputType(a.getInt(1, 1));
            // Defaults to 6, EditorInfo.IME_ACTION_DONE, so the keyboard offers Done and the
            // action listener below clears focus.
            editText.setImeOptions(a.getInt(2, 6));
            // Set after the input type because setInputType can switch password types to a
            // monospace face.
            editText.setTypeface(Typeface.SANS_SERIF);
            a.recycle();

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (editText.hasFocus()) {
                        btnClear.setVisibility(editText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE){
                        // Clears the whole widget, which through the clearFocus override also
                        // clears the inner field and so hides the keyboard.
                        PMPClearEditText.this.clearFocus();
                    }
                    return false;
                }
            });

        }

        // Because setOnFocusChangeListener is overridden, this stores a no-op as the caller
        // listener instead of registering on the layout. The forwarding call in the focus callback
        // does nothing until a caller sets its own listener.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setSelection(int start) {
        editText.setSelection(start);
    }

    /**
     * Stores the listener instead of registering it, so it hears only the inner field's focus
     * changes.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void setKeyListener(KeyListener keyListener) {
        editText.setKeyListener(keyListener);
    }

    /**
     * Uses the given view's window token, so any view attached to the same window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setError(CharSequence s) {
        editText.setError(s);
    }

    /**
     * When the layout itself gains focus, for example through keyboard navigation, focus moves on
     * to the inner field with the same direction and rectangle.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus) {
            editText.requestFocus(direction, previouslyFocusedRect);
        }

    }

    /**
     * Clears the layout's own focus and then the inner field's.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        editText.clearFocus();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }
}
