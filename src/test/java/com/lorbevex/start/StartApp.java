package com.lorbevex.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbevex.rskdemo.MainActivity;
import com.lorbevex.rskdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The host's part of starting the app (run by start.sh): opens MainActivity on the board from
 * start.sh, ticks the options given as -Drepeat=true and -DsaveCode=true, taps Start, prints the
 * screen whenever it changes for -Dseconds (default 8), then taps Stop and leaves the screen.
 * A card photo is also written to target/photo.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final int[] VIEWS = {R.id.samtext, R.id.textResult, R.id.textIdNumber, R.id.textAddress,
            R.id.textSuccessCount, R.id.textFailCount, R.id.textTimeCost, R.id.textMaxTimeCost,
            R.id.checkRepeat, R.id.saveCode, R.id.btnStart, R.id.btnStop};

    @Test
    public void start() throws Exception {
        Board.fromStart();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.checkRepeat)).setChecked(Boolean.getBoolean("repeat"));
        ((CheckBox) activity.findViewById(R.id.saveCode)).setChecked(Boolean.getBoolean("saveCode"));
        String screen = show(activity, "");
        activity.findViewById(R.id.btnStart).performClick();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 8);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // The reader times its reads by SystemClock, which runs with the main looper here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen = show(activity, screen);
        }
        if (activity.findViewById(R.id.btnStop).isEnabled()) activity.findViewById(R.id.btnStop).performClick();
        show(activity, screen);
        controller.pause().stop().destroy();
    }

    /** Prints what each view shows when it differs from the last print. */
    private static String show(MainActivity activity, String last) throws Exception {
        StringBuilder screen = new StringBuilder();
        for (int id : VIEWS) {
            View view = activity.findViewById(id);
            if (view.getVisibility() != View.VISIBLE) continue;
            String state = view.isEnabled() ? "" : " (disabled)";
            if (view instanceof CheckBox) state += ((CheckBox) view).isChecked() ? " [x]" : " [ ]";
            screen.append(activity.getResources().getResourceEntryName(id)).append(state).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        // A card is shown exactly when its id number is: the image is then its photo, else the placeholder.
        if (activity.findViewById(R.id.textIdNumber).getVisibility() == View.VISIBLE) {
            Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
            screen.append("imageView: card photo ").append(photo.getWidth()).append('x').append(photo.getHeight()).append(", saved to target/photo.png\n");
            if (!screen.toString().equals(last)) ImageIO.write(toImage(photo), "png", new File("target/photo.png"));
        }
        if (!screen.toString().equals(last)) System.out.println("---- screen ----\n" + screen);
        return screen.toString();
    }

    private static java.awt.image.BufferedImage toImage(Bitmap bitmap) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(bitmap.getWidth(), bitmap.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) image.setRGB(x, y, bitmap.getPixel(x, y));
        }
        return image;
    }
}
