/*
 * Keeps the ordered list of saved projects, newest first, and pairs each entry with an internal
 * file holding its serialized Project. Both addProject overloads insert at position 0 and then
 * save under that entry's fileName, so index 0 is the entry just added. Deleting removes the file
 * before the entry.
 */
package xnj.lazydog.btcontroller.ControlViews;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.ObjectFile.ObjectFile;

public class ProjectList implements Serializable {

    private static final String TAG = "ProjectList";
    public List<ItemProject> itemProjects = new ArrayList<ItemProject>();

    public ProjectList() {
        itemProjects = new ArrayList<ItemProject>();
    }

    /**
     * Accepts only names split by underscores into exactly three parts, with V or H in the middle,
     * ending in .pro. For example, "Car_H_1.pro" gives the name Car in landscape, while
     * "My_Car_H_1.pro" has four parts and returns false.
     */
    public boolean addProject(Context context, File file) {   //load project from external file and save as internal new file , return true if success
        String fm = file.getName();
        String[] s = fm.split("_");
        if (s.length != 3 || (!fm.endsWith(".pro")) || (!s[1].equals("V") && !s[1].equals("H"))) {  //[name]_[V/H]_[...].pro
            return false;
        }
        Log.w(TAG, "addProject: OK");
        ItemProject itemProject = new ItemProject(s[0], s[1].equals("H") ? ItemProject.TYPE_LANDSCAPE_VIEW : ItemProject.TYPE_PORTRAIT_VIEW);
        itemProjects.add(0, itemProject);
        // The loaded object is cast to Project and written under the fileName of the entry just
        // inserted at 0.
        Project project = (Project) ObjectFile.loadObject(file);
        ObjectFile.saveObject(context, itemProjects.get(0).fileName, project);
        return true;
    }

    public void addProject(Context context, String projectName, int orientation) {
        ItemProject itemProject = new ItemProject(projectName, orientation);
        itemProjects.add(0, itemProject);
        Project project = new Project();
        ObjectFile.saveObject(context, itemProjects.get(0).fileName, project);
    }

    /**
     * Indices at or beyond the list size give an empty string. Otherwise the entry's time is set
     * from ObjectFile.getLongTime() before its file name is returned.
     */
    public String getFileNameToOpen(int index) {
        if (index >= itemProjects.size()) return "";
        ItemProject itemProject = itemProjects.get(index);
        itemProject.time = ObjectFile.getLongTime();
        return (itemProject.fileName);
    }

    public void deleteProject(Context context, int index) {
        if (index >= itemProjects.size()) return;
        ItemProject itemProject = itemProjects.get(index);
        // The internal file goes first and the list entry second, so a deleted entry's fileName is
        // still readable here.
        context.deleteFile(itemProject.fileName);
        itemProjects.remove(index);
    }
}
