/*
 * Binds one Item to a list row, showing its name and icon and passing row clicks and checkbox
 * toggles to the OnItemClickListener given at construction. The three child views are looked up
 * once in the constructor. bind runs again each time the row is reused, and it replaces the click
 * and check handlers so that they refer to the current item.
 */
package com.ixritec.imageartlab.controls.filePicker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixritec.imageartlab.R;

class ItemHolder extends RecyclerView.ViewHolder {

    public OnItemClickListener itemClickListener;

    private TextView tvItemName;

    private ImageView ivItemIcon;

    private CheckBox cbItemCheck;

    ItemHolder(View itemView, OnItemClickListener itemClickListener) {
        super(itemView);
        this.itemClickListener = itemClickListener;
        this.ivItemIcon = itemView.findViewById(R.id.item_icon_imageview);
        this.tvItemName = itemView.findViewById(R.id.item_name_textview);
        this.cbItemCheck = itemView.findViewById(R.id.item_check);
    }

    public void bind(final Item item, boolean checked) {
        tvItemName.setText(item.getName());
        ivItemIcon.setImageDrawable(item.getIcon());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemHolder.this.itemClickListener.onItemClick(item);
            }
        });

        // This listener is installed before setChecked below, so restoring the saved state itself
        // fires onItemCheck or onItemUnCheck whenever it changes the box.
        cbItemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    ItemHolder.this.itemClickListener.onItemCheck(item);
                else 
                    ItemHolder.this.itemClickListener.onItemUnCheck(item);
            }
        });

        if (item.isCheckable()) {
            cbItemCheck.setChecked(checked);
            cbItemCheck.setVisibility(View.VISIBLE);
        }else{
            cbItemCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for a plain row click and for the checkbox turning on or off; each receives the
     * bound item.
     */
    interface OnItemClickListener {

        void onItemClick(Item item);

        void onItemCheck(Item item);

        void onItemUnCheck(Item item);

    }

}
