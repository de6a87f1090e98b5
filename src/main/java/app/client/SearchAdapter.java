/*
 * Shows a list of strings in list rows and narrows it by a case-insensitive substring search. The
 * adapter keeps two lists: allItems, which the filter always scans, and visibleItems, which the
 * row methods read. The filter builds a new list of matches off the UI thread, and publishing it
 * replaces visibleItems and asks the list to redraw, so filtering never changes allItems.
 */
package app.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zennodor.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements Filterable{

	public ItemFilter filter = new ItemFilter();
	
	 /**
     * The full content that the filter searches.
     */
    public List<String> allItems = null;
	
    /**
     * Holds the filtered data by constraint.
     */
    public List<String> visibleItems = null;
    
    public LayoutInflater inflater;

    
    /**
     * Both fields start as the same list object, so until the first filter result is published
     * every row comes straight from the caller's list.
     */
    public SearchAdapter(Context context, List<String> array) {
        this.visibleItems = array;
        this.allItems = array;
        inflater = LayoutInflater.from(context);
    }
    
    // this class caches the references to views
    public static class ItemViewHolder {
        public TextView label;
    }
	
    
    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions in the current filtered list, so the same id names a different
        // string after each filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;

        // A recycled row already carries its holder in its tag, so the text view lookup runs only
        // once per inflated row.
        if (convertView == null) {
            // inflate the layout
            convertView = inflater.inflate(R.layout.list_item2, null);

            // Setup our ViewHolder pattern
            holder = new ItemViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.list_item_text_view);
            convertView.setTag(holder);
        }
        else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        // Fill in view values with data from the data collection
        holder.label.setText(this.visibleItems.get(position));

        return convertView;
    }
    
	@Override
	public Filter getFilter() {
		return this.filter;
	}
	
	public class ItemFilter extends Filter {
		 
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
 
            // NOTE: this function is *always* called from a background thread, and
            // not the UI thread.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            
            final List<String> list = allItems;

            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<String>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(constraint)) {
                    nlist.add(filterableString);
                }
            }

            result.values = nlist;
            result.count = nlist.size();
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is the ArrayList built in performFiltering, so the cast holds.
            visibleItems = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}
