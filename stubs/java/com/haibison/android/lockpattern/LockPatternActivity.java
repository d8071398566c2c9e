package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Stand-in for the lock-pattern library's LockPatternActivity (not served). A 3x3 grid of dots,
 * numbered 1 to 9: the pattern is the order in which they are touched. ACTION_CREATE_PATTERN returns
 * the new pattern in EXTRA_PATTERN; ACTION_COMPARE_PATTERN returns RESULT_OK once the pattern
 * entered equals the EXTRA_PATTERN it was given.
 */
public class LockPatternActivity extends Activity {
	public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
	public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
	public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
	public static final int MIN_DOTS = 4;

	private final StringBuilder entered = new StringBuilder();
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setText(isCreate() ? "Draw a pattern of at least " + MIN_DOTS + " dots" : "Draw your pattern");
		root.addView(message);
		GridLayout grid = new GridLayout(this);
		grid.setColumnCount(3);
		for (int i = 1; i <= 9; i++) {
			final char dot = (char) ('0' + i);
			Button button = new Button(this);
			button.setText(String.valueOf(dot));
			button.setOnClickListener(v -> touch(dot));
			grid.addView(button);
		}
		root.addView(grid);
		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(v -> done());
		root.addView(done);
		setContentView(root);
	}

	private boolean isCreate() {
		return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
	}

	/** Adds a dot to the pattern; a dot already in it is passed over, as on the drawn grid. */
	public void touch(char dot) {
		if (entered.indexOf(String.valueOf(dot)) < 0) {
			entered.append(dot);
		}
	}

	/** Ends the drawing: returns the pattern (create) or checks it (compare). */
	public void done() {
		char[] pattern = entered.toString().toCharArray();
		entered.setLength(0);
		if (isCreate()) {
			if (pattern.length < MIN_DOTS) {
				message.setText("Connect at least " + MIN_DOTS + " dots");
				return;
			}
			// Returned after one drawing; the library asks for the pattern again to confirm it.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
			finish();
		} else if (Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
			setResult(RESULT_OK);
			finish();
		} else {
			message.setText("Wrong pattern, try again");
		}
	}
}
