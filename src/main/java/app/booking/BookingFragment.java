/*
 * Drives a train search screen. The user picks origin and destination from suggestion lists, a
 * date from a month grid and a passenger count, and the search button sends one request line over
 * the SocketClient that SearchTask opens when the view is built. Sending starts a progress dialog
 * ticked by a worker thread. A reply comes through the client's listener, sets cancelled so the
 * worker stops, and reaches onProgressUpdate, which opens kij or shows a short message. If no
 * reply comes before the bar fills, the worker closes the session itself.
 */
package app.booking;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennodor.R;
import com.zennodor.activities.kij;

import app.client.SocketClient;

import app.core.util.AmountFormatter;
import app.common.DayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Fields are public and shared between the UI thread, the progress worker in startProgress and the
 * socket listener; cancelled is written by the listener and the search button and read by the
 * worker.
 */
public class BookingFragment  extends Fragment implements View.OnClickListener {
    // The progress dialog
    public ProgressDialog progressDialog = null;

    // progress to be incremented
    public int progressIncrement = 1;

    // Flag to check whether the progress is finished
    public boolean finished = false;

    // Flag to stop the progress thread
    public boolean cancelled = false;

    /**
     * Loaded from R.array.po in onCreateView; the request and reply code index entries 12, 33, 34
     * and 41, so the array needs at least 42 items.
     */
    public String[] strings;

    /**
     * Null until SearchTask.doInBackground assigns it; each send or disconnect checks for null
     * first, and the search button sends nothing while it is null.
     */
    public SocketClient bridge;

    /**
     * Raw text of the passenger field from the last search tap, forwarded unchanged as the jumlah
     * extra when a reply opens kij.
     */
    public String passengers = "";

    /**
     * Padded origin, padded destination and the ddMMyyyy date joined; set only when a request is
     * actually sent, and forwarded as the inq extra.
     */
    public String selectedDate = "";

    // Handler of the progress dialog.
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler()
    {
        // Updates the progress bar
        @Override
        public void handleMessage(Message msg)
        {
            // Each message from the worker in startProgress adds progressIncrement, 1 by default,
            // on the thread that built the fragment; against a maximum of 100 that is about 100
            // ticks.
            progressDialog.incrementProgressBy(progressIncrement);
        }
    };

    public Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Both senders, the progress worker and SearchTask.onPostExecute, use what 0,
                // which this switch accepts without doing anything.
                case 0:
                {
                    break;
                }
            }
        }
    };

    /**
     * currentMonth is the month shown in the title and the grid; iterCalendar starts as a separate
     * copy and only fillDates moves it.
     */
    public GregorianCalendar currentMonth, iterCalendar;
    public DayAdapter dayAdapter;
    public Handler handler;
    public SearchTask searchTask;
    /**
     * Handed to dayAdapter by fillDates, which clears and refills it on each run.
     */
    public ArrayList<String> dates;

    @Override
    public void onViewCreated(View _view, Bundle savedInstanceState) {
        super.onViewCreated(_view, savedInstanceState);
        getActivity().setTitle("Kereta Api");
    }

    /**
     * Shows a fresh horizontal dialog and starts a worker that ticks it every 500 ms; at 1 per
     * tick toward 100, a search with no reply runs out after roughly 50 seconds. The loop ends
     * early once cancelled is true, which the SearchTask listener sets on any reply.
     */
    public void startProgress(final View _view)
    {
        progressDialog = new ProgressDialog(_view.getContext());
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Request ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Repeat till progress reaches the maximum
                    while (progressDialog.getProgress() < progressDialog.getMax())
                    {
                        // Sleep for 500 milliseconds
                        Thread.sleep(500);

                        // Update the progress bar
                        progressHandler.sendMessage(progressHandler.obtainMessage());

                        // Check if the operation was cancelled
                        if (cancelled)
                        {
                            // Clear the interrupted status of the thread
                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();

                            // Set progress to 0
                            progressDialog.setProgress(0);
                            break;
                        }
                    }

                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    // Posted on either exit path: one more increment, and a what-0 message that
                    // messageHandler ignores.
                    progressHandler.sendEmptyMessage(0);
                    messageHandler.sendEmptyMessage(0);

                    // When the progress is complete, dismiss the progress dialog
                    if (progressDialog.getProgress() >= 99)
                    {
                        // Reached when the loop ran to the maximum without a reply zeroing the
                        // bar: the dialog closes, the session gets the same send("1") then
                        // disconnect pair used in onProgressUpdate and onDestroy, and finished
                        // records the timeout.
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        finished = true;
                        if(bridge != null)
                        {
                            bridge.send("1");
                            bridge.disconnect();
                        }

                        stopSearch();
                    }
                }
                catch (InterruptedException ex)
                {
                    Log.e("Error thread", ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Redraws after currentMonth changed. The adapter rebuilds its days, fillDates is queued on
     * handler rather than run now, and the title is looked up in the activity's view tree, so this
     * needs the fragment attached and onCreateView already run, since handler and dayAdapter are
     * set there.
     */
    public void refreshCalendar()
    {
        TextView title = (TextView) getActivity().findViewById(R.id.title);

        dayAdapter.refreshDays();
        dayAdapter.notifyDataSetChanged();
        handler.post(fillDates);

        title.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
    }

    /**
     * Changes currentMonth in place; dayAdapter was handed the same object, so callers follow with
     * refreshCalendar to redraw.
     */
    public void nextMonth()
    {
        int month = currentMonth.get(Calendar.MONTH);

        // December rolls to day 1 of January of the next year; getActualMinimum(MONTH) gives 0,
        // January.
        if(month == 11) {
            currentMonth.set((currentMonth.get(GregorianCalendar.YEAR) + 1), currentMonth.getActualMinimum(GregorianCalendar.MONTH), 1);
        }
        else
        {
            // add keeps the day within the new month (31 January gives 28 or 29 February)
            currentMonth.add(GregorianCalendar.MONTH, 1);
        }
    }

    /**
     * Each run clears dates, refills it and hands it to dayAdapter. The loop also moves
     * iterCalendar forward one day per pass, seven days per run, and nothing here resets it.
     */
    public Runnable fillDates = new Runnable()
    {
        @Override
        public void run()
        {
            dates.clear();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            for (int i = 0; i < 7; i++)
            {
                String itemValue = df.format(iterCalendar.getTime());
                iterCalendar.add(Calendar.DATE, 1);
                dates.add("2012-09-12");
                dates.add("2012-10-07");
                dates.add("2012-10-15");
                dates.add("2012-10-20");
                dates.add("2012-11-30");
                dates.add("2012-11-28");
            }

            dayAdapter.setItems(dates);
            dayAdapter.notifyDataSetChanged();
        }
    };

    public void previousMonth()
    {
        int month = currentMonth.get(Calendar.MONTH);

        // January rolls back to day 1 of December of the previous year; getActualMaximum(MONTH)
        // gives 11.
        if (month == 0) {
            currentMonth.set((currentMonth.get(GregorianCalendar.YEAR) - 1), currentMonth.getActualMaximum(GregorianCalendar.MONTH), 1);
        }
        else {
            currentMonth.add(GregorianCalendar.MONTH, -1);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Only the send button's id is routed; clicks from any other view passed to this listener
        // are ignored.
        if(view.getId()==R.id.sendMessageButton)
            onSendClicked(view);
    }

    public final void showToast(String message)
    {
        // getActivity() is dereferenced, so this throws NullPointerException if called while the
        // fragment is detached.
        Context context = getActivity().getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    public void onSendClicked(View view)
    {
    }

    public void stopSearch()
    {
        // Removes pending callbacks and messages whose token is bridge; while bridge is null, the
        // token is null and everything queued on messageHandler is cleared.
        messageHandler.removeCallbacksAndMessages(bridge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View fView = inflater.inflate(R.layout.kai, container, false);
        fView.setClickable(true);

        // The search button.
        Button searchButton = (Button) fView.findViewById(R.id.searchkai);

        // The pp value is read once per view creation and goes into every request built by this
        // view, so a later change to it applies only after the view is rebuilt.
        SharedPreferences prefspp = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        final String PPDB = prefspp.getString("pp", "kodepp");

        strings = getResources().getStringArray(R.array.po);
        String[] suggestion = getResources().getStringArray(R.array.denomkota);

        final AutoCompleteTextView kotaA = (AutoCompleteTextView) fView.findViewById(R.id.kotaasal);
        final AutoCompleteTextView kotat = (AutoCompleteTextView) fView.findViewById(R.id.kotatujuan);
        // One suggestion adapter serves both city fields; the search button later keeps only the
        // text before the first '-' of each field.
        final ArrayAdapter<String> adapterSuggest = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,suggestion);
        kotaA.setAdapter(adapterSuggest);
        kotat.setAdapter(adapterSuggest);
        final EditText tgl = (EditText)fView.findViewById(R.id.tgl);

        final EditText editPenumpang = (EditText)fView.findViewById(R.id.penumpang);

        // Changes the default locale for the whole process, not only this screen.
        Locale.setDefault(Locale.US);

        currentMonth = (GregorianCalendar) GregorianCalendar.getInstance();
        // Cloned so fillDates can advance iterCalendar without moving the month that the title and
        // dayAdapter show.
        iterCalendar = (GregorianCalendar) currentMonth.clone();
        dates = new ArrayList<String>();

        // dayAdapter is handed the currentMonth object itself, not a copy, which nextMonth and
        // previousMonth later change in place.
        dayAdapter = new DayAdapter(getActivity(), currentMonth);
        final GridView gridview = (GridView) fView.findViewById(R.id.gridview);
        gridview.setAdapter(dayAdapter);
        // Grid and header stay hidden until the date field is touched, and are hidden again after
        // a day is picked.
        gridview.setVisibility(View.GONE);

        handler = new Handler();
        // Posted rather than run inline, so the first fill happens after onCreateView returns.
        handler.post(fillDates);

        TextView title = (TextView) fView.findViewById(R.id.title);
        title.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));

        RelativeLayout previous = (RelativeLayout) fView.findViewById(R.id.previous);

        final RelativeLayout lyheader = (RelativeLayout)fView.findViewById(R.id.header);
        lyheader.setVisibility(View.GONE);

        // Never shown; it gives progressDialog a value so a reply reaching onProgressUpdate before
        // any search does not dismiss a null dialog.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        searchTask = new SearchTask();
        searchTask.owner = this;
        // The session is opened once per view creation, and bridge stays null until doInBackground
        // has run on the background thread.
        searchTask.execute();

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
                refreshCalendar();
            }
        });

        tgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridview.setVisibility(View.VISIBLE);
                lyheader.setVisibility(View.VISIBLE);
            }
        });

        tgl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                gridview.setVisibility(View.VISIBLE);
                lyheader.setVisibility(View.VISIBLE);
                // Returning true consumes the touch, so the field's own touch handling, focus and
                // keyboard do not run; the click listener above serves clicks that come without a
                // touch.
                return true;
            }
        });

        RelativeLayout next = (RelativeLayout) fView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
                refreshCalendar();
            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id)
            {
                ((DayAdapter) parent.getAdapter()).setSelected(v);

                // The entry at the cell's position is read as dash-separated with the day third;
                // leading zeros are stripped before parsing, so "07" gives 7.
                String selectedGridDate = DayAdapter.dayString.get(position);
                int aySel = Integer.parseInt(selectedGridDate.split("-")[2].replaceFirst("^0*", ""));

                // a day of the previous or next month was picked from the grid
                if((aySel > 10) && (position < 8))
                {
                    // A day above 10 in the first cells (position below 8) belongs to the previous
                    // month, e.g. position 2 holding day 29; a day below 7 past position 28
                    // belongs to the next, e.g. position 33 holding day 3. The shown month flips
                    // before the date is used.
                    previousMonth();
                    refreshCalendar();
                }
                else if((aySel < 7) && (position > 28))
                {
                    nextMonth();
                    refreshCalendar();
                }

                ((DayAdapter) parent.getAdapter()).setSelected(v);

                showToast(selectedGridDate);
                gridview.setVisibility(View.GONE);
                lyheader.setVisibility(View.GONE);

                // The picked text is written as it stands; the search button later slices it at
                // fixed positions.
                tgl.setText(selectedGridDate);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                try
                {
                    // Only the part before the first '-' of each city field is kept and padded to
                    // 10 by AmountFormatter.pad.
                    String[] dasal = kotaA.getText().toString().split("[-]");
                    String[] dator = kotat.getText().toString().split("[-]");
                    String fdasal = AmountFormatter.pad(dasal[0], 10);
                    String fdator = AmountFormatter.pad(dator[0], 10);
                    // date as ddMMyyyy
                    String tdc = tgl.length() < 10 ? "" : tgl.getText().toString().substring(8, 10) + tgl.getText().toString().substring(5, 7) + tgl.getText().toString().substring(0, 4);

                    passengers = editPenumpang.getText().toString();
                    // Request line: a colon and two spaces, strings[33], destination before
                    // origin, the date, strings[12], the pp value, '@' and strings[34].
                    String otg = ":  " + strings[33] + fdator + fdasal + tdc + strings[12] + PPDB + "@" + strings[34] ;

                    // An empty count is caught by the validation below; the field takes digits only,
                    // and a count too long for an int is over the maximum anyway.
                    int iPenumpang = passengers.trim().length() == 0 ? 0 : passengers.length() > 9 ? Integer.MAX_VALUE : Integer.valueOf(editPenumpang.getText().toString());

                    // Until SearchTask has created the client, a tap builds the request but sends
                    // nothing and shows nothing.
                    if (bridge != null)
                    {
                        // validate input data

                        if(fdasal.trim().length() == 0
                                || fdator.trim().length() == 0
                                || tdc.trim().length() == 0
                                || passengers.trim().length() == 0)
                            showToast("Silahkan isi semua data terlebih dulu.");
                        else
                        {
                            // A count of 5 or more is refused here, so no request is sent and no
                            // dialog starts.
                            if (iPenumpang > 4)
                                showToast("Maksimal 4 orang.");
                            else {
                                selectedDate = fdasal + fdator + tdc;
                                // Reset before sending: a fast reply sets cancelled on the
                                // listener's thread, and resetting after send could wipe that out.
                                cancelled = false;
                                bridge.send(otg);

                                // The request goes out before the dialog and worker start; if a
                                // reply already set cancelled, the worker stops after its first
                                // tick.
                                startProgress(view);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, such as a non-numeric count or a strings array too short for
                    // the indexes above, is only printed, and the tap has no visible effect.
                    ex.printStackTrace();
                }
            }
        });

        return fView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(getActivity().isFinishing())
        {
            // do nothing
        }

        // Cancelling interrupts the background thread; a session still open ends as on the other
        // screens, so its reader does not take the next screen's replies.
        searchTask.cancel(true);
        // The session is closed only if the client still reports connected.
        if (bridge != null && bridge.connected) {
            bridge.send("1");
            bridge.disconnect();
        }
    }

    public class SearchTask extends AsyncTask<String, String, SocketClient>
    {
        public BookingFragment owner = null;

        @Override
        public SocketClient doInBackground(String... urls)
        {
            // Runs on the background thread and writes the fragment's bridge field. The listener
            // is called per reply, sets cancelled so the progress worker stops, and publishes the
            // reply to onProgressUpdate on the UI thread; once the task is cancelled in onDestroy,
            // published replies are dropped.
            bridge = new SocketClient(getActivity(), new SocketClient.ResponseListener()
            {
                @Override
                public void onResponse(String reason)
                {
                    cancelled = true;
                    publishProgress(reason);
                }
            });

            bridge.startReader();

            // Returns null, so onPostExecute always receives null; the client is reached through
            // bridge instead.
            return null;
        }

        @Override
        public void onPostExecute(SocketClient result)
        {
            super.onPostExecute(result);

            if(getActivity().isFinishing())
            {
                //do nothing
            }
            messageHandler.sendEmptyMessage(0);
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            try
            {
                // Every reply closes and zeroes the dialog first, whatever its content.
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                finished = false;

                String msgre = values[0];

                // Replies longer than 20 characters are compared on their first six characters
                // with strings[41], ignoring case; a match opens kij with the full reply, the
                // passenger text and selectedDate, finishes this activity and ends the session. A
                // long reply without a match shows nothing.
                if (msgre.length() > 20)
                {
                    String kai = msgre.substring(0, 6);
                    if (kai.equalsIgnoreCase(strings[41]))
                    {
                        Intent rec;
                        rec = new Intent(getActivity().getBaseContext(), kij.class);
                        rec.putExtra("jadwal", values[0]);
                        rec.putExtra("jumlah", passengers);
                        rec.putExtra("inq", selectedDate);
                        startActivity(rec);
                        getActivity().finish();

                        // Same send("1") then disconnect pair as the timeout path in
                        // startProgress.
                        if (bridge != null)
                        {
                            bridge.send("1");
                            bridge.disconnect();
                        }
                        stopSearch();
                    }
                }
                else if (msgre.substring(0, 5).equalsIgnoreCase("00000"))
                {
                    // Replies of 20 characters or fewer that start with 00000 show their second
                    // ';' field with '%' removed, e.g. "00000;abc%" shows "abc". A reply shorter
                    // than 5 characters or with no ';' throws, and the catch shows the raw reply
                    // instead.
                    String msg = msgre.split("[;]")[1];
                    String fmsg = msg.replace("%", "");
                    showToast(fmsg);
                }
            }
            catch (Exception ex)
            {
                showToast(values[0]);
            }
        }
    }
}
