/*
 * Lets the user pick one account from those stored for the current switch type and gives that
 * account the whole share. loadAccounts reads the accounts, builds one list item for each, and
 * marks the one flagged as default. AccountListAdapter draws the items and moves a single
 * selection index when a row is tapped. OnConfirm shows the chosen account's sheba in a two-button
 * dialog. On confirm it writes percent 100 for the chosen account and 0 for all the others, then
 * closes the activity.
 */
package ir.co.meldavo.pos.view.tashim;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db.Account;
import app.db.TashimRepository;

import decoration.DividerDecoration;

import holders.BaseViewHolder;
import tashimholders.AccountViewHolder;
import tashimitems.AccountItem;

import model.ItemModel;

import app.dialogs.DialogFactory;

import logging.AppLogger;
import app.encoding.PersianUtils;
import app.settings.AppPreferences;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.util.ArrayList;

public class SelectTashimAccountActivity extends ASettingActivity {

    private RecyclerView accountsList;
    private AccountListAdapter adapter;
    private int tashimType;
    private TextView titleView;
    /**
     * Static, so it is shared by every instance; an intent without KEY_TASHIM_TYPE falls back to
     * it, and only that type gets the title text set in initViews.
     */
    public static int defaultTashimType;

    private Dialog confirmDialog;

    /**
     * Display items in the same order as accounts, so a list position is also an index into
     * accounts.
     */
    private ArrayList<ItemModel> accountItems = new ArrayList<>();
    private ArrayList<Account> accounts;
    /**
     * Position of the chosen account in both lists; -1 means no account is chosen.
     */
    private int selectedIndex = -1;

    public class AccountListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        @Override
        public int getItemCount() {
            return accountItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return accountItems.get(position).getType();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 22033 is the view type given to every account item
            if (viewType == 22033)
                return new AccountViewHolder(SelectTashimAccountActivity.this, parent);
            else
                return null;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, final int position) {
            holder.bind(accountItems.get(position));
            // Visibility is set on every bind because a recycled holder keeps the icon state of
            // the row it last showed.
            if (selectedIndex == position)
                ((AccountViewHolder) holder).getSelectedIcon().setVisibility(View.VISIBLE);
            else
                ((AccountViewHolder) holder).getSelectedIcon().setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws the old row to hide its icon and the new row to show it; tapping the
                    // row that is already selected does nothing. The position was captured when
                    // the row was bound.
                    if (selectedIndex != position) {
                        notifyItemChanged(selectedIndex);
                        selectedIndex = position;
                        notifyItemChanged(selectedIndex);
                    }
                }
            });
        }

    }

    private void loadAccounts() {

        int index = 0;

        accounts = TashimRepository.listByExtra2(Application.getContext(), AppPreferences.getInstance().getSwitchType());
        for (Account account : accounts) {
            AppLogger.debug(this, account.getAccountId());
            // If several accounts carry flag "1", the last one wins; if none does, selectedIndex
            // stays -1 and no icon shows. For example, flags 0, 1, 0 give selectedIndex 1.
            if (account.getDefaultFlag().equalsIgnoreCase("1"))
                selectedIndex = index;
            // The running index becomes the item's first value, so it matches the item's position
            // in the list.
            AccountItem item = new AccountItem(index++, account.getAccountId(), account.getTitle(), account.getSheba(), 22033);
            accountItems.add(item);
        }

        // initViews creates the adapter before it calls this method, so here the list redraws with
        // the new items.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.account_choice));
        setupToolbarIcon(toolbar, R.drawable.ic_support_page);
        setupBackButton(toolbar);
    }

    private void initViews() {

        titleView = findViewById(R.id.tv_title);
        if(tashimType == defaultTashimType)
            titleView.setText(R.string.tashim_select_account_title);

        accountsList = findViewById(R.id.rv_shebas);
        if (accountsList != null) {
            accountsList.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
            DividerDecoration dividerDecoration = new DividerDecoration(Application.getContext());
            accountsList.addItemDecoration(dividerDecoration);
            accountsList.setLayoutManager(layoutManager);
            adapter = new AccountListAdapter();
            accountsList.setAdapter(adapter);
        }

        loadAccounts();
        setupToolbar();
    }

    public void OnConfirm(View view) {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.settelment_account_changed_to_following_sheba));
        stringBuilder.append("\n");
        int index = 0;
        for (Account account : accounts) {
            // Adds only the selected account's sheba, with Persian digits; when selectedIndex is
            // -1 the message carries no sheba.
            if (index == selectedIndex) stringBuilder.append(PersianUtils.toPersianDigits(account.getSheba()));
            index++;
        }

        confirmDialog = DialogFactory.showTwoButtonMessageDialog(this, stringBuilder.toString(),
                getString(R.string.confirm),
                getString(R.string.cancel1),
                -1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int index = 0;
                        // Writes a value for every account, so exactly one holds 100 when an
                        // account is chosen. For example, three accounts with selectedIndex 2
                        // store 0, 0, 100.
                        for (Account account : accounts) {
                            String percent = "0";
                            if(index == selectedIndex)
                                percent = "100";
                            TashimRepository.updatePercent(Application.getContext(), account.getAccountId(), percent);
                            index++;

                        }
                        confirmDialog.dismiss();
                        // The activity closes only after every percent has been written.
                        finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.dismiss();
                    }
                },
                true);
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tashim);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getIntent().getExtras() != null) {
            // If extras exist but lack the key, tashimType falls back to defaultTashimType; with
            // no extras at all it keeps the field's default of 0.
            tashimType = getIntent().getIntExtra("KEY_TASHIM_TYPE", defaultTashimType);

        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is dismissed here so it does not stay attached to the destroyed
        // activity's window.
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
    }
}
