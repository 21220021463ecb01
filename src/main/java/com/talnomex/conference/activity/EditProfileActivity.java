/*
 * Loads the signed-in user's profile with a GET when the screen opens, fills the form from the
 * parsed Person, and posts the whole form back on save. Picture changes are sent separately, as
 * their own upload or delete. Each request has its own callback class: it dismisses the shared
 * progressDialog, parses the reply, and on a connection error offers a reload that repeats the
 * same request with the same url and params. The tags list is shared by the form, the adapter and
 * the click handlers, and showTags must run after every change to it. Successful saves and picture
 * changes set RESULT_OK for the caller.
 */
package com.talnomex.conference.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Customization;
import com.jalvito.util.NetworkUtils;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.StringManager;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.talnomex.conference.adapter.TagsListAdapter;
import com.talnomex.conference.model.ConnectionError;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Tag;
import com.talnomex.conference.parser.JSonParser;
import com.talnomex.util.AddPictureDialog;
import com.talnomex.webrtc2014.R;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's profile editor. "from" 1 is the settings dialog, which waits for RESULT_OK
 * to refresh the menu; "from" 2 is a social sign-in, which goes on to MainActivity after saving.
 */
public class EditProfileActivity extends BannerActivity {

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 2;

	/**
	 * The event's tags, set by JSonParser.getPerson; the tags editor offers them all.
	 */
	private static List<String> defaultTags = new ArrayList<String>();

	/**
	 * Stores the given list itself, replacing the old one; initProfileGui reads it, so it must be
	 * set before that runs.
	 */
	public static void setDefaultTags(List<String> tags) {
		defaultTags = tags;
	}

	/**
	 * Created in loadProfile and reused by saves, picture changes and reloads, so those only work
	 * after onCreate has run.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Defaults to 1 when the intent has no "from" extra; only 2 changes what a successful save
	 * does.
	 */
	private int from;
	/**
	 * Null until the profile GET returns a valid reply.
	 */
	private Person person;
	/**
	 * Shown while the avatar downloads and after a picture is deleted.
	 */
	private Bitmap placeholder;

	EditText firstName;
	EditText lastName;
	EditText position;
	EditText company;
	EditText description;
	EditText email;
	EditText phone;
	EditText age;
	CheckBox emailPublic;
	CheckBox phonePublic;
	CheckBox chatPublic;
	ImageView avatar;
	LinearLayout tagsLayout;
	EditText newTag;

	/**
	 * Each entry pairs a tag with its checked state; entries are replaced, not changed in place.
	 */
	List<Tag> tags = new ArrayList<Tag>();
	TagsListAdapter tagsAdapter;

	public EditProfileActivity() {
		super(R.layout.edit_profile, "Edit profile view");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.edit_profile);

		// Any value other than 2 behaves like 1.
		from = getIntent().getIntExtra("from", 1);
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.user_picture_placeholder);

		initGui();
		// Runs after initGui because the reply handler fills the views found there.
		loadProfile();
	}

	private void initGui() {
		firstName = (EditText) findViewById(R.id.edit_profile_first_name);
		lastName = (EditText) findViewById(R.id.edit_profile_last_name);
		position = (EditText) findViewById(R.id.edit_profile_position);
		company = (EditText) findViewById(R.id.edit_profile_company);
		description = (EditText) findViewById(R.id.edit_profile_description);
		email = (EditText) findViewById(R.id.edit_profile_email);
		phone = (EditText) findViewById(R.id.edit_profile_phone);
		age = (EditText) findViewById(R.id.edit_profile_age);
		emailPublic = (CheckBox) findViewById(R.id.edit_profile_email_public);
		phonePublic = (CheckBox) findViewById(R.id.edit_profile_phone_public);
		chatPublic = (CheckBox) findViewById(R.id.edit_profile_chat_public);
		avatar = (ImageView) findViewById(R.id.edit_profile_avatar);
		tagsLayout = (LinearLayout) findViewById(R.id.edit_profile_tags);
		newTag = (EditText) findViewById(R.id.edit_profile_new_tag);

		((TextView) findViewById(R.id.edit_profile_info)).setText(StringManager.getString(this, "fill_out_your_profile"));
		((TextView) findViewById(R.id.edit_profile_tags_header)).setText(StringManager.getString(this, "skills"));
		chatPublic.setText(StringManager.getString(this, "chat_show"));

		// The adapter wraps this same list instance, so tags is only cleared and refilled, never
		// reassigned.
		tagsAdapter = new TagsListAdapter(this, tags);

		findViewById(R.id.edit_profile_picture_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AddPictureDialog dialog = new AddPictureDialog(EditProfileActivity.this);
				dialog.show();
				dialog.setCameraOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// With no output location given, the camera returns its picture as a
						// bitmap in the result's "data" extra, which onActivityResult reads.
						startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
					}
				});
				dialog.setGalleryOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, GALLERY_REQUEST);
					}
				});
			}
		});

		findViewById(R.id.edit_profile_remove_picture_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null selects the delete request in sendPicture.
				sendPicture(null);
			}
		});

		findViewById(R.id.edit_profile_add_tag_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed; empty text and case-insensitive duplicates are ignored,
				// e.g. "java" when "Java" is listed. The field is cleared either way.
				String text = newTag.getText().toString().trim();
				if (text.length() > 0 && indexOfTag(text) < 0) {
					// Tags the user adds start checked.
					tags.add(new Tag(text, true));
					showTags();
				}
				newTag.setText("");
			}
		});

		Button save = (Button) findViewById(R.id.edit_profile_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// only a loaded profile is saved, so a failed load blanks nothing
				if (person != null) {
					saveData();
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void loadProfile() {
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.getting_data_));
		String url = NetworkUtils.PROFILE_SERVICE;
		WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
	}

	private void initProfileGui() {
		firstName.setText(person.getFirstName());
		lastName.setText(person.getLastName());
		position.setText(person.getPosition());
		company.setText(person.getCompany());
		description.setText(person.getDesc());
		email.setText(person.getEmail());
		phone.setText(person.getPhone());
		// An age of 0 or less leaves the field empty, and getFormParams sends an empty field as
		// "0", so an unset age goes back unchanged.
		if (person.getAge() > 0) {
			age.setText(String.valueOf(person.getAge()));
		}
		emailPublic.setChecked(person.isEmailPublic());
		phonePublic.setChecked(person.isPhonePublic());
		chatPublic.setChecked(person.isPrivateMsgPublic());

		// the event's tags first, then the user's own ones
		tags.clear();
		// Event tags keep their order and are checked when the person's tag list contains them.
		for (String tag : defaultTags) {
			tags.add(new Tag(tag, person.getTags().contains(tag)));
		}
		// User tags not already listed are appended as checked.
		for (String tag : person.getTags()) {
			if (indexOfTag(tag) < 0) {
				tags.add(new Tag(tag, true));
			}
		}
		showTags();

		// 96 dp in pixels, e.g. 192 at a density of 2.0, which makes the url end in "192x192.jpg".
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
		String url = Customization.STATIC_USER + person.getId() + "/" + px + "x" + px + ".jpg";
		// The image timestamp is passed along with the url.
		ImageManager.getInstance().getImage(avatar, url, person.getImageTimestamp(), placeholder, true);
	}

	/**
	 * Case-insensitive search by tag text; returns -1 when the tag is absent.
	 */
	private int indexOfTag(String text) {
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).getTag().equalsIgnoreCase(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Lays the adapter's rows out in the scrolling form; a tap checks or unchecks a tag.
	 */
	private void showTags() {
		// Rebuilds every row from scratch; getView gets no view to reuse.
		tagsLayout.removeAllViews();
		for (int i = 0; i < tagsAdapter.getCount(); i++) {
			// Copied into a final local so each row's listener keeps its own position.
			final int index = i;
			View row = tagsAdapter.getView(i, null, tagsLayout);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tag tag = tags.get(index);
					// Flips the state by storing a new Tag at the same index, then redraws so the
					// row shows it.
					tags.set(index, new Tag(tag.getTag(), !tag.isChecked()));
					showTags();
				}
			});
			tagsLayout.addView(row);
		}
	}

	/**
	 * Builds the POST body from the form; the tags field is a JSON array string of the checked
	 * tags in list order, e.g. ["Java","WebRTC"].
	 */
	private Map<String, String> getFormParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("person_first_name", firstName.getText().toString());
		params.put("person_last_name", lastName.getText().toString());
		params.put("person_position", position.getText().toString());
		params.put("person_company_name", company.getText().toString());
		params.put("person_description", description.getText().toString());
		params.put("person_email", email.getText().toString());
		params.put("person_phone", phone.getText().toString());
		params.put("person_age", age.getText().length() > 0 ? age.getText().toString() : "0");
		JSONArray checked = new JSONArray();
		for (Tag tag : tags) {
			if (tag.isChecked()) {
				checked.put(tag.getTag());
			}
		}
		params.put("tags", checked.toString());
		// Visibility flags are sent as "1" or "0".
		params.put("is_email_public", emailPublic.isChecked() ? "1" : "0");
		params.put("is_phone_public", phonePublic.isChecked() ? "1" : "0");
		params.put("is_privatemsg_public", chatPublic.isChecked() ? "1" : "0");
		return params;
	}

	@SuppressWarnings("deprecation")
	private void saveData() {
		// Reuses the dialog created in loadProfile.
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		String url = NetworkUtils.PROFILE_SERVICE;
		Map<String, String> params = getFormParams();
		// The callback keeps url and params so a reload can post the same values again.
		WebServiceClient.doPost(url, params, new WebServiceCallbackSave(url, params));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap bitmap = null;
		if (requestCode == CAMERA_REQUEST) {
			bitmap = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == GALLERY_REQUEST) {
			try {
				// Any failure to open or decode the picked image is logged and leaves bitmap null,
				// so nothing is shown or sent.
				InputStream is = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			// The new picture is shown at once, before the upload finishes.
			avatar.setImageBitmap(bitmap);
			sendPicture(bitmap);
		}
	}

	/**
	 * JPEG, at most size pixels on the longer side, base64 for a form field.
	 */
	private String encodePicture(Bitmap bitmap, int size) {
		// The scale is capped at 1, so pictures are only shrunk: 1280x960 with size 640 gives 0.5
		// and 640x480, while 100x80 stays as it is.
		float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		// Each side is at least 1 pixel, so a 2000x1 picture scaled to 150 keeps a height of 1
		// instead of rounding to 0.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the base64 text on one line for the form field.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Posts the picture to the avatar address, or with null deletes it there.
	 */
	@SuppressWarnings("deprecation")
	private void sendPicture(Bitmap bitmap) {
		progressDialog.show();
		progressDialog.setMessage(getString(R.string.sending_data_));
		// The same address is used for both the upload and the delete.
		String url = NetworkUtils.DELETE_AVATAR;
		if (bitmap == null) {
			WebServiceClient.doDelete(url, new WebServiceCallbackPicture(url, null));
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// A 640-pixel picture and a 150-pixel thumbnail are made from the same bitmap.
			params.put(NetworkUtils.PARAM_MEDIA_BODY, encodePicture(bitmap, 640));
			params.put(NetworkUtils.PARAM_THUMB_BODY, encodePicture(bitmap, 150));
			WebServiceClient.doPost(url, params, new WebServiceCallbackPicture(url, params));
		}
	}

	/**
	 * Dismisses the progress dialog and offers a reload; Reload shows the progress dialog again
	 * and runs the given request, and Cancel leaves the screen as it is.
	 */
	private void showConnectionError(final Runnable reload) {
		progressDialog.dismiss();
		final WarningDialog dialog = new WarningDialog(EditProfileActivity.this, "Error", true, true);
		dialog.show();
		dialog.setTitle(getString(R.string.error));
		dialog.setInfoText(getString(R.string.internet_connection_error));
		dialog.setOkButtonText(getString(R.string.reload));
		dialog.setCancelButtonText(getString(R.string.cancel));
		dialog.setOkButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog.show();
				reload.run();
			}
		});
	}

	private void showServerError(byte[] response) {
		// The message shown comes from the error parsed out of the reply body.
		ConnectionError error = new JSonParser().getError(response);
		WarningDialog wDialog = new WarningDialog(EditProfileActivity.this, error.getMessage(), true, false,
				getString(R.string.ok), null);
		wDialog.show();
	}

	private class WebServiceCallbackProfile implements WebServiceClient.IWebserviceCallback {

		String url;

		public WebServiceCallbackProfile(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// Person must be set before initProfileGui, which reads it.
				person = parser.getPerson(response);
				initProfileGui();
			} else {
				showServerError(response);
			}
		}

		@Override
		public void onError(Exception exception) {
			showConnectionError(new Runnable() {
				@Override
				public void run() {
					// A reload makes a fresh callback for the same url.
					WebServiceClient.doGet(url, new WebServiceCallbackProfile(url));
				}
			});
		}
	}

	private class WebServiceCallbackSave implements WebServiceClient.IWebserviceCallback {

		String url;
		Map<String, String> params;

		public WebServiceCallbackSave(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				Person result = parser.getPerson(response);
				// Stores the saved name, and the company with " / position" added only when a
				// position is set; e.g. company "X" with position "Lead" gives "X / Lead", and
				// with no position just "X".
				PreferencesUtil.putString("USER_NAME", result.getFirstName() + " "
						+ result.getLastName());
				PreferencesUtil.putString("USER_COMPANY", Html.fromHtml(result.getCompany())
						+ (TextUtils.isEmpty(result.getPosition()) ? "" : " / " + Html.fromHtml(result.getPosition())));
				// Set before finish so the caller receives RESULT_OK.
				setResult(RESULT_OK);
				if (from == 2) {
					Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
					// Hands the "pos" extra on to MainActivity, or -1 when this intent has none.
					intent.putExtra("pos", getIntent().getIntExtra("pos", -1));
					startActivity(intent);
				}
				finish();
			} else {
				showServerError(response);
			}
		}

		@Override
		public void onError(Exception exception) {
			showConnectionError(new Runnable() {
				@Override
				public void run() {
					// Posts the params captured at the first attempt, so edits made after the
					// failure are not included.
					WebServiceClient.doPost(url, params, new WebServiceCallbackSave(url, params));
				}
			});
		}
	}

	private class WebServiceCallbackPicture implements WebServiceClient.IWebserviceCallback {

		String url;
		Map<String, String> params;

		public WebServiceCallbackPicture(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			progressDialog.dismiss();
			JSonParser parser = new JSonParser();
			if (parser.isValid(response)) {
				// Null params mean the picture was deleted, so the placeholder replaces it; an
				// upload already shows its new picture.
				if (params == null) {
					avatar.setImageBitmap(placeholder);
				}
				// the menu reloads the picture on RESULT_OK
				setResult(RESULT_OK);
				Toast.makeText(EditProfileActivity.this, R.string.picture_saved, Toast.LENGTH_SHORT).show();
			} else {
				showServerError(response);
			}
		}

		@Override
		public void onError(Exception exception) {
			showConnectionError(new Runnable() {
				@Override
				public void run() {
					// Repeats a delete or an upload, depending on whether params were captured.
					if (params == null) {
						WebServiceClient.doDelete(url, new WebServiceCallbackPicture(url, null));
					} else {
						WebServiceClient.doPost(url, params, new WebServiceCallbackPicture(url, params));
					}
				}
			});
		}
	}
}
