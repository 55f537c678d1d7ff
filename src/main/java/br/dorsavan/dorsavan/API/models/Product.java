/*
 * Turns product JSON from the API into a model with integer money fields, then handles discount,
 * search matching and price text for a TextView. One constructor reads a catalog product with its
 * extra categories and listing. The other reads a product with the extras chosen for it and works
 * out the extras' total cost and a text summary. Missing original or minimum prices are stored as
 * -1, and the methods below check for that value before using them.
 */
package br.dorsavan.dorsavan.API.models;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

    public long id;
    public String title;
    public String productDescription;
    /**
     * valueOriginal and valueMin hold -1 when there is no value. aditionalValue is only worked out
     * by the constructor that takes the chosen extras; the other constructor leaves it at 0.
     */
    public int value, valueOriginal, valueMin, valueExtra, maxItens, aditionalValue;
    public ArrayList<ExtraCategory> extraCategories;
    public Listing listing;
    public String imagePath, imageDomain;
    public Integer advertisement;
    public JSONObject productJson;
    /**
     * Only the constructor that takes the chosen extras fills this, with one "qty x title" entry
     * per extra, joined by a comma and a line break.
     */
    public String extraString;

    /**
     * Reads a catalog product. Required keys (id, title, description, value, valueExtra, maxItens)
     * throw JSONException when missing; optional keys fall back to -1, 0 or null.
     */
    public Product(JSONObject product) throws JSONException {
        this.id = product.getLong("id");
        this.title = product.getString("title");
        this.productDescription = product.getString("description");
        this.value = Utils.moneyFromDouble(product.getDouble("value"));
        if (product.has("valueOriginal") && !product.isNull("valueOriginal")) {
            this.valueOriginal = Utils.moneyFromDouble(product.getDouble("valueOriginal"));
        } else {
            this.valueOriginal = -1;
        }

        // An original price of 0 is treated the same as a missing one, so getDiscount never
        // divides by zero and setTextForValue shows no struck-out price.
        if (this.valueOriginal == 0) {
            this.valueOriginal = -1;
        }

        if (product.has("valueMin") && !product.isNull("valueMin")) {
            this.valueMin = Utils.moneyFromDouble(product.getDouble("valueMin"));
        } else {
            this.valueMin = -1;
        }

        this.valueExtra = Utils.moneyFromDouble(product.getDouble("valueExtra"));

        this.maxItens = product.getInt("maxItens");

        this.extraCategories = new ArrayList<>();
        if (product.has("productExtraCategories")) {
            JSONArray extraCats = product.getJSONArray("productExtraCategories");
            for (int nc = 0; nc < extraCats.length(); nc++) {
                ExtraCategory extraCategory = new ExtraCategory(extraCats.getJSONObject(nc));
                // A category with split n is added n times: the parsed one plus n-1 clones. For
                // example, split 2 adds the category and one clone, so each part of a split item
                // gets its own choice. Split 0 or below adds it once.
                if (extraCategory.split > 0) {
                    this.extraCategories.add(extraCategory);
                    for (int npc = 1; npc < extraCategory.split; npc++) {
                        ExtraCategory parcialCategory = extraCategory.clone();
                        this.extraCategories.add(parcialCategory);
                    }
                } else {
                    this.extraCategories.add(extraCategory);
                }
            }
        }

        if(product.has("advertisement") && !product.isNull("advertisement")) {
            this.advertisement = (Integer) product.get("advertisement");
        } else {
            this.advertisement = 0;
        }

        if (product.has("listing")) {
            this.listing = new Listing(product.getJSONObject("listing"));
            this.listing.setAdvertisement(this.advertisement);
            // The listing is removed from the caller's JSON object after it is parsed, so the
            // productJson stored below no longer contains it.
            product.remove("listing");
        }
        if (product.has("image")) {
            this.imagePath = product.getJSONObject("image").getString("path");
            this.imageDomain = product.getJSONObject("image").getString("domain");
        }

        this.productJson = product;
    }

    /**
     * Reads a product together with its chosen extras. Each entry needs "qty" and "productExtra",
     * and each extra needs its "productExtraCategory". The extras' prices are totalled per
     * category into aditionalValue. extraCategories is not filled here.
     */
    public Product(JSONObject product, JSONArray categories) throws JSONException {
        this.id = product.getLong("id");
        this.title = product.getString("title");
        this.productDescription = product.getString("description");
        this.value = Utils.moneyFromDouble(product.getDouble("value"));
        if (product.has("valueOriginal") && !product.isNull("valueOriginal")) {
            this.valueOriginal = Utils.moneyFromDouble(product.getDouble("valueOriginal"));
        } else {
            this.valueOriginal = -1;
        }

        if (this.valueOriginal == 0) {
            this.valueOriginal = -1;
        }

        if (product.has("valueMin") && !product.isNull("valueMin")) {
            this.valueMin = Utils.moneyFromDouble(product.getDouble("valueMin"));
        } else {
            this.valueMin = -1;
        }

        this.valueExtra = Utils.moneyFromDouble(product.getDouble("valueExtra"));

        this.maxItens = product.getInt("maxItens");

        this.aditionalValue = 0;

        HashMap<Long, Integer> categoriesTotals = new HashMap<>();

        for (int i = 0; i < categories.length(); i++) {
            JSONObject product_extra = categories.getJSONObject(i);
            int quantity = product_extra.getInt("qty");
            JSONObject extra = product_extra.getJSONObject("productExtra");
            int split = 1;
            ExtraCategory.SplitType splitType = ExtraCategory.SplitType.SPLIT_BIGGER;

            // A missing, null or 0 split counts as 1, meaning the category is not split.
            if (extra.getJSONObject("productExtraCategory").has("split") && !extra.getJSONObject("productExtraCategory").isNull("split")) {
                split = extra.getJSONObject("productExtraCategory").getInt("split");
                if (split == 0) {
                    split = 1;
                }
            }
            if (extra.getJSONObject("productExtraCategory").has("splitType") && !extra.getJSONObject("productExtraCategory").isNull("splitType")) {
                // A splitType of 0 means SPLIT_BIGGER; any other number means SPLIT_HALF. If the
                // key is missing, SPLIT_BIGGER is the default.
                if (extra.getJSONObject("productExtraCategory").getInt("splitType") == 0) {
                    splitType = ExtraCategory.SplitType.SPLIT_BIGGER;
                } else {
                    splitType = ExtraCategory.SplitType.SPLIT_HALF;
                }
            }

            // Only SPLIT_HALF divides the price by the number of parts. SPLIT_BIGGER charges the
            // full price of each part and keeps the highest one below.
            int divisor = (splitType == ExtraCategory.SplitType.SPLIT_BIGGER) ? 1 : split;

            if (this.extraString == null) {
                // When split is 2 the entry reads "½x" instead of the quantity, whatever the
                // quantity is.
                if (split == 2)
                    this.extraString = "½x " + extra.getString("title");
                else
                    this.extraString = quantity + "x " + extra.getString("title");
            } else {
                if (split == 2)
                    this.extraString += ",\n½x " + extra.getString("title");
                else
                    this.extraString += ",\n" + quantity + "x " + extra.getString("title");
            }

            long id = extra.getJSONObject("productExtraCategory").getLong("id");

            // Uses integer division, so any remainder is dropped. For example, qty 1, value 15 and
            // SPLIT_HALF with split 2 gives 15 / 2 = 7.
            int price = (quantity * Utils.moneyFromDouble(extra.getDouble("value"))) / divisor;

            // Split categories charged by the bigger part keep only the highest price
            if (categoriesTotals.containsKey(id)) {
                // Example for one category with split 2 and two parts priced 10 and 20. With
                // SPLIT_HALF they come to 5 + 10 = 15. With SPLIT_BIGGER the total is max(10, 20)
                // = 20. Entries in categories that are not split are always added together.
                if (split > 1) {
                    if (splitType == ExtraCategory.SplitType.SPLIT_BIGGER) {
                        if (categoriesTotals.get(id) < price) {
                            categoriesTotals.put(id, price);
                        }
                    } else {
                        int current = categoriesTotals.get(id);
                        categoriesTotals.put(id, current + price);
                    }
                } else {
                    int current = categoriesTotals.get(id);
                    categoriesTotals.put(id, current + price);
                }
            } else {
                categoriesTotals.put(id, price);
            }
        }

        // Adds up the totals of all categories, each counted once, to get the cost of the extras
        // on top of value.
        for (long key : categoriesTotals.keySet()) {
            this.aditionalValue += categoriesTotals.get(key);
        }

        this.productJson = product;
    }

    /**
     * Returns the whole-number percentage off the original price, with any fraction dropped. For
     * example, value 80 and original 90 give 100 - 8000/90 = 100 - 88 = 12. With no original price
     * it returns 0.
     */
    public int getDiscount() {
        int discount = 0;

        if (this.valueOriginal != -1) {
            discount = 100 - (this.value * 100) / this.valueOriginal;
        }

        return discount;
    }

    /**
     * Matches after NFD decomposition, lowercasing and removing combining accent marks on both
     * sides, so "Açaí" and "acai" match. The product title is checked first, then the title of
     * every extra in every category. An empty filter matches any product.
     */
    public boolean hasFilter(String filter) {
        String normalizedFilter = Normalizer.normalize(filter, Normalizer.Form.NFD).toLowerCase().replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        if (Normalizer.normalize(this.title, Normalizer.Form.NFD).toLowerCase().replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").contains(normalizedFilter)) {
            return true;
        } else {
            for (int c = 0; c < this.extraCategories.size(); c++) {
                for (int e = 0; e < this.extraCategories.get(c).extras.size(); e++) {
                    if (Normalizer.normalize(this.extraCategories.get(c).extras.get(e).title, Normalizer.Form.NFD).toLowerCase().replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").contains(normalizedFilter)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public int getFullValue() {
        return this.value + this.aditionalValue;
    }

    public void setTextForValue(TextView textView) {
        int valueToShow = this.value;
        // When the cart does not allow a promotion for this product, valueExtra is shown instead
        // of value.
        if(!Cart.canHavePromotion(this)) {
            valueToShow = this.valueExtra;
        }
        // Three formats. With an original price: the original price struck out in a light colour,
        // then the current price. Without one, but with a minimum above the shown value: "A partir
        // de" plus the minimum. Otherwise: just the shown value.
        if (this.valueOriginal > 0) {
            String text1 = Utils.stringForMoneyInCents(this.valueOriginal);
            // The minimum price takes the place of the shown value whenever it is set and higher.
            String text2 = Utils.stringForMoneyInCents((this.valueMin != -1 && this.valueMin > valueToShow) ? this.valueMin : valueToShow);
            String text = String.format("%s %s", text1, text2);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.textLight)), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.setSpan(new CustomTypefaceSpan(RobinApplication.normal), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.setSpan(new StrikethroughSpan(), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Shrinks the first two characters of each amount: the start of text1, and the two
            // characters after the separating space.
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), text1.length() + 1, text1.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableStringBuilder);
        } else if(this.valueMin != -1 && this.valueMin > valueToShow) {
            String text1 = String.format("A partir de %s", Utils.stringForMoneyInCents(this.valueMin));
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text1);
            // 12 is the length of the prefix "A partir de ", so 0 to 12 styles the prefix and 12
            // to 14 shrinks the first two characters of the amount.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.textLight)), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.setSpan(new CustomTypefaceSpan(RobinApplication.normal), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 12, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableStringBuilder);
        } else {
            String text = Utils.stringForMoneyInCents(valueToShow);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableStringBuilder);
        }
    }

    /**
     * Returns the first category in list order with this id, or null if none has it.
     */
    public ExtraCategory extraCategoryById(long id) {
        for (int i = 0; i < this.extraCategories.size(); i++) {
            if (this.extraCategories.get(i).id == id) {
                return this.extraCategories.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first category that holds an extra with this id, or null if no category does.
     */
    public ExtraCategory extraCategoryByExtraId(long id) {
        for (int i = 0; i < this.extraCategories.size(); i++) {
            for (int n = 0; n < this.extraCategories.get(i).extras.size(); n++) {
                if(this.extraCategories.get(i).extras.get(n).id == id) {
                    return this.extraCategories.get(i);
                }
            }
        }
        return null;
    }
}
