/*
 * Inflates view_menu_item into a menu row with an icon and a label, configured from XML. configure
 * reads the icon, text, background color, text color and onClick values. The onClick name is
 * invoked on the hosting Activity by reflection at click time. The View import is the carbon
 * class, so the framework View appears by its full name where a listener or parameter type needs
 * it.
 */
package br.dorsavan.dorsavan.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;

import carbon.view.View;

import java.lang.reflect.InvocationTargetException;

@SuppressWarnings("unused")
public class MenuItemView extends RelativeLayout {
	private AnimatedClickView masterLayout;
	private TextView menu;
	private ImageView icon;
	private String method;

	public MenuItemView(Context context) {
		super(context);
		configure(null);
	}

	public MenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(attrs);
	}

	public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure(attrs);
	}

	public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		configure(attrs);
	}

	private void configure(AttributeSet attrs) {
		View.inflate(getContext(), R.layout.view_menu_item, this);
		setClickable(true);
		masterLayout = (AnimatedClickView) findViewById(R.id.master_layout);
		menu = (TextView) findViewById(R.id.menu);
		icon = (ImageView) findViewById(R.id.icon);
		if (attrs != null) {
			TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MenuItemView, 0, 0);
			// A missing icon attribute passes -1, which hides the ImageView.
			if (array.hasValue(R.styleable.MenuItemView_icon)) {
				setIcon(array.getResourceId(R.styleable.MenuItemView_icon, -1));
			} else {
				setIcon(-1);
			}
			if (array.hasValue(R.styleable.MenuItemView_android_text)) {
				setMenu(array.getString(R.styleable.MenuItemView_android_text));
			}
			// The background attribute is read as a color and applied to the inner layout through
			// the int overload of setBackground.
			if (array.hasValue(R.styleable.MenuItemView_android_background)) {
				setBackground(array.getColor(R.styleable.MenuItemView_android_background,
						ContextCompat.getColor(getContext(), R.color.background)));
			}
			if (array.hasValue(R.styleable.MenuItemView_android_textColor)) {
				setTextColor(array.getColor(R.styleable.MenuItemView_android_textColor,
						ContextCompat.getColor(getContext(), R.color.textDark)));
			}
			// The method is looked up on every click: a public method of the Activity's class that
			// takes one framework View, called with this row. A context that is not an Activity
			// does nothing, and reflection failures are only printed.
			if (array.hasValue(R.styleable.MenuItemView_android_onClick)) {
				method = array.getString(R.styleable.MenuItemView_android_onClick);
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						if (getContext() instanceof Activity) {
							try {
								getContext().getClass().getMethod(method, android.view.View.class).invoke(getContext(), MenuItemView.this);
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

	/**
	 * -1 hides the icon; any other value is treated as a drawable resource id and shown.
	 */
	public void setIcon(int icon) {
		if (icon == -1) {
			this.icon.setVisibility(GONE);
		} else {
			this.icon.setImageResource(icon);
			this.icon.setVisibility(VISIBLE);
		}
	}

	public void setMenu(String menu) {
		this.menu.setText(menu);
	}

	/**
	 * An overload, not an override: it colors only the inner AnimatedClickView.
	 */
	public void setBackground(int background) {
		masterLayout.setBackgroundColor(background);
	}

	/**
	 * Tints the icon with the same color as the label.
	 */
	public void setTextColor(int color) {
		icon.setColorFilter(color);
		menu.setTextColor(color);
	}

	public String getMenu() {
		return menu.getText().toString();
	}
}
