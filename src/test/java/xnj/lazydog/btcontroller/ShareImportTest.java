/*
 * Checks that projects can be shared and imported. Sharing from a list row must start a chooser
 * whose stream URI, handed out by the FileProvider class, reads back the exact bytes of the
 * project file in ObjectFile.extRootDir. Importing copies that same file into an inbox under new
 * names. It then opens them with FileReceiveActivity, once as a file URI and once as a content
 * URI, while MainActivity stays running.
 */
package xnj.lazydog.btcontroller;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import xnj.lazydog.btcontroller.ControlViews.Project;
import xnj.lazydog.btcontroller.ControlViews.ProjectList;
import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a project file through the provider, and importing one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {
    /**
     * Started inside each test and stopped after it by tearDown.
     */
    AppRunner app = new AppRunner();

    @After
    public void tearDown() throws Exception {
        app.stop();
    }

    /**
     * Opens a URI the way another app's view intent would, then idles so the import and its toast
     * finish.
     */
    void open(Uri uri) {
        Robolectric.buildActivity(FileReceiveActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        AppRunner.idle();
    }

    @Test
    public void shareStartsAChooserWhoseStreamReadsTheProjectFile() throws Exception {
        app.start();
        MainActivity main = app.activity();
        main.projectList.addProject(main, "Car", 0);
        main.projectAdapter.notifyDataSetChanged();
        ListView list = main.findViewById(R.id.control_view_listview);
        // Builds row 0 straight from the adapter, so the share button is reached without layout or
        // scrolling.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.project_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("xnj.lazydog.btcontroller.FileProvider", uri.getAuthority());
        File file = new File(ObjectFile.extRootDir, main.projectList.itemProjects.get(0).fileName);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[1024];
            // Copies until read signals the end of the stream; FileProvider opens the file named
            // by the URI path read-only.
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), read.toByteArray());
    }

    @Test
    public void importAddsProjectsEvenWhileTheListIsOpen() throws Exception {
        app.start();
        MainActivity main = app.activity();
        main.projectList.addProject(main, "Car", 0);
        // Saves the list so that the stored project_list already holds Car before anything is
        // imported.
        main.saveProjectListOptions();
        File shared = new File(ObjectFile.extRootDir, main.projectList.itemProjects.get(0).fileName);
        File inbox = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inbox");
        inbox.mkdirs();
        // The file names set the expected import results: the part before the first underscore
        // becomes the project name, V gives type 0 and H gives type 1.
        File x = new File(inbox, "X_V_20260101-120000.pro");
        File y = new File(inbox, "Y_H_20260101-120001.pro");
        Files.copy(shared.toPath(), x.toPath());
        Files.copy(shared.toPath(), y.toPath());

        open(Uri.fromFile(x));
        assertEquals("已导入工程", ShadowToast.getTextOfLatestToast());
        // The test relies on pausing and resuming MainActivity to show imports made while it was
        // open.
        app.main.pause().resume();
        open(android.support.v4.content.FileProvider.getUriForFile(main, "xnj.lazydog.btcontroller.FileProvider", y));
        app.main.pause().resume();
        AppRunner.idle();
        // The newest import comes first: Y, then X, then the original Car.
        assertEquals("Y", main.projectList.itemProjects.get(0).name);
        assertEquals(1, main.projectList.itemProjects.get(0).type);
        assertEquals("X", main.projectList.itemProjects.get(1).name);
        assertEquals(0, main.projectList.itemProjects.get(1).type);
        assertEquals("Car", main.projectList.itemProjects.get(2).name);
        assertTrue(ObjectFile.loadObject(main, main.projectList.itemProjects.get(0).fileName) instanceof Project);

        // A valid project copied under a name without the naming pattern is refused with a toast,
        // and the saved list keeps its three entries.
        File bad = new File(inbox, "bad.pro");
        Files.copy(shared.toPath(), bad.toPath());
        open(Uri.fromFile(bad));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("不是工程文件"));
        assertEquals(3, ((ProjectList) ObjectFile.loadObject(main, "project_list")).itemProjects.size());
    }
}
