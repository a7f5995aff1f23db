package applist;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the activities that the package manager resolves into launcher items, in its order.
 */
public final class AppMapper {

    private AppMapper() {
    }

    public static ArrayList<AppItem> map(List<ResolveInfo> resolved) {
        ArrayList<AppItem> items = new ArrayList<>();
        int id = 0;
        for (ResolveInfo info : resolved) {
            ActivityInfo activity = info.activityInfo;
            if (activity == null) continue;
            items.add(new AppItem(id++, activity.packageName, activity.name));
        }
        return items;
    }
}
