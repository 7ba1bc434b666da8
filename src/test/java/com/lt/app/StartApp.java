/*
 * Prints what the launched app shows, namely page URL and headers, bar title, visible nav buttons
 * and tab titles, then saves a picture of the whole window.
 */
package com.lt.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io2019.dcloud1208.zkq8000.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.time.Duration;

/** The start (mvn -B test -Dtest=StartApp): launches the app against the gate stand-in and shows what a user sees. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends GateTest {
    @Test
    public void start() throws Exception {
        WebActivity activity = launch(null);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab);
        // Both appear only after asynchronous work: the left button once it is shown, the second
        // tab's icon once its image has loaded.
        waitFor(() -> activity.findViewById(R.id.nav_leftbtn).getVisibility() == View.VISIBLE
                && ((ImageView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0)).getDrawable() != null);
        ShadowWebView web = shadowOf(webView(activity));
        System.out.println("Page loaded: " + web.getLastLoadedUrl() + " with headers " + web.getLastAdditionalHttpHeaders());
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.navigationBar);
        // The bar's last child holds the title text.
        System.out.println("Title: " + ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.nav_back, R.id.nav_qr, R.id.nav_logo, R.id.nav_home, R.id.nav_leftbtn,
                R.id.nav_share, R.id.nav_more, R.id.nav_rightbtn}) {
            View button = activity.findViewById(id);
            // Resource entry names list each visible button by its id name.
            if (button.getVisibility() == View.VISIBLE) shown.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println("Nav buttons shown:" + shown);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab's second child is its title.
            System.out.println("Tab: " + ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText());
        }
        // A second of looper time lets pending posted work finish before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, sized to the laid-out window.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/start.png");
    }
}
