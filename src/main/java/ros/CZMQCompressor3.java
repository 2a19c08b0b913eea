/*
 * Compresses one finished record buffer, whose header the caller has already stamped, on an
 * executor thread. It then stores the result as a file and records the file and its size with the
 * endpoint. Each instance owns its Deflater and ends it inside call(), so an instance serves a
 * single call().
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.Deflater;

import org.apache.log4j.Logger;

public class CZMQCompressor3 implements Callable<String> {
	private final static Logger log = Logger.getLogger("CZMQCompressor3");

	Deflater compresser = new Deflater(ROS.compressionLevel);
	byte[] buff;
	long timeBase;
	int filecount;
	int compressorcount;
	CZeromqEndpoint epm;
	long compressdiff;

	public CZMQCompressor3(CZeromqEndpoint epm, byte[] buff, long timeBase, int filecount, int compressorcount) {
		this.epm = epm;
		this.buff = buff;
		this.timeBase = timeBase;
		this.filecount = filecount;
		this.compressorcount = compressorcount;
	}

	@Override
	public String call() throws Exception {

		long start = System.currentTimeMillis();
		// Compress the bytes
		compresser.setInput(buff);
		compresser.finish();

		// this must be bigger then the incoming buffer !!!
		byte[] compressedOutput = new byte[buff.length + 1000];
		// A single deflate call fills the output array. The ratio below works as in
		// CZMQCompressor2: 1000 bytes deflated to 400 gives 60.
		int compressedSize = compresser.deflate(compressedOutput);
		compresser.end();

		int compressionRatio = (int) (100 * (1 - (float) compressedSize / buff.length));
		try {
			byte[] bcompressedOutput = Arrays.copyOf(compressedOutput, compressedSize);
			save(timeBase + filecount, bcompressedOutput, compressionRatio, compressorcount);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
		}
		filecount++;

		compressdiff = (System.currentTimeMillis() - start);

		// filecount and compressorcount are changed before the return, so the returned text
		// carries filecount + 1 and 0.
		compressorcount = 0;
		// Publishes this compression's duration on the manager, where getCompressedTime() reads
		// it.
		epm.cm.compressedTime = this.compressdiff;

		return "" + timeBase + " " + filecount + " " + compressorcount;
	}

	private void addStoredFile(long created, long compressorcount, int length, long compressionRatio) {
		// query for storage limits etc
		epm.availablefiles.add(new CZMQStorageBuffer(created, compressorcount, length, compressionRatio));
		// Entries are appended in completion order, not sorted; the manager calls
		// ep.sortAvailableFiled() after its cleanup compresses buffers. The size changes under the
		// endpoint's lock, the same lock the manager's removeFile takes when subtracting.
		synchronized (epm) {
			epm.totalStoredSize += length;
		}
	}

	private void save(long thisTopOfMinutefc, byte[] compressedOutput, long compressionRatio, long compressorcount) throws IOException {
		String filename = epm.ros.ZEROMQExpireMessageLocation.isEmpty() ? epm.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(
				thisTopOfMinutefc, compressionRatio, compressorcount) : epm.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount);
		// The file is written under a .tmp name and then moved over the final name, so the final
		// name is taken only after the full content is written. The file is registered only after
		// the move succeeds.
		Files.write(Paths.get(filename + ".tmp"), compressedOutput);
		Files.move(Paths.get(filename + ".tmp"), Paths.get(filename), StandardCopyOption.REPLACE_EXISTING);
		addStoredFile(thisTopOfMinutefc, compressorcount, compressedOutput.length, compressionRatio);
	}
}
