package app.model;

import android.graphics.drawable.Drawable;

/** One stored row of the INBOX or RECORD table: its id, name (date or customer name) and idpel; the row icon is the adapter's. */
public class RecordItem {

	private final int id;
	private final String name;
	private final String idpel;

	/**
	 * All fields are final and set only here. A NULL column read from a cursor arrives as null.
	 */
	public RecordItem(int id, String name, String idpel, Drawable image) {
		this.id = id;
		this.name = name;
		this.idpel = idpel;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIdpel() {
		return idpel;
	}
}
