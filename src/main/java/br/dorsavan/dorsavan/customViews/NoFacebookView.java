/*
 * Shows a panel asking the user to register an email and password so they can keep using the app
 * after Facebook login is turned off, and hands the entered values to a NoFacebookViewListener.
 * configure inflates the layout, styles fixed text with spans at hard-coded character ranges,
 * wires every button to the listener or to local actions, hides the referral field unless inviteOn
 * approves it, and applies the "full" XML attribute. setFull switches between a mode that also
 * asks for a name, with a cancel button and outside-tap dismissal, and a mode with a logout
 * button. show and dismiss fade the panel in and out.
 */
package br.dorsavan.dorsavan.customViews;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;

public class NoFacebookView extends RelativeLayout
{
    private EditText name;
    private EditText email;
    private EditText password;
    private EditText affiliateId;
    private EditText phone;
    private SelectionBoxView termsButton;
    private CustomButtonView logoutButton;
    private View full;

    private Dialog inviteDialog;

    private boolean isFull;

    /**
     * Callbacks are delivered only when this is set; each call site checks for null.
     */
    public NoFacebookViewListener listener;

    /**
     * confirmCredentials gets the raw text of the fields, with the referral field passed as coupon
     * and the terms box's selected state as acceptedTerms.
     */
    public interface  NoFacebookViewListener
    {
        public void confirmCredentials(String name, String email, String password, String coupon, boolean acceptedTerms);
        public void logoutPressed();
        public void phonePressed(View view);
    }

    public NoFacebookView(Context context)
    {
        super(context);
        configure(null);
    }

    public NoFacebookView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configure(attrs);
    }

    public NoFacebookView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public NoFacebookView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs)
    {
        inflate(getContext(), R.layout.view_no_facebook, this);

        TextView title = findViewById(R.id.text1);
        SpannableString titleText = new SpannableString("Em 01/01/2024 o login com\nFacebook no Acme Lunch será\ndesabilitado");

        // Span offsets are character indices into the literal above, so changing that text means
        // recomputing every pair.
        final int date = 3;
        final int dateEnd = 13;

        int facebook = 26;
        int facebookEnd = 34;

        int appName = 38;
        int appNameEnd = 48;

        titleText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), date, dateEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), facebook, facebookEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.facebook)), facebook, facebookEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), appName, appNameEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.appRed)), appName, appNameEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(titleText);

        TextView text2 = findViewById(R.id.text2);
        SpannableString text2String = new SpannableString("Cadastre um email e senha\npara continuar utilizando o\nAcme Lunch");

        int emailStart = 12;
        int emailEnd = 17;

        int senha = 20;
        int senhaEnd = 25;

        appName = 54;
        appNameEnd = 64;

        text2String.setSpan(new CustomTypefaceSpan(RobinApplication.bold), emailStart, emailEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2String.setSpan(new CustomTypefaceSpan(RobinApplication.bold), senha, senhaEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2String.setSpan(new CustomTypefaceSpan(RobinApplication.bold), appName, appNameEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2String.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.appRed)), appName, appNameEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        text2.setText(text2String);

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        affiliateId = findViewById(R.id.affiliate_id);

        phone = findViewById(R.id.phone);
        phone.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    listener.phonePressed(v);
                }
            }
        });

        termsButton = findViewById(R.id.terms_button);

        SpannableString termsText = new SpannableString("Li e concordo com os Termos e Condições");

        // "Li e concordo com os " is 21 characters, so the span covers from 21 to the end of the
        // string at 39.
        int terms = 21;
        int termsEnd = 39;

        termsText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.appBlue)), terms, termsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), terms, termsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsButton.setText(termsText);
        termsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent termsIntent = new Intent(Intent.ACTION_VIEW);
                termsIntent.setData(Uri.parse("https://www.appsite.example/termos"));
                // Opens the terms page with an ACTION_VIEW intent and leaves the terms selection
                // state to the box itself.
                getContext().startActivity(termsIntent);
            }
        });

        full = findViewById(R.id.full);
        View inviteDialogContent = View.inflate(getContext(), R.layout.dialog_invite_signup, null);
        TextView inviteText = inviteDialogContent.findViewById(R.id.text);

        SpannableString info =
                new SpannableString("Use o código de um amigo\n" +
                        "para ganhar um crédito inicial, e seu amigo recebe assim que você fizer seu primeiro pedido");

        // Offset 24 is the end of the first line, "Use o código de um amigo", before the newline.
        info.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.appGreen)), 0, 24, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, 24, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        info.setSpan(new RelativeSizeSpan(1.2f), 0, 24, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        inviteText.setText(info);

        DialogBuilder inviteDialogBuilder = new DialogBuilder(getContext());
        inviteDialogBuilder.setContent(inviteDialogContent);
        inviteDialogBuilder.setConfirmButton("Ok");
        inviteDialog = inviteDialogBuilder.create();

        inviteDialogBuilder.setConfirmButtonClick(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inviteDialog.dismiss();
            }
        });

        findViewById(R.id.info_invite).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                inviteDialog.show();
            }
        });

        findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmPressed();
            }
        });

        logoutButton = findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logoutPressed();
            }
        });

        // Tapping the outer area closes the panel only in full mode.
        findViewById(R.id.master_layout).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isFull)
                {
                    dismiss();
                }
            }
        });

        // Referral field stays hidden unless the server configuration enables invites with
        // positive amounts.
        if (!inviteOn())
        {
            findViewById(R.id.affiliate_layout).setVisibility(GONE);
        }

        // Without XML attributes setFull is never called, so isFull stays false and field
        // visibility comes from the layout file.
        if (attrs != null)
        {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.NoFacebookView, 0, 0);

            try
            {
                setFull(ta.getBoolean(R.styleable.NoFacebookView_full, false));
            }
            finally
            {
                // Recycled in finally so the TypedArray is returned even if reading the attribute
                // throws.
                ta.recycle();
            }
        }
    }

    /**
     * Requires three configuration values: inviteMoney must equal 1 and both amounts must be above
     * 0. Any missing key gives false, and a value that is not a whole number throws
     * NumberFormatException out of configure.
     */
    private boolean inviteOn()
    {
        String inviteIsOnPreference = PreferenceData.getConfiguration("inviteMoney");

        if (inviteIsOnPreference == null)
        {
            return false;
        }

        int inviteIsOn = Integer.valueOf(PreferenceData.getConfiguration("inviteMoney"));

        String inviteMoneyString = PreferenceData.getConfiguration("inviteMoneyQtd");

        if (inviteMoneyString == null)
        {
            return false;
        }

        int inviteMoney = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyQtd"));

        String inviteMoneyFriendString = PreferenceData.getConfiguration("inviteMoneyFriend");

        if (inviteMoneyFriendString == null)
        {
            return false;
        }

        int inviteMoneyFriend = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyFriend"));

        return inviteIsOn == 1 && inviteMoney > 0 && inviteMoneyFriend > 0;
    }

    /**
     * Public so a host can submit the form from outside, for example from a keyboard action, as
     * well as from the confirm button.
     */
    public void confirmPressed()
    {
        if (listener != null)
        {
            listener.confirmCredentials(name.getText().toString(), email.getText().toString(), password.getText().toString(), affiliateId.getText().toString(), termsButton.isSelected());
        }
    }

    private void logoutPressed()
    {
        if (listener != null)
        {
            listener.logoutPressed();
        }
    }

    /**
     * Fields are cleared only when the panel was hidden, so calling show on a visible panel keeps
     * what was typed; the phone field is not cleared.
     */
    public void show()
    {
        if (getVisibility() != VISIBLE)
        {
            name.setText("");
            email.setText("");
            password.setText("");
            affiliateId.setText("");

            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }

    /**
     * Keyboard is closed before hiding, with name used as the view passed to Utils.closeKeyboard.
     */
    public void dismiss()
    {
        if (getVisibility() != GONE)
        {
            Utils.closeKeyboard(getContext(), name, null);

            setVisibility(GONE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        }
    }

    public void editName()
    {
        Utils.beginEdit(name);
    }

    public void editEmail()
    {
        Utils.beginEdit(email);
    }

    public void editPassword()
    {
        Utils.beginEdit(password);
    }

    /**
     * Non-full mode hides the name field and labels the second button as logout; full mode shows
     * the name and the extra area and labels it cancel. In both cases the button still calls
     * listener.logoutPressed.
     */
    public void setFull(boolean full)
    {
        isFull = full;

        if (!full)
        {
            name.setVisibility(GONE);
            logoutButton.setText("Sair");
            this.full.setVisibility(GONE);
        }
        else
        {
            name.setVisibility(VISIBLE);
            logoutButton.setText("Cancelar");
            this.full.setVisibility(VISIBLE);
        }
    }

    /**
     * Phone field is filled only from outside, after phonePressed lets the host collect a number.
     */
    public void setPhone(String phoneNumber)
    {
        phone.setText(phoneNumber);
    }
}
