/*
 * Base for the main screen's list pages: each subclass supplies its layout, its action menu, its
 * tap handling and its actions, while this class wires up the RecyclerView, the empty view and the
 * optional search field. A tap goes to onItemTap unless an action mode is open, in which case it
 * toggles that row. A long press opens the mode and selects its row. Actions run on the adapter's
 * selected positions, and ending the mode clears actionMode and the selection, so taps go back to
 * onItemTap.
 */
package com.evveto.smoothplayer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evveto.smoothplayer.EmptyViewObserver;
import com.evveto.smoothplayer.ItemClickSupport;
import com.evveto.smoothplayer.R;
import com.evveto.smoothplayer.adapter.SelectableAdapter;

import java.util.List;

/**
 * Base of the main screen's tabs: a list with its empty view, an optional search field, and row
 * selection in a contextual action mode, as PlayListActivity does it.
 */
public abstract class PageFragment extends Fragment
        implements ItemClickSupport.OnItemClickListener,
        ItemClickSupport.OnItemLongClickListener, ActionMode.Callback {

    /**
     * Implemented by the activity that holds the tabs.
     */
    public interface OnPageSelectedListener {
    }

    /**
     * This is non-null only while the contextual mode is open, and it decides whether a tap
     * selects a row or opens it.
     */
    protected ActionMode actionMode;
    protected EmptyViewObserver emptyViewHelper;
    protected RecyclerView recyclerView;

    protected abstract int getLayoutId();

    protected abstract int getActionMenuId();

    /**
     * A tap on a row outside the action mode.
     */
    protected abstract void onItemTap(int position);

    /**
     * Runs a contextual action on the selected rows; returns true when the action mode ends.
     */
    protected abstract boolean onAction(int itemId, SelectableAdapter adapter, List<Integer> positions);

    /**
     * The search field's text changed; only pages with a search field get it.
     */
    protected void onSearch(String text) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Every page's layout must hold lstTracks and empty_view, because both are used without a
        // null check.
        recyclerView = view.findViewById(R.id.lstTracks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyViewHelper = new EmptyViewObserver(view.findViewById(R.id.empty_view));

        ItemClickSupport itemClickSupport = ItemClickSupport.getOrCreate(recyclerView);
        itemClickSupport.setOnItemClickListener(this);
        itemClickSupport.setOnItemLongClickListener(this);

        EditText search = view.findViewById(R.id.edtSearch);
        // Only layouts that have edtSearch get a watcher, and each edit passes the full current
        // text to onSearch.
        if (search != null)
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSearch(s.toString());
                }
            });
        return view;
    }

    /**
     * Replaces the list's adapter, which drops any selection.
     */
    protected void setAdapter(SelectableAdapter adapter) {
        recyclerView.setAdapter(adapter);
        // The observer is attached after the new adapter is set, so it is given the list with that
        // adapter.
        emptyViewHelper.attachRecyclerView(recyclerView);
    }

    /**
     * Call this only on pages whose layout has edtSearch; on other pages the lookup finds no
     * field.
     */
    protected String getSearchText() {
        EditText search = getView().findViewById(R.id.edtSearch);
        return search.getText().toString();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
        if (actionMode != null)
            toggleItemSelection(position);
        else
            onItemTap(position);
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id) {
        // A long press while the mode is already open does nothing more.
        if (actionMode != null)
            return true;

        // actionMode is assigned before the first toggle because updateTitle writes the selection
        // count into it.
        actionMode = getActivity().startActionMode(this);
        toggleItemSelection(position);
        return false;
    }

    public void toggleItemSelection(int position) {
        SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
        adapter.toggleSelection(position);
        updateTitle(adapter);
    }

    protected void updateTitle(SelectableAdapter adapter) {
        // For example, three selected rows give the title "3 item(s)".
        actionMode.setTitle(adapter.getSelectedCount() + " item(s)");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(getActionMenuId(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false leaves the menu inflated in onCreateActionMode unchanged.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        SelectableAdapter adapter = (SelectableAdapter) recyclerView.getAdapter();
        // When onAction returns true the mode finishes, which runs onDestroyActionMode and clears
        // the selection; a false return keeps the mode open.
        if (onAction(item.getItemId(), adapter, adapter.getSelectedPositions()))
            mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // This is cleared first so that later taps go back to onItemTap.
        actionMode = null;
        ((SelectableAdapter) recyclerView.getAdapter()).clearSelection();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the empty-view observer from the list whose view is being torn down.
        emptyViewHelper.detachRecyclerView();
    }
}
