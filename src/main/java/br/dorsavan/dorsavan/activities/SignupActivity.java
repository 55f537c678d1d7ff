/*
 * Collects name, email, password and a validated phone number, then creates the account through
 * AccountServices and returns RESULT_OK to the caller. configureView wires up the fields and the
 * terms link, and builds two dialogs: one explains invite credit and the other asks for a friend's
 * referral code. Every submission goes through signupPressed. It may first divert to the referral
 * dialog, and when the phone is missing it opens phone validation and later resumes from setPhone.
 * The two flags askFriendCode and forceLogin decide whether a press takes one of these detours or
 * posts the account.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.SelectionBoxView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class SignupActivity extends DorsaVanActivity {

    private FormView name, email, password, phone;
    private View affiliateLayout;
    private FormView affiliateId;
    private SelectionBoxView termsButton;
    private Dialog inviteDialog, referalDialog;
    private FormView referalForm;
    /**
     * Stays null until a number comes back from validation or the debug shortcut, and
     * signupPressed will not post the account while it is null.
     */
    private String phoneString;
    /**
     * When askFriendCode is false, the next signupPressed shows the referral dialog instead of
     * validating; it becomes true when invites are off or once the dialog has been shown, so the
     * dialog appears at most once. forceLogin is true while phone validation was opened by
     * signupPressed, which makes setPhone resume the submission.
     */
    private boolean forceLogin, askFriendCode;

    @Override
    public int getContentView() {
        return R.layout.activity_signup;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        // Any editor action on this field submits the form the same way the signup button does,
        // whatever its actionId.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                signupPressed(null);
                return true;
            }
        });
        phone = findViewById(R.id.phone);
        affiliateId = findViewById(R.id.affiliate_id);
        affiliateId.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                signupPressed(null);
                return true;
            }
        });
        // An invite code passed by the launching intent prefills the affiliate field, and the
        // field pops up after a 500 ms delay.
        if (getIntent().hasExtra("invite_code")) {
            affiliateId.setText(getIntent().getStringExtra("invite_code"));
            affiliateId.postDelayed(new Runnable() {
                @Override
                public void run() {
                    affiliateId.startAnimation(AnimationUtils.loadAnimation(SignupActivity.this, R.anim.pop_up));
                }
            }, 500);
        }
        affiliateLayout = findViewById(R.id.affiliate_layout);
        termsButton = findViewById(R.id.terms_button);
        SpannableString text = new SpannableString("Li e concordo com os Termos e Condições");
        // Characters 21 to 39 are exactly 'Termos e Condições', so only that part is coloured and
        // bold.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appBlue)), 21, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 21, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsButton.setText(text);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.app.example/termos"));
                startActivity(intent);
            }
        });

        // With invites off, the affiliate field is hidden and askFriendCode starts true, so
        // signupPressed never shows the referral dialog.
        if (!inviteOn()) {
            affiliateLayout.setVisibility(View.GONE);
            askFriendCode = true;
        }

        View inviteDialogLayout = View.inflate(this, R.layout.dialog_invite_signup, null);
        TextView inviteDialogText = inviteDialogLayout.findViewById(R.id.text);
        text = new SpannableString("Use o código de um amigo\npara ganhar um crédito inicial, e seu amigo recebe assim que você fizer seu primeiro pedido");
        // Range 0 to 24 covers the first line up to the newline, which is coloured, bold and
        // enlarged 1.2 times.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 0, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(1.2f), 0, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        inviteDialogText.setText(text);
        DialogBuilder builder = new DialogBuilder(this);
        builder.setContent(inviteDialogLayout);
        builder.setConfirmButton("Ok");
        inviteDialog = builder.create();
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteDialog.dismiss();
            }
        });

        // Confirmar copies the typed code into the affiliate field and resubmits. Cancelar only
        // closes the dialog, and because askFriendCode is already true, the next press goes on to
        // validation.
        builder = new DialogBuilder(this);
        View referalContent = View.inflate(this, R.layout.dialog_sign_up_referral, null);
        referalForm = referalContent.findViewById(R.id.referal_form);
        builder.setContent(referalContent);
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.closeKeyboard(SignupActivity.this);
                referalDialog.dismiss();
            }
        });
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAffiliateDialog();
            }
        });
        referalDialog = builder.create();
    }

    /**
     * Invites count as on only when the flag is 1 and both amounts are positive. Before the
     * configuration has arrived (an invite link on a first launch), they count as off.
     */
    private boolean inviteOn () {
        if (PreferenceData.getConfiguration("inviteMoney") == null) return false;
        // The values are stored as strings and parsed here: flag '1' with amounts '10' and '5'
        // gives true, while an amount of '0' gives false.
        int inviteOn = Integer.valueOf(PreferenceData.getConfiguration("inviteMoney"));
        int inviteUserMoney = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyQtd"));
        int inviteFriendMoney = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyFriend"));
        return (inviteOn == 1 && inviteUserMoney > 0 && inviteFriendMoney > 0);
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    public void phonePressed(View v) {
        // Debug builds skip validation and use a fixed number; setPhone still resumes signup when
        // forceLogin is set.
        if (Utils.isDebug()) {
            setPhone("32999999999");
        } else {
            callNewActivityForResult(ValidadePhoneActivity.class, null, new ActivityResultListener() {
                @Override
                public void onResult(ActivityResult result) {
                    // setPhone runs before forceLogin is cleared, so a validation opened from
                    // signupPressed resumes the submission, while a cancelled one only clears the
                    // flag.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        setPhone(result.getData().getStringExtra("phone"));
                    }
                    forceLogin = false;
                }
            });
        }
    }

    public void invitePressed(View v) {
        inviteDialog.show();
    }

    private void confirmAffiliateDialog() {
        Utils.closeKeyboard(this);
        // The referral text, possibly empty, becomes the affiliate code; askFriendCode is already
        // true, so the resubmission goes on to validation.
        affiliateId.setText(referalForm.getText());
        referalDialog.dismiss();
        signupPressed(null);
    }

    public void signupPressed(View v) {
        // With invites on, the first press only opens the referral dialog, and the user must
        // confirm or press again to continue.
        if (!askFriendCode) {
            askFriendCode = true;
            referalDialog.show();
            return;
        }
        // Checks run in order and stop at the first failure: empty name, empty email, password
        // under 6 characters, missing phone, unticked terms. For example, a 5-character password
        // stops at the third check.
        if (name.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira seu nome");
            Utils.beginEdit(name);
        } else if (email.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira seu email");
            Utils.beginEdit(email);
        } else if (password.getText().toString().length() < 6) {
            DialogBuilder.dialogWithMessage(this, "A senha deve ter pelo menos 6 caracteres");
            Utils.beginEdit(password);
        } else if (phoneString == null) {
            // A missing phone opens validation with forceLogin set, so a returned number re-enters
            // this method and continues from here.
            forceLogin = true;
            phonePressed(null);
        } else if (!termsButton.isSelected()) {
            DialogBuilder.dialogWithMessage(this, "Marque a opção 'Li e concordo com os Termos e Condições' antes de se cadastrar");
        } else {
            forceLogin = false;
            String affiliateCode = affiliateId.getText().toString();
            if (!askFriendCode && affiliateCode.length() == 0) {
                askFriendCode = true;
                referalDialog.show();
                return;
            }
            // The indicator covers the request, and both callbacks dismiss it before showing their
            // result.
            showIndicator();
            AccountServices.createAccount(this, name.getText().toString(), email.getText().toString(), password.getText().toString(), phoneString, affiliateCode, new LoginCallback() {
                @Override
                public void onSuccess() {
                    dismissIndicator();
                    // RESULT_OK tells the caller the account was created, and then the inherited
                    // back handling closes the screen.
                    setResult(Activity.RESULT_OK);
                    SignupActivity.super.onBackPressed();
                }

                @Override
                public void onFailure(ApiError e) {
                    dismissIndicator();
                    // A failure shows the ApiError message and leaves the form filled, so the user
                    // can correct it and retry.
                    DialogBuilder.dialogWithMessage(SignupActivity.this, e.getMessage());
                }
            });
        }
    }

    /**
     * This is how a validation started from signupPressed continues on its own: when forceLogin is
     * set, the number is stored and signupPressed runs again.
     */
    private void setPhone(String number) {
        phoneString = number;
        phone.setText(phoneString);
        if (forceLogin) {
            signupPressed(null);
        }
    }
}
