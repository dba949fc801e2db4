/*
 * Turns a list of SaleReport objects into list rows. Each row shows the sale's date span, title,
 * description and a combined address line. Rows for sales that ended more than 16 hours ago are
 * drawn in grey. The list given to the constructor is kept as-is, so changes to it appear in the
 * next getCount and getView calls.
 */
package com.telvono;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.sales.SaleReport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class SaleListAdapter extends BaseAdapter {


    private LayoutInflater inflater;
    /**
     * Raw list, but getView casts every element to SaleReport, so it must hold only SaleReport
     * objects.
     */
    private List sales;
    /**
     * Taken from the first row's date view and reused to give non-grey rows their normal colour.
     */
    ColorStateList defaultTextColors = null;

    public SaleListAdapter(Activity activity, List saleReports) {
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sales = saleReports;
    }

    @Override
    public int getCount() {
        return sales.size();
    }

    @Override
    public Object getItem(int location) {
        return sales.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.myposting_list_item,null);
        TextView date = view.findViewById(R.id.myposting_date);
        TextView title = view.findViewById(R.id.myposting_title);
        TextView description = view.findViewById(R.id.myposting_description);
        TextView address = view.findViewById(R.id.myposting_address);

        SaleReport saleReport = (SaleReport) sales.get(position);
        // minDate and maxDate are epoch seconds, shown in UTC with US day names; for example, a
        // minDate of 0 prints as "Thu 1/1/70".
        DateFormat formatter = new SimpleDateFormat("E M/d/yy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        String timeStamp = formatter.format(new Date(saleReport.minDate * 1000L));
        // The end date is added only when the span is at least 86400 seconds. A sale from 0 to
        // 86399 shows one date, while one ending at 86400 shows "Thu 1/1/70 - Fri 1/2/70".
        if (saleReport.maxDate - saleReport.minDate >= TimeUnit.DAYS.toSeconds(1)) {
            timeStamp += " - " + formatter.format(new Date(saleReport.maxDate * 1000L));
        }
        date.setText(timeStamp);

        title.setText(saleReport.title);
        description.setText(saleReport.description);
        address.setText(saleReport.address + ", " + saleReport.sellerName + ", " + saleReport.contactPhone);

        // Only the first call captures the colours, from a freshly inflated view before any grey
        // has been applied.
        if (defaultTextColors == null) {
            defaultTextColors = date.getTextColors();
        }

        // grey out sales that ended more than 16 hours ago
        if (saleReport.maxDate * 1000L + TimeUnit.HOURS.toMillis(16L) < System.currentTimeMillis()) {
            // maxDate is in seconds, so it is scaled to milliseconds before the 16-hour grace
            // period is added and the result is compared with the clock.
            date.setTextColor(Color.GRAY);
            title.setTextColor(Color.GRAY);
            description.setTextColor(Color.GRAY);
            address.setTextColor(Color.GRAY);
        } else {
            date.setTextColor(defaultTextColors);
            title.setTextColor(defaultTextColors);
            description.setTextColor(defaultTextColors);
            address.setTextColor(defaultTextColors);
        }
        return view;
    }
}
