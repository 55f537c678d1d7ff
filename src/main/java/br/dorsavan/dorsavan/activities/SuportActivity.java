/*
 * Builds a support screen from stacked menu panels and three input dialogs. configureView inflates
 * the listing, order-number and suggestion dialogs once and keeps their form fields in fields.
 * Each *Pressed handler then only resets those fields and shows its dialog, and each confirm
 * method validates, dismisses and hands the text to sendEmail. Forward navigation happens in
 * falePressed and openMenu, and onBackPressed unwinds it one level at a time, using openMenu to
 * remember which detail panel is showing. When the static order has a reference, the screen opens
 * directly on the order panel and fills order numbers without asking.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.services.SupportServices;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.MenuItemView;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class SuportActivity extends DorsaVanActivity {

    /**
     * Static, so it outlives any single instance; configureView, onBackPressed, menuOrder and
     * noResponse all read it.
     */
    public static Order order;

    /**
     * Detail panel currently slid in over menu1, or null when menu1 or menu0 is the visible level;
     * onBackPressed uses it to decide which transition to reverse.
     */
    private View openMenu;
    private View menu0;
    private View menu1;
    private View menu2;
    private View menu3;
    private View menu4;
    private FormView responsavel;
    private FormView name;
    private FormView phone;
    private FormView cidade;
    private FormView indiqueName;

    private Dialog anuncieDialog;
    private Dialog indiqueDialog;
    private Dialog orderDialog;
    private FormView orderForm;
    /**
     * Subject chosen by menuOrder and reused by confirmOrderDialog, because the order-number
     * dialog is shown between those two calls.
     */
    private String orderSubject;

    @Override
    public int getContentView() {
        return R.layout.activity_suport;
    }

    /**
     * Builds all three dialogs up front; the FormView fields must be assigned here before any
     * handler runs, because listingPressed, indiquePressed and menuOrder call setText and show on
     * them directly.
     */
    @Override
    public void configureView(Bundle savedInstanceState) {

        TextView versionTV = (TextView)findViewById(R.id.version);

        String version = Utils.appVersion(this);
        versionTV.setText("Food App v" + version);

        DialogBuilder anuncieBuilder = new DialogBuilder(this);
        View dialogLayout = View.inflate(this, R.layout.dialog_anuncie, null);
        responsavel = (FormView)dialogLayout.findViewById(R.id.form_responsavel);
        name = (FormView)dialogLayout.findViewById(R.id.form_name);
        phone = (FormView)dialogLayout.findViewById(R.id.form_phone);

        // Reformats the input as a phone number; the watcher is detached meanwhile to avoid recursion
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                phone.removeTextChangedListener(this);
                phone.setText(Utils.stringForPhone(editable.toString()));
                phone.addTextChangedListener(this);
                // Puts the cursor after the last character of the reformatted number so typing
                // continues at the end of the replaced text.
                phone.setSelection(phone.getText().toString().length());
            }
        });
        // Any editor action on the last field, such as the keyboard's done key, submits the form;
        // returning true consumes the event.
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                confirmAnuncie();
                return true;
            }
        });

        // The confirm button goes through confirmAnuncie rather than closing, so the dialog only
        // dismisses once every field passes.
        anuncieBuilder.setContent(dialogLayout);
        anuncieBuilder.setConfirmButton("Enviar");
        anuncieBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAnuncie();
            }
        });
        anuncieBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anuncieDialog.dismiss();
            }
        });
        anuncieBuilder.setCancelButton("Cancelar");
        anuncieDialog = anuncieBuilder.create();
        // Focuses the first field each time the dialog appears, because the same dialog object is
        // reused across shows.
        anuncieDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utils.beginEdit(responsavel);
            }
        });

        DialogBuilder orderBuilder = new DialogBuilder(this);
        View orderLayout = View.inflate(this, R.layout.dialog_order_ref, null);
        orderForm = (FormView)orderLayout.findViewById(R.id.order);
        orderForm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                confirmOrderDialog();
                return true;
            }
        });
        orderBuilder.setContent(orderLayout);
        orderBuilder.setConfirmButton("Confirmar");
        orderBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmOrderDialog();
            }
        });
        orderBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderDialog.dismiss();
            }
        });
        orderBuilder.setCancelButton("Cancelar");
        orderDialog = orderBuilder.create();
        orderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utils.beginEdit(orderForm);
            }
        });

        DialogBuilder indiqueBuilder = new DialogBuilder(this);
        View IndiqueLayout = View.inflate(this, R.layout.dialog_indique, null);
        cidade = (FormView)IndiqueLayout.findViewById(R.id.form_cidade);
        indiqueName = (FormView)IndiqueLayout.findViewById(R.id.form_name);
        indiqueName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                confirmIndique();
                return true;
            }
        });
        indiqueBuilder.setContent(IndiqueLayout);
        indiqueBuilder.setConfirmButton("Enviar");
        indiqueBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmIndique();
            }
        });
        indiqueBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indiqueDialog.dismiss();
            }
        });
        indiqueBuilder.setCancelButton("Cancelar");
        indiqueDialog = indiqueBuilder.create();
        // indiquePressed may prefill the city from the default address, so focus goes to the city
        // only while it is still empty; with a saved address the cursor lands straight on the
        // establishment name.
        indiqueDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (cidade.getText().toString().length() == 0) {
                    Utils.beginEdit(cidade);
                } else {
                    Utils.beginEdit(indiqueName);
                }
            }
        });

        menu0 = findViewById(R.id.menu0);
        menu1 = findViewById(R.id.menu1);
        menu2 = findViewById(R.id.menu2);
        menu3 = findViewById(R.id.menu3);
        menu4 = findViewById(R.id.menu4);

        // Without an order reference the no-response option is hidden and the top menu stays. With
        // one, the screen opens on menu2 instead; menu1 stays hidden and openMenu stays null, so
        // onBackPressed relies on the order check to leave.
        if (order == null || order.reference == null) {
            findViewById(R.id.no_response).setVisibility(View.GONE);
        } else {
            menu0.setVisibility(View.GONE);
            menu2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {
        // Resets the shared order so the next instance sees null unless it is assigned again.
        order = null;
        super.finish();
    }

    /**
     * Unwinds one level per press: detail panel back to menu1, menu1 back to menu0, and only from
     * menu0 does the activity close. With an order set it always closes, since that mode starts on
     * menu2 without the menu1 level behind it.
     */
    @Override
    public void onBackPressed() {
        if (menu0.getVisibility() == View.VISIBLE || order != null) {
            super.onBackPressed();
        } else {
            if (openMenu != null) {
                openMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_right));
                openMenu.setVisibility(View.GONE);
                menu1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_left));
                menu1.setVisibility(View.VISIBLE);
                openMenu = null;
            } else {
                menu1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_right));
                menu1.setVisibility(View.GONE);
                menu0.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_left));
                menu0.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Routes the close button through the same one-level back logic rather than finishing
     * outright.
     */
    public void closePressed(View v) {
        onBackPressed();
    }

    public void faqPressed(View v) {
        // Opens the help page in whichever installed app handles web links.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://help.foodapp.example/hc/pt-br"));
        startActivity(i);
    }

    /**
     * Clears the fields before showing, since the dialog and its inputs persist between uses and
     * would otherwise still hold the last submission.
     */
    public void listingPressed(View v) {
        responsavel.setText("");
        name.setText("");
        phone.setText("");
        anuncieDialog.show();
    }

    /**
     * Checks the three fields in on-screen order and reports only the first empty one; on failure
     * the dialog stays open so the user can correct the entry.
     */
    private void confirmAnuncie() {
        if (responsavel.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o nome do responsável");
            return;
        }
        if (name.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o nome do estabelecimento");
            return;
        }
        if (phone.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o telefone para contato com ddd");
            return;
        }

        anuncieDialog.dismiss();
        // The subject is fixed and the body puts each value on its own labelled line.
        sendEmail("Anuncie no Food App",
                  String.format("Nome: %s\nEmpresa: %s\nTelefone: %s",
                          responsavel.getText(),
                          name.getText(),
                          phone.getText()));
    }

    public void indiquePressed(View v) {
        // Prefills the city from the saved default address when there is one; a null address
        // leaves the field blank.
        Address address = PreferenceData.getAddressDefault();
        if (address != null) {
            cidade.setText(address.cidade);
        } else {
            cidade.setText("");
        }

        indiqueName.setText("");
        indiqueDialog.show();
    }

    /**
     * Follows the same validate-then-dismiss pattern as confirmAnuncie, checking the city first
     * and then the establishment name.
     */
    private void confirmIndique() {
        if (cidade.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o nome da cidade");
            return;
        }
        if (indiqueName.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o nome do estabelecimento");
            return;
        }
        indiqueDialog.dismiss();
        sendEmail("Indique um estabelecimento",
                String.format("Cidade: %s\nEmpresa: %s",
                        cidade.getText(),
                        indiqueName.getText()));
    }

    public void termsPressed(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.foodapp.example/termos"));
        startActivity(i);
    }

    /**
     * First navigation step: slides the top menu out to the left and menu1 in from the right;
     * onBackPressed plays the mirror animations.
     */
    public void falePressed(View v) {
        menu0.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
        menu0.setVisibility(View.GONE);
        menu1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right));
        menu1.setVisibility(View.VISIBLE);
    }

    /**
     * The clicked item's tag selects the panel: tag 2 opens menu2, 3 opens menu3, and any other
     * number opens menu4. The tag must parse as an integer. Storing the panel in openMenu lets
     * onBackPressed slide it back out.
     */
    public void openMenu(View v) {
        int menuId = Integer.valueOf(((MenuItemView)v).getTag().toString());
        if (menuId == 2) {
            openMenu = menu2;
        } else if (menuId == 3) {
            openMenu = menu3;
        } else {
            openMenu = menu4;
        }

        menu1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
        menu1.setVisibility(View.GONE);
        openMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right));
        openMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the item's menu text as the subject and sends an empty body.
     */
    public void menuMail(View v) {
        sendEmail(((MenuItemView)v).getMenu(), "");
    }

    public void menu20(View v) {
        DialogBuilder.dialogWithMessage(this,
                "Em caso de atraso do pedido entre em contato com o estabelecimento utilizando o botão de ligar ou o chat no detalhe do pedido.");
    }

    public void menu21(View v) {
        DialogBuilder.dialogWithMessage(this,
                "Em caso de pedido incompleto entre em contato com o estabelecimento utilizando o botão de ligar ou o chat no detalhe do pedido.");
    }

    public void menu22(View v) {
        SpannableString msgSpan = new SpannableString("O cancelamento do pedido precisa ser feito pelo próprio estabelecimento.\n\n" +
                "Entre em contato com o estabelecimento na aba Detalhes do Pedido. Você pode falar com eles pelo botão Ligar ou enviar uma mensagem no botão Chat.\n\n" +
                "O estabelecimento consegue cancelar o seu pedido a qualquer momento, clicando no botão Solicitar Cancelamento, dentro do seu pedido no gestor de pedidos dele.\n\n" +
                "O cancelamento é feito manualmente por nós no próximo dia útil e após cancelado o estorno é automático.");

        // Bold spans use fixed character offsets into the message, so any edit to the text before
        // or inside a bolded range shifts what gets bolded. Each range is end-exclusive; for
        // example, 120 to 138 covers 18 characters.
        msgSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 120, 138, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 176, 181, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 214, 218, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 308, 330, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        DialogBuilder.dialogWithMessage(this, msgSpan);
    }

    /**
     * With an order present, its reference fills the body directly. Otherwise the subject is kept
     * in orderSubject and the user is asked for the number, which confirmOrderDialog later places
     * into the same body format.
     */
    public void menuOrder(View v) {
        orderSubject = ((MenuItemView)v).getMenu();
        if (order != null) {
            sendEmail(orderSubject, String.format("Pedido #%s", order.reference));
        } else {
            orderForm.setText("");
            orderDialog.show();
        }
    }

    /**
     * Sends the static order through SupportServices while showing an indicator. Both outcomes
     * dismiss the indicator before showing either the returned message or the error's message. The
     * button is only visible when order has a reference, as set in configureView.
     */
    public void noResponse(View v) {
        Utils.showIndicator(this);
        SupportServices.SendNoContact(this, order, new MessageCallback() {
            @Override
            public void onSuccess(String msg) {
                Utils.dismissIndicator();
                DialogBuilder.dialogWithMessage(SuportActivity.this, msg);
            }

            @Override
            public void onFailure(ApiError apiError) {
                Utils.dismissIndicator();
                DialogBuilder.dialogWithMessage(SuportActivity.this, apiError.getMessage());
            }
        });
    }

    /**
     * Requires a non-empty number, then sends it with the subject stored earlier by menuOrder.
     */
    private void confirmOrderDialog() {
        if (orderForm.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite o número do pedido");
            return;
        }

        orderDialog.dismiss();

        sendEmail(orderSubject, String.format("Pedido #%s", orderForm.getText().toString()));
    }

    /**
     * Every outgoing message goes to one fixed support address through Utils.sendEmail.
     */
    private void sendEmail(String subject, String message) {
        Utils.sendEmail(this, "contato@foodapp.example", subject, message);
    }

    public void cashbackPendent(View v) {
        // Shows a fixed notice only; no request is made.
        DialogBuilder.dialogWithMessage(this, "Por questões de segurança, o cashback recebido fica pendente no período de 48 horas para análise.");
    }
}
