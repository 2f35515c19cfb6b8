/*
 * Represents one root name with its encoded form, an activity window and an ordered list of
 * DenNodes that share that window. applyTimeWindow cuts the window into consecutive equal slices,
 * one per DEN in list order. setTimePeriod reruns applyTimeWindow whenever the window moves, but
 * DENs added later get slices only when applyTimeWindow is called again. pickActiveDen returns the
 * DEN whose slice holds the current time. serializeDens gives the colon-joined names that
 * DenManager caches.
 */
package com.pritatra.openvpn.den;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Wrapper class for DEN "root" records.  Supports different periods of activation and
 * deactivation.  Internally maintains a list of DENs associated with the root.
 */
public class DenRoot {
    public static final String TAG = "DenRoot";

    private String encodedName;
    private String name;
    private ArrayList<DenNode> dens;
    private Date startTime;
    private Date endTime;

    public DenRoot(String name, String encodedName, Date startTime, Date endTime) {
        this.encodedName = encodedName;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dens = new ArrayList<DenNode>();
    }

    public DenRoot(String name, String encodedName, long startTime, long endTime) {
        this(name, encodedName, new Date(startTime), new Date(endTime));
    }

    public String getEncodedName() {
        return encodedName;
    }

    public String getName() {
        return name;
    }

    public void addDen(DenNode node) {
        dens.add(node);
    }

    public boolean hasDens() {
        return dens.size() > 0;
    }

    public void applyTimeWindow() {
        long startTime = this.startTime.getTime();
        long endTime = this.endTime.getTime();
        int count = dens.size();
        if (count > 0) {
            // Integer division drops any remainder: with a window of 0 to 10 ms and three DENs,
            // the slice is 3 and the windows become 0–3, 4–7 and 8–11.
            long slice = (endTime - startTime) / count;
            for (DenNode den : dens) {
                long denEndTime = startTime + slice;
                den.setTimePeriod(startTime, denEndTime);
                // Starting the next slice one millisecond later keeps neighbouring windows from
                // sharing an instant, since isActive includes both ends.
                startTime = denEndTime + 1;
            }
        }
    }

    public DenNode pickActiveDen() {
        // Pick the first DEN in the list that is marked active.
        if (dens.size() < 1) {
            return null;
        }
        // Returns the first DEN in list order whose window contains now, or null if none does.
        for (DenNode den: dens) {
            if (den.isActive()) {
                return den;
            }
        }
        return null;
    }

    public boolean isActive() {
        Date now = new Date();
        if (now.before(startTime) || now.after(endTime)) {
            return false;
        }
        return true;
    }

    public void setTimePeriod(long start, long end) {
        this.startTime = new Date(start);
        this.endTime = new Date(end);
        Log.d(TAG, "Resetting den root " + this.name + " time period to start: " + this.startTime.getTime() + "(" + this.startTime + "), end: " +
                this.endTime.getTime() + "(" + this.endTime + ")");
        // Re-slicing here keeps the DEN windows in step with the root's new period.
        this.applyTimeWindow();
    }

    /**
     * No trailing separator is added, and an empty list gives an empty string. List order is kept,
     * so DENs reloaded from the cache get the same slices.
     */
    public String serializeDens() {
        StringBuilder builder = new StringBuilder();
        Iterator<DenNode> iter = dens.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next().getName());
            if (iter.hasNext()) {
                builder.append(":");
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String retStr = "DNS Name: " + this.name + "\n" +
                "Start: " +  sdf.format(this.startTime) + "\n" +
                "End: " +  sdf.format(this.endTime) + "\n" +
                "DEN List: " + serializeDens() + "\n";
        return retStr;
    }
}
