/*
 * Builds a themed dialog from the h_dialog layout. Callers chain setters on Builder to record a
 * title, a message and button labels with listeners, then call create. create inflates the layout,
 * fills or hides each part according to which values are non-null, and returns the dialog without
 * showing it. A button that has both a label and a listener passes the dialog and its
 * DialogInterface button code to that listener when tapped, then dismisses the dialog. Each create
 * call makes a new dialog from the Builder's current values.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    /**
     * Collects dialog settings in mutable fields, and each setter returns this so calls chain.
     * Nothing is built until create. Fields left unset stay null or false, which create reads as
     * hide this part or not cancelable.
     */
    public static class Builder {
        private View contentView;
        private Context context;
        /**
         * Passed to setCancelable in create. It is false unless set, so by default neither the
         * back key nor a touch outside closes the dialog.
         */
        private boolean isCancelable;
        /**
         * Affects only the message text view and does nothing when message is null.
         */
        private boolean isCentered;
        private String message;
        private DialogInterface.OnClickListener neutralButtonClickListener;
        private String neutralButtonText;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private String positiveButtonText;
        private String title;

        /**
         * create uses this context both for the inflater and as the dialog's context. A Dialog
         * needs the window token that an Activity context supplies.
         */
        public Builder(Activity context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A button dismisses on tap only when it has both a label and a listener. create shows the
         * button when the label is non-null, but attaches a click handler only when the listener
         * is also non-null.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Follows the same rules as setPositiveButton, applied to the third button slot with
         * BUTTON_NEGATIVE.
         */
        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCentered(boolean centered) {
            this.isCentered = centered;
            return this;
        }

        /**
         * The click handlers read the listener fields through Builder.this at tap time. Changing a
         * listener on this Builder after create therefore still changes what buttons of
         * already-created dialogs call.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(this.context, R.style.Dialog);
            // Inflating with a null root drops the layout's own root layout params, so
            // addContentView supplies WRAP_CONTENT for both dimensions.
            View layout = inflater.inflate(R.layout.h_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A null title hides the title view with GONE so it takes no space. An empty string
            // still shows an empty title view.
            if (this.title != null) {
                ((TextView) layout.findViewById(R.id.sb_dialog_title_text)).setText(this.title);
            } else {
                layout.findViewById(R.id.sb_dialog_title_text).setVisibility(View.GONE);
            }
            // Slots map as button1 positive, button2 neutral and button3 negative. A null label
            // removes that slot, so a dialog given only a positive button shows exactly one
            // button.
            if (this.positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.sb_dialog_button1)).setText(this.positiveButtonText);
                if (this.positiveButtonClickListener != null) {
                    layout.findViewById(R.id.sb_dialog_button1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The caller's listener runs before dismiss and receives this dialog
                            // plus the which code of the button.
                            Builder.this.positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            // Dismissal comes after the listener returns, so the listener can
                            // still use the dialog it receives.
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.sb_dialog_button1).setVisibility(View.GONE);
            }
            // The neutral slot uses the same label-then-listener rule and passes BUTTON_NEUTRAL.
            if (this.neutralButtonText != null) {
                ((Button) layout.findViewById(R.id.sb_dialog_button2)).setText(this.neutralButtonText);
                if (this.neutralButtonClickListener != null) {
                    layout.findViewById(R.id.sb_dialog_button2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Builder.this.neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.sb_dialog_button2).setVisibility(View.GONE);
            }
            if (this.negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.sb_dialog_button3)).setText(this.negativeButtonText);
                if (this.negativeButtonClickListener != null) {
                    layout.findViewById(R.id.sb_dialog_button3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Builder.this.negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.sb_dialog_button3).setVisibility(View.GONE);
            }
            // A message takes precedence over contentView, which is placed only when message is
            // null. With both null, the layout's default content is left as it is.
            if (this.message != null) {
                if (this.isCentered) {
                    ((TextView) layout.findViewById(R.id.sb_dialog_view_text)).setGravity(Gravity.CENTER);
                }
                ((TextView) layout.findViewById(R.id.sb_dialog_view_text)).setText(this.message);
            } else if (this.contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.sb_dialog_view_layout)).addView(this.contentView, new ViewGroup.LayoutParams(-2, -2));
            }
            dialog.setCancelable(this.isCancelable);
            return dialog;
        }
    }

    /**
     * Only applies the given theme; Builder.create adds all of the content.
     */
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
