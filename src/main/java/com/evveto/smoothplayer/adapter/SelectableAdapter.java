/*
 * Base for list adapters that keep their own copy of the items, an optional filter and a set of
 * selected rows. filter asks the subclass's findMatches for the source indexes to show.
 * getItemCount, getItem and toSourcePosition then read through that index list, or straight
 * through the copy when no filter is set. Selection lives in a SparseBooleanArray that is created
 * on the first toggleSelection or selectAll call and is keyed by adapter position, not by source
 * index.
 */
package com.evveto.smoothplayer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<TData, TViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<TViewHolder> {
    /**
     * All source items. Filtering only maps adapter positions into this list
     */
    private final List<TData> items;
    /**
     * Current filtering data
     */
    private List<Integer> filteredPositions = null;

    private final Context context;

    private final LayoutInflater inflater;

    protected SparseBooleanArray selectedItems;

    public SelectableAdapter(Context context, List<TData> items) {
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        // Copying the list means later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : filteredPositions == null
                ? items.size() : filteredPositions.size();
    }

    public final void filter(String query) {
        // An empty string clears the filter and shows every item. Null or any other text is handed
        // to findMatches, and whatever list it returns becomes the shown rows; an empty list hides
        // all rows. The base findMatches returns null, which leaves the filter off.
        if (query == null || !query.equals("")) {
            filteredPositions = findMatches(query);
        }
        else
            filteredPositions = null;
        notifyDataSetChanged();
    }

    public List<Integer> findMatches(String query) {
        return null;
    }

    public Context getContext() {
        return context;
    }

    public TData getItem(int position) {
        return items == null ? null : items.get(toSourcePosition(position));
    }

    public int toSourcePosition(int position) {
        // For example, with filteredPositions [4, 9], adapter position 1 maps to source index 9.
        return filteredPositions == null ? position : filteredPositions.get(position);
    }

    public final List<TData> getItems() {
        return items;
    }

    public int getSourceCount() {
        return items == null ? 0 : items.size();
    }

    public void toggleSelection(int position) {
        if (selectedItems == null) selectedItems = new SparseBooleanArray();

        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }

        notifyItemChanged(position);
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    public void clearSelection() {
        if (selectedItems != null)
            selectedItems.clear();

        notifyDataSetChanged();
    }

    public void selectAll() {
        if (selectedItems == null) selectedItems = new SparseBooleanArray();

        // Marks the adapter positions of the rows shown, as toggleSelection does.
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
        // They are adapter positions under whichever filter was active when each row was selected.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++)
            positions.add(selectedItems.keyAt(i));

        return positions;
    }
}
