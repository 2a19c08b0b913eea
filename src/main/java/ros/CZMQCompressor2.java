/*
 * Accumulates length-prefixed records in one in-memory buffer. When the record count reaches the
 * configured flow limit, or more than the configured period has passed since the last write, it
 * deflates the buffer and writes it to disk as one file. The buffer always starts with 12 zero
 * bytes. compress() overwrites them with a big-endian stamp (thisTopOfMinute plus filecount) and
 * the record count. Each written file is inserted into the endpoint's availablefiles list in
 * creation order, and the oldest files are deleted while the endpoint's total stored size, in
 * millions of bytes, exceeds ZEROMQExpireMessageDuration.
 */
package ros;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class CZMQCompressor2 {

	CZeromqEndpoint ep;

	private final static Logger log = Logger.getLogger("CZMQCompressor");

	ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);
	int compressorcount = 0;
	int filecount = 0;
	long thisTopOfMinute;

	long lastsent = 0;

	CZMQCompressor2(CZeromqEndpoint ep) {
		this.ep = ep;
		lastsent = System.currentTimeMillis();
		// Reserves the 12 header bytes before any record is added, so the first record lands at
		// offset 12.
		reset();
	}

	void reset() {
		bOutput.reset();
		// These placeholder bytes are overwritten in place by compress(), so records written after
		// them always start at offset 12.
		for (int i = 0; i < 8; i++) {
			bOutput.write(0); // time stamp 8 bytes at head
		}
		for (int i = 0; i < 4; i++) {
			bOutput.write(0); // compressorcount at head 4 bytes
		}
	}

	public long compressdiff = 0;

	public long getCompressdiff() {
		return compressdiff;
	}

	void add(byte[][] d, long now) throws IOException {
		// Each record is framed by its length in two bytes, high byte first: a 300-byte record is
		// written as 0x01, 0x2C followed by its 300 bytes.
		bOutput.write((byte) ((d[0].length >> 8) & 0xff));
		bOutput.write((byte) (d[0].length & 0xff));
		bOutput.write(d[0]);
		compressorcount++;

		// The period test compares the caller's now with lastsent, while lastsent is refreshed
		// from the system clock after compressing.
		if (compressorcount == CCustomerData.ros.ZEROMQExpireMessageFlows || (compressorcount > 0 && now - lastsent > CCustomerData.ros.ZEROMQExpireMessagePeriod)) {
			compress();
			lastsent = System.currentTimeMillis();
		}
	}

	final void longToByte(long value) {
		for (int i = 0; i < 8; i++) {
			// Big-endian: byte i takes the bits at shift (7 - i) * 8, so 0x0102 fills the array
			// with six zeros, then 0x01, then 0x02.
			timeHolder[i] = (byte) (value >> ((8 - i - 1) << 3));
		}
	}

	final void intToByte(int value) {
		for (int i = 0; i < 4; i++) {
			recordCountHolder[i] = (byte) (value >> ((4 - i - 1) << 3));
		}
	}

	byte[] timeHolder = new byte[8];
	byte[] recordCountHolder = new byte[4];

	Deflater compresser = new Deflater(ROS.compressionLevel);

	int compressedSize;
	byte[] buff;
	public int compressionRatio = 0;
	byte[] compressedOutput = new byte[25000000];
	byte[] bcompressedOutput;
	Path savepath;

	public void compress() {

		long start = System.currentTimeMillis();
		compresser.setLevel(ROS.compressionLevel);
		// Compress the bytes
		compresser.reset();

		buff = bOutput.toByteArray();

		// Successive files with the same base get stamps thisTopOfMinute, +1, +2 and so on,
		// because filecount rises after each compress.
		longToByte(thisTopOfMinute + filecount);
		intToByte(compressorcount);

		System.arraycopy(timeHolder, 0, buff, 0, 8); // copy in the timestamp
		System.arraycopy(recordCountHolder, 0, buff, 8, 4); // copy in the recordcounts

		compresser.setInput(buff);
		compresser.finish();

		compressedSize = compresser.deflate(compressedOutput);

		// Percentage saved: 1000 input bytes deflated to 250 gives 100 * (1 - 0.25) = 75.
		compressionRatio = (int) (100 * (1 - (float) compressedSize / buff.length));

		try {
			bcompressedOutput = Arrays.copyOf(compressedOutput, compressedSize);
			save(thisTopOfMinute + filecount, bcompressedOutput, compressionRatio, compressorcount);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
		filecount++;
		// reset() restores the header placeholders but leaves compressorcount alone; the warning
		// below still reports the count, and it is zeroed last.
		reset();
		compressdiff = (System.currentTimeMillis() - start);
		if (compressdiff > 500) {
			log.warn("Compressing zlib at \tcompressorcount:" + compressorcount + "\tbOutput.size():" + bOutput.size() + "\tcompressedSize:" + compressedSize + "\ttime:"
					+ (System.currentTimeMillis() - start));
		}
		compressorcount = 0;
	}

	private void save(long thisTopOfMinutefc, byte[] compressedOutput, long compressionRatio, long compressorcount) throws IOException {
		// The file is registered, and older files may be deleted, before this file is written.
		addStoredFile(thisTopOfMinutefc, compressorcount, compressedOutput.length, compressionRatio);

		// An empty ZEROMQExpireMessageLocation falls back to a prepos folder under the
		// resourceLocation argument.
		savepath = Paths.get(CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator
				+ CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator
				+ CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount));
		Files.write(savepath, compressedOutput);
	}

	private void addStoredFile(long created, long compressorcount, int length, long compressionRatio) {
		// query for storage limits etc
		if (ep.availablefiles.isEmpty()) {
			ep.availablefiles.add(new CZMQStorageBuffer(created, compressorcount, length, compressionRatio));
		} else {
			// add back in at correct place
			int i = ep.availablefiles.size() - 1;
			while (i >= 0 && ep.availablefiles.elementAt(i).created > created) {
				i--;
			}
			ep.availablefiles.add(i + 1, new CZMQStorageBuffer(created, compressorcount, length, compressionRatio));
		}
		ep.totalStoredSize += length;
		// Oldest entries are deleted first. A failed delete ends the loop, so it does not keep
		// retrying the same file in this call.
		while (ep.totalStoredSize / 1000000 > CCustomerData.ros.ZEROMQExpireMessageDuration) {
			if (!removeFile()) {
				break;
			}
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
				// An already missing file is not an error, so its size is still released.
				Files.deleteIfExists(path);
				// Size is released once the file is gone.
				ep.totalStoredSize -= sb.size;
				return true;
			} catch (IOException ex) {
				// Put back at the head so the list stays ordered and a later pass retries it.
				ep.availablefiles.add(0, sb);
				log.warn(ex, ex.fillInStackTrace());
			}
		}
		return false;
	}

}
