// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction of the Google
// Places SDK: one place that matches the typed text, as a primary line (street and number, or the
// place's name) and a secondary line (district, city...). The given style marks the parts of each
// line that matched the typed words; a null style gives the plain text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final int[] primaryMatches;
    private final String secondaryText;
    private final int[] secondaryMatches;

    /**
     * The matches are start/end index pairs into their line: {start0, end0, start1, end1, ...}.
     */
    public AutocompletePrediction(String placeId, String primaryText, int[] primaryMatches,
                                  String secondaryText, int[] secondaryMatches) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.primaryMatches = primaryMatches;
        this.secondaryText = secondaryText;
        this.secondaryMatches = secondaryMatches;
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return styled(primaryText, primaryMatches, style);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        return styled(secondaryText, secondaryMatches, style);
    }

    private static SpannableString styled(String text, int[] matches, CharacterStyle style) {
        SpannableString result = new SpannableString(text);
        if (style != null) {
            for (int i = 0; i + 1 < matches.length; i += 2) {
                result.setSpan(CharacterStyle.wrap(style), matches[i], matches[i + 1],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }
}
