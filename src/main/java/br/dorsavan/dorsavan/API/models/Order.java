/*
 * Holds one order as read from the server's order JSON, and derives amounts, delivery times and
 * cancellation text from it. The JSON constructor copies the order fields and flattens the nested
 * listing into the listing* fields. It then parses address, items and payment data. It chooses the
 * payment method from getTotalValue, so the money fields that sum reads must already be set by
 * then. getTotalValue and getFinalValue combine the integer money fields; deliveryTime and
 * deliveryMaxTime add shippingTime minutes to createdAt; extraCancelText picks a message from
 * status, paymentStatus, askCancelAt and cancelReason.
 */
package br.dorsavan.dorsavan.API.models;

import android.text.SpannableString;
import android.text.Spanned;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    public String id;
    public String reference;
    public int change;
    public int shippingValue, shippingTime;
    public int subtotal;
    /**
     * Canceled orders whose JSON has a non-null tryCallAt are stored as ORDER_LOST, so code
     * checking for cancellation must test both values, as hasExtraCancelText does.
     */
    public OrderStatus status;
    public String shippingType;
    /**
     * True unless shippingTypeId is present, non-null and equal to 1; a missing or null id also
     * counts as delivery.
     */
    public boolean isDelivery;
    public String listingName;
    public Date createdAt;
    public Date askCancelAt, confirmedAt, shippedAt, canceledAt;
    public PaymentStatus paymentStatus;
    public long listing_id;
    public String listingImagePath, listingImageDomain;
    public String listingPhone;
    public String listingAddress;
    public double listingLat, listingLng;
    public String listingWhatsapp;
    public boolean listingHasIntegration;
    public int discountInCents;
    public int listingCupomInCents;
    public int creditinCents, specialCreditinCents;
    /**
     * Null when discounts and credits cover the whole total, as decided in the JSON constructor;
     * isPaymentMethodOnline treats that as not online.
     */
    public PaymentMethod paymentMethod;
    /**
     * Address and orderItens stay null unless the JSON carries them; isFull reports whether both
     * were loaded.
     */
    public Address address;
    public ArrayList<OrderProduct> orderItens;
    public boolean donate;
    public int cashbackReceived, cashbackSpecialReceived;
    public int chatStatus;
    public String qr;
    public boolean canRetry;
    public boolean redo;
    public boolean changePayment;
    public String cancelReason;
    public int extraTax;

    /**
     * Fills only a few fields with fixed defaults (shippingValue 10, status ORDER_SENT,
     * paymentStatus PAYMENT_PROCESSING, createdAt now); every other field keeps its Java default
     * of null, zero or false.
     */
    public Order() {
        this.id = "0";
        this.reference = "0";
        this.change = 0;
        this.shippingValue = 10;
        this.shippingTime = 0;
        this.subtotal = 0;
        this.status = OrderStatus.ORDER_SENT;
        this.listingName = "Listing";
        this.createdAt = new Date();
        this.paymentStatus = PaymentStatus.PAYMENT_PROCESSING;
    }

    /**
     * Each status has a numeric server id, a color resource and a Portuguese label; the ids are
     * not contiguous, since 6 to 8 are unused.
     */
    public enum OrderStatus {

        INVALID (-1, R.color.textLight, "Inválido"),
        ORDER_CANCELED (0, R.color.appRed, "Cancelado"),
        ORDER_SENT (1, R.color.appOrange, "Enviado"),
        ORDER_CONFIRMED (2, R.color.appBlue, "Confirmado"),
        ORDER_SHIPPED (3, R.color.appBlue, "Saiu para entrega"),
        ORDER_DELIVERED (4, R.color.appBlue, "Entregue"),
        ORDER_PICKEDUP (5, R.color.appBlue, "Retirado"),
        ORDER_CONCLUDED (9, R.color.appGreen, "Concluido"),
        ORDER_LOST (10, R.color.appRed, "Perdido");

        public final int id;
        public final int color;
        public final String name;

        OrderStatus(int id, final int color, final String name) {
            this.id = id;
            this.color = color;
            this.name = name;
        }

        /**
         * Linear scan over all constants; an id that no constant carries, such as 6, yields
         * INVALID rather than null or an exception.
         */
        public static OrderStatus valueFor(int id) {
            OrderStatus[] values = OrderStatus.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getId() == id) {
                    return values[i];
                }
            }
            return INVALID;
        }

        public int getId() {
            return id;
        }
    }

    public enum PaymentStatus {
		INVALID(-1),
        PAYMENT_NOT_AUTHORIZED(0),
        PAYMENT_PROCESSING(1),
        PAYMENT_AUTHORIZED(2),
		PAYMENT_WAITING_PIX(3);

		private final int id;

		PaymentStatus(int i) {
			id = i;
		}

		public int getValue() {
			return id;
		}

		/**
		 * Same lookup as OrderStatus.valueFor: unknown ids map to INVALID, never null.
		 */
		public static PaymentStatus valueFor(int id) {
			PaymentStatus[] values = PaymentStatus.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].getValue() == id) {
					return values[i];
				}
			}
			return INVALID;
		}
	}

    /**
     * Every key read with getString, getInt, getDouble or getJSONObject without a has or isNull
     * guard is required and throws JSONException when absent; guarded keys are optional.
     */
    public Order(JSONObject order) throws JSONException {

        this.id = order.getString("uuid");
        this.reference = order.get("reference").toString();
        // Decimal amounts become integers through Utils.moneyFromDouble, while the *InCents keys
        // below already arrive as integers.
        this.change = Utils.moneyFromDouble(order.getDouble("change"));
        this.shippingValue = Utils.moneyFromDouble(order.getDouble("shipping"));
        this.shippingTime = order.getInt("shippingTime");
        this.subtotal = Utils.moneyFromDouble(order.getDouble("subtotal"));
        this.status = OrderStatus.valueFor(order.getInt("orderStatus"));
        // Status must be parsed before this check; a canceled order is relabelled ORDER_LOST when
        // tryCallAt holds a value.
        if (order.has("tryCallAt") && !order.isNull("tryCallAt") &&
                status == OrderStatus.ORDER_CANCELED)
            status = OrderStatus.ORDER_LOST;

        this.shippingType = order.getString("shippingType");
        // Example: shippingTypeId 1 gives pickup (false), 2 gives delivery, and a missing or null
        // id also gives delivery.
        if (order.has("shippingTypeId") && !order.isNull("shippingTypeId")) {
        	if(order.getInt("shippingTypeId") != 1)
	        	isDelivery = true;
	        else
	        	isDelivery = false;
        }
        else
        	isDelivery = true;

        this.createdAt = DateUtils.dateFromString(order.getString("created_at"));

        // In org.json isNull is true both for an absent key and for JSON null, so each of these
        // timestamps stays null unless a value is present.
        if (!order.isNull("ask_cancel_at"))
            this.askCancelAt = DateUtils.dateFromString(order.getString("ask_cancel_at"));
        if (!order.isNull("confirmed_at"))
            this.confirmedAt = DateUtils.dateFromString(order.getString("confirmed_at"));
        if (!order.isNull("shipped_at"))
            this.shippedAt = DateUtils.dateFromString(order.getString("shipped_at"));
        if (!order.isNull("canceled_at"))
            this.canceledAt = DateUtils.dateFromString(order.getString("canceled_at"));

        // The whole listing is parsed but only selected fields are copied; listing.location must
        // be non-null for the latitude and longitude reads.
        Listing listing = new Listing(order.getJSONObject("listing"));
        this.listing_id = listing.id;
        this.listingName = listing.title;
        this.listingImagePath = listing.imagePath;
        this.listingImageDomain = listing.imageDomain;
        this.listingPhone = listing.phoneNumber;
        this.listingAddress = listing.address;
        this.listingLat = listing.location.latitude;
        this.listingLng = listing.location.longitude;
        this.listingWhatsapp = listing.whatsappPhone;
        this.listingHasIntegration = listing.hasIntegration;

        this.discountInCents = order.getInt("discountValueInCents");
        this.listingCupomInCents = order.getInt("listingCupomValueInCents");
        this.creditinCents = order.getInt("cashbackAmountInCents");
        this.specialCreditinCents = order.getInt("cashbackSpecialAmountInCents");

        // extraTax must be read before the payment check below because getTotalValue adds it; when
        // missing or null it stays 0.
        if (!order.isNull("extraTax")) {
            this.extraTax = order.getInt("extraTax");
        }

        // Same test as getFinalValue() == 0. Example: subtotal 4000, shipping 500, extraTax 0,
        // discount 500 and credit 4000 leave 0, so no payment method is stored and isPix and
        // paymentMethod are never read.
        if (this.getTotalValue() - this.discountInCents - this.creditinCents - this.specialCreditinCents - this.listingCupomInCents == 0) {
            this.paymentMethod = null;
        } else if (order.getInt("isPix") == 1) {
            this.paymentMethod = PaymentMethod.pix();
        } else {
           this.paymentMethod = PaymentMethod.simpleJson(order.getJSONObject("paymentMethod"));
        }

		// has is also true for a key mapped to JSON null, so a null address value reaches
		// getJSONObject, which throws.
		if (order.has("address"))
			this.address = new Address(order.getJSONObject("address"));

        if (order.has("orderProducts")) {
            this.orderItens = new ArrayList<>();
            JSONArray orderProducts = order.getJSONArray("orderProducts");
            for (int i = 0; i < orderProducts.length(); i++) {
                JSONObject product = orderProducts.getJSONObject(i);
                OrderProduct orderProduct = new OrderProduct(product);

                this.orderItens.add(orderProduct);
            }
        }

        // cashbackDonate and canRetry are integer flags where only 1 means true; redo and
        // changePayment below are true for any non-null value, including 0 or false.
        if (order.has("cashbackDonate")){
            this.donate = order.getInt("cashbackDonate") == 1;
        } else
            this.donate = false;

        this.cashbackReceived = order.getInt("cashbackCreditReceivedInCents");
        this.cashbackSpecialReceived = order.getInt("cashbackSpecialCreditReceivedInCents");
        this.paymentStatus = PaymentStatus.valueFor(order.getInt("paymentStatus"));
	    this.chatStatus = order.getInt("chatStatus");
	    this.qr = order.getString("qr");

	    if (order.has("canRetry")) {
		    this.canRetry = order.getInt("canRetry") == 1;
	    } else {
		    this.canRetry = false;
	    }

        if (order.has("redo") && !order.isNull("redo")) {
            this.redo = true;
        } else {
            this.redo = false;
        }

        if (order.has("changePayment") && !order.isNull("changePayment")) {
            this.changePayment = true;
        } else {
            this.changePayment = false;
        }

        // The absent-key case short-circuits on isNull; cancelReason stays null for a null or
        // empty value, and extraCancelText uses that to decide whether to add a reason.
        if (!order.isNull("cancelReason") && !order.getString("cancelReason").isEmpty()) {
            this.cancelReason = order.getString("cancelReason");
        }

    }

    /**
     * Gross amount before any deduction: subtotal plus shipping plus extraTax, all in the same
     * integer unit.
     */
    public int getTotalValue() {

        return this.subtotal + this.shippingValue + this.extraTax;
    }

    /**
     * Amount left after credits, discount and listing coupon. Example: total 5500 minus credit
     * 1000, discount 500, special credit 0 and coupon 0 gives 4000.
     */
    public int getFinalValue() {

        return this.getTotalValue() - this.creditinCents - this.discountInCents - this.specialCreditinCents - this.listingCupomInCents;
    }

    /**
     * Saved-card online payments and PIX both count as online; a null paymentMethod, as for fully
     * covered orders, or a method whose type is null gives false.
     */
    public boolean isPaymentMethodOnline() {

        return paymentMethod != null && (paymentMethod.type ==
                PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline || paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix);
    }

    /**
     * Sum of the regular and the special cashback credited for this order.
     */
    public int cashbackAward() {

        return this.cashbackReceived + this.cashbackSpecialReceived;
    }

    /**
     * Example: createdAt 12:00 with shippingTime 40 gives 12:40; deliveryMaxTime gives 12:55 by
     * adding a further 15 minutes.
     */
    public Date deliveryTime() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.createdAt);
        calendar.add(Calendar.MINUTE, this.shippingTime);

        return calendar.getTime();
    }

    public Date deliveryMaxTime() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.createdAt);
        calendar.add(Calendar.MINUTE, this.shippingTime + 15);

        return calendar.getTime();
    }

    /**
     * True whenever extraCancelText may have something to show, but extraCancelText can still
     * return null, for example for a canceled order with an authorized offline payment and no
     * cancelReason.
     */
    public boolean hasExtraCancelText() {

        return status == OrderStatus.ORDER_LOST || status == OrderStatus.ORDER_CANCELED || this.askCancelAt != null;
    }

    public SpannableString extraCancelText() {

        String text = null;

        // The cancellation-request text applies only while the order is neither lost nor canceled;
        // the block below covers those two statuses.
        if (this.askCancelAt != null && status != OrderStatus.ORDER_LOST && status != OrderStatus.ORDER_CANCELED)
            text = "Cancelamento Solicitado" + " - O cancelamento é feito manualmente no próximo dia útil e o estorno acontecerá automaticamente";
        // For lost or canceled orders a failed payment takes priority; the refund note needs a
        // positive total and an online or PIX method.
        if (status == OrderStatus.ORDER_LOST || status == OrderStatus.ORDER_CANCELED) {
            if (paymentStatus == PaymentStatus.PAYMENT_NOT_AUTHORIZED)
                text = "Houve um problema ao processar seu pagamento. Tente novamente utilizando outro método de pagamento";
            else if (getTotalValue() > 0 && isPaymentMethodOnline())
                text = "O estorno é feito até o próximo dia útil";
        }

        SpannableString spannableString;
        // With a reason the result is never null: either the message followed by the reason, or
        // the reason alone set fully in bold.
        if (this.cancelReason != null) {
            if (text != null) {
                // the reason is set in bold, after the message and ".\n"
                int lenght = text.length();
                text = String.format("%s.\nMotivo:%s", text, this.cancelReason);
                spannableString = new SpannableString(text);
                // Example: text "Abc" has length 3, the formatted string is "Abc.", a newline,
                // then "Motivo:X", and the span starts at index 5, the "M", so "Motivo:" and the
                // reason are bold.
                spannableString.setSpan(new CustomTypefaceSpan(RobinApplication.bold), lenght + 2, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text = String.format("Motivo: %s", this.cancelReason);
                spannableString = new SpannableString(text);
                spannableString.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        }

        // Without a reason, the result is null when no message matched.
        return text != null ? new SpannableString(text) : null;
    }

    /**
     * Both parts are set only by the JSON constructor when the order JSON carries orderProducts
     * and address, or by a caller assigning them.
     */
    public boolean isFull() {
        return this.orderItens != null && this.address != null;
    }
}
