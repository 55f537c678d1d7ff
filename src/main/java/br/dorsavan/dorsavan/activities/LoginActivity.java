/*
 * Signs a user in with email, password and a validated phone number, and offers password recovery
 * and sign-up from the same screen. configureView wires the form fields, styles the sign-up link
 * and builds the recovery dialog once; forgetPasswordPressed later only shows it. loginPressed
 * checks the fields in order. When no phone is held yet, it sets forceLogin and runs phonePressed,
 * whose result goes through setPhone, which calls loginPressed again so the login proceeds without
 * a second tap. A successful login or sign-up closes this screen with RESULT_OK.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class LoginActivity extends DorsaVanActivity {

    private FormView email, password, phone;
    /**
     * Raw phone as returned by validation; it is null until setPhone runs, and login cannot
     * proceed while it is null. The phone field only shows the formatted form.
     */
    private String phoneString;

    private Dialog forgetPasswordDialog;
    private FormView forgetPasswordForm;

    /**
     * True while a login attempt is waiting on phone validation, so setPhone finishes that attempt
     * on its own.
     */
    private boolean forceLogin;

    @Override
    public int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        this.email = findViewById(R.id.email);
        this.password = findViewById(R.id.password);
        // Any editor action on the password field, such as the keyboard's done key, submits the
        // form; returning true consumes the event.
        this.password.setOnEditorActionListener((textView, i, keyEvent) -> {
            LoginActivity.this.loginPressed(null);
            return true;
        });
        this.phone = findViewById(R.id.phone);

        TextView signup = findViewById(R.id.sign_up);
        String signupTitle = "Novo? Crie sua conta aqui";
        SpannableStringBuilder ssb = new SpannableStringBuilder(signupTitle);
        // Offsets 21 to 25 cover the last word, "aqui", of the 25-character title, so only that
        // word becomes blue and bold.
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appBlue)), 21, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 21, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signup.setText(ssb);

        /*      =====================      Forget password dialog      =====================      */
        DialogBuilder builder = new DialogBuilder(this);

        View content = View.inflate(this, R.layout.dialog_forget_password, null);
        builder.setContent(content);
        this.forgetPasswordForm = content.findViewById(R.id.form);

        // Shared by the confirm button and the field's editor action. It only rejects an empty
        // entry. On failure the dialog stays open for a retry; on success it closes before the
        // message appears.
        View.OnClickListener onClick = view -> {
            String text = LoginActivity.this.forgetPasswordForm.getText().toString();
            if (text.length() == 0) {
                DialogBuilder.dialogWithMessage(LoginActivity.this, "Insira seu email");
                Utils.beginEdit(LoginActivity.this.forgetPasswordForm);
                return;
            }
            Utils.closeKeyboard(this);
            showIndicator();
            AccountServices.requestPasswordRecovery(LoginActivity.this, text, new SimpleCallback() {
                @Override
                public void onSuccess() {
                    dismissIndicator();
                    forgetPasswordDialog.dismiss();
                    DialogBuilder.dialogWithMessage(LoginActivity.this, "Verifique seu email para redefinir uma nova senha");
                }

                @Override
                public void onFailure(ApiError error) {
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(LoginActivity.this, error.getMessage());
                }
            });
        };

        this.forgetPasswordForm.setOnEditorActionListener((textView, i, keyEvent) -> {
            onClick.onClick(null);
            return true;
        });

        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(view1 -> forgetPasswordDialog.dismiss());

        builder.setConfirmButton("Enviar");
        builder.setConfirmButtonClick(onClick);

        this.forgetPasswordDialog = builder.create();
        // Each time the dialog opens, the previous entry is cleared and the field is focused.
        this.forgetPasswordDialog.setOnShowListener(dialogInterface -> {
            LoginActivity.this.forgetPasswordForm.setText("");
            Utils.beginEdit(LoginActivity.this.forgetPasswordForm);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears any pending auto-login whenever a launched activity returns.
        this.forceLogin = false;
    }

    private void setPhone(String phone) {
        this.phoneString = phone;
        this.phone.setText(Utils.stringForPhone(phone));
        if (this.forceLogin) {
            loginPressed(null);
        }
    }

    /*      =====================      Actions      =====================      */

    public void closePressed(View view) {
        onBackPressed();
    }

    public void phonePressed(View view) {
        // In debug builds a fixed number is used directly, skipping validation. Otherwise the
        // number comes from ValidadePhoneActivity's "phone" extra, and a non-OK result leaves
        // phoneString unchanged.
        if (Utils.isDebug()) setPhone("32999999999");
        else callNewActivityForResult(ValidadePhoneActivity.class, null, result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                setPhone(data.getStringExtra("phone"));
            }
        });
    }

    public void forgetPasswordPressed(View view) {
        this.forgetPasswordDialog.show();
    }

    public void loginPressed(View view) {
        // Checks run email, then password, then phone, stopping at the first gap with a message
        // and focus on that field.
        if (this.email.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira seu email");
            Utils.beginEdit(this.email);
            return;
        }

        if (this.password.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira sua senha");
            Utils.beginEdit(this.password);
            return;
        }

        if (this.phoneString == null) {
            this.forceLogin = true;
            phonePressed(null);
            return;
        }

        // Reset here so that a later setPhone call, such as picking another number, does not
        // trigger login again.
        this.forceLogin = false;

        showIndicator();

        AccountServices.loginWithEmail(this, this.email.getText().toString(), this.password.getText().toString(), this.phoneString, new LoginCallback() {
            @Override
            public void onSuccess() {
                dismissIndicator();

                setResult(Activity.RESULT_OK);
                // Calls the superclass back handling directly to close this screen, with the OK
                // result set just above.
                LoginActivity.super.onBackPressed();
            }

            @Override
            public void onFailure(ApiError error) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(LoginActivity.this, error.getMessage());
            }
        });
    }

    public void signUpPressed(View view) {
        callNewActivityForResult(SignupActivity.class, null, R.anim.enter_from_bottom, (activityResult) -> {
            // A completed sign-up counts as signed in, so this screen also closes with OK.
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                LoginActivity.super.onBackPressed();
            }
        });
    }
}
