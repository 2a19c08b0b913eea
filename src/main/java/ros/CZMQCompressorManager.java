/*
 * Keeps one CZMQFileBuffer per period slot, feeds converted flow records to them and retires them
 * once they fall behind the buffering window. addFlow is called from flow-handling threads: it
 * gets or creates the slot buffer through addCompressor and queues a FlatBuffers-encoded GFRecord.
 * Each buffer runs on its own thread and submits its compressed output itself. run() pre-creates
 * slots around the current time. It then loops once a second: it creates the slot two minutes
 * ahead, deletes the oldest stored files while the endpoint's stored size exceeds the limit, and
 * compresses and drops slots older than the cleanup threshold. The slot map and latestBuffer are
 * static.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.google.flatbuffers.FlatBufferBuilder;

import GigaFlow.Data.GFRecord;
import ros.servers.CFlowRecord;

public class CZMQCompressorManager implements Runnable {

	private final static Logger log = Logger.getLogger("CZMQCompressorManager");

	CZeromqEndpoint ep;

	public static List<ArrayList<byte[][]>> toProcess = Collections.synchronizedList(new ArrayList<ArrayList<byte[][]>>());

	public static List<ArrayList<byte[][]>> getToProcess() {
		return toProcess;
	}

	CZMQCompressorManager(CZeromqEndpoint ep) {
		log.warn("Starting");
		this.ep = ep;
	}

	long start = System.currentTimeMillis();
	int count;
	long nullcount = 0;

	long lastAge = CROSUtils.getModTime(System.currentTimeMillis(), 120000);

	public final static long allowedWindowsForBuffering = 120000;

	@Override
	public void run() {
		// Pre-creates every slot from three minutes back to two minutes ahead, one period apart,
		// so flows arriving somewhat late or early find a buffer.
		for (long t = CROSUtils.getModTime(System.currentTimeMillis() - 180000, ROS.ZEROMQExpireMessagePeriod); t <= CROSUtils.getModTime(System.currentTimeMillis()
				+ allowedWindowsForBuffering, ROS.ZEROMQExpireMessagePeriod); t += ROS.ZEROMQExpireMessagePeriod) {
			addCompressor(t);
		}
		while (ROS.keepRunning) {
			// Keeps a slot ready two minutes ahead; addCompressor does nothing for a slot that
			// already exists.
			addCompressor(System.currentTimeMillis() + allowedWindowsForBuffering);
			while (ep.totalStoredSize / 1000000 > ROS.ZEROMQExpireMessageDuration) {
				if (!removeFile()) {
					break;
				}
			}
			cleanUPFileBuffers();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	public static long oldestAllowedTime = CROSUtils.getModTime(System.currentTimeMillis() - allowedWindowsForBuffering, ROS.ZEROMQExpireDuration);
	long thisOldestAllowedTime = 0;

	public int compressedFiles;

	public long compressedTime;

	public int getCompressedFiles() {
		return compressedFiles;
	}

	public long getCompressedTime() {
		return compressedTime;
	}

	long lastSaved = 0;

	final long compressorwindow = allowedWindowsForBuffering;
	public final static ConcurrentHashMap<Long, CZMQFileBuffer> filebuffers = new ConcurrentHashMap<Long, CZMQFileBuffer>();

	public ConcurrentHashMap<Long, CZMQFileBuffer> getFilebuffers() {
		return filebuffers;
	}

	public static CZMQFileBuffer latestBuffer = null;

	/**
	 * Synchronized, so two callers asking for the same missing slot through this manager do not
	 * each start a buffer thread: the check and the put happen under one lock.
	 */
	public synchronized void addCompressor(long thistime) {
		thistime = CROSUtils.getModTime(thistime, ROS.ZEROMQExpireMessagePeriod);
		if (!filebuffers.containsKey(thistime)) {
			if (thistime < System.currentTimeMillis() - ROS.flowGracePeriod) {
				log.warn("Request to create CZMQFileBuffer old " + thistime + " " + CROSUtils.getDate(thistime) + " now:" + CROSUtils.getDate(System.currentTimeMillis()));
			}
			// Each buffer gets its own named thread, which is started before the buffer is
			// published in filebuffers.
			latestBuffer = new CZMQFileBuffer(ep, thistime);
			Thread t = new Thread(latestBuffer);
			t.setName("CZMQFileBuffer " + thistime);
			t.start();
			filebuffers.put(thistime, latestBuffer);
		}
	}

	/**
	 * Turns a stored flow into a GFRecord (client = source, server = destination, port = destination port) and
	 * queues it in the buffer of its start time's period slot. Nothing is queued while no endpoint runs.
	 */
	public static void addFlow(CDevice dev, CFlowRecord r) {
		CZeromqEndpoint ep = CCustomerData.ros == null ? null : CCustomerData.ros.zeromqEndpoint;
		if (ep == null || !ep.keeprunning) {
			return;
		}
		// Flows are placed by start time, falling back to the record's now when no start time is
		// set.
		long slot = CROSUtils.getModTime(r.starttime > 0 ? r.starttime : r.now, ROS.ZEROMQExpireMessagePeriod);
		// a slot older than the buffering window may already be written: such flows go to the current slot
		if (!filebuffers.containsKey(slot) && slot < System.currentTimeMillis() - allowedWindowsForBuffering) {
			slot = CROSUtils.getModTime(System.currentTimeMillis(), ROS.ZEROMQExpireMessagePeriod);
		}
		ep.cm.addCompressor(slot);
		// The buffer is null if cleanup removed this slot after addCompressor ran, and the record
		// is then dropped.
		CZMQFileBuffer buffer = filebuffers.get(slot);
		// The record counts as two-way when any reverse bytes or packets were seen; in that case
		// the reverse duration and reverse count are filled in.
		boolean reverse = r.bytes_reverse > 0 || r.packets_reverse > 0;
		FlatBufferBuilder b = new FlatBufferBuilder(128);
		int devIp = b.createByteVector(dev.ip.toByteArray());
		// A missing address is encoded as the bytes of BigInteger.ZERO.
		int client = b.createByteVector((r.srcadd == null ? BigInteger.ZERO : r.srcadd).toByteArray());
		int server = b.createByteVector((r.dstadd == null ? BigInteger.ZERO : r.dstadd).toByteArray());
		// The end time falls back to start plus duration when endtime is 0: start 1000 with
		// duration 500 gives 1500.
		b.finish(GFRecord.createGFRecord(b, devIp, client, server, r.starttime, r.starttime, r.endtime != 0 ? r.endtime : r.starttime + r.duration, r.inif, r.outif, r.bytes, r.bytes_reverse,
				r.packets, r.packets_reverse, r.duration, reverse ? r.duration : 0, 1, reverse ? 1 : 0, r.dstport));
		if (buffer != null) {
			// Wrapped as a one-element array because the buffer frames only d[0].
			buffer.addLimited(new byte[][]{b.sizedByteArray()}, System.currentTimeMillis());
		}
	}

	/**
	 * remove and old file; false when there is none or it could not be deleted (it stays listed for the next pass)
	 */
	private boolean removeFile() {
		if (!ep.availablefiles.isEmpty()) {
			CZMQStorageBuffer sb = ep.availablefiles.remove(0);
			try {
				Path path = Paths.get(CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos"
						+ File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator
						+ CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries));
				// An already missing file is not an error, so its size is still released. The lock
				// matches the one CZMQCompressor3 takes when adding sizes.
				Files.deleteIfExists(path);
				synchronized (ep) {
					ep.totalStoredSize -= sb.size;
				}
				return true;
			} catch (IOException ex) {
				// Restored at the head, so the next pass retries it and the loop in run() stops
				// for now.
				ep.availablefiles.add(0, sb);
				log.warn(ex, ex.fillInStackTrace());
			}
		}
		return false;
	}

	private void cleanUPFileBuffers() {
		// The threshold trails now by two minutes plus 15 seconds and is rounded with
		// ZEROMQExpireDuration. The scan runs only when this value changes, not every second.
		thisOldestAllowedTime = CROSUtils.getModTime(System.currentTimeMillis() - allowedWindowsForBuffering - 15000, ROS.ZEROMQExpireDuration);
		if (thisOldestAllowedTime != oldestAllowedTime) {
			oldestAllowedTime = thisOldestAllowedTime;
			Iterator<Map.Entry<Long, CZMQFileBuffer>> hmIterator = filebuffers.entrySet().iterator();
			int compressed = 0;
			long st = System.currentTimeMillis();
			while (hmIterator.hasNext()) {
				Map.Entry<Long, CZMQFileBuffer> t = hmIterator.next();
				if (t.getKey() < oldestAllowedTime) {
					compressed++;
					CZMQFileBuffer buf = t.getValue();
					buf.keepRunning = false;
					// The buffer is removed from the map before compressing, so addFlow no longer
					// finds this slot. The buffer's thread, told to stop, drains any queued
					// records and compresses again before it ends.
					hmIterator.remove();
					// compress() runs here on the manager thread and is synchronized on the
					// buffer, so it does not interleave with the buffer thread's processLimited.
					buf.compress();
					buf = null;
				}
			}
			if (compressed > 0) {
				compressedFiles = compressed;
				compressedTime = System.currentTimeMillis() - st;
				ep.sortAvailableFiled();
			}
		}
	}
}
