/*
 * Adapter that binds each RelationItem to one row of the relation list: an icon chosen from the
 * item's tag, the item's name, and a selected marker. The isInvited flag given at construction
 * decides whether a marked row also gets a greyed name. The marker itself shows for every marked
 * row in both modes. Rows reuse their child views through a ViewHolder stored as the row's tag.
 */
package com.dratavia.album.child;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.base.PtBaseAdapter;
import com.dratavia.album.child.bean.RelationItem;

import java.util.List;

/**
 * Relation rows. rp_status "1" marks the current relation when choosing one's own, or a relation
 * someone already joined as when inviting (its name then greyed).
 */
public class ActivityChildSelectRelationAdapter extends PtBaseAdapter<RelationItem> {

    /**
     * Fixed at construction; when true, the list is in invitation mode and marked names use the
     * grey colour.
     */
    private boolean isInvited;

    public ActivityChildSelectRelationAdapter(Context context, List<RelationItem> datalist, boolean isInvited) {
        super(context, datalist);
        this.isInvited = isInvited;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_child_select_relation_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icom = (ImageView) convertView.findViewById(R.id.icom);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.selected = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RelationItem item = getItem(position);
        // Only the exact string "1" counts; null or any other status leaves the row unmarked.
        boolean marked = "1".equals(item.getRp_status());
        viewHolder.icom.setImageResource(RelationItem.Tag.getResIdByTag(item.getTag()));
        viewHolder.name.setText(item.getName());
        // Example: isInvited true with rp_status "1" gives the grey text, while isInvited false
        // keeps the dark colour even on a marked row.
        viewHolder.name.setTextColor(isInvited && marked ? mContext.getResources().getColor(R.color.text_color_dark_c8c8c8) : mContext.getResources().getColor(R.color.text_dark));
        // INVISIBLE rather than GONE keeps the marker's space reserved in unmarked rows.
        viewHolder.selected.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class ViewHolder {
        public ImageView icom;
        public TextView name;
        public ImageView selected;
    }
}
