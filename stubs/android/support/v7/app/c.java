package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support-library alert dialog, which reaches this project only under a shrunk
 * name (no registry serves it). Its builder a hands on to the framework's AlertDialog.Builder.
 */
public final class c {
    private c() {
    }

    public static final class a {
        private final AlertDialog.Builder builder;

        public a(final Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public a b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a a(final View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button. */
        public a a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative button. */
        public a b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Makes the dialog cancelable. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Creates the dialog. */
        public Dialog b() {
            return builder.create();
        }
    }
}
