/*
 * Describes one payment option and classifies it by PaymentMethodType. Instances come from a
 * catalog entry whose group sets the type, from an online card-brand entry with its accepted
 * number lengths, from an order's payment data through simpleJson, from a saved card object, or
 * from the fixed PIX value. Order relies on type to tell online payments apart.
 */
package br.dorsavan.dorsavan.API.models;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod {

    public enum PaymentMethodType {

        PaymentMethodTypeMoney,
        PaymentMethodTypeDebit,
        PaymentMethodTypeCredit,
        PaymentMethodTypeOther,
        PaymentMethodTypeOnline,
	    PaymentMethodTypePix
    }

    public Bitmap bitmap;
    public long id;
    public String name, imageUrl;
    public PaymentMethodType type;
    public JSONObject json;
    public OnlinePaymentMethod card;

    public int[] brandLengths;
    public String fullName;

    public PaymentMethod() {
    }

	/**
	 * Built without JSON from fixed values; Order uses it when the order JSON has isPix equal to
	 * 1.
	 */
	public static PaymentMethod pix() {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.id = 20;
        paymentMethod.type = PaymentMethodType.PaymentMethodTypePix;
        paymentMethod.fullName = "PIX";
        paymentMethod.name = "PIX";
        paymentMethod.imageUrl = "https://s3.sa-east-1.amazonaws.com/img.shop.example/images/payment/pix.png";
        return paymentMethod;
    }

    public PaymentMethod(OnlinePaymentMethod paymentObj) {
        card = paymentObj;
        type = PaymentMethodType.PaymentMethodTypeOnline;
    }

    public PaymentMethod(JSONObject jsonObject) throws JSONException {
        json = jsonObject;
        id = jsonObject.getLong("id");
        fullName = jsonObject.getString("title");
        name = jsonObject.getString("title");
        imageUrl = jsonObject.getString("image");

        // The short name drops everything from the first "(" on, while fullName keeps the whole
        // title. Example: "Visa (Crédito)" gives "Visa " with its trailing space.
        int braket = name.indexOf('(');
        if (braket != -1) {
            name = name.substring(0, braket);
        }

        String group = jsonObject.getString("group");
        // group is matched case-insensitively; any other value, including an empty one, gives
        // PaymentMethodTypeOther.
        if (group.compareToIgnoreCase("cash") == 0) {
            type = PaymentMethodType.PaymentMethodTypeMoney;
        } else if (group.compareToIgnoreCase("debit") == 0) {
            type = PaymentMethodType.PaymentMethodTypeDebit;
        } else if (group.compareToIgnoreCase("credit") == 0) {
            type = PaymentMethodType.PaymentMethodTypeCredit;
        } else {
            type = PaymentMethodType.PaymentMethodTypeOther;
        }
    }

	public static PaymentMethod methodOnline(JSONObject jsonObject) throws JSONException {

        PaymentMethod paymentMethod = new PaymentMethod();
	        paymentMethod.json = jsonObject;
            paymentMethod.type = PaymentMethodType.PaymentMethodTypeOnline;
            paymentMethod.id = jsonObject.getLong("id");
            paymentMethod.name = jsonObject.getString("name");

            //load length
	        String length = jsonObject.getString("length");
	        // Colon-separated lengths, for example "13:16", give {13, 16}; an empty string leaves
	        // brandLengths null, and a non-numeric part throws NumberFormatException.
	        if (length.length() > 0) {
	            String[] arrayLengths = length.split(":");
	            if (arrayLengths.length > 0) {
	                paymentMethod.brandLengths = new int[arrayLengths.length];
	                for (int i = 0; i < arrayLengths.length; i++) {
	                    paymentMethod.brandLengths[i] = Integer.valueOf(arrayLengths[i]);
	                }
	            }
	        }

        return paymentMethod;
    }

    public static PaymentMethod simpleJson(JSONObject order) throws JSONException {
        PaymentMethod method = new PaymentMethod();
        method.name = order.getString("method");
        // A saved card takes precedence: its masked number becomes the name and the type is
        // online. Otherwise only the method "Pagamento Online", in any case, is typed online, and
        // other methods keep a null type, which isPaymentMethodOnline treats as not online.
        if(order.has("accountCreditCard")) {
            JSONObject card = order.getJSONObject("accountCreditCard");
            method.name = card.getString("maskedCreditCardNumber");
            method.imageUrl = "";
            method.type = PaymentMethodType.PaymentMethodTypeOnline;
        }
        else {
            if (method.name.compareToIgnoreCase("Pagamento Online") == 0)
                method.type = PaymentMethodType.PaymentMethodTypeOnline;
            if (order.has("image"))
                method.imageUrl = order.getString("image");
        }

        method.fullName = method.name;

        return method;
    }
}
