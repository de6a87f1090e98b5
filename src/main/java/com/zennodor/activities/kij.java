/*
 * Turns a train schedule string from the launching intent into one row per train and shows the
 * rows in a list through a ResultAdapter. Tapping a row opens kic with the row's fields, along
 * with the incoming "jumlah" and "inq" extras. All per-train lists are filled together inside
 * onCreate, so a list position points to the same train in each one. If parsing fails, the error
 * is printed and the list gets no adapter. Back opens Mi.
 */
package com.zennodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennodor.R;

import app.booking.ResultAdapter;

import java.util.ArrayList;

public class kij extends Activity{

	/**
	 * Parallel lists where index n in each one describes the same train; they are built in
	 * onCreate and read by position in the click listener.
	 */
	public ArrayList<String> trainNames ;
	public ArrayList<String> origins;
	public ArrayList<String> destinations;
	public ArrayList<String> departures;
	public ArrayList<String> arrivals;
	public ArrayList<String> seatClasses;
	public ArrayList<String> subclasses;
	public ArrayList<String> prices;
	public ArrayList<String> availability;
	public ArrayList<Integer> seatCounts;
	public String scheduleBody="";
	public String schedule="";
	public String origin="";
	
	public ListView trainList;
    public Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.kailist_main);
        Intent i = getIntent();
		// Getting attached intent data
        schedule = i.getStringExtra("jadwal");
		// Keeps the untouched extra for the next activity, because schedule is overwritten below
		// with each train entry in turn.
		origin = schedule;
		String inq = i.getStringExtra("inq");
		String jumlah = i.getStringExtra("jumlah");
        
		trainList = (ListView) findViewById(R.id.listkai);

		try {
			// The schedule needs at least one ';', and the text after the first one is the body;
			// with no ';', kai[1] throws and the catch below handles it.
			final String[] kai = schedule.split("[;]");
			scheduleBody = kai[1];
			// The body starts with two 10-character codes: characters 0-9 are the destination and
			// 10-19 the origin. A body shorter than 20 characters throws.
			String originCode = scheduleBody.substring(10,20);
			String destinationCode = scheduleBody.substring(0,10);			
			
		trainNames = new ArrayList<>();
		origins = new ArrayList<>();
		destinations = new ArrayList<>();
		departures = new ArrayList<>();
		arrivals = new ArrayList<>();
		seatClasses = new ArrayList<>();
		subclasses = new ArrayList<>();
		prices = new ArrayList<>();
		availability = new ArrayList<>();

		// one entry per '@' separator
		char[] charArray = schedule.toCharArray();
		// Counts '@' in the whole raw schedule, and that count is the number of trains read. For a
		// body "HDR@a@b" the count is 2 and the split gives [HDR, a, b], so entries 1 and 2 are
		// read and the header at index 0 is skipped.
		int atcount = 0;
		for (char c : charArray) {
	            if (c == '@') {
	                atcount += 1;
	            }
	        }
		
		final String[] entries = scheduleBody.split("[@]");

		
		for (int ctr=1; ctr<=atcount;ctr++) {
		
			schedule=entries[ctr];

			// Fields used by index: 0-1 form the name label, 2-3 the arrival lines, 4-5 the
			// departure lines, 6 the price, 9 the subclass, 10 the class code and 11 availability;
			// an entry with fewer than 12 fields throws.
			String[] details = schedule.split("[|]");
			trainNames.add(details[1].trim() + " - @ " + details[0]);
			origins.add(originCode);
			destinations.add(destinationCode);


			departures.add(details[4]+ "\n" + details[5]);
			arrivals.add(details[2] + "\n" + details[3]);

			String kls = details[10].trim();
			// "E" or "B" in any case maps to a class label; any other code, including an empty
			// one, becomes "Ekonomi".
			kls = kls.equalsIgnoreCase("E") ? "Eksekutif" : kls.equalsIgnoreCase("B") ? "Bisnis" : "Ekonomi";
			seatClasses.add(kls);

			subclasses.add(details[9]);
			prices.add(details[6]);
			availability.add(details[11]);
		}
		
		// The adapter gets these same list instances, so rows and the click lookup share one
		// source.
		ArrayAdapter<String> adapter = new ResultAdapter(this, trainNames,
				origins, destinations, departures, arrivals, seatClasses, subclasses, prices, availability, seatCounts);		
		trainList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		} catch(Exception e)
        {
			e.printStackTrace();
        }
		
		
    
		// Registered even when parsing failed; in that case the list has no rows to click.
		trainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
	       @Override
	       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
                		  String trainName = trainNames.get(position);
                		  Toast.makeText(getApplicationContext(), trainName,Toast.LENGTH_SHORT).show();
                		  
                		  // jumlah first, then name, origin, destination, departure, arrival,
                		  // class, subclass and price, joined by '|'; availability is not sent.
                		  String confirm = jumlah + "|" + trainNames.get(position) + "|" + origins.get(position) + "|"+ destinations.get(position)+
                					"|"+ departures.get(position)+"|"+ arrivals.get(position)+ "|"+ seatClasses.get(position)+ "|"+ subclasses.get(position)+ "|"+
                					prices.get(position);
                		  Intent paymentChoice = new Intent(getBaseContext(), kic.class);
                		  paymentChoice.putExtra("confirm", confirm);
						  paymentChoice.putExtra("origin", origin);
						  paymentChoice.putExtra("jumlah", jumlah);
                		  paymentChoice.putExtra("inq", inq);
						  startActivity(paymentChoice);
                		  // Finishing here means back from kic does not return to this list.
                		  finish();
                    
                } 	catch(Exception e)
                {
                      e.printStackTrace();
                }

	} 
	});
	
	}
	
	@Override
    public void onBackPressed() {
		// Back goes to Mi and removes this screen instead of returning to the previous one.
		Intent in = new Intent(getApplicationContext(), Mi.class);
	    startActivity(in) ;
	    this.finish();
    }

}
