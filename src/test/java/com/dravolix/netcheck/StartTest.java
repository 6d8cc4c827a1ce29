/*
 * Starts the real launcher activity on the loopback Wi-Fi and waits for the banner, which arrives
 * from the bench. It then renders the whole window to target/home.png, prints its text, and checks
 * the shown page and two expected phrases.
 */
package com.dravolix.netcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity on the bench's Wi-Fi; its home page as a picture and as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void homePageShowsEveryJobAndTheOfficeStatus() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        // The fake Wi-Fi goes in before setup, so the activity's creation already sees a connected
        // network.
        LoopbackWifi.connect(c.get());
        MainActivity a = c.setup().get();
        // The banner shows only after background work posts back, so the main looper is pumped for
        // up to 20 s.
        LoopbackWifi.await(() -> a.banner.getVisibility() == View.VISIBLE, 20_000);

        View root = a.getWindow().getDecorView();
        // With no real window, the decor view must be measured and laid out at exactly 1080 × 2340
        // before it can draw. NATIVE graphics mode makes the bitmap hold real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = JobsTest.text(root);
        System.out.println("── الصفحة الرئيسية (target/home.png) ──\n" + text);

        assertEquals(MainActivity.HOME, a.flipper.getDisplayedChild());
        assertTrue(text.contains("صيانة مجدولة على خط المنطقة"));
        assertTrue(text.contains("الفحص الكامل"));
    }
}
