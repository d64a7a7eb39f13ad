package com.telnetia.telnetia_discovery.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.telnetia.telnetia_discovery.R;

import java.util.ArrayList;

/**
 * Two-level list for an ExpandableListView: group i owns children.get(i). Observers are ignored,
 * so entries must be added before the list first draws them.
 */
public class DeviceInfoAdapter implements ExpandableListAdapter {

    private ArrayList<String> groups = new ArrayList<String>();
    private ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();

    public int addGroup(String name) {
        groups.add(name);
        return groups.size() - 1;
    }

    /**
     * Assumes children are added to groups in order; a new child list is appended only at the end,
     * so skipping a group index makes children.get fail. Returns the last group index with
     * children, not the child's position.
     */
    public int addChild(int groupPosition, String name) {
        ArrayList<String> g = null;
        if (groupPosition < children.size()) {
            g = children.get(groupPosition);
        }
        if (g == null) {
            children.add(new ArrayList<String>());
            g = children.get(groupPosition);
        }
        g.add(name);
        return children.size() - 1;
    }



    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Throws if group i has no child added yet, so every group needs at least one child.
        return children.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return children.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int i1) {
        // Packs group and child into one id, e.g. group 2 child 5 gives 2000005; unique only while
        // a group has fewer than 1000000 children.
        return i * 1000000 + i1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View convertView, ViewGroup parent) {
        // Reuses convertView when the list recycles a row; inflates only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.info_list_heading, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ServiceName);
        textView.setText(groups.get(i));

        return convertView;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.info_list_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ServiceData);
        textView.setText(children.get(i).get(i1));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Override
    public void onGroupExpanded(int i) {

    }

    @Override
    public void onGroupCollapsed(int i) {

    }

    @Override
    public long getCombinedChildId(long l, long l1) {
        // Same packing as getChildId, on long so large group ids do not overflow int.
        return l * 1000000 + l1;
    }

    @Override
    public long getCombinedGroupId(long l) {
        // Negative, so it never meets a child id, which the packing above keeps at zero or more.
        return -1 - l;
    }
}
