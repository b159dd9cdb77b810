/*
 * A button that shows the chosen date and opens a date picker dialog when tapped. The dialog
 * starts at the current selection or at today's midnight. Its OK button delivers the pick to
 * onDateSet, and its Reset button clears the selection. Code can set the date through setTimestamp
 * or setSelectedDate, which call onDateSet with no picker view. selectedDate is the only date
 * state: null means no date, and onDateSet is where the text is updated and the listener is
 * notified.
 */
package net.velrotor.android.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Calendar;

import kr.co.pelsanex.farmingwholesale.R;
import kr.co.pelsanex.farmingwholesale.S;

import net.velrotor.android.utility.ViewUtil;
import net.velrotor.java.ValueUtil;

/**
 * Button을 이용한 날짜 Picker
 */

public class DatePickerButton extends AppCompatButton implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Null when no date is chosen. Otherwise it holds only year, month and day, with the time
     * fields cleared.
     */
    private Calendar selectedDate;
    /**
     * Holds the open dialog so onDateSet can check whether that dialog was cancelled.
     */
    private FDatePickerDialog datePickerDialog;

    public DatePickerButtonListener listener;
    /**
     * Read only when the text is formatted, so a change shows after the next date is set.
     */
    public boolean showDayOfWeek = true;

    public DatePickerButton(Context context) {

        super(context);

        init();
    }

    public DatePickerButton(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public DatePickerButton(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        init();
    }

    public interface DatePickerButtonListener {
        void onDateSet(DatePickerButton datePickerButton);
        void onDateReset(DatePickerButton datePickerButton);
    }

    private void init() {

        // Adds 5 dp padding on every side, a calendar icon at the start and bold text, and makes
        // the button its own click handler.
        int padding = (int) ViewUtil.dipToPixels(getContext(), 5.0f);

        setPadding(padding, padding, padding, padding);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date_range_black_24dp, 0, 0, 0);
        setTypeface(null, Typeface.BOLD);

        setOnClickListener(this);
    }

    /** 취소 여부를 기록하는 DatePickerDialog */
    public static class FDatePickerDialog extends DatePickerDialog {

        /**
         * Set when the dialog is cancelled, so a date callback that arrives afterwards can be
         * ignored.
         */
        public boolean cancelled = false;

        public FDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            super(context, listener, year, monthOfYear, dayOfMonth);
        }

        public FDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void cancel() {

            this.cancelled = true;

            super.cancel();
        }
    }

    public static Calendar getTodayCalendar() {

        Calendar originCalendar = Calendar.getInstance(S.LOCALE);
        Calendar todayCalendar = Calendar.getInstance(S.LOCALE);

        // clear() drops the time fields, so the result is midnight of today in the default time
        // zone, with the day copied from a second calendar.
        todayCalendar.clear();
        todayCalendar.set(Calendar.YEAR, originCalendar.get(Calendar.YEAR));
        todayCalendar.set(Calendar.MONTH, originCalendar.get(Calendar.MONTH));
        todayCalendar.set(Calendar.DAY_OF_MONTH, originCalendar.get(Calendar.DAY_OF_MONTH));

        return todayCalendar;
    }

    private void showDatePicker() {

        Calendar calendar = selectedDate != null ? selectedDate : getTodayCalendar();

        datePickerDialog = new FDatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The dialog itself handles OK, which is how DatePickerDialog passes the picked values to
        // this button's onDateSet.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Reset runs onDateSet with zeros, so the listener receives onDateSet with a null
                // date and then onDateReset.
                selectedDate = null;

                onDateSet(null, 0, 0, 0);

                if (listener != null) {
                    listener.onDateReset(DatePickerButton.this);
                }
            }
        });

        datePickerDialog.show();
    }

    public void setTimestamp(long timestamp) {
        // ValueUtil.getCalendar turns the timestamp into a calendar, and only its year, month and
        // day are kept.
        Calendar calendar = ValueUtil.getCalendar(timestamp, S.LOCALE);
        this.onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {

        if (v == this) {
            showDatePicker();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Skip callbacks from a dialog the user cancelled. Calls from code pass no view and are
        // always taken.
        if (view != null && datePickerDialog != null && datePickerDialog.cancelled) {
            return;
        }

        if (selectedDate == null) {
            selectedDate = Calendar.getInstance(S.LOCALE);
        }

        // Clearing first makes getSelectedTimestamp give midnight of the chosen day.
        selectedDate.clear();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, monthOfYear);
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Timestamps in this class are seconds, so the milliseconds are divided by 1000.
        String formattedDate = ValueUtil.getFormattedDate(getContext(), S.LOCALE, S.DATE_FORMAT, selectedDate.getTimeInMillis() / 1000, showDayOfWeek);

        // (0, 0, 0) means the date was reset
        if (year == 0 && monthOfYear == 0 && dayOfMonth == 0) {
            selectedDate = null;
            setText(null);
        }
        else {
            setText(formattedDate);
        }

        // Fires on every set, including resets and dates set from code.
        if (listener != null) {
            listener.onDateSet(this);
        }

        // The dialog is dropped once a date is taken.
        datePickerDialog = null;
    }

    /**
     * Returns seconds at midnight of the chosen day, or 0 when nothing is chosen.
     */
    public long getSelectedTimestamp() {
        if (selectedDate != null) {
            return selectedDate.getTimeInMillis() / 1000;
        }
        else {
            return 0;
        }
    }

    /**
     * Returns the internal calendar, not a copy. Changing it alters the timestamp without updating
     * the text.
     */
    public Calendar getSelectedDate() {
        return this.selectedDate;
    }

    /**
     * A null date clears the selection like the Reset button, except that onDateReset is not
     * called.
     */
    public void setSelectedDate(Calendar date) {
        if (date == null) {
            onDateSet(null, 0, 0, 0);
        }
        else {
            onDateSet(null, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Orders the two seconds values ascending, whichever button holds the later date. An unset
     * button counts as 0, so an unset start and an end of 86400 give {0, 86400}.
     */
    public static long[] getDateRangeTimestamps(DatePickerButton dateFrom, DatePickerButton dateTo) {

        long timestampFrom = dateFrom.getSelectedTimestamp();
        long timestampTo = dateTo.getSelectedTimestamp();

        if (timestampFrom < timestampTo) {
            return new long[] {timestampFrom, timestampTo};
        }
        else {
            return new long[] {timestampTo, timestampFrom};
        }
    }
}
