/*
 * Shows a themed dialog with a title, a message and up to three buttons, set up first through
 * constructor flags and labels and then through setters. The constructors only store values.
 * onCreate, run by the first show(), inflates the layout, applies visibility and texts, and gives
 * OK and Cancel a default listener that dismisses the dialog. The setters touch the views
 * directly, so they work only after show() has created them, which is why the static login helpers
 * call show() before setting the title, text and OK action.
 */
package com.jalvito.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnomex.conference.activity.WelcomeActivity;
import com.talnomex.webrtc2014.R;

public class WarningDialog extends Dialog {
	/**
	 * These flags are read only in onCreate, so changing them later has no effect; the
	 * set...Visibility methods act on the views instead.
	 */
	boolean okButtonVisible = true;
	boolean cancelButtonVisible = true;
	boolean settingsButtonVisible = true;
	Button okButton, cancelButton, settingsButton;
	String infoText, okButtonText, cancelButtonText;
	TextView titleTextView, infoTextView;
	Context con;

	/**
	 * Labels default to the cancel and reload strings, and the settings button stays hidden.
	 */
	public WarningDialog(Context context, String text, boolean okButtonIsVisible, boolean cancelButtonIsVisible) {
		super(context, R.style.CustomDialogTheme);
		this.con = context;
		this.okButtonVisible = okButtonIsVisible;
		this.cancelButtonVisible = cancelButtonIsVisible;
		this.settingsButtonVisible = false;
		this.infoText = text;
		this.cancelButtonText = context.getResources().getString(R.string.cancel);
		this.okButtonText = context.getResources().getString(R.string.reload);
	}

	/**
	 * A null label falls back to the same default as the four-argument constructor, so a caller
	 * can override just one of the two labels.
	 */
	public WarningDialog(Context context, String text, boolean okButtonIsVisible, boolean cancelButtonIsVisible, String okButtonText, String cancelButtonText) {
		super(context, R.style.CustomDialogTheme);
		this.con = context;
		this.okButtonVisible = okButtonIsVisible;
		this.cancelButtonVisible = cancelButtonIsVisible;
		this.settingsButtonVisible = false;
		this.infoText = text;
		if (cancelButtonText != null) {
			this.cancelButtonText = cancelButtonText;
		} else {
			this.cancelButtonText = context.getResources().getString(R.string.cancel);
		}
		if (okButtonText != null) {
			this.okButtonText = okButtonText;
		} else {
			this.okButtonText = context.getResources().getString(R.string.reload);
		}

	}

	/**
	 * Sets no labels; button texts must come from setOkButtonText and setCancelButtonText after
	 * show().
	 */
	public WarningDialog(Context context, String text, boolean okButtonIsVisible, boolean cancelButtonIsVisible, boolean settingsButtonIsVisible) {
		super(context, R.style.CustomDialogTheme);
		this.okButtonVisible = okButtonIsVisible;
		this.cancelButtonVisible = cancelButtonIsVisible;
		this.settingsButtonVisible = settingsButtonIsVisible;
		this.infoText = text;
	}

	public static void initLoginDialog(final Context con) {
		final WarningDialog dialog = new WarningDialog(con, "LOGIN", true, true);
		dialog.show();
		dialog.setTitle(con.getString(R.string.login_dialog_title));
		dialog.setInfoText(con.getString(R.string.login_dialog_body));
		dialog.setOkButtonText(con.getString(R.string.login_dialog));
		dialog.setCancelButtonText(con.getString(R.string.cancel));
		// Replaces the default dismiss listener on OK, while Cancel keeps it. con must be an
		// Activity because the click handler casts it, and that activity is finished after
		// WelcomeActivity is started.
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) con).startActivity(new Intent(con, WelcomeActivity.class));
				((Activity) con).finish();
				dialog.dismiss();
			}
		});
	}
	/**
	 * Works like the one-argument version, except that WelcomeActivity is started with
	 * menuPosToSelect under the extra key "pos".
	 */
	public static void initLoginDialog(final Context con, final int menuPosToSelect) {
		final WarningDialog dialog = new WarningDialog(con, "LOGIN", true, true);
		dialog.show();
		dialog.setTitle(con.getString(R.string.login_dialog_title));
		dialog.setInfoText(con.getString(R.string.login_dialog_body));
		dialog.setOkButtonText(con.getString(R.string.login_dialog));
		dialog.setCancelButtonText(con.getString(R.string.cancel));
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(con, WelcomeActivity.class);
				i.putExtra("pos", menuPosToSelect);
				((Activity) con).startActivity(i);
				((Activity) con).finish();
				dialog.dismiss();
			}
		});
	}

	@Override
	public void show() {		
		// Because any exception here is swallowed, onCreate may not have run and the views can
		// still be null, in which case the setters would throw NullPointerException.
		try{
			super.show();
		}catch(Exception e){
			// failures to show the dialog are ignored
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_dialog_layout);
		titleTextView = (TextView) findViewById(R.id.warning_dialog_title);
		infoTextView = (TextView) findViewById(R.id.warning_dialog_text);
		okButton = (Button) findViewById(R.id.warning_dialog_ok_btn);
		cancelButton = (Button) findViewById(R.id.warning_dialog_cancel_btn);
		settingsButton = (Button) findViewById(R.id.warning_dialog_settings_btn);

		if (okButtonVisible == true) {
			okButton.setVisibility(View.VISIBLE);
		} else {
			okButton.setVisibility(View.GONE);
		}

		if (cancelButtonVisible == true) {
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		if (settingsButtonVisible == true) {
			settingsButton.setVisibility(View.VISIBLE);
		} else {
			settingsButton.setVisibility(View.GONE);
		}

		infoTextView.setText(infoText);
		cancelButton.setText(cancelButtonText);
		okButton.setText(okButtonText);

		// Both default listeners only dismiss. A set...OnClickListener call replaces them
		// entirely, so a custom OK listener must dismiss the dialog itself, as the login helpers
		// do.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WarningDialog.this.dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WarningDialog.this.dismiss();
			}
		});

	}

	public void setInfoText(String text) {
		infoTextView.setText(text);
	}

	public void setTitle(String text) {
		titleTextView.setText(text);
	}

	public void setOkButtonText(String text) {
		okButton.setText(text);
	}

	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}

	public void setSettingsButtonText(String text) {
		settingsButton.setText(text);
	}

	// true hides the button, false shows it
	public void setOkButtonVisibility(boolean b) {
		if (b == true) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.VISIBLE);
		}
	}

	// true hides the button, false shows it
	public void setCancelButtonVisibility(boolean b) {
		if (b == true) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	// true hides the button, false shows it
	public void setSettingsButtonVisibility(boolean b) {
		if (b == true) {
			settingsButton.setVisibility(View.GONE);
		} else {
			settingsButton.setVisibility(View.VISIBLE);
		}
	}

	public void setOkButtonOnClickListener(View.OnClickListener ocl) {
		okButton.setOnClickListener(ocl);
	}

	public void setCancelButtonOnClickListener(View.OnClickListener ocl) {
		cancelButton.setOnClickListener(ocl);
	}

	public void setSettingsButtonOnClickListener(View.OnClickListener ocl) {
		settingsButton.setOnClickListener(ocl);
	}

}
