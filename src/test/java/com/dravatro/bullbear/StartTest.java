/*
 * The single test drives the start, while printTexts walks the opened screen's view tree depth
 * first and writePicture renders it off screen. The qualifiers fix the display at 360×640 dp at
 * xhdpi, which is 720×1280 pixels for the picture.
 */
package com.dravatro.bullbear;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatro.bullbear.page.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app comes up the way a phone starts it (BaseApp, then the manifest's launcher),
 * follows the launcher to the screen it opens, prints that screen's texts and writes its picture
 * to target/start.png. On a fresh install that screen is Login.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void freshInstallOpensLogin() throws Exception {
        // The launcher is found by querying the manifest for MAIN/LAUNCHER in the app's own
        // package rather than by naming a class; the first match is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Phone.open loads the class from the intent's component, so the intent must be made
        // explicit first.
        main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        final Activity launcher = Phone.open(main).get();
        // Uses peek rather than get so the intent stays queued for Phone.next, which consumes it.
        Phone.await("the launcher to open the next screen", new Phone.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(launcher).peekNextStartedActivity() != null;
            }
        });
        Activity screen = Phone.next(launcher);
        // Runs the work the new screen posted during setup before its texts are read.
        Phone.idle();

        System.out.println("Started " + launcher.getClass().getSimpleName() + ", which opened "
                + screen.getClass().getSimpleName() + ":");
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        writePicture(root, new File("target/start.png"));

        // Asserted last, so the texts and picture are still written when the start reaches the
        // wrong screen.
        assertEquals(LoginActivity.class, screen.getClass());
    }

    private static void printTexts(View view) {
        // Skips GONE and INVISIBLE views together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints non-empty text; an empty EditText prints its hint in brackets, and any other
            // empty TextView prints nothing.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePicture(View root, File file) throws Exception {
        // Uses the display size from the qualifiers: 720 by 1280 pixels here.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out with exact specs so it has the full display size
        // before it is drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder if it is missing; PNG is lossless, so the quality of 100 has
        // no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
