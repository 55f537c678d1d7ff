/*
 * Lets the user choose how to pay for the cart and writes that choice back to Cart before leaving
 * the screen. There are two tabs: an in-app tab with online cards and a Pix row (adapter type 0),
 * and an on-delivery tab with offline methods (type 1). configureView builds the cash-change,
 * CPF/CNPJ and Pix how-to dialogs up front, then picks the starting tab from what Cart offers;
 * when online methods exist, loadCards fetches them and picks the tab once they arrive.
 * confirmPressed routes money through the change dialog and Pix through the document dialog, and
 * each confirming path ends in proceedConfirm. Offline groups open in the ListSelectorView, whose
 * callbacks index into paymentMethodObject.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethodObject;
import br.dorsavan.dorsavan.API.services.OnlinePaymentMethodServices;
import br.dorsavan.dorsavan.API.services.callbacks.OnlinePaymentMethodCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.PaymentAdapter;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DocumentMask;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class CartPaymentActivity extends DorsaVanActivity implements ListSelectorView.ListelectorViewListener, PaymentAdapter.PaymentAdapterListener {

    private AnimatedClickView payAppButton, payShippingButton;
    private TextView payAppText, payShippingText, changeText;
    private FormView documentForm, changeForm;
    private View bottomView, pixView, pixSelection;
    private PaymentAdapter adapter;
    private DocumentMask documentMask;
    private RecyclerView recycler;
    private Dialog documentDialog, changeDialog, pixDialog;
    private ListSelectorView listSelectorView;
    private LoadingListView loader;
    /**
     * Group last opened in the list selector by offlineMethodSelected; didSelectItem, getItemName
     * and getImage all index into its methods, so it has to be set before the selector is shown.
     */
    private PaymentMethodObject paymentMethodObject;
    /**
     * A GONE selector means "not shown yet": open() fades the selector in only from that state,
     * and loadCards hides it again so the next open() replays the entrance animations.
     */
    private View selectorLayout;

    @Override
    public int getContentView() {
        return R.layout.activity_cart_payment;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        payAppButton = findViewById(R.id.pay_app_button);
        payShippingButton = findViewById(R.id.pay_shipping_button);
        payAppText = findViewById(R.id.pay_app_text);
        payShippingText = findViewById(R.id.pay_shipping_text);
        selectorLayout = findViewById(R.id.selector_layout);
        bottomView = findViewById(R.id.bottom_view);
        loader = findViewById(R.id.loader);
        pixView = findViewById(R.id.pix_view);
        pixSelection = findViewById(R.id.pix_selection);

        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the offline methods only; online cards are added later through
        // setCards once loadCards succeeds.
        adapter = new PaymentAdapter(this, this, Cart.getOfflineMethodsArray());
        recycler.setAdapter(adapter);

        listSelectorView = findViewById(R.id.list_selector_view);
        listSelectorView.listener = this;

        DialogBuilder builder = new DialogBuilder(this);
        View changeView = View.inflate(this, R.layout.dialog_change, null);
        changeText = changeView.findViewById(R.id.text);
        changeForm = changeView.findViewById(R.id.change);
        changeForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is detached while the text is rewritten, so the setText below does
                // not call afterTextChanged again on itself.
                changeForm.removeTextChangedListener(this);
                try {
                    // The text is turned into a number of cents by stripping separators and the
                    // currency prefix. For example, typing 5 after "R$0,00" gives "R$0,005", which
                    // becomes "0005", which is 5 and is then reformatted. Text that does not
                    // parse, such as an empty field, throws and is left unchanged.
                    Integer value = Integer.parseInt(s.toString().replace(",", "").replace(".", "").replace("R$", ""));
                    String result = Utils.stringForMoneyInCents(value);
                    changeForm.setText(result);
                    // Keeps the caret at the end so the next typed digit is appended to the cents
                    // value.
                    changeForm.setSelection(result.length());

                } catch (Exception e) {

                }
                changeForm.addTextChangedListener(this);
            }
        });

        View.OnClickListener confirmCashListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(CartPaymentActivity.this);
                Integer change;
                try {
                    // Same stripping as the watcher, which yields the amount in cents; if it does
                    // not parse, the field is focused again and the dialog stays open.
                    change = Integer.parseInt(changeForm.getText().toString().replace(",", "").replace(".", "").replace("R$", ""));
                } catch (NumberFormatException e) {
                    Utils.beginEdit(changeForm);
                    return;
                }
                // Cart.total() is in cents, as its use with stringForMoneyInCents shows. An amount
                // equal to the total passes this check; only a smaller one is rejected.
                if (change < Cart.total()) {
                    DialogBuilder.dialogWithMessage(CartPaymentActivity.this, "O troco deve ser maior que o valor do pedido.");
                    Utils.beginEdit(changeForm);
                    return;
                }

                proceedConfirm(change);

                changeDialog.dismiss();
            }
        };

        changeForm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action reuses the Confirmar handler; its View argument is unused,
                // so null is passed.
                confirmCashListener.onClick(null);

                return true;
            }
        });

        builder.setContent(changeView);

        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(confirmCashListener);

        // "Sem troco" confirms the cash payment with a change of 0.
        builder.setCancelButton("Sem troco");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDialog.dismiss();
                proceedConfirm(0);
            }
        });

        changeDialog = builder.create();
        // Not cancelable, so the dialog closes only through one of its two buttons.
        changeDialog.setCancelable(false);

        // Puts the amount field into editing as soon as the dialog appears.
        changeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.beginEdit(changeForm);
            }
        });

        builder = new DialogBuilder(this);
        View documentView = View.inflate(this, R.layout.dialog_document, null);
        documentForm = documentView.findViewById(R.id.document);
        // The mask wraps documentForm; isValid and numberString below read whatever the user typed
        // through it.
        documentMask = new DocumentMask(documentForm);

        View.OnClickListener confirmDocumentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.closeKeyboard(CartPaymentActivity.this);
                if (documentMask.isValid() == false) {
                    DialogBuilder.dialogWithMessage(CartPaymentActivity.this, "Digite um CPF ou CNPJ válido");
                    Utils.beginEdit(documentForm);
                    return;
                }

                // Stored in Cart, so confirmPressed prefills the field with it the next time Pix
                // is chosen.
                Cart.setDocument(documentMask.numberString());

                documentDialog.dismiss();
                // Pix carries no change, so 0 is passed.
                proceedConfirm(0);
            }
        };

        documentForm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                confirmDocumentListener.onClick(null);

                return true;
            }
        });

        builder.setContent(documentView);

        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(confirmDocumentListener);

        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                documentDialog.dismiss();
            }
        });

        documentDialog = builder.create();
        documentDialog.setCancelable(false);

        documentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Utils.beginEdit(documentForm);
            }
        });

        builder = new DialogBuilder(this);
        View view = View.inflate(this, R.layout.dialog_how_pix, null);
        TextView textView = view.findViewById(R.id.text1);

        Spannable wordToSpan = new SpannableString("Finalize seu pedido e clique no botão");
        // Offsets 13 to 19 (end exclusive) cover the word "pedido" in this exact sentence, so any
        // edit to the text must move them too.
        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(wordToSpan);

        textView = view.findViewById(R.id.text2);

        wordToSpan = new SpannableString("Copie o código do PIX e use o app do seu banco para finalizar o pagamento");
        // Offsets 18 to 21 cover "PIX" in this sentence and are tied to its exact wording.
        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appBlue)), 18, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 18, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(wordToSpan);

        builder.setContent(view);
        builder.setConfirmButton("Ok");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pixDialog.dismiss();
            }
        });

        pixDialog = builder.create();

        // Restores the earlier choice first, because the tab logic below reads
        // adapter.getSelectedMethod().
        adapter.setSelectedMethod(Cart.getPaymentMethod());

        // No online methods and no Pix leaves only the delivery tab, so the app button is hidden.
        // With Pix but no online methods, the app tab shows just the Pix row. Otherwise cards are
        // fetched. open() runs before each tab press so the selector is already visible and
        // payAppPressed refreshes the Pix row.
        if ((Cart.getOnlineMethods() == null || Cart.getOnlineMethods().size() == 0) && Cart.pixOn() == false) {
            payAppButton.setVisibility(View.GONE);

            open();
            payShippingPressed(null);
        } else if (Cart.getOnlineMethods() == null || Cart.getOnlineMethods().size() == 0) {
            open();
            payAppPressed(null);
        } else {
            loadCards();
        }

        // Without offline methods the delivery tab has nothing to list, so its button is hidden.
        if (Cart.getOfflineMethodsArray().size() == 0) {
            payShippingButton.setVisibility(View.GONE);
        }

        PaymentMethod paymentMethod = adapter.getSelectedMethod();

        // A restored offline choice moves the user straight to the delivery tab; loadCards makes
        // the same check again after its fetch.
        if (paymentMethod != null) {
            if (paymentMethod.type != PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline &&
                paymentMethod.type != PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                payShippingPressed(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open list selector instead of leaving the screen.
        if (listSelectorView.getVisibility() == View.VISIBLE) {
            listSelectorView.dismiss();

            return;
        }

        super.onBackPressed();
    }

    /**
     * Hides the content while the fetch runs. Both outcomes call open(), which animates the
     * selector back in. On success the delivery tab is kept only if it is already active (type 1)
     * and holds an offline choice; otherwise the app tab is shown. On failure the error is shown
     * and the app tab is used.
     */
    private void loadCards() {
        recycler.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        selectorLayout.setVisibility(View.GONE);

        loader.show();

        OnlinePaymentMethodServices.getOnlinePaymentMethods(this, new OnlinePaymentMethodCallback() {
            @Override
            public void onSuccess(ArrayList<OnlinePaymentMethod> onlinePaymentMethods) {
                loader.dismiss();

                // Gives the adapter the fetched cards to show alongside the offline methods.
                adapter.setCards(onlinePaymentMethods);

                open();
                PaymentMethod selected = adapter.getSelectedMethod();
                if (adapter.getType() == 1 && selected != null &&
                    selected.type != PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline &&
                    selected.type != PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                    payShippingPressed(null);
                } else {
                    payAppPressed(null);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                loader.dismiss();

                DialogBuilder.dialogWithMessage(CartPaymentActivity.this, error.getMessage());

                open();
                payAppPressed(null);
            }
        });
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    /**
     * Marks Pix as the chosen method and shows its check mark; the how-to dialog opens by itself
     * when PreferenceData.sawPix() returns false.
     */
    public void pixSelected(View view) {
        adapter.setSelectedMethod(PaymentMethod.pix());

        pixSelection.setVisibility(View.VISIBLE);

        if (PreferenceData.sawPix() == false) {
            pixInfoPressed(null);
        }
    }

    /**
     * The Pix row appears only when Cart.pixOn(); its check mark follows whether the adapter's
     * current choice is Pix.
     */
    private void checkPix() {
        if (Cart.pixOn()) {
            pixView.setVisibility(View.VISIBLE);

            if (adapter.getSelectedMethod() != null && adapter.getSelectedMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                pixSelection.setVisibility(View.VISIBLE);
            } else {
                pixSelection.setVisibility(View.GONE);
            }
        } else {
            pixView.setVisibility(View.GONE);
        }
    }

    public void payAppPressed(View v) {
        payAppButton.setBackgroundResource(R.color.appGreen);
        payShippingButton.setBackgroundColor(Color.WHITE);
        payAppText.setTextColor(Color.WHITE);
        payShippingText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        // Type 0 marks the app tab; open() and loadCards read it back through getType().
        adapter.setType(0);

        // Skipped while the selector is still hidden during loading, so the Pix row is not shown
        // early; open() calls checkPix once the selector appears.
        if (selectorLayout.getVisibility() == View.VISIBLE) {
            checkPix();
        }

        // With no online cards the list is hidden and only the Pix row is left on this tab.
        if (Cart.getOnlineMethods() == null || Cart.getOnlineMethods().size() == 0) {
            recycler.setVisibility(View.GONE);
        } else {
            recycler.setVisibility(View.VISIBLE);
        }
    }

    public void pixInfoPressed(View view) {
        PreferenceData.sawPix();

        pixDialog.show();
    }

    /**
     * The delivery tab always shows the list and hides the Pix row, whatever Cart offers.
     */
    public void payShippingPressed(View v) {
        recycler.setVisibility(View.VISIBLE);

        payShippingButton.setBackgroundResource(R.color.appGreen);
        payAppButton.setBackgroundColor(Color.WHITE);
        payShippingText.setTextColor(Color.WHITE);
        payAppText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        adapter.setType(1);

        pixView.setVisibility(View.GONE);
    }

    /**
     * Fades the selector in only when it is hidden, that is on first display or after loadCards.
     * On the app tab it also refreshes the Pix row and the list visibility.
     */
    private void open() {
        if (selectorLayout.getVisibility() == View.GONE) {
            selectorLayout.setVisibility(View.VISIBLE);
            selectorLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

            recycler.setVisibility(View.VISIBLE);
            recycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

            bottomView.setVisibility(View.VISIBLE);
            bottomView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));
        }

        if (adapter.getType() == 0) {
            checkPix();

            if (Cart.getOnlineMethods() == null || Cart.getOnlineMethods().size() == 0) {
                recycler.setVisibility(View.GONE);
            } else {
                recycler.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With nothing chosen, only a message is shown. Money asks whether change is needed, and Pix
     * asks for a CPF or CNPJ. Any other method is saved right away with a change of 0.
     */
    public void confirmPressed(View v) {
        if (adapter.getSelectedMethod() == null) {
            DialogBuilder.dialogWithMessage(this, "Selecione um método de pagamento antes de continuar");
            return;
        }

        if (adapter.getSelectedMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
            DialogBuilder.dialogWithMessage(this, "Precisa de troco?", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the order total, so the user knows the minimum the change amount must
                    // reach.
                    changeText.setText(String.format("Troco para quanto? (Valor a pagar %s)", Utils.stringForMoneyInCents(Cart.total())));
                    changeForm.setText("R$0,00");

                    changeDialog.show();
                }
            }, "Não", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedConfirm(0);
                }
            });

            return;
        } else if (adapter.getSelectedMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
            // Prefills any document saved in Cart from an earlier Pix confirmation.
            documentForm.setText(Cart.getDocument());

            documentDialog.show();

            return;
        }

        proceedConfirm(0);
    }

    /**
     * Saves the chosen method and the change in cents (0 for none) in Cart. It then leaves through
     * super.onBackPressed, which bypasses this class's override and its list-selector check.
     */
    private void proceedConfirm(int change) {
        Cart.setPaymentMethod(adapter.getSelectedMethod(), change);

        super.onBackPressed();
    }

    @Override
    public void didSelectItem(int position) {
        adapter.setSelectedMethod(paymentMethodObject.methods.get(position));
        listSelectorView.dismiss();

        // Choosing an offline method clears the Pix check mark.
        pixSelection.setVisibility(View.GONE);
    }

    @Override
    public String getItemName(int position) {
        return paymentMethodObject.methods.get(position).fullName;
    }

    @Override
    public void getImage(final ImageView view, final int position) {
        // A bitmap is fetched only when the method has a non-empty imageUrl, and it is cached on
        // the method so later binds skip the download. The view's position is stored as its tag so
        // a late download can tell whether the view still shows the same row.
        if (paymentMethodObject.methods.get(position).imageUrl != null && paymentMethodObject.methods.get(position).imageUrl.length() > 0) {
            view.setVisibility(View.VISIBLE);

            if (paymentMethodObject.methods.get(position).bitmap != null) {
                view.setImageBitmap(paymentMethodObject.methods.get(position).bitmap);
            } else {
                view.setTag(position);
                final PaymentMethodObject group = paymentMethodObject;

                ImageHelper.downloadImage(paymentMethodObject.methods.get(position).imageUrl, new ImageHelper.ImageHelperListener() {
                    @Override
                    public void didDownloadImage(Bitmap bitmap, String url) {
                        // Cached on the group captured at request time, even if the view has since
                        // moved on, so the next bind of that row can use it.
                        group.methods.get(position).bitmap = bitmap;

                        // The view may have been recycled for another row or group meanwhile
                        if (paymentMethodObject != group || (int) view.getTag() != position) {
                            return;
                        }

                        view.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    @Override
    public void newCardSelected() {
        callNewActivityForResult(RegisterCardActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                // Only a successful card registration reloads the card list; a cancelled one
                // leaves the screen as it is.
                if (result.getResultCode() == RESULT_OK) {
                    loadCards();
                }
            }
        });
    }

    @Override
    public void methodSelected(PaymentMethod method) {
        // Choosing a card or method in the adapter clears the Pix check mark, so only one choice
        // appears selected.
        pixSelection.setVisibility(View.GONE);
    }

    @Override
    public void offlineMethodSelected(String title, PaymentMethodObject method) {
        // Stored before showing the selector, because its callbacks look items up in this group by
        // position.
        paymentMethodObject = method;
        listSelectorView.show(title, method.methods);
    }

    @Override
    public boolean hasBrand(long id) {
        return Cart.hasBrand(id);
    }
}
