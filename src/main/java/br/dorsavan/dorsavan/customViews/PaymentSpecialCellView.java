/*
 * Fills an inflated payment-option row with a title whose first word is bold, an optional info
 * line and a selection indicator. The first show overload uses one accent color and hides
 * gradientView. The second sets gradientView's start and end colors, shows it and turns title and
 * info text white. Both format the info text the same way, appending "disponível" only when the
 * row is not selected, and both set the indicator background and move selectionDot according to
 * selected.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;

public class PaymentSpecialCellView
	extends RelativeLayout
{
	private TextView title;
	private TextView info;
	private View selection;
	private View selectionDot;
	private GradientView gradientView;

	public PaymentSpecialCellView(Context context)
	{
		super(context);
		configure();
	}

	public PaymentSpecialCellView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		configure();
	}

	public PaymentSpecialCellView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		configure();
	}

	public PaymentSpecialCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		configure();
	}

	private void configure()
	{
		// show uses all five child views without null checks, so the inflated layout must provide
		// each id.
		inflate(getContext(), R.layout.view_payment_special_cell, this);

		title = findViewById(R.id.title);
		info = findViewById(R.id.info);
		selection = findViewById(R.id.selection);
		selectionDot = findViewById(R.id.selection_dot);
		gradientView = findViewById(R.id.gradient);
	}

	public void show(String titleText, String infoText, int color, boolean selected)
	{
		gradientView.setVisibility(GONE);

		// split(" ") decides the bold range: a one-word title is bold throughout, while "Vale
		// Refeição" bolds only "Vale" (0 to 4).
		String[] words = titleText.split(" ");
		SpannableString spannable = new SpannableString(titleText);
		if (words.length == 1) {
			spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, words[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		title.setText(spannable);

		// A null infoText hides the info line; an empty one still shows it.
		if (infoText == null) {
			info.setVisibility(GONE);
		} else {
			info.setVisibility(VISIBLE);
			if (!selected) {
				// " disponível" adds 11 characters, so for a 7-character infoText the color and
				// bold spans cover 0-7 and the 0.8 size span covers 8-18, the word after the
				// space.
				spannable = new SpannableString(String.format("%s disponível", infoText));
				spannable.setSpan(new ForegroundColorSpan(color), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new RelativeSizeSpan(0.8f), infoText.length() + 1, infoText.length() + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spannable = new SpannableString(infoText);
				spannable.setSpan(new ForegroundColorSpan(color), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			info.setText(spannable);
		}

		// The dot's left margin is changed on its existing layout params: 13 when selected and 6
		// otherwise, both passed through Utils.dpToPx.
		if (selected) {
			selection.setBackgroundColor(color);
			((LayoutParams)selectionDot.getLayoutParams()).leftMargin = (int)Utils.dpToPx(13);
		} else {
			selection.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundDark));
			((LayoutParams)selectionDot.getLayoutParams()).leftMargin = (int)Utils.dpToPx(6);
		}
	}

	public void show(String titleText, String infoText, int colorStart, int colorEnd, boolean selected)
	{
		gradientView.setColorStart(colorStart);
		gradientView.setColorEnd(colorEnd);

		String[] words = titleText.split(" ");
		SpannableString spannable = new SpannableString(titleText);
		if (words.length == 1) {
			spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, words[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		title.setText(spannable);
		// Only this overload sets text color; the single-color overload colors the info text
		// through its ForegroundColorSpan and leaves the title color as it was.
		title.setTextColor(Color.WHITE);
		info.setTextColor(Color.WHITE);

		if (infoText == null) {
			info.setVisibility(GONE);
		} else {
			info.setVisibility(VISIBLE);
			if (!selected) {
				// Same formatting as the single-color overload but with no color span, so the info
				// text takes the white set above.
				spannable = new SpannableString(String.format("%s disponível", infoText));
				spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new RelativeSizeSpan(0.8f), infoText.length() + 1, infoText.length() + 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spannable = new SpannableString(infoText);
				spannable.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 0, infoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			info.setText(spannable);
		}

		gradientView.setVisibility(VISIBLE);
		if (selected) {
			// When selected, the selection background takes colorStart.
			selection.setBackgroundColor(colorStart);
			((LayoutParams)selectionDot.getLayoutParams()).leftMargin = (int)Utils.dpToPx(13);
		} else {
			selection.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundDark));
			((LayoutParams)selectionDot.getLayoutParams()).leftMargin = (int)Utils.dpToPx(6);
		}
	}
}
