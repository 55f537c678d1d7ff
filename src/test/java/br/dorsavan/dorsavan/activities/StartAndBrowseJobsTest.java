/*
 * These tests cover everything up to and around the home list: onboarding, deep links, choosing a
 * browsing address, the filter screen and search. Each test drives the app through its activities
 * in Robolectric. It opens SplashActivity with an intent, follows each screen the previous one
 * launched with `started`, waits on `until`, and reads what is on screen through `texts`. Tests
 * share state through PreferenceData, which holds the first-enter flag, the default address and
 * the search histories. They also read static fields of ListingDetailActivity, which a tap or a
 * link fills. Most tests set a browsing address with `browsingAt` before `start`, because the home
 * list and search depend on it.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.activities.main.MainScreenJobTest;
import br.dorsavan.dorsavan.adapters.ListingListAdapter;
import br.dorsavan.dorsavan.adapters.SearchListingAdapter;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.junit.Test;

/** The jobs before and around the home list: onboarding, deep links, the browsing address, filters and search. */
public class StartAndBrowseJobsTest extends MainScreenJobTest {

    @Test
    public void onboardingTakesThreeStepsAsksForLocationThenOpensMainWithTheLink() {
        // Splash is opened directly rather than through `start`, which sets the first-enter flag
        // beforehand. So the flag is still unset here and Splash routes to WelcomeActivity,
        // carrying the promotion link along.
        WelcomeActivity welcome = started(open(SplashActivity.class, link("dorsavan://promotion")),
                WelcomeActivity.class);
        View button = welcome.findViewById(R.id.next_button);
        // The first tap moves from the opening step to the location step.
        button.performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.gps).getVisibility());
        // The second tap shows the money step and asks for fine location. Only the first requested
        // permission is checked.
        button.performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.money).getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        // The third tap ends onboarding. It finishes the welcome screen and clears the first-enter
        // flag, which the next assertion reads back.
        button.performClick();
        assertTrue(welcome.isFinishing());
        assertFalse(PreferenceData.firstEnter());

        MainActivity main = started(welcome, MainActivity.class);
        assertTrue(until(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 1));
    }

    @Test
    public void deepLinksReachTheListingBannerPromotionsInviteAndSignup() throws Exception {
        // A listing link opens the menu even before any browsing address is chosen.
        MainActivity main = start(link("dorsavan://listing/5"));
        // The listing id comes from the last path segment of the custom-scheme link.
        ListingDetailActivity listing = started(main, ListingDetailActivity.class);
        assertTrue(until(() -> texts(listing.findViewById(R.id.recycler)).contains("Coxinha")));

        // The address is set here, so the links that follow take the path of a user who has
        // already chosen where to browse.
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        main = start(link("https://app.example/deeplink/listing/2"));
        // `listingId` is a static field and is already 2 when `start` returns, before the detail
        // screen is opened.
        assertEquals(2L, ListingDetailActivity.listingId);
        started(main, ListingDetailActivity.class);
        // A banner link goes Splash, then MainActivity, then BannerActivity. The banner's listing
        // then shows in its list.
        BannerActivity banner = started(start(link("dorsavan://banner/1")), BannerActivity.class);
        assertTrue(until(() -> texts(banner.findViewById(R.id.recycler)).contains("Pizzaria Bella Massa")));
        main = start(link("https://app.example/deeplink/promotion"));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        main = start(link("dorsavan://convite/DEMO10"));
        // The invite code travels from the link's path into the signup intent as the `invite_code`
        // extra.
        assertEquals("DEMO10", started(main, SignupActivity.class).getIntent().getStringExtra("invite_code"));
        logInDemo();
        // This link is followed only after logging in, and it opens InviteActivity.
        started(start(link("https://www.app.example/deeplink/invite")), InviteActivity.class);
    }

    @Test
    public void browsingAddressFromNearMeAndASearchWithoutNumberThenAnotherNumberBecomesTheDefaultAndHomeReloads() {
        // The simulated position is close enough to the seed's Rua Halfeld, 800 that the near-me
        // row resolves to that address.
        deviceAt(-21.7612, -43.3481);
        MainActivity main = start(launcher());
        SelectAddressActivity select = started(main, SelectAddressActivity.class);
        RecyclerView rows = select.findViewById(R.id.recycler);
        // Each row reads as its label and its address, joined by a newline, because `texts` ends
        // every TextView with a newline.
        assertTrue(until(() -> texts(rows).contains("Próximo a mim\nRua Halfeld, 800 - Centro, Juiz de Fora")));

        ((EditText) select.findViewById(R.id.search_text)).setText("halfeld");
        // A search for "halfeld" must give both the numbered street and the bare street. The park
        // with the same word must not appear.
        assertTrue(until(() -> texts(rows).contains("Rua Halfeld, 800\n") && texts(rows).contains("Rua Halfeld\n")));
        assertFalse(texts(rows).contains("Parque Halfeld"));
        // The bare street has no number, so tapping it asks for one in a dialog.
        tap(rows, "Rua Halfeld");
        Dialog number = latestDialog();
        assertTrue(until(() -> number.isShowing() && number.findViewById(R.id.no_number) != null));
        ((EditText) number.findViewById(R.id.no_number)).setText("120");
        number.findViewById(R.id.confirm_button).performClick();
        // After the number is confirmed, the form appears. The neighbourhood comes from the place
        // and is locked, and the number entered in the dialog is prefilled.
        assertTrue(until(() -> select.findViewById(R.id.complete_layout).getVisibility() == View.VISIBLE));
        assertEquals("Centro", ((TextView) select.findViewById(R.id.form_bairro)).getText().toString());
        assertFalse(select.findViewById(R.id.form_bairro).isEnabled());
        assertEquals("120", ((TextView) select.findViewById(R.id.form_number)).getText().toString());
        ((EditText) select.findViewById(R.id.form_number)).setText("125");
        ((EditText) select.findViewById(R.id.form_complemento)).setText("Apto 301");
        // `confirmPressed` is called directly with a null view. This is the same handler the
        // confirm button uses.
        select.confirmPressed(null);
        assertTrue(until(select::isFinishing));

        // The stored address builds its search string as street, number, a comma, the
        // neighbourhood, a dash, then city and state. Here that gives "Rua Halfeld 125, Centro -
        // Juiz de Fora MG". The complement is kept apart from it.
        assertEquals("Rua Halfeld 125, Centro - Juiz de Fora MG", PreferenceData.getAddressDefault().fullSearchString());
        assertEquals("Apto 301", PreferenceData.getAddressDefault().complement);
        ListingListAdapter home = (ListingListAdapter) ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter();
        // The result of `until` is ignored here. If the wait runs out, assertEquals reports the
        // count that was actually reached.
        until(() -> home.getListingCount() == 5);
        assertEquals(5, home.getListingCount());
        // The home header shows only the street and the edited number.
        assertEquals("Rua Halfeld, 125", ((TextView) main.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void filterScreenNarrowsTheHomeListWithItsThreeTabs() throws Exception {
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());
        ListingListAdapter home = (ListingListAdapter) ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter();
        // The five seed listings must be loaded before filtering, so the drop to one later means
        // something.
        assertTrue(until(() -> home.getListingCount() == 5));
        main.findViewById(R.id.filter_button).performClick();
        FilterActivity filter = started(main, FilterActivity.class);
        RecyclerView choices = filter.findViewById(R.id.recycler);
        assertTrue(until(() -> texts(choices).contains("Aceita Pix")));
        // The first tab is already showing, so its list can be tapped at once.
        tap(choices, "Aceita Pix");
        filter.findViewById(R.id.category_button).performClick();
        // `settle` lets the shared list rebind to the category choices before a row is tapped.
        settle();
        tap(choices, "Lanches");
        filter.findViewById(R.id.payment_button).performClick();
        settle();
        assertTrue(texts(choices).contains("Dinheiro"));
        tap(choices, "Mastercard (crédito)");
        tap(filter.findViewById(R.id.button_layout), "Aplicar filtros");
        // Going back returns the filter choices to the main screen, and the main screen then
        // reloads its list.
        back(main, filter);
        // One choice from each of the three tabs together leaves a single listing. The label
        // counts all three choices.
        assertTrue(until(() -> home.getListingCount() == 1));
        assertEquals("Filtros (3)", ((TextView) main.findViewById(R.id.filter_text)).getText().toString());
        tapRow(main.findViewById(R.id.recycler), "Burger do Porto");
        // Tapping a home row stores that listing in a static field of ListingDetailActivity.
        assertEquals("Burger do Porto", ListingDetailActivity.listing.title);
    }

    @Test
    public void searchFindsListingsAndProductsAndKeepsTheHistory() throws Exception {
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        MainActivity main = start(launcher());
        main.findViewById(R.id.search_layout).performClick();
        SearchListingActivity search = started(main, SearchListingActivity.class);
        // The history may already hold entries from earlier searches, so the count before this
        // search is the baseline.
        int before = PreferenceData.getOldSearch().length();
        EditText text = search.findViewById(R.id.search);
        text.setText("pizza");
        search.findViewById(R.id.search_button).performClick();
        RecyclerView listings = search.findViewById(R.id.recycler);
        assertTrue(until(() -> texts(listings).contains("Pizzaria Bella Massa")));
        assertFalse(texts(listings).contains("Burger do Porto"));

        // The product mode uses its own list and its own history.
        search.findViewById(R.id.product_button).performClick();
        text.setText("suco");
        search.findViewById(R.id.search_button).performClick();
        RecyclerView products = search.findViewById(R.id.recycler_product);
        assertTrue(until(() -> texts(products).contains("Suco natural 500 ml")));
        tapRow(products, "Suco natural 500 ml");
        // Opening a product from search records "search_product" as its source.
        assertEquals("search_product", ListingDetailActivity.source);
        assertEquals("Suco natural 500 ml", ListingDetailActivity.product.title);

        SearchListingActivity again = open(SearchListingActivity.class, null);
        // Only the listing search "pizza" adds to this history, so a reopened search screen shows
        // exactly one more entry.
        assertEquals(before + 1, ((RecyclerView) again.findViewById(R.id.old_search_recycler)).getAdapter().getItemCount());
        // The new search is appended at index `before`, the old length.
        assertEquals("pizza", PreferenceData.getOldSearch().getString(before));
        JSONArray history = PreferenceData.getOldSearchProduct();
        // The product history keeps "suco" as its last entry.
        assertEquals("suco", history.getString(history.length() - 1));
    }

    @Test
    public void anEmptySearchAsksForANameAndSendsNothing() throws Exception {
        browsingAt("Rua Halfeld", 800, -21.76118, -43.34802);
        SearchListingActivity search = open(SearchListingActivity.class, null);
        int before = PreferenceData.getOldSearch().length();
        search.findViewById(R.id.search_button).performClick();
        // The click runs no request, so `settle` is enough before checking.
        settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Digite o nome do estabelecimento que deseja encontrar", texts(search.findViewById(R.id.empty_view)).trim());
        assertEquals(0, ((SearchListingAdapter) ((RecyclerView) search.findViewById(R.id.recycler)).getAdapter()).getListingCount());
        // An empty search leaves the history at its former length.
        assertEquals(before, PreferenceData.getOldSearch().length());
    }

    /**
     * An ACTION_VIEW intent for a link, as a browser or another app would send it.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
