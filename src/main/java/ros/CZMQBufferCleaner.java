/*
 * Runs as a background loop for a CZeromqEndpoint, once per second until the endpoint's
 * keeprunning flag clears. Each pass first deletes stored files from the front of the endpoint's
 * availablefiles list while totalStoredSize, divided by 1,000,000, exceeds
 * ROS.ZEROMQExpireMessageDuration. It then compresses file buffers older than a moving cutoff. The
 * cutoff and the buffer map are static fields shared through CZMQCompressorManager, and this class
 * also updates the endpoint's size total and file list.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CZMQBufferCleaner implements Runnable {
   private static final Logger log = Logger.getLogger("CZMQBufferCleaner");
   CZeromqEndpoint epm;

   public CZMQBufferCleaner(CZeromqEndpoint epm) {
      this.epm = epm;
   }

   @Override
   public void run() {
      while (epm.keeprunning) {
         // Integer division drops the remainder, so a total of 2,999,999 counts as 2; the loop
         // ends when the list is empty or a delete fails.
         while (((epm.totalStoredSize / 1000000) > ROS.ZEROMQExpireMessageDuration)) {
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

   private boolean removeFile() {
      if (!epm.availablefiles.isEmpty()) {
         // The entry at index 0 is dropped first, and its path is built the same way
         // CZMQCompressor.save writes files.
         CZMQStorageBuffer sb = epm.availablefiles.remove(0);
         Path path;
         try {
            path = Paths.get((CCustomerData.ros.ZEROMQExpireMessageLocation.isEmpty() ? CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries) : CCustomerData.ros.ZEROMQExpireMessageLocation + File.separator + CZeromqEndpoint.filename(sb.created, sb.compressionRatio, sb.entries)));
            Files.deleteIfExists(path);
            // Subtracted once the file is gone; a file that fails to delete stays listed for the next pass.
            epm.totalStoredSize -= sb.size;
            return true;
         } catch (IOException ex) {
            // Putting the entry back at the front keeps it for a later pass, and returning false
            // stops the deletion loop from retrying it at once.
            epm.availablefiles.add(0, sb);
            log.warn(ex, ex.fillInStackTrace());
         }
      }
      return false;
   }

   private void cleanUPFileBuffers() {
      long currentTimeMillis = System.currentTimeMillis();
      // The cutoff is rounded with getModTime to a ZEROMQExpireDuration step, so it changes only
      // when a step is crossed, and the map scan below runs only then.
      epm.cm.thisOldestAllowedTime = CROSUtils.getModTime(currentTimeMillis - CZMQCompressorManager.allowedWindowsForBuffering, ROS.ZEROMQExpireDuration);
      if (epm.cm.thisOldestAllowedTime != CZMQCompressorManager.oldestAllowedTime) {
         CZMQCompressorManager.oldestAllowedTime = epm.cm.thisOldestAllowedTime;
         Iterator<Map.Entry<Long, CZMQFileBuffer>> hmIterator = CZMQCompressorManager.filebuffers.entrySet().iterator();
         int compressed = 0;
         long st = System.currentTimeMillis();
         while (hmIterator.hasNext()) {
            Map.Entry<Long, CZMQFileBuffer> t = hmIterator.next();
            if (t.getKey() < CZMQCompressorManager.oldestAllowedTime) {
               compressed++;
               CZMQFileBuffer buf = t.getValue();
               // The entry is removed through the iterator before compressing, so the map no
               // longer holds the buffer while it is compressed.
               hmIterator.remove();
               buf.compress();
               buf = null;
            }
         }
         if (compressed > 0) {
            epm.cm.compressedFiles = compressed;
            epm.cm.compressedTime = System.currentTimeMillis() - st;
            epm.sortAvailableFiled();
         }
      }
   }
}
