/*
 * Starts the app under Robolectric, draws the first screen's decor view into a bitmap and writes
 * it as a PNG at target/first-screen.png, relative to the working directory.
 */
package xnj.lazydog.btcontroller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric and saves its first screen as target/first-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner().start();
        View root = app.activity().getWindow().getDecorView();
        // Native graphics mode makes the draw produce real pixels; the bitmap is sized to the
        // laid-out decor view, so it holds the whole first screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/first-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen saved: " + file);
        app.stop();
    }
}
