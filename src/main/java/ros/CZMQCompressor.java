/*
 * Collects records in memory and writes each batch as one deflate-compressed file. The buffer
 * starts with a 12-byte header that reset leaves as zeros, and each added record is a two-byte
 * big-endian length followed by its bytes. add triggers compress when the record count reaches
 * ZEROMQExpireMessageFlows or when more than ZEROMQExpireMessagePeriod has passed since the last
 * flush. compress fills the header with a timestamp and the count, deflates, saves and resets for
 * the next batch.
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

public class CZMQCompressor {
   CZeromqEndpoint ep;
   private static final Logger log = Logger.getLogger("CZMQCompressor");

   ByteArrayOutputStream bOutput = new ByteArrayOutputStream(32000);
   int compressorcount = 0;
   int filecount = 0;
   /**
    * Base timestamp; each file gets this value plus filecount, so successive files from one
    * compressor get successive values.
    */
   long thisTopOfMinute;
   long lastsent;

   CZMQCompressor(long startTime, CZeromqEndpoint ep) {
      this.ep = ep;
      thisTopOfMinute = startTime;
      lastsent = System.currentTimeMillis();
      reset();
   }

   void reset() {
      bOutput.reset();
      // reserve space for the 12 byte header (8 byte time, 4 byte record count)
      for (int i = 0; i < 8; i++)
         bOutput.write(0);
      for (int i = 0; i < 4; i++)
         bOutput.write(0);
   }

   public long compressdiff = 0;

   public long getCompressdiff() {
      return compressdiff;
   }

   void add(byte value[][], long now) throws IOException {
      // Only value[0] is stored, and its length is written in two bytes, covering 0 to 65,535.
      bOutput.write((value[0].length >> 8) & 0xff);
      bOutput.write(value[0].length & 0xff);
      bOutput.write(value[0]);
      compressorcount++;
      if (compressorcount != CCustomerData.ros.ZEROMQExpireMessageFlows) {
         if (compressorcount > 0) {
            // The time check runs only when a record arrives, so an idle compressor never flushes
            // on its own.
            long sinceLast = now - lastsent;
            if (sinceLast > ROS.ZEROMQExpireMessagePeriod) {
               compress();
               lastsent = System.currentTimeMillis();
            }
         }
      } else {
         compress();
         lastsent = System.currentTimeMillis();
      }

   }


   /**
    * Big-endian: because subtraction binds tighter than <<, the shift is (7 - i) * 8, so the value
    * 1 becomes seven zero bytes and then 1.
    */
   final void longToByte(long value) {
      for (int i = 0; i < 8; i++)
         timeHolder[i] = (byte) (value >> (8 - i - 1 << 3));
   }

   final void intToByte(int value) {
      for (int i = 0; i < 4; i++)
         recordCountHolder[i] = (byte) (value >> (4 - i - 1 << 3));
   }


   byte timeHolder[] = new byte[8];
   byte recordCountHolder[] = new byte[4];

   Deflater compresser = new Deflater(ROS.compressionLevel);

   int compressedSize;
   byte[] buff;
   public int compressionRatio = 0;
   /**
    * Deflate output goes here first and is copied to its exact size before saving.
    */
   byte[] compressedOutput = new byte[25000000];
   byte[] bcompressedOutput;
   Path savepath;

   public void compress() {
      long start = System.currentTimeMillis();
      // The level is reapplied and the Deflater reset on each flush, so one instance serves every
      // batch.
      compresser.setLevel(ROS.compressionLevel); // Set compression level
      compresser.reset();
      buff = bOutput.toByteArray(); // Get input data
      longToByte((thisTopOfMinute + filecount));
      intToByte(compressorcount);
      // now set file header
      System.arraycopy(timeHolder, 0, buff, 0, 8);
      System.arraycopy(recordCountHolder, 0, buff, 8, 4);
      compresser.setInput(buff);
      compresser.finish(); // Do stream

      compressedSize = compresser.deflate(compressedOutput); // Do compress
      // Percent saved: 1,000 input bytes deflated to 250 give 75.
      compressionRatio = (int) (100f * (1.0f - compressedSize / (float) buff.length));

      try {
         bcompressedOutput = Arrays.copyOf(compressedOutput, compressedSize);
         // A failed save is only logged; the batch is dropped either way, since filecount advances
         // and reset follows.
         save(thisTopOfMinute + filecount, bcompressedOutput, compressionRatio, compressorcount);
      } catch (Exception e) {
         log.warn(e, e.fillInStackTrace());
      }
      filecount++;
      reset();
      compressdiff = System.currentTimeMillis() - start;
      if (compressdiff > 500)
         log.warn("Compressing zlib at \tcompressorcount:" + compressorcount + "\tbOutput.size():" + bOutput.size() + "\tcompressedSize:" + compressedSize + "\ttime:" + (System.currentTimeMillis() - start));
      // Cleared after the log line so the warning still reports the batch's record count.
      compressorcount = 0;

   }

   private void save(long thisTopOfMinutefc, byte[] compressedOutput, long compressionRatio, long compressorcount) throws IOException {
      addStoredFile(thisTopOfMinutefc, compressorcount, compressedOutput.length, compressionRatio);
      // The directory is ZEROMQExpireMessageLocation, or resourceLocation/prepos when that is
      // empty, the same place the buffer cleaner deletes from.
      savepath = Paths.get((CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(thisTopOfMinutefc, compressionRatio, compressorcount)));
      Files.write(savepath, compressedOutput);
   }

   private void addStoredFile(long created, long compressorcount, int length, long compressionRatio) {
   }

   private void removeFile() {
      if (!ep.availablefiles.isEmpty()) {
         CZMQStorageBuffer sb = ep.availablefiles.remove(0);
         Path path;
         try {
            path = Paths.get((CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries)));
            Files.delete(path);
            ep.totalStoredSize -= sb.size;
         } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
         }
      }
   }

}
