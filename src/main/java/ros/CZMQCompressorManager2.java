/*
 * Holds a CZMQCompressor2 built at construction, plus a map of CZMQCompressor instances keyed by
 * start time that getCompressor creates on demand.
 */
package ros;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CZMQCompressorManager2 implements Runnable {

	private final static Logger log = Logger.getLogger("CZMQCompressorManager");

	CZeromqEndpoint ep;

	public static List<ArrayList<byte[][]>> toProcess = Collections.synchronizedList(new ArrayList<ArrayList<byte[][]>>());

	public static List<ArrayList<byte[][]>> getToProcess() {
		return toProcess;
	}

	CZMQCompressorManager2(CZeromqEndpoint ep) {
		log.warn("Starting");
		this.ep = ep;
		compressor = new CZMQCompressor2(ep);
	}

	long start = System.currentTimeMillis();
	int count;
	int nullcount = 0;

	long lastAge = CROSUtils.getModTime(System.currentTimeMillis(), 120000);

	@Override
	public void run() {
	}

	CZMQCompressor2 compressor;

	public HashMap<Long, CZMQCompressor> compressors = new HashMap<Long, CZMQCompressor>();

	public HashMap<Long, CZMQCompressor> getCompressors() {
		return compressors;
	}

	public CZMQCompressor getCompressor(long startTime, long now) {

		// Creates and stores a compressor the first time a start time is seen. Later calls with
		// the same start time return that same instance; now is not used.
		if (!compressors.containsKey(startTime)) {
			CZMQCompressor comp = new CZMQCompressor(startTime, ep);
			compressors.put(startTime, comp);
			return comp;
		}

		return compressors.get(startTime);

	}

	long lastSaved = 0;
	long lw;

	/**
	 * Uses the same two-minute buffering window as CZMQCompressorManager.
	 */
	final long compressorwindow = CZMQCompressorManager.allowedWindowsForBuffering;

	long thisStart;

	public void addToCompressor(byte[][] d, long now) throws IOException {
	}

}
