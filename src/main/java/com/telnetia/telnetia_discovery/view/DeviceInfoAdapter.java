/*
 * Backs an expandable list with two parallel lists: group titles, and at the same index the list
 * of child strings for that group. Callers add a group and then its children. The view then asks
 * for counts and rows by position and fills each recycled row's single text field from those
 * lists. Ids are derived from positions, not from the strings.
 */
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
 * Two-level list for an ExpandableListView: group n owns children.get(n). Observers are ignored,
 * so entries must be added before the list first draws them.
 */
public class DeviceInfoAdapter implements ExpandableListAdapter {

    /**
     * Index n here pairs with index n in children. The two lists grow separately, so a group has a
     * child list only once a child has been added for it.
     */
    private ArrayList<String> groups = new ArrayList<String>();
    private ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();

    public int addGroup(String name) {
        groups.add(name);
        return groups.size() - 1;
    }

    /**
     * Finds the child list for the group, or creates one at the end when there is none yet.
     * Creation only works when groupPosition equals the current number of child lists, so first
     * children must be added in group order. Returns the index of the last child list, not the
     * child's position: addGroup gives 0, then addChild(0, x) creates children[0] and returns 0.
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
    public int getChildrenCount(int groupPosition) {
        // Throws if the group has no child added yet, so every group needs at least one child.
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs the pair into one number using int arithmetic before widening: group 2, child 5
        // gives 2000005.
        return groupPosition * 1000000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids follow positions rather than the entries themselves.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates the heading layout only when there is no recycled row to reuse. attachToRoot is
        // false because the list attaches the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.info_list_heading, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ServiceName);
        textView.setText(groups.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.info_list_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.ServiceData);
        textView.setText(children.get(groupPosition).get(childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display text and do not take selection.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Checks groups only, so a list that has groups but no children is not empty.
        return groups.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return groupId * 1000000 + childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Negative, so it never meets a child id, which the packing above keeps at zero or more.
        return -1 - groupId;
    }
}
