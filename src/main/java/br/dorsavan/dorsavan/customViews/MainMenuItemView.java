/*
 * Inflates view_main_menu_item into a menu row with an icon, a label and an optional badge.
 * configure reads the icon, text, textColor and onClick values from XML. The onClick name is
 * resolved on the hosting Activity by reflection each time the row is clicked. The background is
 * forwarded to the inner AnimatedClickView rather than set on this view.
 */
package br.dorsavan.dorsavan.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;

import java.lang.reflect.InvocationTargetException;

public class MainMenuItemView extends RelativeLayout {
	private AnimatedClickView masterLayout;
	private TextView menu, badge;
	private ImageView icon;
	/**
	 * Name of the Activity method taken from android:onClick.
	 */
	private String method;

	public MainMenuItemView(Context context) {
		super(context);
		configure(null);
	}

	public MainMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(attrs);
	}

	public MainMenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure(attrs);
	}

	public MainMenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		configure(attrs);
	}

	private void configure(AttributeSet attrs) {
		inflate(getContext(), R.layout.view_main_menu_item, this);
		setClickable(true);
		masterLayout = (AnimatedClickView) findViewById(R.id.master_layout);
		menu = (TextView) findViewById(R.id.menu);
		badge = (TextView) findViewById(R.id.menu_badge);
		icon = (ImageView) findViewById(R.id.icon);
		if (attrs != null) {
			TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MainMenuItemView, 0, 0);
			// -1 means no icon. It is passed both when the attribute is absent and as the
			// fallback, so a missing icon hides the ImageView.
			if (array.hasValue(R.styleable.MainMenuItemView_icon)) {
				setIcon(array.getResourceId(R.styleable.MainMenuItemView_icon, -1));
			} else {
				setIcon(-1);
			}
			if (array.hasValue(R.styleable.MainMenuItemView_android_text)) {
				setMenu(array.getString(R.styleable.MainMenuItemView_android_text));
			}
			if (array.hasValue(R.styleable.MainMenuItemView_android_textColor)) {
				setTextColor(array.getColor(R.styleable.MainMenuItemView_android_textColor,
						ContextCompat.getColor(getContext(), R.color.textDark)));
			}
			// On each click the Activity's public method with the given name and a single View
			// parameter is looked up and called with this row, not with the inner view v. A
			// context that is not an Activity does nothing. Lookup or invocation failures are
			// printed and the click is dropped.
			if (array.hasValue(R.styleable.MainMenuItemView_android_onClick)) {
				method = array.getString(R.styleable.MainMenuItemView_android_onClick);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getContext() instanceof Activity) {
							try {
								getContext().getClass().getMethod(method, View.class).invoke(getContext(), MainMenuItemView.this);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			array.recycle();
		}
	}

	public void setIcon(int icon) {
		if (icon == -1) {
			this.icon.setVisibility(GONE);
		} else {
			this.icon.setImageResource(icon);
			this.icon.setVisibility(VISIBLE);
		}
	}

	/**
	 * The superclass constructors run before configure, so a call from them arrives while
	 * masterLayout is null and is dropped. This view's own background is never set.
	 */
	@Override
	public void setBackground(Drawable background) {
		if (masterLayout != null)
			masterLayout.setBackground(background);
	}

	public void setMenu(String menu) {
		this.menu.setText(menu);
	}

	/**
	 * The same color tints the icon and the label.
	 */
	public void setTextColor(int color) {
		icon.setColorFilter(color);
		menu.setTextColor(color);
	}

	public String getMenu() {
		return menu.getText().toString();
	}

	/**
	 * null hides the badge; any other string, including an empty one, shows it.
	 */
	public void setBadge(String text) {
		if (text == null) {
			badge.setVisibility(GONE);
		} else {
			badge.setText(text);
			badge.setVisibility(VISIBLE);
		}
	}
}
