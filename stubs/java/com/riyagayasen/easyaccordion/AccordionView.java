/*
 * Stand-in for the EasyAccordion library's AccordionView (not served for androidx): a heading
 * that shows or hides the view's own children when tapped; called members only.
 */
package com.riyagayasen.easyaccordion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AccordionView extends LinearLayout {

	private final TextView heading;
	private boolean expanded = true;

	public AccordionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		heading = new TextView(context);
		heading.setPadding(16, 16, 16, 16);
		heading.setOnClickListener(v -> toggle());
		addView(heading);
	}

	public void setHeadingString(String text) {
		heading.setText(text);
	}

	private void toggle() {
		expanded = !expanded;
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
	}
}
