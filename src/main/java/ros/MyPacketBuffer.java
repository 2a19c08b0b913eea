package ros;

import java.util.Vector;

/**
 * Packet queue between a receiver thread (add) and a processor thread (get, removeRange); Vector's methods are
 * synchronized.
 */
public class MyPacketBuffer<T> extends Vector<T> {

    public MyPacketBuffer() {
    }

    @Override
    public synchronized void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
