/*
 * Runs the app under Robolectric with native graphics on a 360 by 640 dp screen, then presses the
 * log-in dialog's Skip button. Each screen is written to a PNG while its visible texts are
 * printed. show() renders the activity window into a bitmap, overlays a dialog if one is showing,
 * and saves the result. printTexts walks the view tree depth-first for the printed lines.
 */
package com.ixmetra.gtd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command of the README, not a test: starts the app as the launcher does, saves the
 * screen as target/screen-1-login.png (the log-in dialog), presses its Skip as a user would, saves
 * target/screen-2-main.png, and prints the texts on each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.fresh();
        MainActivity activity = AppHost.launch().get();

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        show("screen-1-login", activity, dialog);

        // Pressing Skip and settling puts the main screen in place of the dialog for the second
        // picture.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        show("screen-2-main", activity, null);
    }

    private static void show(String name, MainActivity activity, Dialog dialog) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes underneath, since a new ARGB_8888 bitmap starts transparent.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(screen);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dim layer is black at alpha 0x99, 153 of 255, about 60 percent, laid over the
            // whole screen before the dialog is drawn.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a 720-pixel-wide screen and a 600-pixel-wide dialog shift it
            // right by 60 pixels.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("-- dialog");
            printTexts(window);
        }
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
