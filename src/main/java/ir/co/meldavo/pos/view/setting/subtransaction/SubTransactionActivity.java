/*
 * Lets the user page through five transaction lists for one date range and print the
 * sub-transactions of the list on screen. onCreate reads the range and state from the launching
 * intent, then initViews builds the pager, tabs and print button. Each tab holds a
 * TransactionListFragment built with the same range and state. onPageSelected keeps
 * transactionType in step with the visible tab. OnConfirm, reached by the button or by the Enter
 * key through dispatchKeyEvent, passes that code to PrintManager once for each switch that is
 * ready.
 */
package ir.co.meldavo.pos.view.setting.subtransaction;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.transactions.TransactionQueries;

import com.google.android.material.tabs.TabLayout;

import logging.AppLogger;
import app.pos.transaction.TransactionChecks;
import app.printing.PrintManager;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;
import ir.co.meldavo.pos.view.base.TypeFaceActivity;
import transactionlist.TransactionListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sub-transactions of a date range in five tabs and prints them for switch 0 and switch
 * 1. Tab positions, transaction codes and icons must stay in the same order in setupAdapter,
 * onPageSelected and setTabIcons.
 */
public class SubTransactionActivity extends ASettingActivity implements ViewPager.OnPageChangeListener {

    /**
     * Code of the list on screen, which OnConfirm sends to the print task; it starts at 2141 for
     * tab 0 and is changed only by onPageSelected.
     */
    private int transactionType;
    private Button confirmButton;
    private long beginTime;
    private long endTime;
    /**
     * State extra from the intent; it is passed to every fragment, and any value other than 0
     * hides the print button.
     */
    private int state;
    private TabLayout tabLayout ;
    private ViewPager viewPager;

    /**
     * Keeps fragments and titles in two parallel lists, so index i in one always matches index i
     * in the other.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible fragment is moved to the resumed state, while
            // pages the pager keeps alive beside it stay started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The order of these calls sets the tab order, which setupAdapter fills in the order that
         * onPageSelected and setTabIcons expect.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Walks the TabLayout's inner view tree: its first child holds one group per tab, and each
     * TextView inside gets the app font at size 12. It must run after setupWithViewPager has
     * created the tabs.
     */
    private void styleTabText() {
        ViewGroup mainLayout = (ViewGroup) this.tabLayout.getChildAt(0);
        int mainLayoutCount = mainLayout.getChildCount();

        for (int i = 0; i < mainLayoutCount; i++) {
            ViewGroup child = (ViewGroup) mainLayout.getChildAt(i);
            int childCount = child.getChildCount();

            for (int j = 0; j < childCount; j++) {
                View view = child.getChildAt(j);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTypeface(Typeface.createFromAsset(this.getAssets(), getString(R.string.app_font)), Typeface.NORMAL);
                    tv.setTextSize(12);
                }
            }

        }
    }

    /**
     * Needs the five tabs from setupAdapter to exist already, because getTabAt returns null for an
     * index that has no tab.
     */
    private void setTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.drawable.cash_icon);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_kharid);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_kharid);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_charge);
        tabLayout.getTabAt(4).setIcon(R.drawable.ic_qabz);
    }

    private void setupToolbar() {
        setToolbarTitle(getString(R.string.sub_transactions));
        setupToolbarIcon(toolbar, R.drawable.ic_shop_page);
        setupBackButton(toolbar);
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        // The adapter is set before setupWithViewPager so the tab layout builds one tab per page;
        // icons and text styling come afterwards because they change those tabs.
        setupAdapter(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.print_sub_transactions);

        // The print button shows only when state is 0; the empty-result check below can hide it as
        // well.
        if (this.state != 0)
            confirmButton.setVisibility(View.GONE);

        // one query per switch (0 and 1); the print button is hidden when both are empty
        Cursor cursor = TransactionQueries.querySwitchTransactions(Application.getContext(), transactionType, this.beginTime, this.endTime, 0);

        // transactionType is still 2141 here, set in onCreate, so both queries use the code of the
        // first tab.
        Cursor cursor1 = TransactionQueries.querySwitchTransactions(Application.getContext(), transactionType, this.beginTime, this.endTime, 1);
        if (cursor.getCount() == 0 && cursor1.getCount() == 0) {
            confirmButton.setVisibility(View.GONE);
        }
        cursor.close();
        cursor1.close();

        setTabIcons();
        styleTabText();
        setupToolbar();
    }

    /**
     * Tab order is 2141, 2112, 2117, 2113, 2114, matching cases 0 to 4 in onPageSelected. Every
     * fragment shares the same date range and state.
     */
    private void setupAdapter(ViewPager viewPager) {
        SubTransactionActivity.TabPagerAdapter adapter = new SubTransactionActivity.TabPagerAdapter(getSupportFragmentManager());
        TransactionListFragment transactionListFragmentAll = new TransactionListFragment(2141, this.beginTime, this.endTime, this.state);
        TransactionListFragment transactionListFragmentPurchase = new TransactionListFragment(2112, this.beginTime, this.endTime, this.state);
        TransactionListFragment transactionListFragmentServePurchase = new TransactionListFragment(2117, this.beginTime, this.endTime, this.state);
        TransactionListFragment transactionListFragmentCharge = new TransactionListFragment(2113, this.beginTime, this.endTime, this.state);
        TransactionListFragment transactionListFragmentPos = new TransactionListFragment(2114, this.beginTime, this.endTime, this.state);

        adapter.addFragment(transactionListFragmentAll, getString(R.string.all));
        adapter.addFragment(transactionListFragmentPurchase, getString(R.string.main_menu_purchase));
        adapter.addFragment(transactionListFragmentServePurchase, getString(R.string.kala_barg));
        adapter.addFragment(transactionListFragmentCharge, getString(R.string.charge));
        adapter.addFragment(transactionListFragmentPos, getString(R.string.qabz));

        // Both lists hold five entries before setAdapter, so the pager sees a count of 5 the first
        // time it asks.
        viewPager.setAdapter(adapter);
    }


    /**
     * Starts up to two print tasks with code 2004 for the current transactionType and date range,
     * the last argument choosing switch 0 or 1. Each call runs only when its own readiness check
     * passes, so two, one or none may start. For example, on tab 1 with both checks passing, two
     * tasks for 2112 are started.
     */
    public void OnConfirm(View view) {
        if(TransactionChecks.isIrancellReady())
            PrintManager.getInstance().startPrintTask(2004, transactionType, this.beginTime, this.endTime, 0);
        if(TransactionChecks.isHamrahReady())
            PrintManager.getInstance().startPrintTask(2004, transactionType, this.beginTime, this.endTime, 1);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLogger.debug(this, "dispatchKeyEvent");
        // Acting only on key release means one Enter press prints once, and the visibility check
        // stops Enter from printing while the button is hidden. The event still goes on to super
        // either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (null != confirmButton && confirmButton.getVisibility() == View.VISIBLE) {
                OnConfirm(null);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        AppLogger.debug(this, "position:" + i);
        // Maps the tab position to the code OnConfirm uses, in the same order as setupAdapter; a
        // position outside 0 to 4 leaves transactionType unchanged.
        switch (i) {
            case 0:
                transactionType = 2141;
                break;
            case 1:
                transactionType = 2112;
                break;
            case 2:
                transactionType = 2117;
                break;
            case 3:
                transactionType = 2113;
                break;
            case 4:
                transactionType = 2114;
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_transaction);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The range bounds and state are read before initViews because setupAdapter and the button
        // queries both use them.
        this.beginTime = getIntent().getExtras().getLong(TypeFaceActivity.KEY_BEGIN_DATE);
        this.endTime = getIntent().getExtras().getLong(TypeFaceActivity.KEY_END_DATE);
        this.state = getIntent().getExtras().getInt(TypeFaceActivity.KEY_TRANSACTION_STATE);
        AppLogger.info(this, "BeginTime is:" + this.beginTime + " EndTime is:" + this.endTime + " state: " + this.state);
        // Matches tab 0, the page shown first, so OnConfirm has the right code before any page
        // change happens.
        this.transactionType = 2141;
        initViews();
    }

}
