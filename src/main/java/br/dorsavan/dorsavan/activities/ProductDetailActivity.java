/*
 * Runs the product customization screen. It walks the user through each extra category of a
 * product one at a time, then shows a summary with quantity, price and notes, and saves the result
 * to the cart. The static product, listing and orderProduct fields must be set before the screen
 * opens, and finish clears the first two; when orderProduct is set, the screen edits that cart
 * item and keeps its identifier. Control goes configureView, then configureExtraViews, then next;
 * continuePressed stores each category's choice and calls next until the last category is passed,
 * then updateDetail prices the item and moveToDetail shows the summary. Two ProductExtraView
 * instances swap during slide animations, and the moving flag blocks input meanwhile.
 */
package br.dorsavan.dorsavan.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.API.models.ExtraCategory;
import br.dorsavan.dorsavan.API.models.ExtraProduct;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.ExtraRowView;
import br.dorsavan.dorsavan.customViews.ProductExtraView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProductDetailActivity extends DorsaVanActivity implements ProductExtraView.ProducExtraViewListener {
    /**
     * When set before opening, supplies the product, quantity, notes, promotion flag and
     * per-category selections to pre-fill; its identifier and promotionOff are carried into the
     * item saved by continuePressed.
     */
    public static OrderProduct orderProduct;

    /**
     * Product being configured; if it is still null after configureView reads orderProduct, the
     * screen finishes at once.
     */
    public static Product product;
    /**
     * Read for cartLimit, which caps the total number of items across the cart in updateDetail and
     * plusPressed.
     */
    public static Listing listing;

    private TextView productName;
    private TextView productDescription;
    private TextView totalValue;
    private TextView quantity;
    private View minus;
    private View plus;
    private TextView maxItens;
    private LinearLayout extraLayout;

    /**
     * extra1 is the picker the user sees; extra2 holds the incoming category only while a slide
     * runs, after which its state is copied into extra1.
     */
    private ProductExtraView extra1;
    private ProductExtraView extra2;

    /**
     * One map per extra category, index-aligned with product.extraCategories, from extra product
     * id to chosen count.
     */
    private ArrayList<Map<Long, Integer>> selectionArray;
    private int qtd = 1;
    /**
     * Unit price in cents, as formatted by stringForMoneyInCents; only updateDetail(true)
     * recomputes it, and the total shown is value * qtd.
     */
    private int value;

    /**
     * Index of the category on screen; starts at -1 so the first next() lands on 0.
     */
    private int extraIn;
    /**
     * True while a slide runs; back, continue and row taps are ignored until the animation's end
     * callback clears it.
     */
    private boolean moving;
    /**
     * When true, the price uses valueExtra instead of value and the per-order maxItens limit is
     * not applied.
     */
    private boolean promotionOff;

    private View detailLayout;

    private View obsView;
    private EditText obsEdit;
    private TextView obsText;

    private CustomButtonView continueButton;

    private String obs = null;
    /**
     * Once the summary has been reached, or when editing a cart item, back and continue from a
     * picker return straight to the summary instead of stepping through categories.
     */
    private boolean sawAll;

    @Override
    public int getContentView() {
        return R.layout.activity_product_detail;
    }

    @Override
    public void finish() {
        // Clearing the statics here means a later launch cannot reuse this product or wrongly
        // enter edit mode for a stale item.
        product = null;
        orderProduct = null;

        super.finish();
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        if (orderProduct != null) {
            /*
            caso exista um orderProduct atribuido, usamos os dados dele pra montar a tela
            note que o promotionOff é controlado aqui. se o orderProduct passado para a tela for promotionOff,
            a tela reflete essa condição
            */
            product = orderProduct.product;
            qtd = orderProduct.qtd;
            obs = orderProduct.obs;
            promotionOff = orderProduct.promotionOff;
            sawAll = true;
        } else {
            // Product views are logged only for new items, not when reopening a cart item.
            AnalyticsUtils.logProductView(product);

            promotionOff = !Cart.canHavePromotion(product);
        }

        if (product == null) {
            finish();
            return;
        }

        extra1 = (ProductExtraView) findViewById(R.id.extra_1);
        extra1.listener = this;

        extra2 = (ProductExtraView) findViewById(R.id.extra_2);
        continueButton = (CustomButtonView) findViewById(R.id.continue_button);
        detailLayout = findViewById(R.id.detail_layout);
        productName = findViewById(R.id.product_name);
        productName.setText(product.title);
        productDescription = findViewById(R.id.product_description);
        productDescription.setText(product.productDescription);
        totalValue = findViewById(R.id.total_value);
        quantity = findViewById(R.id.quantity);

        minus = findViewById(R.id.minus);

        plus = findViewById(R.id.plus);

        extraLayout = findViewById(R.id.extra_layout);

        maxItens = findViewById(R.id.max_itens);

        obsText = findViewById(R.id.obs);
        obsView = findViewById(R.id.obs_view);
        obsEdit = findViewById(R.id.obs_edit);

        if (obs != null && obs.length() > 0) {
            obsText.setText(obs);
            obsText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        } else {
            obsText.setText("Adicionar observações");
            obsText.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        }

        // With -1, next(false) below shows category 0; with no categories it goes to 0 >= 0 and
        // opens the summary directly, and with sawAll it also goes straight to the summary.
        extraIn = -1;

        configureExtraViews();

        next(false);
    }

    /**
     * Builds one summary row per extra category together with an empty selection map for it. Each
     * row is tagged with its index so that one shared click listener knows which category to
     * reopen.
     */
    private void configureExtraViews() {
        selectionArray = new ArrayList<>();

        View.OnClickListener extraClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (int) v.getTag();

                if (moving) return;

                extraIn = pos;

                moving = true;

                // Reopens the tapped category with its stored selection: the picker slides in from
                // the left while the summary slides out to the right, and the button is refreshed
                // for that selection.
                extra1.show(product.extraCategories.get(pos), selectionArray.get(pos));
                extra1.setVisibility(View.VISIBLE);

                Animation enterAnim = AnimationUtils.loadAnimation(ProductDetailActivity.this, R.anim.enter_from_left);
                enterAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        moving = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                extra1.startAnimation(enterAnim);

                Animation exitAnim = AnimationUtils.loadAnimation(ProductDetailActivity.this, R.anim.exit_to_right);
                detailLayout.startAnimation(exitAnim);
                detailLayout.setVisibility(View.GONE);

                selectionChanged();
            }
        };

        for (int i = 0; i < product.extraCategories.size(); i++) {
            Map<Long, Integer> selection = new HashMap<>();
            selectionArray.add(selection);

            ExtraRowView row = new ExtraRowView(this);
            row.setCategory(product.extraCategories.get(i));

            // Weight 1 so the rows share the vertical space of extraLayout equally.
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.setTag(i);
            row.setClickable(true);
            row.setOnClickListener(extraClickListener);

            extraLayout.addView(row);

            if (orderProduct != null) {
                /*
                caso o orderProduct esteja atribuido, usamos o selectionArray dele para preencher
                os dados do extraView
                 */
                selection.putAll(orderProduct.selectionArray.get(i));
                // The row displays the copied map, so a reopened cart item shows its previous
                // choices before any picker is opened.
                row.setSelection(selection);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: the notes overlay closes first, then any running slide swallows
        // the press, then the summary leaves the screen. From a picker, back returns to the
        // summary once sawAll is set, otherwise to the previous category.
        if (obsView.getVisibility() == View.VISIBLE) {
            closeObs(null);
            return;
        }

        if (moving) return;

        if (detailLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            if (sawAll) {
                moveToDetail(true);
            } else {
                previous();
            }

        }
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    public void continuePressed(View v) {
        if (moving) return;

        if (extra1.getVisibility() == View.VISIBLE) {
            // A non-null continueString is the error text of an incomplete selection, so the press
            // does nothing until the picker is valid.
            if (extra1.continueString() != null) return;

                        /*
                        sempre copiamos o mapa da seleção do extraProduct pra dentro do selectionArray
                         */
                        selectionArray.get(extraIn).clear();
                        selectionArray.get(extraIn).putAll(extra1.getSelectionMap());
                        ((ExtraRowView) extraLayout.getChildAt(extraIn)).setSelection(extra1.getSelectionMap());
                        next(true);
                    } else {
                        /*
                        se estamos aqui, precisamos criar um OrderProduct com os dados da seleção feita
                        e adicioná-lo ao carrinho
                         */
                        OrderProduct orderProduct = new OrderProduct(product, qtd, selectionArray, obs);
                        // Editing an existing cart item: keeping its identifier lets
                        // Cart.addProduct match the old entry, and the promotion state stays as it
                        // was when first added.
                        if (ProductDetailActivity.orderProduct != null) {
                            /*
                            se esse produto já estava no carrinho, deixamos salvo o identificador
                            */
                            orderProduct.identifier = ProductDetailActivity.orderProduct.identifier;
                            orderProduct.promotionOff = ProductDetailActivity.orderProduct.promotionOff;
                        }
                        Cart.addProduct(orderProduct);

                        super.onBackPressed();
                    }
                }

                /**
                 * Turns the button into the confirm action and shows the summary. With animate,
                 * the picker slides out to the left and the summary slides in from the right, and
                 * moving is cleared when the exit ends. Visibility is set either way, so the path
                 * without animation switches at once.
                 */
                private void moveToDetail(boolean animate) {
                    continueButton.setBackgroundResource(R.color.appGreen);
                    continueButton.setText("Confirmar");

                    if (animate) {
                        moving = true;
                        Animation exitAnim = AnimationUtils.loadAnimation(this, R.anim.exit_to_left);
                        exitAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                moving = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        extra1.startAnimation(exitAnim);

                        Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
                        detailLayout.startAnimation(enterAnim);
                    }

                    extra1.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.VISIBLE);
                }

                /**
                 * Advances to the next category, or to the summary when sawAll is set or the index
                 * passes the last category; the summary path reprices the item first. Example with
                 * 3 categories: extraIn goes 0, 1, 2, and the fourth call reaches 3, which opens
                 * the summary. An animated step loads extra2, slides it in from the right over
                 * extra1, then copies it into extra1 and hides extra2 when the slide ends.
                 */
                private void next(boolean animate) {
                    extraIn++;

                    if (sawAll || extraIn >= product.extraCategories.size()) {
                        updateDetail(true);
                        sawAll = true;
                        moveToDetail(animate);
                        return;
                    }

                    if (animate) {
                        moving = true;
                        extra2.show(product.extraCategories.get(extraIn), selectionArray.get(extraIn));

                        Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
                        enterAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                extra1.copy(extra2);
                                extra2.setVisibility(View.GONE);
                                moving = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        extra2.setVisibility(View.VISIBLE);
                        extra2.startAnimation(enterAnim);

                        Animation exitAnim = AnimationUtils.loadAnimation(this, R.anim.exit_to_left);
                        extra1.startAnimation(exitAnim);
                        extra1.setVisibility(View.VISIBLE);
                    } else {
                        extra1.show(product.extraCategories.get(extraIn), selectionArray.get(extraIn));
                        extra1.setVisibility(View.VISIBLE);
                        extra2.setVisibility(View.GONE);
                    }
                }

                /**
                 * Steps back one category with a slide from the left, using the same
                 * extra2-then-copy swap as next. Below index 0 it leaves the screen instead.
                 */
                private void previous() {
                    moving = true;

                    extraIn--;

                    if (extraIn < 0) {
                /*
                se estamos aqui, significa que voltamos da primeira seleção
                igual fazer o super.onBackPressed()
                 */
                        super.onBackPressed();
                        return;
                    }

                    extra2.show(product.extraCategories.get(extraIn), selectionArray.get(extraIn));

                    Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.enter_from_left);
                    enterAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            extra1.copy(extra2);
                            extra2.setVisibility(View.GONE);
                            moving = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    extra2.setVisibility(View.VISIBLE);
                    extra2.startAnimation(enterAnim);

                    Animation exitAnim = AnimationUtils.loadAnimation(this, R.anim.exit_to_right);
                    extra1.startAnimation(exitAnim);
                    extra1.setVisibility(View.VISIBLE);
                }

                /**
                 * Called by extra1's listener and after a row is reopened. The button reads
                 * "Continuar" in green when the selection is valid, or shows the error text in the
                 * light color.
                 */
                @Override
                public void selectionChanged() {
                    String error = extra1.continueString();

                    if (error == null) {
                        continueButton.setBackgroundResource(R.color.appGreen);
                        continueButton.setText("Continuar");
                    } else {
                        continueButton.setBackgroundResource(R.color.textLight);
                        continueButton.setText(error);
                    }
                }

                /**
                 * With recalculate false, only the quantity-dependent display is refreshed, as
                 * minusPressed and plusPressed do, since the unit price has not changed. With
                 * true, the base is value or valueExtra, and each category adds the sum of count *
                 * extra.value / split.
                 */
                private void updateDetail(boolean recalculate) {
                    quantity.setText("" + qtd);

                    if (recalculate) {
                        if (!promotionOff) {
                            value = product.value;
                        } else {
                            value = product.valueExtra;
                        }

                        Map<Long, Integer> added = new HashMap<>();

                        for (int i = 0; i < selectionArray.size(); i++) {
                            Map<Long, Integer> dict = selectionArray.get(i);

                            Set<Long> keys = dict.keySet();
                            Iterator<Long> it = keys.iterator();

                            ExtraCategory category = product.extraCategories.get(i);
                            // A split of 0 is treated as 1, and SPLIT_BIGGER always uses 1;
                            // integer division runs per extra, so count 1 at 999 with split 2 adds
                            // 499, and two extras at 1000 with split 2 add 500 + 500.
                            int split = category.split;
                            if (split == 0) split = 1;

                            int total = 0;
                            if (category.splitType == ExtraCategory.SplitType.SPLIT_BIGGER) split = 1;

                            while (it.hasNext()) {
                                long id = it.next();
                                ExtraProduct extra = category.productById(id);
                                total += dict.get(id) * extra.value / split;
                            }

                            // Entries sharing a category id are merged: SPLIT_BIGGER keeps the
                            // largest total (800 and 1200 give 1200), while any other type adds
                            // them (800 + 1200 = 2000).
                            if (added.containsKey(category.id)) {
                                if (category.splitType == ExtraCategory.SplitType.SPLIT_BIGGER) {
                                    if (added.get(category.id) < total) added.put(category.id, total);
                                } else {
                                    added.put(category.id, added.get(category.id) + total);
                                }
                            } else {
                                added.put(category.id, total);
                            }
                        }

                        Set<Long> keys = added.keySet();
                        Iterator<Long> it = keys.iterator();
                        while (it.hasNext()) {
                            long id = it.next();
                            value += added.get(id);
                        }
                    }

                    // Example: unit value 2500 with qtd 3 shows the formatted amount for 7500
                    // cents.
                    totalValue.setText(Utils.stringForMoneyInCents(value * qtd));

                    // At quantity 1 the minus button is shown greyed, matching minusPressed
                    // refusing to go below 1.
                    if (qtd == 1) {
                        minus.setBackgroundResource(R.drawable.circle_text_light);
                    } else {
                        minus.setBackgroundResource(R.drawable.circle_red);
                    }

                    plus.setBackgroundResource(R.drawable.circle_green);

                    // With the promotion active, the per-order limit greys plus at maxItens;
                    // otherwise the cart-wide limit applies.
                    if (!promotionOff && product.maxItens > 0) {
                        maxItens.setVisibility(View.VISIBLE);
                        maxItens.setText(String.format("%d por pedido", product.maxItens));

                        if (qtd >= product.maxItens) plus.setBackgroundResource(R.drawable.circle_text_light);
                    } else {
                        maxItens.setVisibility(View.GONE);

                        if (listing.cartLimit != null) {
                            // When editing, the cart total already includes this item's original
                            // quantity, so it is subtracted. Example: cart holds 5 including the
                            // edited item's 2, qtd is now 3, giving 5 + 3 - 2 = 6, and with
                            // cartLimit 6 plus is greyed.
                            int myQtd = Cart.totalCount() + qtd;
                            if (orderProduct != null) {
                                myQtd -= orderProduct.qtd;
                            }
                            if (myQtd >= listing.cartLimit) plus.setBackgroundResource(R.drawable.circle_text_light);
                        }
                    }
                }

                public void minusPressed(View view) {
                    if (qtd <= 1) return;

                    qtd--;

                    updateDetail(false);
                }

                public void plusPressed(View view) {
                    // Same limits as the plus colouring in updateDetail, so a greyed plus is also
                    // refused here.
                    if (!promotionOff && product.maxItens > 0 && qtd >= product.maxItens) return;


                    if (listing.cartLimit != null) {
                        int myQtd = Cart.totalCount() + qtd;
                        if (orderProduct != null) {
                            myQtd -= orderProduct.qtd;
                        }
                        if (myQtd >= listing.cartLimit) return;
                    }

                    qtd++;

                    updateDetail(false);
                }

                /**
                 * Shows the notes overlay pre-filled with the current notes, and opens the
                 * keyboard only after the fade-in ends.
                 */
                public void obsPressed(View v) {
                    obsView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Utils.beginEdit(obsEdit);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    if (obs != null) {
                        obsEdit.setText(obs);
                    }

                    obsView.startAnimation(animation);
                }

                public void confirmObs(View v) {
                    // Empty input resets obs to null, so the saved item carries no notes and the
                    // placeholder returns.
                    if (obsEdit.getText().length() > 0) {
                        obs = obsEdit.getText().toString();
                        obsText.setText(obs);
                        obsText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
                    } else {
                        obs = null;
                        obsText.setText("Adicionar observações");
                        obsText.setTextColor(ContextCompat.getColor(this, R.color.textLight));
                    }
                    closeObs(null);
                }

                /**
                 * The view is set GONE right after the fade-out starts, as the summary switch does
                 * elsewhere.
                 */
                public void closeObs(View v) {
                    Utils.closeKeyboard(this);

                    obsView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    obsView.setVisibility(View.GONE);
                }
            }
