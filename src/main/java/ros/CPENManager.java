/*
 * Reads the enterprise-number file into a map from number to name and installs it in pens. Lines
 * without a comma, or whose first field isn't all digits after trimming, are skipped. Only the
 * first comma splits a line, so a name may itself contain commas. A missing file installs an empty
 * map, while a read or parse error keeps the previous map.
 */
package ros;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * IANA private enterprise numbers (the enterprise ids of IPFIX fields) and their names, read from
 * resourceLocation/prepos/pens.txt: one "number,name" a line.
 */
public class CPENManager {
    private static final Logger log = Logger.getLogger("CPENManager");
    public Map<Long, String> pens = new ConcurrentHashMap<>();

    public void load(ROS ros) {
        File f = new File(ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "pens.txt");
        Map<Long, String> loaded = new ConcurrentHashMap<>();
        try {
            if (f.exists()) {
                for (String line : Files.readAllLines(f.toPath())) {
                    String[] p = line.split(",", 2);
                    if (p.length == 2 && p[0].trim().matches("\\d+")) {
                        loaded.put(Long.parseLong(p[0].trim()), p[1].trim());
                    }
                }
            }
            // The map is swapped in whole, so readers never see it partly filled.
            pens = loaded;
            log.info("Loaded " + pens.size() + " PENs from " + f);
        } catch (Exception e) {
            log.warn("Cannot read " + f + " " + e);
        }
    }
}
