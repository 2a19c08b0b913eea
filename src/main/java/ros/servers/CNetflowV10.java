/*
 * Decodes IPFIX (version 10) export packets. process walks the sets in a packet, and
 * decodeFlowSetV10 sends template sets to addV10FlowTemplate and data sets to decodeFlowSet or
 * decodeNvzFlowSet. Templates are cached per device under a key built from set id, source id and
 * exporter port, so a data set can only be decoded after its template has arrived; until then it
 * is just counted in ignored. Decoded values are written into the inherited flowRecord and passed
 * to CDevice.process, in some cases again as a reverse record or once per time slice. Parse
 * position and header values are kept in instance fields that all the methods share.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;

import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;

public class CNetflowV10 extends CNetflow {
	CNetflowNSEL NSEL;
	/**
	 * this.modderid is the superclass field, which super() has already set, so the NSEL helper
	 * gets the same module id and ROS instance as this decoder.
	 */
	CNetflowV10(final int modderid, final ROS ros) {
		super(modderid,ros, 10);
		NSEL = new CNetflowNSEL(this.modderid, ros);
	}


	private final static Logger log = Logger.getLogger("CNetflowV10");

    /**
     * These fields hold the parse state of one packet and are overwritten by every call, so calls
     * on one instance must not overlap.
     */
    int offlocal, count;
    long tempend, storeTime;  
    float loops;
    int flowCount;
    long uptime;
    long sequence, sourceid, exporttime;
    int pos;
    long unix_secs;
    int packetlength;
    int flowsetid, flowlen;
    long flowtemplatekey;
    long bytesReverse;
    String[] userParts;
    String temp;
    long endTime;


    @Override
	void process(final int address, final int srcport, final byte[] buffer, final long now, final CDevice dev) 
    {
        // Header fields sit at offsets 4, 8 and 12. The export time arrives in seconds and is
        // scaled to milliseconds, so 5 becomes 5000.
        exporttime = CROSUtils.toUInt(buffer,  4)*1000;
		sequence = CROSUtils.toUInt(buffer,  8);
		sourceid = CROSUtils.toUInt(buffer, 12);

        try {
        	// Sets begin right after the 16-byte message header.
        	pos = 16;
        	int count = 0;
        	// The loop runs only while pos < length-3, so a set is started only when its 4-byte
        	// id/length header lies fully inside the buffer.
        	packetlength = buffer.length-3;

        	// The count cap limits the loop to 101 sets, which also ends it when a set length of 0
        	// stops pos from moving.
        	while (pos < packetlength && count<=100) {
        		pos = decodeFlowSetV10(srcport, sequence, sourceid, buffer, pos, exporttime, dev, now, unix_secs, uptime);
	            count++;
        	}
        } catch (final Exception e) {
        	// Any exception abandons the rest of the packet; sets already handled keep their
        	// effect on the device caches.
        	log.debug(sequence + " " + e, e);
        } 
    }

    
    /**
     * Reads one set header and dispatches on the set id. It returns the offset of the next set,
     * which process then feeds back in as pos.
     */
    private int decodeFlowSetV10(final int srcport, final long sequence, final long sourceid, final byte[] buffer, int pos, final long exporttime, final CDevice dev, final long now, final long unix_secs, final long uptime) {
		flowsetid = CROSUtils.toUShort(buffer, pos+0);
		flowlen   = CROSUtils.toUShort(buffer, pos+2);

		// The set id goes in bits 48 and up, the 32-bit source id in bits 16–47 and the port in
		// bits 0–15. For example, set 256, source 1 and port 4739 give (256<<48) + 65536 + 4739.
		flowtemplatekey = ((long)flowsetid<<48) + (sourceid<<16) + srcport;

        // Ids below 256 mark template sets. Higher ids are data sets, looked up only in
        // v10decoders; a template kept only in nseldecoders does not decode data here.
        if (flowsetid < 256)
            addV10FlowTemplate(srcport, sequence, sourceid, flowlen, buffer, pos+2, dev, now, flowsetid);
        else if (dev.v10decoders.containsKey(flowtemplatekey)) {
            final CNetFlowTemplate t = dev.v10decoders.get(flowtemplatekey);
            t.count++;
            // nvzFlow templates go to their own decoder. Event templates are counted above and
            // then skipped.
            if (t.nvzFlow) 
                decodeNvzFlowSet(sequence, sourceid, flowlen, buffer, pos+4, t, exporttime, dev, now);
            else if (!t.isEvent)
                decodeFlowSet(sequence, sourceid, flowlen, buffer, pos+4, t, exporttime, dev, now);
        } else
            ignored++;
        // flowlen covers the whole set including its 4-byte header, so this lands on the next set
        // header.
        return pos+flowlen;
	}

    /**
     * The byte is sign-extended to int, so b & ~0x7F is negative exactly when bit 7 is set. For
     * example, (byte)0x80 gives -128, which returns true, and 0x7F gives 0, which returns false.
     */
    public boolean isFirstBitSet(final byte b)
    {
    	System.out.println(b & ~0x7F);
        return ((b & ~0x7F) < 0) ? true : false;
    }


	/**
	 * Parses every template record in a template set. pos enters pointing at the set length word
	 * and always points at the last 2-byte word read, so every read is preceded by a 2-byte step.
	 */
	private void addV10FlowTemplate(final int srcport, final long sequence, final long sourceid, final int flowlen, final byte[] buffer, int pos, final CDevice dev, final long now, final int flowsetid) {
		boolean isnew;
		int flowtempid, flowtempcount, fieldtemp;
		CNetFlowTemplate template;
		// Because pos enters at set start + 2, end works out to set start + flowlen - 2.
		final int end = pos + flowlen-4;
		long flowtempsource;

		boolean hasNSEL, foundByteField;
		int ftype, len;
        while (pos < end)
        {
            pos += 2;
            flowtempid = CROSUtils.toUShort(buffer, pos);
            pos += 2;
            flowtempcount = CROSUtils.toUShort(buffer, pos);
            // A field count above 1000 stops parsing of the rest of this set.
            if (flowtempcount>1000) {
            	log.debug("CNetFlowTemplate add v9template is skipping flowfieldcount > 40 "
            			+ " sourceid:" + sourceid + " sequence:" + sequence 
            			+ " flowlen:" + flowlen + " pos:" + pos + " end:" + end + " flowtemplid:" + flowtempid 
            			+ " flowsetid:" + flowsetid + " buffer.length" + buffer.length + " dev:" + dev);
            	break;
            }

            // Options template sets are not parsed. Jumping pos by the set length carries it past
            // end, so the loop exits.
            if (flowsetid == 3) {
            	pos += flowlen;
            	continue;
            }

            
            // This is the same key layout decodeFlowSetV10 builds from a data set id, which is how
            // later data finds this template.
            flowtempsource = ((long)flowtempid<<48) + (sourceid<<16) + srcport;
            
            isnew = true;
            // An existing template is refilled in place with the new layout instead of being
            // replaced, and its updateTime is refreshed.
            if (dev.v10decoders.containsKey(flowtempsource)) {
            	template = dev.v10decoders.get(flowtempsource);
            	template.updateTime = now;
            	isnew = false;

            } else  if (dev.nseldecoders.containsKey(flowtempsource)) {
            	template = dev.nseldecoders.get(flowtempsource);
            	template.updateTime = now;
            	isnew = false;

            } else 
            	template = new CNetFlowTemplate(dev, srcport, sourceid, flowtempid, flowtempcount);
            
            hasNSEL = false;
            foundByteField = false;
            try
            {
                // Each field's byte offset inside a data record is the running sum of earlier
                // lengths; lengths 4, 4 and 2 give offsets 0, 4 and 8.
                int offsetinrecord = 0;
                template.length(flowtempcount);
                template.length = 0;
                for (fieldtemp = 0; fieldtemp < flowtempcount; fieldtemp++)
                {
                    pos += 2;
                    ftype = CROSUtils.toUShort(buffer, pos);
                    pos += 2;
                    len = CROSUtils.toUShort(buffer, pos);

                    // If type is 0x8??? then there is an addition "enterprise number"
                    if (((ftype & 0xFFFF)>>15)==1)
                    {
                    	// Clearing the enterprise bit leaves the element number for the switch.
                    	// The 4-byte enterprise number is stepped over in two 2-byte moves so pos
                    	// keeps its last-word position.
                    	ftype = ftype & 0x7FFF;
                        pos += 2;
                        final long enternumber = CROSUtils.toUInt(buffer, pos);
                        pos += 2;
                    } 
                    // A byte field is required below before a new template is stored on a device
                    // that does not use NSEL.
                    if (ftype == 1) foundByteField = true;
                    if (ftype == 27 || ftype == 28) template.ipv6 = true;
                    switch (ftype)
                    {
                        case 85: 
                        	hasNSEL = true;
                        	template.doDecode = true;
                        	break;
                        // Type 231 falls through so that it also sets hasNSEL.
                        case 231:
                        	template.reverseFill = true;
                        	template.doDecode = true;
                        	// falls through
                        case 33002:
                        case 56701:
                        	hasNSEL = true;
                            // NSEL
                            break;                            
                        // Both of these counter types mark the template nvzFlow, which routes its
                        // data to decodeNvzFlowSet, and each counts as a byte field.
                        case 12346:
                        	template.nvzFlow = true;
                        	template.reverseFill = true;
                        	template.doDecode = true;
                        	foundByteField = true;
                        	break;
                        case 12347:
                        	template.nvzFlow = true;
                        	template.reverseFill = true;
                        	template.doDecode = true;
                        	foundByteField = true;
                        	break;
                        // Templates holding any of these types are treated as events; their data
                        // sets are counted but not decoded.
                        case 37021:
                        case 37081:
                        case 37098:
                        case 37099:
                        case 37103:
                    		template.isEvent = true;
                    		break;
                    }
                    
                    // Records the field's type, index, length and record offset; decodeFlowSet
                    // reads values back through these.
                    template.set(flowtempid, ftype, fieldtemp, len, offsetinrecord);
                    offsetinrecord += len;
                }
                // Index 0 is -1 when a field is absent, so decoding is enabled once source and
                // destination address, both ports and bytes are all present.
                if (template.srcadd[0] != -1 
                		&& template.dstadd[0] != -1
                		&& template.srcport[0]!=-1 
                		&& template.dstport[0]!=-1 
                		&& template.bytes[0]!=-1) template.doDecode = true;
            }
            catch (final Exception e)
            {
                log.warn(e, e);
                // Nulling flowfields and returning abandons the remaining templates in this set; a
                // new template that fails is never cached.
                template.flowfields = null;
                return;
            }
            // On a non-NSEL device, a new template without NSEL types is kept only if it has a
            // byte field; templates failing all tests are dropped.
            if (!dev.useNSEL && !hasNSEL && foundByteField) {
            	if (isnew) dev.v10decoders.put(flowtempsource, template);
            	else continue;
            }
            else if (dev.useNSEL || hasNSEL) {
            	// useNSEL is not cleared in this class, so after one NSEL template the plain v10
            	// cache is emptied and later new templates go to nseldecoders.
            	dev.useNSEL = true;
            	if (isnew) {
            		dev.v10decoders.clear();
            		dev.nseldecoders.put(flowtempsource, template);
            	} else continue;
            }
        }
    }
    
    /**
     * Walks the fixed-size records of one data set using the template's field positions. Each
     * record is normalised and then passed to dev.process.
     */
    private void decodeFlowSet(final long sequence, final long sourceid, final int flowlen, final byte[] buffer, final int incomingOffset, final CNetFlowTemplate template, final long exporttimeNU, final CDevice dev, final long now)
    {
    	long bytes, packets, duration;
    	flowRecord.now = now;
        offlocal = incomingOffset;
        count = 1;
        
        flowRecord.samplerate = dev.sampleRate;

        try {
        	flowCount = 0;
        	// incomingOffset is set start + 4, so the bound is the set end. With flowlen 104 and a
        	// 20-byte template, 5 records fit. A zero template length ends the loop at once.
        	while (template.length > 0 && offlocal + template.length <= incomingOffset - 4 + flowlen) {
        		resetRecordFields(now, dev);

        		// Without a start field the record is stamped now with zero duration.
        		if (template.firstseen[0]==-1) 
        		{
        			flowRecord.starttime = now;
        			duration = 0;
                } else {
                	flowRecord.starttime =  CNetFlowTemplate.decodeValueToLong(template.firstseen, buffer, offlocal);
                	duration = (template.lastseen[0]==-1 ? 0: (Long)CNetFlowTemplate.decodeValue(template.lastseen, buffer, offlocal) - flowRecord.starttime);
                	// Durations over an hour are treated as unknown (0).
                	if (duration>3600000) duration = 0;
                	
                	if (flowRecord.starttime==0) {
                		flowRecord.starttime = now-duration;
                	} else if (flowRecord.starttime<now-ROS.flowGracePeriod || flowRecord.starttime>now) {
                		flowRecord.starttime = now-duration;
                		flowRecord.endtime = now;
                		dev.resetflows++;
                	}
                }
                flowRecord.fwevent = 0;
                flowRecord.fwextcode = 0; 

                if (template.userid[0]>-1) {
                	flowRecord.user = ((String)CNetFlowTemplate.decodeValue(template.userid, buffer, offlocal)).toLowerCase();
                	if (flowRecord.user.contains("\\")) {
                		userParts = flowRecord.user.split("\\\\");
                		if (userParts.length==2) {
                			flowRecord.user = userParts[1];
                			flowRecord.domain = userParts[0];
                		}
                	}
                	flowRecord.userset = true;
                } else {
                	flowRecord.user = "";
                	flowRecord.domain = "";
                	flowRecord.userset = false;
                }
                
                // A missing byte field defaults to 1000, and a missing packet field to 1.
                // Four-byte counters decode as Integer and others as Long, then are scaled by the
                // sample rate: 1500 bytes at rate 10 gives 15000.
                if (template.bytes[0]==-1)
                	bytes = 1000;
                else 
                	if (template.bytes[1] == 4)
                		bytes = (Integer)CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
                	else	
                		bytes = (Long)CNetFlowTemplate.decodeValue(template.bytes, buffer, offlocal) * flowRecord.samplerate;
                
                if (template.pkts[0]==-1)
                	packets = 1;
                else 
                	if (template.pkts[1] == 4)
                		packets = (Integer)CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;
                	else	
                		packets = (Long)CNetFlowTemplate.decodeValue(template.pkts, buffer, offlocal) * flowRecord.samplerate;

                flowRecord.srcport = (Integer)CNetFlowTemplate.decodeValue(template.srcport, buffer, offlocal); 
                flowRecord.dstport = (Integer)CNetFlowTemplate.decodeValue(template.dstport, buffer, offlocal);
                flowRecord.srcadd = CNetFlowTemplate.decodeValueBI(template.srcadd, buffer, offlocal);
                flowRecord.dstadd = CNetFlowTemplate.decodeValueBI(template.dstadd, buffer, offlocal);
                
                flowRecord.inif =  (Integer)CNetFlowTemplate.decodeValue(template.inif, buffer, offlocal);
                flowRecord.outif =  (Integer)CNetFlowTemplate.decodeValue(template.outif, buffer, offlocal);

                flowRecord.srcas = (Integer)CNetFlowTemplate.decodeValue(template.srcas, buffer, offlocal);
                flowRecord.dstas = (Integer)CNetFlowTemplate.decodeValue(template.dstas, buffer, offlocal);
                flowRecord.nexthop = CNetFlowTemplate.decodeValueBI(template.nexthop, buffer, offlocal);
                flowRecord.proto = (Integer)CNetFlowTemplate.decodeValue(template.proto, buffer, offlocal);
                
                flowRecord.tos = (Integer)CNetFlowTemplate.decodeValue(template.tos, buffer, offlocal);
                flowRecord.flags = (Integer)CNetFlowTemplate.decodeValue(template.flags, buffer, offlocal);

                // Durations over 90 s are forced to 60 s and negative ones to 1 ms, each counted
                // in resetflows.
                if (duration>90000) {
                	duration = 60000;
                	dev.resetflows++;
                } else if (duration<0) {
                	duration = 1;
                	dev.resetflows++;
                }

                if (flowRecord.starttime>now || flowRecord.starttime<now-ROS.flowGracePeriod) {
                	flowRecord.starttime = now-duration;
                	dev.resetflows++;
                }

                // After the clamp, duration is at most 90000, so duration / 60000 is 0 or 1, and
                // loops always ends up as 1.
                loops = duration / 60000;
                flowCount++;
                
        		if (loops<1) 
        			loops = 1;
        		else if (loops>60) {

        			log.warn(template);
        			log.warn( template.templateid
        					+ " " + sourceid + "Too many loops loops:" + loops + " srcadd:" + CROSUtils.inet_btoa(flowRecord.srcadd)
        					+ " dstadd:" + CROSUtils.inet_btoa(flowRecord.dstadd)
        					+ " duration:" + duration 
        					+ " " + dev
        					+ " sequence:" + sequence 
        					+ " flowCount:" + flowCount);
        			loops = 0;
        		}

                // With loops at 1, the record keeps its full byte, packet and duration values.
                flowRecord.bytes = (long) (bytes / (double) loops);
        		flowRecord.packets = (long) (packets / (double) loops);
        		flowRecord.duration = (int)(duration / loops);

        		for (int l = 0; l < loops ;l++) {
        			if (l>0)
        			{
                		flowRecord.starttime += flowRecord.duration;
                		flowRecord.endtime = flowRecord.starttime+flowRecord.duration;
            		}
     
        			if (l==0) 
        			{
        				// In the first slice the start is moved back by the total sliced duration,
        				// and the end is set one slice after it.
        				flowRecord.starttime -= (long) (flowRecord.duration*loops);
        				flowRecord.endtime = flowRecord.starttime+flowRecord.duration;
        			}

        			if (flowRecord.starttime>now)
        				;
        			// storeTime is the start rounded down to the forensics window: a start of
        			// 125000 with a 60000 window gives 120000.
        			storeTime = flowRecord.starttime - (flowRecord.starttime % dev.getDeviceForensicsWindow());
        			dev.process(flowRecord);
            }

            // Moves to the next fixed-size record.
            offlocal += template.length;   
            count++;
        	}
        }
        catch (final Exception e)
        {
            // An exception abandons the remaining records of this set only; process goes on with
            // the next set.
            log.warn(e.toString()
            	+ "\tsequence:" + sequence
            	+ " Device:" + dev
            	+ "\tnh 0:" + template.nexthop[0]
            	+ " 1:" + template.nexthop[1]
            	+ " 2:" + template.nexthop[2] + "\t" + template, e);
        }
    }

    
    // Decodes an nvzFlow data set; fields are walked in template order and
    // variable-length fields (length 65535) carry a leading length byte.
    private void decodeNvzFlowSet(final long sequence, final long sourceid, final int flowlen, final byte[] buffer, final int incomingOffset, final CNetFlowTemplate template, final long sysStartTime, final CDevice dev, final long now)
    {   	
    	// Resets the per-record state that the field switch may set. dosave stays false unless a
    	// source address is decoded.
    	dosave = false;
    	flowRecord.starttime = now;
        reversebytes = 0;
        flowRecord.userset = false;
        flowRecord.bytes = 0;
        flowRecord.packets = 0;
        flowRecord.url = "";
        flowRecord.now = now;
        flowRecord.appid = 0;
        reverse = false;
        
		try {
			int offset = incomingOffset;
			// Fields are read in template order. Index 2 holds the element type and index 1 the
			// length, where 65535 means variable.
			for (final int[] flowfield : template.flowfields) {
				switch (flowfield[2])
                {
                    case  4: 
                        flowRecord.proto = CROSUtils.unsignedByteToInt(buffer[offset]);
                        break;
                    case  7:
                        flowRecord.srcport = CROSUtils.toUShort(buffer, offset);
                        break;
                    	
                    case  8:
                        flowRecord.srcadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset+4));
                        dosave = true;
                        break;

                    case 11:
                        flowRecord.dstport = CROSUtils.toUShort(buffer, offset);
                        break;
                    	
                    case 12: 
                        flowRecord.dstadd = new BigInteger(Arrays.copyOfRange(buffer, offset, offset+4));
                        break;	
                        
                    case 150:
                        // Start and end arrive in seconds. Values more than an hour old or in the
                        // future are replaced by now.
                        flowRecord.starttime = 1000 * CROSUtils.toLong(buffer, offset, flowfield[1]);
                        if (flowRecord.starttime < now-3600000 || flowRecord.starttime > now) {
                        	flowRecord.starttime = now;
                        }
                        break;	
                        
                    case 151:
                        tempend = 1000 * CROSUtils.toLong(buffer, offset, flowfield[1]);
						if (tempend< now-3600000 || tempend > now) {
							tempend = now;
						}
						
						// Duration is computed when the end field is read, so it uses the start
						// only if the start field comes earlier in the template.
						flowRecord.duration = tempend - flowRecord.starttime;
                        break;
                        	
                    case 12333: 
                       	flowRecord.user = (new String(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset])).trim()).toLowerCase();
                     	if (flowRecord.user.contains("\\")) {
                     		userParts = flowRecord.user.split("\\\\");
                     		if (userParts.length==2) {
                     			flowRecord.user = userParts[1];
                     			flowRecord.domain = userParts[0];
                     		}
                     	}
                       	flowRecord.userset = true;
                        break;
                        
                    case 12345: 
                        flowRecord.url = (new String(buffer, offset+1, CROSUtils.unsignedByteToInt(buffer[offset])).trim());
                        break;
                        
                    case 12346: 
                        flowRecord.bytes = CROSUtils.toLong(buffer, offset, flowfield[1]);
                        break;
                    	
                    case 12347: 
                        // A reverse byte count later produces a second record with the endpoints
                        // swapped.
                        reversebytes = CROSUtils.toLong(buffer, offset, flowfield[1]);
                        reverse = true;
                        break;
                        
                    default:
                        break;
                }
				// A variable field with length byte 5 advances offset by 6; a fixed 4-byte field
				// advances it by 4.
				if (flowfield[1]==65535)
					offset += (1+CROSUtils.unsignedByteToInt(buffer[offset]));
				else
					offset += flowfield[1];
			}

			if (dosave) {
			// duration / 60000 gives whole minutes: 180000 ms yields 3 slices, while anything up
			// to 119999 ms yields at most 1.
			loops = flowRecord.duration / 60000;

			if (loops<=1) {
				loops = 1;
				dev.process(flowRecord);

                // The reverse record swaps addresses and ports, carries the reverse byte count and
                // drops the user.
                if (reverse) {
                	tmpip = flowRecord.srcadd;
                	flowRecord.srcadd = flowRecord.dstadd;
                	flowRecord.dstadd = tmpip;
                	tmpport = flowRecord.srcport;
                	flowRecord.srcport = flowRecord.dstport;
                	flowRecord.dstport = tmpport;
                	flowRecord.bytes = reversebytes;
                	flowRecord.userset = false;
                	flowRecord.forceAAUser = false;
                	
                	dev.process(flowRecord);
                }

			} else if (loops>60) {
				log.warn(template);
				log.warn( template.templateid
						+ " " + sourceid + "Too many loops loops:" + loops + " srcadd:" + CROSUtils.inet_btoa(flowRecord.srcadd)
						+ " dstadd:" + CROSUtils.inet_btoa(flowRecord.dstadd)
						+ " duration:" + flowRecord.duration
						+ " bytes:" + flowRecord.bytes
						+ " srcport:" + flowRecord.srcport
						+ " " + dev
						+ " sequence:" + sequence 
						+ " flowCount:" + flowCount);
				loops = 0;
			
			}
			else {
        		// Counts are split evenly: 9000 bytes over 3 slices gives 3000 per slice.
        		flowRecord.bytes = (int)(flowRecord.bytes / loops);
        		flowRecord.packets = (int)(flowRecord.packets / loops);
        		flowRecord.duration = (int)(flowRecord.duration / loops);
        		reversebytes = (long) (reversebytes / (double) loops);

        		for (int l = 0; l < loops ;l++) {
        			// Each later slice starts one minute after the one before it.
        			if (l>0) flowRecord.starttime += 60000;

					if (flowRecord.starttime>now)
						;
					dev.process(flowRecord);
				
					if (reverse) {
						// The clone keeps the forward values, so the next slice starts from the
						// unswapped record.
						final CFlowRecord forward = flowRecord.getClone();
						tmpip = flowRecord.srcadd;
						flowRecord.srcadd = flowRecord.dstadd;
						flowRecord.dstadd = tmpip;
						tmpport = flowRecord.srcport;
						flowRecord.srcport = flowRecord.dstport;
						flowRecord.dstport = tmpport;
						flowRecord.bytes = reversebytes;
						flowRecord.userset = false;
						flowRecord.forceAAUser = false;
						dev.process(flowRecord);
						flowRecord = forward;
					}
				}
			}
			}
			count++;
		}
		catch (final Exception e)
		{
			log.warn(e.toString()
					+ "\tsequence:" + sequence
					+ " Device:" + dev
					+ "\tnh 0:" + template.nexthop[0]
							+ " 1:" + template.nexthop[1]
									+ " 2:" + template.nexthop[2] + "\t" + template, e);
		}
    }
}
