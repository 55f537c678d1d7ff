/*
 * Drives the checkout screen for the shared static Cart. It lists the cart through CartAdapter and
 * shows the price breakdown, and it lets the user apply Robin or special cashback, an order coupon
 * and a listing coupon. configureView builds three reusable dialogs once (cashback amount, coupon
 * code, order confirmation) and then calls updateView. updateView reads every total from Cart and
 * runs again whenever the cart-changed local broadcast arrives; handlers that only change Cart do
 * not call it themselves. Confirmation goes confirmPressed, completeOrder, optionally
 * showDonateDialog, then proceedSend, which posts the order and returns to MainActivity. Location
 * fixes set isFar so confirmPressed can warn about a distant delivery address.
 */
package br.dorsavan.dorsavan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.OrderServices;
import br.dorsavan.dorsavan.API.services.callbacks.OrderCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.adapters.CartAdapter;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.customViews.SendOrderDialog;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.RobinLocationManager;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Informations final user passes before order creations.
 * Cancel, edit card, or confirm order.
 */
public class CartActivity extends DorsaVanActivity implements CartAdapter.CartAdapterListener, RobinLocationManager.RobinLocationManagerListener {

    //private variables
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Registered at the end of configureView for the BROADCAST_CART_CHANGED action and
        // unregistered in onDestroy; every broadcast it receives redraws the whole screen through
        // updateView.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    /**
     * One dialog serves both cashback kinds: didSelectCashbackRobin and didSelectCashbackSpecial
     * refill its title, text and background colour and set cashbackType before showing it.
     */
    private Dialog cashbackDialog;
    private TextView cashbackDialogText;
    private TextView cashbackDialogTitle;
    /**
     * Holds the amount as formatted money text; every reader strips ',', '.' and 'R$' and parses
     * the remaining digits as cents.
     */
    private FormView cashbackDialogAmount;
    /**
     * Taken from the DialogBuilder rather than the inflated layout, so the text watcher and the
     * didSelect methods can switch it between green 'Confirmar' and red 'Cancelar uso'.
     */
    private CustomButtonView cashbackDialogConfirmButton;
    private View cashbackMasterLayout;

    /**
     * Coupon-code dialog; it is dismissed only after the server accepts the code, so a rejected
     * code stays in the field.
     */
    private Dialog cupomDialog;
    private EditText cupomDialogCode;

    /**
     * Confirmation dialog whose texts and row visibility completeOrder refills before each show.
     */
    private Dialog finishOrder;
    private TextView finishCashbackTotal;
    private TextView finishExplain;
    private View finishCashbackRobinLayout;
    private TextView finishCashbackRobin;
    private View finishCashbackSpecialLayout;
    private TextView finishCashbackSpecialListing;
    private TextView finishCashbackSpecial;
    private TextView finishExplainCashback;

    /**
     * 0 selects Robin cashback and 1 special cashback. The text watcher and the Use all and
     * Confirm buttons act on the matching adapter balance and Cart setter; any other value makes
     * them change nothing. The field starts at 0.
     */
    private int cashbackType;
    private View cashbackLayout;
    private View noCashbackLayout;
    private TextView cashbackText;
    private CustomButtonView continueButton;
    private ItemLineView subtotal;
    private ItemLineView shipping;
    private ItemLineView extraTax;
    private ItemLineView cashbackRobin;
    private ItemLineView cashbackSpecial;
    private ItemLineView cupomListing;
    private ItemLineView cupom;
    private ItemLineView total;
    private RecyclerView recycler;
    private CartAdapter adapter;
    /**
     * In-layout overlay shown for the whole sendOrder request; onBackPressed is ignored while it
     * is visible.
     */
    private SendOrderDialog sendOrderDialog;
    private RobinLocationManager locationManager;
    /**
     * Set by checkLocation when the device is farther than Utils.MAX_DISTANCE() from the delivery
     * address; confirmPressed reads it to warn once, then clears it.
     */
    private boolean isFar;
    /**
     * Null until the location manager reports a fix; checkLocation does nothing while it is null.
     */
    private LatLng lastLocation;

    /**
     * Unregister LocalBroadcastManager
     */
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so later cart broadcasts no longer reach this
        // finished activity and its views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * @inheritDoc
     * @return R.layout.activity_cart
     */
    @Override
    public int getContentView() {
        return R.layout.activity_cart;
    }

    /**
     * @inheritDoc
     * Configures: no cashback view, cashback view, sub total, shipping, extra tax,
     * cashback robin, cashback special, listing cupom, cupom, total, recycler adapter,
     * cashback dialog, cupom dialog, finish dialog.
     * Prepare location manager and notify analytics about the checkout start.
     * The last payment method from preferences is attached to the cart when none is set
     */
    @Override
    public void configureView(Bundle savedInstanceState) {
        // Hidden by updateView whenever there is no cashback award to announce.
        cashbackLayout = findViewById(R.id.cashback_layout);

        // Made visible by updateView only when Cart.cantAwardCashbackRobin is true.
        noCashbackLayout = findViewById(R.id.no_cashback_layout);
        TextView noCashbackText = findViewById(R.id.no_cashback_text);
        SpannableStringBuilder builder = new SpannableStringBuilder("Este pedido não está elegível para receber Cashback Robin pois está com um cupom ativado");
        // 'Este pedido não está elegível para receber ' is 43 characters, so 43 to 57 covers
        // exactly the 14-character phrase that follows. The bold span and the colour span share
        // those offsets, and both must be recounted if the sentence changes.
        builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 43, 43 + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 43, 43 + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noCashbackText.setText(builder);

        cashbackText = findViewById(R.id.cashback_text);
        continueButton = findViewById(R.id.continue_button);
        subtotal = findViewById(R.id.subtotal);
        shipping = findViewById(R.id.shipping);
        extraTax = findViewById(R.id.extra_tax);
        cashbackRobin = findViewById(R.id.cashback_robin);
        cashbackSpecial = findViewById(R.id.cashback_special);
        cupomListing = findViewById(R.id.cupom_listing);
        cupom = findViewById(R.id.cupom);
        total = findViewById(R.id.total);

        // The activity is passed as both context and listener. The adapter's cashbackRobin and
        // cashbackSpecial fields are the user's available balances, which clamp every amount typed
        // in the cashback dialog.
        adapter = new CartAdapter(this, this);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        //cashback dialog
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        // Inflated without a parent because the DialogBuilder receives it as content through
        // setContent.
        @SuppressLint("InflateParams") View content = View.inflate(this, R.layout.dialog_cart_cashback, null);
        cashbackMasterLayout = content.findViewById(R.id.master_layout);

        cashbackDialogTitle = content.findViewById(R.id.title);

        cashbackDialogText = content.findViewById(R.id.text);

        cashbackDialogAmount = content.findViewById(R.id.amount);
        cashbackDialogAmount.setCornerRadius((float) Utils.dpToPx(20));
        // Reformats the amount while the user types, keeping it a money string that never exceeds
        // the available balance.
        cashbackDialogAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // Detached while the text is rewritten, because setText below would otherwise fire
                // afterTextChanged again. It is reattached at the end even when parsing throws.
                cashbackDialogAmount.removeTextChangedListener(this);
                try {
                    // After removing separators and 'R$', only digits remain, read as cents.
                    // Typing 5 after 'R$0,00' gives '0005', which is 5 cents, and the digits shift
                    // left as more are typed. A field that no longer parses is left as it is by
                    // the catch.
                    String stringText = text.toString();
                    stringText = stringText.replace(",", "");
                    stringText = stringText.replace(".", "");
                    stringText = stringText.replace("R$", "");
                    Integer amount = Integer.parseInt(stringText);
                    int max = 0;
                    // Clamped to the adapter balance of the chosen kind: 12345 typed with 5000
                    // available becomes 5000. max is the amount already applied in Cart, not the
                    // balance.
                    if(cashbackType == 0) {
                        amount = Math.min(amount, adapter.cashbackRobin);
                        max = Cart.getCashbackRobin();
                    }
                    else if(cashbackType == 1) {
                        amount = Math.min(amount, adapter.cashbackSpecial);
                        max = Cart.getCashbackSpecial();
                    }
                    String maxString = Utils.stringForMoneyInCents(amount);
                    cashbackDialogAmount.setText(maxString);
                    cashbackDialogAmount.setSelection(maxString.length());
                    // A zero entry while some cashback is already applied means confirming will
                    // remove it, so the button turns red with 'Cancelar uso'. Otherwise it is the
                    // green 'Confirmar'.
                    if(amount == 0 && max > 0) {
                        cashbackDialogConfirmButton.setBackgroundResource(R.color.appRed);
                        cashbackDialogConfirmButton.setText("Cancelar uso");
                    }
                    else {
                        cashbackDialogConfirmButton.setBackgroundResource(R.color.appGreen);
                        cashbackDialogConfirmButton.setText("Confirmar");
                    }
                }
                catch (Exception e) {}
                cashbackDialogAmount.addTextChangedListener(this);
            }
        });
        // Use all applies the whole available balance of the current kind directly, without
        // reading the typed amount.
        content.findViewById(R.id.use_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cashbackType == 0) {
                    Cart.setCashbackRobin(adapter.cashbackRobin, false);
                }
                else if(cashbackType == 1) {
                    Cart.setCashbackSpecial(adapter.cashbackSpecial, false);
                }
                Utils.closeKeyboard(CartActivity.this);
                cashbackDialog.dismiss();
            }
        });
        cashbackDialogConfirmButton = dialogBuilder.confirmButton;

        dialogBuilder.setContent(content);

        dialogBuilder.setCancelButton("Cancelar");
        // Cancel closes the keyboard and dismisses without touching Cart.
        dialogBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(CartActivity.this);
                cashbackDialog.dismiss();
            }
        });
        dialogBuilder.setConfirmButton("Confirmar");
        dialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsed the same way as in the watcher. An empty field counts as zero, which
                // removes any applied amount, and the value is clamped to the balance again before
                // it is stored.
                String stringText = cashbackDialogAmount.getText().toString();
                stringText = stringText.replace(",", "");
                stringText = stringText.replace(".", "");
                stringText = stringText.replace("R$", "");
                Integer amount = stringText.isEmpty() ? 0 : Integer.parseInt(stringText);
                if(cashbackType == 0) {
                    Cart.setCashbackRobin(Math.min(amount, adapter.cashbackRobin), false);
                }
                else if(cashbackType == 1) {
                    Cart.setCashbackSpecial(Math.min(amount, adapter.cashbackSpecial), false);
                }
                Utils.closeKeyboard(CartActivity.this);
                cashbackDialog.dismiss();
            }
        });
        cashbackDialog = dialogBuilder.create();
        // Focuses the amount field each time the dialog opens.
        cashbackDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.beginEdit(cashbackDialogAmount);
            }
        });

        // Each dialog gets its own DialogBuilder; this builder's confirmButton field now belongs
        // to the coupon dialog.
        dialogBuilder = new DialogBuilder(this);

        //coupon dialog
        content = View.inflate(this, R.layout.dialog_cupom, null);

        // The code field is styled here rather than in the layout: light hint, red bold large
        // text, centred.
        cupomDialogCode = content.findViewById(R.id.code);
        cupomDialogCode.setHintTextColor(ContextCompat.getColor(this, R.color.textLight));
        cupomDialogCode.setTextColor(ContextCompat.getColor(this, R.color.appRed));
        cupomDialogCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_big));
        cupomDialogCode.setTypeface(RobinApplication.bold);
        cupomDialogCode.setHint("Digite o código");
        cupomDialogCode.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

        TextView cupomDialogText = content.findViewById(R.id.text);
        builder = new SpannableStringBuilder("Insira o código do cupom");
        // Offsets 9 to 15 cover the six letters that follow 'Insira o ', which the span colours
        // green.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 9, 9 + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cupomDialogText.setText(builder);

        dialogBuilder.setContent(content);

        dialogBuilder.setCancelButton("Cancelar");
        dialogBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(CartActivity.this);
                cupomDialog.dismiss();
            }
        });
        dialogBuilder.setConfirmButton("Confirmar");
        dialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(CartActivity.this);
                final String code = cupomDialogCode.getText().toString();
                // An empty code only shows a message and refocuses the field, without calling the
                // server.
                if(code.length() == 0) {
                    DialogBuilder.dialogWithMessage(CartActivity.this, "Insira o código do cupom");
                    Utils.beginEdit(cupomDialogCode);
                }
                else {
                    showIndicator();
                    // The server checks the code together with the currently selected listing
                    // coupon. On success, the returned order carries both discounts, and they are
                    // stored in Cart along with the code.
                    OrderServices.tryCoupom(CartActivity.this, code, Cart.listingCupomSelected(), new OrderCallback() {
                        @Override
                        public void onSuccess(Order order) {
                            dismissIndicator();
                            cupomDialog.dismiss();
                            // The dialog closes only here, after the coupon is accepted; failures
                            // leave it open with the typed code.
                            Cart.setCupom(code, order.discountInCents, order.listingCupomInCents);
                        }
                        @Override
                        public void onFailure(ApiError error) {
                            dismissIndicator();
                            DialogBuilder.dialogWithMessage(CartActivity.this, error.getMessage());
                        }
                    });
                }
            }
        });
        cupomDialog = dialogBuilder.create();
        cupomDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.beginEdit(cupomDialogCode);
            }
        });

        //finish dialog
        dialogBuilder = new DialogBuilder(this);
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.dialog_finish_order, null);

        finishCashbackTotal = view.findViewById(R.id.total_cashback);
        finishExplain = view.findViewById(R.id.explain);
        finishCashbackRobinLayout = view.findViewById(R.id.cashback_robin_layout);
        finishCashbackRobin = view.findViewById(R.id.cashback_robin);
        finishCashbackSpecialLayout = view.findViewById(R.id.cashback_special_layout);
        finishCashbackSpecialListing = view.findViewById(R.id.cashback_special_listing);
        finishCashbackSpecial = view.findViewById(R.id.cashback_special);
        finishExplainCashback = view.findViewById(R.id.cashback_explain);

        dialogBuilder.setContent(view);

        dialogBuilder.setCancelButton("Cancelar");
        dialogBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrder.dismiss();
            }
        });
        dialogBuilder.setConfirmButton("Confirmar");
        // Closes the confirmation dialog first, then either offers a donation or sends
        // immediately.
        dialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrder.dismiss();
                // The donation offer needs four things: an awardable, positive Robin cashback; a
                // cashbackDonateStatus configuration that parses to 1; and a cashbackDonateString
                // configuration. The return skips proceedSend here because showDonateDialog sends
                // after the user chooses.
                if(!Cart.cantAwardCashbackRobin() && Cart.cashbackRobinAwardInCents() > 0) {
                    String status = PreferenceData.getConfiguration("cashbackDonateStatus");
                    if (status != null && Integer.valueOf(status) == 1) {
                        String donate = PreferenceData.getConfiguration("cashbackDonateString");
                        if (donate != null) {
                            showDonateDialog(donate);
                            return;
                        }
                    }
                }
                proceedSend();
            }
        });
        finishOrder = dialogBuilder.create();

        //getting send order dialog
        sendOrderDialog = (SendOrderDialog)findViewById(R.id.send_order_dialog);

        //setting payment method when available
        if(!Cart.paymentMethodCheck()) {
            // Runs only when Cart has no payment method yet. A saved card is reused if
            // Cart.hasBrand accepts its brand, and Pix is reused when Cart.pixOn is true and a
            // document is set. Otherwise the cart stays without a method, and confirmPressed will
            // ask for one.
            PaymentMethod paymentMethod = PreferenceData.lastPaymentMethod();
            if (paymentMethod != null) {
                if(paymentMethod.card != null && Cart.hasBrand(paymentMethod.card.brandId)) {//saved credit card
                    Cart.setPaymentMethod(paymentMethod, 0);
                }
                else if(paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix//pix when available
                        && Cart.pixOn()
                        && Cart.getDocument() != null//have to present cpf
                ) {
                    Cart.setPaymentMethod(paymentMethod, 0);
                }
            }
        }

        // First draw. After this, the receiver registered on the next line keeps the screen in
        // step with Cart.
        updateView();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(getResources().getString(R.string.BROADCAST_CART_CHANGED)));
        locationManager = RobinLocationManager.newManager(this, this);//location manager
        // Results arrive through didFoundLocation; until then lastLocation is null and isFar stays
        // false.
        locationManager.findCurrentPlace();
        AnalyticsUtils.logStartCheckout();
    }

    /**
     * Prevent to back while dislaying send order dialog.
     * @inheritDoc
     */
    @Override
    public void onBackPressed() {
        // Ignored while the send-order overlay is visible, so the user cannot leave mid-request.
        // updateView calls super.onBackPressed directly and is not held back by this check.
        if(sendOrderDialog.getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
    }

    /**
     * Close cart activity.
     * @param view Layout with a close action
     */
    public void closePressed(View view) {
        // Goes through the overridden onBackPressed, so the close button is blocked during sending
        // as well.
        onBackPressed();
    }

    /**
     * Verify if all informations are ok to order creation.
     * Apply min order, scroll to the end of the list, check address, payment method,
     * show isFar warning dialog or create order.
     * @param view Layout with confirm action.
     */
    public void confirmPressed(View view) {

        // Logged-out users see the login label on the button, and tapping it opens login instead
        // of checking the order.
        if(!PreferenceData.isUserLogedIn()) {//user not loged
            didSelectLogin();
            return;
        }

        Cart.totalBrute();//ensure to calculate totals
        // A true result blocks confirmation and shows the listing's minOrder in money form.
        if(Cart.applyMinOrder()) {//verify and apply if have min order
            DialogBuilder.dialogWithMessage(this, String.format("O valor mínimo é de %s", Utils.stringForMoneyInCents(Cart.getListing().minOrder)));
            return;
        }

        //scroll to the end when the list isn't fully seen yet
        if(recycler.canScrollVertically(1)) {
            recycler.smoothScrollToPosition(adapter.getItemCount());
            return;
        }

        // Address is checked before payment, so with both missing the user is asked for the
        // address first.
        if(!Cart.addressCheck()) {//verify if have address
            DialogBuilder.dialogWithMessage(this, "Escolha um endereço para continuar");
            return;
        }

        if(!Cart.paymentMethodCheck()) {//verify if have payment method
            DialogBuilder.dialogWithMessage(this, "Escolha um método de pagamento para continuar");
            return;
        }

        // The far warning is shown once. isFar is cleared at once, so another tap proceeds even
        // after 'Não', until checkLocation in the next updateView or location fix sets it again.
        // The dialog is not cancelable, and only 'Sim' continues to completeOrder.
        if(isFar) {
            //warn user about distance
            DialogBuilder.dialogWithMessage(this, "Este endereço está certo?\nParece que você está um pouco longe...", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeOrder();
                }
            }, "Não", null).setCancelable(false);
            isFar = false;
            return;
        }

        completeOrder();
    }

    /**
     * Show extra tax help
     * @param view Button that open extra tax help
     */
    public void extraTaxPressed(View view) {
        DialogBuilder.dialogWithMessage(this, PreferenceData.extraTaxExplain());
    }

    /**
     * Show usual confirmation dialog when there is no cashback to award,
     * otherwise show the finish dialog with cashback details
     */
    private void completeOrder() {
        // Resets any donation choice from an earlier attempt; only the 'Doar' button of the donate
        // dialog sets it to true.
        Cart.setDonate(false);
        // The combined award is used unless Robin cashback cannot be awarded; then only the
        // special award counts. Zero means there is nothing to award, and the plain yes/no
        // confirmation is used instead of the finish dialog.
        int amount = Cart.cashbackAwardInCents();//default total
        if(Cart.cantAwardCashbackRobin()) amount = Cart.cashbackSpecialAwardInCents();
        if(amount == 0) {//can't award cashback
            DialogBuilder.dialogWithMessage(this, "Confirmar pedido?", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedSend();
                }
            }, "Não", null);
            return;
        }

        //cashback info
        String amountText = Utils.stringForMoneyInCents(amount);
        // A whole-number percentage from Cart.totalCashback, not money. This local shadows the
        // cashbackText field.
        String cashbackText = String.format("%d", Cart.totalCashback());
        String total = Utils.stringForMoneyInCents(Cart.total());
        finishCashbackTotal.setText(amountText);

        //attaching txt
        SpannableString explainText = new SpannableString(String.format("O valor da compra é %s.\nVocê está ganhando %s%% de volta", total, cashbackText));
        // 'O valor da compra é ' is 20 characters, so the first span bolds the total. The second
        // starts after that total plus '.\nVocê está ganhando ' (21 characters), at 41 + total
        // length, and the extra 1 covers the '%' sign. A 7-character total with '5' gives spans
        // 20–27 and 48–50.
        explainText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 20, 20 + total.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        explainText.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 41 + total.length(), 41 + 1 + total.length() + cashbackText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finishExplain.setText(explainText);

        // The Robin row appears only when that award is positive and allowed; otherwise it is
        // hidden, since the dialog is reused.
        if(Cart.cashbackRobinAwardInCents() > 0 && !Cart.cantAwardCashbackRobin()) {//can award Cashback Robin
            finishCashbackRobinLayout.setVisibility(View.VISIBLE);
            finishCashbackRobin.setText(String.format("+%s", Utils.stringForMoneyInCents(Cart.cashbackRobinAwardInCents())));
        }
        else finishCashbackRobinLayout.setVisibility(View.GONE);

        // The special row and its explanation appear together. The explanation repeats the listing
        // title and names the renewal date from Utils.getSeasonEnd.
        if(Cart.cashbackSpecialAwardInCents() > 0) {
            finishCashbackSpecialLayout.setVisibility(View.VISIBLE);
            finishCashbackSpecial.setText(String.format("+%s", Utils.stringForMoneyInCents(Cart.cashbackSpecialAwardInCents())));
            finishCashbackSpecialListing.setText(Cart.getListing().title);
            finishExplainCashback.setVisibility(View.VISIBLE);
            finishExplainCashback.setText(String.format("O Cashback Especial recebido no %s só pode ser usado no %s.\n\nO Cashback Especial do %s é renovado até %s ao receber um novo cashback especial no %s.", Cart.getListing().title, Cart.getListing().title, Cart.getListing().title, DateUtils.stringFromDate(Utils.getSeasonEnd(this)), Cart.getListing().title));
        }
        else {
            finishCashbackSpecialLayout.setVisibility(View.GONE);
            finishExplainCashback.setVisibility(View.GONE);
        }

        finishOrder.show();
    }

    /**
     * Show donate dialog
     * @param donate Dialog info from configuration
     */
    private void showDonateDialog(String donate) {
        try {

            // Expects a JSON object with the string keys image, fundacao and message. A parse
            // error or a missing key lands in the catch, which sends the order without offering a
            // donation.
            JSONObject info = new JSONObject(donate);

            //loading default values
            @SuppressLint("InflateParams") View donateView = View.inflate(CartActivity.this, R.layout.dialog_donate, null);

            ImageHelper.loadImageForViewWithUrl(donateView.findViewById(R.id.donate_image), info.getString("image"));
            ((TextView)donateView.findViewById(R.id.donate_title)).setText(info.getString("fundacao"));
            ((TextView)donateView.findViewById(R.id.donate_text)).setText(info.getString("message"));
            ((TextView)donateView.findViewById(R.id.donate_amount)).setText(Utils.stringForMoneyInCents(Cart.cashbackRobinAwardInCents()));

            DialogBuilder donateDialogBuilder = new DialogBuilder(CartActivity.this);
            donateDialogBuilder.setContent(donateView);

            final Dialog donateDialog = donateDialogBuilder.create();

            donateDialogBuilder.setConfirmButton("Doar");
            donateDialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons record the choice in Cart, close the dialog and send.
                    Cart.setDonate(true);
                    donateDialog.dismiss();
                    proceedSend();
                }
            });
            donateDialogBuilder.setCancelButton("Não doar");
            donateDialogBuilder.setCancelButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cart.setDonate(false);
                    donateDialog.dismiss();
                    proceedSend();
                }
            });
            // Not cancelable, so the order is sent only after one of the two buttons is chosen.
            donateDialog.setCancelable(false);
            donateDialog.show();
        }
        catch (Exception e) {
            proceedSend();
        }
    }

    /**
     * Send order to server.
     * In successful, analytics will be sent, used payment method configured at preferences, used address configured at preferences, and back to main
     * In case of failure, user will be warned
     */
    private void proceedSend() {
        // Shown before the request and dismissed in both callbacks.
        sendOrderDialog.show();
        OrderServices.sendOrder(this, new OrderCallback() {
            @Override
            public void onSuccess(Order order) {
                // Donation is logged only if chosen, purchase is logged always, and credit use is
                // logged when any cashback was applied to this order.
                if(Cart.isDonate()) AnalyticsUtils.logDonate();
                AnalyticsUtils.logPurchase();
                if(Cart.getCashbackRobin() > 0 || Cart.getCashbackSpecial() > 0) AnalyticsUtils.logUseCredit();
                sendOrderDialog.dismiss();
                // Remembers the payment method for configureView's preselection next time. An
                // online card is saved and the Pix flag cleared; Pix is flagged and the card
                // cleared; other types leave preferences as they were. All of these reads from
                // Cart come before clearCart below.
                if(Cart.getPaymentMethod() != null) {
                    if(Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline) {
                        PreferenceData.setLastPaymentMethod(Cart.getPaymentMethod().card);
                        PreferenceData.setLastPaymentPix(false);
                    }
                    else if(Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                        PreferenceData.setLastPaymentPix(true);
                        PreferenceData.setLastPaymentMethod(null);
                    }
                }
                if(Cart.getDocument() != null) PreferenceData.setDocument(Cart.getDocument());
                // The cart is cleared only after its payment method and document are saved. The
                // default address and the active order come from the server's returned order, not
                // from Cart.
                Cart.clearCart();
                PreferenceData.setAddressDefault(order.address);//update default address on send success
                PreferenceData.setActiveOrder(order);
                Intent intent = new Intent(CartActivity.this, MainActivity.class);
                intent.putExtra("order", order.id);//navigate to order details
                // CLEAR_TOP returns to an existing MainActivity and finishes the activities above
                // it, this one included. The 'order' extra carries the new order id for its
                // details.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure the cart is left untouched, so the user can retry from the same
                // screen.
                sendOrderDialog.dismiss();
                DialogBuilder.dialogWithMessage(CartActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Refresh Cart info and views.
     * If cart is empty, go back
     */
    private void updateView() {
        // An empty cart, such as after removing the last product, closes this screen instead of
        // drawing an empty checkout.
        if(Cart.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // With Robin cashback blocked, the notice is shown and the special award replaces the
        // combined amount. That award may itself be zero, which hides the message again.
        int amount = Cart.cashbackAwardInCents();//get total cashback
        if(amount == 0) cashbackLayout.setVisibility(View.GONE);//no cashback to show
        else {
            String messageFormat = "Você ganha %s de volta neste pedido";
            if(Cart.cantAwardCashbackRobin()) {//show message adjusted to Cashback Especial
                amount = Cart.cashbackSpecialAwardInCents();
                noCashbackLayout.setVisibility(View.VISIBLE);
                messageFormat = "Você ganha %s de Cashback Especial neste pedido";
            }
            else noCashbackLayout.setVisibility(View.GONE);//show usual message

            if (amount == 0) cashbackLayout.setVisibility(View.GONE);
            else {
                cashbackLayout.setVisibility(View.VISIBLE);
                String text = Utils.stringForMoneyInCents(amount);
                SpannableStringBuilder builder = new SpannableStringBuilder(String.format(messageFormat, text));
                // 'Você ganha ' is 11 characters, so the first span bolds the amount. In the
                // special variant, the second bold span starts after the amount and ' de ' at 15 +
                // length and covers the next 17 characters. A 7-character amount gives spans 11–18
                // and 22–39.
                builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 11, 11 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(Cart.cantAwardCashbackRobin()) builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 15 + text.length(), 15 + text.length() + 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cashbackText.setText(builder);
            }
        }

        //setting sub totals
        subtotal.setText(Utils.stringForMoneyInCents(Cart.subTotal()));
        if(Cart.getShippingType() == Cart.ShippingType.Delivery) {
            //use the default address only when it can be delivered
            if(Cart.getAddress() == null && Cart.shippingForDefaultAddress() != -1) Cart.setAddress(PreferenceData.getAddressDefault());
            else if(Cart.getAddress() != null && Cart.getAddress() == PreferenceData.getAddressDefault() && Cart.shippingForDefaultAddress() == -1) Cart.setAddress(null);
            shipping.setTitle("Entrega");
            // A shipping value of 0 is shown as free, -1 as a dash, and anything else as money.
            int amountShipping = Cart.shipping();
            if(amountShipping == 0) shipping.setText("Grátis");
            else if(amountShipping == -1) shipping.setText("-");
            else shipping.setText(Utils.stringForMoneyInCents(amountShipping));
        }
        else {//pickup
            // Pickup orders show no shipping price.
            shipping.setTitle("Retirada");
            shipping.setText("-");
        }
        if(Cart.extraTax() > 0 ) {
            extraTax.setVisibility(View.VISIBLE);
            extraTax.setTitle(PreferenceData.extraTaxTitle());
            extraTax.setText(Utils.stringForMoneyInCents(Cart.extraTax()));
        }
        else extraTax.setVisibility(View.GONE);
        // Rechecked on every redraw because the address may have changed since the last location
        // fix.
        checkLocation(Cart.getAddress());
        // Applied cashback and coupon amounts are shown as negative values; each row is hidden
        // when its amount is zero or no coupon is set.
        if(Cart.getCashbackRobin() > 0) {
            cashbackRobin.setVisibility(View.VISIBLE);
            cashbackRobin.setText("-"+ Utils.stringForMoneyInCents(Cart.getCashbackRobin()));
        }
        else cashbackRobin.setVisibility(View.GONE);
        if(Cart.getCashbackSpecial() > 0) {
            cashbackSpecial.setVisibility(View.VISIBLE);
            cashbackSpecial.setText("-"+ Utils.stringForMoneyInCents(Cart.getCashbackSpecial()));
        }
        else cashbackSpecial.setVisibility(View.GONE);
        if(Cart.listingCupomSelected() != null) {
            cupomListing.setVisibility(View.VISIBLE);
            cupomListing.setText("-"+ Utils.stringForMoneyInCents(Cart.getCupomListing()));
        }
        else cupomListing.setVisibility(View.GONE);
        if(Cart.getCupom() != null) {
            cupom.setVisibility(View.VISIBLE);
            cupom.setText("-"+ Utils.stringForMoneyInCents(Cart.getDiscount()));
        }
        else cupom.setVisibility(View.GONE);
        int amountTotal = Cart.total();
        total.setText(Utils.stringForMoneyInCents(amountTotal));
        // Only the button's look and label depend on login and minimum order here; confirmPressed
        // repeats both checks when it is tapped.
        if(PreferenceData.isUserLogedIn()) {//loged, user interface based on min order
            if(Cart.applyMinOrder()) {
                continueButton.setBackgroundResource(R.color.backgroundDark);
                continueButton.setText(String.format("O valor mínimo é de %s", Utils.stringForMoneyInCents(Cart.getListing().minOrder)));
            }
            else {
                continueButton.setBackgroundResource(R.color.appGreen);
                continueButton.setText("Confirmar pedido");
            }
        }
        else {//show login message
            continueButton.setBackgroundResource(R.color.backgroundDark);
            continueButton.setText("Entrar no Robin Food");
        }
        // The list rows are refreshed last, after the address above may have been set or cleared.
        adapter.update();
    }

    /**
     * @inheritDoc
     * ProductDetail receives the product and listing through static fields
     */
    @Override
    public void didSelectProduct(OrderProduct product) {
        // Both static fields must be set before callNewActivity so the detail screen finds them
        // when it starts.
        ProductDetailActivity.orderProduct = product;
        ProductDetailActivity.listing = Cart.getListing();
        callNewActivity(ProductDetailActivity.class, null);
    }

    /**
     * Remove product from Cart
     * @param product Product deleted from Cart.
     */
    @Override
    public void didRemoveProduct(OrderProduct product) {
        // Only Cart is changed here; this method does not call updateView.
        Cart.removeProduct(product);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void didSelectAddress() {
        callNewActivity(CartAddressActivity.class, null);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void didSelectPaymentMethod() {
        // A zero total needs no payment, so the payment screen is not opened.
        if(Cart.total() == 0) {
            DialogBuilder.dialogWithMessage(this, "Não é necessário um método de pagamento para este pedido");
            return;
        }
        callNewActivity(CartPaymentActivity.class, null);
    }

    /**
     * Show cashback Robin usage
     */
    @Override
    public void didSelectCashbackRobin() {
        // Guarded by the balance the adapter loaded; a zero balance shows an explanation instead
        // of the dialog.
        if(adapter.cashbackRobin > 0) {
            cashbackDialogAmount.setText("R$0,00");
            cashbackDialogTitle.setText("Quanto de Cashback Robin você quer usar?");
            cashbackMasterLayout.setBackgroundResource(R.color.appRed);
            String text = Utils.stringForMoneyInCents(adapter.cashbackRobin);
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("Você possui %s para usar no Robin Food", text));
            // 'Você possui ' is 12 characters, so both spans cover exactly the formatted balance.
            builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 12, 12 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 12, 12 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cashbackDialogText.setText(builder);
            cashbackDialog.show();
            // Set here so the watcher and the Use all and Confirm buttons act on the Robin
            // balance.
            cashbackType = 0;
            // If Robin cashback is already applied, the button starts as red 'Cancelar uso',
            // because the field starts at zero and confirming zero removes the usage.
            if(Cart.getCashbackRobin() > 0) {
                cashbackDialogConfirmButton.setBackgroundResource(R.color.appRed);
                cashbackDialogConfirmButton.setText("Cancelar uso");
            }
            else {
                cashbackDialogConfirmButton.setBackgroundResource(R.color.appGreen);
                cashbackDialogConfirmButton.setText("Confirmar");
            }
        }
        else {
            DialogBuilder.dialogWithMessage(this, "Você não possui Cashback Robin. Faça um pedido para começar a ganhar.");
        }
    }

    /**
     * Show cashback Special usage
     */
    @Override
    public void didSelectCashbackSpecial() {
        // Same flow as the Robin dialog, but with the special balance, an orange background, the
        // listing title in the text, and cashbackType 1.
        if(adapter.cashbackSpecial > 0) {
            cashbackDialogAmount.setText("R$0,00");
            cashbackDialogTitle.setText("Quanto de Cashback Especial você quer usar?");
            cashbackMasterLayout.setBackgroundResource(R.color.appOrange);
            String text = Utils.stringForMoneyInCents(adapter.cashbackSpecial);
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("Você possui %s para usar no %s", text, Cart.getListing().title));
            builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 12, 12 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 12, 12 + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            cashbackDialogText.setText(builder);
            cashbackDialog.show();
            cashbackType = 1;
            if(Cart.getCashbackSpecial() > 0) {
                cashbackDialogConfirmButton.setBackgroundResource(R.color.appRed);
                cashbackDialogConfirmButton.setText("Cancelar uso");
            }
            else {
                cashbackDialogConfirmButton.setBackgroundResource(R.color.appGreen);
                cashbackDialogConfirmButton.setText("Confirmar");
            }
        }
        else {
            DialogBuilder.dialogWithMessage(this, "Você não possui Cashback Especial neste estabelecimento.");
        }
    }

    /**
     * Remove active cupom if exists or show coupon code insert dialog
     */
    @Override
    public void didSelectCupom() {
        // With no coupon, the code field is emptied and the entry dialog opens; with a coupon, the
        // user is asked whether to remove it.
        if(Cart.getCupom() == null) {
            cupomDialogCode.setText("");
            cupomDialog.show();
        }
        else {//questionar remover cupom
            DialogBuilder.dialogWithMessage(this, "Deseja remover o cupom?", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal passes a null code and a zero discount but keeps the current listing
                    // coupon amount.
                    Cart.setCupom(null,0, Cart.getCupomListing());
                }
            }, "Não", null);
        }
    }

    /**
     * Try or remove active listing coupon
     */
    @Override
    public void didSelectListingCupom() {
        // Applies the listing's own coupon. The server receives the order coupon code as it
        // stands, which may be null, plus the listing coupon id, and both discounts from the reply
        // are stored.
        if(Cart.listingCupomSelected() == null) {
            showIndicator();
            OrderServices.tryCoupom(this, Cart.getCupom(), Cart.getListing().cupom.id, new OrderCallback() {
                @Override
                public void onSuccess(Order order) {
                    dismissIndicator();
                    Cart.setCupom(Cart.getCupom(), order.discountInCents, order.listingCupomInCents);
                }
                @Override
                public void onFailure(ApiError error) {
                    dismissIndicator();
                    // Error code 310 opens the dialog listing the coupon's rules; any other error
                    // shows the server message.
                    if(error.getErrorCode() == 310) showListingCupomError(error.getMessage());//listing coupon custom error message when has restrictions
                    else DialogBuilder.dialogWithMessage(CartActivity.this, error.getMessage());
                }
            });
        }
        else {
            DialogBuilder.dialogWithMessage(this, "Deseja remover o cupom?", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal keeps the order coupon code and discount and sets the listing coupon
                    // amount to 0.
                    Cart.setCupom(Cart.getCupom(), Cart.getDiscount(), 0);
                }
            }, "Não", null);
        }
    }

    /**
     * Show listing coupon error
     * @param message Coupon error message
     */
    private void showListingCupomError(String message) {
        // Built fresh on each call, with its own DialogBuilder, so the shared dialogs are not
        // affected.
        DialogBuilder builder = new DialogBuilder(this);
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.dialog_listing_cupom, null);
        TextView text = view.findViewById(R.id.text);
        text.setText("Você não pode usar este cupom neste pedido");
        text.setTextColor(ContextCompat.getColor(this, R.color.appRed));
        text.setTypeface(RobinApplication.bold);
        // Each rule becomes one '- ' line; with no rules the whole rules block is hidden.
        if(Cart.getListing().cupom.rules.size() > 0) {
            TextView rules = view.findViewById(R.id.rules);
            StringBuilder bltxt = new StringBuilder();
            for (int i = 0; i < Cart.getListing().cupom.rules.size(); i++) {
                bltxt.append(String.format("- %s\n", Cart.getListing().cupom.rules.get(i)));
            }
            rules.setText(bltxt);
        }
        else {
            view.findViewById(R.id.rule_layout).setVisibility(View.GONE);
        }
        builder.setContent(view);
        builder.setConfirmButton("Ok");
        final Dialog dialog = builder.create();
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void didSelectLogin() {
        // Only RESULT_OK reloads the adapter's cashback balances for the newly logged-in user and
        // redraws; other results leave the screen unchanged.
        callNewActivityForResult(LoginActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if(result.getResultCode() == Activity.RESULT_OK) {//reload cashback info for the logged user
                    adapter.loadCashbackRobin();
                    adapter.loadCashbackSpecial();
                    updateView();
                }
            }
        });
    }

    /**
     * Check if is close to defined address
     * @param location current user location
     */
    @Override
    public void didFoundLocation(LatLng location) {
        // Keeps the fix so that later checkLocation calls from updateView can reuse it.
        lastLocation = location;
        checkLocation(Cart.getAddress());
    }

    /**
     * Check if user is too far from the selected address.<p/>
     * The result is kept in isFar and used to warn the user on confirmation.
     * @param address Current address selected
     */
    private void checkLocation(Address address) {
        // Reset first, so every early return leaves isFar false: no fix yet, no address or
        // coordinates, or a pickup order.
        isFar = false;
        if(lastLocation == null) return;
        if(address == null || address.location == null) return;
        if(Cart.getShippingType() == Cart.ShippingType.Pickup) return;//no check on pickup
        // Location objects with an empty provider serve only for distanceTo, which returns meters.
        // Only a distance strictly greater than Utils.MAX_DISTANCE() sets isFar.
        Location current = new Location("");
        current.setLatitude(lastLocation.latitude);
        current.setLongitude(lastLocation.longitude);
        Location target = new Location("");
        target.setLatitude(address.location.latitude);
        target.setLongitude(address.location.longitude);
        if(current.distanceTo(target) > Utils.MAX_DISTANCE()) isFar = true;
        else isFar = false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void didFailFoundingLocation(String message) {

    }

    /**
     * @inheritDoc
     */
    @Override
    public void needPermission(String[] permissions) {

    }
}
