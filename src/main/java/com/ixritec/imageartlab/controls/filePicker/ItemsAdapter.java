/*
 * Feeds a list of Items to a RecyclerView, inflating filepicker_list_item rows into ItemHolders
 * that all share one click listener. At bind time the owning FileChooserDialog decides whether a
 * row starts checked.
 */
package com.ixritec.imageartlab.controls.filePicker;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixritec.imageartlab.R;

import java.util.ArrayList;
import java.util.List;

class ItemsAdapter extends RecyclerView.Adapter<ItemHolder> {

    private List<Item> items = new ArrayList<>();

    private ItemHolder.OnItemClickListener itemClickListener;

    private final FileChooserDialog parent;

    ItemsAdapter(ItemHolder.OnItemClickListener itemClickListener, FileChooserDialog dlg) {
        this.itemClickListener = itemClickListener;
        this.parent = dlg;
    }

    /**
     * Keeps the caller's list by reference and redraws every row.
     */
    public void setItems(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filepicker_list_item, parent, false), itemClickListener);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final Item item = items.get(position);
        // Non-checkable items are never shown checked, and the && skips the dialog query for them.
        holder.bind(item, item.isCheckable() && parent.shouldCheckItem(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



}
