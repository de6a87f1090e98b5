/*
 * Shows every phone number of one contact, whose ID comes from the "contact_id" argument.
 * onActivityCreated queries the phone data rows for that contact, puts the name from the first row
 * into the header view and hands the cursor to an adapter that turns each row's type code into a
 * readable label. A tap on a row passes the shown number and header name to the host activity,
 * which onAttach stores as the listener.
 */
package contacts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennodor.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

public class ContactDetailFragment extends ListFragment {
    public Cursor cursor;
    public TextView displayNameView;
    /**
     * Set in onAttach from the host activity, so it is present before any list click reaches
     * onListItemClick.
     */
    public OnContactSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_detail, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface fails here at attach time, with a message
        // naming the activity, rather than later on the first click.
        try {
            listener = (OnContactSelectedListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The caller must set this argument; a missing key makes getLong return 0, which matches
        // no contact and leaves the list empty.
        long contactId = getArguments().getLong("contact_id");
        Activity activity = getActivity();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
        // The "?" is bound to wherevalues, so the ID is passed as a query argument; each returned
        // row is one phone number of the contact.
        String whereclause = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] wherevalues = {Long.toString(contactId)};
        cursor = activity.getContentResolver().query(
                uri,
                projection,
                whereclause,
                wherevalues,
                null
        );

        // Searched through the activity's window, so the fragment's inflated layout must already
        // be attached.
        displayNameView = (TextView) activity.findViewById(R.id.display_name);
        // Every row carries the same display name, so the first row is enough; with no rows the
        // header keeps its layout text.
        if(cursor.moveToFirst()) {
            displayNameView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        }
        // TYPE is mapped to the label view only to bind something there; bindView then replaces
        // that raw integer with readable text.
        ListAdapter adapter = new ContactDetailAdapter(
                getActivity(),
                R.layout.list_item_phone_number,
                cursor,
                new String[] {ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER},
                new int[] {R.id.label, R.id.phone_number}
        );
        // The adapter takes over the cursor, so it is read on the main thread and is not closed
        // here but when the view goes.
        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cursor.close();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The number is read back from the row's bound view, so it is exactly the text the user
        // saw.
        String phoneNumber = ((TextView) v.findViewById(R.id.phone_number)).getText().toString();
        String displayName = displayNameView.getText().toString();
        listener.onContactSelected(phoneNumber, displayName);
    }

    public class ContactDetailAdapter extends SimpleCursorAdapter {
        public ContactDetailAdapter(
                Context context,
                int layout,
                Cursor c,
                String[] from,
                int[] to) {
            super(context, layout, c, from, to, 0);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            super.bindView(v, context, cursor);

            // Extract phone type and label
            TextView labelView = (TextView) v.findViewById(R.id.label);
            // getTypeLabel turns the stored type code into localized text, and for a custom type
            // it returns the row's own LABEL text instead.
            int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            labelView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(ContactDetailFragment.this.getResources(), phoneType, customLabel).toString());
        }

    }
}
