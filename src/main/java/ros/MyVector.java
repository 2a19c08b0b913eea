/*
 * Collects byte-array records for a saver. Writers call addLimited on current, and toggle hands
 * the filled queue over as processing. Writers and the toggle share one lock, so an add always
 * lands wholly in one queue. The fields toJSON reports, dropped, largest and saves, track rejected
 * records, peak queue size and the save count.
 */
package ros;

import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * Double buffer: entries are added to current while processing is worked on, and toggle swaps the
 * roles. Unless unlimited, current is capped at allowedSavedTableSize.
 */
public class MyVector {

    public long dropped = 0;
    /**
     * Copied from CDatabaseManager when the object is created; later changes there do not reach
     * this instance.
     */
    public int allowedSavedTableSize = CDatabaseManager.allowedSavedTableSize;
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    ArrayDeque<byte[]> low = new ArrayDeque<byte[]>();
    ArrayDeque<byte[]> high = new ArrayDeque<byte[]>();
    public ArrayDeque<byte[]> current = low;
    public ArrayDeque<byte[]> processing = high;
    long totalsavetime;
    long maxsavetime;
    long maxattime;

    JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("dropped", dropped);
        ret.put("largest", largest);
        ret.put("saves", saves);
        return ret;

    }

    public long getAveragesavetime() {
        // Guards the division so that an instance with no saves reports 0.
        if (saves == 0)
            return 0;
        return totalsavetime / saves;
    }

    public long getTotalsavetime() {
        return totalsavetime;
    }

    public long getMaxsavetime() {
        return maxsavetime;
    }

    public long getTotalsaves() {
        return saves;
    }

    public String getMaxAttime() {
        if (maxattime == 0)
            return "Never";
        return CROSUtils.getDateLong(maxattime);

    }

    boolean islow = true;
    int toggles = 0;

    public synchronized void toggle() {
        if (islow) {
            current = high;
            processing = low;
        } else {
            current = low;
            processing = high;
        }
        islow = !islow;
        toggles++;
    }

    boolean unlimited = false;

    public MyVector(boolean unlimited) {

        this.unlimited = unlimited;
    }

    /**
     * A return value of 0 means no cap applies.
     */
    public int getMaxSize() {
        if (unlimited)
            return 0;
        else
            return allowedSavedTableSize;
    }

    public long getDropped() {
        return dropped;
    }

    public int getLargest() {
        return largest;
    }

    public int size() {
        return current.size();
    }


    @Override
    public String toString() {
        return "current:" + current.size() + "processing:" + processing.size() + " dropped:" + dropped + " maxSize:" + getMaxSize() + " largest:" + largest;
    }

    public synchronized boolean addLimited(byte[] data) {
        // largest records the size before this add, so with a cap of 3 it peaks at 3, when the
        // fourth add is refused.
        if (current.size() > largest) {
            largest = current.size();
        }
        if (!unlimited && current.size() >= allowedSavedTableSize) {
            dropped++;
            return false;
        }
        current.add(data);
        return true;
    }

    public void drop() {
        // Records cleared from current count as dropped, the same as records refused by
        // addLimited.
        dropped = dropped + current.size();
        current.clear();
    }

    void cleanStats() {
        dropped = 0;
        largest = 0;
    }
}
