/*
 * List adapter that shows RecordItem rows, each with a name, an idpel and a fixed recycle bin
 * icon, and narrows the rows by a case-insensitive match on the name. items is the list being
 * shown and allItems is the full list from the constructor. getCount, getItem and getView read
 * items, while the filter searches allItems and, when it publishes, swaps items and refreshes the
 * list. Row views are reused through a ViewHolder stored in each view's tag.
 */
package app.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennodor.R;
import app.model.RecordItem;


import java.util.ArrayList;

public class RecordAdapter extends BaseAdapter implements Filterable {
	 
	  public Context context;
	    public int itemLayout;
	    /**
	     * Rows currently shown; replaced by each published filter result.
	     */
	    public ArrayList<RecordItem> items;
	    public CustomerFilter filter;
	    /**
	     * Full list given to the constructor; it is the same object as items until a filter result
	     * replaces items, and the filter always searches this one.
	     */
	    public ArrayList<RecordItem> allItems;
	 
	    public RecordAdapter(Context context, int itemLayout, ArrayList<RecordItem> items) {
	        this.context = context;
	        this.itemLayout = itemLayout;
	        this.items = items;
	        allItems = items;
	    }

	    @Override
	    public int getCount() {
	        return items.size();
	    }
	 
	    @Override
	    public Object getItem(int arg0) {
	        return items.get(arg0);
	    }

	    @Override
	    public long getItemId(int position) {
	        // Ids are positions, so after filtering changes items the same id refers to a
	        // different record.
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A fresh holder is made on each call but is replaced by the tagged one when
	        // convertView is reused.
	        ViewHolder holder = new ViewHolder();
	 
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // With a null parent, the layout params of the row's root in the item layout are
	            // not applied.
	            convertView = inflater.inflate(itemLayout, null);
	 
	            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
	            holder.idpelText = (TextView) convertView.findViewById(R.id.txtidpel);
	            holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);

	 
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	 
	        RecordItem data = items.get(position);
	 
	        holder.nameText.setText(data.getName());
	        holder.idpelText.setText(data.getIdpel());
	        // Every row shows the same drawable, whatever its record.
	        holder.icon.setImageResource(R.drawable.recyclebin);
	 
	        return convertView;
	    }
	 
	    public class ViewHolder {
	        public TextView nameText, idpelText;
	        public ImageView icon;
	    }
	 
	    //Filter
	    @Override
	    public Filter getFilter() {
	        // Created once and reused, so each adapter keeps a single filter.
	        if (filter == null) {
	            filter = new CustomerFilter();
	        }
	        return filter;
	 
	    }
	 
	    public class CustomerFilter extends Filter {
	 
	        /**
	         * Runs on a background thread. Both the name and the constraint are uppercased, so
	         * "bud" matches "Budi" because "BUDI" contains "BUD". Each match is rebuilt as a new
	         * RecordItem from its id, name and idpel, with null as the fourth argument.
	         */
	        @SuppressWarnings({ "rawtypes", "unchecked" })
	        @Override
	        public FilterResults performFiltering(CharSequence constraint) {
	            // We implement here the filter logic
	            if (constraint == null || constraint.length() == 0) {
	                // No filter implemented we return all the list
	                FilterResults results = new FilterResults();
	                // A null or empty constraint restores the full list object itself, not a copy.
	                results.values = allItems;
	                results.count = allItems.size();
	                return results;
	            } else {
	                // We perform filtering operation
	                ArrayList nList = new ArrayList();
	 
	                for (int i = 0; i < allItems.size(); i++) {
	                    if (allItems.get(i).getName().toUpperCase()
	                    	.contains(constraint.toString().toUpperCase())) {
	                        nList.add(new RecordItem(
	                        	allItems.get(i).getId(),
	                            allItems.get(i).getName(),
	                            allItems.get(i).getIdpel(),null));
	                    }
	                }
	 
	                FilterResults results = new FilterResults();
	                results.values = nList;
	                results.count = nList.size();
	 
	                return results;
	 
	            }
	        }
	 
	        /**
	         * Runs on the UI thread and replaces items with the result list, so getCount and
	         * getView show it after the refresh.
	         */
	        @SuppressWarnings({ "unchecked" })
	        @Override
	        public void publishResults(CharSequence constraint, FilterResults results) {
	            // Now we have to inform the adapter about the new list filtered
	            items = (ArrayList) results.values;
	            notifyDataSetChanged();

	        }
	    }
	}
