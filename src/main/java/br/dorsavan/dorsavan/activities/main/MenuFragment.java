/*
 * Builds the account menu. It shows either the login view or the user's name, email, phone and
 * menu items, lists up to three recent orders that can be reopened, and sets the invite text,
 * referral button and message badge from stored configuration. onShow and the login-status
 * broadcast both run checkLogin, which refreshes the profile and then the order rows. The
 * configuration and news-count broadcasts rerun checkInvite and checkMessageAmount. Receivers are
 * registered in onAttach and removed in onDetach. The referral dialog is built once in
 * configureLayout and reused, and its confirm button sends the code to AccountServices.
 */
package br.dorsavan.dorsavan.activities.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.OrderServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OrderListCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.FavoriteActivity;
import br.dorsavan.dorsavan.activities.InviteActivity;
import br.dorsavan.dorsavan.activities.LoginActivity;
import br.dorsavan.dorsavan.activities.MessagesActivity;
import br.dorsavan.dorsavan.activities.OrderDetailActivity;
import br.dorsavan.dorsavan.activities.OrderListActivity;
import br.dorsavan.dorsavan.activities.ReviewListActivity;
import br.dorsavan.dorsavan.activities.SettingsActivity;
import br.dorsavan.dorsavan.activities.SuportActivity;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.LoginView;
import br.dorsavan.dorsavan.customViews.MainMenuItemView;
import br.dorsavan.dorsavan.customViews.SimpleOrderRow;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanFragment;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class MenuFragment extends DorsaVanFragment implements View.OnClickListener {
    private TextView name;
    private TextView email;
    private TextView phone;
    private LoginView login;
    private View menuLayout;
    private View orderScroll;
    private MainMenuItemView messages;
    private TextView inviteText;
    private View referalButton;
    private Dialog referalDialog;
    private FormView referalForm;

    /**
     * Null means the recent orders have not been fetched for the current login. An empty list
     * means a fetch ran and found nothing or failed. checkLogin resets it to null on logout, so
     * the next login fetches again.
     */
    private ArrayList<Order> orders;
    /**
     * The three fixed order rows in screen order; their count caps how many orders fillOrders can
     * show.
     */
    private ArrayList<SimpleOrderRow> orderRows;


    ///LIFE CYCLE/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public MenuFragment() {
        super(R.layout.fragment_menu);
    }


    @Override
    public void onDetach() {
        // Unregisters the same three receivers onAttach registered, so broadcasts stop reaching
        // the detached fragment.
        if (loginChanged != null)
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(loginChanged);
        if (configChanged != null)
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(configChanged);
        if (messageChanged != null)
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(messageChanged);
        super.onDetach();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The receiver fields are final instance fields initialized at construction, so they are
        // already set here even though they are declared further down.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(loginChanged, new IntentFilter(getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(configChanged, new IntentFilter(getString(R.string.BROADCAST_CONFIGURATION_CHANGED)));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(messageChanged, new IntentFilter(getString(R.string.BROADCAST_NEWS_COUNT)));
    }


    //BROADCASTS////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver loginChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A login or logout broadcast refreshes the profile and recent orders while the
            // fragment is attached.
            checkLogin();
        }
    };

    private final BroadcastReceiver configChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkInvite();
        }
    };

    private final BroadcastReceiver messageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkMessageAmount();
        }
    };


    //INIT VIEW ///////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void configureLayout(View view) {
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        inviteText = findViewById(R.id.invite_text);

        login = findViewById(R.id.login_view);
        login.setLoginListener(this);
        login.setSupportListener(this);

        orderScroll = findViewById(R.id.order_scroll);

        referalButton = findViewById(R.id.referal_button);
        referalButton.setOnClickListener(this);
        TextView referalText = findViewById(R.id.referal_text);
        SpannableString ss = new SpannableString("Adicione para ganhar R\u0024");
        // Range 21 to 23 covers the closing "R$", which is drawn bold and in the app's green.
        ss.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 21, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 21, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        referalText.setText(ss);

        orderRows = new ArrayList<>();
        SimpleOrderRow firstRow = findViewById(R.id.order_1);
        firstRow.setOnClickListener(this);
        orderRows.add(firstRow);

        SimpleOrderRow seccondRow = findViewById(R.id.order_2);
        seccondRow.setOnClickListener(this);
        orderRows.add(seccondRow);

        SimpleOrderRow thridRow = findViewById(R.id.order_3);
        thridRow.setOnClickListener(this);
        orderRows.add(thridRow);


        // Created once and reused; referalPressed only clears the form before showing it again.
        DialogBuilder dialogBuilder = new DialogBuilder(mActivity);

        View referalLayout = View.inflate(mActivity, R.layout.dialog_referal, null);
        referalForm = referalLayout.findViewById(R.id.referal_form);

        dialogBuilder.setContent(referalLayout);

        dialogBuilder.setCancelButton("Cancelar");
        dialogBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard before dismissing so it is not left open over the menu.
                Utils.closeKeyboard(mActivity);
                referalDialog.dismiss();
            }
        });

        dialogBuilder.setConfirmButton("Confirmar");
        dialogBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmReferal();
            }
        });


        referalDialog = dialogBuilder.create();

        menuLayout = findViewById(R.id.menu_layout);
        findViewById(R.id.favorites).setOnClickListener(this);
        messages = findViewById(R.id.messages);
        messages.setOnClickListener(this);
        findViewById(R.id.orders).setOnClickListener(this);
        findViewById(R.id.reviews).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.invite_button).setOnClickListener(this);
        findViewById(R.id.support).setOnClickListener(this);

        // Sets the initial invite and badge state; later changes arrive through the configChanged
        // and messageChanged receivers.
        checkInvite();
        checkMessageAmount();
    }

    /**
     * Parses the stored configuration strings as integers to set the invite text and referral
     * button. The button is visible only when inviteMoney is 1, inviteMoneyQtd is above 0, and
     * postInvite and can_refer are both present and 1. Every other path hides it, and paths
     * without an active bonus show the plain invite text.
     */
    private void checkInvite() {
        if (PreferenceData.getConfiguration("inviteMoney") != null) {
            int active = Integer.valueOf(PreferenceData.getConfiguration("inviteMoney"));
            int bonus = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyQtd"));

            if (active == 1 && bonus > 0) {
                String money = Utils.stringForMoneyInCents(bonus);

                SpannableString spannableString = new SpannableString(String.format("Convide seus amigos\ne ganhe %s", money));
                // Index 28 is where %s starts: "Convide seus amigos\ne ganhe " is 28 characters,
                // with the newline counted as one. The span therefore colors exactly the formatted
                // amount white.
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 28, 28 + money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                inviteText.setText(spannableString);


                /////REFERAL//////////////////////////////////////////////////////////////////////////////////////////////////////////////
                if ((PreferenceData.getConfiguration("postInvite") != null) && (PreferenceData.getConfiguration("can_refer") != null)) {
                    int postInvite = Integer.valueOf(PreferenceData.getConfiguration("postInvite"));
                    int canRefer = Integer.valueOf(PreferenceData.getConfiguration("can_refer"));


                    if ((postInvite == 1) && (canRefer == 1)) {
                        referalButton.setVisibility(View.VISIBLE);
                    } else {
                        referalButton.setVisibility(View.GONE);
                    }

                } else {
                    referalButton.setVisibility(View.GONE);
                }
            } else {
                inviteText.setText("Convide seus amigos");
                referalButton.setVisibility(View.GONE);
            }

        } else {
            referalButton.setVisibility(View.GONE);
            inviteText.setText("Convide seus amigos");
        }
    }

    /**
     * Shows the news count as a badge when it is positive; zero or less passes null to clear it.
     */
    private void checkMessageAmount() {
        int count = PreferenceData.getNewsCount();
        if (count > 0) {
            messages.setBadge(String.format("%d", count));
        } else {
            messages.setBadge(null);
        }
    }

    //CHECK LAST ORDER/////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void checkRedoOrder() {
        // Fetches recent orders at most once per login. A null list triggers
        // OrderServices.getLastRedo, but only while logged in. A failure stores an empty list so
        // later calls don't retry. A loaded non-empty list is left as displayed; an empty one only
        // hides the rows.
        if (orders == null) {
            if (PreferenceData.isUserLogedIn()) {
                OrderServices.getLastRedo(mActivity, new OrderListCallback() {
                    @Override public void onSuccess(ArrayList<Order> ordersList) {
                        orders = ordersList;
                        fillOrders(0);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        orders = new ArrayList<>();
                        clearOrderRow();
                    }
                });
            }

        } else if (orders.size() == 0) {
            clearOrderRow();

        }
    }

    /**
     * Fills rows recursively from index and stops at the shorter of orders and orderRows. With 5
     * orders it fills rows 0, 1 and 2 and stops at index 3. With 2 orders it fills rows 0 and 1
     * and leaves the third row untouched.
     */
    private void fillOrders(int index) {
        if ((orders.size() > index) && (orderRows.size() > index)) {
            SimpleOrderRow row = orderRows.get(index);
            Order o = orders.get(index);
            row.showOrder(o);
            ((LinearLayout.LayoutParams) row.getLayoutParams()).width = (int) (Utils.getScreenWidth(mActivity) - Utils.dpToPx(48));
            row.setVisibility(View.VISIBLE);

            // The -12 dp bottom margin on the scroll container is set when the first row is
            // filled, and clearOrderRow resets it to 0. The cast requires a RelativeLayout parent.
            if (index == 0) {
                ((RelativeLayout.LayoutParams) orderScroll.getLayoutParams()).bottomMargin = (int) -Utils.dpToPx(12);
            }

            fillOrders(index + 1);
        }
    }

    /**
     * Hides all three rows and undoes the negative margin set by fillOrders.
     */
    private void clearOrderRow() {
        for (int i = 0; i < orderRows.size(); i++) {
            orderRows.get(i).setVisibility(View.GONE);
        }
        ((RelativeLayout.LayoutParams) orderScroll.getLayoutParams()).bottomMargin = 0;
    }


    @Override
    protected void onShow() {
        super.onShow();
        // Rereads the stored login state each time the fragment is shown, so the profile and
        // orders match it.
        checkLogin();
    }

    /**
     * When logged in, fills the profile from PreferenceData. Otherwise it shows the login view,
     * blanks the fields, hides the rows and forgets the order list. checkRedoOrder runs last in
     * both cases: a logged-in user gets the fetch, and a logged-out user gets nothing more.
     */
    private void checkLogin() {
        if (PreferenceData.isUserLogedIn()) {
            login.setVisibility(View.GONE);
            name.setText(PreferenceData.getUserFullName());
            email.setText(PreferenceData.getUserEmail());
            phone.setText(Utils.stringForPhone(PreferenceData.getUserPhoneNumber()));
            menuLayout.setVisibility(View.VISIBLE);

        } else {
            login.setVisibility(View.VISIBLE);
            name.setText("");
            email.setText("");
            phone.setText("");
            menuLayout.setVisibility(View.GONE);
            orders = null;
            clearOrderRow();
        }
        checkRedoOrder();
    }

    //OnClickUp///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Order rows are recognized by type and open OrderDetailActivity with the Order taken from
        // the row's tag. The Order is handed over through static fields, which must be set before
        // the activity starts, and the review dialog is switched off for this entry.
        if (v instanceof SimpleOrderRow) {
            OrderDetailActivity.order = (Order) v.getTag();
            OrderDetailActivity.showReviewDialog = false;
            callNewActivity(OrderDetailActivity.class, null);
        } else {

            int id = v.getId();
            // This class registers no listener on login_button or suporte_button itself, only the
            // LoginView listeners. Both support ids lead to the same screen.
            if (id == R.id.login_button) {
                loginPressed();

            } else if (id == R.id.suporte_button || id == R.id.support) {
                support();

            } else if (id == R.id.favorites) {
                favorites();

            } else if (id == R.id.orders) {
                orders();

            } else if (id == R.id.reviews) {
                reviews();

            } else if (id == R.id.settings) {
                settings();

            } else if (id == R.id.invite_button) {
                invite();

            } else if (id == R.id.messages) {
                messages();

            } else if (id == R.id.referal_button) {
                referalPressed();

            }
        }
    }

    private void loginPressed() {
        callNewActivityForResult(LoginActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                // Only a RESULT_OK login refreshes the view; any other result leaves it as it was.
                if (result.getResultCode() == MainActivity.RESULT_OK) {
                    checkLogin();
                }
            }
        });
    }

    private void favorites() {
        callNewActivity(FavoriteActivity.class, null);
    }

    private void orders() {
        callNewActivity(OrderListActivity.class, null);
    }

    private void reviews() {
        callNewActivity(ReviewListActivity.class, null);
    }

    private void settings() {
        callNewActivity(SettingsActivity.class, null);
    }

    public void invite() {
        callNewActivity(InviteActivity.class, null);
    }

    public void messages() {
        callNewActivity(MessagesActivity.class, null);
    }

    private void support() {
        callNewActivity(SuportActivity.class, null);
    }

    private void referalPressed() {
        // Clears any code from an earlier attempt before reopening the reused dialog.
        referalForm.setText("");
        referalDialog.show();
    }

    private void confirmReferal() {
        String code = referalForm.getText().toString();
        // An empty code shows a message and sends no request.
        if (code.length() == 0) {
            DialogBuilder.dialogWithMessage(mActivity, "Digite o c£ódigo de convite");

        } else {
            // Both callbacks dismiss the indicator. The dialog closes only on success, so after a
            // failure the user can correct the code and confirm again, with the ApiError's message
            // shown.
            showIndicator();
            AccountServices.validateReferral(mActivity, code, new LoginCallback() {
                @Override
                public void onSuccess() {
                    referalDialog.dismiss();
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(mActivity, "Convite validado com sucesso");
                }

                @Override
                public void onFailure(ApiError error) {
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(mActivity, error.getMessage());
                }
            });
        }
    }
}
