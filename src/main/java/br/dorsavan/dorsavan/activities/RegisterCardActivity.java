/*
 * Registers a payment card. It formats the card number in groups of four and the expiry as MM/YY
 * while the user types, detects the brand from the number and also lets the user pick one from a
 * list. confirmPressed checks the fields in order and sends them to OnlinePaymentMethodServices,
 * closing with RESULT_OK on success. A brand picked by hand (forceBrand) overrides the detected
 * one. If no brand is known at confirm time, the selector opens, and forceConfirm makes the pick
 * resume the confirmation.
 */
package br.dorsavan.dorsavan.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.OnlinePaymentMethodServices;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.utils.CardBrandVerifier;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DocumentMask;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class RegisterCardActivity extends DorsaVanActivity implements ListSelectorView.ListelectorViewListener {
    private FormView number;
    private FormView date;
    private FormView cvv;
    private FormView name;

    private FormView cpf;
    private DocumentMask documentMask;

    private FormView nickname;

    private String brand;
    private ArrayList<String> brandList;
    private CustomButtonView brandButton;

    /**
     * Brand actually sent: forceBrand if chosen, else the detected brand; recomputed by
     * updateBrand.
     */
    private String customBrand;
    private String forceBrand;

    /**
     * Set only when confirmPressed stopped for lack of a brand, so the next selection re-runs the
     * confirmation.
     */
    private boolean forceConfirm;

    private ListSelectorView selectorView;

    @Override
    public int getContentView() {
        return R.layout.activity_register_card;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        number = findViewById(R.id.number_form);
        number.setIcon(R.drawable.card);
        number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The listener is removed while checkCard rewrites the text, so its setText does
                // not trigger afterTextChanged again in a loop.
                number.removeTextChangedListener(this);
                checkCard();
                number.addTextChangedListener(this);
            }
        });

        date = findViewById(R.id.date_form);
        date.setIcon(R.drawable.calendar);
        date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                date.removeTextChangedListener(this);
                // Strips the slash and puts it before the last two digits, keeping at most four
                // digits. Example: "1/225" becomes "1225", then "12/25"; "122" becomes "1/22".
                String val = editable.toString().replace("/", "");
                if (val.length() >= 3) {
                    date.setText(String.format("%s/%s", val.substring(Math.max(0, val.length() - 4), val.length() - 2), val.substring(val.length() - 2)));
                } else {
                    date.setText(val);
                }
                // Rewriting the text moves the cursor, so it is put back at the end.
                date.setSelection(date.getText().length());
                date.addTextChangedListener(this);
            }
        });

        cvv = findViewById(R.id.cvv_form);
        cvv.setIcon(R.drawable.cvv);

        name = findViewById(R.id.name_form);
        name.setIcon(R.drawable.user);

        cpf = findViewById(R.id.cpf_form);
        cpf.setIcon(R.drawable.document);

        documentMask = new DocumentMask(cpf);

        nickname = findViewById(R.id.nickname_form);
        nickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmPressed(null);
                return true;
            }
        });


        brandButton = findViewById(R.id.brand_button);
        selectorView = findViewById(R.id.list_selector_view);
        selectorView.listener = this;

        // List order defines the positions used by getItemName and didSelectItem.
        brandList = new ArrayList<>();
        brandList.add("VISA");
        brandList.add("MASTERCARD");
        brandList.add("DINERS");
        brandList.add("ELO");
        brandList.add("DISCOVER");
        brandList.add("AMEX");
        brandList.add("HIPERCARD");
        brandList.add("AURA");
        brandList.add("JCB");

        Utils.beginEdit(number);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open brand selector before leaving the screen.
        if (selectorView.getVisibility() == View.VISIBLE) {
            selectorView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A detected brand replaces the stored one only when none is stored, or when it is non-null
     * and different, so a number that no longer matches keeps the last known brand. The digits are
     * then regrouped: "4111111111111111" becomes "4111 1111 1111 1111", with a space only after a
     * full group that has more digits after it.
     */
    private void checkCard() {
        String myNumber = number.getText().toString().replace(" ", "");
        String installBrand = CardBrandVerifier.getBrand(myNumber);

        if (brand == null || (installBrand != null && installBrand.compareTo(brand) != 0)) {
            brand = installBrand;
        }

        updateBrand();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < myNumber.length(); i += 4) {
            int length = Math.min(4, myNumber.length() - i);
            if (length <= 0) continue;

            builder.append(myNumber.substring(i, i + length));
            if (length == 4 && i + length < myNumber.length()) {
                builder.append(" ");
            }
        }

        number.setText(builder.toString());
        number.setSelection(builder.toString().length());
    }

    /**
     * A manual pick wins over detection; with neither, the button shows placeholder text.
     */
    private void updateBrand() {
        customBrand = forceBrand;

        if (customBrand == null) {
            customBrand = brand;
        }

        if (customBrand != null) {
            brandButton.setText(customBrand);
        } else {
            brandButton.setText("brandeira");
        }
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    /**
     * Each failed check shows a message, focuses the offending field and stops, so only the first
     * problem is reported.
     */
    public void confirmPressed(View v) {
        forceConfirm = false;
        Utils.closeKeyboard(this);
        if (number.getText().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o número do cartão");
            Utils.beginEdit(number);
            return;
        }

        // Fewer than 5 characters means the "MM/YY" format from the date watcher is not complete.
        if (date.getText().length() < 5) {
            DialogBuilder.dialogWithMessage(this, "Digite a validade  do cartão");
            Utils.beginEdit(date);
            return;
        }

        if (cvv.getText().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o código de segurança do cartão");
            Utils.beginEdit(cvv);
            return;
        }

        if (name.getText().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o nome impresso no cartão");
            Utils.beginEdit(name);
            return;
        }

        if (cpf.getText().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o número do documento do dono do cartão");
            Utils.beginEdit(cpf);
            return;
        }

        if (!documentMask.isValid()) {
            DialogBuilder.dialogWithMessage(this, "Digite um CPF ou CNPJ válido");
            Utils.beginEdit(cpf);
            return;
        }

        if (customBrand == null) {
            // forceConfirm is set after opening the selector; didSelectItem then calls
            // confirmPressed again, which clears it and re-runs all checks.
            brandPressed(number);
            forceConfirm = true;
            return;
        }

        String nick = nickname.getText().toString();
        if (nick.trim().length() == 0) nick = null;

        showIndicator();

        // Month is read from characters 0-1 and a two-digit year from characters 3-4 of "MM/YY".
        int month = Integer.parseInt(date.getText().toString().substring(0, 2));
        int year = Integer.parseInt(date.getText().toString().substring(3, 5));

        OnlinePaymentMethodServices.createOnlinePaymentMethod(
                this,
                number.getText().toString(),
                customBrand,
                month,
                year,
                cvv.getText().toString(),
                name.getText().toString(),
                documentMask.numberString(),
                nick,
                new SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        dismissIndicator();
                        setResult(RESULT_OK);
                        // Calls the base back behaviour directly, skipping this class's selector
                        // check.
                        RegisterCardActivity.super.onBackPressed();
                    }

                    @Override
                    public void onFailure(ApiError apiError) {
                        dismissIndicator();
                        DialogBuilder.dialogWithMessage(RegisterCardActivity.this, apiError.getMessage());
                    }
                }
        );
    }

    public void brandPressed(View v) {
        Utils.closeKeyboard(this);
        selectorView.show("Selecione uma bandeira", brandList);
    }

    @Override
    public void getImage(ImageView image, int pos) {

    }

    @Override
    public String getItemName(int pos) {
        return brandList.get(pos);
    }

    @Override
    public void didSelectItem(int pos) {
        // The pick is stored in forceBrand, so later typing in the number field cannot override
        // it.
        forceBrand = brandList.get(pos);
        updateBrand();

        if (forceConfirm) confirmPressed(number);
    }
}
