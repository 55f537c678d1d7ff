/*
 * Wraps the view_login layout as a raised panel with a login button and a support button. Callers
 * attach click handling through the two listener setters. The showSupportButton XML attribute can
 * set the support button's visibility at construction; without it, the layout's own visibility
 * stays.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

public class LoginView extends RelativeLayout {
	private View loginButton, supportButton;

	public LoginView(Context context) {
		super(context);
		configure(null);
	}

	public LoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure(attrs);
	}

	public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure(attrs);
	}

	public LoginView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		configure(attrs);
	}

	/**
	 * The layout must be inflated before findViewById can resolve the two buttons. The attribute
	 * is applied only when present, and the TypedArray is recycled after use.
	 */
	private void configure(AttributeSet attrs) {
		setElevation((float) Utils.dpToPx(12.0f));
		inflate(getContext(), R.layout.view_login, this);
		loginButton = findViewById(R.id.login_button);
		supportButton = findViewById(R.id.suporte_button);
		setClickable(true);
		if (attrs != null) {
			TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.LoginView, 0, 0);
			if (array.hasValue(R.styleable.LoginView_showSupportButton)) {
				showSupportButton(array.getBoolean(R.styleable.LoginView_showSupportButton, true));
			}
			array.recycle();
		}
	}

	/**
	 * Hidden uses GONE, so the support button also gives up its space in the layout.
	 */
	public void showSupportButton(boolean show) {
		if (show) {
			supportButton.setVisibility(VISIBLE);
		} else {
			supportButton.setVisibility(GONE);
		}
	}

	public void setLoginListener(OnClickListener listener) {
		loginButton.setOnClickListener(listener);
	}

	public void setSupportListener(OnClickListener listener) {
		supportButton.setOnClickListener(listener);
	}
}
