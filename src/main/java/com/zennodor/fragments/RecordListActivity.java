package com.zennodor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.zennodor.R;
import com.zennodor.fragments.pln.PlnNontaglisFragment2;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.fragments.pln.PlnPrepaidFragment2;

import java.util.ArrayList;

import app.home.RecordAdapter;
import app.home.RecordDatabase;
import app.model.RecordItem;

/**
 * The saved customer numbers (table RECORD). Picking one reopens the payment screen whose number
 * the payment screens stored in pref "pos" before opening this list, with the number as "kontakn"
 * and the "status" the screen handed this list (Finance's company).
 */
public class RecordListActivity extends Activity {

	/** The screens by their "pos" value. */
	static final Class<?>[] SCREENS = {PlnPostpaidFragment2.class, PlnPrepaidFragment2.class,
			PlnNontaglisFragment2.class, Bpjs.class, Finance.class, Telkom.class, Pdam2.class};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);
		final ArrayList<RecordItem> items = new ArrayList<>();
		RecordDatabase database = new RecordDatabase(this, "RECORDDB.sqlite", null, 1);
		// Newest first. All rows are copied before the cursor and database are closed.
		Cursor cursor = database.queryRaw("SELECT id, name, idpel FROM RECORD ORDER BY id DESC");
		while (cursor.moveToNext()) {
			items.add(new RecordItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), null));
		}
		cursor.close();
		database.close();

		final RecordAdapter adapter = new RecordAdapter(this, R.layout.rowinbox, items);
		ListView list = findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Reads through the adapter rather than items, because filtering shifts positions.
			RecordItem item = (RecordItem) adapter.getItem(position);
			// With no "pos" stored, the default 0 opens PlnPostpaidFragment2.
			int pos = getSharedPreferences("kodepp", MODE_PRIVATE).getInt("pos", 0);
			Intent back = new Intent(this, SCREENS[pos]);
			back.putExtra("kontakn", item.getIdpel());
			// "status" is passed through unchanged from the screen that opened this list.
			back.putExtra("status", getIntent().getStringExtra("status"));
			startActivity(back);
			// finish keeps the list out of the back stack of the reopened screen.
			finish();
		});
		EditText search = findViewById(R.id.txtdapil);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every keystroke; the filter applies its result asynchronously.
				adapter.getFilter().filter(s);
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}
}
