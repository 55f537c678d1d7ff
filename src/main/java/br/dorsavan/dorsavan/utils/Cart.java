/*
 * Keeps one shopping cart for one listing as static state. It holds the order lines, the shipping
 * choice, the payment method groups, coupon discounts and cashback. The cart is saved as JSON
 * through PreferenceData and announced with a local broadcast after most changes. initCart must
 * run before any other static method, since they all read `instance`. Adding or removing lines
 * splits quantities between promotion and regular lines up to product.maxItens, caps them at
 * listing.cartLimit, and then voids discounts and a cash payment. Totals build in layers:
 * subTotal, plus realShipping, plus extraTax, then minus discounts and cashback.
 */
package br.dorsavan.dorsavan.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.ExtraCategory;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethodObject;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart {
    public enum ShippingType {
        Pickup,
        Delivery
    }

    private Listing listing;
    private ArrayList<OrderProduct> products;
    private String cupom, document, source;
    /**
     * All money amounts are ints in cents. For example, getSubTotalValueInCents returns subTotal
     * unchanged, and productsForFirebase divides unitValue by 100.0 to get a BRL price. change is
     * set to -1 by initCart and clear.
     */
    private int discount, change, cashbackRobin, cupomListing, cashbackSpecial;
    private ShippingType shippingType;
    private PaymentMethod paymentMethod, money;
    private Address address;
    private ArrayList<PaymentMethod> debitMethods, creditMethods, otherMethods, onlineMethods;
    private ArrayList<PaymentMethodObject> offlineMethodsArray;
    private boolean donate;
    /**
     * Stays null until initCart runs; every static accessor dereferences it.
     */
    private static Cart instance;
    private Context context;

    /**
     * Creates a fresh empty cart on Delivery, then lets load overwrite it from the saved JSON.
     */
    public static void initCart(Context context) {
        instance = new Cart();
        instance.products = new ArrayList<>();
        instance.context = context;
        instance.shippingType = ShippingType.Delivery;
        instance.change = -1;
        // load must run after context and products are set. An expired saved cart makes load call
        // clearCart, which broadcasts through instance.context.
        instance.load();
    }

    public static Listing getListing() {
        return instance.listing;
    }

    public static void setListing(Listing listing) {
        // A listing that is not open for delivery empties the whole cart, and the listing stays
        // null. Otherwise the listing is stored and the cart saved, with no broadcast.
        if (!listing.deliveryOpen) { //Nao pode entegar
            clearCart();
        } else {
            instance.listing = listing;
            PreferenceData.setCart(instance.toJson());
        }
    }

    public static int getSubTotalValueInCents() {
        return subTotal();
    }

    public static boolean isEmpty() {
        return instance.products.isEmpty();
    }

    private static void changed() {
        // Receivers registered for the cart-changed action name from resources refresh on this;
        // the intent carries no data.
        LocalBroadcastManager.getInstance(instance.context).sendBroadcast(new Intent(instance.context.getString(R.string.BROADCAST_CART_CHANGED)));
    }

    public static void clearCart() {
        instance.clear();
        changed();
    }

    /**
     * Resets everything back to the state initCart gives an empty cart and drops the saved JSON.
     * document is refilled from the stored preference instead of being nulled.
     */
    private void clear() {
        products.clear();
        listing = null;
        address = null;
        shippingType = ShippingType.Delivery;
        change = -1;
        money = null;
        debitMethods = null;
        creditMethods = null;
        otherMethods = null;
        onlineMethods = null;
        donate = false;
        paymentMethod = null;
        document = PreferenceData.getDocument();
        resetDiscounts();
        PreferenceData.setCart(null);
    }

    private void resetDiscounts() {
        cupom = null;
        discount = 0;
        cashbackRobin = 0;
        cashbackSpecial = 0;
        cupomListing = 0;
    }

    public static boolean canHavePromotion(Product  product) {
        // A maxItens of zero or less means the product has no promotion cap. For example, with
        // maxItens 3 and two promotion units already in the cart, this returns true.
        if (product.maxItens <= 0) return true;
        return promotionAmount(product) < product.maxItens;
    }

    /**
     * Sums qtd over every line with the same product id that is still on promotion. Lines marked
     * promotionOff do not count against the cap.
     */
    public static int promotionAmount(Product product) {
        int amount = 0;
        for (OrderProduct o : instance.products) {
            if (product.id == o.product.id && !o.promotionOff) {
                amount += o.qtd;
            }
        }
        return amount;
    }

    public static void addProduct(OrderProduct product) {
        boolean isEmpty = isEmpty();
        AnalyticsUtils.addedToCart(product);

        int originalCount = product.qtd;
        // An item with an identifier is an existing line being re-added after an edit, so it keeps
        // its own flag. A new item gets the promotion unless the cap is already reached.
        boolean promotionOff =  product.identifier != null ? product.promotionOff : !canHavePromotion(product.product);

        // Trims a new promotion item to the slots left. For example, with maxItens 3, two
        // promotion units in the cart and 4 requested, qtd becomes 1. The 3 units left over are
        // re-added further down.
        if (product.identifier == null && !promotionOff && product.product.maxItens > 0) {
            int promotionAmount = promotionAmount(product.product);
            if (product.qtd + promotionAmount > product.product.maxItens) product.qtd = product.product.maxItens - promotionAmount;
        }

        // Nothing is saved or broadcast for a zero quantity, although the analytics event was
        // already sent.
        if (product.qtd <= 0) return;
        // Looks for a line to merge into: same promotion flag, same product, same extras, no
        // observation, and not the line itself.
        OrderProduct sameProduct = !isEmpty() ? instance.sameProduct(product, promotionOff, false) : null;

        if (sameProduct != null)  {
            // An edited line is taken out first so it does not stay beside the line it merges
            // into. The index from the second removal already accounts for that shift.
            if (product.identifier != null) instance.removeSilent(product);
            int index = instance.removeSilent(sameProduct);
            sameProduct.qtd += product.qtd;
            // totalCount now excludes the merge target, so limit is the room left by the other
            // lines. For example, with cartLimit 10, other lines holding 6 and a merged qtd of 5,
            // the line gets min(4, 5) = 4. With no room, the addition is undone and the line put
            // back without saving.
            if (getListing() != null && getListing().cartLimit != null) {
                int limit = getListing().cartLimit - Cart.totalCount();
                limit = Math.min(limit, sameProduct.qtd);
                if (limit > 0) {
                    sameProduct.qtd = limit;
                } else {
                    sameProduct.qtd -= product.qtd;
                    instance.products.add(index, sameProduct);
                    return;
                }
            }
            sameProduct.calculateValue();
            instance.products.add(index, sameProduct); // para preservar o posicionamento do que foi removido
        } else {
            product.promotionOff = promotionOff;
            product.calculateValue();
            if (product.identifier != null) {
                int index = instance.removeSilent(product);
                instance.products.add(index, product);
            } else {
                // A new line is cut to the cart room left. It then gets the current time in
                // milliseconds as its identifier, which removeSilent and isSameProduct use to tell
                // lines apart.
                if (getListing() != null && getListing().cartLimit != null) {
                    product.qtd = Math.min(getListing().cartLimit - Cart.totalCount(), product.qtd);
                    if (product.qtd <= 0) return;
                }
                product.identifier = new Date().getTime();
                instance.products.add(product);
            }
        }

        // Re-adds units cut by the promotion cap as a separate new item, copied through JSON with
        // its identifier cleared. By then the cap is full, so the copy goes in as promotionOff.
        // Units cut by cartLimit meet the same limit in the nested call and stop there.
        if (originalCount > product.qtd) {            
            try {
                OrderProduct newProduct = OrderProduct.fromJson(product.json());
                newProduct.identifier = null;
                newProduct.qtd = originalCount - product.qtd;
                addProduct(newProduct);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // After a promotion line changes, free promotion slots may be filled from a regular line
        // of the same product.
        if (product.product.maxItens > 0 && !product.promotionOff)  {
            correctPromotion(product);
        }

            // Any change to the lines voids the coupon and cashback amounts, and a cash payment,
            // whose change amount depended on the old total.
            instance.resetDiscounts();
            if (getPaymentMethod() != null && getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
                setPaymentMethod(null, 0);
            }

        // source is taken only when the cart was empty at the start of this call, so it records
        // where the first item came from.
        if (isEmpty) instance.source = ListingDetailActivity.source;

        PreferenceData.setCart(instance.toJson());
        changed();
    }

    /**
     * Moves units from a promotionOff line of the same product (any extras) onto the promotion
     * while slots remain. For example, with maxItens 3, one promotion unit and an off line of 5,
     * that line becomes a 2-unit promotion line through addProduct, and the other 3 come back as a
     * new promotionOff line.
     */
    private static void correctPromotion(OrderProduct product) {
        int promotionAmount = promotionAmount(product.product);
        if (promotionAmount >= product.product.maxItens) return ;

        OrderProduct correctPromotion = instance.sameProduct(product, true, true);
        if (correctPromotion == null) return ;
        int promotionAdd = correctPromotion.qtd;
        if  (correctPromotion.qtd + promotionAmount > product.product.maxItens) correctPromotion.qtd = product.product.maxItens - promotionAmount;
        correctPromotion.promotionOff = false;
        // The line keeps its identifier, so addProduct either merges it into a matching promotion
        // line or replaces it in place.
        addProduct(correctPromotion);
        if (promotionAdd > correctPromotion.qtd) {
            try {
                OrderProduct newProduct = OrderProduct.fromJson(correctPromotion.json());
                newProduct.identifier = null;
                newProduct.promotionOff = true;
                newProduct.qtd = promotionAdd - correctPromotion.qtd;
                addProduct(newProduct);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private OrderProduct sameProduct(OrderProduct localProduct, boolean localPromotionOff, boolean anyExtras) {
        for (OrderProduct product : products) {
            if (isSameProduct(product, localProduct, localPromotionOff, anyExtras)) return product;
        }
        return null;
    }

    /**
     * o1's flag is checked against the given flag rather than o2's, so callers can look for the
     * opposite flag, as correctPromotion does. With anyExtras the product id alone decides.
     */
    private boolean isSameProduct(OrderProduct o1, OrderProduct o2, boolean localPromotionOff, boolean anyExtras ) {
        if (o1.promotionOff != localPromotionOff) return false;
        if (o1.identifier != null && o2.identifier != null && o1.identifier == o2.identifier) return false;
        if (o1.product.id != o2.product.id) { return false; }

        if (anyExtras) return true;

        // A line with an observation on either side never matches, so such items always stay
        // separate lines.
        if (o1.obs == null && o2.obs == null) {

            // Walks one selection map per extra category of o1's product, and needs selectionArray
            // to hold an entry for each. The maps must have the same keys with equal quantities.
            for (int j = 0; j < o1.product.extraCategories.size(); j++) {

                Map<Long, Integer> o1Extras = o1.selectionArray.get(j);
                Map<Long, Integer> o2Extras = o2.selectionArray.get(j);

                if (o1Extras.size() != o2Extras.size()) return false;

                for (Long key : o1Extras.keySet()) {
                    if (!o2Extras.containsKey(key)) return false;
                    if (o1Extras.get(key) != o2Extras.get(key)) return false;
                }

            }

            return true;


        } else {
            return false;
        }

    }

    /**
     * Remove o produto da lista pela identificacao, sem notificar alteracao
     * @param product produto a remover
     * @return posicao removida ou -1
     */
    public int removeSilent(OrderProduct product) {
        // The returned index lets callers put a replacement line back at the same position.
        if (product.identifier != null) {
            for (int i = 0; i <  products.size(); i++) {
                if (products.get(i).identifier == product.identifier) {
                    products.remove(i);
                    return i;
                }
            }
        }
        return -1;
    }

    public static void removeProduct(OrderProduct product) {
        // A cash payment is cleared even when no line matched.
        boolean removed = instance.removeSilent(product) != -1? true : false;

            if (getPaymentMethod() != null && getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) setPaymentMethod(null, 0);

        if (removed) {
            // Removing a promotion line frees slots that correctPromotion can fill from a regular
            // line.
            if (product.product.maxItens > 0 && !product.promotionOff)  {
                correctPromotion(product);
            }

            if (isEmpty()) {
                // Removing the last line clears the whole cart, including the listing and address.
                clearCart();
            } else {
                instance.resetDiscounts();
                PreferenceData.setCart(instance.toJson());
                changed();
            }
        }

    }

    /**
     * Counts units across all lines, while productCount counts lines. cartLimit is checked against
     * this count.
     */
    public static int totalCount() {
        int total = 0;
        for (int i = 0; i < instance.products.size(); i++) total += instance.products.get(i).qtd;
        return total;
    }

    public static int productCount() {
        return instance.products.size();
    }

    public static OrderProduct productAt(int i) {
        return instance.products.get(i);
    }

    /**
     * Saves the new payment methods and rebuilds the offline groups, without a broadcast.
     */
    public static void updateMethods(PaymentMethod money, ArrayList<PaymentMethod> debit, ArrayList<PaymentMethod> credit, ArrayList<PaymentMethod> online, ArrayList<PaymentMethod> other) {
        instance.money = money;
        instance.debitMethods = debit;
        instance.creditMethods = credit;
        instance.onlineMethods = online;
        instance.otherMethods = other;
        instance.setupPayments();
        PreferenceData.setCart(instance.toJson());
    }

    /**
     * Builds the groups in the order cash, debit, credit, other, skipping empty ones. Online
     * methods are kept apart and reached through getOnlineMethods.
     */
    private void setupPayments() {
        offlineMethodsArray = new ArrayList<>();
        if (money != null) {
            ArrayList<PaymentMethod> methods = new ArrayList<>();
            methods.add(money);
            offlineMethodsArray.add(new PaymentMethodObject(methods, "Dinheiro", PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney));
        }

        if (debitMethods != null && debitMethods.size() > 0) {
            offlineMethodsArray.add(new PaymentMethodObject(debitMethods, "Cartão de Débito (Máquina)", PaymentMethod.PaymentMethodType.PaymentMethodTypeDebit));
        }

        if (creditMethods != null && creditMethods.size() > 0) {
            offlineMethodsArray.add(new PaymentMethodObject(creditMethods, "Cartão de Crédito (Máquina)", PaymentMethod.PaymentMethodType.PaymentMethodTypeCredit));
        }

        if (otherMethods != null && otherMethods.size() > 0) {
            offlineMethodsArray.add(new PaymentMethodObject(otherMethods, "Outros", PaymentMethod.PaymentMethodType.PaymentMethodTypeOther));
        }

    }


    public static  int subTotal() {
        int subtotal = 0;
        for (int i = 0; i < instance.products.size(); i++) subtotal += instance.products.get(i).value();
        return subtotal;
    }

    public static int totalCost() {
        return subTotal() + realShipping();
    }

    public static int totalBrute() {
        return totalCost() + extraTax();
    }

    /**
     * For example, with totalBrute 5000, discount 500, cashbackRobin 300 and nothing else, the
     * total is 4200. The setters for these amounts keep the result from going below zero.
     */
    public static int total() {
        int total = totalBrute() - instance.discount - instance.cashbackRobin - instance.cashbackSpecial - instance.cupomListing;
        return total;
    }


    public static ShippingType getShippingType() {
        return instance.shippingType;
    }

    public static String getShippingTypeString() {
        if (instance.shippingType == ShippingType.Pickup) return "pickup";
        return "shipping";
    }

    /**
     * Valor do frete
     * @return o valor no frete ou -1, caso nao esteja definido
     */
    public static  int shipping() {
        // The saved default address, matched by an id other than -1 or by the same object, uses
        // the listing's rate and free-shipping rule. Any other address uses its own shippingValue.
        if (instance.address != null) {
            if (instance.address.id != -1 && instance.address.id == PreferenceData.getAddressDefault().id) {
                return shippingForDefaultAddress();
            } else if (instance.address == PreferenceData.getAddressDefault()) {
                return shippingForDefaultAddress();
            }
            else if (instance.address.shippingValue != -1) {
                return instance.address.shippingValue;
            }
        }
        return -1;
    }


    public static int realShipping() {
        // Pickup costs nothing, and an unknown shipping value of -1 counts as zero in the totals.
        if (instance.shippingType == ShippingType.Pickup) return 0;
        int value = shipping();
        return value == -1 ? 0 : value;
    }

    public static int shippingForDefaultAddress() {
        if (instance.listing != null) {
            // Shipping is free once the subtotal reaches the threshold. For example, with a
            // threshold of 5000 and a subtotal of 6000, this returns 0; otherwise it returns the
            // listing's flat rate, or -1 if none is set.
            if (instance.listing.valueForFreeShiping != -1 && subTotal() >= instance.listing.valueForFreeShiping) return 0;
            else if (instance.listing.shippingValue != -1) return instance.listing.shippingValue;
        }
        return -1;
    }

    public static int extraTax() {
        int min = PreferenceData.extraTaxMin();
        int max = PreferenceData.extraTaxMax();
        // Equal bounds apply the fee always. Otherwise it applies when totalCost is at least min,
        // with a max of 0 meaning no upper bound. For example, with min 1000, max 0 and a
        // totalCost of 1500, the fee applies.
        if (min == max) return PreferenceData.extraTaxValue();

        if ((totalCost() >= min) && (max == 0 || totalCost() <= max)) return PreferenceData.extraTaxValue();

        return 0;
    }

    public static int cashbackRobinAwardInCents() {
        if (Cart.instance.listing != null) {
            // The percent comes from the listing, and integer division truncates. For example, a
            // total of 4199 at 5% gives 209.
            return  (total() * Cart.instance.listing.cashbackRobin) / 100;
        }
        return 0;
    }

    public static int cashbackSpecialAwardInCents() {
        if (Cart.instance.listing != null) {
            // With the full-special setting on, the percent applies to totalBrute, before coupons
            // and cashback are taken off.
            if (PreferenceData.isFullCashbackSpecial()) {
                return  (totalBrute() * Cart.instance.listing.cashbackSpecial) / 100;
            }
            return  (total() * Cart.instance.listing.cashbackSpecial) / 100;
        }
        return 0;
    }

    public static int cashbackAwardInCents() {
        return cashbackRobinAwardInCents() + cashbackSpecialAwardInCents();
    }


    public static boolean addressCheck() {
        if (instance.address != null) return true;
        return instance.shippingType == ShippingType.Pickup;
    }

    public static boolean paymentMethodCheck() {
        if (instance.paymentMethod != null) return true;
        // An order with nothing left to pay needs no payment method.
        return total() == 0;
    }




    public static String getDocument() {
        return instance.document;
    }

    public static void setDocument(String document) {
        instance.document = document;
    }

    public static void setAddress(Address address) {
        // Setting an address switches to Delivery, which also clears a cash payment, resets
        // discounts and broadcasts.
        instance.address = address;
        setShippingType(ShippingType.Delivery);
    }

    public static void setShippingType(ShippingType type) {
        instance.shippingType = type;

        if (type == ShippingType.Pickup) {
            // Pickup has no delivery address, so the address is dropped. Shipping then counts as
            // zero.
            instance.address = null;
        }

        if (getPaymentMethod() != null && getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
            setPaymentMethod(null, 0);
        }

        instance.resetDiscounts();

        changed();
    }

    public static void setCashbackRobin(int cashbackValue, boolean noBroadcast) {
        // Cashback can only cover what is left after the coupon discounts. Special then shrinks to
        // fit what robin leaves. For example, with totalBrute 5000, discount 1000 and 4500
        // requested, robin becomes 4000 and special 0, so the total is 0 and the payment method is
        // cleared.
        cashbackValue = Math.min(cashbackValue, totalBrute() - getDiscount() - getCupomListing());
        instance.cashbackRobin  = cashbackValue;
        int etraCashback = getCashbackSpecial();
        etraCashback = Math.min(etraCashback, totalBrute() - getDiscount() - getCupomListing() - cashbackValue);
        instance.cashbackSpecial = etraCashback;

        // setPaymentMethod broadcasts on its own, even when noBroadcast is set.
        if (total() <= 0) {
            setPaymentMethod(null, 0);
        }

        if (!noBroadcast) {
            changed();
        }
    }

    public static void setCashbackSpecial(int cashbackValue, boolean noBroadcast) {
        // Mirrors setCashbackRobin with the two roles swapped.
        cashbackValue = Math.min(cashbackValue, totalBrute() - getDiscount() - getCupomListing());
        instance.cashbackSpecial  = cashbackValue;
        int robinCashback = getCashbackRobin();
        robinCashback = Math.min(robinCashback, totalBrute() - getDiscount() - getCupomListing() - cashbackValue);
        instance.cashbackRobin = robinCashback;

        if (total() <= 0) {
            setPaymentMethod(null, 0);
        }

        if (!noBroadcast) {
            changed();
        }
    }


    public static void setCupom(String cupom, int discount, int cupomListing) {
        if (cupom !=  null) instance.cupom = cupom.toUpperCase();
        else instance.cupom = null;

        instance.discount = discount;
        instance.cupomListing = cupomListing;
        // Refits both cashback amounts to the new discounts. Special goes first and robin then
        // shrinks. For example, with 1000 left to cover, special 800 and robin 800, robin drops to
        // 200 and special keeps 800.
        setCashbackSpecial(getCashbackSpecial(), true);
        setCashbackRobin(getCashbackRobin(), true);
        changed();
    }

    /**
     * Broadcasts before the analytics call, and clearing with null sends no analytics.
     */
    public static void setPaymentMethod(PaymentMethod method, int change) {
        instance.paymentMethod = method;
        instance.change = change;
        changed();

        if (method != null) {
            AnalyticsUtils.setPaymentInfo(method);
        }
    }

    public static int getDiscount() {
        return instance.discount;
    }

    public static int getCashbackRobin() {
        return instance.cashbackRobin;
    }

    public static int getCupomListing() {
        return instance.cupomListing;
    }

    public static int getCashbackSpecial() {
        return instance.cashbackSpecial;
    }

    public static int totalCashback() {
        if (instance.listing != null) {
            // Returns percentages, not cents. The robin percent is left out when no robin award
            // applies.
            if (cantAwardCashbackRobin()) {
                return instance.listing.cashbackSpecial;
            }
            return instance.listing.cashbackRobin + instance.listing.cashbackSpecial;
        }
        return 0;
    }

    public static String getCupom() {
        if (instance.cupom != null) {
            return instance.cupom.toUpperCase();
        }
        return null;
    }

    public static Address getAddress() {
        return instance.address;
    }

    public static PaymentMethod getPaymentMethod() {
        return instance.paymentMethod;
    }

    public static int getChange() {
        return instance.change;
    }

    public static void setDonate(boolean donate) {
        instance.donate = donate;
    }

    public static boolean isDonate() {
        return instance.donate;
    }

    /**
     * Returns the live list, so changes made through it skip saving and the broadcast.
     */
    public static ArrayList<OrderProduct> getProducts() {
        return instance.products;
    }

    private JSONObject toJson() {
        JSONObject ret = null;
        try {
            ret = new JSONObject();
            if (listing != null) {
                ret.put("listing", listing.json);
                // The free-shipping threshold is written under its own key, and load puts it back
                // onto the rebuilt Listing.
                if (listing.valueForFreeShiping != -1) ret.put("valueForFreeShipping", listing.valueForFreeShiping);
            }
            if (money != null) ret.put("money", money.json);
            if (debitMethods != null && !debitMethods.isEmpty()) {
                JSONArray debitMethodsJson = new JSONArray();
                for (int i = 0; i < debitMethods.size(); i++) debitMethodsJson.put(debitMethods.get(i).json);
                ret.put("debitMethods", debitMethodsJson);
            }
            if (creditMethods != null && !creditMethods.isEmpty()) {
                JSONArray creditMethodsJson = new JSONArray();
                for (int i = 0; i < creditMethods.size(); i++) creditMethodsJson.put(creditMethods.get(i).json);
                ret.put("creditMethods", creditMethodsJson);
            }
            if (otherMethods != null && !otherMethods.isEmpty()) {
                JSONArray othersJson = new JSONArray();
                for (int i = 0; i < otherMethods.size(); i++) othersJson.put(otherMethods.get(i).json);
                ret.put("otherMethods", othersJson);
            }
            if (onlineMethods != null && !onlineMethods.isEmpty()) {
                JSONArray onlineJson = new JSONArray();
                for (int i = 0; i < onlineMethods.size(); i++) onlineJson.put(onlineMethods.get(i).json);
                ret.put("onlineMethods", onlineJson);
            }
            JSONArray productsJson = new JSONArray();
            for (int i = 0; i < products.size(); i++) productsJson.put(products.get(i).json());
            ret.put("products", productsJson);
            if (document != null) ret.put("document", document);
            if (source != null) ret.put("source", source);

            // Every save restamps the cart, so load's 30-minute expiry counts from the last change
            // that saved.
            ret.put("created", DateUtils.fullStringFromDate(new Date()));
        } catch (Exception e) {e.printStackTrace(); ret = null;}
        return  ret;
    }

    private void load() {
        JSONObject data = PreferenceData.getCart();
        if (data != null) {
            try {
                Date created = DateUtils.dateFromString(data.getString("created"));

                // Integer division rounds down to whole minutes. For example, 30 minutes 59
                // seconds gives 30 and keeps the cart, while 31 minutes clears it.
                long diffInMin = (new Date().getTime() - created.getTime()) / (60 * 1000);

                if (diffInMin > 30) {
                    Utils.clearVisitListing();
                    clearCart();
                    return;
                }

                if (data.has("listing")) {
                    listing = new Listing(data.getJSONObject("listing"));
                    if (data.has("valueForFreeShipping"))
                        listing.valueForFreeShiping = data.getInt("valueForFreeShipping");
                }

                if (data.has("money")) {
                    money = new PaymentMethod(data.getJSONObject("money"));
                }

                if (data.has("debitMethods")) {
                    JSONArray debit = data.getJSONArray("debitMethods");
                    debitMethods = new ArrayList<>();
                    for (int i = 0; i < debit.length(); i++) {
                        debitMethods.add(new PaymentMethod(debit.getJSONObject(i)));
                    }
                }

                if (data.has("creditMethods")) {
                    JSONArray credit = data.getJSONArray("creditMethods");
                    creditMethods = new ArrayList<>();
                    for (int i = 0; i < credit.length(); i++) {
                        creditMethods.add(new PaymentMethod(credit.getJSONObject(i)));
                    }
                }

                if (data.has("otherMethods")) {
                    JSONArray other = data.getJSONArray("otherMethods");
                    otherMethods = new ArrayList<>();
                    for (int i = 0; i < other.length(); i++) {
                        otherMethods.add(new PaymentMethod(other.getJSONObject(i)));
                    }
                }

                if (data.has("onlineMethods")) {
                    JSONArray online = data.getJSONArray("onlineMethods");
                    onlineMethods = new ArrayList<>();
                    for (int i = 0; i < online.length(); i++) {
                        onlineMethods.add(PaymentMethod.methodOnline(online.getJSONObject(i)));
                    }
                }

                if (data.has("document")) {
                    document = data.getString("document");
                } else {
                    document = PreferenceData.getDocument();
                }

                if (data.has("source")) source = data.getString("source");

                // products is a required key. On a JSONException, the fields read before the
                // failure stay set and setupPayments is skipped.
                JSONArray productsJson = data.getJSONArray("products");
                products = new ArrayList<>();
                for (int i = 0; i < productsJson.length(); i++) {
                    products.add(OrderProduct.fromJson(productsJson.getJSONObject(i)));
                }

                // Offline groups are not saved themselves; they are rebuilt from the restored
                // method lists.
                setupPayments();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the order lines for a request body. product_extra_qty maps each extra id to its
     * quantity, summed across categories. product_extra maps each category id to its selected
     * extra ids. A failure in any line stops the loop and returns the lines built so far.
     */
    public static JSONArray getProductJSON() {
        JSONArray productsJSON = new JSONArray();

        for (int i = 0; i < Cart.productCount(); i++) {
            try {
                OrderProduct orderProduct = Cart.productAt(i);
                JSONObject productJSON = new JSONObject();

                JSONObject productExtraOBJ = new JSONObject();
                JSONObject productExtraArrayOBJ = new JSONObject();

                productJSON.put("product_id", orderProduct.product.id);
                // A missing observation is sent as an empty string rather than left out.
                if (orderProduct.obs != null) {
                    productJSON.put("observation", orderProduct.obs);
                } else {
                    productJSON.put("observation", "");
                }
                productJSON.put("qty", orderProduct.qtd);

                int extraCategoryCount = orderProduct.product.extraCategories.size();

                for (int extraCategoryIndex=0;extraCategoryIndex < extraCategoryCount; extraCategoryIndex++) {
                    Map<Long, Integer> extraSelections = orderProduct.selectionArray.get(extraCategoryIndex);
                    Iterator it = extraSelections.keySet().iterator();

                    ExtraCategory extraCategory = orderProduct.product.extraCategories.get(extraCategoryIndex);

                    JSONArray extraList;

                    if (productExtraArrayOBJ.has(extraCategory.id + "")) {
                        extraList = productExtraArrayOBJ.getJSONArray(extraCategory.id + "");
                    } else {
                        extraList = new JSONArray();
                        productExtraArrayOBJ.put(extraCategory.id + "", extraList);
                    }

                    while (it.hasNext()) {
                        long key = (long) it.next();

                        if (productExtraOBJ.has(key + "")) {
                            productExtraOBJ.put(key + "", productExtraOBJ.getInt(key + "") + extraSelections.get(key));
                        } else  {
                            productExtraOBJ.put(key + "", extraSelections.get(key));
                        }

                        extraList.put(key);
                    }
                }


                productJSON.put("product_extra_qty", productExtraOBJ);
                productJSON.put("product_extra", productExtraArrayOBJ);
                productsJSON.put(productJSON);
            } catch (Exception e) {
                break;
            }
        }
        return productsJSON;
    }

    public static ArrayList<PaymentMethod> getOnlineMethods() {
        return instance.onlineMethods;
    }

    /**
     * Matches only online methods, by id.
     */
    public static boolean hasBrand(long id) {
        if (instance.onlineMethods != null) {
            for (int i = 0; i < instance.onlineMethods.size(); i++) {
                if (instance.onlineMethods.get(i).id == id) return true;
            }
        }
        return false;
    }

    public static ArrayList<PaymentMethodObject> getOfflineMethodsArray() {
        return instance.offlineMethodsArray;
    }

    /**
     * Retorna o cupom id do listing, caso tenha sido selecionado
     * @return id cupom no listing ou nulo
     */
    public static Integer listingCupomSelected() {
        // Expects a listing to be set whenever cupomListing is positive.
        if (instance.cupomListing > 0 && instance.listing.cupom != null) {
            return instance.listing.cupom.id;
        }
        return null;
    }

    public static boolean pixOn() {
        boolean pixOn = PreferenceData.hasPix();
        // Needs both the global Pix setting and the listing's own flag.
        return ((Cart.getListing() != null) && pixOn && Cart.getListing().hasPix);
    }

    public static Parcelable[] productsForFirebase() {
        Parcelable[] products = new Parcelable[getProducts().size()];


        for (int i = 0; i < getProducts().size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(Cart.getProducts().get(i).product.id));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Cart.getProducts().get(i).product.title);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, "BRL");
            // Unit values are in cents. For example, 1250 becomes 12.5.
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, Cart.getProducts().get(i).unitValue / 100.0);
            bundle.putInt(FirebaseAnalytics.Param.QUANTITY, Cart.getProducts().get(i).qtd);

            products[i] = bundle;
        }

        return products;
    }

    /**
     * No robin cashback when the award works out to zero, or when the coupon setting turns
     * cashback off while a user or listing coupon is in use.
     */
    public static boolean cantAwardCashbackRobin() {
        return cashbackRobinAwardInCents() == 0 ||
                (PreferenceData.isCupomCashbackOff() && (getCupom() != null || Cart.listingCupomSelected() != null));

    }

    /**
     * Retorna se eh pra aplicar o valor de pedido minimo
     * @return se aplica o valor de pedido minimo ou nao
     */
    public static boolean applyMinOrder() {
        // Applies only to delivery, and compares against totalBrute, which includes shipping and
        // the extra fee. For example, with minOrder 3000 and a totalBrute of 2500, this returns
        // true.
        return getListing() != null && getShippingType() == ShippingType.Delivery && getListing().minOrder > totalBrute();
    }

    /**
     * Retorna a origem do carrinho
     * @return source
     */
    public static String getSource() {
        return instance.source;
    }


}
