/*
 * Shows a list of accounts in a RecyclerView, each row giving the account name and sheba, with at
 * most one row highlighted. A tap on a row goes through the view holder's click listener, which
 * calls setSelectedPosition to move the highlight and then reports the position to the listener.
 * The selection starts at -1, so no row is highlighted until a row is tapped or
 * setSelectedPosition is called.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.db.Account;

import ir.co.meldavo.pos.R;

import java.util.List;

public class AccountSelectAdapter extends RecyclerView.Adapter<AccountSelectAdapter.AccountViewHolder> {

    private OnAccountSelectListener listener;
    private List<Account> accounts;
    /**
     * Adapter position of the highlighted row, or -1 for none. It is shared by every bind, so only
     * the row whose position matches shows as selected.
     */
    private int selectedPosition;

    public AccountSelectAdapter(List<Account> accounts, OnAccountSelectListener listener) {
        selectedPosition = -1;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        holder.accountNameView.setText(accounts.get(position).getAccountName());
        holder.shebaView.setText(accounts.get(position).getSheba());
        // The selected state is reset on every bind, so a recycled holder never keeps the
        // highlight of the row it showed before.
        holder.itemView.setSelected(selectedPosition == position);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multi_accunt, parent, false));
    }

    public void setSelectedPosition(int selectedPosition) {
        // The old row is refreshed before the field changes, so it rebinds as unselected. The new
        // row is then refreshed and rebinds as selected.
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {

        AppCompatTextView accountNameView;
        AppCompatTextView shebaView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener a tap does nothing, and the highlight does not move
                    // either.
                    if (listener != null) {
                        int selectedPosition = getAdapterPosition();
                        // getAdapterPosition gives NO_POSITION while the item's position is not
                        // yet known, such as during a pending layout update, so such taps are
                        // ignored.
                        if (selectedPosition != RecyclerView.NO_POSITION) {
                            setSelectedPosition(selectedPosition);
                            listener.onAccountSelected(selectedPosition);
                        }
                    }
                }
            });
            accountNameView = itemView.findViewById(R.id.tvAccountName);
            shebaView = itemView.findViewById(R.id.tvSheba);
        }

    }

    public interface OnAccountSelectListener {

        void onAccountSelected(int position);

    }

}
