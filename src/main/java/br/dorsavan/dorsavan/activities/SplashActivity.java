/*
 * Picks the first screen on launch: WelcomeActivity on the first entry, otherwise MainActivity
 * flagged to show the splash. Either way, every extra of the launching intent is forwarded. For a
 * link launch, onCreate reduces web links to a target and a value, checkDeepLink turns them into
 * extras on the outgoing intent, and readQuery reports query pairs to analytics. The activity then
 * starts the chosen screen and finishes itself.
 */
package br.dorsavan.dorsavan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.PreferenceData;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceData.setFilter(null);
        Intent intent;
        if (PreferenceData.firstEnter()) {
            intent = new Intent(this, WelcomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("show_splash", 1);
        }
        // Extras from the launching intent are copied before the deep-link extras are added, so a
        // link's extra replaces any with the same name.
        intent.putExtras(getIntent());
        if (getIntent().getData() != null) {
            Uri linkData = getIntent().getData();
            String host = linkData.getHost();
            String path = linkData.getPath();

            // Web links carry the target as the first path segment and its value after it
            if (host.contains("app.example")) {
                // A web path '/deeplink/listing/123' becomes '/listing/123' and splits into '',
                // 'listing' and '123'; the empty first segment makes the second one the target.
                path = path.replace("deeplink/", "");
                String[] segments = path.split("/");
                host = segments.length > 0 ? segments[0] : "";
                if (host.length() == 0 && segments.length > 1) {
                    host = segments[1];
                }
                // Drops the leading slash, the target and the slash after it: target 'listing' has
                // 7 chars, so 9 chars go from '/listing/123', leaving '123'. Math.min keeps the
                // index in range when the path has no value.
                path = path.substring(Math.min(path.length(), host.length() + 2));
            }
            checkDeepLink(intent, host, path, linkData.getQuery());
        }
        startActivity(intent);
        finish();
    }


    /**
     * Matches the target exactly and adds at most one extra: listing and banner as a Long id,
     * invite and promotion as true, convite as its value with slashes removed; other targets add
     * nothing. Custom-scheme links arrive with the URI host as target and a path such as '/123'.
     */
    private void checkDeepLink(Intent newIntent, String host, String path, String query) {
        if (host.compareTo("listing") == 0) {
            // For listing and banner, the value must be all digits once slashes are removed, or
            // Long.valueOf throws NumberFormatException and the extra is not added.
            try {
                newIntent.putExtra("listing", Long.valueOf(path.replaceAll("/", "")));
            } catch (NumberFormatException e) {
                // Value is not a number; no extra is added.
            }
        } else if (host.compareTo("banner") == 0) {
            try {
                newIntent.putExtra("banner", Long.valueOf(path.replaceAll("/", "")));
            } catch (NumberFormatException e) {
                // Value is not a number; no extra is added.
            }
        } else if (host.compareTo("invite") == 0) {
            newIntent.putExtra("invite", true);
        } else if (host.compareTo("promotion") == 0) {
            newIntent.putExtra("promotion", true);
        } else if (host.compareTo("convite") == 0) {
            newIntent.putExtra("convite", path.replaceAll("/", ""));
        }
        readQuery(query);
    }

    private void readQuery(String query) {
        if (query == null) {
            return;
        }
        // Only pairs with text after '=' are tracked: 'utm_source=x&flag' tracks just utm_source,
        // and anything after a second '=' is dropped.
        String[] queryLines = query.split("&");
        for (int i = 0; i < queryLines.length; i++) {
            String[] queryParams = queryLines[i].split("=");
            if (queryParams.length > 1) {
                AnalyticsUtils.trackLink(queryParams[0], queryParams[1]);
            }
        }
    }
}
