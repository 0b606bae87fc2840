/*
 * Home screen after login: shows the user's name, an avatar stored on the server, and a card menu
 * of account features. onCreate wires the views, shows a placeholder avatar and fetches the stored
 * avatar on a background thread. onStart rebuilds the name and the menu from the user aggregation
 * each time, or logs the user out when there is none. Tapping the avatar offers camera or gallery,
 * and either result is resized, shown at once and uploaded in the background. Tapping the name
 * eight times toggles a shared private mode flag that changes how the name is shown.
 */
package net.lanmenex;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.MenuEntry;
import app.ui2.MenuItemType;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.UserApplicationContext;
import net.lanmenex.common.util.Utils;

import org.json.JSONObject;

public class HomeMenuActivity extends BaseActivity {

	private final String tag = getClass().getName();

	private ImageView avatarView;

	/**
	 * Absolute path of the temp file given to the camera; set in takeAvatarPhoto and read back in
	 * onCameraResult after the capture.
	 */
	private String photoPath;

	/* number of taps on the user name, toggles private mode */
	private AtomicInteger tapCount = new AtomicInteger(0);

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_menu);
		avatarView = findViewById(R.id.avatar_img);
		TextView nameDisplay = findViewById(R.id.name_display);
		setupPrivateModeToggle(nameDisplay);

		Button logoutButton = findViewById(R.id.logout_button);
		logoutButton.setOnClickListener((eltView) -> onBackButtonClicked(eltView));

		// The placeholder goes up first, together with the avatar click listener, so the avatar
		// area is usable while fetchAvatar runs; a fetched image later replaces it.
		showDefaultAvatar();
		loadAvatarAsync();
	}

	@Override
	public void onStart() {
		super.onStart();

		/* reset counter */
		tapCount = new AtomicInteger(0);

		// Read on every start, so returning from another screen shows the current name and menu
		// visibility.
		UserAggregation aggregation = this.getUserAggregation();
		if (aggregation == null) {
			logoutUser();
		} else {
			showUserName(aggregation);
			showMenu(aggregation);
		}
	}

	private void showAvatarSourceDialog() {
		try {
			String _cancelTitle = getString(R.string.cancel);
			String _cameraTitle = getString(R.string.camera);
			String _galleryTitle = getString(R.string.page_title_gallery);
			// onAvatarSourceChosen matches the tapped label against these same titles, so the
			// order here only sets the display order.
			final CharSequence[] options = {_cameraTitle, _galleryTitle, _cancelTitle};
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
			builder.setItems(options, (DialogInterface dialog, int item) ->
				onAvatarSourceChosen(options, _cameraTitle, _galleryTitle, _cancelTitle, dialog, item)
			);
			builder.show();
		} catch (Exception e) {
			Toast.makeText(this, "Camera Permission error", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	private void showAvatarFromBase64(String image64) {
		// With no image from the server or no view, nothing changes and the placeholder stays.
		if (avatarView != null && image64 != null) {
			Log.d(tag, "make avatar ");
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			try {
				final Bitmap bitmap = Utils.getBitmapFromBase64(image64, 2);
				// This runs on the UI thread already, since applyAvatarFromMap is posted there, so
				// runOnUiThread runs setAvatarBitmap at once.
				runOnUiThread(() -> setAvatarBitmap(bitmap));
			} catch (Exception e) {
				Log.e(tag, "on bitmap: ", e);
			}
		}
	}

	private void showMenu (UserAggregation aggregation){
		List<MenuEntry> allElements = new LinkedList<>();

		// The time bank entry is shown only when the aggregation allows it and the user is not an
		// admin; a missing user counts as not an admin.
		boolean isBankVisible = aggregation.isShowBank() && (aggregation.getUser() == null || !aggregation.getUser().isAdmin());
		// Entries are added in display order, and the boolean is the entry's visibility, which
		// ElementViewBinder uses to blank out the card and leave off its click listener.
		allElements.add(MenuEntry.create(MenuItemType.EmailElement, true).setTarget(EmailUpdateActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.PasswordElement, true).setTarget(PwdUpdateActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.TimebankSummaryElement, isBankVisible).setTarget(TimeBankActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.DocumentsElement, true).setTarget(DocumentsActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.PaystubElement, aggregation.canUsePayStubs()).setTarget(PayStubsListActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.CommitmentsElement, true).setTarget(CommitmentsActivity.class));
		allElements.add(MenuEntry.create(MenuItemType.ExpensesElement, aggregation.canAddExpenses()).setTarget(ExpensesListActivity.class));

		final ListView listView = findViewById(R.id.main_listview_menu);
		// onStart calls this on the UI thread, so populateMenuList runs right away rather than
		// being queued.
		runOnUiThread(() -> populateMenuList(aggregation, allElements, listView));
	}

	private void showUserName(UserAggregation aggregation) {
		/* set user name */
		if (null == aggregation) {
			aggregation = getUserAggregation();
		}
		String name = Utils.nameDisplay(aggregation.getFirstName(), aggregation.getLastName(), "");
		TextView nameTV = findViewById(R.id.name_display);
		// In private mode only the first name is shown, followed by a marker, instead of the full
		// display name.
		if (UserApplicationContext.VPN_PRIVATE.get()) {
			nameTV.setText(aggregation.getFirstName() + " in PRIVATE MODE !");
		} else {
			nameTV.setText(name);
		}
	}

	private void showDefaultAvatar () {
		try {
			avatarView.setImageResource(R.drawable.avatar_placeholder);
			avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			avatarView.setOnClickListener((eltView) -> onAvatarClicked(eltView));
		} catch (Exception e) {
			Log.d(tag, "on default avatar img :" + e);
		}
	}

	private void onAvatarSourceChosen (CharSequence options[], String _cameraTitle, String _galleryTitle, String _cancelTitle, DialogInterface dialog, int item) {
		// The choice is found by comparing label text, so if two titles resolved to the same
		// string the first matching branch would always be taken.
		if (options[item].equals(_cameraTitle)) {
			dialog.dismiss();
			takeAvatarPhoto();
		} else if (options[item].equals(_galleryTitle)) {
			dialog.dismiss();
			pickAvatarFromGallery(avatarView);
		} else if (options[item].equals(_cancelTitle)) {
			dialog.dismiss();
		}
	}

	private void setAvatarBitmap(Bitmap bitmap) {
		avatarView.setImageBitmap(bitmap);
	}

	private void populateMenuList(UserAggregation aggregation, List<MenuEntry> filteredElements, ListView listView) {
		Map viewBinders = new HashMap<>();
		// The binder is registered for the card_item view of card_item_layout and gets the
		// aggregation, so it can check for pending commitments on each row.
		viewBinders.put(R.id.card_item, new ElementViewBinder(this, aggregation));
		ListAdapter adapter = new FilterableSpinnerAdapter(this, filteredElements, R.layout.card_item_layout, viewBinders);
		listView.setAdapter(adapter);
	}

	private void onAvatarClicked (View v) {
		showAvatarSourceDialog();
	}

	private void onBackButtonClicked (View v) {
		onBackPressed();
	}

	private void applyAvatarFromMap(Map map) {
		// The server reply carries the base64 image under "img64", the same key uploadAvatar
		// sends.
		String image64 = (String) map.get("img64");
		showAvatarFromBase64(image64);
	}

	private void fetchAvatar() {
		try {
			Log.d(tag, "getting avatar from the server");

			AvatarLoadCallback callback = new AvatarLoadCallback(this);

			String servicePath = "getAvatar" + "/";

			// The reply comes back synchronously from this call, which is why fetchAvatar runs
			// only on the executor from loadAvatarAsync and not on the UI thread.
			final JSonResult jSonData = (JSonResult) this.exchangeWithServer(ConnectionParam.TimeoutType.READ, servicePath, callback, null).getPayLoad();
			Object res = jSonData.getData();
			// If the reply has no data, res is null and this line throws, so control goes to the
			// catch below and the placeholder stays.
			Log.d(tag, "avatar string received: " + res.toString());
			Map map = (Map) res;
			Log.d(tag, "avatar string received: " + map.toString());

			if (map.get("img64") != null) {
				// Views may only be touched on the UI thread, so the map is handed there from this
				// worker thread.
				runOnUiThread(() -> applyAvatarFromMap(map));
			}
		} catch (Exception e) {
			// A failure is logged and reported to Crashlytics but not shown to the user, so the
			// placeholder avatar remains.
			Log.e(tag, "on getting avatar", e);
			FirebaseCrashlytics cInstance = FirebaseCrashlytics.getInstance();
			cInstance.log(("exception in retrieveAvatar"));
			cInstance.recordException(e);
		}
	}

	private void uploadAvatar(Bitmap bmp) {
		try {
			String encodedImage = Utils.getBase64FromBitmap(bmp);
			Log.d(tag, "sending avatar to the server" + encodedImage);

			AvatarSaveCallback callback = new AvatarSaveCallback(this);

			String servicePath = "saveAvatar" + "/";

			JSONObject payload = new JSONObject();
			// The image is sent as a JSON body under the same "img64" key that fetchAvatar reads
			// back.
			payload.put("img64", encodedImage);

			this.exchangeWithServerRaw(ConnectionParam.TimeoutType.WRITE, servicePath, callback, payload.toString(), true);

		} catch (Exception e) {
			// A failed upload is logged and reported but not shown to the user; the new avatar
			// stays on screen only until the next fetch.
			Log.e(tag, "on posting avatar", e);

			FirebaseCrashlytics cInstance = FirebaseCrashlytics.getInstance();
			cInstance.log(("exception in saveAvatarToServer"));
			cInstance.recordException(e);
		}
	}

	private void onCameraResult(ActivityResult result) {
		// Any other result code, such as a cancelled capture, leaves the current avatar unchanged.
		if (result.getResultCode() == RESULT_OK) {
			try {
				/* the camera saved the image at photoPath, set in takeAvatarPhoto */
				Uri uri = Uri.parse(photoPath);
				Log.d(tag, " uri from path " + uri.getAuthority());
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 8 keeps one pixel in eight along each side, so a 4000x3000 photo
				// decodes as 500x375, which keeps memory low before Utils.getResizedBitmap shrinks
				// it further.
				options.inSampleSize = 8;
				Bitmap bmp = BitmapFactory.decodeFile(uri.getPath(), options);
				Bitmap resizedB = Utils.getResizedBitmap(bmp, 80);
				resizedB = Utils.imageOrientationValidator(resizedB, uri.getPath());
				// The new image is shown before the upload starts, so the user sees it even if the
				// upload fails.
				avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				avatarView.setImageBitmap(resizedB);
				avatarView.invalidate();

				uploadAvatarAsync(resizedB);

			} catch (Exception e) {
				Log.e(tag, "taken pic:", e);
			}
		}
	}

	private void loadAvatarAsync() {
		// A new single-thread executor is made for each call; shutdown lets the queued task finish
		// and then lets the thread end.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> fetchAvatar());
		executor.shutdown();
	}

	private void uploadAvatarAsync(Bitmap bmp) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> uploadAvatar(bmp));
		executor.shutdown();
	}

	private void setupPrivateModeToggle(TextView nameDisplay) {
		nameDisplay.setOnClickListener(new View.OnClickListener() {
			// The toggle fires on the tap after the counter reaches 7, so it takes eight taps from
			// zero, which is why the toast says tapLimit + 1. onStart swaps in a new counter, and
			// this listener reads the field each time, so leaving the screen starts the count
			// over.
			private int tapLimit = 7;

			@Override
			public void onClick(View v) {
				if (tapCount.get() == tapLimit) {
					// The flag lives in UserApplicationContext, not in this activity, so the new
					// state outlasts this screen.
					boolean newState = !UserApplicationContext.VPN_PRIVATE.get();
					UserApplicationContext.VPN_PRIVATE.set(newState);
					tapCount.set(0);
					/* inform user */
					if (UserApplicationContext.VPN_PRIVATE.get()) {
						Toast.makeText(
							HomeMenuActivity.this,
								"you now switched to PRIVATE mode. To switch back tap again " + (tapLimit + 1) + " times"
								, Toast.LENGTH_LONG
							)
							.show();
					}
					/* update view */
					showUserName(null);
				} else if (tapCount.get() < tapLimit) {
					tapCount.incrementAndGet();
				}
			}
		});
	}

	public void pickAvatarFromGallery(final ImageView imageView) {
		// The launcher is registered on the activity result registry directly each time this runs,
		// which can be done after the activity has started, unlike registerForActivityResult.
		ActivityResultLauncher<Intent> pickImageFromGallery = getActivityResultRegistry()
			.register("ACTIVITY_REQUEST_PICK_IMAGE_GALLERY", new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == RESULT_OK) {
						try {
							Intent data = result.getData();
							// A missing result Intent or Uri throws here and is caught below, so
							// the avatar stays unchanged.
							Uri selectedImage = data.getData();
							Bitmap selectedImageB;
							// try-with-resources closes the stream as soon as decoding ends, even
							// when decoding throws.
							try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
								selectedImageB = BitmapFactory.decodeStream(imageStream);
							}
							selectedImageB = Utils.getResizedBitmap(selectedImageB, 80);
							imageView.setImageBitmap(selectedImageB);
							imageView.invalidate();
							// As with the camera, the image is shown first and then uploaded off
							// the UI thread.
							uploadAvatarAsync(selectedImageB);
						} catch (Exception e) {
							Log.e(tag, "on selecting a pic from gallery:", e);
						}
					}
				}
			});
		pickImageFromGallery.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
	}

	public void takeAvatarPhoto() {
		ActivityResultLauncher<Intent> cameraIntentLauncher = getActivityResultRegistry()
			.register("ACTIVITY_REQUEST_IMAGE_CAPTURE", new ActivityResultContracts.StartActivityForResult(),
			(result) -> onCameraResult(result));

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A temp file is made only when a camera app can handle the Intent; its path goes to the
		// camera as EXTRA_OUTPUT and into photoPath for onCameraResult.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			try {
				// createTempFile adds a unique name part, so each capture writes a new file in the
				// app's external Pictures directory.
				File imageFile = File.createTempFile("avatar", ".png", this.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				Log.d(tag, "created file: " + imageFile.getAbsolutePath());
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getUri(imageFile, this));
				photoPath = imageFile.getAbsolutePath();
			} catch (IOException e) {
				Log.e(tag, " on creating template for avatar shot " + e);
			}
		}

		try {
			// The launch is attempted even when no camera app resolved, and the
			// ActivityNotFoundException it then throws is only logged.
			cameraIntentLauncher.launch(takePictureIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(tag, " no camera app for avatar shot " + e);
		}
	}
}
