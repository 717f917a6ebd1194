package com.velvitix.aura;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The start command (README), not a test: runs the app in Robolectric as Android would, with the
 * stand-in server up, MainActivity launched and AuraAccessService bound and connected, prints the
 * screen's title and texts and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuraStart {
    @Test public void start() throws Exception {
        StandInServer.start();
        AuraAccessService service = Robolectric.setupService(AuraAccessService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String destination = System.getProperty("destination", "");
        if (!destination.isEmpty()) activity.show(destination);
        // Gives network results, such as the live plans, a moment to arrive.
        for (int wait = 0; wait < 20; wait++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap picture = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screenshot.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screenshot.png");
        service.onDestroy();
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                print(((ViewGroup) view).getChildAt(index));
    }
}
