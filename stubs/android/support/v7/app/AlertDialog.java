// Stand-in for android.support.v7.app.AlertDialog and its Builder: a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    private AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            dialog = new AlertDialog(context, theme);
        }

        public Builder a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            return a(cancelable);
        }

        public Builder a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        // setSingleChoiceItems: a single-choice list; a click reports its position.
        public Builder a(ListAdapter adapter, int checkedItem, final DialogInterface.OnClickListener listener) {
            // The list is set as the dialog's custom view rather than the library's built-in
            // choice list.
            ListView list = new ListView(dialog.getContext());
            list.setAdapter(adapter);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checkedItem >= 0) {
                list.setItemChecked(checkedItem, true);
            }
            list.setOnItemClickListener((parent, view, position, id) -> listener.onClick(dialog, position));
            dialog.setView(list);
            return this;
        }

        /**
         * Always returns the one dialog made in the constructor, so repeated calls give the same
         * instance. The library's Builder makes a new dialog on each create().
         */
        public AlertDialog b() {
            return dialog;
        }
    }
}
