/*
 * Holds one static, thread-safe map from application id to name.
 */
package ros.servers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CPackets {
    public static Map<Integer,String> appids = new ConcurrentHashMap<>();
}
