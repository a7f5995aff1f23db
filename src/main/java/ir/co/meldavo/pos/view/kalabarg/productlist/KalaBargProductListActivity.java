/*
 * Shows a vertical list of products seeded from ItemCatalog's default items and lets the user add
 * more through the barcode scanner screen. onCreate binds the layout and toolbar, cancels the
 * inherited timeout, builds the RecyclerView with its ProductAdapter and then loads the list.
 * OnConfirm launches BarcodeScannerActivity, and onActivityResult appends the returned Product to
 * the same list and hands the whole list to the adapter again.
 */
package ir.co.meldavo.pos.view.kalabarg.productlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pos.transaction.ItemCatalog;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;

import java.util.ArrayList;

import catalog.Product;

import productadapter.ProductAdapter;

public class KalaBargProductListActivity extends TimeoutActivity {


    private RecyclerView recyclerView;
    private ProductAdapter adapter;
    /**
     * Backing list shared by loadProducts and onActivityResult; each successful scan appends one
     * product, so the list grows for as long as the activity lives.
     */
    private ArrayList<Product> products;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kala_barg_product_list);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        cancelTimeout();
        setupRecyclerView();
        // Must run after setupRecyclerView, because loadProducts calls adapter.setItems and the
        // adapter is only created there.
        loadProducts();
    }

    private void loadProducts() {
        products = new ArrayList<>();
        products.addAll(ItemCatalog.getDefaultItems());
        adapter.setItems(products);
    }

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_my_launcher);
        setToolbarTitle(getString(R.string.product_list));
        setupBackButton(toolbar);
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.rv_kala_barg_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ProductAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Target of the toolbar back icon wired in setupBackButton; like the system back key, it only
     * closes this screen.
     */
    private void onBackClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                // The scanned product comes back in the "data" extra and is cast to Product; a
                // result with no extras adds nothing, yet the adapter is still refreshed below.
                products.add((Product) data.getSerializableExtra("data"));
            }
            adapter.setItems(products);
        }
    }

    public void OnConfirm(View view) {
        Bundle bundle = new Bundle();
        // The scanner learns what to collect from KEY_QABZ_GET_DATA_TYPE set to REQUEST_CODE_7002;
        // the request code passed to startActivityForResult is 0, and onActivityResult does not
        // look at requestCode.
        bundle.putInt(KEY_QABZ_GET_DATA_TYPE, REQUEST_CODE_7002);
        Intent intent = new Intent(KalaBargProductListActivity.this, BarcodeScannerActivity.class);
        intent.putExtras(bundle);
        KalaBargProductListActivity.this.startActivityForResult(intent, 0);
    }


    /**
     * Replaces the base back-button setup so the toolbar's back icon calls onBackClick.
     */
    @Override
    protected void setupBackButton(Toolbar toolbar) {
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(this::onBackClick);
    }
}
