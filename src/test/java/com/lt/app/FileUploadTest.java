/*
 * Drives WebActivity's file chooser for a page input that accepts images: the test calls the
 * chrome client's onShowFileChooser itself, picks capture (item 0), choose (item 1) or cancel (-1)
 * on the two-item sheet, and records every value handed back to the page. Native graphics mode
 * lets the capture test encode and decode real JPEG pixels.
 */
package com.lt.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import io2019.dcloud1208.zkq8000.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUploadTest extends GateTest {
    private static final int CAPTURE = 0, CHOOSE = 1;
    /**
     * Each value given to the page, in order; null means the page got nothing.
     */
    private final List<Uri[]> delivered = new ArrayList<>();
    /**
     * Launched on the first pick and then reused, so several picks in one test share one activity
     * and one delivered list.
     */
    private WebActivity activity;

    /** A page's file input with accept="image/*": the sheet offers capture and choose; one is picked. */
    private void pick(int item) throws Exception {
        if (activity == null) activity = launch(null);
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), delivered::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        // Idling lets the main looper show the sheet before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, sheet.getListView().getCount());
        if (item < 0) {
            sheet.cancel();
        } else {
            shadowOf(sheet).clickOnItem(item);
        }
        // Runs the chosen branch: a permission request, a started intent or the cancel callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseHandsThePickedFileToThePage() throws Exception {
        // With both storage permissions granted, choose goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(CHOOSE);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals("image/*", chooser.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent result = new Intent();
        // The picked URI travels as clip data, and the page must get exactly that URI.
        result.setClipData(ClipData.newRawUri(null, picked));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{picked}, delivered.get(0));
    }

    @Test
    public void captureScalesThePhotoDownAndHandsItToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        // A camera activity answering ACTION_IMAGE_CAPTURE in the default category, so the capture
        // intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        pick(CAPTURE);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream taken = new ByteArrayOutputStream(), saved = new ByteArrayOutputStream();
        Bitmap.createBitmap(2600, 1300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, taken);
        // Reads of the photo URI yield the 2600x1300 JPEG and writes to it land in saved, so the
        // test sees what the app writes back.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(taken.toByteArray()));
        shadowOf(app.getContentResolver()).registerOutputStream(photo, saved);
        // No result data is given, so the page can only get the EXTRA_OUTPUT URI the app chose.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, delivered.get(0));
        // The photo taken 2600 wide is saved 1300 wide, halved, before the page gets the same URI.
        assertEquals(1300, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());
    }

    @Test
    public void cancelRefusalAndNoPickerGiveThePageNothing() throws Exception {
        // Cancelling the sheet hands the page null.
        pick(-1);
        pick(CHOOSE);
        // Request 7001 answered with -1, PERMISSION_DENIED, for storage; the page again gets null.
        activity.onRequestPermissionsResult(7001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertEquals(2, delivered.size());
        assertNull(delivered.get(0));
        assertNull(delivered.get(1));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an intent no activity matches fails, and the app
        // reports that with the file_choose_fail toast.
        shadowOf(app).checkActivities(true);
        pick(CHOOSE);
        assertEquals(app.getString(R.string.file_choose_fail), ShadowToast.getTextOfLatestToast());
    }
}
