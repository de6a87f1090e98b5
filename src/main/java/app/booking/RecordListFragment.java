/*
 * Lists the INBOX rows of RECORDDB.sqlite, filters them by the text field, and deletes one after a
 * long press and a confirmation. onCreateView inflates rootView, then onActivityCreated calls
 * setupList, which builds the list, creates the shared database helper and loads the rows.
 * confirmDelete and reloadRecords both go through that static helper, so they need setupList to
 * have run first.
 */
package app.booking;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zennodor.R;

import app.home.RecordAdapter;
import app.model.RecordItem;

import java.util.ArrayList;

public class RecordListFragment extends Fragment {
    /**
     * Static, so every instance uses the helper created by the most recent setupList.
     */
    public static RecordDatabase database;
    public ListView listView;
    public ArrayList<RecordItem> items;
    public RecordAdapter adapter = null;
    public TextView filterText;
    public View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_record_list, container, false);
        return rootView;
    }

    /**
     * Must run after onCreateView, because it reads views from rootView; onActivityCreated, which
     * calls it, comes after onCreateView.
     */
    public final void setupList()
    {
        // Permits disk access on the main thread for every API level above 9, so the queries
        // below, which run on the UI thread, raise no StrictMode violations.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // list view
        listView = (ListView) rootView.findViewById(R.id.listView);
        items = new ArrayList<>();
        // The adapter is backed by items itself, so loads clear and refill that list and then call
        // notifyDataSetChanged.
        adapter = new RecordAdapter(getContext(), R.layout.rowinbox, items);
        listView.setAdapter(adapter);

        filterText = (TextView) rootView.findViewById(R.id.txtdapil);

        // Each setupList builds a new helper at version 1; since onCreate creates nothing, the
        // INBOX table must already exist or the query below throws.
        database = new RecordDatabase(getContext(),"RECORDDB.sqlite", null, 1);

        Cursor cursor = database.query("SELECT * FROM INBOX");
        items.clear();
        // One drawable instance is shared by every row.
        Drawable image = getResources().getDrawable(R.drawable.recyclebin);
        while (cursor.moveToNext())
        {
            // Columns are read by position from SELECT *, so the table's column order must be id,
            // date, title.
            int id = cursor.getInt(0);
            String date = cursor.getString(1);
            String title = cursor.getString(2);
            items.add(new RecordItem(id, date, title, image));
        }
        adapter.notifyDataSetChanged();

        if(items.size() == 0)
        {
            // Shown only when the table has no rows, not when a filter hides them.
            Toast.makeText(getContext(), "No record found...", Toast.LENGTH_SHORT).show();
        }

        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Forwards the full current text on every change, so the shown rows always match
                // what is typed.
                adapter.getFilter().filter(s.toString());
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // A local one-entry array that shadows the field; the chosen index is 0 for
                // Delete.
                final CharSequence[] items = {"Delete"};

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle("Choose an action");

                alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if(item == 0) {
                            try {
                                // map the list position to the record id
                                Cursor cursor = database.query("SELECT id FROM INBOX");
                                ArrayList<Integer> arrID = new ArrayList<Integer>();
                                while (cursor.moveToNext()) {
                                    arrID.add(cursor.getInt(0));
                                }

                                // the position is in the shown (possibly filtered) list: its row holds the id
                                confirmDelete(((RecordItem) adapter.getItem(position)).getId());
                            } catch (Exception ex) {
                                Log.e("error", ex.getMessage());
                            }
                        }

                    }

                });

                alertDialog.show();

                return true;
            }
        });

    }

    public final void confirmDelete(final int idRecord)
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("Warning!!");
        dialog.setMessage("Are you sure to delete?" + idRecord);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try
                {
                    // The list is reloaded even when the delete fails, so it always shows what the
                    // table now holds.
                    database.deleteById(idRecord);
                    Toast.makeText(getContext(), "Delete successfully", Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex)
                {
                    Log.e("error", ex.getMessage());
                }
                reloadRecords();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Repeats the load from setupList, then reapplies the current filter text so a filtered list
     * stays filtered after a delete.
     */
    public final void reloadRecords()
    {
        Cursor cursor = database.query("SELECT * FROM INBOX");
        items.clear();
        Drawable image = getResources().getDrawable(R.drawable.recyclebin);
        while (cursor.moveToNext())
        {
            int id = cursor.getInt(0);
            String date = cursor.getString(1);
            String title = cursor.getString(2);
            items.add(new RecordItem(id, date, title, image));
        }
        adapter.notifyDataSetChanged();
        adapter.getFilter().filter(filterText.getText());
    }
}
