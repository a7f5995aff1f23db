/*
 * Tests the launcher screen against a package manager faked by Robolectric. install registers
 * activities and gives only some of them a MAIN/LAUNCHER filter. The test then opens
 * LauncherActivity, waits for its RecyclerView to fill, checks which labels appear, and taps one
 * cell to see which intent the screen starts. StartSupport supplies the application, the activity
 * lifecycle, looper pumping and text gathering.
 */
package applist;

import static ir.co.meldavo.pos.StartSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import ir.co.meldavo.pos.R;
import statusstore.StatusTable;
import ir.co.meldavo.pos.view.launcher.LauncherActivity;

/**
 * The app launcher: the apps that the package manager reports as launchable, started by a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Registers one activity named pkg + ".Main", e.g. "com.example.calculator.Main", labelled
     * with label. With launchable false it gets no MAIN/LAUNCHER filter, so a launcher query
     * should skip it.
     */
    private static ComponentName install(String pkg, String label, boolean launchable) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(name);
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = name.getClassName();
        info.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(info);
        if (launchable) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(name, filter);
        }
        return name;
    }

    @Test
    public void listsTheLaunchableAppsAndStartsTheOneTapped() {
        // The status row that the first run seeds (MainActivity), read by every screen's toolbar.
        StatusTable.insert(app(), "1", "0", "0", "0", "0", "0", "0", "0", "0", "1");
        ComponentName calculator = install("com.example.calculator", "Calculator", true);
        // The negative case: it is installed but has no launcher filter, so its label must not
        // appear.
        install("com.example.service", "Hidden service", false);

        LauncherActivity screen = open(LauncherActivity.class, new Intent(app(), LauncherActivity.class));
        RecyclerView grid = screen.findViewById(R.id.rv_apps);
        // The grid may fill after setup. waitUntil pumps the main looper for up to 1000 ms until
        // at least one cell exists.
        waitUntil(1000, () -> grid.getChildCount() > 0);

        String shown = textOf(grid);
        assertTrue(shown, shown.contains("Calculator"));
        assertFalse(shown, shown.contains("Hidden service"));

        // Keeps the last child whose text holds the label; the assertion fails if no bound cell
        // shows it.
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (textOf(grid.getChildAt(i)).contains("Calculator")) cell = grid.getChildAt(i);
        }
        assertNotNull(cell);
        cell.performClick();

        // The tap must start exactly the component that install returned, with action MAIN.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(calculator, started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }
}
