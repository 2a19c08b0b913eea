/*
 * Decodes NSEL flow data carried in NetFlow v9 packets. process walks the flowsets after the
 * 20-byte header and looks up each one's template in the device's NSEL map. Matching flowsets go
 * to decode, which cuts them into records and fills the inherited flowRecord field by field. It
 * then corrects the record's times and passes it through doNat to the device.
 */
package ros.servers;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

/**
 * NSEL (Cisco ASA) data records: templates in CDevice.nseldecoders, fields decoded as in NetFlow v9, NAT pairs
 * through doNat.
 */
public class CNetflowNSEL extends CNetflow {

    public CNetflowNSEL(int modderid, ROS ros) {
        super(modderid, ros, 9);
    }

    /**
     * A whole v9 packet: every flowset whose template is an NSEL template of the device is decoded.
     */
    @Override
    void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {
        long uptime = CROSUtils.toUInt(buffer, 4);
        long sequence = CROSUtils.toUInt(buffer, 12);
        long sourceid = CROSUtils.toUInt(buffer, 16);
        int pos = 20;
        while (pos + 4 <= buffer.length) {
            int flowsetid = CROSUtils.toUShort(buffer, pos);
            int flowlen = CROSUtils.toUShort(buffer, pos + 2);
            // The key packs the flowset id into bits 48 and up, the source id into bits 16 to 47
            // and the exporter port into the low 16 bits; flowset 260, source 1, port 2055 gives
            // (260<<48)+65536+2055.
            CNetFlowTemplate t = dev.nseldecoders.get(((long) flowsetid << 48) + (sourceid << 16) + srcport);
            if (t != null) {
                // now minus the header uptime gives the exporter's start time on the local clock.
                decodeFlowSet(flowsetid, sourceid, sequence, flowlen, buffer, pos + 4, t, now - uptime, dev, now, CROSUtils.toUInt(buffer, 8), uptime);
            }
            // A length under 4 would not move past the flowset header, so the walk stops.
            if (flowlen < 4) {
                break;
            }
            pos += flowlen;
        }
    }

    /**
     * Flow-create records: stored like other records but with no bytes or packets of their own.
     */
    public void decodeFlowSetStarts(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int offset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now) {
        decode(sequence, flowlen, buffer, offset, template, sysStartTime, dev, now, true);
    }

    public void decodeFlowSet(int flowsetid, long sourceid, long sequence, int flowlen, byte[] buffer, int offset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now, long unix_secs, long uptime) {
        decode(sequence, flowlen, buffer, offset, template, sysStartTime, dev, now, false);
    }

    private void decode(long sequence, int flowlen, byte[] buffer, int offset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now, boolean starts) {
        dev.systStart = sysStartTime;
        // flowlen counts the 4-byte flowset header that offset already skips: a flowset at 20 with
        // length 104 gives offset 24 and end 120.
        int end = offset + flowlen - 4;
        int off = offset;
        // A zero template length would never advance, and trailing padding shorter than a record
        // ends the loop.
        while (template.length > 0 && off + template.length <= end) {
            resetRecordFields(now, dev);
            if (starts) {
                flowRecord.bytes = 0;
                flowRecord.packets = 0;
            }
            int o = off;
            for (int[] flowfield : template.flowfields) {
                decodeStandardV9Fields(flowfield, now, buffer, o, template, dev);
                // A variable-length field starts with one length byte, so a byte of 5 spans 6
                // bytes.
                o += flowfield[1] == 65535 ? CROSUtils.unsignedByteToInt(buffer[o]) + 1 : flowfield[1];
            }
            if (dosave) {
                if (flowRecord.starttime == 0) {
                    flowRecord.starttime = now;
                }
                flowRecord.duration = flowRecord.endtime > flowRecord.starttime ? flowRecord.endtime - flowRecord.starttime : 0;
                // A start in the future or older than the grace period is moved so the flow ends
                // now with the same duration, and is counted in resetflows.
                if (flowRecord.starttime > now || flowRecord.starttime < now - ROS.flowGracePeriod) {
                    flowRecord.starttime = now - flowRecord.duration;
                    flowRecord.endtime = now;
                    dev.resetflows++;
                }
                // the NAT record first: doNat gives both records the same session id
                doNat(template, dev, flowRecord, buffer, off, sequence);
                dev.process(flowRecord);
            }
            // The next record starts where this one's fields ended, which takes variable lengths
            // into account.
            off = o;
        }
    }
}
