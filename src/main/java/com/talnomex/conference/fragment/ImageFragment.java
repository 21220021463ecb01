package com.talnomex.conference.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.util.TileBitmapDrawable;
import com.jalvito.view.TouchImageView;
import com.talnomex.conference.App;
import com.talnomex.webrtc2014.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one asset image in a zoomable view. setImage must be called before the fragment is added;
 * it keeps the path in the arguments too, for when the system re-creates the fragment.
 */
public class ImageFragment extends Fragment{
	
	TouchImageView imgView;
	String imgPath;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_image, container,false);
		
		imgView = (TouchImageView) v.findViewById(R.id.touchimageview);
		
		imgView.setMaxZoom(5);
		Drawable placeHolder = getResources().getDrawable(R.drawable.empty_placeholder);

		// Re-created by the system, the fragment gets its path back from the arguments.
		if (imgPath == null) {
			imgPath = getArguments().getString("image");
		}
		// The asset path is opened here. On IOException the stream is null and only a stack trace
		// is printed.
		InputStream is = openMapAsset(imgPath);
		TileBitmapDrawable.attachTileBitmapDrawable(imgView, is, placeHolder, null);
		
		Log.d("IMGFRAG", "onCreateView");
		
		return v;
	}
	
	
	private InputStream openMapAsset(String mapName) {
		InputStream is = null;
		try {
			is = App.getContext().getAssets().open(mapName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	public void setImage(String imagePath){
		imgPath = imagePath;
		Bundle args = new Bundle();
		args.putString("image", imagePath);
		setArguments(args);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Calls onRefresh on the image view each time the fragment resumes.
		imgView.onRefresh();
	}

}
