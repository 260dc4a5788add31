/*
 * Stores project objects and snapshot images on device storage. saveObject serializes each object
 * twice: once to app-private internal storage and once to an app-specific external "BCProjects"
 * directory. loadObject(Context, String) prefers the internal copy and falls back to the external
 * one. The static extRootDir and extSnapDir are set only by getExtRootDir, which saveObject and
 * loadObject(Context, String) call; getDrawable, saveBitmap and deleteUselessFiles read these
 * paths, so one of those two calls must run first. deleteUselessFiles removes ".pro" files and
 * ".pro.png" snapshots that no project in the given list refers to.
 */
package xnj.lazydog.btcontroller.ObjectFile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

import xnj.lazydog.btcontroller.ControlViews.ItemProject;

public class ObjectFile {
    private static final String TAG = "ObjectFile";
    private static boolean isInternalSpace = true;
    static final String ROOT_DIR_NAME = "BCProjects";
    static final String ROOT_SNAP_DIR_NAME = "snap";
    public static String extRootDir;
    public static String extSnapDir;
    public static void cd(boolean isIn){
        isInternalSpace = isIn;
    }


    /**
     * Resolves both app-specific external directories, creates any that do not exist and caches
     * their absolute paths in the static fields.
     */
    private static void getExtRootDir(Context context){
        File root = context.getExternalFilesDir(ROOT_DIR_NAME);
        File snap = context.getExternalFilesDir(ROOT_SNAP_DIR_NAME);
        if (!root.exists())root.mkdir();
        if (!snap.exists())snap.mkdir();
        extRootDir = root.getAbsolutePath();
        extSnapDir = snap.getAbsolutePath();
    }

    /**
     * Returns null when no snapshot with this name exists in the snapshot directory.
     */
    public static Drawable getDrawable(String fileName){
        String filePath = extSnapDir + "/" + fileName;
        File f = new File(filePath);
        if (f.exists()){
            return Drawable.createFromPath(filePath);
        }
        else {
            return null;
        }
    }

    /**
     * Returns true only after the PNG has been written and flushed; the file is opened without
     * append, so any earlier image is overwritten.
     */
    public static boolean saveBitmap(Bitmap bitmap, String fileName) {
        //1.创建文件夹目录
        File dir = new File(extSnapDir);
        if (!dir.exists()){
            boolean ok = dir.mkdir();
            if (!ok)return false;
        }

        //2.创建文件
        File file = new File(dir,fileName);
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        //3.写入文件
        try (BufferedOutputStream bos
                    = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            return true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void shareProFile(Context context,File file){
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 a content URI is built through FileProvider, with an authority of the
            // package name plus ".FileProvider" that must match a provider declared in the
            // manifest; older versions use a plain file URI.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".FileProvider",file);
        }
        else {
            uri=  Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void saveObject(Context context,String fileName,Object obj) {
        getExtRootDir(context);
        Log.w(TAG,"saveObject: " + fileName);
        // openFileOutput is opened with MODE_APPEND, so without this delete the new stream would
        // follow the old one and a later read would return the old object.
        context.deleteFile(fileName);
        // Save Object To Internal Space
        try (FileOutputStream fos
                    = context.openFileOutput(fileName, Context.MODE_APPEND | Context.MODE_PRIVATE);
            ObjectOutputStream oops = new ObjectOutputStream(fos)) {
            oops.writeObject(obj);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        //Save Object To External Space
        File f = new File(extRootDir+"/"+fileName);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (f.exists()){
            try (FileOutputStream fos = new FileOutputStream(f,false);
                ObjectOutputStream oops = new ObjectOutputStream(fos)) {
                oops.writeObject(obj);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Object loadObject(Context context,String fileName){
        Object obj=null;
        getExtRootDir(context);
        // If the internal file exists but cannot be read, null is returned and the external copy
        // is not tried.
        if (isFileExist(context,fileName)) {
            try (FileInputStream fis = context.openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(fis)) {
                obj = ois.readObject();//读取对象
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            return obj;
        }
        else
        {
            // Fallback to the external copy; a missing file leaves obj as null.
            File f = new File(extRootDir+"/"+fileName);
            if (f.exists()){
                try (FileInputStream fis = new FileInputStream(f);
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                    obj = ois.readObject();//读取对象
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return obj;
    }



    /**
     * Reads the first serialized object from any file, returning null if the file is missing or
     * cannot be read or deserialized.
     */
    public static Object loadObject(File f){
        Object obj=null;
        if (f.exists()) {//File exist
            try (FileInputStream fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(fis)) {
                obj = ois.readObject();//读取对象
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return obj;
    }

    /**
     * Linear scan of the app's internal file names, with a null list treated as no files.
     */
    public static boolean isFileExist(Context context,String fileName){
        String[] files = context.fileList();
        boolean isE = false;
        if (files!=null) {
            for (String s : files) {
                if (fileName.equals(s)) {
                    isE = true;
                }
            }
        }
        return isE;
    }

    /**
     * Current time in milliseconds since the epoch.
     */
    public static long getLongTime(){
        return new Date().getTime();
    }

    public static void listAllFiles(Context context){
        String[] files = context.fileList();
        for (String f:files)
        {
            Log.w("FILE","->" + f);
        }
    }

    /**
     * Internal and external files are deleted when their name contains ".pro", is not
     * "project_list" and matches no project's fileName exactly; a null list matches nothing, so
     * every such file goes. Snapshots are matched by substring instead: with a project
     * "Car_V_1.pro", "Car_V_1.pro.png" is kept and "Old_H_2.pro.png" is deleted.
     */
    public static void deleteUselessFiles(Context context,List<ItemProject> itemProjects){
        String[] sList = context.fileList();
        for (String s:sList)
        {
            if ((!hasFile(itemProjects,s))&&(!"project_list".equals(s))&&s.contains(".pro"))
            {
                context.deleteFile(s);
            }
        }
        File f1 = new File(extRootDir+"/");
        if (f1.exists()&&f1.isDirectory()){
            sList = f1.list();
            for (String s:sList){
                if ((!hasFile(itemProjects,s))&&(!"project_list".equals(s))&&s.contains(".pro"))
                {
                    File file = new File(f1,s);
                    file.delete();
                }
            }
        }
        File f2 = new File(extSnapDir+"/");
        if (f2.exists()&&f2.isDirectory()){
            sList = f2.list();
            for (String s:sList){
                if ((!hasPng(itemProjects,s))&&s.contains(".pro.png"))
                {
                    File file = new File(f2,s);
                    file.delete();
                }
            }
        }
    }

    public static boolean hasFile(List<ItemProject> itemProjects,String fileName){
        if (itemProjects==null)return false;
        for (ItemProject t:itemProjects)
        {
            if (fileName.equals(t.fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match: a snapshot counts as used if its name contains any project's fileName.
     */
    public static boolean hasPng(List<ItemProject> itemProjects,String fileName){
        if (itemProjects==null)return false;
        for (ItemProject t:itemProjects)
        {
            if (fileName.contains(t.fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Each listed ASCII character is replaced with a substitute character; '_' becomes '-' so a
     * project name cannot add fields to the underscore-separated file names used by
     * getProjectNewFileName.
     */
    public static String filterFileName(String fn){
        String newFn = fn.replace("<","《");
        newFn = newFn.replace(">","《");
        newFn = newFn.replace("\\","！");
        newFn = newFn.replace(":","：");
        newFn = newFn.replace("*","※");
        newFn = newFn.replace("\"","”");
        newFn = newFn.replace("|","！");
        newFn = newFn.replace("/","の");
        newFn = newFn.replace("_","-");
        newFn = newFn.replace("?","？");
        return newFn;
    }

    /**
     * The old name needs at least three '_' fields, or s[2] throws ArrayIndexOutOfBoundsException;
     * e.g. "Car_V_123.pro" with the name "My:Car" and portrait type gives "My：Car_V_123.pro",
     * keeping the third field.
     */
    public static String getProjectNewFileName(String oldFileName, String proName, int type){
        String[] s = oldFileName.split("_");
        proName = filterFileName(proName);
        String front = proName+ "_" + (type == ItemProject.TYPE_PORTRAIT_VIEW ? "V" : "H")+"_";
        return front+s[2];
    }
}
