/*
 * Decodes a custom binary flow format with a 4-byte header, whose record count sits at offset 2.
 * Each record has 45 fixed bytes followed by length-prefixed domain, user and process strings.
 * Every complete record is filled into the inherited flowRecord and passed to the device. Parsing
 * stops at the first record that would run past the buffer.
 */
package ros.servers;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV2 extends CNetflow  {

	CNetflowV2(final int modderid, final ROS ros) {
		super(modderid, ros, 2);
	}

	private final static Logger log = Logger.getLogger("Winflow");


	long sequence;
	int recordCount;
	long uptime;
	long sysStartTime;
	long endTime;
    long storeTime;
	int recordIndex,off;

    @Override
	void process(final int address, final int srcport, final byte[] buffer, final long now, final CDevice currentDevice) {
		if (buffer.length < 4) return;
		recordCount = CROSUtils.toUShort(buffer, 2);
		// Marks the device as sending this fixed-layout format.
		currentDevice.netflowV5 = true;

		off = 4;
		int domainsize = 0;
		int usersize = 0;
		int processsize = 0;
		for (recordIndex = 0; recordIndex < recordCount; recordIndex++)
		{
			// The fixed part holds addresses at 0 and 4, 8-byte start and end times at 8 and 16,
			// ports at 24 and 26, interfaces at 28 and 30, protocol, tos and flags at 32–34, bytes
			// at 35, packets at 39 and spare at 43.
			if (off + 45 > buffer.length) break;
			resetRecordFields(now, currentDevice);

			flowRecord.srcadd = BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + 0));
			flowRecord.dstadd = BigInteger.valueOf((int)CROSUtils.toUInt(buffer, off + 4));

			flowRecord.starttime = CROSUtils.toLong(buffer, off + 8, 8);
			// Duration is the end time minus the start time, then clamped below just as in the
			// IPFIX decoder.
			flowRecord.duration =  CROSUtils.toLong(buffer, off + 16, 8) - CROSUtils.toLong(buffer, off + 8, 8);

            if (flowRecord.duration>90000) {
               flowRecord.duration = 60000;
               currentDevice.resetflows++;
            } else if (flowRecord.duration<0) {
               flowRecord.duration = 1;
               currentDevice.resetflows++;
            }
            
            if (flowRecord.starttime>now || flowRecord.starttime<now-ROS.flowGracePeriod) {
            	flowRecord.starttime = now-flowRecord.duration;
            	currentDevice.resetflows++;
            }

			flowRecord.srcport = CROSUtils.toUShort(buffer, off + 24);
			flowRecord.dstport = CROSUtils.toUShort(buffer, off + 26);

			flowRecord.inif = CROSUtils.toUShort(buffer, off + 28);
            // Input interface 1 marks the flow as egress.
            flowRecord.egress = ( flowRecord.inif == 1);

			flowRecord.outif = CROSUtils.toUShort(buffer, off + 30);
			flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[off + 32]);
			flowRecord.tos = CROSUtils.unsignedByteToInt(buffer[off + 33]);
			flowRecord.flags = CROSUtils.unsignedByteToInt(buffer[off + 34]);

			flowRecord.bytes = CROSUtils.toUInt(buffer, off + 35);
			flowRecord.packets = CROSUtils.toUInt(buffer, off + 39);
			flowRecord.spare = CROSUtils.toUShort(buffer, off + 43);
			off+=45;

			// Length-prefixed domain, user and process name strings follow the fixed part
			if (off >= buffer.length) break;
			// For each string, a truncated length or body stops the whole packet, and the current
			// record is not emitted.
			domainsize = CROSUtils.unsignedByteToInt(buffer[off]);
			if (off + 1 + domainsize > buffer.length) break;
			if (domainsize>0) flowRecord.domain = (new String(buffer, off + 1, domainsize).trim());
			else flowRecord.domain = "";
			off += domainsize+1;

			if (off >= buffer.length) break;
			usersize = CROSUtils.unsignedByteToInt(buffer[off]);
			if (off + 1 + usersize > buffer.length) break;
			if (usersize>0)
			{
				flowRecord.userset = true;
				flowRecord.user = (new String(buffer, off + 1, usersize).trim());
			} else {
				flowRecord.userset = false;
				flowRecord.user = "";
			}
			off += usersize+1;

			if (off >= buffer.length) break;
			processsize = CROSUtils.unsignedByteToInt(buffer[off]);
			if (off + 1 + processsize > buffer.length) break;
			if (processsize>0)
			{
				// The process name is stored as a numeric code obtained from the customer data.
				flowRecord.fwextcode = currentDevice.customerData.addFWExit(new String(buffer, off + 1, processsize).trim());
			} else
				flowRecord.fwextcode = 0;
			off += processsize+1;

			// A record reaches the device only after all three strings have been read.
			currentDevice.process(flowRecord);
		}
    }
}
