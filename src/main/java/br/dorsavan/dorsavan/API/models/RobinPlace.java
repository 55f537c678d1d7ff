/*
 * Brings three place sources into one shape: an id, a main text and a secondary text. The sources
 * are a Places SDK autocomplete prediction, a Places SDK Place, and a raw autocomplete JSON
 * result.
 */
package br.dorsavan.dorsavan.API.models;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobinPlace {

    public String id;
    public String text;
    public String subText;

    public RobinPlace(AutocompletePrediction autocompletePrediction) {
        this.id = autocompletePrediction.getPlaceId();
        // Passing null as the style returns the text with no styling spans.
        this.text = autocompletePrediction.getPrimaryText(null).toString();
        this.subText = autocompletePrediction.getSecondaryText(null).toString();
    }

    public RobinPlace(Place place) {
        this.id = place.getId();
        this.text = place.getAddress();
        // A Place gives only its full address, so the secondary text is left empty.
        this.subText = "";
    }

    public RobinPlace(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("place_id");
        JSONArray terms = jsonObject.getJSONArray("terms");
        // The main text is the first term. The secondary text is the rest of the description,
        // starting at the second term's offset. For example, description "Rua A, Centro" with a
        // second term at offset 7 gives subText "Centro".
        this.text = terms.getJSONObject(0).getString("value");
        if(terms.length() > 1) {
            int offset = terms.getJSONObject(1).getInt("offset");
            this.subText = jsonObject.getString("description").substring(offset);
        } else {
            this.subText = "";
        }
    }
}
