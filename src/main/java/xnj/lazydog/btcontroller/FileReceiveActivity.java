/*
 * Turns the intent's data URI into a local File and offers it to the saved "project_list" object,
 * using a new ProjectList when none is saved. The list is saved and FILE_UPDATE_BUTTON broadcast
 * only when addProject accepts the file; the activity finishes in every case.
 */
package xnj.lazydog.btcontroller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xnj.lazydog.btcontroller.ControlViews.ProjectList;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

/**
 * Imports a shared project file (name_V|H_….pro) into the project list, then tells MainActivity
 * with the FILE_UPDATE_BUTTON broadcast.
 */
public class FileReceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A missing URI or a failed copy leaves file null, and the activity finishes without a
        // message.
        File file = uri == null ? null : getFile(uri);
        if (file != null) {
            ProjectList projectList = (ProjectList) ObjectFile.loadObject(this, "project_list");
            if (projectList == null)
                projectList = new ProjectList();
            // When addProject returns false, the list is not saved and no broadcast is sent.
            if (projectList.addProject(this, file)) {
                ObjectFile.saveObject(this, "project_list", projectList);
                sendBroadcast(new Intent("FILE_UPDATE_BUTTON"));
                Toast.makeText(this, "已导入工程", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "不是工程文件: 文件名应为 名称_V或H_….pro", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    /**
     * A file URI is used as it is; a content URI is copied first into the cache folder under its
     * own name.
     */
    File getFile(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());
        // The copy is named by the URI's last path segment; an existing cache file of that name is
        // overwritten.
        File file = new File(getCacheDir(), uri.getLastPathSegment());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            // Stops when read returns -1 at end of stream, or if it ever returns 0.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, including one while opening the stream, returns null;
            // bytes already written stay in the cache file.
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
