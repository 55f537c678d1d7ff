/*
 * Shows one order's detail screen. It reads the order from the static order and orderUuid fields,
 * fetches the full order through OrderServices when needed, and configure() with updateStatus()
 * draws the price lines, status log, status bar and action buttons from it. While the order is
 * still in the sent state, it listens on a Pusher channel named by the order id and, for
 * authorized payments, runs a countdown, reloading when events arrive or time runs out. Retrying
 * or changing payment opens a payment selector whose choice may pass through a change or CPF/CNPJ
 * dialog before proceedResend() posts it. finish() disconnects, stops timers and clears the static
 * fields.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.InAppNotification;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethodObject;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.API.services.ListingServices;
import br.dorsavan.dorsavan.API.services.OnlinePaymentMethodServices;
import br.dorsavan.dorsavan.API.services.OrderServices;
import br.dorsavan.dorsavan.API.services.callbacks.JSONCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OnlinePaymentMethodCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OrderCallback;
import br.dorsavan.dorsavan.API.services.callbacks.PaymentMethodsCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.OrderDetailAdapter;
import br.dorsavan.dorsavan.adapters.PaymentAdapter;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.customViews.OrderStatusBar;
import br.dorsavan.dorsavan.customViews.SendOrderDialog;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DocumentMask;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PusherHelper;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends DorsaVanActivity implements PusherHelper.PusherHelperListener, OrderDetailAdapter.OrderDetailAdapterListener, PaymentAdapter.PaymentAdapterListener,ListSelectorView.ListelectorViewListener {
    /**
     * Handoff from the launching screen: read in configureView() and onStart(), replaced by
     * load(), proceedResend() and pusherDidConnect(), and set to null in finish().
     */
    public static Order order;
    /**
     * Id used for every server call and as the Pusher channel name; taken from order in
     * configureView() when an order was handed over, otherwise it must already be set by the
     * caller.
     */
    public static String orderUuid;
    /**
     * One-shot flag: loadOrderFinish() shows at most one banner, review or invite prompt while it
     * is true, then sets it back to false.
     */
    public static boolean showReviewDialog;

    private PusherHelper pusherHelper;
    /**
     * Guards onStart() so the first configure or load runs once per activity instance, not on
     * every return to the foreground.
     */
    private boolean started;

    private RecyclerView recycler;
    private OrderDetailAdapter adapter;

    private View orderData;
    private ItemLineView subtotal, shipping, cashbackRobin, cashbackSpecial, cupomListing, cupom, payment, total, extraTax;

    private View statusDot, statusLogView;
    private ItemLineView sentLog, confirmedLog, shippedLog, cancelLog, askCancelLog;

    private TextView reference, listing, status;
    private ImageView listingImage, coin;
    private TextView chat, awardText;

    private View options, whatsappbutton;
    private View chatButton, redoButton, chatNew, resendButton, changePaymentButton, pixButton, paymentPixView, pixSelection;
    private ImageView chatIcon;

    private OrderStatusBar statusBar;
    private SendOrderDialog sendOrderDialog;
    private TextView askCancel;
    private LoadingListView loadingView;
    private View awardLayout;

    /**
     * Chooses the server call in proceedResend(): true for retryOrder (set by resendPressed),
     * false for changePayment (set by changePaymentPressed); it also gates the PIX option through
     * showPixOption().
     */
    private boolean resend;
    private View paymentSelector;
    private TextView payAppText,payShippingText;
    private RecyclerView paymentRecycler;
    private AnimatedClickView payAppButton,payShippingButton;
    private PaymentAdapter paymentAdapter;
    /**
     * Online methods from the listing, kept apart from the adapter's offline groups; used to pick
     * the default tab and by hasBrand().
     */
    private ArrayList<PaymentMethod>onlineMethods;
    private ListSelectorView listSelectorView;
    /**
     * Offline group last opened in listSelectorView; didSelectItem, getItemName and getImage all
     * index into its methods list.
     */
    private PaymentMethodObject paymentMethodObject;

    /**
     * Countdown state for the payment-authorized wait: minutes and seconds are seeded in
     * setupPusher(), decremented by updateTimer() on the Timer thread, and shown as the status
     * text.
     */
    private Timer waitingTimer;
    private int waitingMinuts, waitingSecconds;
    private TimerTask waitingTaks;

    /**
     * Main-thread handler that runs reloadRunnable after a delay; configure() and finish() remove
     * pending runs so reloads do not pile up.
     */
    private Handler reloadHandler;

    private Dialog pix;
    private CustomButtonView copyButton;
    private Dialog pixQr;
    private ImageView pixQrImage;
    private TextView pixQrText;

    private Dialog changeDialog, documentDialog;
    private FormView changeForm, documentForm;
    private TextView changeText;

    private DocumentMask documentMask;

    /**
     * Whether the listing accepts PIX, stored from the payment-methods response; it only takes
     * effect together with resend.
     */
    private boolean hasPix;

    /**
     * Delayed full reload, posted 30 s after showing a waiting-for-PIX state and 20 s after the
     * countdown reaches zero, so the screen polls the server while no Pusher event arrives.
     */
    private Runnable reloadRunnable= new Runnable() {
        @Override
        public void run() {
            LogUtil.log("ORDER", "RELOAD RUNNABLE");
            load();
        }
    };

    @Override
    public int getContentView() {
        return R.layout.activity_order_detail;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        // A handed-over order wins over any earlier orderUuid, so the later fetch and the Pusher
        // channel use the same id as the order on screen.
        if(order != null){
            orderUuid = order.id;
        }
        reloadHandler = new Handler();

        listingImage = findViewById(R.id.listing_image);
        coin = findViewById(R.id.coin);
        status = findViewById(R.id.status);
        listing = findViewById(R.id.listing);
        reference = findViewById(R.id.reference);
        awardText = findViewById(R.id.award_text);

        subtotal = findViewById(R.id.subtotal);
        shipping = findViewById(R.id.shipping);
        cashbackRobin = findViewById(R.id.cashback_robin);
        cashbackSpecial = findViewById(R.id.cashback_special);
        cupomListing = findViewById(R.id.cupom_listing);
        cupom = findViewById(R.id.cupom);
        payment = findViewById(R.id.payment);
        total = findViewById(R.id.total);

        awardLayout = findViewById(R.id.award_layout);
        askCancel = findViewById(R.id.ask_cancel);

        statusBar = findViewById(R.id.status_bar);
        sendOrderDialog = findViewById(R.id.send_order_dialog);
        resendButton = findViewById(R.id.resend_button);
        changePaymentButton = findViewById(R.id.change_payment_button);
        orderData = findViewById(R.id.order_data);
        options = findViewById(R.id.options);
        chatNew = findViewById(R.id.chat_new);
        chat = findViewById(R.id.chat);
        chatIcon = findViewById(R.id.chat_icon);
        chatButton = findViewById(R.id.chat_button);
        whatsappbutton = findViewById(R.id.whatsapp_button);
        pusherHelper = new PusherHelper();
        pusherHelper.listener = this;
        recycler = findViewById(R.id.order_detail_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        loadingView = findViewById(R.id.loading_view);
        loadingView.setFull(true);

        statusDot = findViewById(R.id.status_dot);
        statusLogView = findViewById(R.id.status_log_view);
        sentLog = findViewById(R.id.sent_log);
        // The status log titles are set bold here once, because the log rows are only filled in
        // later by updateStatus().
        sentLog.getTitle().setTypeface(RobinApplication.bold);
        sentLog.getTitle().setTextColor(ContextCompat.getColor(this,R.color.textDark));
        confirmedLog = findViewById(R.id.confirm_log);
        confirmedLog.getTitle().setTypeface(RobinApplication.bold);
        shippedLog = findViewById(R.id.shipped_log);
        shippedLog.getTitle().setTypeface(RobinApplication.bold);
        askCancelLog = findViewById(R.id.ask_cancel_log);
        askCancelLog.getTitle().setTypeface(RobinApplication.bold);
        cancelLog = findViewById(R.id.cancel_log);
        cancelLog.getTitle().setTypeface(RobinApplication.bold);

        pixButton = findViewById(R.id.pix_button);
        redoButton = findViewById(R.id.redo_button);
        extraTax = findViewById(R.id.extra_tax);

        paymentSelector = findViewById(R.id.payment_selector);
        payAppButton = findViewById(R.id.pay_app_button);
        payShippingButton = findViewById(R.id.pay_shipping_button);
        payAppText = findViewById(R.id.pay_app_text);
        payShippingText = findViewById(R.id.pay_shipping_text);
        paymentRecycler = findViewById(R.id.payment_recycler);
        paymentRecycler.setLayoutManager(new LinearLayoutManager(this));
        paymentPixView = findViewById(R.id.payment_pix_view);
        pixSelection = findViewById(R.id.pix_selection);
        listSelectorView = findViewById(R.id.list_selector_view);
        listSelectorView.listener = this;

        // The PIX dialog is built once and reused: copy puts order.qr on the clipboard, the QR
        // button opens the second dialog, and Ok only dismisses.
        DialogBuilder pixDialogBuilder = new DialogBuilder(this);
        View content = View.inflate(this, R.layout.dialog_pix, null);
        pixDialogBuilder.setContent(content);
        pixDialogBuilder.setConfirmButton("Ok");
        pixDialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pix.dismiss();
            }
        });
        copyButton = content.findViewById(R.id.copy_button);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyPix();
            }
        });
        content.findViewById(R.id.qr_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPIXQr();
            }
        });
        pix = pixDialogBuilder.create();

        // The QR dialog's text and image are filled in showPIXQr() each time it opens, because
        // order.qr can change after a reload.
        DialogBuilder pixQrBuilder = new DialogBuilder(this);
        content = View.inflate(this, R.layout.dialog_pix_qr, null);
        pixQrBuilder.setContent(content);
        pixQrBuilder.setConfirmButton("Ok");
        pixQrBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pixQr.dismiss();
            }
        });
        pixQrText = content.findViewById(R.id.pix_text);
        pixQrImage = content.findViewById(R.id.pix_image);
        pixQr = pixQrBuilder.create();

        // Change dialog, opened when the customer pays cash; its confirm and "Sem troco" buttons
        // both end in proceedResend() with the method selected in the payment adapter.
        DialogBuilder changeDialogBuilder = new DialogBuilder(this);
        content = View.inflate(this, R.layout.dialog_change, null);
        changeText = content.findViewById(R.id.text);
        changeForm = content.findViewById(R.id.change);
        // Formats the field as money while typing: strips separators and "R$", reads the digits as
        // cents and writes them back. Example: typing 5 after "R$0,00" gives "0005", so 5 cents is
        // formatted. The listener is removed while setText runs, because setText would call
        // afterTextChanged again and recurse; unparsable input leaves the text unchanged.
        changeForm.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                changeForm.removeTextChangedListener(this);
                try {
                    int number = Integer.parseInt(editable.toString().replace(",", "").replace(".", "").replace("R$", ""));
                    String money = Utils.stringForMoneyInCents(number);
                    changeForm.setText(money);
                    changeForm.setSelection(money.length());
                } catch (Exception e) {}
                changeForm.addTextChangedListener(this);
            }
        });
        // Parses the field with the same stripping as the watcher, so the number is in cents; an
        // empty or unparsable field sends the user back to edit it.
        View.OnClickListener confirmChangeClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(OrderDetailActivity.this);

                Integer number;
                try {
                    number = Integer.parseInt(changeForm.getText().toString().replace(",", "").replace(".", "").replace("R$", ""));
                } catch (NumberFormatException e) {
                    Utils.beginEdit(changeForm);
                    return;
                }
                // The amount to give change from must be at least the order total; otherwise the
                // user is sent back to the field.
                if(number < order.getFinalValue()){
                    DialogBuilder.dialogWithMessage(OrderDetailActivity.this, "O troco deve ser maior que o valor do pedido.");
                    Utils.beginEdit(changeForm);
                    return;
                }

                // Continues with the cash method still selected in the adapter and the change
                // amount in cents, then closes the dialog.
                proceedResend(paymentAdapter.getSelectedMethod(), number);
                changeDialog.dismiss();
            }
        };
        // The keyboard action button confirms the same way as the dialog button; the click handler
        // ignores its view argument, so passing null is fine.
        changeForm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmChangeClick.onClick(null);
                return true;
            }
        });
        changeDialogBuilder.setContent(content);
        changeDialogBuilder.setConfirmButton("Confirmar");
        changeDialogBuilder.setConfirmButtonClick(confirmChangeClick);
        changeDialogBuilder.setCancelButton("Sem troco");
        changeDialogBuilder.setCancelButtonClick(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // "Sem troco" means no change is needed, so zero is sent as the change amount.
                changeDialog.dismiss();
                proceedResend(paymentAdapter.getSelectedMethod(),0);
            }
        });
        changeDialog = changeDialogBuilder.create();
        // Not cancelable, so the user must either confirm an amount or choose no change; the
        // resend then always goes ahead.
        changeDialog.setCancelable(false);
        changeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Focuses the field as the dialog appears so typing can start at once.
                Utils.beginEdit(changeForm);
            }
        });

        // Document dialog, opened when PIX is chosen; a CPF or CNPJ is required before the PIX
        // order is posted.
        DialogBuilder documentDialogBuilder = new DialogBuilder(this);
        content = View.inflate(this, R.layout.dialog_document, null);
        documentForm = content.findViewById(R.id.document);
        documentMask = new DocumentMask(documentForm);

        View.OnClickListener confirmDocumentClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(OrderDetailActivity.this);
                if(!documentMask.isValid()){
                    DialogBuilder.dialogWithMessage(OrderDetailActivity.this, "Digite um CPF ou CNPJ válido");
                    Utils.beginEdit(documentForm);
                    return;
                }

                // The checked digits are saved through PreferenceData before the resend, so the
                // request made next can read them.
                PreferenceData.setDocument(documentMask.numberString());
                documentDialog.dismiss();

                // Closes the payment selector first, because the PIX path in
                // confirmPaymentPressed() leaves it open under this dialog.
                cancelPaymentPressed(null);
                proceedResend(paymentAdapter.getSelectedMethod(), 0);
            }
        };
        documentForm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmDocumentClick.onClick(null);
                return true;
            }
        });
        documentDialogBuilder.setContent(content);
        documentDialogBuilder.setConfirmButton("Confirmar");
        documentDialogBuilder.setConfirmButtonClick(confirmDocumentClick);
        documentDialogBuilder.setCancelButton("Cancelar");
        documentDialogBuilder.setCancelButtonClick(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                documentDialog.dismiss();
            }
        });
        documentDialog = documentDialogBuilder.create();
        documentDialog.setCancelable(false);
        documentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utils.beginEdit(documentForm);
            }
        });

        // Registered here and removed in onDestroy(), so the new-message badge is only updated
        // while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateChatReceiver, new IntentFilter(getString(R.string.BROADCAST_UPDATE_CHAT_MESSAGES)));

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in configureView() to keep the broadcast manager from
        // holding this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateChatReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The 100 ms delay lets the layout finish before the first render or loading view. A full
        // handed-over order is drawn at once; otherwise the order is fetched by id.
        if(!started){
            loadingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(order != null && order.isFull()){
                        configure();
                    }
                    else{
                        load();
                    }
                }
            },100);
            started = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: payment selector, then the status log, and it is
        // ignored while the sending dialog is up so a request in progress cannot be left behind.
        if(paymentSelector.getVisibility() == View.VISIBLE){
            cancelPaymentPressed(null);
            return;
        }
        if(sendOrderDialog.getVisibility() == View.VISIBLE){
            return;
        }
        if(statusLogView.getVisibility() == View.VISIBLE){
            closeStatusLog(null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Stops live updates, pending reloads and the countdown before leaving, so no callback
        // tries to update this finished screen.
        if(pusherHelper != null){
            pusherHelper.disconect();
        }
        if(reloadHandler != null){
            reloadHandler.removeCallbacks(reloadRunnable);
        }
        cancelTimer();
        // Clears the static handoff so a later launch cannot show this order by mistake.
        order = null;
        orderUuid = null;
        super.finish();
    }

    public void closePressed(View view){
        onBackPressed();
    }

    public void statusPressed(View view){
        // Needs a loaded order, since the log rows are only filled in by updateStatus().
        if(order == null){
            return;
        }
        if(statusLogView.getVisibility() == View.GONE){
            statusLogView.setVisibility(View.VISIBLE);
            statusLogView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    public void closeStatusLog(View view){
        if(statusLogView.getVisibility() == View.VISIBLE){
            statusLogView.setVisibility(View.GONE);
            statusLogView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        }
    }

    /**
     * Full refresh from the server. The Pusher link and countdown are torn down first;
     * updateStatus() then calls setupPusher(), which sets them up again only if the order is still
     * in the sent state.
     */
    private void load(){
        if(pusherHelper !=null){
            pusherHelper.disconect();
        }
        cancelTimer();

        // When a full order is already on screen, the refresh runs silently without the loading
        // overlay.
        if(order == null || !order.isFull()){
            loadingView.show();
        }

        OrderServices.getOrder(this, orderUuid, new OrderCallback() {
            @Override
            public void onSuccess(Order order) {
                // RESULT_OK tells the caller to refresh its list; it is set on the first load and
                // whenever status or payment status differs from the order shown before.
                if(OrderDetailActivity.order != null) {
                    if (OrderDetailActivity.order.status != order.status || OrderDetailActivity.order.paymentStatus != order.paymentStatus) {
                        setResult(RESULT_OK);
                    }
                }
                else{
                    setResult(RESULT_OK);
                }

                loadingView.dismiss();

                // The fresh order replaces the static one before configure(), which reads only the
                // static field.
                OrderDetailActivity.order = order;

                configure();
            }
            @Override
            public void onFailure(ApiError apiError) {
                loadingView.dismiss();
                DialogBuilder.dialogWithMessage(OrderDetailActivity.this, apiError.getMessage());
            }
        });
    }

    public void extraTaxPressed(View view){
        DialogBuilder.dialogWithMessage(this, PreferenceData.extraTaxExplain());
    }

    private void configure(){

        // Cancels any pending reload, because updateStatus() below may post a new one; this keeps
        // at most one reload queued.
        reloadHandler.removeCallbacks(reloadRunnable);

        // A new adapter is built on every configure, so its review-pending state starts over;
        // setStage() uses that state to decide whether to call loadOrderFinish().
        adapter = new OrderDetailAdapter(this, order);
        adapter.listener = this;
        recycler.setAdapter(adapter);

        if (orderData.getVisibility() == View.GONE){
            orderData.setVisibility(View.VISIBLE);
            orderData.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_top));
        }

        // A chatStatus of 1 marks unread chat messages and shows the badge; chatPressed() sets it
        // back to 0.
        if(order.chatStatus == 1){
            chatNew.setVisibility(View.VISIBLE);
        }
        else{
            chatNew.setVisibility(View.GONE);
        }

        ImageHelper.loadImageForView(listingImage, order.listingImagePath, order.listingImageDomain);
        listing.setText(order.listingName);
        reference.setText(String.format("Pedido\n#%s", order.reference));

        subtotal.setText(Utils.stringForMoneyInCents(order.subtotal));

        if(order.isDelivery){
            shipping.setTitle("Entrega");
            // A shipping value of 0 shows "Grátis" and -1 shows "-"; any other value is formatted
            // as cents.
            if(order.shippingValue == 0){
                shipping.setText("Grátis");
            }
            else if(order.shippingValue == -1){
                shipping.setText("-");
            }
            else{
                shipping.setText(Utils.stringForMoneyInCents(order.shippingValue));
            }
        }
        else{
            shipping.setTitle("Retirada no local");
            shipping.setText("-");
        }

        // The extra-tax line is only filled in when there is a tax; its title and explanation text
        // come from PreferenceData.
        if(order.extraTax > 0){
            extraTax.setVisibility(View.VISIBLE);
            extraTax.setTitle(PreferenceData.extraTaxTitle());
            extraTax.setText(Utils.stringForMoneyInCents(order.extraTax));
        }

        // Each credit or discount line is shown only for a positive cent amount and hidden
        // otherwise, so a reused layout never keeps an old value.
        if(order.creditinCents > 0){
            cashbackRobin.setVisibility(View.VISIBLE);
            cashbackRobin.setText(Utils.stringForMoneyInCents(order.creditinCents));
        }
        else{
            cashbackRobin.setVisibility(View.GONE);
        }
        if(order.specialCreditinCents > 0){
            cashbackSpecial.setVisibility(View.VISIBLE);
            cashbackSpecial.setText(Utils.stringForMoneyInCents(order.specialCreditinCents));
        }
        else{
            cashbackSpecial.setVisibility(View.GONE);
        }
        if(order.listingCupomInCents > 0){
            cupomListing.setVisibility(View.VISIBLE);
            cupomListing.setText(Utils.stringForMoneyInCents(order.listingCupomInCents));
        }
        else{
            cupomListing.setVisibility(View.GONE);
        }
        if(order.discountInCents > 0){
            cupom.setVisibility(View.VISIBLE);
            cupom.setText(Utils.stringForMoneyInCents(order.discountInCents));
        }
        else{
            cupom.setVisibility(View.GONE);
        }

        if(order.paymentMethod == null){
            payment.setVisibility(View.GONE);
        }
        else{
            payment.setVisibility(View.VISIBLE);
            // Online card and PIX both count as paid in the app; other methods are paid on
            // delivery or pickup, depending on isDelivery.
            if(order.paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline || order.paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                payment.setTitle("Pago pelo app");
            }
            else{
                if(order.isDelivery) {
                    payment.setTitle("Pago na entrega");
                }
                else{
                    payment.setTitle("Pago na retirada");
                }
            }
            payment.setText(order.paymentMethod.fullName);
        }

        total.setText(Utils.stringForMoneyInCents(order.getFinalValue()));

        // Donated orders show the received amount with the donation coin; other orders show
        // cashbackAward(). The bold span starts after the fixed prefix: "Você doou " is 10
        // characters and "Você ganhou " is 12, so it covers exactly the money text; 33 is the
        // value of SPAN_EXCLUSIVE_EXCLUSIVE.
        if(order.cashbackAward() > 0){
            awardLayout.setVisibility(View.VISIBLE);
            if(order.donate){
                coin.setImageResource(R.drawable.cashback_doacao);
                String money = Utils.stringForMoneyInCents(order.cashbackReceived);
                SpannableString s = new SpannableString(String.format("Você doou %s neste pedido", money));
                s.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 10, 10+money.length(), 33);
                awardText.setText(s);
            }
            else {
                coin.setImageResource(R.drawable.coin);
                String money = Utils.stringForMoneyInCents(order.cashbackAward());
                SpannableString s = new SpannableString(String.format("Você ganhou %s de volta neste pedido", money));
                s.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 12, 12+money.length(), 33);
                awardText.setText(s);
            }
        }
        else{
            awardLayout.setVisibility(View.GONE);
        }

        if(order.redo){
            redoButton.setVisibility(View.VISIBLE);
        }
        else{
            redoButton.setVisibility(View.GONE);
        }

        // Integrated listings with a WhatsApp number swap the chat button for WhatsApp; without
        // one the chat button stays but is dimmed, and chatPressed() explains that chat is off.
        if(order.listingHasIntegration){
            if(order.listingWhatsapp!=null) {
                whatsappbutton.setVisibility(View.VISIBLE);
                chatButton.setVisibility(View.GONE);
            }
            else{
                chat.setAlpha(0.8f);
                chatIcon.setColorFilter(ContextCompat.getColor(this,R.color.textLight));
            }
        }

        updateStatus();
    }

    private void updateStatus(){

        // Each log row after "sent" is shown only when its timestamp exists, so the log lists only
        // the steps the order has reached.
        sentLog.setText(DateUtils.stringFromDateWithHour(order.createdAt));
        if(order.confirmedAt!=null){
            confirmedLog.setText(DateUtils.stringFromDateWithHour(order.confirmedAt));
            confirmedLog.setVisibility(View.VISIBLE);
        }
        else{
            confirmedLog.setVisibility(View.GONE);
        }
        if(order.shippedAt!=null){
            shippedLog.setText(DateUtils.stringFromDateWithHour(order.shippedAt));
            shippedLog.setVisibility(View.VISIBLE);
            // For pickup orders the shipped row shows "Pronto para retirada" instead of the
            // timestamp it was just given.
            if(!order.isDelivery) {
                shippedLog.setText("Pronto para retirada");
            }

        }
        else{
            shippedLog.setVisibility(View.GONE);
        }
        if(order.askCancelAt!=null){
            askCancelLog.setText(DateUtils.stringFromDateWithHour(order.askCancelAt));
            askCancelLog.setVisibility(View.VISIBLE);
        }
        else{
            askCancelLog.setVisibility(View.GONE);
        }
        if(order.canceledAt!=null){
            cancelLog.setText(DateUtils.stringFromDateWithHour(order.canceledAt));
            cancelLog.setVisibility(View.VISIBLE);
        }
        else{
            cancelLog.setVisibility(View.GONE);
        }

        // Options appear only once the order status id is past ORDER_SENT, that is, once the
        // listing has acted on it.
        if(order.status.getId() > Order.OrderStatus.ORDER_SENT.getId()){
            showOptions();
        }
        else{
            hideOptions();
        }

        statusDot.setVisibility(View.VISIBLE);
        status.setTextColor(ContextCompat.getColor(this,order.status.color));
        // Hidden by default and shown again only in the waiting-for-PIX branch, so the button
        // never outlives that state.
        pixButton.setVisibility(View.GONE);


        // Sent orders are split by payment status: authorized waits for the listing (stage 2),
        // waiting-for-PIX shows the PIX dialog and polls every 30 s, and anything else waits for
        // payment (stage 1).
        if(order.status == Order.OrderStatus.ORDER_SENT){
            if(order.paymentStatus == Order.PaymentStatus.PAYMENT_AUTHORIZED){
                setStage(2);
                status.setText("Aguardando confirmação do estabelecimento");
            }
            else if(order.paymentStatus == Order.PaymentStatus.PAYMENT_WAITING_PIX){
                setStage(2);
                status.setText("Aguardando pagamento do PIX");
                pixButton.setVisibility(View.VISIBLE);
                pix.show();
                reloadHandler.postDelayed(reloadRunnable,30000);
            }
            else{
                setStage(1);
                status.setText("Aguardando confirmação do pagamento");
            }
        }
        else if(order.status == Order.OrderStatus.ORDER_CONFIRMED){
            setStage(3);
            status.setTextColor(ContextCompat.getColor(this,R.color.textLight));
            // Example for a delivery: "Confirmado\n" is 11 characters and "Previsão de entrega "
            // adds 20, so the time range starts at 31; "retirada" is one letter longer, giving 32.
            // The range is enlarged, bolded and darkened, and the first 10 characters,
            // "Confirmado", are green.
            String minMax = String.format("%s - %s", DateUtils.stringFromHour(order.deliveryTime()), DateUtils.stringFromHour(order.deliveryMaxTime()));
            SpannableString text;
            int start;
            if(order.isDelivery) {
                text = new SpannableString(String.format("Confirmado\nPrevisão de entrega %s", minMax));
                start = 31;
            }
            else{
                text = new SpannableString(String.format("Confirmado\nPrevisão de retirada %s", minMax));
                start = 32;
            }
            text.setSpan(new RelativeSizeSpan(1.5f),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new CustomTypefaceSpan(RobinApplication.bold),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textDark)),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.appGreen)),0,10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            status.setText(text);
        }
        else if(order.status == Order.OrderStatus.ORDER_SHIPPED){
            setStage(4);
            status.setTextColor(ContextCompat.getColor(this,R.color.textLight));
            // Same layout as the confirmed text: "Saiu para entrega" is 17 characters, plus the
            // newline and "Previsão de entrega " gives 38; "Pronto para retirada" is 20, giving
            // 42. end marks the first line, which is colored green.
            String minMax = String.format("%s - %s", DateUtils.stringFromHour(order.deliveryTime()), DateUtils.stringFromHour(order.deliveryMaxTime()));
            SpannableString text;
            int start;
            int end;
            if(order.isDelivery) {
                text = new SpannableString(String.format("Saiu para entrega\nPrevisão de entrega %s", minMax));
                start = 38;
                end = 17;
            }
            else{
                text = new SpannableString(String.format("Pronto para retirada\nPrevisão de retirada %s", minMax));
                start = 42;
                end = 20;
            }
            text.setSpan(new RelativeSizeSpan(1.5f),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new CustomTypefaceSpan(RobinApplication.bold),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.textDark)),start,start+minMax.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.appGreen)),0,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            status.setText(text);
        }
        else if(order.status == Order.OrderStatus.ORDER_DELIVERED){
            setStage(4);
            status.setText("Pedido entregue");
        }
        else if(order.status == Order.OrderStatus.ORDER_PICKEDUP){
            setStage(4);
            status.setText("Pedido retirado");
        }
        else if(order.status == Order.OrderStatus.ORDER_CONCLUDED){
            setStage(4);
            status.setText("Pedido concluido");
        }
        else {
            // Every other status is a final failure state; a refused payment is reported first,
            // whatever the status, and the award is hidden since none is paid.
            setStage(4);
            if(order.paymentStatus == Order.PaymentStatus.PAYMENT_NOT_AUTHORIZED){
                status.setText("Pagamento recusado");
            }
            else if(order.status == Order.OrderStatus.ORDER_LOST){
                status.setText("Pedido perdido");
            }
            else{
                status.setText("Pedido cancelado");
            }
            awardLayout.setVisibility(View.GONE);
        }

        // Reset first, so the cancel notice only shows when the current order supplies extra
        // cancel text.
        askCancel.setVisibility(View.GONE);

        if(order.changePayment){
            changePaymentButton.setVisibility(View.VISIBLE);
        }
        else{
            changePaymentButton.setVisibility(View.GONE);
        }

        if(order.canRetry){
            resendButton.setVisibility(View.VISIBLE);
        }
        else{
            resendButton.setVisibility(View.GONE);
        }

        if(order.hasExtraCancelText()){
            askCancel.setVisibility(View.VISIBLE);
            askCancel.setText(order.extraCancelText());
        }

        // Called on every status update so the live link and countdown follow the status that was
        // just drawn.
        setupPusher();
    }

    private void setStage(int stage){
        // The previous stage decides the animation: moving from 2 to 3 holds stage 3 for one
        // second before advancing to 4; any other move to 3 jumps to 4 at once.
        int oldStage = statusBar.getStage();
        statusBar.setStage(stage);

        if(oldStage == 2 && stage == 3){
            askCancel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setStage(4);
                }
            },1000);
        }
        else if(stage == 3){
            statusBar.setStage(4);
        }

        // Once a confirmed order is shown at stage 3 or more and the adapter has no pending review
        // yet, the finish data is fetched; the review prompt itself still depends on
        // showReviewDialog.
        if(stage >= 3 && adapter.getPendent() == null && order.status==Order.OrderStatus.ORDER_CONFIRMED){
            loadOrderFinish();
        }
    }

    private void showOptions(){
        options.setVisibility(View.VISIBLE);
    }

    private void hideOptions(){
        options.setVisibility(View.GONE);
    }

    /**
     * Live updates only matter while the order is sent and waiting for a payment or the listing;
     * in every other state, or with no order, the link and countdown are stopped.
     */
    private void setupPusher(){
        if(order!=null) {
            if (order.status == Order.OrderStatus.ORDER_SENT) {
                // Events are bound only when not yet connected, so repeated updateStatus() calls
                // do not bind handlers twice on the same channel.
                if(!pusherHelper.isConnected()){
                    pusherHelper.setChannel(orderUuid);
                    pusherHelper.bindEvent("order_payment_processed", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(PusherEvent event) {
                            // Pusher callbacks run off the main thread, so each handler posts its
                            // work to a view before touching UI or order state.
                            listing.post(new Runnable() {
                                @Override
                                public void run() {
                                    processOrder();
                                }
                            });
                        }
                    });
                    // A processed PIX payment changes server data the app does not hold, so it
                    // triggers a full reload instead of a local update.
                    pusherHelper.bindEvent("order_pix_processed", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(PusherEvent event) {
                            listing.post(new Runnable() {
                                @Override
                                public void run() {
                                    load();
                                }
                            });
                        }
                    });
                    pusherHelper.bindEvent("order_confirmed", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(PusherEvent event) {
                            listing.post(new Runnable() {
                                @Override
                                public void run() {
                                    confirmOrder();
                                }
                            });
                        }
                    });
                    pusherHelper.bindEvent("order_canceled", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(PusherEvent event) {
                            listing.post(new Runnable() {
                                @Override
                                public void run() {
                                    cancelOrder();
                                }
                            });
                        }
                    });
                    pusherHelper.connect();
                }
                if(order.paymentStatus == Order.PaymentStatus.PAYMENT_AUTHORIZED){
                    // Countdown until 270 seconds after the order was created
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(order.createdAt);
                    cal.add(Calendar.SECOND, 270);
                    Date future = cal.getTime();

                    Date now = new Date();

                    // Remaining whole seconds, split into minutes and seconds. Example: an order
                    // created 100 s ago gives diff 170, so 2:50. A negative diff keeps minutes at
                    // 0 with negative seconds, and the first tick in updateTimer() then ends the
                    // countdown.
                    long diff = (future.getTime() - now.getTime())/1000;

                    waitingMinuts = (int) (diff/60);
                    waitingSecconds = (int) (diff - waitingMinuts*60);

                    // Any previous countdown is cancelled before a new one starts, so only one
                    // timer task ticks at a time.
                    cancelTimer();

                    waitingTaks = new TimerTask() {
                        public void run() {
                            updateTimer();
                        }
                    };

                    waitingTimer = new Timer();
                    // Fixed rate from 0 ms: the first tick runs at once, so the displayed time
                    // starts one second below the computed value.
                    waitingTimer.scheduleAtFixedRate(waitingTaks,0,1000);


                }
            } else {
                pusherHelper.disconect();
                cancelTimer();
            }
        }
        else{
            pusherHelper.disconect();
            cancelTimer();
        }
    }

    /**
     * Marks the payment authorized locally. For PIX the creation time is reset to now, so the 270
     * s countdown in setupPusher() counts from the payment, not from when the order was placed.
     */
    private void processOrder(){
        order.paymentStatus = Order.PaymentStatus.PAYMENT_AUTHORIZED;
        if(order.paymentMethod != null && order.paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix){
            order.createdAt = new Date();
        }
        status.post(new Runnable() {
            @Override
            public void run() {
                updateStatus();
            }
        });
    }


    /**
     * Local update from the confirmation event; updateStatus() then sees a status other than sent,
     * so setupPusher() disconnects and stops the countdown.
     */
    private void confirmOrder(){
        setResult(RESULT_OK);
        order.status = Order.OrderStatus.ORDER_CONFIRMED;
        order.confirmedAt = new Date();
        status.post(new Runnable() {
            @Override
            public void run() {
                updateStatus();
            }
        });
    }

    /**
     * Cancellation details come from the server, so the order is reloaded in full.
     */
    private void cancelOrder(){
        load();
    }

    /**
     * Checks the server right after subscribing, to catch a change that happened between the last
     * load and the subscription and therefore sent no event.
     */
    @Override
    public void pusherDidConnect() {
        if(order!=null){
            listingImage.post(new Runnable() {
                @Override
                public void run() {
                    OrderServices.getOrder(OrderDetailActivity.this, OrderDetailActivity.orderUuid, new OrderCallback() {
                        @Override
                        public void onSuccess(Order order) {

                            // The local order parameter is the fresh server copy, while
                            // confirmOrder() and processOrder() change the static order; only the
                            // PIX branch replaces the static order with the server copy.
                            if(order.status == Order.OrderStatus.ORDER_CONFIRMED){
                                confirmOrder();
                            }
                            else if(order.status == Order.OrderStatus.ORDER_CANCELED){
                                cancelOrder();
                            }

                            if(order.paymentStatus == Order.PaymentStatus.PAYMENT_AUTHORIZED){
                                processOrder();
                            }
                            else if(order.paymentStatus == Order.PaymentStatus.PAYMENT_WAITING_PIX){
                                OrderDetailActivity.order = order;
                                configure();
                            }
                        }

                        @Override
                        public void onFailure(ApiError apiError) {

                        }
                    });
                }
            });
        }
    }

    public void chatPressed(View view){
        if(order.listingHasIntegration) {
            // The bold spans cover "Chat" (32 to 36) and "Ligar" (65 to 70), the latter also red,
            // pointing the user to the call button.
            SpannableString  s = new SpannableString("Este estabelecimento está com o Chat desativado. Utilize o botão Ligar para entrar em contato.");
            s.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 32, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 65, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.appRed)), 65, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            DialogBuilder.dialogWithMessage(this,s);
        }
        else {
            // Opening the chat clears the unread badge here and hands the order over through
            // ChatActivity's static field.
            order.chatStatus = 0;
            chatNew.setVisibility(View.GONE);
            ChatActivity.order = order;
            callNewActivity(ChatActivity.class, null);
        }
    }

    public void callPressed(View view) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.listingPhone)));
    }

    public void whatsappPressed(View view){
        String phone = order.listingWhatsapp;
        // Opens the WhatsApp deep link for the listing's number; if no app handles the link,
        // startActivity throws, the exception is caught and logged, and nothing else happens.
        try{
            String url = "whatsapp://send?phone=" + phone;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels both the task and the timer; a cancelled Timer cannot be reused, which is why
     * setupPusher() creates a new one each time.
     */
    private void cancelTimer(){
        if(waitingTaks!=null){
            waitingTaks.cancel();
        }
        if(waitingTimer!=null){
            waitingTimer.cancel();
            waitingTimer.purge();
        }
    }

    /**
     * Runs on the Timer thread once per second. Example: 0:00 goes to seconds -1, which wraps to
     * 59 and drops minutes to -1; that is clamped to 0:00, the timer stops and a reload is queued
     * 20 s later. Only the text update is posted to the main thread.
     */
    public void updateTimer(){
        waitingSecconds--;
        if(waitingSecconds < 0){
            waitingSecconds = 59;
            waitingMinuts--;
            if(waitingMinuts < 0){
                waitingMinuts = 0;
                waitingSecconds = 0;
                cancelTimer();
                reloadHandler.postDelayed(reloadRunnable,20000);
            }
        }

        status.post(new Runnable() {
            @Override
            public void run() {
                status.setText(String.format("Aguardando confirmação (%d:%02d)",waitingMinuts,waitingSecconds));
            }
        });

    }

    /**
     * Live updates stop before retrying so no event for the old attempt changes the screen. A PIX
     * order lets the customer pick a method again; any other order is retried as it was, with zero
     * change.
     */
    public void resendPressed(View view){
        if(pusherHelper !=null){
            pusherHelper.disconect();
        }
        cancelTimer();
        resend = true;
        if(order.paymentMethod != null && order.paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix){
            showPaymentSelector();
        }
        else{
            proceedResend(null,0);
        }
    }

    /**
     * Shows the blocking send dialog, then posts either a retry or a payment change, depending on
     * resend. On success the returned order and its id replace the static ones, which can give a
     * new channel id, and it is stored as the active order before reconfiguring.
     */
    private void proceedResend(PaymentMethod paymentMethod, int change){
        sendOrderDialog.show();
        OrderCallback orderCallback = new OrderCallback() {
            @Override
            public void onSuccess(Order order) {
                setResult(RESULT_OK);
                sendOrderDialog.dismiss();

                OrderDetailActivity.order = order;
                OrderDetailActivity.orderUuid = order.id;
                PreferenceData.setActiveOrder(order);

                configure();
            }

            @Override
            public void onFailure(ApiError apiError) {
                sendOrderDialog.dismiss();
                DialogBuilder.dialogWithMessage(OrderDetailActivity.this, apiError.getMessage());
            }
        };
        if(resend) {
            OrderServices.retryOrder(this, orderUuid, paymentMethod, change, orderCallback);
        }
        else{
            OrderServices.changePayment(this, orderUuid, paymentMethod, change, orderCallback);
        }
    }

    public void helpPressed(View view){
        SuportActivity.order = order;
        callNewActivity(SuportActivity.class, null);
    }

    /**
     * Copies the code at once, then puts the button back in its "copy" state so the dialog opens
     * ready for another copy.
     */
    public void pixPressed(View view){
        copyPix();
        copyButton.setBackgroundResource(R.color.appBlue);
        copyButton.setText("Copiar código PIX");
        copyButton.setImageResource(-1);
        pix.show();
    }

    /**
     * The button turns green with a check to confirm the copy; the clipboard gets the raw order.qr
     * text.
     */
    private void copyPix(){
        copyButton.setBackgroundResource(R.color.appGreen);
        copyButton.setText("Código copiado");
        copyButton.setImageResource(R.drawable.check);

        ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("link", order.qr);
        copy.setPrimaryClip(clipData);
        Toast.makeText(this, "Código PIX copiado", Toast.LENGTH_SHORT).show();
    }

    private void showPIXQr(){
        // The QR bitmap is generated from order.qr at 250 dp converted to pixels, so it has the
        // same physical size on any screen.
        int dimen = (int)Utils.dpToPx(250);
        QRGEncoder qrgEncoder = new QRGEncoder(order.qr, null, "TEXT_TYPE", dimen);
        pixQrText.setText(String.format("Pix DorsaVan pedido #%s", order.reference));
        pixQrImage.setImageBitmap(qrgEncoder.getBitmap());
        pixQr.show();
    }


    /**
     * Fetches review and banner data. A pending review always goes to the adapter; a prompt is
     * shown only if showReviewDialog is set, and failures are ignored.
     */
    private void loadOrderFinish(){
        OrderServices.orderFinish(this, new JSONCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                ReviewPendent reviewPendent = null;
                JSONObject banner = null;

                if(jsonObject!=null){
                    try {
                        if(jsonObject.has("review") && !jsonObject.isNull("review")) {
                            reviewPendent = new ReviewPendent(jsonObject.getJSONObject("review"));
                            adapter.setPendent(reviewPendent);
                        }

                        if(jsonObject.has("banner") && !jsonObject.isNull("banner")) {
                            banner = jsonObject.getJSONObject("banner");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Priority: a server banner first; otherwise a pending review is offered with
                // about 60% chance (random above 0.4) and the invite banner otherwise; with no
                // review the invite shows. The flag is then cleared so at most one prompt appears.
                if(showReviewDialog){
                    if(banner!=null){
                        showFinishBanner(banner);
                    }
                    else{
                        if(reviewPendent!=null){
                            if(Math.random() > 0.4) {
                                showReviewDialog(reviewPendent);
                            }
                            else{
                                showInviteBanner();
                            }
                        }
                        else {
                            showInviteBanner();
                        }
                    }
                    showReviewDialog = false;
                }
            }
            @Override
            public void onFailure(ApiError apiError) {

            }
        });
    }

    private void showFinishBanner(JSONObject object){
        try {
            new InAppNotification(object).getDialog(this).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showReviewDialog(ReviewPendent reviewPendent){
        // The null check repeats the caller's, so the method is also fine to call on its own.
        if(reviewPendent == null){
            return;
        }
        View reviewView = View.inflate(this,R.layout.dialog_review, null);

        ((TextView)reviewView.findViewById(R.id.listing)).setText(reviewPendent.listing);
        ((TextView)reviewView.findViewById(R.id.reference)).setText(String.format("#%s",reviewPendent.reference));
        ((TextView)reviewView.findViewById(R.id.date)).setText(DateUtils.stringFromDateWithHour(reviewPendent.createdAt));
        ImageHelper.loadImageForView((ImageView)reviewView.findViewById(R.id.listing_image),reviewPendent.imagePath,reviewPendent.imageDomain);

        DialogBuilder builder = new DialogBuilder(OrderDetailActivity.this);
        builder.setContent(reviewView);
        Dialog dialog = builder.create();
        builder.setConfirmButton("Avaliar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                reviewPressed(reviewPendent);
            }
        });
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void reviewPressed(ReviewPendent reviewPendent) {
        ReviewDetailActivity.pendent = reviewPendent;
        callNewActivityForResult(ReviewDetailActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult activityResult) {
                if(activityResult.getResultCode() == RESULT_OK) {
                    adapter.setPendent(null);
                }
            }
        });
    }

    private void showInviteBanner(){

        View viewDialog = View.inflate(this,R.layout.dialog_invite_banner, null);
        TextView textView = viewDialog.findViewById(R.id.invite_message);

        SpannableString text;
        // The reward amount is shown only when the "inviteMoney" configuration is 1 and
        // "inviteMoneyQtd" is a positive cent amount. Its span starts at 28: "Convide seus amigos"
        // is 19 characters, plus the newline and "e ganhe ". Its first two characters are drawn at
        // 0.8 size.
        if(PreferenceData.getConfiguration("inviteMoney") != null){
            int inviteMoney = Integer.valueOf(PreferenceData.getConfiguration("inviteMoney"));
            int money = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyQtd"));
            if(inviteMoney == 1 && money > 0){
                String moneyString = Utils.stringForMoneyInCents(money);
                text = new SpannableString(String.format("Convide seus amigos\ne ganhe %s",moneyString));
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,R.color.appGreen)),28,28+moneyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new CustomTypefaceSpan(RobinApplication.bold),28,28+moneyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.8f), 28,30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else{
                text = new SpannableString("Convide seus amigos");
            }
        }
        else{
            text = new SpannableString("Convide seus amigos");
        }
        textView.setText(text);

        DialogBuilder builder = new DialogBuilder(OrderDetailActivity.this);
        builder.setContent(viewDialog);
        Dialog dialog = builder.create();
        builder.setConfirmButton("Convidar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invitePressed();
            }
        });
        builder.setCancelButton("Agora não");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void invitePressed(){
        callNewActivity(InviteActivity.class,null);
    }

    private void showPaymentSelector(){
        // The listing's methods are fetched once per screen; later openings reuse the cached
        // adapter and only reset the selection.
        if(paymentAdapter!=null){
            proceedShowPaymentSelector();
            return;
        }

        showIndicator();
        ListingServices.getListingPaymentMethods(this, order.listing_id, new PaymentMethodsCallback() {
            @Override
            public void onSuccess(PaymentMethod paymentMethod, ArrayList<PaymentMethod> debit, ArrayList<PaymentMethod> credit, ArrayList<PaymentMethod> online, ArrayList<PaymentMethod> other, boolean hasPix, ArrayList<OnlinePaymentMethod> cards) {

                // Groups the offline methods into money, debit, credit and other, skipping empty
                // groups; cash is one group built from the single method the service returns.
                ArrayList<PaymentMethodObject> array = new ArrayList<>();
                if(paymentMethod!=null) {
                    ArrayList<PaymentMethod> methodsL = new ArrayList<>();
                    methodsL.add(paymentMethod);
                    array.add(new PaymentMethodObject(methodsL, "Dinheiro", PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney));
                }
                if(debit!=null && debit.size() > 0){
                    array.add(new PaymentMethodObject(debit,"Cartão de Débito (Máquina)", PaymentMethod.PaymentMethodType.PaymentMethodTypeDebit));
                }
                if(credit!=null && credit.size() > 0){
                    array.add(new PaymentMethodObject(credit,"Cartão de Crédito (Máquina)", PaymentMethod.PaymentMethodType.PaymentMethodTypeCredit));
                }
                if(other!=null && other.size() > 0){
                    array.add(new PaymentMethodObject(other,"Outros", PaymentMethod.PaymentMethodType.PaymentMethodTypeOther));
                }

                paymentAdapter = new PaymentAdapter(OrderDetailActivity.this,OrderDetailActivity.this,array);
                paymentAdapter.setCards(cards);
                paymentRecycler.setAdapter(paymentAdapter);
                onlineMethods = online;
                OrderDetailActivity.this.hasPix = hasPix;
                dismissIndicator();

                proceedShowPaymentSelector();
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(OrderDetailActivity.this, apiError.getMessage());
            }
        });


    }

    private boolean showPixOption(){
        // PIX is only offered when retrying an order, never when changing the payment of an
        // existing one.
        return hasPix && resend;
    }

    private void proceedShowPaymentSelector(){
        // Clears any earlier choice so a stale selection cannot be confirmed after the selector
        // reopens.
        paymentAdapter.setSelectedMethod(null);
        pixSelection.setVisibility(View.GONE);

        // Opens the app tab when there are online methods or PIX is offered; otherwise it opens
        // the pay-on-delivery tab and hides the app tab.
        if(onlineMethods == null || onlineMethods.size() == 0 ){
            if(showPixOption()){
                payAppButton.setVisibility(View.VISIBLE);
                payAppPressed(null);
            }
            else {
                payAppButton.setVisibility(View.GONE);
                payShippingPressed(null);
            }
        }
        else {
            payAppButton.setVisibility(View.VISIBLE);
            payAppPressed(null);
        }
        // The delivery tab is hidden when the adapter has no offline groups, leaving only online
        // payment.
        if(paymentAdapter.getOfflineMethodsArray().size() == 0){
            payShippingButton.setVisibility(View.GONE);
        }
        else{
            payShippingButton.setVisibility(View.VISIBLE);
        }
        paymentSelector.setVisibility(View.VISIBLE);
        paymentSelector.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    }

    public void cancelPaymentPressed(View view){
        paymentSelector.setVisibility(View.GONE);
        paymentSelector.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    public void confirmPaymentPressed(View view){
        if(paymentAdapter.getSelectedMethod() == null){
            DialogBuilder.dialogWithMessage(this,"Selecione um método de pagamento");
            return;
        }

        // Cash asks whether change is needed: "Sim" opens the change dialog set to zero, showing
        // the total to pay, and "Não" resends with zero change. PIX requires a CPF/CNPJ first;
        // other methods are posted right away.
        if(paymentAdapter.getSelectedMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney){
            cancelPaymentPressed(null);
            DialogBuilder.dialogWithMessage(this,"Precisa de troco?","Sim", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeText.setText(String.format("Troco para quanto? (Valor a pagar %s)",Utils.stringForMoneyInCents(order.getTotalValue())));
                    changeForm.setText("R$0,00");
                    changeDialog.show();
                }
            }, "Não", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    proceedResend(paymentAdapter.getSelectedMethod(),0);
                }
            });
        }
        else if(paymentAdapter.getSelectedMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix){
            documentForm.setText("");
            documentDialog.show();
        }
        else{
            cancelPaymentPressed(null);
            proceedResend(paymentAdapter.getSelectedMethod(),0);
        }
    }

    public void payAppPressed(View view){
        payAppButton.setBackgroundResource(R.color.appGreen);
        payShippingButton.setBackgroundResource(R.color.background);
        payAppText.setTextColor(Color.WHITE);
        payShippingText.setTextColor(ContextCompat.getColor(this,R.color.textDark));
        // Type 0 makes the adapter show online methods. The list is hidden when there are none,
        // leaving only the PIX row if PIX is offered.
        paymentAdapter.setType(0);
        if(showPixOption()){
            paymentPixView.setVisibility(View.VISIBLE);
        }
        else{
            paymentPixView.setVisibility(View.GONE);
        }
        if(onlineMethods == null || onlineMethods.size()==0){
            paymentRecycler.setVisibility(View.GONE);
        }
        else{
            paymentRecycler.setVisibility(View.VISIBLE);
        }
    }

    public void payShippingPressed(View view){
        paymentRecycler.setVisibility(View.VISIBLE);
        payShippingButton.setBackgroundResource(R.color.appGreen);
        payAppButton.setBackgroundResource(R.color.background);
        payShippingText.setTextColor(Color.WHITE);
        payAppText.setTextColor(ContextCompat.getColor(this,R.color.textDark));
        // Type 1 makes the adapter show the offline groups; PIX belongs to the app tab and is
        // hidden here.
        paymentAdapter.setType(1);
        paymentPixView.setVisibility(View.GONE);
    }

    public void pixSelected(View view){
        // PIX is not in the adapter's lists, so it is selected through PaymentMethod.pix() and
        // marked with its own check; methodSelected and didSelectItem clear that check.
        paymentAdapter.setSelectedMethod(PaymentMethod.pix());
        pixSelection.setVisibility(View.VISIBLE);
    }

    @Override
    public void newCardSelected() {
        // After a new card is registered, the card list is fetched again so the new card can be
        // chosen without reopening the selector.
        callNewActivityForResult(RegisterCardActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult activityResult) {
                if(activityResult.getResultCode() == RESULT_OK){
                    loadCards();
                }
            }
        });
    }

    private void loadCards(){
        showIndicator();
        OnlinePaymentMethodServices.getOnlinePaymentMethods(this, new OnlinePaymentMethodCallback() {
            @Override
            public void onSuccess(ArrayList<OnlinePaymentMethod> cards) {
                dismissIndicator();
                paymentAdapter.setCards(cards);
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(OrderDetailActivity.this, apiError.getMessage());
            }
        });
    }

    @Override
    public void methodSelected(PaymentMethod method) {
        pixSelection.setVisibility(View.GONE);
    }

    @Override
    public void offlineMethodSelected(String title, PaymentMethodObject method) {
        // The group is kept so that didSelectItem, getItemName and getImage can index its methods
        // by position in the list selector.
        paymentMethodObject = method;
        listSelectorView.show(title,method.methods);
    }

    @Override
    public boolean hasBrand(long id) {
        // Linear search by id among the listing's online methods; with no online methods no brand
        // is accepted.
        if(onlineMethods!=null){
            for (int i = 0 ; i < onlineMethods.size() ; i++){
                if(onlineMethods.get(i).id == id){
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public void didSelectItem(int pos) {
        paymentAdapter.setSelectedMethod(paymentMethodObject.methods.get(pos));
        listSelectorView.dismiss();
        pixSelection.setVisibility(View.GONE);
    }

    @Override
    public String getItemName(int pos) {
        return paymentMethodObject.methods.get(pos).fullName;
    }

    @Override
    public void getImage(final ImageView view, final int position){
        // Rows are only given an image when the method has an image URL. A downloaded bitmap is
        // cached on the method, and the view's tag is checked so a recycled row does not show the
        // image of a position it no longer holds.
        if(paymentMethodObject.methods.get(position).imageUrl!=null && paymentMethodObject.methods.get(position).imageUrl.length() > 0) {
            view.setVisibility(View.VISIBLE);
            if(paymentMethodObject.methods.get(position).bitmap != null){
                view.setImageBitmap(paymentMethodObject.methods.get(position).bitmap);
            }
            else{
                view.setTag(position);
                ImageHelper.downloadImage(paymentMethodObject.methods.get(position).imageUrl, new ImageHelper.ImageHelperListener() {
                    @Override
                    public void didDownloadImage(Bitmap bitmap, String url) {
                        paymentMethodObject.methods.get(position).bitmap = bitmap;
                        if((int)view.getTag() == position) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }

    public void redoPressed(View view){
        // A non-empty cart needs consent: "Sim" clears it and calls this method again to open the
        // listing, "Não" does nothing.
        if(!Cart.isEmpty()){
            DialogBuilder.dialogWithMessage(this, "Seu carrinho não está vazio.\nDeseja limpar o carrinho e começar um novo?", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Cart.clearCart();
                    redoPressed(null);
                }
            }, "Não",null);
        }
        else {
            AnalyticsUtils.logListingView(order.listing_id, order.listingName, "redo_order");
            // Hands the listing id, the order to repeat and the open-cart request to
            // ListingDetailActivity through its static fields before it starts.
            ListingDetailActivity.listingId = order.listing_id;
            ListingDetailActivity.redoOrder = order;
            ListingDetailActivity.openCart = true;
            ListingDetailActivity.source = "redo_order";
            callNewActivity(ListingDetailActivity.class, null);
        }
    }

    public void changePaymentPressed(View view){
        // resend set to false makes proceedResend() call changePayment and hides the PIX option.
        resend = false;
        showPaymentSelector();
    }

    private BroadcastReceiver updateChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The badge is shown only for messages about this order, and only while the chat
            // screen is not open.
            if(intent.getStringExtra("order").compareTo(orderUuid)==0) {
                if (!ChatActivity.ACTIVITY_OPEN) {
                    chatNew.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
