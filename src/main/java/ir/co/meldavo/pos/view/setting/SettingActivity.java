/*
 * Builds the settings menu as a RecyclerView list and routes taps on its entries. loadItems
 * rebuilds the entry list on every onResume, and the inner ItemAdapter reads the outer items
 * field, so it shows the latest list; the user and shop entries appear only when all
 * TransactionChecks pass. Shop and support taps open password-check dialogs made by createDialog,
 * with a message instead when the shop password is blocked, while the print entry prints
 * supervisor information directly. Both back paths hand navigation to ActivityNavigator.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import holders.ShopViewHolder;
import holders.UserViewHolder;

import menu.MenuActionItem;

import listener.ItemClickListener;
import presenter.SettingPresenter;

import holders.BaseViewHolder;
import holders.SupportViewHolder;

import model.ItemModel;

import app.dialogs.DialogFactory;
import app.dialogs.DialogHost;

import app.pos.transaction.TransactionChecks;

import app.printing.PrintManager;

import app.settings.AppPreferences;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;

import java.util.ArrayList;

import navigation.ActivityNavigator;

public class SettingActivity extends ASettingActivity implements ItemClickListener,
        DialogHost.DialogCallback {

    private RecyclerView recyclerView;
    /**
     * Replaced rather than cleared by loadItems; the adapter reads this field on each call, so it
     * picks up the new list.
     */
    private ArrayList<ItemModel> items = new ArrayList<>();
    private int holderType;
    private ItemAdapter itemAdapter;
    /**
     * Holds the one dialog this screen currently owns; createDialog dismisses it before assigning
     * a new one so two are not left open.
     */
    private Dialog dialog;

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void loadItems() {
        // A fresh list each time keeps entries from piling up across repeated onResume calls.
        items = new ArrayList<>();

        int ind = 0;
        // user and shop settings are only listed when all checks pass
        if (TransactionChecks.hasBasicInfo() && TransactionChecks.hasFullData() && TransactionChecks.isReady()) {
            // Java evaluates arguments left to right, so both numbers get ind before the increment.
            // The entries get 0 and 1, then support gets 2. When the checks fail, support gets 0
            // instead.
            items.add(new MenuActionItem(ind, ind++, getString(R.string.setting_user), R.drawable.ic_setting_user, -1, 21001));
            items.add(new MenuActionItem(ind, ind++, getString(R.string.setting_shop), R.drawable.ic_setting_shop, -1, 21002));
        }
        items.add(new MenuActionItem(ind, ind++, getString(R.string.setting_support), R.drawable.ic_setting_support, -1, 21003));
        // ind is not incremented here, so the print entry gets 3 when the checks pass and 1 when
        // they fail.
        items.add(new MenuActionItem(ind, ind, getString(R.string.print_device_serial), R.drawable.ic_print, -1, 21004));
        // Null only if the layout has no recyclerView, since setupViews in onCreate creates the
        // adapter before onResume runs.
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.setting));
        setupToolbarIcon(toolbar, R.drawable.ic_setting);

        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call as onBackPressed, so the toolbar arrow and the hardware back key lead
                // to the same place.
                ActivityNavigator.navigateTo(SettingActivity.this, null);
            }
        });
    }

    private void setupViews() {
        recyclerView = findViewById(R.id.recyclerView);

        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager llm = new LinearLayoutManager(this.getApplicationContext());
            SettingPresenter menuPresenter = new SettingPresenter(ir.co.meldavo.pos.model.Application.getInstance());

            recyclerView.setLayoutManager(llm);

            itemAdapter = new ItemAdapter();

            recyclerView.setAdapter(itemAdapter);
        }
        setupToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupViews();
    }

    @Override
    public void onItemClick(ItemModel item) {
        if (item.getType() == 21001) {
            ActivityNavigator.openUserSettings(this);
        } else if (item.getType() == 21002) {
            // A blocked shop password shows a message dialog instead of the password check, and
            // its confirm button only dismisses that dialog.
            if (AppPreferences.getInstance().isShopPassBlock()) {
                dialog = DialogFactory.showMessageWithPageIconDialog(this, getString(R.string.shop_pass_is_blocked), -1, getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, true);
                dialog.show();
            } else {
                Bundle bundle = new Bundle();
                // createDialog turns id 1001 into a password check with code 5001.
                bundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1001);
                showDialog(bundle, this);
            }
        } else if (item.getType() == 21003) {
            Bundle bundle = new Bundle();
            // Support uses id 1003, which createDialog turns into a password check with code 5002.
            bundle.putInt(TypeFaceActivity.KEY_DIALOG_ID, 1003);
            showDialog(bundle, this);
        } else if (item.getType() == 21004) {
            PrintManager.getInstance().printSupervisorInfo();
        }
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator.navigateTo(this, null);
    }

    @Override
    public Dialog createDialog(Bundle bundle) {
        int id = bundle.getInt(TypeFaceActivity.KEY_DIALOG_ID);
        // Ids without a case, including the 0 that getInt returns when the key is absent, fall to
        // default and return null.
        switch (id) {
            case 1001:
                dismissDialog();
                dialog = DialogFactory.showCheckPassDialog(this, 5001);
                return dialog;

            case 1002:
                dismissDialog();
                dialog = DialogFactory.showMessageDialog(this, getString(R.string.under_constructure));
                return dialog;

            case 1003:
                dismissDialog();
                dialog = DialogFactory.showCheckPassDialog(this, 5002);
                return dialog;
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    public class ItemAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both bounds are exclusive, so 20000 itself matches no branch. The menu codes 21001
            // to 21004 compared in onItemClick fall in the second range, so those entries get a
            // ShopViewHolder.
            if (viewType > 10000 && viewType < 20000) {
                return new UserViewHolder(SettingActivity.this, parent, SettingActivity.this, holderType);
            } else if (viewType > 20000 && viewType < 30000) {
                return new ShopViewHolder(SettingActivity.this, parent, SettingActivity.this, holderType);
            } else if (viewType == 20) {
                return new SupportViewHolder(SettingActivity.this, parent, SettingActivity.this, holderType);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The item type doubles as the view type, so the ranges in onCreateViewHolder pick the
            // holder class for each entry.
            return items.get(position).getType();
        }
    }
}
