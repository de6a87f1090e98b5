package com.zennodor.activities;

import android.app.Activity;

/** Train booking confirmation between the schedule list (kij) and the ticket receipt (kip). */
public class kic extends Activity {
}
