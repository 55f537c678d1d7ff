/*
 * Shows one listing's menu, payment options and info tabs, and lets the user search products, open
 * product details, manage the cart and favorite or share the listing. Callers set the public
 * static fields (listing or listingId, and optionally product, openCart or redoOrder) before
 * starting it. configureView reads those fields, draws any cached listing at once, then loadData
 * fetches the full menu and fills both adapters. A local broadcast keeps the cart summary in step
 * with cart changes made on other screens. finish resets every static field, so the next launch
 * does not inherit stale values.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.models.ProductCategory;
import br.dorsavan.dorsavan.API.services.FavoriteServices;
import br.dorsavan.dorsavan.API.services.ListingServices;
import br.dorsavan.dorsavan.API.services.callbacks.BooleanCallback;
import br.dorsavan.dorsavan.API.services.callbacks.MenuCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.ListingDetailAdapter;
import br.dorsavan.dorsavan.adapters.SearchProductAdapter;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.ImagePreviewView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.ProductListListener;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

/**
 * Acts as the listener for the category picker, the product list adapters and the image preview.
 * Overlays inside the layout (category picker, image preview, search panel) are shown and hidden
 * here rather than as separate screens.
 */
public class ListingDetailActivity extends DorsaVanActivity implements ListSelectorView.ListelectorViewListener, ProductListListener, ImagePreviewView.ImagePreviewViewListener {
    private LoadingListView loader;
    private ListingDetailAdapter adapter;
    private RecyclerView recycler;
    private ImageView favorite;
    /**
     * Local mirror of the server favorite flag. It is flipped before the server answers and
     * flipped back if the request fails.
     */
    private boolean isFavorite;
    private ImageView share;
    private SearchProductAdapter searchAdapter;
    private RecyclerView searchRecycler;
    private TextView searchMessage;
    private ImageView categoryListButton;
    /**
     * Filled only once loadData succeeds. The category button stays hidden until then, so the
     * picker is never opened before this is set.
     */
    private ArrayList<ProductCategory> categories;
    private ListSelectorView listSelectorView;
    private View contentView;
    private CartView cartView;
    private ImagePreviewView imagePreviewView;
    private FormView searchForm;
    private View searchLayout;

    /**
     * -1 means no listing was given. configureView then closes the screen instead of loading
     * anything.
     */
    public static long listingId = -1;
    /**
     * Shared with the load callback, which replaces it with the fetched listing. When a product is
     * given, its listing takes precedence over this value.
     */
    public static Listing listing;
    /**
     * Product to open right after the menu loads, and only if the listing is open for delivery. It
     * is cleared after that first load.
     */
    public static Product product;
    public static String source;
    public static boolean openCart;
    /**
     * Past order whose items are re-added to the cart after the menu loads. It is consumed once
     * and then set to null.
     */
    public static Order redoOrder;

    /**
     * Runs on every cart-changed broadcast so the cart summary and the product list reflect items
     * added or removed on other screens.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCart();
            adapter.dataSetChanged();
        }
    };

    @Override
    public int getContentView() {
        return R.layout.activity_listing_detail;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in configureView, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        contentView = findViewById(R.id.content_view);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ListingDetailAdapter(this);
        adapter.listener = this;
        recycler.setAdapter(adapter);

        // Tapping the toolbar title scrolls the menu back to the top.
        findViewById(R.id.title).setClickable(true);
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recycler.smoothScrollToPosition(0);
            }
        });

        loader = findViewById(R.id.loader);
        favorite = findViewById(R.id.favorite);
        share = findViewById(R.id.share);
        categoryListButton = findViewById(R.id.category_list_button);
        listSelectorView = findViewById(R.id.list_selector_view);
        listSelectorView.listener = this;
        imagePreviewView = findViewById(R.id.image_preview);
        imagePreviewView.listener = this;
        searchLayout = findViewById(R.id.search_layout);
        searchForm = findViewById(R.id.search_form);
        searchForm.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String string = s.toString();
                // After filtering, an item count of exactly 1 is taken as no matching products.
                // The message then depends on the query: an empty query asks the user to type, a
                // non-empty one reports no results.
                searchAdapter.filter(string);
                if (searchAdapter.getItemCount() == 1) {
                    if (string.length() == 0) {
                        searchMessage.setText("Digite o nome do produto que deseja encontrar");
                    } else {
                        searchMessage.setText("Nenhum produto encontrado com a busca digitada");
                    }
                    searchMessage.setVisibility(View.VISIBLE);
                } else {
                    searchMessage.setVisibility(View.GONE);
                }
            }
        });
        searchRecycler = findViewById(R.id.search_recycler);
        searchRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchAdapter = new SearchProductAdapter(this, this);
        searchRecycler.setAdapter(searchAdapter);
        searchMessage = findViewById(R.id.search_message);

        cartView = findViewById(R.id.cart);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callNewActivity(CartActivity.class, null);
            }
        });

        // Registered before the early return below, so onDestroy always has a receiver to
        // unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));

        // A product passed in carries its own listing, and that listing overrides any listing set
        // directly.
        if (product != null) {
            listing = product.listing;
        }
        // With a cached listing, the header is drawn at once and the full menu is still fetched.
        // With only an id, the screen waits for loadData. With neither, it closes and skips both
        // network calls.
        if (listing != null) {
            listingId = listing.id;
            setup();
        } else if (listingId == -1) {
            onBackPressed();
            return;
        }
        loadData();
        loadFavorite();
    }

    /**
     * Adopts this listing for a cart that has items but no owner, using the payment methods the
     * adapter already holds. The summary view then refreshes unless the cart holds items from
     * another listing. Example: the cart belongs to listing 7 and this is listing 9 with items in
     * the cart, so the view is left as it is. If the cart is empty, it is refreshed.
     */
    private void checkCart() {
        if (Cart.getListing() == null) {
            if (!Cart.isEmpty()) {
                Cart.setListing(listing);
                Cart.updateMethods(adapter.money, adapter.debitMethods, adapter.creditMethods, adapter.onlineMethods, adapter.otherMethods);
            }
        }
        if (!(Cart.getListing() != null && listingId == Cart.getListing().id) && !Cart.isEmpty()) {
            return;
        }
        cartView.update();
    }

    /**
     * Back closes the topmost open overlay first, in this order: category picker, then image
     * preview, then search. Only when none is open does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (listSelectorView.getVisibility() == View.VISIBLE) {
            listSelectorView.dismiss();
        } else if (imagePreviewView.getVisibility() == View.VISIBLE) {
            imagePreviewView.dismiss();
        } else if (searchLayout.getVisibility() == View.VISIBLE) {
            closeSearch(null);
        } else {
            super.onBackPressed();
        }
    }

    private void loadData() {
        loader.show();
        // The advertisement value of the cached listing is sent with the request. It stays 0 when
        // only an id is known.
        int advertisement = 0;
        if (listing != null) {
            advertisement = listing.advertisement;
        }
        ListingServices.getListingMenu(this, listingId, advertisement, new MenuCallback() {
            @Override
            public void onSuccess(Listing listing, ArrayList<ProductCategory> categories, PaymentMethod money, ArrayList<PaymentMethod> debitMethods, ArrayList<PaymentMethod> creditMethods, ArrayList<PaymentMethod> onlineMethods, ArrayList<PaymentMethod> otherMethods) {
                loader.dismiss();
                // The fetched listing does not carry the advertisement value already held, so it
                // is copied over before the cached listing is replaced.
                if (ListingDetailActivity.listing != null) {
                    listing.setAdvertisement(ListingDetailActivity.listing.advertisement);
                }
                ListingDetailActivity.listing = listing;
                setup();
                adapter.setup(categories, money, debitMethods, creditMethods, onlineMethods, otherMethods, listing.hasPix);
                searchAdapter.setup(categories);
                ListingDetailActivity.this.categories = categories;
                categoryListButton.setVisibility(View.VISIBLE);
                categoryListButton.startAnimation(AnimationUtils.loadAnimation(ListingDetailActivity.this, R.anim.pop));
                // Reorder path: items are matched to the freshly loaded products by id. If any
                // lookup or add throws, the whole cart is cleared and the automatic cart opening
                // is cancelled, so a partial reorder is never kept. A closed listing only shows a
                // message and adds nothing.
                if (redoOrder != null) {
                    if (listing.deliveryOpen) {
                        Cart.setListing(listing);
                        for (OrderProduct orderProduct : redoOrder.orderItens) {
                            try {
                                Cart.addProduct(new OrderProduct(adapter.productById(orderProduct.product.id), orderProduct));
                            } catch (Exception e) {
                                e.printStackTrace();
                                openCart = false;
                                Cart.clearCart();
                                DialogBuilder.dialogWithMessage(ListingDetailActivity.this, "Parece que alguns produtos não estão disponíveis no momento.");
                                break;
                            }
                        }
                    } else {
                        DialogBuilder.dialogWithMessage(ListingDetailActivity.this, "O estabelecimento está fechado no momento");
                    }
                    redoOrder = null;
                }

                // When the cart already belongs to this listing, it keeps its own advertisement
                // value and receives the new payment methods and listing object. This keeps later
                // cart screens in step with the fetched menu.
                if (Cart.getListing() != null && Cart.getListing().id == listingId) {
                    listing.setAdvertisement(Cart.getListing().advertisement);
                    Cart.updateMethods(money, debitMethods, creditMethods, onlineMethods, otherMethods);
                    Cart.setListing(listing);
                }

                checkCart();
                // The cart or the requested product opens only while delivery is open. Both
                // one-shot requests are cleared afterwards either way, so a later reload does not
                // repeat them.
                if (listing.deliveryOpen) {
                    if (openCart) {
                        callNewActivity(CartActivity.class, null);
                    } else if (product != null) {
                        didSelectProduct(product);
                    }
                }
                openCart = false;
                product = null;
            }

            @Override
            public void onFailure(ApiError error) {
                // On failure only the loader is hidden. The cached listing, if any, stays on
                // screen.
                loader.dismiss();
            }
        });
    }

    private void setup() {
        adapter.setListing(listing);
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    /**
     * Static fields otherwise persist across launches, so they are reset here before the activity
     * ends.
     */
    @Override
    public void finish() {
        listingId = -1;
        listing = null;
        product = null;
        openCart = false;
        redoOrder = null;
        super.finish();
    }

    /**
     * Optimistic toggle: the icon and flag change immediately, and each failure callback restores
     * the previous state.
     */
    public void favoritePressed(View view) {
        if (isFavorite) {
            favorite.setImageResource(R.drawable.favorite);
            isFavorite = false;
            FavoriteServices.removeFavorite(this, listingId, new SimpleCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(ApiError error) {
                    favorite.setImageResource(R.drawable.favorite_full);
                    isFavorite = true;
                }
            });
        } else {
            favorite.setImageResource(R.drawable.favorite_full);
            isFavorite = true;
            FavoriteServices.setFavorite(this, listingId, new SimpleCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(ApiError error) {
                    favorite.setImageResource(R.drawable.favorite);
                    isFavorite = false;
                }
            });
        }
    }

    public void sharePressed(View view) {
        if (listing != null) {
            // The share text uses the listing title and uuid. Nothing happens until a listing
            // object is available.
            String message = String.format("Peça no %s e ainda tenha parte do seu dinheiro de volta! Nosso herói é demais mesmo! #DorsaVan www.foodshop.example/empresa/%s", listing.title, listing.uuid);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(shareIntent, "Compartilhar usando..."));
        }
    }

    /**
     * For a logged-in user, the favorite and share buttons appear together only after the server
     * answers. If that request fails, both stay hidden. Logged-out users only get the share
     * button.
     */
    private void loadFavorite() {
        if (PreferenceData.isUserLogedIn()) {
            FavoriteServices.isFavorite(this, listingId, new BooleanCallback() {
                @Override
                public void onSuccess(Boolean isFavorite) {
                    ListingDetailActivity.this.isFavorite = isFavorite;
                    if (ListingDetailActivity.this.isFavorite) {
                        favorite.setImageResource(R.drawable.favorite_full);
                    } else {
                        favorite.setImageResource(R.drawable.favorite);
                    }
                    favorite.setVisibility(View.VISIBLE);
                    share.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(ApiError error) {

                }
            });
        } else {
            share.setVisibility(View.VISIBLE);
        }
    }

    public void categoryListPressed(View view) {
        listSelectorView.show("Selecione uma categoria", categories);
    }

    /**
     * Sections in the menu adapter are offset by one from category positions, so category 0
     * scrolls to section 1. Categories with no products are skipped, since they have no row to
     * scroll to.
     */
    @Override
    public void didSelectItem(int position) {
        if (categories.get(position).products.size() > 0) {
            recycler.smoothScrollToPosition(adapter.firstPositionForSection(position + 1));
        }
    }

    @Override
    public String getItemName(int position) {
        return categories.get(position).title;
    }

    /**
     * Three guards come before product detail. A closed listing shows its hours hint. A non-empty
     * cart from another listing asks to clear it. A cart at the listing's item limit blocks adding
     * more. Example: with a cartLimit of 10 and 10 items in the cart, the limit message is shown.
     */
    @Override
    public void didSelectProduct(final Product product) {
        if (listing.deliveryOpen) {
            if (!Cart.isEmpty()) {
                if (Cart.getListing().id != listingId) {
                    DialogBuilder.dialogWithMessage(
                            this,
                            "Seu carrinho possui itens de outro estabelecimento.\nDeseja limpar o carrinho e começar um novo?",
                            "Sim",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Cart.clearCart();
                                    // Called again after clearing, so the now-empty cart passes
                                    // the guards and the product opens.
                                    didSelectProduct(product);
                                }
                            },
                            "Não",
                            null
                    );
                    return;
                } else if (listing.cartLimit != null && Cart.totalCount() >= listing.cartLimit) {
                    DialogBuilder.dialogWithMessage(
                            this,
                            String.format("O número máximo de produtos neste estabelecimento é de %d por pedido. Retire algo se quiser adicionar mais ítens.", listing.cartLimit)
                    );
                    return;
                }
            }
            // Product detail reads its input from static fields, so they must be set before the
            // activity starts.
            ProductDetailActivity.product = product;
            ProductDetailActivity.listing = listing;
            callNewActivity(ProductDetailActivity.class, null);
        } else {
            DialogBuilder.dialogWithMessage(
                    this,
                    "O estabelecimento está fechado neste momento.\nNa aba \"INFO\" você encontra os dias e horários de funcionamento."
            );
        }
    }

    @Override
    public void didChangedTab(int index) {
        // The category picker only applies to the menu tab at index 0.
        if (index == 0) {
            categoryListButton.setVisibility(View.VISIBLE);
        } else {
            categoryListButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void didPressedProductImage(Product product) {
        // The keyboard is closed first so the preview is not drawn under it, for example when
        // opened from search results.
        Utils.closeKeyboard(this);
        imagePreviewView.show(contentView, product);
    }

    /**
     * Each time it opens, search starts with an empty query and an unfiltered list (filter with
     * null). The prompt is shown until the user types.
     */
    @Override
    public void searchPressed() {
        searchLayout.setVisibility(View.VISIBLE);
        searchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        searchForm.setText("");
        searchAdapter.filter(null);
        searchMessage.setText("Digite o nome do produto que deseja encontrar");
        searchMessage.setVisibility(View.VISIBLE);
        Utils.beginEdit(searchForm);
    }

    @Override
    public void headerPressed() {
        // The dialog is only for listings with a coupon. The header does nothing otherwise.
        if (listing.cupom == null) {
            return;
        }

        DialogBuilder builder = new DialogBuilder(this);
        View view = View.inflate(this, R.layout.dialog_listing_cupom, null);
        TextView text = view.findViewById(R.id.text);
        SpannableStringBuilder spannable = new SpannableStringBuilder(
                "Ative o cupom\nno carrinho antes de\nfinalizar sua compra\nclicando no botão\nCupom Estabelecimento");
        // Characters 0 to 13 cover the first line, "Ative o cupom" (13 characters), styled bold,
        // green and 1.5 times larger.
        spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan((float) 1.5), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Range 74 to 95 is the last line. The preceding lines, newlines included, take 14 + 21 +
        // 21 + 18 = 74 characters, and "Cupom Estabelecimento" adds 21 to reach 95. If the text
        // changes, these offsets must be recounted.
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appRed)), 74, 95, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(spannable);

        // Each rule becomes a dash-prefixed line. With no rules, the whole rules section is
        // hidden.
        if (listing.cupom.rules.size() > 0) {
            TextView rules = view.findViewById(R.id.rules);
            StringBuilder rulesString = new StringBuilder();
            for (int i = 0; i < listing.cupom.rules.size(); ++i) {
                rulesString.append(String.format("- %s\n", listing.cupom.rules.get(i)));
            }
            rules.setText(rulesString);
        } else {
            view.findViewById(R.id.rule_layout).setVisibility(View.GONE);
        }

        builder.setContent(view);
        builder.setConfirmButton("Ok");
        // The dialog is created before the click handler is attached, because the handler needs
        // the dialog reference to dismiss it.
        final Dialog dialog = builder.create();
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Also used from the layout's click attribute, which is why it takes a View argument.
     * onBackPressed passes null.
     */
    public void closeSearch(@SuppressWarnings("unused") View view) {
        Utils.closeKeyboard(this);
        searchLayout.setVisibility(View.GONE);
        searchLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    @Override
    public void getImage(ImageView image, int resource) {
    }

    /**
     * The add button follows the same open and cart checks as tapping the product.
     */
    @Override
    public void addProductPressed(Product product) {
        didSelectProduct(product);
    }
}
