/*
 * Assembles a styled Dialog from the dialog_base layout: the constructor inflates it and finds the
 * content container and two buttons, the setters fill them, and create attaches the view to the
 * dialog. The expected order is construct, add content and buttons, then create and show; buttons
 * can still be wired after create because they are the same view objects. The two static
 * dialogWithMessage helpers follow that sequence for a text message, return null without showing
 * anything when the activity is null or not running, and otherwise return the dialog already
 * shown.
 */
package br.dorsavan.dorsavan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.CustomButtonView;

public class DialogBuilder {

    private Dialog dialog;
    private View dialogView;
    private View masterLayout;
    private RelativeLayout content;
    private boolean cleanBackground;
    /**
     * Public so callers can style or wire the buttons directly instead of through the setters.
     */
    public CustomButtonView confirmButton;
    public CustomButtonView cancelButton;
    private LayoutInflater mInflater;

    public DialogBuilder(Context context) {
        dialog = new Dialog(context);
        // requestFeature has to precede setting the content view, which is why it runs here rather
        // than in create.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent so the views exist and can be configured before create puts
        // them into the dialog.
        dialogView = mInflater.inflate(R.layout.dialog_base, null);
        masterLayout = dialogView.findViewById(R.id.master_layout);
        content = (RelativeLayout) dialogView.findViewById(R.id.content);

        confirmButton = (CustomButtonView) dialogView.findViewById(R.id.confirm_button);
        cancelButton = (CustomButtonView) dialogView.findViewById(R.id.cancel_button);
    }

    public void setConfirmButton(String text) {
        // Making the button visible is part of setting its text; a button whose setter is never
        // called keeps the visibility it has in the layout.
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(text);
    }

    public void setConfirmButtonClick(final View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);

    }

    public void setCancelButton(String text) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(text);
    }

    public void setCancelButtonClick(final View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setContent(View view) {

        // Each added view is forced to full width and its own height; repeated calls add further
        // views to the container instead of replacing earlier ones.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);

        content.addView(view);
    }

    /**
     * Toggles master_layout between a transparent and a white background and records the choice in
     * cleanBackground.
     */
    public void cleanBackground(boolean value) {
        if (value) {
            dialogView.findViewById(R.id.master_layout).setBackgroundResource(
                    android.R.color.transparent);
            cleanBackground = true;
        } else {
            dialogView.findViewById(R.id.master_layout).setBackgroundColor(
                    Color.WHITE);
            cleanBackground = false;

        }
    }

    public Dialog create() {

        dialog.setContentView(dialogView);
        // The window's own background is made transparent so only the layout's background is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    public static Dialog dialogWithMessage(final Activity activity, final CharSequence message) {
        if (activity == null || !Utils.isActivityRunning(activity)) {
            return null;
        }

        // show confirmation dialog
        final DialogBuilder builder = new DialogBuilder(activity);
        View view = View.inflate(activity, R.layout.dialog_sample, null);
        ((TextView) view.findViewById(R.id.text)).setText(message);
        builder.setContent(view);
        builder.setConfirmButton("Ok");
        final Dialog dialog = builder.create();
        // The listener closes over the dialog created just above, so a tap only dismisses it.
        builder.setConfirmButtonClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    public static Dialog dialogWithMessage(final Activity activity, final String message, final String ok, final View.OnClickListener onOk, final String no, final View.OnClickListener onNo) {
        if (activity == null || !Utils.isActivityRunning(activity)) {
            return null;
        }

        // show confirmation dialog
        final DialogBuilder builder = new DialogBuilder(activity);
        View view = View.inflate(activity, R.layout.dialog_sample, null);
        ((TextView) view.findViewById(R.id.text)).setText(message);
        builder.setContent(view);
        final Dialog dialog = builder.create();

        // Shared dismiss action; where a custom handler is given, it runs first and the dialog
        // closes after it.
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        // A null label leaves that button untouched, so with both labels null no button is wired
        // to close the dialog.
        if (ok != null) {
            builder.setConfirmButton(ok);
            if (onOk != null) {
                builder.setConfirmButtonClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onOk.onClick(v);
                        listener.onClick(v);
                    }
                });
            } else {
                builder.setConfirmButtonClick(listener);
            }
        }

        if (no != null) {
            builder.setCancelButton(no);
            if (onNo != null) {
                builder.setCancelButtonClick(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onNo.onClick(v);
                        listener.onClick(v);
                    }
                });
            } else {
                builder.setCancelButtonClick(listener);
            }
        }

        dialog.show();

        return dialog;
    }

}
