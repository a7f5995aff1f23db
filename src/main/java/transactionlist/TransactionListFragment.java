/*
 * Loads the rows of one report tab through a cursor loader and lists them. The filter travels in
 * the fragment's arguments, and onViewCreated starts loader 0. onCreateLoader reads the arguments
 * and picks the query by state. onLoadFinished turns each cursor row into a TransactionItem in the
 * items list, then refreshes the list and the empty view. That single items list is shared by the
 * inner adapter and by getItems. It is refilled in place and never replaced, so both always see
 * the same object.
 */
package transactionlist;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import adapter.TransactionViewHolder;
import app.transactions.ReportRow;
import app.transactions.TransactionQueries;
import ir.co.meldavo.pos.R;
import listitems.TransactionItem;

/**
 * One tab of the sub-transaction report: the stored transactions of one type (2141 all, 2112
 * purchase, 2117 kala_barg, 2113 charge, 2114 bill) from begin to end, both inclusive, newest
 * first. The state is the filter picked on the date form: 0 successful, 1 unsuccessful, 2 all.
 */
public class TransactionListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Every item built in onLoadFinished is given this view type.
     */
    public static final int VIEW_TYPE_TRANSACTION = 23001;

    private static final String ARG_TYPE = "type";
    private static final String ARG_BEGIN = "begin";
    private static final String ARG_END = "end";
    private static final String ARG_STATE = "state";

    /**
     * Cleared and refilled on each load, never reassigned, so the adapter and callers of getItems
     * hold the current rows.
     */
    private final ArrayList<TransactionItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private View emptyView;

    /** For the system, which restores the fragment with the arguments given below. */
    public TransactionListFragment() {
    }

    /**
     * The filter is kept in the arguments bundle and not in fields, so a fragment rebuilt through
     * the no-argument constructor reads the same type, range and state.
     */
    public TransactionListFragment(int type, long begin, long end, int state) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putLong(ARG_BEGIN, begin);
        args.putLong(ARG_END, end);
        args.putInt(ARG_STATE, state);
        setArguments(args);
    }

    public int getType() {
        // requireArguments throws IllegalStateException when the fragment got no arguments.
        return requireArguments().getInt(ARG_TYPE);
    }

    /** The rows the tab shows now. */
    public ArrayList<TransactionItem> getItems() {
        return items;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_list, container, false);
        recyclerView = view.findViewById(R.id.recycleView);
        emptyView = view.findViewById(R.id.emptyList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ListAdapter());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 0 is the fragment's only loader. initLoader reuses an existing loader with
        // that id, so a recreated view gets the last result again instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The args parameter is not used; every value comes from the fragment's own arguments.
        Bundle a = requireArguments();
        int type = a.getInt(ARG_TYPE);
        long begin = a.getLong(ARG_BEGIN);
        long end = a.getLong(ARG_END);
        int state = a.getInt(ARG_STATE);
        // State 0 passes true and state 1 passes false to the filtered query. Any other value,
        // such as 2, takes the query with no response filter.
        if (state == 0 || state == 1) {
            return TransactionQueries.createLoaderFiltered(requireContext().getApplicationContext(), type, begin, end, state == 0);
        }
        return TransactionQueries.createLoaderAnyResponse(requireContext().getApplicationContext(), type, begin, end);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Clearing first makes a new cursor replace the old rows instead of adding to them. The
        // counter numbers the rows in cursor order: three rows get ids 0, 1 and 2.
        items.clear();
        int counter = 0;
        // A null cursor, or one with no rows where moveToFirst is false, leaves items empty, so
        // the empty view shows.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ReportRow row = TransactionQueries.fromCursor(cursor);
                items.add(new TransactionItem(counter++, row, VIEW_TYPE_TRANSACTION));
            } while (cursor.moveToNext());
        }
        // recyclerView is null until onCreateView has run. The items are still filled, and the
        // adapter reads that same list once the view exists.
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The list is emptied and refreshed, but the empty view keeps the visibility it had.
        items.clear();
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<TransactionViewHolder> {
        @NonNull
        @Override
        public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every holder is built the same way, whatever viewType asks for.
            return new TransactionViewHolder(requireActivity(), parent, null, 0, 0);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }
    }
}
