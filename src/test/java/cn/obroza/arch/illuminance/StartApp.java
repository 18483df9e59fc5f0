/*
 * The app's start under its host here, Robolectric: creates and resumes the real MainActivity with
 * the packaged resources, prints the texts on screen and saves the window as
 * target/screenshots/main.png, then opens 关于 and saves target/screenshots/about.png.
 * Run: mvn -q test -Dtest=StartApp
 */
package cn.obroza.arch.illuminance;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes draw produce real pixels, and the fixed size and density qualifiers
 * keep the screenshots the same across runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup resumes the activity; idling then runs posted work so that layout is done before
        // printing and drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        print(window);
        save(window, "main.png");
        // Clicks each touchable TextView reading 关于, then idles so the dialog can open.
        for (View view : window.getTouchables()) {
            if (view instanceof TextView && "关于".contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("-- 关于 --");
        print(about.getWindow().getDecorView());
        save(about.getWindow().getDecorView(), "about.png");
    }

    /**
     * Depth-first; hidden subtrees are skipped, and only non-empty texts are printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
        }
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name);
        // The directory is relative to the working directory and is created if absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
