/*
 * Lists the device's launchable apps in a four-column grid and starts the one the user taps.
 * setupRecyclerView creates the adapter with a click listener, then fills the shared apps list
 * from a MAIN/LAUNCHER intent query. That query's results are mapped to AppItems by AppMapper and
 * kept only when addApp can resolve their activity, after which the list is pushed into the
 * adapter. A tap builds the launch Intent from the item's intentUri when one is set, otherwise
 * from its package and class names.
 */
package ir.co.meldavo.pos.view.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import listener.ItemClickListener;

import model.ItemModel;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import applist.AppAdapter;
import applist.AppItem;
import applist.AppMapper;

import ui.SnackbarHelper;

import navigation.ActivityNavigator;

public class LauncherActivity extends TypeFaceActivity {

    /**
     * Assigned in setupRecyclerView before any app is loaded; addApp depends on it to resolve each
     * activity and load its label.
     */
    private PackageManager packageManager = null;
    /**
     * Holds only the apps that addApp resolved successfully; it is what the adapter receives in
     * refreshAdapter.
     */
    private ArrayList<AppItem> apps = null;
    private AppAdapter adapter;
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        toolbar = findViewById(R.id.toolbar);

        setupToolbar();
        setupRecyclerView();
    }

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_my_launcher);
        setToolbarTitle(getString(R.string.apps_list));
        setupBackButton(toolbar);
    }

    private void setupRecyclerView() {
        packageManager = getActivity().getPackageManager();
        apps = new ArrayList<>();
        recyclerView = findViewById(R.id.rv_apps);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        adapter = new AppAdapter(packageManager, new ItemClickListener() {
            @Override
            public void onItemClick(ItemModel item) {
                AppItem app = (AppItem) item;
                Intent i = new Intent();
                CharSequence appIntent = app.intentUri;
                if (appIntent != null) {
                    try {
                        // Flag 1 is Intent.URI_INTENT_SCHEME, so the stored string is read as an
                        // intent: URI. If parsing throws, the stack trace is printed and i stays
                        // the empty Intent created above.
                        i = Intent.parseUri(appIntent.toString(), 1);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a stored URI, an explicit MAIN intent is aimed straight at the
                    // item's package and class.
                    i.setAction(Intent.ACTION_MAIN);
                    i.setComponent(new ComponentName(app.packageName.toString(),
                            app.className.toString()));
                }
                Activity activity = LauncherActivity.this;
                if (i != null) {
                    activity.startActivity(i);
                } else {
                    // The error snackbar is attached to the activity's content root view.
                    SnackbarHelper.show(activity.getApplicationContext(), findViewById(android.R.id.content),
                            getString(R.string.error_occurred), null, null);
                }

            }

        });
        recyclerView.setAdapter(adapter);
        // Apps must be loaded before refreshAdapter, or the adapter would receive an empty list.
        loadLaunchableApps();
        refreshAdapter();
    }

    /**
     * Returns true and adds the app only when its component resolves; a NameNotFoundException is
     * swallowed, so that app is skipped and false is returned. The label shown comes from the
     * activity's own ActivityInfo.
     */
    private boolean addApp(AppItem app) {
        boolean result = false;

        try {
            ComponentName cn = new ComponentName(app.packageName.toString(),
                    app.className.toString());
            ActivityInfo info = packageManager.getActivityInfo(cn,
                    PackageManager.GET_META_DATA);
            app.label = info.loadLabel(packageManager);
            app.intentUri = app.intentUri;
            app.icon = null;
            apps.add(app);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }


    private void loadLaunchableApps() {
        PackageManager manager = getApplicationContext().getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Flags 0 apply no extra filtering to the MAIN/LAUNCHER query; each match is passed
        // through AppMapper before addApp checks it.
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
        for (AppItem ri : AppMapper.map(availableActivities)) {
            addApp(ri);
        }
    }


    private void refreshAdapter() {
        adapter.setItems(apps);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is delegated to ActivityNavigator with no extra data.
        ActivityNavigator.goBack(this, null);
    }
}
