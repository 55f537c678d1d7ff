/*
 * Parses a newsletter entry from JSON, turning empty strings for body, url and both colors into
 * null, so callers only need null checks. read is true only when the value is 1, and created_at is
 * parsed by DateUtils.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsLetter
{
	public long   id;
	public boolean read;
	public String body;
	public String url;
	public String colorStart;
	public String colorEnd;
	public Date   createdAt;
	public String imagePath;
	public String imageDomain;

	public NewsLetter(JSONObject json) throws JSONException
	{
		id = json.getLong("id");
		read = json.getInt("read") == 1;
		body = json.getString("body");
		if(body.length() == 0)
			body = null;

		url = json.getString("url");
		if(url.length() == 0)
			url = null;

		colorStart = json.getString("color_start");
		if(colorStart.length() == 0)
			colorStart = null;

		colorEnd = json.getString("color_end");
		if(colorEnd.length() == 0)
			colorEnd = null;

		// Copies a lone color into the other slot, so the two colors are either both null or both
		// set.
		if(colorStart == null && colorEnd != null)
			colorStart = colorEnd;

		if(colorEnd == null && colorStart != null)
			colorEnd = colorStart;

		createdAt = DateUtils.dateFromString(json.getString("created_at"));

		if(json.has("image"))
		{
			imagePath = json.getJSONObject("image").getString("path");
			imageDomain = json.getJSONObject("image").getString("domain");
		}
	}
}
