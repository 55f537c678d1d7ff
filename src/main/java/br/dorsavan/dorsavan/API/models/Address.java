/*
 * Models a delivery address read from server JSON and renders it as several display strings. It is
 * built either by fromPlace, for a place lookup result, or by the JSON constructor, for a saved
 * address. Both parsers accept the street under "logradouro" or "rua", and toJSON writes it back
 * under "rua", so the JSON constructor can read a serialized address again. Sentinel values mark
 * absent data: id -1 for an unsaved address, number -1 for no house number, shippingValue -1 for
 * no shipping quote, and a null location when coordinates are missing or do not parse. The text
 * builders check these sentinels to decide which parts to print.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {
    /**
     * Stays -1 until the server supplies an id.
     */
    public long id;
    public String logradouro;
    public String bairro;
    public String cidade;
    public String estado;
    /**
     * Null unless latitude and longitude were both present and parsed; isEnough rejects an address
     * without it.
     */
    public LatLng location;
    /**
     * Holds the result of Utils.moneyFromDouble on the shipping value, or -1 when no shipping
     * quote came with the address; toJSON does not send it.
     */
    public int shippingValue;

    /**
     * -1 marks a missing house number; firstLine and fullSearchString leave the number out on that
     * value.
     */
    public int number;
    public String complement;
    public String reference;

    /**
     * Only fromPlace calls this, and it fills the remaining fields itself.
     */
    private Address() {
        id = -1;
    }

    /**
     * Differs from the JSON constructor: it leaves bairro null when absent instead of copying
     * cidade, reads no id, complement, reference or shipping, and sets complement and reference to
     * empty strings. A missing "cidade" or "estado" makes getString throw JSONException.
     */
    public static Address fromPlace(JSONObject response) throws JSONException {
        Address address = new Address();

        if (response.has("logradouro")) {
            address.logradouro = response.getString("logradouro");
        } else if (response.has("rua")) {
            address.logradouro = response.getString("rua");
        }
        if (response.has("bairro")) {
            address.bairro = response.getString("bairro");
        }
        address.cidade = response.getString("cidade");
        address.estado = response.getString("estado");

        // Coordinates are read as strings and parsed, so a value that is not numeric is swallowed
        // by the catch and location stays null.
        if (response.has("latitude")
                && !response.isNull("latitude")
                && response.has("longitude")
                && !response.isNull("longitude")) {
            try {
                address.location = new LatLng(
                        Double.valueOf(response.getString("latitude")),
                        Double.valueOf(response.getString("longitude")));
            } catch (Exception ex) {
            }
        }


        if (response.has("numero")) {
            address.number = response.getInt("numero");
        } else {
            address.number = -1;
        }
        address.complement = "";
        address.reference = "";

        address.shippingValue = -1;

        return address;
    }

    /**
     * A missing "cidade" or "estado" throws JSONException; every other key is optional and falls
     * back to a default.
     */
    public Address(JSONObject response) throws JSONException {
        if (response.has("id") && !response.isNull("id")) {
            id = response.getLong("id");
        } else {
            id = -1;
        }
        if (response.has("logradouro")) {
            logradouro = response.getString("logradouro");
        } else if (response.has("rua")) {
            logradouro = response.getString("rua");
        } else {
            logradouro = null;
        }
        if (response.has("bairro") && !response.isNull("bairro")) {
            bairro = response.getString("bairro");
        }
        cidade = response.getString("cidade");
        estado = response.getString("estado");

        // An address without a neighborhood shows its city in that place, so secondLine and
        // completeLine still print something there.
        if (bairro == null) bairro = cidade;

        if (response.has("latitude")
                && !response.isNull("latitude")
                && response.has("longitude")
                && !response.isNull("longitude")) {
            try {
                location = new LatLng(
                        Double.valueOf(response.getString("latitude")),
                        Double.valueOf(response.getString("longitude")));
            } catch (Exception ex) {
            }
        }


        if (response.has("numero")) {
            number = response.getInt("numero");
        } else {
            number = -1;
        }
        if (response.has("complemento")) {
            complement = response.getString("complemento");
        } else {
            complement = "";
        }

        if (response.has("reference")) {
            reference = response.getString("reference");
        } else {
            reference = "";
        }

        // The value is nested, as in {"shipping": {"value": 5.5}}; if either level is missing or
        // null, shippingValue is -1.
        if (response.has("shipping") && !response.isNull("shipping")) {
            JSONObject shipping = response.getJSONObject("shipping");
            if (shipping.has("value") && !shipping.isNull("value")) {
                shippingValue = Utils.moneyFromDouble(shipping.getDouble("value"));
            } else {
                shippingValue = -1;
            }
        } else {
            shippingValue = -1;
        }
    }

    /**
     * Copies each field one by one; the LatLng and the strings are the same object references as
     * in the source.
     */
    public Address(Address address) {
        id = address.id;
        logradouro = address.logradouro;
        bairro = address.bairro;
        cidade = address.cidade;
        estado = address.estado;
        location = address.location;
        shippingValue = address.shippingValue;
        number = address.number;
        complement = address.complement;
        reference = address.reference;
    }

    /**
     * Writes the street under "rua", which both parsers accept. It omits latitude and longitude
     * when location is null, and it never writes shippingValue.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id);
        response.put("rua", logradouro);
        response.put("bairro", bairro);
        response.put("cidade", cidade);
        response.put("estado", estado);
        if (location != null) {
            response.put("latitude", location.latitude);
            response.put("longitude", location.longitude);
        }

        response.put("numero", number);
        response.put("complemento", complement);
        response.put("reference", reference);

        return response;
    }

    /**
     * Requires a non-empty street, city and state and a location. Neighborhood and house number
     * are not checked, so an address with number -1 can still pass.
     */
    public boolean isEnough() {
        if (logradouro == null || logradouro.length() == 0) return false;
        if (location == null) return false;
        if (cidade == null || cidade.length() == 0) return false;
        if (estado == null || estado.length() == 0) return false;
        return true;
    }

    public String addressLine() {
        return String.format("%s, %s", logradouro, number);
    }

    /**
     * Complement and reference are appended only when a house number exists. For example, "Rua A",
     * 12, "apto 3" gives "Rua A, 12, apto 3", while number -1 gives just "Rua A".
     */
    public String firstLine() {
        StringBuilder address = new StringBuilder();
        if (logradouro != null && logradouro.length() > 0) {
            address.append(logradouro);
        }
        if (number != -1) {
            address.append(", " + number);
            if (complement != null && complement.length() > 0) {
                address.append(", " + complement);
            }
            if (reference != null && reference.length() > 0) {
                address.append(", " + reference);
            }
        }
        return address.toString();
    }

    /**
     * Joins neighborhood, city and state with ", " and skips nulls; unlike the other builders
     * here, it does not skip empty strings.
     */
    public String secondLine() {
        StringBuilder address = new StringBuilder();
        if (bairro != null) {
            address.append(bairro);
        }
        if (cidade != null) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(cidade);
        }

        if (estado != null) {
            if (address.length() > 0) {
                address.append(", ");
            }
            address.append(estado);
        }

        return address.toString();
    }

    /**
     * For example, "Rua A", 12, "Centro", "Campinas", "SP" gives "Rua A 12, Centro - Campinas SP".
     * Each part is left out when empty, and the number is left out when it is -1.
     */
    public String fullSearchString() {
        StringBuilder address = new StringBuilder();
        if (logradouro != null && logradouro.length() > 0) {
            address.append(logradouro);
        }
        if (number != -1) {
            address.append(" " + number);
        }
        if (bairro != null && bairro.length() > 0) {
            address.append(", " + bairro);
        }
        if (cidade != null && cidade.length() > 0) {
            address.append(" - " + cidade);
        }
        if (estado != null && estado.length() > 0) {
            address.append(" " + estado);
        }

        return address.toString();
    }

    /**
     * Same layout as fullSearchString but without the house number, e.g. "Rua A, Centro - Campinas
     * SP".
     */
    public String completeLine() {
        StringBuilder address = new StringBuilder();
        if (logradouro != null && logradouro.length() > 0) {
            address.append(logradouro);
        }
        if (bairro != null && bairro.length() > 0) {
            address.append(", " + bairro);
        }
        if (cidade != null && cidade.length() > 0) {
            address.append(" - " + cidade);
        }
        if (estado != null && estado.length() > 0) {
            address.append(" " + estado);
        }

        return address.toString();
    }

    /**
     * Builds two or three lines, e.g. "Rua A, n12/ apto 3\nCentro - Campinas, SP ", then "\n" plus
     * the reference when one exists. The neighborhood line is written only when bairro is
     * non-empty. Street and number are printed unconditionally, so a null street appears as
     * "null".
     */
    public String cartAddress() {
        StringBuilder address = new StringBuilder();
        address.append(String.format("%s, n%d", logradouro, number));
        if (complement != null && complement.length() > 0) {
            address.append(String.format("/ %s", complement));
        }
        address.append("\n");
        if (bairro != null && bairro.length() > 0) {
            address.append(String.format("%s - %s, %s ", bairro, cidade, estado));
        }
        if (reference != null && reference.length() > 0) {
            address.append(String.format("\n%s", reference));
        }
        return address.toString();
    }

    /**
     * For example, "Campinas" and "SP" give "Campinas/SP", and a missing city gives "/SP".
     */
    public String cityString() {
        StringBuilder address = new StringBuilder();
        if (cidade != null && cidade.length() > 0) {
            address.append(cidade);
        }

        if (estado != null && estado.length() > 0) {
            address.append("/" + estado);
        }

        return address.toString();
    }
}
