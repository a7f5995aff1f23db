package applist;

import android.graphics.drawable.Drawable;

import model.ItemModel;

/**
 * A launchable app in the launcher grid: the activity to start (package and class name, or an
 * intent URI when one is stored), its label and its icon (loaded when the row is first shown).
 */
public class AppItem extends ItemModel {

    public CharSequence label;
    public CharSequence packageName;
    public CharSequence className;
    public CharSequence intentUri;
    public Drawable icon;

    public AppItem(int id, CharSequence packageName, CharSequence className) {
        super(id, 0);
        this.packageName = packageName;
        this.className = className;
    }
}
