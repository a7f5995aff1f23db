/*
 * Builds a list of products for a purchase, each one picked from KalaBargProductListActivity or
 * scanned with BarcodeScannerActivity. Both screens are started for a result with request code 0,
 * so onActivityResult adds a Product read from "data" the same way for either. Any product whose
 * id is already listed is skipped. The next button refuses an empty list, asks for an amount, and
 * sends the list and that amount on through ActivityNavigator under the keys KBCartActivity reads.
 * The idle timeout is cancelled in onCreate, so this screen stays open while items are gathered.
 */
package ir.co.meldavo.pos.view.kalabarg;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AmountInputListener;
import app.dialogs.DialogFactory;
import navigation.ActivityNavigator;
import catalog.Product;
import products.ProductListAdapter;
import ui.SnackbarHelper;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.TimeoutActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import ir.co.meldavo.pos.view.kalabarg.productlist.KalaBargProductListActivity;
import ir.co.meldavo.pos.view.qabz.BarcodeScannerActivity;

import java.util.ArrayList;
import java.util.Objects;

public class ProductInfoActivity extends TimeoutActivity {

    private RecyclerView productRecycler;
    private TextView emptyView;
    private ProductListAdapter productAdapter;
    private Button nextButton;
    /**
     * Shared by the adapter, the duplicate check and the next step, and created in
     * initProductList.
     */
    private ArrayList<Product> productList;

    /**
     * The bundle passed is empty; the chosen product comes back through onActivityResult.
     */
    private void openProductList(View view) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(this, KalaBargProductListActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 0);
    }

    /**
     * Must run after bindViews, which creates productAdapter.
     */
    private void initProductList() {
        productList = new ArrayList<>();
        productAdapter.setItems(productList, this);
    }

    /**
     * Scans the list by id. Objects.equals accepts null ids, so two null ids count as the same
     * product.
     */
    private boolean isProductAdded(Product newItem) {
        for (Product item : productList) {
            if (Objects.equals(item.getId(), newItem.getId())) {
                return true;
            }
        }
        return false;
    }

    private void setupToolbar() {
        setupToolbarIcon(toolbar, R.drawable.ic_kharid);
        setToolbarTitle(getString(R.string.kala_barg));
        setupBackButton(toolbar);
    }

    private void bindViews() {
        productRecycler = findViewById(R.id.rv_products);
        emptyView = findViewById(R.id.emptyList);
        productRecycler.setLayoutManager(new LinearLayoutManager(this));
        productAdapter = new ProductListAdapter(emptyView);
        productRecycler.setAdapter(productAdapter);
        nextButton = findViewById(R.id.b_next);
        nextButton.setOnClickListener(this::onNextClicked);
        // Clears focus on any key in the list. The listener returns false, so the key is still
        // handled as usual.
        productRecycler.setOnKeyListener(ProductInfoActivity::clearFocusOnKey);
        Button productListButton = findViewById(R.id.btn_product_list);
        productListButton.setOnClickListener(this::openProductList);
        setupToolbar();
    }

    private void onNextClicked(View view) {
        // An empty list only shows a snackbar, and no amount is asked for.
        if (productList.isEmpty()) {
            SnackbarHelper.show(Application.getContext(), findViewById(android.R.id.content),
                    Application.getContext().getString(R.string.please_add_item_to_list), "", null);
            return;
        }
        Dialog amountDialog = DialogFactory.showAmountDialog(this, new AmountInputListener() {
            @Override
            public void onAmountEntered(String amount) {
                // An empty amount is ignored and nothing is forwarded.
                if (!amount.isEmpty()) {
                    Bundle extras = new Bundle();
                    extras.putSerializable("KEY_PRODUCTS_INFO", productList);
                    extras.putString("KEY_KALABARG_AMOUNT", amount);

                    ActivityNavigator.openKalaBargCart(ProductInfoActivity.this, extras);
                }
            }
        });
        amountDialog.show();
    }

    private static boolean clearFocusOnKey(View v, int keyCode, KeyEvent event) {
        v.clearFocus();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_info);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cancelTimeout();

        bindViews();
        initProductList();
    }

    /**
     * Opens the barcode scanner with data type 7002, expecting a product as the result.
     */
    public void OnConfirm(View view) {
        Bundle extras = new Bundle();
        extras.putInt(TypeFaceActivity.KEY_QABZ_GET_DATA_TYPE, TypeFaceActivity.REQUEST_CODE_7002);
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked because both launches use 0. For a duplicate, a snackbar is
        // shown and the list is left as it is.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Product receivedProduct = (Product) data.getSerializableExtra("data");
            if (isProductAdded(receivedProduct)) {
                SnackbarHelper.show(this, findViewById(android.R.id.content),
                        Application.getContext().getString(R.string.product_added_before), "", null);
            } else {
                productList.add(receivedProduct);
                emptyView.setVisibility(View.GONE);
                // The adapter is given the list again so it redraws with the new item.
                productAdapter.setItems(productList, this);
            }
        }
    }
}
