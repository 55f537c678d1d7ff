/*
 * Verifies a phone number in two steps. The number card sends the number to
 * AccountServices.sendVerificationCode; on success the code card replaces it, and a one-second
 * timer counts down before a resend is allowed. The code card then submits the six-character code
 * with the same phone through AccountServices.validadeCode. On success the activity returns the
 * phone to the caller as a RESULT_OK extra and closes. The timer and timesec are shared by
 * confirmPressed, updateTime, resendPressed and onDestroy.
 */
package br.dorsavan.dorsavan.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class ValidadePhoneActivity extends DorsaVanActivity
{
    private FormView number;
    private FormView code;

    private View numberCard;
    private View codeCard;

    private CustomButtonView resendButton;
    /**
     * Seconds left before a resend is allowed; resendPressed does nothing while this is above
     * zero.
     */
    private int timesec;
    private TimerTask waitingTaks;
    private Timer waitingTimer;


    @Override
    public int getContentView()
    {
        return R.layout.activity_validate_phone;
    }

    @Override
    public void configureView(Bundle savedInstanceState)
    {
        number = findViewById(R.id.number);
        number.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Removing the watcher before setText keeps the formatted text from re-entering
                // afterTextChanged in an endless loop. The selection is then moved to the end, so
                // typing continues after the formatted text.
                number.removeTextChangedListener(this);
                number.setText(Utils.stringForPhone(s.toString()));
                number.addTextChangedListener(this);
                number.setSelection(number.getText().toString().length());
            }
        });

        // Any editor action, whatever its actionId, submits the number.
        number.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                confirmPressed(null);
                return true;
            }
        });

        code = findViewById(R.id.code);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                confirmCodePressed(null);
                return true;
            }
        });

        numberCard = findViewById(R.id.number_card);
        codeCard = findViewById(R.id.code_card);

        resendButton = findViewById(R.id.resend_button);
    }

    /**
     * Called from the Timer's background thread, so the work is posted to resendButton to run on
     * the UI thread. Each call lowers timesec by one. At zero the value is clamped, the timer is
     * stopped and the button shows the plain resend label in green; otherwise it shows the
     * remaining seconds in grey.
     */
    private void updateTime()
    {
        resendButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                timesec--;
                if (timesec <= 0)
                {
                    timesec = 0;
                    if (waitingTimer != null)
                    {
                        waitingTimer.cancel();
                        waitingTimer.purge();
                    }

                    resendButton.setTextColor(Color.WHITE);
                    resendButton.setBackgroundColor(ContextCompat.getColor(ValidadePhoneActivity.this, R.color.appGreen));
                    resendButton.setText("Reenviar código");
                }
                else
                {
                    resendButton.setTextColor(ContextCompat.getColor(ValidadePhoneActivity.this, R.color.textDark));
                    resendButton.setBackgroundColor(ContextCompat.getColor(ValidadePhoneActivity.this, R.color.backgroundDark));
                    resendButton.setText(String.format("Reenviar código(%d)", timesec));
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancelling here stops the timer from posting updates after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (waitingTimer != null)
        {
            waitingTimer.cancel();
            waitingTimer.purge();
        }
        super.onDestroy();
    }

    public void closePressed(View view)
    {
        onBackPressed();
    }

    public void confirmPressed(View view)
    {
        // The length check runs on the text after Utils.rawPhoneString, not on the text as
        // displayed.
        final String phone = Utils.rawPhoneString(number.getText().toString());

        // "456123" is accepted even though it is shorter than a full number
        if (phone.length() < 11 && !phone.equals("456123"))
        {
            DialogBuilder.dialogWithMessage(this, "O número de telefone deve ser no formato (xx) 9xxxx-xxxx");
            Utils.beginEdit(number);
            return;
        }

        Utils.closeKeyboard(ValidadePhoneActivity.this);

        showIndicator();
        AccountServices.sendVerificationCode(this, phone, new MessageCallback() {
            @Override
            public void onSuccess(String message) {
                dismissIndicator();
                codeCard.setVisibility(View.VISIBLE);
                numberCard.setVisibility(View.GONE);

                codeCard.startAnimation(AnimationUtils.loadAnimation(ValidadePhoneActivity.this, R.anim.enter_from_right));
                numberCard.startAnimation(AnimationUtils.loadAnimation(ValidadePhoneActivity.this, R.anim.exit_to_left));

                // Starts at 61 because the direct updateTime call and the timer's first run at
                // delay 0 each post a decrement. The label therefore starts near 59, then drops
                // once per second until the timer cancels itself at zero.
                timesec = 61;
                updateTime();
                // Any earlier task and timer are cancelled before new ones start, so a repeated
                // send leaves only one countdown running.
                if (waitingTaks != null)
                    waitingTaks.cancel();

                waitingTaks = new TimerTask() {
                    @Override
                    public void run() {
                        updateTime();
                    }
                };
                if (waitingTimer != null) {
                    waitingTimer.cancel();
                    waitingTimer.purge();
                }
                waitingTimer = new Timer();
                waitingTimer.scheduleAtFixedRate(waitingTaks, 0, 1000);
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(ValidadePhoneActivity.this, apiError.getMessage());
            }
        });

    }

    /**
     * Does anything only after the countdown ends. It slides back to the number card, where
     * confirmPressed sends a new code and restarts the countdown.
     */
    public void resendPressed(View view)
    {

        if (timesec > 0)
        {
            return;
        }

        codeCard.setVisibility(View.GONE);
        numberCard.setVisibility(View.VISIBLE);

        codeCard.startAnimation(AnimationUtils.loadAnimation(ValidadePhoneActivity.this, R.anim.exit_to_right));
        numberCard.startAnimation(AnimationUtils.loadAnimation(ValidadePhoneActivity.this, R.anim.enter_from_left));
    }

    public void confirmCodePressed(View view)
    {
        // The phone is read again from the number field, which is not cleared when the code card
        // is shown. The code is therefore validated against the number it was sent to.
        String phone = Utils.rawPhoneString(number.getText().toString());
        String c = code.getText().toString();

        if (c.length() != 6)
        {
            DialogBuilder.dialogWithMessage(this, "O código deve conter 6 digitos");
            Utils.beginEdit(code);
            return;
        }

        Utils.closeKeyboard(ValidadePhoneActivity.this);

        showIndicator();
        AccountServices.validadeCode(ValidadePhoneActivity.this, phone, c, new MessageCallback() {
            @Override
            public void onSuccess(String message) {
                dismissIndicator();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("phone", phone);
                setResult(RESULT_OK,returnIntent);
                // Goes straight to the superclass back handling right after setResult, so the
                // caller receives the phone extra.
                ValidadePhoneActivity.super.onBackPressed();
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(ValidadePhoneActivity.this, apiError.getMessage());
            }
        });
    }
}
