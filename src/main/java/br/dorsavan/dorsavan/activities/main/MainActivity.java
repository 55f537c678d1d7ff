/*
 * MainActivity runs the app's four-tab home screen: a ViewPager and a TabHost kept in step by the
 * inner PageAdater, plus overlay views (image preview, list selector, credential prompt, splash,
 * seasonal animations) and banners for a new version, the timeline and the active order.
 * configureView builds the tabs and the name dialog, routes launch-intent extras to other screens,
 * requests configuration and a push token, and registers six local broadcast receivers that
 * onDestroy unregisters. Screens are opened by setting static fields on the target activity before
 * calling callNewActivity. Most configuration-driven checks run in configReceiver, not directly at
 * startup.
 */
package br.dorsavan.dorsavan.activities.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.BannerServices;
import br.dorsavan.dorsavan.API.services.GeneralServices;
import br.dorsavan.dorsavan.API.services.NewsLetterServices;
import br.dorsavan.dorsavan.API.services.OrderServices;
import br.dorsavan.dorsavan.API.services.callbacks.JSONCallback;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OrderCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SingleBannerCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.BannerActivity;
import br.dorsavan.dorsavan.activities.BannerCupomActivity;
import br.dorsavan.dorsavan.activities.ChatActivity;
import br.dorsavan.dorsavan.activities.InviteActivity;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.OrderDetailActivity;
import br.dorsavan.dorsavan.activities.SignupActivity;
import br.dorsavan.dorsavan.activities.TimelineActivity;
import br.dorsavan.dorsavan.customViews.FutebolView;
import br.dorsavan.dorsavan.customViews.HelloweenView;
import br.dorsavan.dorsavan.customViews.ImagePreviewView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.NatalSnowView;
import br.dorsavan.dorsavan.customViews.NoFacebookView;
import br.dorsavan.dorsavan.customViews.SplashScreenView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.DorsaVanFragment;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import carbon.widget.RelativeLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DorsaVanActivity implements ImagePreviewView.ImagePreviewViewListener, NoFacebookView.NoFacebookViewListener {

    /**
     * Root content view, looked up once in configureView and public so other code can reach it.
     */
    public View contentView;
    private ViewPager mViewPager;
    /**
     * Owns the tab bar and the page list; it also writes positionOld, which showBadge reads.
     */
    private PageAdater adapter;
    /**
     * Full-screen preview overlay; onBackPressed dismisses it before anything else when it is
     * visible.
     */
    public ImagePreviewView previewView;
    public ListSelectorView listSelectorView;
    public View newVersion;
    public View timeline;
    public TextView timelineText;
    /**
     * Prompt for users flagged as Facebook users; configReceiver shows it and confirmCredentials
     * or logoutPressed dismiss it.
     */
    private NoFacebookView noFacebookView;

    /**
     * Banner shown while PreferenceData holds an active order; checkRecentOrder fills it and
     * toggles its visibility.
     */
    private View recentOrder;
    private TextView recentOrderRef;
    private ImageView recentOrderImage;
    /**
     * Chat indicator on the order banner, shown by updateChatReceiver and hidden again by
     * recentOrderPressed.
     */
    private View recentChat;
    /**
     * Input field inside nameDialog; both the keyboard action and the confirm button read it
     * through updateName.
     */
    private EditText name;
    private Dialog nameDialog;

    /**
     * The three seasonal views stay null until checkEvent first creates one, so every use checks
     * for null first.
     */
    private NatalSnowView natalView;
    private HelloweenView helloweenView;
    private FutebolView futebolView;

    /**
     * Backdrop behind the splash; it is hidden right away unless the launch intent asks for the
     * splash.
     */
    private View splashBack;
    private SplashScreenView splashScreenView;


    /**
     * Layout whose ids every findViewById in this class expects.
     */
    @Override public int getContentView() {
        return R.layout.activity_main;
    }

    @Override public void configureView(Bundle bundle) {
        this.contentView = findViewById(R.id.content_view);
        mViewPager = findViewById(R.id.pager);
        // The adapter constructor looks up the tab host and adds a page listener to mViewPager, so
        // mViewPager must be assigned before this line.
        this.adapter = new PageAdater(getSupportFragmentManager());
        mViewPager.setAdapter(this.adapter);
        // The limit counts pages on each side, so with four tabs no fragment is destroyed by
        // paging.
        mViewPager.setOffscreenPageLimit(4);
        previewView = findViewById(R.id.image_preview);
        previewView.listener = this;
        listSelectorView = findViewById(R.id.list_selector_view);
        newVersion = findViewById(R.id.new_version);
        timeline = findViewById(R.id.time_line);
        timelineText = findViewById(R.id.timeline_text);
        this.noFacebookView = findViewById(R.id.no_facebook_view);
        this.noFacebookView.listener = this;
        this.recentOrder = findViewById(R.id.recent_order);
        this.recentOrder.setBackgroundResource(R.color.appRed);
        this.recentOrderRef = findViewById(R.id.recent_order_ref);
        this.recentOrderImage = findViewById(R.id.recent_order_image);
        this.recentChat = findViewById(R.id.recent_chat);
        this.splashBack = findViewById(R.id.splash_back);
        this.splashScreenView = findViewById(R.id.splash);
        // The order of these calls fixes the tab indexes: 0 listings, 1 promotions, 2 menu, 3
        // cashback. deepLink selects index 1 and newsCountReceived badges index 2, so reordering
        // must update both.
        this.adapter.addTab("ListingList", R.drawable.tab_listings, ListingListFragment.class);
        this.adapter.addTab("PromotionList", R.drawable.tab_promotion, PromotionFragment.class);
        this.adapter.addTab("Profile", R.drawable.tab_profile, MenuFragment.class);
        this.adapter.addTab("Cashback", R.drawable.tab_cashback, CashbackFragment.class);

        // The name dialog is built once here and shown only by checkNullName.
        final DialogBuilder builder = new DialogBuilder(this);
        View nameContent = View.inflate(this, R.layout.dialog_name, null);
        TextView message = nameContent.findViewById(R.id.text);
        message.setText("Você está com um nome inválido.\nPor favor crie um novo nome utilizando o campo abaixo");
        name = nameContent.findViewById(R.id.name);
        this.name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returning true consumes every editor action, so any IME action key submits the name.
            @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                updateName();
                return true;
            }
        });
        builder.setContent(nameContent);
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override public void onClick(View view) {
                updateName();
            }
        });
        this.nameDialog = builder.create();
        // Focuses the field each time the dialog appears.
        this.nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialogInterface) {
                Utils.beginEdit(name);
            }
        });
        // With cancel disabled, the dialog closes only through a successful updateName.
        this.nameDialog.setCancelable(false);

        // A notification-style "order" extra opens the order detail with its review dialog. Order
        // is cleared so the detail screen starts from the uuid alone, not from an Order object
        // left by an earlier visit.
        if (getIntent().hasExtra("order")){
            OrderDetailActivity.orderUuid = getIntent().getStringExtra("order");
            OrderDetailActivity.order = null;
            OrderDetailActivity.showReviewDialog = true;
            callNewActivity(OrderDetailActivity.class, null);
        }

        // Starts the configuration request; the checks that read configuration values run in
        // configReceiver.
        GeneralServices.loadConfigurations(this);


        // The token arrives asynchronously. On failure it is only logged and the stored token
        // stays as it was.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    LogUtil.log("PushToken", "Fetching FCM registration token failed");
                    task.getException().printStackTrace();
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                PreferenceData.setPushToken(token, MainActivity.this);
            }

        });

        // Success stores the active order and failure clears it to null. checkRecentOrder below
        // runs before this reply, so it shows the previously stored order.
        if (PreferenceData.isUserLogedIn()) {
            OrderServices.getActiveOrder(this, new OrderCallback() {
                @Override public void onSuccess(Order order) {
                    PreferenceData.setActiveOrder(order);
                }

                @Override public void onFailure(ApiError ApiError) {
                    PreferenceData.setActiveOrder(null);
                }
            });
            // Only logged-in users have a stored name to validate.
            checkNullName();
        }

        // Launch extras are routed here; deepLinkReceiver reuses the same routing for in-app
        // links.
        deepLink(getIntent());
        if (PreferenceData.isUserLogedIn()) {
            NewsLetterServices.getOpen(this, null);
        }

        checkNewVersion();

        // Each of the six receivers registered here has a matching unregister in onDestroy, and
        // any new one needs both.
        LocalBroadcastManager.getInstance(this).registerReceiver(configReceiver, new IntentFilter(getString(R.string.BROADCAST_CONFIGURATION_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(newsCountReceived, new IntentFilter(getString(R.string.BROADCAST_NEWS_COUNT)));
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadConfigReceiver, new IntentFilter(getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, new IntentFilter(getString(R.string.BROADCAST_IN_APP_DEEP_LINK)));
        LocalBroadcastManager.getInstance(this).registerReceiver(orderChanged, new IntentFilter(getString(R.string.BROADCAST_ACTIVE_ORDER_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateChatReceiver, new IntentFilter(getString(R.string.BROADCAST_UPDATE_CHAT_MESSAGES)));
        Utils.clearVisitListing();

        checkRecentOrder();

        // The splash runs only when the "show_splash" extra is present. Its callback hides the
        // backdrop and resets the status bar to the background color, undoing the color set just
        // before.
        if(getIntent() != null && getIntent().hasExtra("show_splash")){
            StatusBarUtil.setColor(this, Color.parseColor("#D80B3B"), 0);
            this.splashScreenView.run(new Runnable() {
                @Override
                public void run() {
                    splashBack.setVisibility(View.GONE);
                    StatusBarUtil.setColor(MainActivity.this, ContextCompat.getColor(MainActivity.this, R.color.background), 0);
                }
            });
        }else{
            this.splashBack.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the extras in a fixed priority order: listing, banner, invite, promotion, convite.
     * Only the first one present is handled, even if the intent carries several.
     */
    private void deepLink(Intent intent) {
        if (intent.hasExtra("listing") ){
            Object listingObject = intent.getExtras().get("listing");
            // The listing id may arrive as a Long or as a String. "42" parses to 42L, and a
            // non-numeric string throws NumberFormatException.
            if (listingObject instanceof Long){
                ListingDetailActivity.listingId = (Long)listingObject;
            } else {
                ListingDetailActivity.listingId = Long.parseLong((String) listingObject);
            }
            ListingDetailActivity.source = "deeplink";
            callNewActivity(ListingDetailActivity.class, null);
        } else if (intent.hasExtra("banner")) {
            // A banner link is ignored when there is no default address. Otherwise a spinner stays
            // up until the banner request answers.
            if (PreferenceData.getAddressDefault() != null) {
                Utils.showIndicator(this);
                long bannerId = -1;
                if (intent.hasExtra("banner")) {
                    Object bannerObject = intent.getExtras().get("banner");
                    // String ids are parsed; any other value is unboxed as a Long, and a value of
                    // another type throws ClassCastException.
                    if (bannerObject instanceof String) {
                        bannerId = Long.parseLong((String) bannerObject);
                    } else {
                        bannerId = (long)bannerObject;
                    }
                }
                BannerServices.getBannerById(this, bannerId, new SingleBannerCallback() {
                    @Override
                    public void onSuccess(BannerSearch banner) {
                        Utils.dismissIndicator();
                        // A null banner only removes the spinner. listingCupom chooses the coupon
                        // screen over the plain banner screen, and either one receives the banner
                        // through its static field.
                        if (banner != null) {
                            if (banner.listingCupom) {
                                BannerCupomActivity.banner = banner;
                                callNewActivity(BannerCupomActivity.class, null);
                            } else {
                                BannerActivity.banner = banner;
                                callNewActivity(BannerActivity.class, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Utils.dismissIndicator();
                    }
                });
            }
        } else if (intent.hasExtra("invite")) {
            // Invites open only for logged-in users; otherwise the extra is dropped.
            if (PreferenceData.isUserLogedIn()) {
                callNewActivity(InviteActivity.class, null);
            }
        } else if (intent.hasExtra("promotion")){
            // Index 1 is the promotion tab. The page listener then moves the tab highlight to
            // match.
            this.mViewPager.setCurrentItem(1);
        }  else if (intent.hasExtra("convite")) {
            // The "convite" code goes to signup as "invite_code", and only when nobody is logged
            // in.
            if (!PreferenceData.isUserLogedIn()) {
                Bundle bundle = new Bundle();
                bundle.putString("invite_code", intent.getStringExtra("convite"));
                callNewActivity(SignupActivity.class, bundle);
            }
        }
    }

    /**
     * Shows the blocking name dialog only when the stored full name equals the exact literal
     * "(null) (null)". The field is emptied first so no old input remains.
     */
    private void checkNullName() {
        if (PreferenceData.getUserFullName().compareTo("(null) (null)") == 0) {
            name.setText("");
            nameDialog.show();
        }
    }

    /**
     * Only helloweenView and natalView are restarted here, and only if they were created and are
     * visible.
     */
    @Override protected void onResume() {
        super.onResume();
        if (helloweenView != null && helloweenView.getVisibility() == View.VISIBLE) {
            helloweenView.start();
        }
        if (natalView != null && natalView.getVisibility() == View.VISIBLE) {
            natalView.start();
        }
    }

    /**
     * Mirrors onResume and stops the same two views under the same conditions.
     */
    @Override protected void onPause() {
        super.onPause();
        if (helloweenView != null && helloweenView.getVisibility() == View.VISIBLE) {
            helloweenView.stop();
        }
        if (natalView != null && natalView.getVisibility() == View.VISIBLE) {
            natalView.stop();
        }
    }

    /**
     * Unregisters the six receivers from configureView before the base teardown.
     */
    @Override protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newsCountReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadConfigReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateChatReceiver);
        super.onDestroy();
    }

    /**
     * Back closes the preview overlay first, then the list selector, and only then falls through
     * to the default behavior.
     */
    @Override public void onBackPressed() {
        if (previewView.getVisibility() == View.VISIBLE) {
            previewView.dismiss();
        } else if (listSelectorView.getVisibility() == View.VISIBLE) {
            listSelectorView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Versions are compared as doubles. An app version of "2.5" against a configured "2.6" gives
     * 2.5 < 2.6, so the banner shows. A missing "androidVersion" key hides it.
     */
    public void checkNewVersion() {
        String androidVersion = PreferenceData.getConfiguration("androidVersion");
        if (androidVersion != null) {
            if (Double.valueOf(Utils.appVersion(this)) < Double.valueOf(androidVersion)) {
                newVersion.setVisibility(View.VISIBLE);
                return;
            }
        }
        newVersion.setVisibility(View.GONE);
    }

    /**
     * A missing "timelineOn" value counts as 0. When the user is logged in but the flag is not 1,
     * the visibility of timeline is left unchanged. Logged-out users always have it hidden.
     */
    public void checkTimeline() {
        if (PreferenceData.isUserLogedIn()) {
            String timelineOnValue = PreferenceData.getConfiguration("timelineOn");
            int timelineOn = timelineOnValue != null ? Integer.valueOf(timelineOnValue) : 0;
            if (timelineOn == 1) {
                AccountServices.getTimeline(this, new JSONCallback() {
                    @Override public void onSuccess(JSONObject object) {
                        // The JSON is saved before "year" is read, so a reply without "year" is
                        // stored but throws JSONException and leaves the banner untouched.
                        PreferenceData.saveTimeline(object);
                        try {
                            int year = object.getInt("year");
                            SpannableString string = new SpannableString(String.format("Veja sua retrospectiva do DorsaVan de %d", year));
                            int color = ContextCompat.getColor(MainActivity.this, R.color.appRed);
                            // In "Veja sua retrospectiva do DorsaVan de %d", characters 26 to 34
                            // are the eight-letter word before " de ", and 38 to 42 cover the year.
                            // This holds only for a four-digit year.
                            string.setSpan(new ForegroundColorSpan(color), 26, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            string.setSpan(new ForegroundColorSpan(color), 38, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The banner becomes visible only after its text is set.
                            timelineText.setText(string);
                            timeline.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Failure clears the saved timeline as well as hiding the banner.
                    @Override public void onFailure(ApiError ApiError) {
                        PreferenceData.saveTimeline(null);
                        timeline.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            timeline.setVisibility(View.GONE);
        }
    }

    /**
     * Flags are checked in order: helloween, futebol, natal. Only the first one equal to 1 is
     * acted on. Each view is created and attached once, and later calls only make it visible and
     * start it again. This method only shows views and never hides one.
     */
    public void checkEvent() {
        if (PreferenceData.getConfiguration("helloween") != null &&
                Integer.valueOf(PreferenceData.getConfiguration("helloween")) == 1) {
            if (helloweenView == null) {
                helloweenView = new HelloweenView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The negative margin of 10dp lets the animation reach slightly below the top edge
                // of the tab bar it sits above.
                layoutParams.bottomMargin = (int) -Utils.dpToPx((float) 10);
                layoutParams.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
                RelativeLayout contentView = findViewById(R.id.master_main_layout);
                helloweenView.setLayoutParams(layoutParams);
                contentView.addView(helloweenView);
            }
            helloweenView.setVisibility(View.VISIBLE);
            helloweenView.start();
        } else if (PreferenceData.getConfiguration("futebol") != null &&
                Integer.valueOf(PreferenceData.getConfiguration("futebol")) == 1) {
            if (futebolView == null) {
                futebolView = new FutebolView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin = (int) -Utils.dpToPx((float) 10);
                layoutParams.addRule(RelativeLayout.ABOVE, android.R.id.tabs);
                RelativeLayout contentView = findViewById(R.id.master_main_layout);
                futebolView.setLayoutParams(layoutParams);
                contentView.addView(futebolView);
            }
            futebolView.setVisibility(View.VISIBLE);
            futebolView.start();
        } else if (PreferenceData.getConfiguration("natal") != null &&
                Integer.valueOf(PreferenceData.getConfiguration("natal")) == 1) {
            if (natalView == null) {
                natalView = new NatalSnowView(this);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The snow view covers content_view. splash_back and splash are then brought to
                // the front so a running splash stays above the snow.
                RelativeLayout contentView = findViewById(R.id.content_view);
                natalView.setLayoutParams(layoutParams);
                contentView.addView(natalView);
                contentView.bringChildToFront(findViewById(R.id.splash_back));
                contentView.bringChildToFront(findViewById(R.id.splash));
            }
            natalView.setVisibility(View.VISIBLE);
            natalView.start();
        }
    }

    /**
     * On ACTION_DOWN, a press that natalView.click accepts returns false without passing the event
     * on to the views. Every other action, and any press it declines, goes through the normal
     * dispatch.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (natalView != null && natalView.click(ev.getX(), ev.getY())) {
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Required by ImagePreviewViewListener; this screen has no phone action.
     */
    @Override public void phonePressed(View sender) {
        //do nothing
    }

    /**
     * Logs the view with the source "product_banner", then hands the product to the listing screen
     * through its static field.
     */
    @Override public void addProductPressed(Product product) {
        AnalyticsUtils.logListingView(product.listing, "product_banner");
        ListingDetailActivity.product = product;
        ListingDetailActivity.source = "product";
        callNewActivity(ListingDetailActivity.class, null);
    }

    /**
     * A request to show a badge on the tab that is currently selected is ignored. Hiding is always
     * applied. For example, news arriving while tab 2 is open shows no badge.
     */
    public void showBadge(int tabIndex, boolean show) {
        if (show && this.adapter.positionOld == tabIndex) {
            return;
        }
        this.adapter.showBadge(tabIndex, show);
    }

    /**
     * Requires a non-empty email and a password of at least 6 characters, focusing the offending
     * field on each failure. After a successful call "facebook_user" becomes "0", so
     * configReceiver stops showing the prompt.
     */
    @Override public void confirmCredentials(String name, String email, String password, String passwordConfirm, boolean isFacebook) {
        if (email.length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Insira seu email");
            noFacebookView.editEmail();
            return;
        }
        if (password.length() < 6) {
            DialogBuilder.dialogWithMessage(this, "A senha deve ter pelo menos 6 caracteres");
            noFacebookView.editPassword();
            return;
        }
        showIndicator();
        AccountServices.removeFacebookLogin(this, email, password, new LoginCallback() {
            @Override public void onSuccess() {
                dismissIndicator();
                noFacebookView.dismiss();
                PreferenceData.setConfiguration("facebook_user", "0");
                DialogBuilder.dialogWithMessage(MainActivity.this, "Credenciais alteradas com sucesso");
            }

            @Override public void onFailure(ApiError error) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(MainActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Logs out only on "Sim" and then dismisses the prompt. "Não" has no handler, so the dialog
     * simply closes.
     */
    @Override public void logoutPressed() {
        DialogBuilder.dialogWithMessage(this, "Deseja mesmo sair?", "Sim", new View.OnClickListener() {
            @Override public void onClick(View view) {
                PreferenceData.logout();
                noFacebookView.dismiss();
            }
        }, "Não", null);
    }


    /**
     * Runs after configuration changes. It re-evaluates the version, timeline and seasonal checks,
     * and shows the credential prompt to logged-in users whose "facebook_user" value is 1.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            checkNewVersion();
            checkTimeline();
            checkEvent();
            String facebookUser = PreferenceData.getConfiguration("facebook_user");
            if (PreferenceData.isUserLogedIn() && facebookUser != null && Integer.valueOf(facebookUser) == 1) {
                noFacebookView.show();
            }
        }
    };

    /**
     * A change in login status reloads configuration, which in turn feeds configReceiver.
     */
    private BroadcastReceiver reloadConfigReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            GeneralServices.loadConfigurations(MainActivity.this);
        }
    };

    /**
     * Tab 2 is the menu tab. Its badge follows the stored news count, subject to the rule in
     * showBadge.
     */
    private BroadcastReceiver newsCountReceived = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int news = PreferenceData.getNewsCount();
            showBadge(2, news > 0);
        }
    };

    private BroadcastReceiver deepLinkReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            deepLink(intent);
        }
    };

    /**
     * Refreshes the order banner from whatever active order is now stored.
     */
    private BroadcastReceiver orderChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkRecentOrder();
        }
    };

    /**
     * Tries the store app's market scheme first. If no app handles it, ActivityNotFoundException
     * falls back to the store's web page.
     */
    public void newVersionPressed(View sender) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void timelinePressed(View sender) {
        callNewActivity(TimelineActivity.class, null, R.anim.enter_from_bottom);
    }

    /**
     * A name of length zero re-opens editing. Any other text, spaces included, is sent. The dialog
     * is dismissed only on success, so a failed update leaves it open for another try.
     */
    private void updateName() {
        String newName = this.name.getText().toString();
        if (newName.length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite seu nome");
            Utils.beginEdit(this.name);
            return;
        }
        Utils.closeKeyboard(this);
        showIndicator();
        AccountServices.updateName(this, newName, new SimpleCallback() {
            @Override public void onSuccess() {
                nameDialog.dismiss();
                dismissIndicator();
                DialogBuilder.dialogWithMessage(MainActivity.this, "Nome atualizado com sucesso");
            }

            @Override public void onFailure(ApiError error) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(MainActivity.this, error.getMessage());
            }
        });

    }

    /**
     * activeOrderData supplies the reference text at index 0 and the two image arguments at
     * indexes 1 and 2.
     */
    private void checkRecentOrder() {
        if (PreferenceData.activeOrder() != null) {
            this.recentOrder.setVisibility(View.VISIBLE);
            String[] orderData = PreferenceData.activeOrderData();
            ImageHelper.loadImageForView(this.recentOrderImage, orderData[1], orderData[2]);
            this.recentOrderRef.setText(orderData[0]);
        } else {
            this.recentOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the chat indicator only when the broadcast's "order" matches the stored active order
     * and ChatActivity reports that it is not open.
     */
    private BroadcastReceiver updateChatReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String order = intent.getStringExtra("order");
            String activeOrder = PreferenceData.activeOrder();
            if (activeOrder != null && order.compareTo(activeOrder) == 0 && !ChatActivity.ACTIVITY_OPEN) {
                recentChat.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Unlike the launch-intent path, the review dialog is turned off here. The chat indicator is
     * cleared because the order screen is being opened.
     */
    public void recentOrderPressed(View sender) {
        if (PreferenceData.activeOrder() != null) {
            OrderDetailActivity.orderUuid = PreferenceData.activeOrder();
            OrderDetailActivity.showReviewDialog = false;
            callNewActivity(OrderDetailActivity.class, null);
            this.recentChat.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the TabHost and the ViewPager in sync. infos maps each index to a fragment class,
     * fragments holds the live instances, and positionOld records the selected index that both
     * listeners update.
     */
    private class PageAdater extends FragmentPagerAdapter implements TabHost.OnTabChangeListener {

        private TabHost mTabHost;
        /**
         * -1 means no tab has been selected yet, so there is nothing to deselect.
         */
        private int positionOld = -1;
        private ArrayList<Class> infos = new ArrayList<>();
        private SparseArrayCompat<DorsaVanFragment> fragments = new SparseArrayCompat<>();

        public PageAdater(FragmentManager fm) {
            super(fm);
            // Looked up through the outer activity, so the adapter can only be built after the
            // layout is set.
            mTabHost = findViewById(R.id.tabHost);
            mTabHost.setup();
            mTabHost.getTabWidget().setDividerDrawable(R.drawable.clear_box);
            mTabHost.setOnTabChangedListener(this);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    //do nothing
                }

                @Override
                public void onPageSelected(final int positionFinal) {
                    // positionOld is captured first because setCurrentTab can fire onTabChanged,
                    // which overwrites it. Without this, the previous fragment would never get
                    // onDismiss.
                    int previousPosition = positionOld;
                    mTabHost.setCurrentTab(positionFinal);
                    if (previousPosition != -1) {
                        deselectPosition(previousPosition);
                        // A null entry means that position's fragment has not been instantiated
                        // yet.
                        if (fragments.size() > previousPosition && fragments.get(previousPosition) != null) {
                            fragments.get(previousPosition).onDismiss();
                        }
                    }
                    selectPosition(positionFinal);
                    positionOld = positionFinal;
                    // callOnShow is posted so it runs after the page change completes. The
                    // fragment is looked up when the post runs, not when it is created.
                    mViewPager.post(new Runnable() {
                        public void run() {
                            if (fragments.get(positionFinal) != null) {
                                fragments.get(positionFinal).callOnShow();
                            }
                        }
                    });
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    //do nothing
                }
            });
        }

        /**
         * Hides the tab's badge and tints its icon appRed. deselectPosition restores the textLight
         * tint that addTab starts with.
         */
        public void selectPosition(int position) {
            ImageView image = mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tab_image);
            View badge = mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tab_badge);
            badge.setVisibility(View.GONE);
            image.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.appRed));
        }

        public void deselectPosition(int position) {
            ImageView image = mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tab_image);
            image.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.textLight));
        }

        public void showBadge(int position, boolean show) {
            if (show) {
                mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tab_badge).setVisibility(View.VISIBLE);
            } else {
                mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tab_badge).setVisibility(View.GONE);
            }
        }

        /**
         * Handles taps on the tab bar. setCurrentItem runs before positionOld is updated, so
         * onPageSelected still sees the old index and dismisses the right fragment.
         */
        @Override
        public void onTabChanged(String tabId) {
            // unselect the previous tab
            int selectedIndex = mTabHost.getCurrentTab();
            if (positionOld != -1) {
                deselectPosition(positionOld);
            }
            selectPosition(selectedIndex);
            mViewPager.setCurrentItem(selectedIndex);
            positionOld = selectedIndex;
        }

        /**
         * Creates a fresh fragment from the class name through the FragmentFactory. The pager
         * calls this only when no fragment exists yet for the position.
         */
        @Override
        public Fragment getItem(int position) {
            Class info = infos.get(position);
            return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), info.getName());
        }


        @Override
        public int getCount() {
            return infos.size();
        }

        /**
         * The tab indicator shows the icon in the unselected tint. Real content comes from the
         * pager, so each tab gets an empty view. notifyDataSetChanged lets getCount pick up the
         * new entry.
         */
        public void addTab(String tag, int iconId, Class info) {
            mTabHost.setup();
            TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(tag);
            View view = View.inflate(MainActivity.this, R.layout.view_tab, null);
            ImageView image = view.findViewById(R.id.tab_image);
            image.setImageResource(iconId);
            image.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.textLight));

            mTabSpec.setIndicator(view);
            mTabSpec.setContent(new DummyTabFactory(MainActivity.this));
            this.infos.add(info);
            mTabHost.addTab(mTabSpec);
            this.notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Every class passed to addTab must extend DorsaVanFragment, or this cast fails.
            DorsaVanFragment fragment = (DorsaVanFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drops the record before the base class detaches the fragment, so callbacks skip it.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Supplies the TabHost with zero-size empty views, since the tab widget is used only as a
         * selector.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {

            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }
}
