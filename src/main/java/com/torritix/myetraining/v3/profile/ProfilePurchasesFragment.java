/*
 * Lists the user's purchase transactions as a grid of tiles, each showing a title and a date. Each
 * time it refreshes, the adapter copies the transactions from a DataSource, taken from the parent
 * fragment or else the host. onCreateView sets up the grid and its spacing. onActivityCreated sets
 * the date format before the first refresh, so binding always has a format. refresh() may be
 * called from outside and is ignored until the view has been created.
 */
package com.torritix.myetraining.v3.profile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.WsTransaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ProfilePurchasesFragment extends Fragment {

    private ProfilePurchasesAdapter adapter;
    private DateFormat dateFormat;
    private RecyclerView recycler;

    public static ProfilePurchasesFragment newInstance() {
        Bundle args = new Bundle();
        ProfilePurchasesFragment fragment = new ProfilePurchasesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-op before onCreateView has created the adapter.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_profile_purchases, container, false);

        adapter = new ProfilePurchasesAdapter();
        recycler = rootView.findViewById(R.id.recycler);
        // Column count comes from the same resource as the profile history grid.
        final int spanCount = getResources().getInteger(R.integer.profile_main_column_count);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recycler.setLayoutManager(gridLayoutManager);
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            private final int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.profile_main_cell_horizontal_offset);
            private final int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.profile_main_cell_vertical_offset);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                final int position = parent.getChildAdapterPosition(view);
                // Views without an adapter position, such as ones being removed, get no offsets.
                if (position < 0) return;
                // Every tile gets bottom and left spacing; right spacing is added only when there
                // is more than one column.
                outRect.bottom = verticalSpacing;
                outRect.left = horizontalSpacing;
                if (spanCount > 1) outRect.right = horizontalSpacing;
            }
        });
        recycler.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set before refresh so that bound rows can format transaction dates.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        adapter.refresh();
    }

    @Nullable
    private DataSource getDataSource() {
        // The parent fragment is checked before the host context; null if neither implements
        // DataSource, which leaves the list empty.
        Fragment fragment = getParentFragment();
        if (fragment instanceof DataSource) {
            return (DataSource) fragment;
        }
        Context context = getContext();
        if (context instanceof DataSource) {
            return (DataSource) context;
        }
        return null;
    }


    /**
     * Supplies the transactions to list; this fragment calls only getTransactions, not
     * getParameters.
     */
    public interface DataSource {
        List<WsTransaction> getTransactions();

        Parameters getParameters();
    }

    private class ProfilePurchasesAdapter extends RecyclerView.Adapter<PurchaseHolder> {

        private final List<Item> items = new ArrayList<>();

        /**
         * Rebuilds from scratch: it clears, wraps each non-null transaction in an Item, then
         * redraws; a null list or missing source gives an empty grid.
         */
        void refresh() {
            items.clear();
            List<WsTransaction> transactions = null;
            DataSource dataSource = getDataSource();
            if (dataSource != null) {
                transactions = dataSource.getTransactions();
            }
            if (transactions != null) {
                for (WsTransaction transaction : transactions) {
                    if (transaction == null) continue;
                    final Item item = new Item();
                    item.transaction = transaction;
                    items.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PurchaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            View tile_view = inflater.inflate(R.layout.v2_tile_profile_transaction_item, parent, false);
            return new PurchaseHolder(tile_view);
        }

        @Override
        public void onBindViewHolder(@NonNull PurchaseHolder holder, int position) {
            final Item item = items.get(position);
            final WsTransaction transaction = item.transaction;
            // A video id of 0 gets the generic subscription label as its title; any other id shows
            // the video's name.
            if (transaction.getVideoId() == 0) {
                holder.titleView.setText(getString(R.string.subscription));
            } else {
                holder.titleView.setText(transaction.getVideoName());
            }
            holder.dateView.setText(dateFormat.format(transaction.getDate()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Holds one transaction per row.
     */
    private static class Item {
        WsTransaction transaction;
    }

    private class PurchaseHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView dateView;

        public PurchaseHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_view);
            dateView = itemView.findViewById(R.id.date_view);
        }

    }

}
