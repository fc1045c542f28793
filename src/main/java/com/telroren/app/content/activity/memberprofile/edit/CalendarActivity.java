/*
 * Lets the user pick one date on a CalendarView and returns it to the calling screen as a
 * yyyy-MM-dd string. The caller passes a field key in "typeName", an optional starting date in
 * "typeVal" and an optional heading in "typeTitle". onCreate reads these, sets the calendar to the
 * starting date and, for "birthday", limits which dates can be picked. Each tap on a day rewrites
 * typeVal through setDate, and the confirm menu item returns typeName and typeVal with RESULT_OK.
 */
package com.telroren.app.content.activity.memberprofile.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.app.R;
import com.telroren.app.framework.Pixel.AppPixel;

import java.util.Calendar;
import java.util.regex.Pattern;

public class CalendarActivity extends AppCompatActivity {

    /**
     * Both start empty so the trim and equals calls below still work when the caller leaves out
     * the extras.
     */
    private String typeName = "";
    private String typeVal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Setup the Toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();

        if(intent.hasExtra("typeName")){
            typeName = intent.getStringExtra("typeName");
        }

        if(intent.hasExtra("typeVal")){
            typeVal = intent.getStringExtra("typeVal");
        }

        TextView mToolbarTitle = (TextView) findViewById(R.id.my_toolbar_title);
        String title = typeName;
        // A title that is blank after trimming is ignored, and typeName is shown instead.
        if (intent.hasExtra("typeTitle") && !intent.getStringExtra("typeTitle").trim().isEmpty()) {
            title = intent.getStringExtra("typeTitle");
        }
        mToolbarTitle.setText(title);

        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView);

        // typeVal is expected as yyyy-MM-dd
        if (!typeVal.trim().isEmpty()) {
            // Splitting "1990-03-07" gives 1990, 03 and 07. Calendar months start at zero, so
            // month 3 is stored as 2. Fields that are not set, such as the hour, keep the current
            // time.
            String[] tokens = typeVal.split(Pattern.quote("-"));
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(tokens[0]));
            cal.set(Calendar.MONTH, Integer.parseInt(tokens[1]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[2]));
            calendarView.setDate(cal.getTimeInMillis());
        }

        // a birthday must be at least 18 years ago
        if (typeName.equals("birthday")) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -18);
            calendarView.setMaxDate(cal.getTimeInMillis());
        }
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView reports months from 0, so adding 1 turns March (2) into 3 before
                // formatting.
                setDate(view, year, month + 1, dayOfMonth);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "CalendarActivity");
    }

    /**
     * Builds a zero-padded string, shows it briefly as a toast and keeps it in typeVal for the
     * confirm action; for example, year 2001, month 3, day 7 gives "2001-03-07". Only taps change
     * typeVal, so a preset date the user never changes is returned as it came in.
     */
    private void setDate(CalendarView view, int year, int month, int dayOfMonth) {
        Toast.makeText(getApplicationContext(), String.valueOf(year) + "-" + (month<10?"0":"") + String.valueOf(month) + "-" + (dayOfMonth<10?"0":"") + String.valueOf(dayOfMonth), Toast.LENGTH_LONG).show();
        typeVal = String.valueOf(year) + "-" + (month<10?"0":"") + String.valueOf(month) + "-" + (dayOfMonth<10?"0":"") + String.valueOf(dayOfMonth);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_confirm:
                // If no date was preset or picked, no result is set, and the caller gets Android's
                // default RESULT_CANCELED.
                if (!typeVal.trim().isEmpty()) {
                    Intent intentBack = new Intent();
                    intentBack.putExtra("typeName", typeName);
                    intentBack.putExtra("typeVal", typeVal);
                    setResult(RESULT_OK,intentBack);
                }

                this.finish();

                return true;
            // The Up arrow closes the screen without a result and drops any picked date.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
