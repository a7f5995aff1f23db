/*
 * Shows a pickable list of products in a RecyclerView, reusing the ProductHolder row of
 * ProductListAdapter, so both lists share the item_product layout and its binding. setItems swaps
 * in the whole list, and each bound row gets a click listener that ends the hosting activity with
 * its product as the result.
 */
package productadapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import catalog.Product;

import ir.co.meldavo.pos.R;

import java.util.ArrayList;
import java.util.List;

import products.ProductListAdapter.ProductHolder;

/**
 * The product list to pick from. Tapping a row hands that product back to the screen that opened
 * the list, under the "data" extra, and closes the list.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {

    private final Activity activity;
    /**
     * Starts empty so getItemCount returns 0 before setItems is first called.
     */
    private List<Product> items = new ArrayList<>();

    public ProductAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list object itself, then redraws every row; a later change to that list
     * shows only after another notify.
     */
    public void setItems(ArrayList<Product> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        Product product = items.get(position);
        holder.bind(product);
        // The listener is set again on each bind, so a recycled holder always returns the product
        // at its current position.
        holder.itemView.setOnClickListener(view -> {
            // The result must be set before finish so the opening screen receives it.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data", product));
            activity.finish();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
