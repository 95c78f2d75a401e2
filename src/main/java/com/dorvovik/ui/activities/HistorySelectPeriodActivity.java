/*
 * Lets the user choose a from-day and a to-day and hands them back as epoch milliseconds. Callers
 * launch it with startForResult and read the result with getDateFrom and getDateTo, which use the
 * same extra keys as the request. onCreate seeds both pickers from the request. The button checks
 * the order, widens the end to cover its whole day and finishes with RESULT_OK.
 */
package com.dorvovik.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import client.info.R;

import com.dorvovik.ui.stuff.DorvovikToast;

import java.util.Calendar;
import java.util.Date;

// Picks the history period: whole days, from the start of the first to the end of the last
public class HistorySelectPeriodActivity extends Activity {

	private static final String EXTRA_FROM = "from";
	private static final String EXTRA_TO = "to";

	private DatePicker mDateFrom;
	private DatePicker mDateTo;

	public static void startForResult(Activity from, int requestCode, Date dateFrom, Date dateTo) {
		Intent intent = new Intent();
		intent.setClass(from, HistorySelectPeriodActivity.class);
		intent.putExtra(EXTRA_FROM, dateFrom.getTime());
		intent.putExtra(EXTRA_TO, dateTo.getTime());
		from.startActivityForResult(intent, requestCode);
	}

	public static Date getDateFrom(Intent data) {
		// A missing extra yields the epoch (0 ms), so these getters suit only a result that this
		// activity set.
		return new Date(data.getLongExtra(EXTRA_FROM, 0));
	}

	public static Date getDateTo(Intent data) {
		return new Date(data.getLongExtra(EXTRA_TO, 0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_history_period);

		long now = System.currentTimeMillis();
		mDateFrom = (DatePicker) findViewById(R.id.date_from);
		mDateTo = (DatePicker) findViewById(R.id.date_to);
		// Without an extra the picker shows today.
		setPicker(mDateFrom, getIntent().getLongExtra(EXTRA_FROM, now));
		setPicker(mDateTo, getIntent().getLongExtra(EXTRA_TO, now));

		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar from = Calendar.getInstance();
				// clear() zeroes the time fields, so each date starts at local midnight.
				from.clear();
				from.set(mDateFrom.getYear(), mDateFrom.getMonth(), mDateFrom.getDayOfMonth());

				Calendar to = Calendar.getInstance();
				to.clear();
				to.set(mDateTo.getYear(), mDateTo.getMonth(), mDateTo.getDayOfMonth());

				// Equal days pass and make a one-day period.
				if (to.before(from)) {
					DorvovikToast.showToast(HistorySelectPeriodActivity.this,
							getString(R.string.InvalidPeriod));
					return;
				}

				// up to the end of the last day
				to.add(Calendar.DAY_OF_MONTH, 1);
				// Day D 00:00:00.000 plus one day minus 1 ms gives D 23:59:59.999 local time, so
				// the last day is fully included.
				to.add(Calendar.MILLISECOND, -1);

				Intent data = new Intent();
				data.putExtra(EXTRA_FROM, from.getTimeInMillis());
				data.putExtra(EXTRA_TO, to.getTimeInMillis());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void setPicker(DatePicker picker, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Calendar.MONTH and DatePicker both count months from 0, so the value passes straight
		// through.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
