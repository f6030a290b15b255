/*
 * Checks how answers from the file chooser that the game page opens reach the page's callback: a
 * picked item, a cancel, a camera photo, and the single-Uri callback of the older openFileChooser
 * method. Each case starts the game and lets the chrome client start the chooser for a result. It
 * then feeds that result back through onActivityResult with the request code the chooser was
 * started with.
 */
package com.talvatec.castledefense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    /** The page's file input: the values its callback gets, after the chooser answered resultCode with data. */
    private static List<Uri[]> choose(MainActivity activity, int resultCode, Intent data) {
        // Every value the callback is given is added to this list, so the list's size shows how
        // often the app answered.
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        shadowOf(activity.gameWebView).getWebChromeClient().onShowFileChooser(activity.gameWebView, callback, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        activity.onActivityResult(chooser.requestCode, resultCode, data);
        return received;
    }

    @Test
    public void pickedImageReachesThePage() throws Exception {
        MainActivity activity = AppRun.startGame().get();
        Uri image = Uri.parse("content://media/external/images/media/7");
        List<Uri[]> received = choose(activity, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{image}, received.get(0));

        // A second chooser round does not call the first callback again, since that callback was
        // answered once already.
        choose(activity, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, received.size());

        List<Uri> oldWebViewReceived = new ArrayList<>();
        Object chrome = shadowOf(activity.gameWebView).getWebChromeClient();
        // The single-Uri openFileChooser is reached by reflection on the client's own class. Its
        // callback gets one Uri rather than an array.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) oldWebViewReceived::add);
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Arrays.asList(image), oldWebViewReceived);
    }

    @Test
    public void cancelledChooserHandsThePageNull() throws Exception {
        MainActivity activity = AppRun.startGame().get();
        // A cancelled chooser still calls the callback once, with null, rather than leaving it
        // unanswered.
        List<Uri[]> received = choose(activity, Activity.RESULT_CANCELED, null);
        assertEquals(1, received.size());
        assertEquals(null, received.get(0));
    }

    @Test
    public void cameraPhotoReachesThePageWhenTheResultHasNoImage() throws Exception {
        MainActivity activity = AppRun.startGame().get();
        // A camera app is registered for ACTION_IMAGE_CAPTURE so the chooser can offer a photo.
        // The Pictures folder is created beforehand, since the photo's file is expected in it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();

        // With RESULT_OK and no data, the page gets the file that was prepared for the camera: an
        // existing file in Pictures.
        List<Uri[]> received = choose(activity, Activity.RESULT_OK, null);
        File photo = new File(received.get(0)[0].getPath());
        assertEquals(pictures, photo.getParentFile());
        assertTrue(photo.isFile());
    }
}
