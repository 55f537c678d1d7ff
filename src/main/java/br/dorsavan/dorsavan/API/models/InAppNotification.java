/*
 * Models an in-app banner and turns it into a dialog. An instance is built either from the API's
 * JSON or from a NewsLetter. getDialog then builds a dialog whose image is sized and loaded after
 * layout, whose close button dismisses it, and whose optional action button either broadcasts an
 * in-app deep link locally or opens the URL externally. For a logged-in user, closing the dialog
 * or following an external link reports the notification as seen through
 * InAppNotificationServices.
 */
package br.dorsavan.dorsavan.API.models;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.services.InAppNotificationServices;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppNotification
{
	public long id;
	public int unique;
	public String image;
	public String path;
	public String domain;
	public String action;
	public String url;

	/**
	 * action and url are read together, and only when action exists and is not JSON null;
	 * otherwise both stay null and getDialog shows no confirm button.
	 */
	public InAppNotification(JSONObject json) throws JSONException
	{
		id = json.getLong("id");
		unique = json.getInt("unique");
		image = json.getString("image");
		path = json.getString("path");
		domain = json.getString("domain");

		if(json.has("action") && !json.isNull("action"))
		{
			action = json.getString("action");
			url = json.getString("url");
		}
	}

	/**
	 * Builds a banner from a newsletter: id is -1, unique and image stay unset, and the action
	 * button appears only when the newsletter has a URL.
	 */
	public InAppNotification(NewsLetter newsLetter)
	{
		id = -1;
		path = newsLetter.imagePath;
		domain = newsLetter.imageDomain;

		if(newsLetter.url != null)
		{
			action = "Ver";
			url = newsLetter.url;
		}
	}

	public Dialog getDialog(final Context context)
	{
		DialogBuilder dialogBuilder = new DialogBuilder(context);
		final Dialog dialog         = dialogBuilder.create();
		View content                = View.inflate(context, R.layout.dialog_order_banner, null);
		dialogBuilder.setContent(content);

		final ImageView imageView = content.findViewById(R.id.banner_image);
		// post defers sizing until the view is attached, so getWidth can return the laid-out
		// width; before layout it is 0, which triggers the fallback below.
		imageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup.LayoutParams params = imageView.getLayoutParams();

				int width  = imageView.getWidth();

				// Square banner; fall back to the screen width when the view has not been measured yet
				params.height = width == 0 ? (int) (Utils.getScreenWidth(context) - Utils.dpToPx(24)) : width;

				imageView.setLayoutParams(params);

				ImageHelper.loadImageForView(imageView, path, domain);
			}
		});

		dialogBuilder.setCancelButton("Fechar");
		dialogBuilder.setCancelButtonClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				if(PreferenceData.isUserLogedIn()) InAppNotificationServices.saw(context, InAppNotification.this, null);
			}
		});

		if(action != null)
		{
			dialogBuilder.setConfirmButton(action);
			dialogBuilder.setConfirmButtonClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(url.startsWith("dorsavan://"))
					{
						Intent intent = new Intent(context.getString(R.string.BROADCAST_IN_APP_DEEP_LINK));
						// Strips the scheme prefix and splits the rest on slashes: the first
						// segment becomes the extra's key and the second its value, or "true" when
						// there is none; for example a rest of "promo/15" sends the extra
						// promo="15".
						String[] split = url.substring("dorsavan://".length()).split("/");
						String mock = split.length > 1 ? split[1] : "true";
						intent.putExtra(split[0], mock);

						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

						dialog.dismiss();
					}
					else
					{
						// Any URL without the deep-link prefix goes to whatever activity handles
						// ACTION_VIEW for the parsed URI.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(browserIntent);
						dialog.dismiss();
						if (PreferenceData.isUserLogedIn())
							InAppNotificationServices.saw(context, InAppNotification.this, null);
					}
				}
			});
		}

		return dialog;
	}
}
