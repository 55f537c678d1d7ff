/*
 * Parses a listing coupon: its id, its value in cents, and its rules as a list of strings in the
 * JSON array's order.
 */
package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingCupom
{
	public ArrayList<String> rules;
	public int id;
	public int valueInCents;

	public ListingCupom(JSONObject json) throws JSONException
	{
		id = json.getInt("id");
		valueInCents = json.getInt("valueInCents");
		JSONArray rulesArray = json.getJSONArray("rules");

		rules = new ArrayList<>();
		for(int i = 0; i < rulesArray.length(); i++)
			rules.add(rulesArray.getString(i));
	}
}
