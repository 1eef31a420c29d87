/*
 * Supplies a fixed list of twelve drawable tiles to a grid, each shown as a single image. The
 * order in which the constructor adds them fixes each tile's position, and ScreenDimension's click
 * handler maps that position to an action or a size. Recycled views are reused, and the inner
 * ImageView is cached in the view's tag so it is looked up only once per inflated view.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public final class MyAdapter extends BaseAdapter {

    /**
     * Insertion order is position order, so reordering or inserting items here changes which
     * action or size each tapped position triggers.
     */
    private final List<Item> mItems = new ArrayList<Item>();
    private final LayoutInflater mInflater;
    int width,height;

    public MyAdapter(Context context) {
        mInflater = LayoutInflater.from(context);


        width = context.getResources().getDisplayMetrics().widthPixels / 2; // half the screen width
        height = width;

        mItems.add(new Item(R.drawable.custom));
        mItems.add(new Item(R.drawable.myproject));

        mItems.add(new Item(R.drawable.facebook1 ));

        mItems.add(new Item(R.drawable.youtube1 ));
        mItems.add(new Item(R.drawable.cover_youtube ));

        mItems.add(new Item(R.drawable.socialmedia ));
        mItems.add(new Item(R.drawable.google ));
        mItems.add(new Item(R.drawable.twitter4 ));
        mItems.add(new Item(R.drawable.linkedin ));
        mItems.add(new Item(R.drawable.pinterest ));

        mItems.add(new Item(R.drawable.insta));
        mItems.add(new Item(R.drawable.instastory ));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The drawable resource id doubles as the item id, so two items sharing one drawable would
        // also share an id.
        return mItems.get(position).drawableId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ImageView picture;
        // Only a freshly inflated view needs the lookup. The ImageView is stored under the
        // R.id.img tag key, so recycled views skip findViewById.
        if (v == null) {
            v = mInflater.inflate(R.layout.imtemgrid, parent, false);

            v.setTag(R.id.img, v.findViewById(R.id.img));

        }

        picture = (ImageView) v.getTag(R.id.img);

        Item item = getItem(position);
        picture.setImageResource(item.drawableId);

        return v;
    }

    private static class Item {
        public final int drawableId;


        Item(int drawableId) {


            this.drawableId = drawableId;


        }
    }
}
