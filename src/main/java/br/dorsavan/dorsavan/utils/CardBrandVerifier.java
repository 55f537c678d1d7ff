package br.dorsavan.dorsavan.utils;

/**
 * Card brand from the leading digits of a card number, using the brand names of
 * RegisterCardActivity's list.
 */
public class CardBrandVerifier {

    /**
     * Each row is a brand followed by its prefix ranges ("low-high" or a single prefix, both ends
     * of the same length). Rows are tried in order: the ELO and HIPERCARD ranges lie inside the
     * VISA, AURA, DISCOVER and DINERS ones, so they come first.
     */
    private static final String[][] BRANDS = {
            {"ELO", "401178-401179", "431274", "438935", "451416", "457393", "457631-457632",
                    "504175", "506699-506778", "509000-509999", "627780", "636297", "636368",
                    "650031-650033", "650035-650051", "650405-650439", "650485-650538",
                    "650541-650598", "650700-650718", "650720-650727", "650901-650920",
                    "651652-651679", "655000-655019", "655021-655058"},
            {"HIPERCARD", "606282", "3841", "637095", "637568", "637599", "637609", "637612"},
            {"AMEX", "34", "37"},
            {"DINERS", "300-305", "3095", "36", "38-39"},
            {"DISCOVER", "6011", "622126-622925", "644-649", "65"},
            {"JCB", "3528-3589"},
            {"MASTERCARD", "51-55", "2221-2720"},
            {"AURA", "50"},
            {"VISA", "4"},
    };

    /**
     * The brand of the first matching row, or null. A partial number gets the brand its digits
     * already decide: "4" is VISA until six digits show an ELO range; "5" alone is null.
     */
    public static String getBrand(String cardNumber) {
        for (String[] brand : BRANDS) {
            for (int i = 1; i < brand.length; i++) {
                String[] range = brand[i].split("-");
                String low = range[0];
                String high = range.length > 1 ? range[1] : low;
                if (cardNumber.length() >= low.length()) {
                    String prefix = cardNumber.substring(0, low.length());
                    if (prefix.compareTo(low) >= 0 && prefix.compareTo(high) <= 0) {
                        return brand[0];
                    }
                }
            }
        }
        return null;
    }
}
