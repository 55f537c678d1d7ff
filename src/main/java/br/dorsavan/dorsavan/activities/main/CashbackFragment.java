/*
 * Shows the user's cashback balances and two switchable lists, statement entries and special
 * cashback, plus dialogs that explain each balance type or a tapped entry. Login state is read
 * from PreferenceData and rechecked on each onShow and on each login-status broadcast. checkLogin
 * either fills the balances and starts loading, or zeroes them and clears both adapters. The two
 * adapters load their own pages and report back through the didStart, didEnd and didSelect
 * methods. Only the adapter whose recycler is visible drives the shared loader, empty view and
 * pull-to-refresh spinner, so tab switching and adapter callbacks must agree on which recycler is
 * VISIBLE.
 */
package br.dorsavan.dorsavan.activities.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackSpecial;
import br.dorsavan.dorsavan.API.models.CashbackStatement;
import br.dorsavan.dorsavan.API.services.CashbackServices;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackAmountCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.LoginActivity;
import br.dorsavan.dorsavan.activities.OrderDetailActivity;
import br.dorsavan.dorsavan.adapters.CashbackSpecialAdapter;
import br.dorsavan.dorsavan.adapters.CashbackStatementAdapter;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;
import br.dorsavan.dorsavan.customViews.LoginView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanFragment;
import br.dorsavan.dorsavan.utils.Utils;

public class CashbackFragment extends DorsaVanFragment implements CashbackStatementAdapter.CashbackStatementAdapterListener, CashbackSpecialAdapter.CashbackSpecialAdapterListener {

    private LoginView loginView;

    private TextView cashbackRobin;
    private TextView cashbackSpecial;
    private TextView pendentRobin;
    private TextView totalRobin;

    private TextView statementText;
    private TextView specialText;

    private View specialIndicator;
    private View specialButton;
    private View statementButton;

    private RecyclerView statementRecycler;
    private RecyclerView specialRecycler;

    private CashbackStatementAdapter statementAdapter;
    private CashbackSpecialAdapter specialAdapter;

    private LoadingIndicatorView loader;
    private EmptyView emptyView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set once the logged-in user has had the statement tab selected and the balances fetched. It
     * is reset on logout so the next login repeats that setup, while later onShow calls only
     * redraw the cached balances.
     */
    private boolean firstLoad;

    private Dialog cashbackRobinDialog;
    private Dialog cashbackSpecialDialog;

    private Dialog specialDialog;
    private TextView specialAmount;
    private TextView specialInfo;

    private TextView inviteText;
    private Dialog inviteDialog;

    /**
     * Listing id and name of the special entry last tapped in didSelectSpecial, read later by the
     * special dialog's confirm button to open that listing.
     */
    private long specialListing;
    private String specialListingName;

    public CashbackFragment() {
        super(R.layout.fragment_cashback);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////                  Broadcast Receiver                         ////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver loginChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLogin();
        }
    };

    /**
     * Unregisters the login receiver registered in onAttach, so a detached fragment no longer
     * reacts to login changes.
     */
    public void onDetach() {
        if (loginChanged != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(loginChanged);
        }
        super.onDetach();
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registered on every attach and removed on every detach, so a login or logout elsewhere
        // in the app calls checkLogin while this fragment is attached.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(loginChanged, new IntentFilter(getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////                  Lifecircle                                 ////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public void configureLayout(View view) {

        // Tapping the Robin balance card switches to the statement tab before showing its
        // explanation dialog. The dialog is assigned further down this method, which is safe
        // because clicks can only happen after configureLayout has returned.
        findViewById(R.id.cashback_robin_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statementPressed();
                cashbackRobinDialog.show();
            }
        });

        findViewById(R.id.cashback_special_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                specialPressed();
                cashbackSpecialDialog.show();
            }
        });

        specialIndicator = findViewById(R.id.special_indicator);
        cashbackRobin = findViewById(R.id.cashback_robin);
        cashbackSpecial = findViewById(R.id.cashback_special);
        pendentRobin = findViewById(R.id.robin_pendent);
        totalRobin = findViewById(R.id.robin_total);
        statementText = findViewById(R.id.statement_text);
        specialText = findViewById(R.id.special_text);
        statementButton = findViewById(R.id.statement_button);
        statementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statementPressed();
            }
        });
        specialButton = findViewById(R.id.special_button);
        specialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialPressed();
            }
        });
        statementRecycler = findViewById(R.id.statement_recycler);
        statementRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        statementAdapter = new CashbackStatementAdapter(mActivity, this);
        statementRecycler.setAdapter(statementAdapter);
        specialRecycler = findViewById(R.id.special_recycler);
        specialRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        specialAdapter = new CashbackSpecialAdapter(mActivity, this);
        specialRecycler.setAdapter(specialAdapter);
        loginView = findViewById(R.id.login_view);
        loginView.showSupportButton(false);
        loginView.setLoginListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a successful login, checkLogin runs right away. The login broadcast may also
                // trigger it; the firstLoad flag keeps the initial loads from running twice.
                callNewActivityForResult(LoginActivity.class, null, new ActivityResultListener() {
                    @Override
                    public void onResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            checkLogin();
                        }
                    }
                });
            }
        });

        loader = findViewById(R.id.loader);
        emptyView = findViewById(R.id.empty_view);

        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh refetches the balances and both lists. The spinner is turned off
                // only in didEndLoadingStatement or didEndLoadingSpecial, and only by the adapter
                // whose recycler is visible.
                refreshLayout.setRefreshing(true);
                loadCashbackAmount();
                statementAdapter.refresh();
                specialAdapter.refresh();
            }
        });

        // Pick one of three header illustration layouts at random
        int num = (int) (Math.random() * 3);
        // Math.random() is in [0, 1), so num is 0, 1 or 2. Cases 0 and 1 place one right image
        // beside the total, differing only in drawable and width (89 dp or 100 dp). Case 2 places
        // images on both sides and centres the total.
        if (num == 0) {
            ImageView image_right = findViewById(R.id.image_right);
            image_right.setImageResource(R.drawable.intro_money);
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) image_right.getLayoutParams();
            p1.width = (int) Utils.dpToPx(89);
            p1.addRule(RelativeLayout.RIGHT_OF, R.id.center);
            p1.leftMargin = (int) Utils.dpToPx(6);

            View total = findViewById(R.id.total_container);
            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) total.getLayoutParams();
            p2.addRule(RelativeLayout.LEFT_OF, R.id.center);
            p2.rightMargin = (int) Utils.dpToPx(6);
        } else if (num == 1) {
            ImageView image_right = findViewById(R.id.image_right);
            image_right.setImageResource(R.drawable.cashback_total_1);
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) image_right.getLayoutParams();
            p1.width = (int) Utils.dpToPx(100);
            p1.addRule(RelativeLayout.RIGHT_OF, R.id.center);
            p1.leftMargin = (int) Utils.dpToPx(6);

            View total = findViewById(R.id.total_container);
            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) total.getLayoutParams();
            p2.addRule(RelativeLayout.LEFT_OF, R.id.center);
            p2.rightMargin = (int) Utils.dpToPx(6);
        } else if (num == 2) {
            ImageView image_left = findViewById(R.id.image_left);
            image_left.setImageResource(R.drawable.cashback_total_2);
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) image_left.getLayoutParams();
            p1.width = (int) Utils.dpToPx(75);
            p1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            p1.leftMargin = (int) Utils.dpToPx(12);

            ImageView image_right = findViewById(R.id.image_right);
            image_right.setImageResource(R.drawable.cashback_total_3);
            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) image_right.getLayoutParams();
            p2.width = (int) Utils.dpToPx(82);
            p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p2.rightMargin = (int) Utils.dpToPx(12);

            View total = findViewById(R.id.total_container);
            RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) total.getLayoutParams();
            p3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // The special dialog is built once and reused. didSelectSpecial fills its amount and info
        // texts and sets the listing fields before each show.
        DialogBuilder specialBuilder = new DialogBuilder(mActivity);
        View specialView = View.inflate(mActivity, R.layout.dialog_cashback_special, null);
        specialBuilder.setContent(specialView);
        specialAmount = specialView.findViewById(R.id.amount);
        specialInfo = specialView.findViewById(R.id.info);
        specialBuilder.setCancelButton("Ok");
        specialBuilder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                specialDialog.dismiss();
            }
        });
        specialBuilder.setConfirmButton("Ir para estabelecimento");
        specialBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listing id and source are passed through static fields of
                // ListingDetailActivity, so they must be set before callNewActivity starts it.
                AnalyticsUtils.logListingView(specialListing, specialListingName, "cashback_special");
                ListingDetailActivity.listingId = specialListing;
                ListingDetailActivity.source = "cashback_special";
                callNewActivity(ListingDetailActivity.class, null);

                specialDialog.dismiss();
            }
        });
        specialDialog = specialBuilder.create();

        // The special list is loaded up front for a logged-in user. Its result then reaches
        // didEndLoadingSpecial, which updates the badge and the special indicator even while the
        // special tab is hidden.
        if (PreferenceData.isUserLogedIn()) {
            specialAdapter.firstLoad();
        }

        View inviteSignupView = View.inflate(mActivity, R.layout.dialog_invite_signup, null);
        inviteText = inviteSignupView.findViewById(R.id.text);
        DialogBuilder inviteSignupBuilder = new DialogBuilder(mActivity);
        inviteSignupBuilder.setContent(inviteSignupView);
        inviteSignupBuilder.setConfirmButton("Ok");
        inviteDialog = inviteSignupBuilder.create();
        inviteSignupBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteDialog.dismiss();
            }
        });

        View crView = View.inflate(mActivity, R.layout.dialog_cashback_robin, null);

        TextView text1 = crView.findViewById(R.id.text1);
        TextView text2 = crView.findViewById(R.id.text2);

        String what = "O Cashback Robin é o cashback que você pode utilizar nos seus pedidos em qualquer estabelecimento do app.";
        SpannableString span = new SpannableString(what);
        // Offsets 2 to 16 cover the 14 characters of "Cashback Robin", right after "O ". Editing
        // the sentence means recounting these offsets.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 2, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 2, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text1.setText(span);

        span = new SpannableString("Por questões de segurança, o cashback recebido fica pendente no periodo de 48 horas para análise.");
        // Offsets 75 to 83 cover "48 horas" in this sentence. Changing any earlier word shifts the
        // highlight.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 75, 83, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 75, 83, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(span);

        DialogBuilder crBuilder = new DialogBuilder(mActivity);
        crBuilder.setContent(crView);
        crBuilder.setConfirmButton("Ok");
        cashbackRobinDialog = crBuilder.create();
        crBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashbackRobinDialog.dismiss();
            }
        });

        View csView = View.inflate(mActivity, R.layout.dialog_cashback_special_explain, null);
        text1 = csView.findViewById(R.id.text1);
        text2 = csView.findViewById(R.id.text2);

        what = "O Cashback Especial é o cashback que você pode utilizar nos seus pedidos apenas nos estabelecimentos indicados.";
        span = new SpannableString(what);
        // Offsets 2 to 19 cover the 17 characters of "Cashback Especial". The second sentence
        // below reuses this range and also highlights its later occurrence at 81 to 98.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appOrange)), 2, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 2, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text1.setText(span);

        what = "O Cashback Especial tem uma validade que é renovada toda vez que você ganha mais Cashback Especial no estabelecimento indicado.";
        span = new SpannableString(what);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appOrange)), 2, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 2, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appOrange)), 81, 98, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 81, 98, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(span);

        DialogBuilder csBuilder = new DialogBuilder(mActivity);
        csBuilder.setContent(csView);
        csBuilder.setConfirmButton("Ok");
        cashbackSpecialDialog = csBuilder.create();
        csBuilder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashbackSpecialDialog.dismiss();
            }
        });
    }

    /**
     * Each time the fragment is shown, the login state and balances are refreshed, so changes made
     * on other screens appear.
     */
    @Override
    protected void onShow() {
        super.onShow();
        checkLogin();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////                  Action and Events                          ////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    private void setTotalRobinAmount(int total) {

        String amount = Utils.stringForMoneyInCents(total);
        SpannableString span = new SpannableString(amount);
        span.setSpan(new RelativeSizeSpan(0.7f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.7f), amount.length() - 3, amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        totalRobin.setText(span);
    }

    /**
     * In both branches all four balance views are set. When logged in, the values cached in
     * PreferenceData are shown at once, and loadCashbackAmount overwrites them once the server
     * replies. The logged-out branch clears both adapters so the next user never sees the previous
     * user's entries.
     */
    private void checkLogin() {

        if (PreferenceData.isUserLogedIn()) {

            loginView.setVisibility(View.GONE);

            cashbackRobin.setText(Utils.stringForMoneyInCents(PreferenceData.getCashbackRobin()));
            pendentRobin.setText("Pendente " + Utils.stringForMoneyInCents(PreferenceData.getCashbackPendent()));
            setTotalRobinAmount(PreferenceData.getCashbackTotal());
            cashbackSpecial.setText(Utils.stringForMoneyInCents(PreferenceData.getCashbackSpecial()));

            // This branch runs only on the first check after login. It selects the statement tab,
            // which also triggers its first load, and fetches balances. After that, only
            // pull-to-refresh fetches balances again.
            if (!firstLoad) {
                statementPressed();
                loadCashbackAmount();
                firstLoad = true;
            }
        } else {
            loginView.setVisibility(View.VISIBLE);

            cashbackRobin.setText("R$ 0,00");
            pendentRobin.setText("Pendente: R$ 0,00");
            setTotalRobinAmount(0);
            cashbackSpecial.setText("R$ 0,00");

            // Clearing the flag makes the next successful login repeat the initial tab selection
            // and balance fetch.
            firstLoad = false;
            specialAdapter.clear();
            statementAdapter.clear();
        }
    }

    /**
     * Fetches balances from the server and writes them into the header views. On failure, only an
     * error dialog is shown and the views keep their current values.
     */
    private void loadCashbackAmount() {
        CashbackServices.getCashbackRobin(mActivity, new CashbackAmountCallback() {
            @Override
            public void onSuccess(int cashback, int pendent, int bonus, int special, int special_expire, int robin_expire) {

                cashbackRobin.setText(Utils.stringForMoneyInCents(cashback));
                pendentRobin.setText("Pendente " + Utils.stringForMoneyInCents(pendent));
                // The large total is cashback plus bonus, without the pending amount. For example,
                // 1500 plus 500 cents is drawn from 2000 cents, while pending is shown separately.
                setTotalRobinAmount(cashback + bonus);
                cashbackSpecial.setText(Utils.stringForMoneyInCents(special));
            }

            @Override
            public void onFailure(ApiError error) {
                DialogBuilder.dialogWithMessage(mActivity, error.getMessage());
            }
        });
    }

    /**
     * Makes the statement tab active: it highlights its button, asks the adapter for its first
     * load, and swaps the recyclers. After the swap, the visibility checks in the statement
     * callbacks pass and the special callbacks stop touching the shared loader.
     */
    private void statementPressed() {

        statementButton.setBackgroundResource(R.color.appGreen);
        statementText.setTextColor(Color.WHITE);

        specialButton.setBackgroundColor(Color.WHITE);
        specialText.setTextColor(ContextCompat.getColor(mActivity, R.color.textDark));

        // Called on every tab press. Whether it actually requests data is decided inside the
        // adapter.
        statementAdapter.firstLoad();
        // The fade and scroll to the top run only when the visibility really changes, so tapping
        // the active tab again does not replay the animation.
        if (statementRecycler.getVisibility() == View.GONE) {
            statementRecycler.setVisibility(View.VISIBLE);
            statementRecycler.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
            statementRecycler.scrollToPosition(0);
        }

        if (specialRecycler.getVisibility() == View.VISIBLE) {
            specialRecycler.setVisibility(View.GONE);
            specialRecycler.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_out));
        }

        // Sets the shared loader and empty view to match the adapter's current state. The spinner
        // shows only while it is loading with no rows. The empty message shows only when it has
        // finished with no rows, so switching tabs never leaves the other tab's state on screen.
        if (statementAdapter.isLoading() && statementAdapter.getItemCount() == 0) {
            loader.playAnimation();
            emptyView.dismiss();
        } else {
            loader.stopAnimation();
            if (statementAdapter.getItemCount() == 0) {
                emptyView.show("Nenhuma entrada de cashback encontrada.\nFaça um pedido para começar a ganhar sua grana de volta");
            } else {
                emptyView.dismiss();
            }
        }
    }

    /**
     * Mirror of statementPressed for the special tab. It also hides the new-entries indicator,
     * because opening the tab counts as seeing them.
     */
    private void specialPressed() {

        specialIndicator.setVisibility(View.GONE);

        specialButton.setBackgroundResource(R.color.appGreen);
        specialText.setTextColor(Color.WHITE);

        statementButton.setBackgroundColor(Color.WHITE);
        statementText.setTextColor(ContextCompat.getColor(mActivity, R.color.textDark));

        specialAdapter.firstLoad();

        if (specialRecycler.getVisibility() == View.GONE) {
            specialRecycler.setVisibility(View.VISIBLE);
            specialRecycler.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_in));
            specialRecycler.scrollToPosition(0);
        }
        if (statementRecycler.getVisibility() == View.VISIBLE) {
            statementRecycler.setVisibility(View.GONE);
            statementRecycler.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.fade_out));
        }

        if (specialAdapter.isLoading() && specialAdapter.getItemCount() == 0) {
            loader.playAnimation();
            emptyView.dismiss();
        } else {
            loader.stopAnimation();
            if (specialAdapter.getItemCount() == 0) {
                emptyView.show("Nenhuma entrada de cashback especial encontrada.\nFaça um pedido para começar a ganhar sua grana de volta");
            } else {
                emptyView.dismiss();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////               Statement Adapters Delegates                  ////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public void didStartLoadingStatement() {
        // Ignored when the statement tab is hidden, because the loader and empty view belong to
        // whichever tab is visible. The loader plays only for an empty list; later pages load
        // without it.
        if (statementRecycler.getVisibility() == View.VISIBLE) {
            emptyView.dismiss();
            if (statementAdapter.getItemCount() == 0) {
                loader.playAnimation();
            }
        }
    }

    /**
     * Ends the refresh spinner and loader for the visible statement tab. With no rows, an error
     * message or the default text goes into the empty view. With rows already shown, an error
     * becomes a dialog and the list stays in place.
     */
    public void didEndLoadingStatement(ApiError error) {
        if (statementRecycler.getVisibility() == View.VISIBLE) {
            refreshLayout.setRefreshing(false);
            loader.stopAnimation();
            if (statementAdapter.getItemCount() == 0) {
                if (error != null) {
                    emptyView.show(error.getMessage());
                } else {
                    emptyView.show("Nenhuma entrada de cashback encontrada.\nFaça um pedido para começar a ganhar sua grana de volta");
                }
            } else {
                if (error != null) {
                    DialogBuilder.dialogWithMessage(mActivity, error.getMessage());
                }
            }
        }
    }

    /**
     * Branches are checked in order and the first match wins. An expired entry shows its expiry
     * date. Any other entry with a validity date shows it, even a referral or order entry. Then
     * come invalidated entries, referral entries with a name, entries linked to an order, and
     * finally plain referral entries. An entry matching none of these does nothing when tapped.
     */
    public void didSelectStatement(CashbackStatement statement) {
        if (statement.type == CashbackStatement.StatementType.TYPE_EXPIRADO) {
            String message = "Este cashback expirou em " + DateUtils.stringFromDateWithHour(statement.validade) + ".";
            DialogBuilder.dialogWithMessage(mActivity, message);
        } else if (statement.validade != null) {
            String message = "Este cashback é válido até " + DateUtils.stringFromDateWithHour(statement.validade) + ".\nAproveite para fazer um pedido pagando menos!";
            DialogBuilder.dialogWithMessage(mActivity, message);
        } else if (statement.type == CashbackStatement.StatementType.TYPE_INVALIDADO) {

            DialogBuilder builder = new DialogBuilder(mActivity);
            String message = "Seu cashback foi invalidado por não conformidade com os Termos de Uso.";
            SpannableString span = new SpannableString(message);
            // Offsets 56 to 69 cover "Termos de Uso" at the end of the message, before the period.
            // The bold, red and clickable spans share that range.
            span.setSpan(new StyleSpan(Typeface.BOLD), 56, 69, 0);
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appRed)), 56, 69, 0);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/termos"));
                    startActivity(browserIntent);
                }
            }, 56, 69, 0);

            DialogBuilder.dialogWithMessage(mActivity, span);
        } else if (statement.referName != null) {
            SpannableString span;
            // "Agradeça " is 9 characters, so the name starts at offset 9. A 4-character name, for
            // example, is highlighted from 9 to 13. The other message begins with "Assim que ",
            // which is 10 characters, hence the offset 10 there.
            if (statement.type == CashbackStatement.StatementType.TYPE_REFER_FRIEND_CREDIT) {
                span = new SpannableString(String.format("Agradeça %s pelo seu cashback e que tal aproveitar para dividir um lanche no Sabor Express?", statement.referName));
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 9, statement.referName.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 9, statement.referName.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                span = new SpannableString(String.format("Assim que %s fizer o primeiro pedido seu cashback será liberado", statement.referName));
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 10, statement.referName.length() + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 10, statement.referName.length() + 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The invite dialog was built once in configureLayout; only its text is replaced
            // before each show.
            inviteText.setText(span);
            inviteDialog.show();
        } else if (statement.orderUuid != null) {
            // The order id and the review flag are passed through static fields of
            // OrderDetailActivity, so both must be set before the activity is started.
            OrderDetailActivity.orderUuid = statement.orderUuid;
            OrderDetailActivity.showReviewDialog = false;
            callNewActivity(OrderDetailActivity.class, null);
        } else if (statement.type == CashbackStatement.StatementType.TYPE_REFER) {
            DialogBuilder.dialogWithMessage(mActivity, "Faça seu primeiro pedido para que seu amigo receba o cashback de indicação.");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ///////////                  Special Adapters Delegates                 ////////////
    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    public void didStartLoadingSpecial() {
        // Same rule as the statement callback: it acts only while the special tab is visible and
        // plays the loader only when the list is empty.
        if (specialRecycler.getVisibility() == View.VISIBLE) {
            emptyView.dismiss();
            if (specialAdapter.getItemCount() == 0) {
                loader.playAnimation();
            }
        }
    }

    /**
     * The loader and empty-state handling match didEndLoadingStatement but apply only while the
     * special tab is visible. The badge and the in-tab indicator are updated on every call,
     * whatever tab is showing, so news from the load started in configureLayout is signalled
     * before the user opens the tab.
     */
    public void didEndLoadingSpecial(ApiError error, boolean hasNews) {
        if (specialRecycler.getVisibility() == View.VISIBLE) {
            refreshLayout.setRefreshing(false);
            loader.stopAnimation();
            if (specialAdapter.getItemCount() == 0) {
                if (error != null) {
                    emptyView.show(error.getMessage());
                } else {
                    emptyView.show("Nenhuma entrada de cashback especial encontrada.\nFaça um pedido para começar a ganhar sua grana de volta");
                }
            } else {
                if (error != null) {
                    DialogBuilder.dialogWithMessage(mActivity, error.getMessage());
                }
            }
        }

        mActivity.showBadge(3, hasNews);
        if (hasNews) {
            specialIndicator.setVisibility(View.VISIBLE);
        } else {
            specialIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the listing for the dialog's confirm button, then fills and shows the special dialog.
     * "Você possui\n" is 12 characters, so the formatted amount starts at offset 12. A 7-character
     * amount spans 12 to 19 and is enlarged 2.5 times, bold and green.
     */
    public void didSelectSpecial(CashbackSpecial special) {
        specialListing = special.listingId;
        specialListingName = special.listing;
        String amount = Utils.stringForMoneyInCents(special.valueIncents);
        String message = String.format("Você possui\n%s\npara utilizar em pedidos no %s", amount, special.listing);
        SpannableString span = new SpannableString(message);
        span.setSpan(new RelativeSizeSpan(2.5f), 12, amount.length() + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 12, amount.length() + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.appGreen)), 12, amount.length() + 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        specialAmount.setText(span);

        // The listing name fills four of the five placeholders. The remaining one is the season
        // end date from Utils.getSeasonEnd, given as the renewal limit.
        String info = String.format("O Cashback Especial recebido no %s só pode ser usado no %s.\n\nO Cashback Especial do %s é renovado até %s ao receber um novo cashback especial no %s.", special.listing, special.listing, special.listing, DateUtils.stringFromDate(Utils.getSeasonEnd(mActivity)), special.listing);
        specialInfo.setText(info);

        specialDialog.show();
    }
}
