package contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.zennodor.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;

/**
 * A searchable contact list; the rows fill in their phone numbers asynchronously, one task per
 * bound row.
 */
public class ContactsListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    // Defines the ID for the cursorloader here
    private static final int CONTACTS_LOADER_ID = 0;
    // Holds the current search filter for the cursorloader
    public String currentFilter = null;

    /**
     * Both branches give the column that the selection filters on for a non-empty name.
     */
    @SuppressLint("InlinedApi")
    public static String sortColumn = (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

    public static class ViewHolder {
        public TextView displayNameView;
        public TextView phoneView;
        public TextView labelView;
        public View separatorView;
        public PhoneDetailsTask phoneDetailsTask;
    }

    // The fields in the queries
    public static final String[] projection = {
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.LOOKUP_KEY,
    };

    // An adapter that binds the result Cursor to the ListView
    public SimpleCursorAdapter adapter;
    /**
     * Set on attach; the attach step throws if the activity does not implement the listener.
     */
    public OnContactSelectedListener listener;
    public SearchView searchView;
    public Handler handler;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_contact:
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                startActivity(intent);
                return true;
            case android.R.id.home:
                // No return follows, so after finish() this falls through to the default case.
                getActivity().finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enable the options menu.
        setHasOptionsMenu(true);

        // Initializes the loader
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {ContactsContract.Contacts.DISPLAY_NAME};
        int[] toViews = {R.id.display_name}; // The TextView in the layout

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it when loading finishes.
        adapter = new ContactsAdapter(
                getActivity(), R.layout.list_item_contacts,
                null,
                fromColumns,
                toViews
        );
        setListAdapter(adapter);
        // Enables fast-scrolling
        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnContactSelectedListener) activity;
        } catch(ClassCastException e) {
            // A dialog built from a failing attach may never appear, because the exception below
            // stops the attach.
            showMessageDialog("error1");
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler=new Handler();
        // Inflates the main fragment layout
        return inflater.inflate(R.layout.fragment_contacts_list, container, false);
    }

    /**
     * Callback used by the search view when the results are submitted.
     *
     * @param query Search query.
     * @return {@code true} if the query has been handled by the listener, {@code false}
     * to let the SearchView perform the default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Called when the query text field changes.
     *
     * @param newText New search text.
     * @return {@code true} if the query has been handled by the listener.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed. Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

        // Don't do anything if the filter hasn't actually changed.
        // Prevents restarting the loader when restoring state.
        if (currentFilter == null && newFilter == null) {
            return true;
        }

        if (currentFilter != null && currentFilter.equals(newFilter)) {
            return true;
        }

        currentFilter = newFilter;
        // Restarting the loader rebuilds the query through onCreateLoader with the new filter.
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
        return true;
    }

    /**
     * Called which the SearchView is closed.
     *
     * @return {@code true} if the close event has been handled by the listener.
     */
    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            // Clearing the query with submit set passes an empty text to onQueryTextChange, which
            // resets the filter to null.
            searchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is set in getView, and every row built by this adapter has one.
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        String phoneNumber = viewHolder.phoneView.getText().toString();
        String displayName = viewHolder.displayNameView.getText().toString();

        // A contact with several numbers is passed on by its ID,
        // otherwise the shown number is selected directly
        if(phoneNumber.equals(getString(R.string.label_multiple_numbers))) {
            // Here id is the row ID from the adapter, which is the contact _ID column of the
            // loader cursor.
            listener.onMultipleNumbersSelected(id);
        } else {
            // While a row's task is still running, the phone text may still be the layout default
            // when this is read.
            listener.onContactSelected(phoneNumber, displayName);
        }
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defines the query's URI
        Uri uri = currentFilter != null
                ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(currentFilter))
                : ContactsContract.Contacts.CONTENT_URI;
        // Only contacts with a non-empty name and a phone number
        String selection = "((" +
                sortColumn +
                " NOTNULL) AND (" +
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("+sortColumn+" != '' ))";

        // Run the query on a background thread
        return new CursorLoader(
                getActivity(),
                uri,
                projection,
                selection,
                null,
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY+" COLLATE LOCALIZED ASC"
        );
    }

    // Called when the LoaderManager has finished getting the result Cursor
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swapping the cursor through swapCursor() also rebuilds the section indexer for fast scroll.
        adapter.swapCursor(data);
    }

    // Called when the loader is resetting
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor keeps the old indexer, while getSections() then reports null sections.
        adapter.swapCursor(null);
    }

    public final void showMessageDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("List kontak");
        builder.setIcon(R.drawable.rc1);
        builder.setMessage( message );
        builder.setPositiveButton("OK",null);
        builder.show();
    }


    /**
     * Class to support asynchronous loading of phone numbers
     */
    public class PhoneDetailsTask extends AsyncTask<Long, Void, Void> {
        /**
         * A weak reference lets a row view that has scrolled away be collected before the task
         * finishes.
         */
        public final WeakReference<View> viewRef;
        public String phoneNumber;
        public String phoneLabel;
        public PhoneDetailsTask(View v) {
            viewRef = new WeakReference<View>(v);
        }

        @Override
        public Void doInBackground(Long...contactIdValues) {
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };
            // Only the first argument is used; execute must be passed exactly one contact ID.
            long contactId = contactIdValues[0];
            Activity activity = getActivity();
            // the screen has gone: there is no row to fill
            if (activity == null) return null;
            Cursor cursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);

            // The fields are filled only when there is exactly one number; otherwise phoneNumber
            // stays null.
            if(cursor != null && cursor.moveToFirst() && cursor.getCount() == 1){
                // Extract phone type and label
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int phoneType = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                phoneLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), phoneType, phoneLabel).toString();
            }
            // The cursor is closed on every path, even when the row count is not 1.
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        @Override
        public void onPostExecute( Void result) {
            final View view = viewRef.get();
            if(view != null && getActivity() != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // A null phoneNumber means zero or several numbers, so the row shows the
                // multiple-numbers label.
                if (phoneNumber != null) {
                    viewHolder.phoneView.setText(phoneNumber);
                    viewHolder.labelView.setText(phoneLabel);
                    viewHolder.labelView.setVisibility(View.VISIBLE);
                    viewHolder.separatorView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.phoneView.setText(getString(R.string.label_multiple_numbers));
                    viewHolder.labelView.setVisibility(View.GONE);
                    viewHolder.separatorView.setVisibility(View.GONE);
                }
            }
        }
    }

    public class ContactsAdapter extends SimpleCursorAdapter implements SectionIndexer {
        public AlphabetIndexer indexer;

        public ContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // A recycled row would still show the number of the contact it showed before
            viewHolder.phoneView.setText("");
            // Each bind starts a new query; its result is written to whatever row the view shows
            // when it finishes.
            viewHolder.phoneDetailsTask = new PhoneDetailsTask(view);
            viewHolder.phoneDetailsTask.execute(contactId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            try {
                if (convertView == null) {
                    // The field mContext is used as the Context for inflating new rows.
                    LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_item_contacts, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.displayNameView = (TextView) convertView.findViewById(R.id.display_name);
                    viewHolder.labelView = (TextView) convertView.findViewById(R.id.phone_label);
                    viewHolder.phoneView = (TextView) convertView.findViewById(R.id.phone_number);
                    viewHolder.separatorView = convertView.findViewById(R.id.label_separator);
                    convertView.setTag(viewHolder);
                } else {
                    // A recycled view keeps its task in its holder, and cancelling it stops a
                    // stale number from landing in the reused row.
                    viewHolder = (ViewHolder) convertView.getTag();
                    // Cancel any prior phoneNumber task still running
                    viewHolder.phoneDetailsTask.cancel(true);
                }
            } catch (Exception e) {
                // Errors are shown in a dialog and not rethrown, and the superclass still builds
                // the row.
                showMessageDialog("error2" + e.toString());
            }
            return super.getView( position, convertView, parent);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            if(cursor != null) {
                // Sections are a space followed by A to Z, so names that start outside these
                // letters are placed by the indexer's ordering.
                indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
            return super.swapCursor(cursor);
        }

        @Override
        public Object[] getSections() {
            // Returns null until a cursor has been loaded.
            return indexer == null ? null : indexer.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            // Assumes a cursor has already been swapped in, since indexer is null before that.
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

    }

}
