package contactpicker;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import contacts.ContactDetailFragment;
import contacts.ContactsListFragment;
import contacts.OnContactSelectedListener;

/**
 * Picks a phone number from the contacts: the contact list, then the numbers of a contact that
 * has several. The number goes back as "kontakn", with the caller's "status", to the screen named
 * by the extra "caller".
 */
public class ContactsPickerActivity extends FragmentActivity implements OnContactSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a first create. After recreation the fragment manager restores the list, and
		// adding it again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ContactsListFragment()).commit();
		}
	}

	@Override
	public void onContactSelected(String phone, String displayName) {
		try {
			// "caller" must be a fully qualified activity name. A missing extra makes
			// Class.forName throw the NullPointerException caught below.
			Intent back = new Intent(this, Class.forName(getIntent().getStringExtra("caller")));
			back.putExtra("kontakn", phone);
			back.putExtra("status", getIntent().getStringExtra("status"));
			startActivity(back);
		} catch (ClassNotFoundException | NullPointerException e) {
			e.printStackTrace();
		}
		// Finishes even when the caller cannot be resolved, so the picker never stays open.
		finish();
	}

	@Override
	public void onMultipleNumbersSelected(long contactId) {
		ContactDetailFragment detail = new ContactDetailFragment();
		Bundle args = new Bundle();
		args.putLong("contact_id", contactId);
		detail.setArguments(args);
		// On the back stack, so Back returns from the numbers to the contact list.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, detail).addToBackStack(null).commit();
	}
}
