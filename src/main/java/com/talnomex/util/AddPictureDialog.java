/*
 * Shows a full-width dialog with a camera button and a gallery button, whose click handling the
 * caller supplies through two setters.
 */
package com.talnomex.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.talnomex.webrtc2014.R;

public class AddPictureDialog extends Dialog {

	Context context;
	Button camera;
	Button gallery;
	
	public AddPictureDialog(Context c) {
		super(c, R.style.CustomDialogTheme);
		context = c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_picture_dialog_layout);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		 // The buttons are looked up only here, so both setters work only after the dialog has
		 // been created, typically by show(); before that both fields are still null.
		 camera = (Button) findViewById(R.id.add_picture_dialog_camera_btn);
		 gallery = (Button) findViewById(R.id.add_picture_dialog_gallery_btn);
	}
	
	public void setCameraOnClickListener(View.OnClickListener listener){
		camera.setOnClickListener(listener);
	}
	
	public void setGalleryOnClickListener(View.OnClickListener listener){
		gallery.setOnClickListener(listener);
	}
}
