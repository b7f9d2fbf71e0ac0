/*
 * Starts MainActivity once and draws its decor view into a bitmap. When the latest dialog is
 * showing, prints the dialog's title and body and paints the dialog over the dimmed screen.
 * Otherwise prints the URL the WebView last loaded. The picture is saved as a PNG.
 */
package com.quanotra.MobileCampus.cufenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app with Robolectric as its Android host: mvn -q test -Dtest=LaunchApp.
 * Prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main thread, so the consent dialog or the page load has happened
        // before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // With the xhdpi qualifier (density 2), the 360 by 640 dp screen gives a 720 by 1280
        // bitmap, and native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println(((TextView) dialog.findViewById(R.id.tv_title)).getText());
            System.out.println(((TextView) dialog.findViewById(R.id.tv_1)).getText());
            View window = dialog.getWindow().getDecorView();
            // Black with alpha 0x80, which is 128 of 255, half-dims the screen behind the dialog.
            canvas.drawColor(0x80000000);
            // Centres the dialog: a 600-pixel-wide window on the 720-pixel screen starts 60 pixels
            // in.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        } else {
            System.out.println("Loaded " + shadowOf((android.webkit.WebView) activity.findViewById(100)).getLastLoadedUrl());
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
