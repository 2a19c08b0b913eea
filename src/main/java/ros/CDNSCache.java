/*
 * A single public, untyped concurrent map that callers share as a cache.
 */
package ros;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CDNSCache {
    public Map cache = new ConcurrentHashMap<>();
}
