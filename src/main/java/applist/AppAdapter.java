/*
 * Binds AppItems to list_app_item cells of a RecyclerView. Each cell shows its item's icon and
 * label, and a tap hands that item to the ItemClickListener. setItems swaps in a whole new list
 * and redraws every cell.
 */
package applist;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ir.co.meldavo.pos.R;
import listener.ItemClickListener;

/**
 * The launcher grid: one cell per app with its icon and label. A tap tells the listener which app.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    private final PackageManager packageManager;
    private final ItemClickListener listener;
    private ArrayList<AppItem> items = new ArrayList<>();

    public AppAdapter(PackageManager packageManager, ItemClickListener listener) {
        this.packageManager = packageManager;
        this.listener = listener;
    }

    public void setItems(ArrayList<AppItem> items) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never dereference
        // null.
        this.items = items != null ? items : new ArrayList<AppItem>();
        notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final AppItem app = items.get(position);
        // The icon is read from the package manager when the cell is first shown, then kept.
        if (app.icon == null) {
            try {
                app.icon = packageManager.getActivityIcon(
                        new ComponentName(app.packageName.toString(), app.className.toString()));
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the package manager can't resolve, such as one from a removed app,
                // shows the system's default icon. Because that icon is stored in app.icon, later
                // binds don't retry the lookup.
                app.icon = packageManager.getDefaultActivityIcon();
            }
        }
        holder.iconView.setImageDrawable(app.icon);
        holder.labelView.setText(app.label);
        // The listener is set again on each bind because a recycled cell may last have shown a
        // different app.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView labelView;

        AppViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.iv_app_icon);
            labelView = view.findViewById(R.id.tv_app_label);
        }
    }
}
