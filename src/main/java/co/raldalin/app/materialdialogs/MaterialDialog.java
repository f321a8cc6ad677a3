/*
 * The dialog keeps its Builder for its whole life. The constructor copies the title, message, view
 * and button labels onto the platform dialog. The list and button listeners read the builder again
 * on each click, so callbacks and autoDismiss are looked up at click time. The list is built in
 * the constructor; button listeners are attached only in show(), after the platform has created
 * the buttons.
 */
package co.raldalin.app.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Dialog on the platform AlertDialog; the Builder sets title, content, a custom view or a
// single-choice list, and two buttons reported to a Callback.
public class MaterialDialog extends AlertDialog {
    /**
     * Kept so click handlers can read callbacks, items and autoDismiss when a click happens.
     */
    private final Builder builder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        setMessage(builder.content);
        // A custom view wins over items: when both are set, the list is never built.
        if (builder.customView != null) {
            setView(builder.customView);
        } else if (builder.items != null) {
            setView(createList());
        }
        if (builder.positiveText != null) {
            // The label alone makes the platform create the button; a null listener is enough,
            // because show() replaces its click handling.
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
    }

    private ListView createList() {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_list_item_single_choice, builder.items));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // selectedIndex defaults to 0, so without itemsCallbackSingleChoice the first row starts
        // out checked.
        list.setItemChecked(builder.selectedIndex, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (builder.listCallback != null) {
                    // The position indexes the same array the adapter shows, so the text passed on
                    // matches the clicked row.
                    builder.listCallback.onSelection(MaterialDialog.this, view, position, builder.items[position]);
                }
                // Without autoDismiss, a row click only moves the check and notifies the callback;
                // the dialog stays open.
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
        return list;
    }

    // The buttons exist once shown; their clicks go to the callback, and close the dialog
    // only when autoDismiss is on.
    @Override
    public void show() {
        super.show();
        setButtonAction(BUTTON_POSITIVE, true);
        setButtonAction(BUTTON_NEGATIVE, false);
    }

    /**
     * Looks the button up by which (BUTTON_POSITIVE or BUTTON_NEGATIVE) and routes its click to
     * onPositive or onNegative according to the positive flag.
     */
    private void setButtonAction(int which, final boolean positive) {
        getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, a click still dismisses the dialog when autoDismiss is on.
                if (builder.callback != null) {
                    if (positive) {
                        builder.callback.onPositive(MaterialDialog.this);
                    } else {
                        builder.callback.onNegative(MaterialDialog.this);
                    }
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    /**
     * Receives positive and negative button clicks; it is called before any automatic dismiss.
     */
    public interface Callback {
        void onPositive(MaterialDialog dialog);

        void onNegative(MaterialDialog dialog);
    }

    /**
     * Receives the clicked row's index and text from the single-choice list.
     */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        protected Context context;
        protected CharSequence title, content, positiveText, negativeText;
        protected View customView;
        protected CharSequence[] items;
        protected int selectedIndex;
        protected ListCallback listCallback;
        protected Callback callback;
        /**
         * On by default, so button and row clicks close the dialog after their callback runs.
         */
        protected boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder customView(View view) {
            this.customView = view;
            return this;
        }

        public Builder items(CharSequence[] items) {
            this.items = items;
            return this;
        }

        /**
         * Sets both the initially checked row and the selection callback; the items must be set
         * separately.
         */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            this.listCallback = callback;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
