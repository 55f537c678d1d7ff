/*
 * Holds one time-limited cashback credit tied to a listing, read from JSON. Instances sort by
 * expiry date, so the one that expires soonest comes first.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackSpecial implements Comparable<CashbackSpecial> {

    public int valueIncents;
    public int pendent;
    public long listingId;
    public String listing;
    public String listingImagePath;
    public String listingImageDomain;
    public Date expire;

    /**
     * Every key read here is required; a missing one throws JSONException.
     */
    public CashbackSpecial(JSONObject jsonCashbackSpecial) throws JSONException {
        valueIncents = jsonCashbackSpecial.getInt("valueIncents");
        pendent = jsonCashbackSpecial.getInt("pendent");

        JSONObject listingObject = jsonCashbackSpecial.getJSONObject("listing");
        listingId = listingObject.getInt("id");
        listing = listingObject.getString("title");
        listingImagePath = listingObject.getJSONObject("image").getString("path");
        listingImageDomain = listingObject.getJSONObject("image").getString("domain");

        expire = DateUtils.dateFromString(jsonCashbackSpecial.getString("expire"));
    }

    /**
     * True when expiry is at most 604800 seconds (seven days) away; an entry that has already
     * expired gives a negative difference and so also returns true.
     */
    public boolean isExpiring() {
        Date now = new Date();
        return (expire.getTime() - now.getTime()) / 1000L <= 24 * 7 * 3600L;
    }

    /**
     * Orders by expire ascending.
     */
    @Override
    public int compareTo(CashbackSpecial cashbackSpecial) {
        return expire.compareTo(cashbackSpecial.expire);
    }
}
