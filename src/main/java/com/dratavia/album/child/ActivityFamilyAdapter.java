/*
 * Adapter for a family grid in which every cell is a FamilyItemView, filled in its compact form
 * from the FamilyItem at that position.
 */
package com.dratavia.album.child;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.child.view.FamilyItemView;

import java.util.List;

/**
 * Grid of the family members other than father and mother, each in the compact FamilyItemView.
 */
public class ActivityFamilyAdapter extends PtBaseAdapter<FamilyItem> {

    public ActivityFamilyAdapter(Context context, List<FamilyItem> datalist) {
        super(context, datalist);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_family_item, parent, false);
            // The FamilyItemView itself is stored as the cell's tag, so a recycled cell skips the
            // lookup and only rebinds the new item.
            convertView.setTag(convertView.findViewById(R.id.family_item));
        }
        ((FamilyItemView) convertView.getTag()).setFamilyItemSmall(getItem(position));
        return convertView;
    }
}
