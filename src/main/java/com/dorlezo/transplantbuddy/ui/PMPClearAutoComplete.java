/*
 * Wraps a PMPAutoComplete in a ConstraintLayout with a clear button, an edit icon and an
 * underline, and most public methods forward to the inner field. Focus changes of the inner field
 * drive the decorations. While it is focused, the icon and underline hide, the layout gets a
 * text-field background, and the clear button shows only if there is text; on losing focus the
 * keyboard is hidden. A caller's focus listener and clear listener are stored here and called
 * after that internal handling.
 */
package com.dorlezo.transplantbuddy.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.ChildrenSaveState;

public class PMPClearAutoComplete extends ConstraintLayout {

    PMPAutoComplete autoComplete;
    ImageButton btnClear;
    ImageView ivEdit;
    View vUnderline;
    /**
     * Set from inflate with this as the parent, so it refers to this layout itself, and
     * backgrounds set on it apply to the whole widget.
     */
    View rootView;
    Context context;
    private PMPClearAutoCompleteListener clearAutoCompleteListener;

    /**
     * Caller's focus listener, stored by setOnFocusChangeListener and called from the inner
     * field's focus callback. It may be null.
     */
    View.OnFocusChangeListener focusChangeListener;

    public PMPClearAutoComplete(Context context) {
        super(context);
        init(context, null);
    }

    public PMPClearAutoComplete(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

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
        // Any other state type goes straight to the parent class without touching the children.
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

    private static final String KEY_HINT = "hint";
    private static final String KEY_INPUT_TYPE = "inputType";

    /**
     * Called from each constructor; the public methods dereference the inner views set here.
     */
    private void init(final Context context, @Nullable AttributeSet attrs) {
        this.context = context;
        rootView = inflate(context, R.layout.pmp_clear_autocomplete, this);
        autoComplete = rootView.findViewById(R.id.autoComplete);
        btnClear = rootView.findViewById(R.id.bntClear);
        ivEdit = rootView.findViewById(R.id.ivEdit);
        vUnderline = rootView.findViewById(R.id.vUnderline);

        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the text watcher below is attached, clearing the text hides the clear
                // button first; the listener is told afterwards.
                autoComplete.setText("");

                if (clearAutoCompleteListener != null) {
                    clearAutoCompleteListener.onClearClick();
                }

            }
        });

        autoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ivEdit.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                // The clear button appears only when the field is focused and holds text; the text
                // watcher below keeps it in step while typing.
                btnClear.setVisibility(hasFocus && !TextUtils.isEmpty(autoComplete.getText()) ? View.VISIBLE : View.GONE);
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
        //Set input type and hint
        if (attrs != null) {
            // Indexes 0 and 1 in the reads below follow the order of this array.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
            autoComplete.setHint(a.getText(0));
            // Defaults to 1, InputType.TYPE_CLASS_TEXT, when the XML sets no inputType.
            autoComplete.setInputType(a.getInt(1, 1));
            // The TypedArray must be recycled once its values are read.
            a.recycle();
            autoComplete.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (autoComplete.hasFocus()) {
                        btnClear.setVisibility(autoComplete.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            autoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done clears focus, which runs the focus callback above and hides the
                    // keyboard. Returning false leaves the default action handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        autoComplete.clearFocus();
                    }
                    return false;
                }
            });
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        autoComplete.addTextChangedListener(textWatcher);
    }

    public void setText(CharSequence text) {
        autoComplete.setText(text);
    }

    public CharSequence getText() {
        return autoComplete.getText();
    }

    /**
     * Overrides the View method to store the listener instead of registering it on this layout, so
     * callers hear about the inner field's focus, not the layout's.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public ListAdapter getAdapter() {
        return autoComplete.getAdapter();
    }

    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        autoComplete.setAdapter(adapter);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        autoComplete.setOnItemSelectedListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        autoComplete.setOnItemClickListener(listener);
    }

    /**
     * Clears focus on the layout and also on the inner field, which holds the actual focus.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        autoComplete.clearFocus();
    }

    public void setError(CharSequence s) {
        autoComplete.setError(s);
    }

   public void setClearAutoCompleteListener(PMPClearAutoCompleteListener pmpClearAutoCompleteListener){
        this.clearAutoCompleteListener = pmpClearAutoCompleteListener;
   }

    /**
     * Reports the inner field's focus, not whether focus is anywhere inside this layout.
     */
    public boolean hasFocus() {
        return autoComplete.hasFocus();
    }
}
