/*
 * Decodes a drawable resource and rescales it to a target box in one of four modes: exact size,
 * width-driven, height-driven, or fit-inside keeping the aspect ratio. The int and float overloads
 * share this logic; the float one truncates its sizes first. saveBitmap writes a bitmap as a PNG
 * into a folder under the external storage root.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDBitmap {
    private final static String TAG = "IDBitmap";
    public final static int BMP_MODE_STRICT = 0, BMP_MODE_WIDTH_ONLY = 1, BMP_MODE_HEIGHT_ONLY = 2, BMP_MODE_WRAP = 3;


    /**
     * Every derived side uses integer math and is truncated. For a 100x50 source, WIDTH_ONLY with
     * wp=40 gives 40x20.
     */
    public static Bitmap getBitmapScaled(Resources res, int id, int wp, int hp, int mode) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        switch (mode) {
            case BMP_MODE_STRICT:
                bitmap = Bitmap.createScaledBitmap(bitmap, wp, hp, true);
                break;

            case BMP_MODE_WIDTH_ONLY:
                bitmap = Bitmap.createScaledBitmap(bitmap, wp, h * wp / w, true);
                break;

            case BMP_MODE_HEIGHT_ONLY:
                bitmap = Bitmap.createScaledBitmap(bitmap, w * hp / h, hp, true);
                break;

            case BMP_MODE_WRAP:
            default:
                // Picks the limiting side by comparing cross-multiplied aspect ratios, which
                // avoids dividing. For a 100x50 source in a 40x40 box: 40*50=2000 < 40*100=4000,
                // so width limits and the result is 40x20.
                if ((wp * h) < (hp * w))
                    bitmap = Bitmap.createScaledBitmap(bitmap, wp, wp * h / w, true);
                else
                    bitmap = Bitmap.createScaledBitmap(bitmap, hp * w / h, hp, true);

        }
        return bitmap;
    }

    /**
     * Truncates both sizes to int before scaling; for example 41.9 becomes 41. createScaledBitmap
     * throws on a side of 0 or less, so every computed side must come out to at least 1.
     */
    public static Bitmap getBitmapScaled(Resources res, int id, float wp, float hp, int mode) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int wpi = (int) wp, hpi = (int) hp;

        switch (mode) {
            case BMP_MODE_STRICT:
                bitmap = Bitmap.createScaledBitmap(bitmap, wpi, hpi, true);
                break;

            case BMP_MODE_WIDTH_ONLY:
                bitmap = Bitmap.createScaledBitmap(bitmap, wpi, h * wpi / w, true);
                break;

            case BMP_MODE_HEIGHT_ONLY:
                bitmap = Bitmap.createScaledBitmap(bitmap, w * hpi / h, hpi, true);
                break;

            case BMP_MODE_WRAP:
            default:
                if ((wpi * h) < (hpi * w))
                    bitmap = Bitmap.createScaledBitmap(bitmap, wpi, wpi * h / w, true);
                else
                    bitmap = Bitmap.createScaledBitmap(bitmap, hpi * w / h, hpi, true);

        }
        return bitmap;
    }

    /**
     * Returns false if storage is not mounted, the root is missing, the folder cannot be made, or
     * the file cannot be created. mkdir creates only the last folder level, so dir_name must not
     * need missing parent folders. An existing file is overwritten.
     */
    public static boolean saveBitmap(Bitmap bitmap, String dir_name, String file_name) {
        File sd_dir = Environment.getExternalStorageDirectory();
        String path = sd_dir.getAbsolutePath();
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        if (!sd_dir.exists()) {
            return false;
        }
        File dir = new File(path + "/" + dir_name + "/");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return false;
            }
        }
        File file = new File(path + "/" + dir_name + "/" + file_name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The quality value 100 has no effect, since PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
            out.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
