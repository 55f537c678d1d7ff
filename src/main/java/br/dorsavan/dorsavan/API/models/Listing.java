/*
 * Parses a store listing from the API's JSON into public fields, with defaults or sentinel values
 * for optional parts. Delivery and pickup options come from a nested shipping object, and rating,
 * cashback, coupon and cart limit each come from their own keys. configureWorkingTime turns the
 * opening hours into per-day display rows plus two status strings, both measured against the
 * current device time. The parsed JSONObject is kept in json, and setAdvertisement writes changes
 * back to it so the field and the JSON stay in step.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.Utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Listing
{
	public long              id;
	public String            uuid;
	public String            title;
	public String            info;
	public String            address;
	public String            phoneNumber;
	public String            imagePath;
	public String            imageDomain;
	public int               priceAvg;
	public boolean           deliveryOpen;
	public int               minOrder;
	public LatLng            location;
	public int               rankQuantity;
	public double            totalScore;
	public String            workingString;
	public String            willCloseSoon;
	public String            openSoon;
	public String            shippingLabel;
	public int               shippingTime;
	public int               shippingValue;
	public String            shippingKey;
	public boolean           hasPickUp;
	public String            pickupLabel;
	public int               pickupTime;
	public String            pickupKey;
	public boolean           novo;
	public boolean           highlight;
	public String            whatsappPhone;
	public int               valueForFreeShiping = -1;
	public int               cashbackRobin;
	public int               cashbackSpecial;
	public int               cashbackSpecialAmountInCents;
	public ListingCupom      cupom;
	public boolean           hasPix;

	public Integer           cartLimit;
	public ArrayList<WorkingTime> workingTimes;
	public Integer advertisement;
	public boolean           hasIntegration;

	/**
	 * This window also drives the late-night check in configureWorkingTime: with 20, that check
	 * starts at 23:40.
	 */
	public static final int CLOSE_SOON_MINUTES = 20;     // Restaurante vai fechar em menos de X minutos
	public JSONObject	json;

	public Listing(JSONObject jsonListing) throws JSONException
	{
		json = jsonListing;
		id = jsonListing.getInt("id");
		uuid = jsonListing.getString("uuid");
		title = jsonListing.getString("title");
		address = jsonListing.getString("address");
		phoneNumber = jsonListing.getString("phone");
		info = jsonListing.getString("info");

		if(jsonListing.has("image"))
		{
			imagePath = jsonListing.getJSONObject("image").getString("path");
			imageDomain = jsonListing.getJSONObject("image").getString("domain");
		}

		deliveryOpen = jsonListing.getInt("deliveryOpen") == 1;

		priceAvg = jsonListing.getInt("priceAvg");
		minOrder = Utils.moneyFromDouble(jsonListing.getDouble("minOrder"));

		location = new LatLng(jsonListing.getDouble("latitude"), jsonListing.getDouble("longitude"));

		// A rankQuantity of -1 marks a listing with no rating block; totalScore then stays 0.
		if(jsonListing.has("listingRating"))
		{
			JSONObject ratingJson = jsonListing.getJSONObject("listingRating");
			rankQuantity = ratingJson.getInt("total");
			totalScore = ratingJson.getDouble("score");
		}
		else
			rankQuantity = -1;

		// The shipping key may hold a non-object value, which is treated like a missing block:
		// default label and a shippingValue of -1.
		if(jsonListing.has("shipping") && jsonListing.get("shipping") instanceof JSONObject)
		{
			JSONObject shippingJson = jsonListing.getJSONObject("shipping");

			if(shippingJson.has("shipping"))
			{
				JSONObject deliveryJson = shippingJson.getJSONObject("shipping");
				shippingLabel = deliveryJson.getString("label");

				if(shippingLabel == null || shippingLabel.length() == 0) shippingLabel = "Entrega normal";

				shippingTime = deliveryJson.getInt("time");
				// A JSON null delivery value is stored as -1, the same sentinel used when there is
				// no delivery block at all.
				shippingValue = deliveryJson.isNull("value") ? -1 : Utils.moneyFromDouble(deliveryJson.getDouble("value"));

				shippingKey = "shipping";
			}
			else
			{
				shippingLabel = "Entrega normal";
				shippingValue = -1;
			}

			// hasPickUp, pickupTime, pickupLabel and pickupKey are set only here; without a pickup
			// entry they keep false, 0 and null.
			if(shippingJson.has("pickup"))
			{
				JSONObject pickupJson = shippingJson.getJSONObject("pickup");
				hasPickUp = true;
				pickupTime = pickupJson.getInt("time");
				pickupLabel = pickupJson.getString("label");

				pickupKey = "pickup";
			}
		}
		else
		{
			shippingLabel = "Entrega normal";
			shippingValue = -1;
		}

		if(jsonListing.has("highlight")) novo = jsonListing.getInt("highlight") == 1;

		if(jsonListing.has("highlightList")) highlight = jsonListing.getInt("highlightList") == 1;

		// Runs even without hours, so workingTimes is never null and openSoon always gets its
		// fallback text.
		if(jsonListing.has("listingHours")) configureWorkingTime(jsonListing.getJSONArray("listingHours"));
		else configureWorkingTime(null);

		if (jsonListing.has("whatsapp") && !jsonListing.isNull("whatsapp") && jsonListing.getString("whatsapp").length() > 0)
			whatsappPhone = jsonListing.getString("whatsapp");

		// A valueForFreeShiping of -1 means no free-shipping threshold was sent.
		if(jsonListing.has("shippingFreeValue")) valueForFreeShiping = jsonListing.getJSONObject("shippingFreeValue").getInt("value");
		else valueForFreeShiping = -1;

		cashbackRobin = jsonListing.getInt("cashbackPercentage");
		if(jsonListing.has("cashbackSpecial")) cashbackSpecial = jsonListing.getJSONObject("cashbackSpecial").getInt("value");
		else cashbackSpecial = 0;

		if(jsonListing.has("cashbackSpecialAmount")) cashbackSpecialAmountInCents = jsonListing.getJSONObject("cashbackSpecialAmount").getInt("valueInCents");
		else cashbackSpecialAmountInCents = 0;

		if(jsonListing.has("listingCupomAvailable") && !jsonListing.isNull("listingCupomAvailable"))
		{
			cupom = new ListingCupom(jsonListing.getJSONObject("listingCupomAvailable"));
		}

		if(jsonListing.has("hasPix"))
		{
			hasPix = jsonListing.getInt("hasPix") == 1;
		}
		else hasPix = false;

		// isNull is also true for an absent key. A cart_limit of -1 is stored as null, the same as
		// a JSON null, so getInfoText adds the limit line only for a real value.
		if(!jsonListing.isNull("cart_limit"))
		{
			cartLimit = (Integer)jsonListing.get("cart_limit");

			if(cartLimit != null)
			{
				if(cartLimit == -1)
					cartLimit = null;
			}
		}

		if(jsonListing.has("advertisement") && !jsonListing.isNull("advertisement"))
		{
			advertisement = (Integer)jsonListing.get("advertisement");
		}
		else advertisement = 0;

		if(jsonListing.has("hasIntegration"))
		{
			hasIntegration = jsonListing.getInt("hasIntegration") == 1;
		}
		else hasIntegration = false;
	}

	/**
	 * Rebuilds workingTimes from the hours array. For today's entries it sets willCloseSoon to a
	 * closing time less than CLOSE_SOON_MINUTES ahead, and openSoon to an opening time still
	 * ahead. Each entry has day, opening and closing, and day is compared with
	 * Calendar.DAY_OF_WEEK, so it uses the same 1-to-7 numbering. Minute differences use only the
	 * hour and minute of each parsed time against the current clock, ignoring dates.
	 */
	private void configureWorkingTime(JSONArray workingTImeArray) throws JSONException
	{
		workingTimes = new ArrayList<>();
		willCloseSoon = null;

		if(workingTImeArray != null)
		{
			workingString = workingTImeArray.toString();
			Calendar nowCalendar = Calendar.getInstance();
			int currentWeekDay = nowCalendar.get(Calendar.DAY_OF_WEEK);
			long shortestCloseTime = -1;

			String[] daysOfWeek = Utils.DAYS_OF_WEEK;
			HashMap<Integer, Integer> hours = new HashMap<>();

			for(int i = 0; i < workingTImeArray.length(); i++)
			{
				JSONObject workingTimeObject = workingTImeArray.getJSONObject(i);
				int weekDay = workingTimeObject.getInt("day");
				String openingHourString = workingTimeObject.getString("opening");
				String closingHourString = workingTimeObject.getString("closing");

				if (weekDay == currentWeekDay)
				{
					Calendar closingHour = Calendar.getInstance();
					closingHour.setTime(DateUtils.dateFromHourString(closingHourString));
					// Example: at 21:50 with a closing of 22:05, (22 - 21) * 60 + (5 - 50) gives
					// 15, which is under 20, so willCloseSoon becomes "22:05".
					long minutesDiff = (closingHour.get(Calendar.HOUR_OF_DAY) - nowCalendar.get(Calendar.HOUR_OF_DAY)) * 60 + (closingHour.get(Calendar.MINUTE) - nowCalendar.get(Calendar.MINUTE));

					if (minutesDiff > 0 && minutesDiff > shortestCloseTime && minutesDiff < CLOSE_SOON_MINUTES)
					{
						shortestCloseTime = minutesDiff;
						willCloseSoon = String.format(Locale.ENGLISH, "%02d:%02d", closingHour.get(Calendar.HOUR_OF_DAY), closingHour.get(Calendar.MINUTE));
					}

					Calendar openingHour = Calendar.getInstance();
					openingHour.setTime(DateUtils.dateFromHourString(openingHourString));
					minutesDiff = (openingHour.get(Calendar.HOUR_OF_DAY) - nowCalendar.get(Calendar.HOUR_OF_DAY)) * 60 + (openingHour.get(Calendar.MINUTE) - nowCalendar.get(Calendar.MINUTE));

					// openSoon keeps the first future opening in array order; a shift that opened
					// earlier today gives a non-positive difference and is skipped.
					if (minutesDiff > 0 && openSoon == null)
					{
						openSoon = String.format("Abre às %02d:%02d", openingHour.get(Calendar.HOUR_OF_DAY), openingHour.get(Calendar.MINUTE));
					}
				}
				else if (currentWeekDay < 7 && weekDay == currentWeekDay + 1 || currentWeekDay == 7 && weekDay == 1)
				{
					Calendar nextOpeningHour = Calendar.getInstance();
					nextOpeningHour.setTime(DateUtils.dateFromHourString(openingHourString));

					// Shift of the next day starting at midnight: it may close shortly after midnight
					if (nowCalendar.get(Calendar.HOUR_OF_DAY) >= 23 && nowCalendar.get(Calendar.MINUTE) >= 60 - CLOSE_SOON_MINUTES && nextOpeningHour.get(Calendar.HOUR_OF_DAY) == 0)
					{
						Calendar closeTodayHour = Calendar.getInstance();
						closeTodayHour.setTime(DateUtils.dateFromHourString(closingHourString));
						// Adding 24 hours counts across midnight: at 23:50 with a next-day closing
						// of 00:05, (0 + 24 - 23) * 60 + (5 - 50) gives 15, so willCloseSoon
						// becomes "00:05".
						long minutesDiff = (closeTodayHour.get(Calendar.HOUR_OF_DAY) + 24 - nowCalendar.get(Calendar.HOUR_OF_DAY)) * 60 + (closeTodayHour.get(Calendar.MINUTE) - nowCalendar.get(Calendar.MINUTE));
						shortestCloseTime = minutesDiff;

						if (minutesDiff > 0 && minutesDiff < CLOSE_SOON_MINUTES)
							willCloseSoon = String.format(Locale.ENGLISH, "%02d:%02d", closeTodayHour.get(Calendar.HOUR_OF_DAY), closeTodayHour.get(Calendar.MINUTE));
						else
						{
							willCloseSoon = null;
							shortestCloseTime = CLOSE_SOON_MINUTES + 1;
						}
					}
				}

				// hours maps each weekday to its row index in workingTimes, so later shifts on the
				// same day are appended to that row instead of adding a new one. The indices stay
				// valid because sorting happens only after the loop.
				if(hours.containsKey(weekDay))
				{
					WorkingTime wt = workingTimes.get(hours.get(weekDay));
					// Cutting the last three characters drops the seconds, so "18:00:00" shows as
					// "18:00".
					wt.workingString += " - " + openingHourString.substring(0, openingHourString.length() - 3) + " às " + closingHourString.substring(0, closingHourString.length() - 3);
				}
				else
				{
					String workingString = openingHourString.substring(0, openingHourString.length() - 3) + " às " + closingHourString.substring(0, closingHourString.length() - 3);
					WorkingTime workingTime = new WorkingTime();
					// weekDay must be between 1 and 7, since it indexes Utils.DAYS_OF_WEEK
					// directly.
					workingTime.dayString = daysOfWeek[weekDay - 1];
					workingTime.workingString = workingString;
					workingTime.weekDay = weekDay;

					hours.put(weekDay, workingTimes.size());
					workingTimes.add(workingTime);
				}
			}
		}

		// Orders the rows by weekDay ascending, through WorkingTime.compareTo.
		Collections.sort(workingTimes);

		if(openSoon == null) openSoon = "Não abre hoje";
	}

	/**
	 * Adds the special percentage to the base one only when the special one is positive.
	 */
	public double totalCashback()
	{
		if(cashbackSpecial > 0)
			return cashbackSpecial + cashbackRobin;
		else
			return cashbackRobin;
	}

	/**
	 * Joins the info text and the cart-limit line with a newline, and returns null rather than an
	 * empty string when neither is present.
	 */
	public String getInfoText()
	{
		StringBuilder sb = new StringBuilder();

		if(info != null && info.length() > 0)
			sb.append(info);

		if (cartLimit != null)
		{
			if (sb.length() > 0)
				sb.append("\n");

			sb.append(String.format("Máximo de %d ítens por pedido", cartLimit));
		}

		String rel = sb.toString();

		return rel.length() == 0 ? null : rel;
	}

	/**
	 * Keeps the stored JSON in step with the field; a JSONException from put is printed and
	 * otherwise ignored.
	 */
	public void setAdvertisement(int value)
	{
		this.advertisement = value;
		if(json != null)
		{
			try
			{
				json.put("advertisement", value);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * One display row per weekday, holding the day name and all of that day's shifts joined into
	 * one string.
	 */
	public class WorkingTime implements Comparable<WorkingTime>
	{
		public String	dayString;
		public String	workingString;
		public int		weekDay;

		@Override
		public int compareTo(WorkingTime o)
		{
			if(o.weekDay < weekDay)
				return 1;
			if(o.weekDay > weekDay)
				return -1;

			return 0;
		}
	}
}
