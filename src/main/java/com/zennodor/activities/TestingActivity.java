/*
 * Shows a one-group expandable list. setupMenuData builds the group entries and a map from each
 * group object to its child labels, and MenuListAdapter reads both to draw rows. The group row
 * shows a StatusInfo's message and uses its code as a drawable id for the icon. Child rows use two
 * layouts, an AccordionView header for the first child of the first group and a plain text row
 * otherwise, and the adapter reports two view types so recycled rows keep the right layout.
 */
package com.zennodor.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;
import com.riyagayasen.easyaccordion.AccordionView;

import app.model.StatusInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TestingActivity extends AppCompatActivity {
	public List<StatusInfo> groups;
	/**
	 * Keyed by the same StatusInfo instances held in groups; the adapter looks children up through
	 * the group at a position, so every group needs an entry here.
	 */
	public HashMap<StatusInfo, List<String>> children;
	public ExpandableListView expandableList;
	public MenuListAdapter menuAdapter;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testing);
		
		expandableList = (ExpandableListView) findViewById(R.id.bni_deposit_exp);

		// The data must exist before the adapter is built, because the adapter keeps these
		// references.
		setupMenuData();

		menuAdapter = new MenuListAdapter(this, groups, children);
		expandableList.setAdapter(menuAdapter);
	}

	public final void setupMenuData() {
		groups = new ArrayList<>();
		children = new HashMap<>();
		
		StatusInfo sg1 = new StatusInfo();
		sg1.setMessage("PLN");
		// The code field holds a drawable resource id here, which getGroupView later sets as the
		// icon.
		sg1.setCode(R.drawable.ic_pln);
		
		groups.add(sg1);

		List<String> child1 = new ArrayList<>();
		child1.add("Postpaid");
		child1.add("Prepaid");
		
		// Keyed by the instance taken from the list, which is the same object the adapter's
		// lookups pass in.
		children.put(groups.get(0), child1);
	}
	
    public class MenuListAdapter extends BaseExpandableListAdapter {
    	public List<StatusInfo> groups;
    	public HashMap<StatusInfo, List<String>> children;
    	public Context context;

        public MenuListAdapter(Context context, List<StatusInfo> groups, HashMap<StatusInfo, List<String>> children) {
            this.context = context;
            this.groups = groups;
            this.children = children;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Resolves the group object first, then its child list; a group with no map entry
            // fails here.
            return children.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

       	/**
       	 * A row is inflated and filled only when convertView is null; a recycled view is returned
       	 * without new text. Layouts exist only for (0,0) and (0,1), which covers both rows of the
       	 * single group.
       	 */
       	@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
       		String childText = (String) getChild(groupPosition, childPosition);
       		if (convertView == null) {
       			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       			// Position (0,0) gets the accordion header, with the child label as its heading.
       			if (groupPosition == 0 && childPosition == 0) {
       				convertView = inflater.inflate(R.layout.deposit_sub_header, null);
                   	AccordionView txtView = (AccordionView) convertView.findViewById(R.id.deposit_item_submenu);
                   	txtView.setHeadingString(childText);
               	}
               	if (groupPosition == 0 && childPosition == 1) {
               		convertView = inflater.inflate(R.layout.list_item, null);
                   	TextView txtView = (TextView) convertView.findViewById(R.id.item_submenu);
                   	txtView.setText(childText);
               	}
       		}
       		return convertView;
       	}

   		/**
   		 * Must match the values getChildType returns, 0 and 1, so the list keeps a separate
   		 * recycle pool for each layout.
   		 */
   		@Override
       	public int getChildTypeCount() {
       		return 2;
       	}

   		@Override
       	public int getChildType(int groupPosition, int childPosition) {
       		// For example, group 0 child 1 gives type 1, the plain text row.
       		return groupPosition == 0 && childPosition == 0 ? 0 : 1;
       	}

   		@Override
        public int getChildrenCount(int groupPosition) {
            // Counts through the same map lookup as getChild, so both agree on the rows of each
            // group.
            return children.get(groups.get(groupPosition)).size();
        }

       	@Override
       	public Object getGroup(int groupPosition) {
       		return groups.get(groupPosition);
       	}

   		@Override
       	public int getGroupCount() {
       		return groups.size();
       	}

   		/**
   		 * Ids are plain positions, and hasStableIds reports false, so the list does not treat them
   		 * as stable across data changes.
   		 */
   		@Override
       	public long getGroupId(int groupPosition) {
       		return groupPosition;
       	}

   		@Override
       	public View getGroupView(int groupPosition, boolean isExpanded,
               View convertView, ViewGroup parent) {
               // Unlike child rows, the group row is rebound on every call, whether or not the
               // view is recycled.
               StatusInfo groupInfo = (StatusInfo) getGroup(groupPosition);
               if (convertView == null) {
                   LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   convertView = inflater.inflate(R.layout.list_group, null);
               }
               ImageView groupIcon = convertView.findViewById(R.id.iconimage);
               TextView txtView = convertView.findViewById(R.id.group_submenu);
           	   txtView.setText(groupInfo.getMessage());
               groupIcon.setImageResource(groupInfo.getCode());
               return convertView;
       	}

   		@Override
       	public boolean hasStableIds() {
       		return false;
       	}

   		/**
   		 * Every child row reports itself as selectable.
   		 */
   		@Override
       	public boolean isChildSelectable(int groupPosition, int childPosition) {
       		return true;
       	}

    }

}
