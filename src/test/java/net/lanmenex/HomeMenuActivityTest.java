/*
 * Covers the home menu screen against a backend server started once for the class, with no
 * per-test reset. The single test clicks every menu row and records the class of each screen
 * started. It then sets the avatar twice, through a registered camera activity and through the
 * gallery picker, counting the saveAvatar requests the server logs. Finally a newly opened home
 * menu must show the stored picture, scaled and cropped.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The home menu, opened from the main menu's bottom navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static HomeMenuActivity openHomeMenu(D23MainMenuActivity menu) throws InterruptedException {
        menu.findViewById(R.id.bottom_nav_home).performClick();
        // The bottom-navigation click only records an intent, so the home screen is built from it
        // here.
        return Robolectric.buildActivity(HomeMenuActivity.class, Host.nextStarted(menu)).setup().get();
    }

    private static ShadowActivity.IntentForResult chooseAvatarSource(HomeMenuActivity home, int source) {
        home.findViewById(R.id.avatar_img).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        // Clicking the avatar opens a list dialog whose item is chosen by position, 0 for the
        // camera and 1 for the gallery as the test uses them. The intent the screen started for a
        // result is returned so the test can answer it.
        return Shadows.shadowOf(home).getNextStartedActivityForResult();
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap compressed as PNG gives real image bytes for the app to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static long savedAvatars() {
        // Counted from the server's request log, so each saved avatar adds one, whatever the
        // picture.
        return server.requests().stream().filter(r -> r.startsWith("/app/saveAvatar/")).count();
    }

    @Test
    public void rowsOpenTheirScreensAndACameraOrGalleryPictureBecomesTheAvatar() throws Exception {
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        HomeMenuActivity home = openHomeMenu(menu);

        ListView list = home.findViewById(R.id.main_listview_menu);
        ListAdapter adapter = list.getAdapter();
        List<String> opened = new ArrayList<>();
        // Each row's card is clicked and the started class recorded. The whole list is compared in
        // order, so an added, dropped or moved row fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, list).findViewById(R.id.card_item).performClick();
            opened.add(Host.nextStarted(home).getComponent().getClassName());
        }
        assertEquals(List.of(EmailUpdateActivity.class.getName(), PwdUpdateActivity.class.getName(),
                TimeBankActivity.class.getName(), DocumentsActivity.class.getName(), PayStubsListActivity.class.getName(),
                CommitmentsActivity.class.getName(), ExpensesListActivity.class.getName()), opened);
        // The screen requests the avatar from the server when it opens.
        Host.waitFor(() -> server.served(BackendServer.APP, "getAvatar/"));

        // avatar -> camera: a camera app writes the shot to the file the app names
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter, so the package manager
        // can resolve the capture intent.
        Shadows.shadowOf(home.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(home.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ShadowActivity.IntentForResult shot = chooseAvatarSource(home, 0);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The PNG is written under the app's external Pictures directory, in the file named by the
        // output URI's last path segment, as a camera app would write it.
        Files.write(new File(home.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), png());
        // RESULT_OK arrives with no data intent, so the picture has to come from the file the app
        // named.
        Shadows.shadowOf(home).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Host.waitFor(() -> savedAvatars() == 1);

        // avatar -> gallery: the picker answers with a picture of the media store
        ShadowActivity.IntentForResult pick = chooseAvatarSource(home, 1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the PNG bytes for this media-store URI, standing in
        // for the gallery's stream.
        Shadows.shadowOf(home.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
        Shadows.shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Host.waitFor(() -> savedAvatars() == 2);
        // The store holds a non-empty avatar after the two uploads.
        assertTrue(server.store().user("alice").getAvatar().length() > 0);

        // the next home menu shows the stored avatar
        HomeMenuActivity again = openHomeMenu(menu);
        ImageView avatar = again.findViewById(R.id.avatar_img);
        // The avatar is loaded off the main thread, and the wait ends once a bitmap drawable is
        // set.
        Host.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // the gallery's 40x30 picture, scaled by the app so that its smaller side is 80 px
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // 40x30 scaled by 80/30 makes the width 40 * 80 / 30 = 106.67, cut down to 106.
        assertEquals(106, shown.getWidth());
        assertEquals(80, shown.getHeight());
        assertEquals(ImageView.ScaleType.CENTER_CROP, avatar.getScaleType());
    }
}
