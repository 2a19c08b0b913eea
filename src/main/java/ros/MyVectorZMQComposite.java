/*
 * Buffers byte[][] messages in three deques whose roles rotate: addLimited appends to whichever
 * deque is current until it holds maxAllowed entries, and counts every refusal. toggle shifts
 * which deque is current, wait and processing, so new input goes to a fresh deque while the others
 * are handled. dropped, largest and saves feed toJSON and toString, and cleanStats resets the
 * first two.
 */
package ros;

import java.util.ArrayDeque;

import org.json.JSONObject;

public class MyVectorZMQComposite{
    public long dropped = 0;
    int largest = 0;
    long lastSaved = 0;
    long saves = 0;
    /**
     * Cap on the size of the current deque only. Once current reaches 2,000,000 entries,
     * addLimited refuses further data until a toggle makes another deque current.
     */
    int maxAllowed = 2000000;
    ArrayDeque<byte[][]> low = new ArrayDeque();
    ArrayDeque<byte[][]> med = new ArrayDeque();
    ArrayDeque<byte[][]> high = new ArrayDeque();
    /**
     * Starting roles. These differ from toggle's case 0, which pairs low with wait = high and
     * processing = med.
     */
    public ArrayDeque<byte[][]> current = low;
    public ArrayDeque<byte[][]> wait = med;
    public ArrayDeque<byte[][]> processing = high;
    long totalsavetime, maxsavetime, maxattime;
    JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        ret.put("dropped", dropped);
        ret.put("largest", largest);
        ret.put("saves", saves);
        return ret;
    }
    /**
     * Integer division truncates, for example 1000 ms over 3 saves gives 333. The zero check
     * avoids dividing by zero before the first save.
     */
    public long getAveragesavetime() {
        if (saves == 0) {
            return 0;
        }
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
    /**
     * A zero timestamp means no maximum has been recorded yet, so "Never" is returned instead of a
     * formatted date.
     */
    public String getMaxAttime() {
        if (maxattime == 0) {
            return "Never";
        }
        return CROSUtils.getDateLong(maxattime);
    }
    boolean islow = true;
    int thispos = 0;
    public void toggle() {
        // Advances the position 0→1→2→0. For example, from position 0 a call yields current = med,
        // wait = low, processing = high.
        thispos = ((thispos + 1) % 3);
        switch (thispos) {
            case 0: {
                current = low;
                wait = high;
                processing = med;
                break;
            }
            case 1: {
                current = med;
                wait = low;
                processing = high;
                break;
            }
            case 2: {
                current = high;
                wait = med;
                processing = low;
                break;
            }
        }
    }

    boolean unlimited = false;

    public MyVectorZMQComposite(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public int getMaxSize() {
        return maxAllowed;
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

    public String toString() {
        return "Current:" + current.size() + " Processing:" + processing.size() + " Dropped:" + dropped + " Max Size:" + getMaxSize() + " Largest:" + largest;
    }

    /**
     * The check uses the size before adding, so the deque can grow to exactly maxAllowed. On
     * refusal both the endpoint-wide drop counter and this buffer's own counter grow, and false
     * tells the caller the data was not kept.
     */
    public boolean addLimited(byte[][] data) {
        if (current.size() < maxAllowed) {
            current.add(data);
            largest = Math.max(largest, current.size());
            return true;
        } else {
            CZeromqEndpoint.drops++;
            dropped++;
            data = null;
            return false;
        }
    }

    /**
     * saves and the save-time totals are left untouched; only the drop and peak-size statistics
     * restart.
     */
    void cleanStats() {
        dropped = 0;
        largest = 0;
    }
}
