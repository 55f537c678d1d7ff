/*
 * Shows one review in one of two modes, chosen by which static field the caller set before
 * starting the screen. With `pendent` set, the screen is editable: star grades for the order and
 * the delivery, plus optional comments typed into a shared overlay. With `complete` set, it shows
 * the saved scores, comments and replies read-only, and the confirm button becomes a delete
 * action. `configureView` binds the views and then calls `setup` to fill them; `confirmPressed`
 * sends or deletes through `ReviewServices` and sets `RESULT_OK` before closing. `finish` clears
 * both static fields so the next launch starts from whatever the caller sets next.
 */
package br.dorsavan.dorsavan.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewComplete;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.API.services.ReviewServices;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class ReviewDetailActivity extends DorsaVanActivity {

    /**
     * Handoff from the launching screen: one of these must be non-null before the activity starts.
     * `setup` and `confirmPressed` test `pendent` first, so if both are set the editable mode
     * wins.
     */
    public static ReviewPendent pendent;
    public static ReviewComplete complete;

    private TextView listing;
    private CustomButtonView dateRef;
    private TextView review;
    private TextView shippingReview;
    private LinearLayout starLayout;
    private LinearLayout starShippingLayout;
    private AnimatedClickView reviewButton;
    private AnimatedClickView shippingReviewButton;
    private TextView reviewTitle;
    private TextView shippingReviewTitle;
    private View shippingLayout;
    private CustomButtonView confirmButton;

    private View obsView;
    private EditText obsEdit;

    private View replyLayout;
    private TextView reply;
    private TextView shippingReply;
    private View shippingReplyLayout;

    /**
     * Zero means no star has been chosen yet; `confirmPressed` refuses to send while either grade
     * is still zero.
     */
    private int grade = 0;
    private int shippingGrade = 0;

    /**
     * Stays null until a comment is confirmed in the overlay, and becomes "" when an empty comment
     * is confirmed; `openObs` shows null as an empty field.
     */
    private String reviewString;
    private String reviewShippingString;
    /**
     * Records which comment the shared overlay is editing, so `confirmObs` writes the text back to
     * the right field and label.
     */
    private boolean obsShipping;

    public void finish() {

        pendent = null;
        complete = null;

        super.finish();

    }

    @Override
    public int getContentView() {

        return R.layout.activity_review_detail;

    }

    @Override
    public void configureView(Bundle savedInstanceState) {

        listing = findViewById(R.id.listing);
        dateRef = findViewById(R.id.date_ref);
        dateRef.setTypeface(RobinApplication.normal);
        dateRef.setPadding(0);
        review = findViewById(R.id.review);
        shippingReview = findViewById(R.id.shipping_review);
        starLayout = findViewById(R.id.star_layout);
        starShippingLayout = findViewById(R.id.star_shipping_layout);
        reviewButton = findViewById(R.id.review_button);
        shippingReviewButton = findViewById(R.id.shipping_review_button);
        reviewTitle = findViewById(R.id.review_title);
        shippingReviewTitle = findViewById(R.id.shipping_review_title);
        shippingLayout = findViewById(R.id.shipping_layout);
        confirmButton = findViewById(R.id.confirm_button);

        obsView = findViewById(R.id.obs_view);
        obsEdit = findViewById(R.id.obs_edit);

        replyLayout = findViewById(R.id.reply_layout);
        reply = findViewById(R.id.reply);
        shippingReply = findViewById(R.id.shipping_reply);
        shippingReplyLayout = findViewById(R.id.shipping_reply_layout);

        setup();

    }

    /**
     * Fills the views from whichever review was handed over; it runs once, from `configureView`.
     */
    private void setup() {

        if (pendent != null) {

            listing.setText(pendent.listing);
            dateRef.setText(String.format("%s | #%s", DateUtils.stringFromDate(pendent.createdAt), pendent.reference));

            // Grades start unselected and all ten stars start grey, so the user must pick both
            // ratings before sending.
            grade = 0;
            shippingGrade = 0;

            fill(starLayout, 0);
            fill(starShippingLayout, 0);

            replyLayout.setVisibility(View.GONE);
            shippingReplyLayout.setVisibility(View.GONE);

        } else {

            listing.setText(complete.listing);
            dateRef.setText(String.format("%s | #%s", DateUtils.stringFromDate(complete.createdAt), complete.reference));

            // Order
            TextView orderTitle = findViewById(R.id.order_title);
            orderTitle.setText("Classificação do pedido");

            findViewById(R.id.order_explain).setVisibility(View.GONE);

            fill(starLayout, complete.score);
            reviewButton.setDisabled(true);

            reviewTitle.setText("Comentário sobre o pedido");

            // The comment row is hidden only when both the comment and the reply are empty; if
            // only a reply exists, the title stays with an empty text so the reply still has
            // context.
            if ((complete.review != null) && (complete.review.length() > 0))
                review.setText(complete.review);
            else {
                review.setText("");

                if ((complete.reply == null) || (complete.reply.length() == 0)) {
                    reviewTitle.setVisibility(View.GONE);
                    reviewButton.setVisibility(View.GONE);
                }
            }

            if ((complete.reply != null) && (complete.reply.length() > 0))
                reply.setText(complete.reply);
            else
                replyLayout.setVisibility(View.GONE);

            // Shipping
            TextView shippingTitle = findViewById(R.id.shipping_title);
            shippingTitle.setText("Classificação da entrega");

            findViewById(R.id.shipping_explain).setVisibility(View.GONE);

            // A shipping score of -1 means there is no delivery rating, so the whole delivery
            // section is hidden instead of showing zero stars.
            if (complete.shipping != -1) {

                fill(starShippingLayout, complete.shipping);
                shippingReviewButton.setDisabled(true);

                shippingReviewTitle.setText("Comentário sobre a entrega");

                if ((complete.shippingReview != null) && (complete.shippingReview.length() > 0))
                    shippingReview.setText(complete.shippingReview);
                else {
                    shippingReview.setText("");

                    if ((complete.shippingReply == null) || (complete.shippingReply.length() == 0)) {
                        shippingReviewTitle.setVisibility(View.GONE);
                        shippingReviewButton.setVisibility(View.GONE);
                    }
                }

                if ((complete.shippingReply != null) && (complete.shippingReply.length() > 0))
                    shippingReply.setText(complete.shippingReply);
                else
                    shippingReplyLayout.setVisibility(View.GONE);

            } else {

                shippingLayout.setVisibility(View.GONE);

            }

            // In read-only mode the confirm button is reused for deletion, which `confirmPressed`
            // handles in its else branch.
            confirmButton.setBackgroundResource(R.color.appRed);
            confirmButton.setText("Apagar avaliação");

        }


    }

    @Override
    public void onBackPressed() {

        // Back first closes an open comment overlay and only leaves the screen when no overlay is
        // showing.
        if (obsView.getVisibility() == View.VISIBLE) {

            closeObs(null);
            return;

        }

        super.onBackPressed();

    }

    public void closePressed(View view) {

        onBackPressed();

    }

    public void starPressed(View view) {

        // Star taps are ignored for completed reviews, so the saved score cannot be changed.
        if (complete != null)
            return;

        // The star's tag holds its position as a string; for example, tag "3" sets grade 3 and
        // colors the first three stars yellow.
        grade = Integer.valueOf((String) view.getTag());
        fill(starLayout, grade);

    }

    public void shippingPressed(View view) {

        if (complete != null)
            return;

        shippingGrade = Integer.valueOf((String) view.getTag());
        fill(starShippingLayout, shippingGrade);

    }

    /**
     * Colors the first `stars` children of `layout` yellow and the rest up to index 4 dark, so
     * `layout` must hold five ImageView children and `stars` must be 0 to 5. For example, `stars`
     * = 2 colors children 0–1 yellow and 2–4 dark.
     */
    private void fill(LinearLayout layout, int stars) {

        int color = ContextCompat.getColor(this, R.color.yellow);
        for (int i = 0; i < stars; i++) {
            ImageView starView = (ImageView) layout.getChildAt(i);
            starView.setColorFilter(color);
        }

        color = ContextCompat.getColor(this, R.color.backgroundDark);
        for (int i = stars; i < 5; i++) {
            ImageView starView = (ImageView) layout.getChildAt(i);
            starView.setColorFilter(color);
        }

    }

    public void confirmPressed(View view) {

        // Editable mode: both grades are checked in order, order first and then delivery, and only
        // then is the review sent.
        if (pendent != null) {

            if (grade == 0) {

                DialogBuilder.dialogWithMessage(this, "Escolha de 1 a 5 estrelhas para classificar");
                return;

            }

            if (shippingGrade == 0) {

                DialogBuilder.dialogWithMessage(this, "Escolha de 1 a 5 estrelhas para classificar a entrega");
                return;

            }

            showIndicator();

            // The comment strings are passed as they are, so either may be null when the user
            // never opened the overlay for it.
            ReviewServices.sendReview(this, pendent, reviewString, grade, reviewShippingString, shippingGrade, new SimpleCallback() {

                @Override
                public void onSuccess() {

                    dismissIndicator();
                    setResult(RESULT_OK);
                    // The screen closes only once the success dialog is dismissed.
                    // `super.onBackPressed` skips this class's overlay check and leaves directly.
                    DialogBuilder.dialogWithMessage(ReviewDetailActivity.this, "Avaliação enviada com sucesso").setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            ReviewDetailActivity.super.onBackPressed();

                        }
                    });

                }

                @Override
                public void onFailure(ApiError error) {

                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(ReviewDetailActivity.this, error.getMessage());

                }

            });

        } else {

            // Read-only mode: deletion runs only after the user confirms with "Sim"; "Não" just
            // dismisses the dialog.
            DialogBuilder.dialogWithMessage(this, "Deseja mesmo apagar esta avaliação? Esta ação não pode ser desfeita.", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showIndicator();
                    ReviewServices.deleteReview(ReviewDetailActivity.this, complete.deleteIdentifier, new SimpleCallback() {
                        @Override
                        public void onSuccess() {

                            dismissIndicator();
                            setResult(RESULT_OK);
                            // Unlike sending, a successful delete closes at once, with `RESULT_OK`
                            // telling the list to reload completed reviews.
                            ReviewDetailActivity.super.onBackPressed();

                        }

                        @Override
                        public void onFailure(ApiError error) {

                            dismissIndicator();
                            DialogBuilder.dialogWithMessage(ReviewDetailActivity.this, error.getMessage());

                        }
                    });

                }
            }, "Não", null);

        }

    }

    public void reviewPressed(View view) {

        if (complete != null)
            return;

        obsShipping = false;
        openObs(reviewString);

    }

    public void shippingReviewPressed(View view) {

        if (complete != null)
            return;

        obsShipping = true;
        openObs(reviewShippingString);

    }

    /**
     * Opens the order behind this review through `OrderDetailActivity`'s static fields.
     * `showReviewDialog` is turned off for that screen.
     */
    public void refPressed(View view) {

        if (pendent != null)
            OrderDetailActivity.orderUuid = pendent.orderUUID;
        else
            OrderDetailActivity.orderUuid = complete.orderUUID;

        OrderDetailActivity.showReviewDialog = false;
        callNewActivity(OrderDetailActivity.class, null);

    }

    /**
     * A non-empty text is stored and shown in dark text. An empty text clears the stored comment
     * and brings back the light "Comentário opcional" placeholder.
     */
    public void confirmObs(View view) {

        if (obsEdit.getText().toString().length() > 0) {

            if (obsShipping) {

                reviewShippingString = obsEdit.getText().toString();
                shippingReview.setText(reviewShippingString);
                shippingReview.setTextColor(ContextCompat.getColor(this, R.color.textDark));

            } else {

                reviewString = obsEdit.getText().toString();
                review.setText(reviewString);
                review.setTextColor(ContextCompat.getColor(this, R.color.textDark));

            }

        } else {

            if (obsShipping) {

                reviewShippingString = "";
                shippingReview.setText("Comentário opcional");
                shippingReview.setTextColor(ContextCompat.getColor(this, R.color.textLight));

            } else {

                reviewString = "";
                review.setText("Comentário opcional");
                review.setTextColor(ContextCompat.getColor(this, R.color.textLight));

            }

        }

        // Closing happens on both paths, so confirming always dismisses the overlay.
        closeObs(null);

    }

    /**
     * Shows the overlay prefilled with the current comment and fades it in. The edit field is
     * focused only when the fade-in ends, through `Utils.beginEdit`.
     */
    private void openObs(String string) {

        obsView.setVisibility(View.VISIBLE);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Utils.beginEdit(obsEdit);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (string != null)
            obsEdit.setText(string);
        else
            obsEdit.setText("");

        obsView.startAnimation(a);

    }

    /**
     * Hides the keyboard, then starts the fade-out and sets the overlay to GONE at once; the
     * parameter is unused, so callers pass null.
     */
    public void closeObs(View view) {

        Utils.closeKeyboard(this);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        obsView.startAnimation(a);
        obsView.setVisibility(View.GONE);

    }

}
