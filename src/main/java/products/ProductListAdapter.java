/*
 * Lists products in a RecyclerView and toggles a given empty-state TextView to match the list's
 * size. The nested ProductHolder finds the name and code views of an item_product row once and
 * fills them on each bind; ProductAdapter reuses the same holder.
 */
package products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import catalog.Product;

import ir.co.meldavo.pos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The goods-voucher basket: one row per product with its name and code. The empty view shows
 * while the basket has no product.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductHolder> {

    private final TextView emptyView;
    /**
     * Starts empty, and the empty view keeps its layout visibility until setItems first runs.
     */
    private List<Product> items = new ArrayList<>();

    public ProductListAdapter(TextView emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Shows the empty view only for an empty list, for example 0 products gives VISIBLE and 3 give
     * GONE, then redraws every row; the list is kept by reference, not copied.
     */
    public void setItems(ArrayList<Product> items, Context context) {
        this.items = items;
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so it holds no link to an adapter instance and other adapters can build it.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView code;

        /**
         * Looks up both text views once per holder, so bind does not search the view tree for
         * every row it shows.
         */
        public ProductHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_product_name);
            code = itemView.findViewById(R.id.tv_product_code);
        }

        /**
         * The row layout must contain tv_product_name and tv_product_code; if either is absent,
         * findViewById returned null and this call throws.
         */
        public void bind(Product product) {
            name.setText(product.getName());
            code.setText(product.getCode());
        }
    }
}
