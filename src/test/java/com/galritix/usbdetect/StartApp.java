/*
 * Builds the activity to a settled state, then reads three views by id through text, walks each
 * open dialog's view tree with printTexts and renders each root view with save. Dialogs come from
 * Robolectric's record of every dialog shown, so ones already dismissed are skipped and the
 * counter numbers only those still open. The PNGs are written into a target directory that must
 * already exist.
 */
package com.galritix.usbdetect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: Android's part, played by Robolectric. Launches MainActivity as the launcher does
 * (create, start, resume, main looper idled), prints what the screen shows and saves a PNG of the
 * window and of each showing dialog under target/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== USB Detect: main screen");
        System.out.println("charger line: " + text(activity, R.id.textViewInfo_1));
        System.out.println("USB line:     " + text(activity, R.id.textViewInfo_2));
        System.out.println("button:       " + text(activity, R.id.buttonConnectMenu));
        save(activity.getWindow().getDecorView(), "start-main.png");
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            n++;
            System.out.println("== dialog " + n);
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "start-dialog-" + n + ".png");
        }
    }

    private static String text(MainActivity activity, int id) {
        // Throws if the id is missing from the layout or names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls to the else branch and, not being a ViewGroup, prints
        // nothing; buttons are TextViews, so their labels print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, String name) throws IOException {
        // Bitmap creation rejects a zero size, so a view not yet laid out (0 by 0) still yields a
        // 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
