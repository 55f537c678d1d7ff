/*
 * Groups a list of payment methods under a display title and a shared PaymentMethodType, keeping
 * the given list without copying it.
 */
package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;

public class PaymentMethodObject {
	public ArrayList<PaymentMethod> methods;
    public String title;
    public PaymentMethod.PaymentMethodType type;

	public PaymentMethodObject(ArrayList<PaymentMethod> _methods, String _title, PaymentMethod.PaymentMethodType _type) {
        methods = _methods;
        title = _title;
        type = _type;
    }
}
