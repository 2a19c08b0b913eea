/*
 * Builds one JSON snapshot of runtime statistics: receiver drops summed over flow processors,
 * database drops, operating system memory and CPU figures, sizes of customer data collections, and
 * ZeroMQ counters. get treats the caller's timestamp as its start time and logs the elapsed time
 * and the full result at warn level.
 */
package ros;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CNetflow;
import ros.servers.CServerBase;

public class CStatsGatherer {

    private static final Logger log = Logger.getLogger("CStatsGatherer");

    public static JSONObject get(ROS ros, long now) {
        log.warn("start:" + now);
        long start = now;

        JSONObject res = new JSONObject();
        res.put("starttime", now);
        long drops = 0;

        // totalscore is never updated, so "total" is always 0.
        long totalscore = 0;
        res.put("total", totalscore);
        // Only the stress tester's version 9 processors are counted here, and only when a runner
        // and its netflow server exist; a failure is logged and the rest of the snapshot is still
        // built.
        if (ros.stressTester.runner != null && ros.stressTester.runner.thisNetflowServer != null) {
            try {
                if (ros.stressTester.runner.thisNetflowServer != null) {
                    for (int i = 0; i < ros.stressTester.runner.thisNetflowServer.processorssv9.length; i++) {
                        CNetflow processor = ros.stressTester.runner.thisNetflowServer.processorssv9[i];
                        if (processor != null) {
                            drops += processor.getDroppedReceiver();
                        }
                    }
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        // Only servers whose type contains "Flow" are summed. Each of the seven processor arrays
        // is indexed from 0 to getModder() minus 1, so a modder of 4 checks 28 slots. A short or
        // null array throws, which is caught, and the rest of that server's drops are skipped.
        for (CServerBase sb : ros.servers.values()) {
            try {
                if (sb.type.contains("Flow")) {

                    int end = sb.getModder();
                    CNetflow[][] allProcessors = {
                        sb.getProcessorssv1(),
                        sb.getProcessorssv2(),
                        sb.getProcessorssv5(),
                        sb.getProcessorssv7(),
                        sb.getProcessorssv9(),
                        sb.getProcessorsvIPFIX(),
                        sb.getProcessorssflowV5()};

                    for (CNetflow[] processors : allProcessors) {
                        for (int modder = 0; modder < end; modder++) {

                            CNetflow processor = processors[modder];
                            if (processor != null) {
                                drops += processor.getDroppedReceiver();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        res.put("recDrops", drops);
        res.put("dbDrops", ROS.dbdrops);
        res.put("totalPhysicalMemorySize", CROSUtils.os.getTotalPhysicalMemorySize());
        
        res.put("memoryUsed", CROSUtils.memoryUsed(Runtime.getRuntime()));
        
        res.put("committedVirtualMemorySize", CROSUtils.os.getCommittedVirtualMemorySize());
        res.put("freePhysicalMemorySize", CROSUtils.os.getFreePhysicalMemorySize());
        res.put("freeSwapSpaceSize", CROSUtils.os.getFreeSwapSpaceSize());
        res.put("processCpuLoad", CROSUtils.os.getProcessCpuLoad());
        res.put("processCpuTime", CROSUtils.os.getProcessCpuTime());
        res.put("systemCpuLoad", CROSUtils.os.getSystemCpuLoad());
        res.put("totalSwapSpaceSize", CROSUtils.os.getTotalSwapSpaceSize());

        res.put("devices", ROS.customerData.devices.size());
        res.put("devicesWithFlows", ros.getFlowDevices());        

        res.put("flowsPSHourly", ros.getFlowsPSHourly());
        res.put("flowsPSLatestMinute", ROS.customerData.flowsPerSecondAll());

        res.put("macAddresses", ROS.customerData.allMACs.size());
        res.put("ipAddresses", ROS.customerData.allIPs.size());
        res.put("allowedSeenIPs", ROS.customerData.maxAllowedSeenIPs);
        res.put("dnsCache", ROS.customerData.dnsCache.cache.size());
        res.put("usersSeen", ROS.customerData.allUsers.size());
        res.put("usersToIP", ROS.customerData.usersToIP.size());
        res.put("eventCodes", ROS.customerData.fwEventCodes.size());
        res.put("exitCodes", ROS.customerData.fwExitCodes.size());
        res.put("interfaces", ROS.customerData.getInterfaceCount());

        // Both zmqBufferDrops and zmqDrops report the static CZeromqEndpoint.drops; -1 in all
        // three fields means there is no ZeroMQ endpoint.
        if (ros.zeromqEndpoint != null) {
            res.put("zmqBufferDrops", CZeromqEndpoint.drops);
            res.put("zmqSent", ros.zeromqEndpoint.sent);
            res.put("zmqDrops", CZeromqEndpoint.drops);
        } else {
            res.put("zmqBufferDrops", -1);
            res.put("zmqSent", -1);
            res.put("zmqDrops", -1);
        }

        // Elapsed time is measured from the caller's now, so it includes any delay before get was
        // called.
        log.warn("done took:" + (System.currentTimeMillis() - start));
        log.warn(res.toString());

        return res;
    }
}
