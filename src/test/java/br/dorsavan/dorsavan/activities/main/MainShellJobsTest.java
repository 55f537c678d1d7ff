/*
 * These tests cover the main screen, which Splash routes to on a later launch. Each test first
 * builds server and session state through `api.call`, `order`, `logInDemo` and `browsingAt`. Only
 * then does it launch with `start(launcher())`, since the main screen reads config, session and
 * address as it opens. Tabs are reached with `tab`, which returns the page's fragment view. Long
 * lists are read with `listed` and `tapRow`, and dialogs with `dialog`, `dialogButton` and
 * `shownWith`. Some private state is reached through ReflectionHelpers: the splash's frame loop,
 * bitmap and thread, and the pull-to-refresh listener.
 */
package br.dorsavan.dorsavan.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.BannerActivity;
import br.dorsavan.dorsavan.activities.FavoriteActivity;
import br.dorsavan.dorsavan.activities.InviteActivity;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.LoginActivity;
import br.dorsavan.dorsavan.activities.MessagesActivity;
import br.dorsavan.dorsavan.activities.OrderDetailActivity;
import br.dorsavan.dorsavan.activities.OrderListActivity;
import br.dorsavan.dorsavan.activities.ReviewListActivity;
import br.dorsavan.dorsavan.activities.SettingsActivity;
import br.dorsavan.dorsavan.activities.SuportActivity;
import br.dorsavan.dorsavan.activities.TimelineActivity;
import br.dorsavan.dorsavan.adapters.ListingListAdapter;
import br.dorsavan.dorsavan.customViews.FutebolView;
import br.dorsavan.dorsavan.customViews.SplashScreenView;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs: its shell, the invalid name, home, the tabs, the timeline and session expiry. */
public class MainShellJobsTest extends MainScreenJobTest {

    @Test
    public void shellFollowsTheConfigTheActiveOrderAndTheNews() throws Exception {
        // The config is posted before launch because `start` waits for `androidVersion` to arrive
        // in PreferenceData. The `futebol` flag is sent along with it.
        api.call("POST", "control/config", new JSONObject().put("androidVersion", "5.90").put("futebol", 1));
        logInDemo();
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        // The order is only confirmed and taken through no further action, so it stays the active
        // order that fills the recent-order panel.
        order(2, 1204, 2);
        MainActivity main = start(launcher());

        assertEquals(View.VISIBLE, main.findViewById(R.id.new_version).getVisibility());
        main.findViewById(R.id.new_version).performClick();
        // The new-version notice opens the store's details page for the app's package.
        assertEquals("market://details?id=br.dorsavan.dorsavan", shadowOf(main).getNextStartedActivity().getDataString());
        ViewGroup layout = main.findViewById(R.id.master_main_layout);
        // With the `futebol` flag on, a FutebolView is added as the last child of the main layout.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof FutebolView);
        assertTrue(until(() -> main.findViewById(R.id.recent_order).getVisibility() == View.VISIBLE));
        assertTrue(texts(main.findViewById(R.id.recent_order)).contains("Burger do Porto"));

        TabHost tabs = main.findViewById(R.id.tabHost);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // The badge on tab 2 appears once the messages or orders behind it load, so the check
        // polls.
        assertTrue(until(() -> tabs.getTabWidget().getChildAt(2).findViewById(R.id.tab_badge).getVisibility() == View.VISIBLE));
        tab(main, 3);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // All four pages have fragments after moving to the last tab.
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void splashPlaysItsFramesInOrderOnceItsSurfaceComesAndLeavesNoLoopWhenItEndsEarly() {
        MainActivity main = start(launcher());
        SplashScreenView splash = main.findViewById(R.id.splash);
        // A null texture is enough here, because the frames are stepped by hand below.
        splash.onSurfaceTextureAvailable(null, 1080, 1920);
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Each call of the private `loop` draws the next frame. Reading `currentBitmap` after
            // every call and naming the resource it came from proves the order, from comp1_00000
            // through comp1_00005.
            ReflectionHelpers.callInstanceMethod(splash, "loop");
            Bitmap shown = ReflectionHelpers.getField(splash, "currentBitmap");
            frames.append(main.getResources().getResourceEntryName(shadowOf(shown).getCreatedFromResId())).append(' ');
        }
        assertEquals("comp1_00000 comp1_00001 comp1_00002 comp1_00003 comp1_00004 comp1_00005 ", frames.toString());

        splash.onSurfaceTextureDestroyed(null);
        // The surface is gone before the frames run out. After a second of the main looper, the
        // backdrop must be gone and the `thread` field null, so no loop is left running.
        advance(1000);
        assertEquals(View.GONE, main.findViewById(R.id.splash_back).getVisibility());
        assertNull(ReflectionHelpers.getField(splash, "thread"));
    }

    @Test
    public void homeListsTheAddressListingsPagedWithBannersFiltersNotificationAndFarWarning() throws Exception {
        // Twenty listings are copied from listing 2, each shifted further south. Listing i sits at
        // latitude −21.760 − i/1000, so i = 20 is at −21.780.
        for (int i = 1; i <= 20; i++) {
            api.call("POST", "control/listings", new JSONObject().put("from", 2).put("title", "Hamburgueria " + i)
                    .put("latitude", -21.760 - i / 1000.0).put("longitude", -43.350));
        }
        String video = "http://127.0.0.1:" + api.port() + "/images/noite.mp4";
        // Robolectric's MediaPlayer needs media info registered for the URL, here 5000 ms long, or
        // preparing the banner's video would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        api.call("POST", "control/banners", new JSONObject().put("endpoint", "/pizzas").put("name", "Noite da pizza em vídeo")
                .put("icon", "@IMG@/banner.png").put("videoUrl", video).put("product", 0).put("listingCupom", 0)
                .put("header", "Noite da pizza").put("text", "As pizzarias abertas").put("_match", new JSONObject()));
        // The device is placed away from the browsing address, which brings up the far warning.
        deviceAt(-21.74802, -43.36398);
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());

        RecyclerView list = main.findViewById(R.id.recycler);
        ListingListAdapter adapter = (ListingListAdapter) list.getAdapter();
        // The first page holds 20 listings.
        assertTrue(until(() -> adapter.getListingCount() == 20));
        assertTrue(dialog().contains("Ver pizzarias"));
        // The banner's popup offers "Ver pizzarias". Confirming it opens BannerActivity with the
        // seed banner named "Noite da pizza".
        dialogButton(R.id.confirm_button);
        started(main, BannerActivity.class);
        assertEquals("Noite da pizza", BannerActivity.banner.name);
        assertEquals("Rua Halfeld, 800", ((TextView) main.findViewById(R.id.location)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.far_view).getVisibility());
        assertTrue(texts(main.findViewById(R.id.banner_section_view)).contains("Noite da pizza em vídeo"));
        assertTrue(texts(main.findViewById(R.id.banner_grid)).contains("Cupons"));

        // Scrolling far past the end loads the next page: the 20 added listings plus the 5 seed
        // ones make 25.
        list.scrollBy(0, 20000);
        assertTrue(until(() -> adapter.getListingCount() == 25));
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_layout).getVisibility());
        list.scrollBy(0, 20000);
        // A second scroll and a settle bring the last rows into view.
        settle();
        assertTrue(texts(list).contains("Sushi Kawa"));

        tap(main.findViewById(R.id.filter_layout), "Retirada no local");
        // The pickup chip on the home list leaves 2 listings.
        assertTrue(until(() -> adapter.getListingCount() == 2));
        tapRow(list, "Lanchonete Central");
        assertEquals("Lanchonete Central", ListingDetailActivity.listing.title);
        ListingDetailActivity menu = started(main, ListingDetailActivity.class);
        assertTrue(until(() -> texts(menu.findViewById(R.id.recycler)).contains("Coxinha")));
    }

    @Test
    public void homeUncoversItsListingsWhenTheBannersCantBeReadAndShowsThemOnceAfterTwoPulls() throws Exception {
        // A banner carrying only a name cannot be shown. The home list must still come out from
        // under the loader.
        api.call("POST", "control/banners", new JSONObject().put("name", "Sem dados"));
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());
        ListingListAdapter adapter = (ListingListAdapter) ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter();
        assertTrue(until(() -> adapter.getListingCount() > 0 && !adapter.isLoading()));
        settle();
        assertEquals(View.GONE, tab(main, 0).findViewById(R.id.loader).getVisibility());

        int shown = adapter.getListingCount();
        // The pull-to-refresh listener is read from the layout's private `mListener` field so it
        // can be fired twice in a row, as two quick pulls would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(tab(main, 0).findViewById(R.id.refresh_layout), "mListener");
        pull.onRefresh();
        pull.onRefresh();
        assertTrue(until(() -> !adapter.isLoading()));
        settle();
        // Two overlapping reloads must not stack their results, so the count equals the one
        // before.
        assertEquals(shown, adapter.getListingCount());
    }

    @Test
    public void invalidNameIsReplacedThroughTheApi() throws Exception {
        logInDemo();
        // The server name is set to "(null) (null)". The second login stores it on the device,
        // where the main screen treats it as invalid and asks for a name.
        api.call("PUT", "accounts", new JSONObject().put("token", PreferenceData.getUserToken())
                .put("contact", new JSONObject().put("full_name", "(null) (null)")));
        logInDemo();
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());

        // `shownWith` picks the name dialog out of any others that are showing.
        Dialog nameDialog = shownWith(R.id.name);
        ((EditText) nameDialog.findViewById(R.id.name)).setText("Maria Souza");
        nameDialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> !nameDialog.isShowing()));
        assertTrue(dialog().contains("Nome atualizado com sucesso"));
        assertEquals("Maria Souza", PreferenceData.getUserFullName());
        // A fresh login reads the name back from the server, which proves the change went through
        // the API and not only into PreferenceData.
        assertEquals("Maria Souza", api.call("POST", "accounts/login", new JSONObject().put("email", "demo@dorsavan.example")
                .put("password", "123456")).getJSONObject("data").getJSONObject("contact").getString("fullName"));
    }

    @Test
    public void timelineBannerOpensTheYearAndItsStepsRunToTheEnd() throws Exception {
        logInDemo();
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        // Orders placed after this line use the coupon.
        coupon = "BEMVINDO";
        order(2, 1204, 3, "conclude");
        MainActivity main = start(launcher());

        // A concluded order makes the timeline banner appear, labelled with the current year.
        assertTrue(until(() -> main.findViewById(R.id.time_line).getVisibility() == View.VISIBLE));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(texts(main.findViewById(R.id.time_line)).contains(year));
        main.findViewById(R.id.time_line).performClick();
        TimelineActivity timeline = started(main, TimelineActivity.class);
        assertTrue(texts(timeline.findViewById(R.id.screen_1)).contains(year));
        // One frame drawn, as on a device: the ball's path is built in its first onDraw.
        View screen = timeline.getWindow().getDecorView();
        // The canvas matches the decor view's size, so onDraw has the measured size it builds the
        // ball's path from.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // The ball moves on a thread of its own, and a tap while it moves is ignored: "next" is tapped until each step shows.
        View detail = timeline.findViewById(R.id.listing_detail);
        for (int step : new int[] {R.id.listing_layout, R.id.screen_3, R.id.screen_5, R.id.screen_6}) {
            // While a step is hidden, the lambda taps "next" and then evaluates `&& false`, so the
            // poll goes on until the step shows.
            assertTrue(until(() -> timeline.findViewById(step).getVisibility() == View.VISIBLE
                    || timeline.findViewById(R.id.next_button).performClick() && false));
            if (step == R.id.listing_layout) {
                // The listing card is tapped on each poll until the detail panel opens, because
                // taps are dropped while the ball moves.
                assertTrue(until(() -> timeline.findViewById(R.id.listing_1_layout).performClick() && detail.getVisibility() == View.VISIBLE));
                assertTrue(texts(detail).contains("Burger do Porto"));
            }
        }
        // After the last step, "next" is hidden.
        assertEquals(View.GONE, timeline.findViewById(R.id.next_button).getVisibility());
        TextView total = timeline.findViewById(R.id.total);
        // The total is filled in after the step shows, so it is polled.
        assertTrue(until(() -> total.getText().toString().equals("R$ 10,00")));
    }

    @Test
    public void sessionExpiryLogsOutOfTheMenuAndTheCashbackTab() throws Exception {
        logInDemo();
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        order(1, 1103, 2, "conclude");
        MainActivity main = start(launcher());
        // Opening the menu tab before the unbind shows the logged-in header and the concluded
        // order.
        View menu = tab(main, 2);
        assertTrue(texts(menu.findViewById(R.id.header)).contains("Cliente Demo"));
        assertTrue(until(() -> menu.findViewById(R.id.order_1).getVisibility() == View.VISIBLE));

        // The customer unbinds the devices elsewhere: this one's token no longer opens the session.
        api.call("POST", "accounts/unbindAccount", new JSONObject().put("token", PreferenceData.getUserToken()).put("password", "123456"));
        // Opening the cashback tab sends a request with the unbound token. The server refuses it
        // and the app logs out.
        View cashback = tab(main, 3);
        assertTrue(until(() -> !PreferenceData.isUserLogedIn()));
        settle();
        assertEquals(View.VISIBLE, cashback.findViewById(R.id.login_view).getVisibility());
        // The logout also switches the menu tab, which was opened earlier, to its login view and
        // hides the customer's entries.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_layout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.order_1).getVisibility());
    }

    @Test
    public void promotionsTabFiltersSearchesAndOpensTheProductsListing() throws Exception {
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());
        View page = tab(main, 1);
        RecyclerView list = page.findViewById(R.id.recycler);
        // `listed` scrolls through every row, because the two products may not fit on screen
        // together.
        assertTrue(until(() -> listed(list).contains("Smash duplo") && listed(list).contains("Petisco")));
        assertTrue(texts(page.findViewById(R.id.address)).contains("Rua Halfeld, 800"));

        page.findViewById(R.id.category_button).performClick();
        // The category picker is a view held by MainActivity, not by the page.
        tapRow(main.listSelectorView.findViewById(R.id.recycler), "Hambúrguer");
        assertTrue(until(() -> !listed(list).contains("Petisco") && listed(list).contains("Smash duplo")));
        page.findViewById(R.id.category_button).performClick();
        tapRow(main.listSelectorView.findViewById(R.id.recycler), "Pet");
        assertTrue(until(() -> listed(list).contains("Petisco") && !listed(list).contains("Smash duplo")));
        page.findViewById(R.id.category_button).performClick();
        // "Cancelar filtro" clears the category and brings both products back.
        tapRow(main.listSelectorView.findViewById(R.id.recycler), "Cancelar filtro");
        assertTrue(until(() -> listed(list).contains("Petisco") && listed(list).contains("Smash duplo")));
        tap(page.findViewById(R.id.filter_layout), "Retirada no local");
        // With pickup on, the pizza stays and the burger leaves. A second tap turns pickup off
        // again.
        assertTrue(until(() -> listed(list).contains("Pizza broto") && !listed(list).contains("Smash duplo")));
        tap(page.findViewById(R.id.filter_layout), "Retirada no local");
        assertTrue(until(() -> listed(list).contains("Smash duplo")));

        ((EditText) page.findViewById(R.id.search)).setText("petisco");
        page.findViewById(R.id.search_button).performClick();
        assertTrue(until(() -> listed(list).contains("Petisco") && !listed(list).contains("Pizza broto")));
        // The term is stored at index 0 of the promotions history.
        assertEquals("petisco", PreferenceData.getOldSearchPromotions().get(0));
        tapRow(list, "Petisco");
        // Tapping a promotion stores the product in a static field, and the product's listing menu
        // opens.
        assertEquals("Petisco", ListingDetailActivity.product.title);
        ListingDetailActivity menu = started(main, ListingDetailActivity.class);
        assertTrue(until(() -> listed(menu.findViewById(R.id.recycler)).contains("Shampoo pet")));
    }

    @Test
    public void cashbackTabGatesOnLoginThenShowsBalancesStatementAndSpecials() throws Exception {
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        logInDemo();
        // The referral is validated before the order, so the friend's credit joins the balance.
        api.call("POST", "accounts/validateReferral", new JSONObject().put("token", PreferenceData.getUserToken()).put("code", "FABIO2"));
        order(1, 1103, 2, "conclude");
        // The user logs out so that the tab first shows its login gate.
        PreferenceData.logout();
        MainActivity main = start(launcher());
        View page = tab(main, 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.login_view).getVisibility());
        page.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Logging in while the page is open must refresh it without reopening the tab.
        logInDemo();
        // R$ 5,00 for the friend's code, and of R$ 24,00 drinks + R$ 4,00 delivery paid in cash 5 % back, 3 % special at the listing.
        assertTrue(until(() -> texts(page.findViewById(R.id.cashback_robin)).contains("R$6,40")));
        // The balance of 6,40 is 5,00 for the referral plus 5 % of 28,00, which is 1,40.
        assertEquals(View.GONE, page.findViewById(R.id.login_view).getVisibility());
        // The special balance is 3 % of 28,00, which is 0,84.
        assertTrue(texts(page.findViewById(R.id.cashback_special)).contains("R$0,84"));
        RecyclerView statement = page.findViewById(R.id.statement_recycler);
        assertTrue(until(() -> listed(statement).contains("Pizzaria Bella Massa")));
        // The referral entry opens a thanks dialog.
        tapRow(statement, "Seu amigo usou o Robin");
        assertTrue(dialog().contains("Agradeça Fábio Souza pelo seu cashback"));
        dialogButton(R.id.confirm_button);
        // An order entry in the statement opens its detail.
        tapRow(statement, "Pizzaria Bella Massa");
        assertEquals(OrderDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        page.findViewById(R.id.special_button).performClick();
        RecyclerView specials = page.findViewById(R.id.special_recycler);
        assertTrue(until(() -> texts(specials).contains("Pizzaria Bella Massa")));
        tapRow(specials, "Pizzaria Bella Massa");
        assertTrue(dialog().contains("para utilizar em pedidos no Pizzaria Bella Massa"));
        dialogButton(R.id.confirm_button);
        // Confirming a special's dialog sets the listing id to that listing's and opens its menu.
        assertEquals(1L, ListingDetailActivity.listingId);
        assertEquals(ListingDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuTabShowsTheCustomerLastOrdersBadgeAndOpensEachEntry() throws Exception {
        logInDemo();
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity first = start(launcher());
        View page = tab(first, 2);
        page.findViewById(R.id.referal_button).performClick();
        Dialog referral = shownWith(R.id.referal_form);
        ((EditText) referral.findViewById(R.id.referal_form)).setText("FABIO2");
        referral.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> dialog().contains("Convite validado com sucesso")));

        order(1, 1103, 2, "conclude");
        order(2, 1204, 2, "conclude");
        // Four concluded orders at different listings are enough to fill the third order slot.
        order(5, 1501, 2, "conclude");
        order(4, 1401, 1, "conclude");
        MainActivity main = start(launcher());
        View menu = tab(main, 2);
        assertTrue(until(() -> menu.findViewById(R.id.order_3).getVisibility() == View.VISIBLE));
        String header = texts(menu.findViewById(R.id.header));
        assertTrue(header, header.contains("Cliente Demo") && header.contains("demo@dorsavan.example"));
        assertTrue(texts(menu.findViewById(R.id.order_1)).contains("Pet Amigo"));
        // The messages entry shows a count of 4.
        assertTrue(texts(menu.findViewById(R.id.messages)).contains("4"));
        assertEquals(View.GONE, menu.findViewById(R.id.referal_button).getVisibility());

        // `entries` and `screens` are paired by index and must keep the same length and order.
        int[] entries = {R.id.order_1, R.id.favorites, R.id.orders, R.id.reviews, R.id.messages, R.id.settings, R.id.invite_button, R.id.support};
        Class<?>[] screens = {OrderDetailActivity.class, FavoriteActivity.class, OrderListActivity.class, ReviewListActivity.class,
                MessagesActivity.class, SettingsActivity.class, InviteActivity.class, SuportActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The dialog on screen that holds this view. */
    private static Dialog shownWith(int id) {
        // Only dialogs that are still showing are searched, and the first one holding the view is
        // returned. If none holds it, the test fails with an AssertionError.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        }
        throw new AssertionError("no dialog with that view is showing");
    }

}
