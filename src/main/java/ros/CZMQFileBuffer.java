/*
 * Buffers the records of one period slot and hands them off in compressed batches. Producers call
 * addLimited, which only enqueues. The buffer's own thread drains the queue through processLimited
 * into a length-framed byte stream. When the count reaches the flow limit or a period passes,
 * compress() stamps the 12-byte header and submits a CZMQCompressor3 to the endpoint's executor.
 * The header holds timeBase + filecount and the record count. Setting keepRunning to false makes
 * the thread drain what remains and flush it before ending.
 */
package ros;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;

//zeroMQFileBuffers
public class CZMQFileBuffer implements Runnable {

	private final static Logger log = Logger.getLogger("CZMQFileBuffer");

	long maxAllowed = 100001;

	public long timeBase = 0;

	boolean islow = true;

	ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);
	long lastsent;
	int compressorcount = 0;

	public ConcurrentLinkedDeque<byte[][]> vec = new ConcurrentLinkedDeque<byte[][]>();

	public ConcurrentLinkedDeque<byte[][]> getVec() {
		return vec;
	}

	boolean first = true;

	final CZeromqEndpoint epm;

	/**
	 * Only enqueues the record; the first call starts the clock that processLimited's period test
	 * measures against.
	 */
	public void addLimited(byte[][] d, long now) {
		if (first) {
			first = false;
			lastsent = System.currentTimeMillis();
		}
		vec.add(d);
	}

	/**
	 * Synchronized with compress(), which the manager may call from its own thread while this
	 * buffer's thread is writing.
	 */
	public synchronized void processLimited(byte[][] d, long now) throws IOException {
		bOutput.write((byte) ((d[0].length >> 8) & 0xff));
		bOutput.write((byte) (d[0].length & 0xff));
		bOutput.write(d[0]);
		compressorcount++;

		// Flushes when the count reaches the configured flow limit, or when more than one period
		// has passed since the last flush. now is the start time of the current drain pass.
		if (compressorcount == epm.ros.ZEROMQExpireMessageFlows || (compressorcount > 0 && now - lastsent > epm.ros.ZEROMQExpireMessagePeriod)) {
			compress();
			lastsent = System.currentTimeMillis();
		}
	}

	void resetCompressor() {
		bOutput.reset();
		// timeholder
		for (int i = 0; i < 8; i++) {
			bOutput.write(0); // time stamp 8 bytes at head
		}
		for (int i = 0; i < 4; i++) {
			bOutput.write(0); // compressorcount at head 4 bytes
		}
	}

	public void ageOut() {
	}

	final void longToByte(long value) {
		for (int i = 0; i < 8; i++) {
			timeHolder[i] = (byte) (value >> ((8 - i - 1) << 3));
		}
	}

	final void intToByte(int value) {
		for (int i = 0; i < 4; i++) {
			recordCountHolder[i] = (byte) (value >> ((4 - i - 1) << 3));
		}
	}

	public long getTimeBase() {
		return timeBase;
	}

	void reset() {
		compressorcount = 0;
		bOutput.reset();
		// timeholder
		for (int i = 0; i < 8; i++) {
			bOutput.write(0); // time stamp 8 bytes at head
		}
		for (int i = 0; i < 4; i++) {
			bOutput.write(0); // compressorcount at head 4 bytes
		}
	}

	public String filename = "";

	public volatile boolean keepRunning = true;

	CZMQFileBuffer(CZeromqEndpoint epm, long timebase) {
		this.epm = epm;
		maxAllowed = epm.ros.getZEROMQExpireMessageFlows();
		// For example, a configured 250000 becomes 100001, while 50000 is kept.
		if (maxAllowed > 100000) { // only override if too many
			maxAllowed = 100001;
		}
		timeBase = timebase;
		reset();
	}

	byte[] timeHolder = new byte[8];
	byte[] recordCountHolder = new byte[4];

	int compressedSize;
	public int compressionRatio = 0;

	byte[] bcompressedOutput;

	int filecount = 0;

	public long compressdiff = 0;

	public long getCompressdiff() {
		return compressdiff;
	}

	public int getFilecount() {
		// One more than the number of files already submitted.
		return filecount + 1;
	}

	public synchronized void compress() {
		// An empty buffer submits nothing, so the final compress() at thread end adds no empty
		// file after the manager's compress().
		if (compressorcount > 0) {
			byte[] buff = bOutput.toByteArray();

			// Same header layout as CZMQCompressor2: eight bytes of timeBase + filecount, then
			// four bytes of the record count.
			longToByte(timeBase + filecount);

			intToByte(compressorcount);

			System.arraycopy(timeHolder, 0, buff, 0, 8); // copy in the timestamp
			System.arraycopy(recordCountHolder, 0, buff, 8, 4); // copy in the recordcounts

			// The stamped array goes to the endpoint's executor, and reset() starts a fresh buffer
			// at once without waiting for the compression.
			epm.executor.submit(new CZMQCompressor3(epm, buff, timeBase, filecount, compressorcount));
			filecount++;
			reset();
		}
	}

	byte[][] tmp;
	long count;
	long start;

	@Override
	public void run() {

		// Keeps looping after a stop request until the deque is empty.
		while ((ROS.keepRunning && keepRunning) || !vec.isEmpty()) {
			// Drains the deque fully each pass, then sleeps 100 ms when it is empty. Once stopped, the records
			// still queued are drained and written before the thread ends.
			if (!vec.isEmpty()) {
				try {
					count = 0;
					start = System.currentTimeMillis();
					tmp = vec.poll();
					while (tmp != null) {
						count++;
						processLimited(tmp, start);
						tmp = vec.poll();
					}

				} catch (Exception e) {
					log.warn(e, e.fillInStackTrace());
					log.warn(timeBase + " " + filecount + " pos+Exception saving at count:" + count + " " + vec.size());
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Flushes whatever remains once the loop ends.
		compress();
	}
}
