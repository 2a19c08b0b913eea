/*
 * Decodes NetFlow version 9 export packets for one device. process reads the 20-byte packet header
 * and walks the flowsets after it. decodeFlowSetV9 sends template flowsets to addV9FlowTemplate or
 * addV9OptionsTemplate, and data flowsets to the decoder chosen by the template it finds in the
 * device's v9decoders or nseldecoders maps. Those decoders turn data records into flow records
 * handed to the device, turn option records into application names, turn event records into JSON
 * rows or triggers, or pass NSEL records to a CNetflowNSEL instance. Cursors and counters such as
 * pos, offset, end, count and tempTemplate are instance fields that these methods overwrite in
 * turn while one packet is parsed.
 */
package ros.servers;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDevice;
import ros.CROSUtils;
import ros.ROS;
import ros.eventRunners.CEventRunnerManager;

public class CNetflowV9_2 extends CNetflow {


    /**
     * Entry point for event data flowsets. It passes on only the template, buffer, offset, flowset
     * length, time and device to decodeEventValues.
     */
    static void decodeEvents(int version, long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate t, long exporttime, CDevice dev,
            long now) {
        decodeEventValues(t, buffer, incomingOffset, flowlen, now, dev);
    }

    /**
     * Event type names, indexed by the type id that getEventType returns. The static block below
     * also registers each name under the posture code -300 minus its index.
     */
    public static final String eventTypes[] = {
            "Netflow Unknown",
            "Netflow TCA",
            "Netflow Route Change",
            "Netflow Immitigable",
            "Netflow Bandwidth",
            "Netflow Egress Measurement",
            "Netflow Ingress Measurement" };
    /**
     * Per-type switches, indexed like eventTypes, that allow storing rows for a type. When a type
     * has both this and eventTypesScript false, decodeEventValues returns at once.
     */
    public static final boolean eventTypesStore[] = new boolean[eventTypes.length];
    public static final boolean eventTypesScript[] = new boolean[eventTypes.length];

    /**
     * Field-type lists, one per entry of eventTypes. A template takes the first type, from index 1
     * onward, whose whole list it contains. Index 0 is the empty entry for unmatched templates.
     */
    public static final int eventTypesFields[][] = { new int[0],
            new int[] { 37021, 37081, 37098, 37099, 37100, 37103, 39000, 14, 66, 83, 195, 235, 359 }, // tca
            new int[] { 37099, 37100, 37118, 39000, 13, 14, 15, 83, 95, 195, 235 }, // route change
            new int[] { 37106, 37108, 37099, 37100, 39000, 14, 83, 195, 235, 359 }, // immitigatble
            new int[] { 39020, 37099, 39000, 359, 39017, 39018, 39019, 14, 235, 83 }, // bandwidth
            new int[] { 37110, 37114, 37099, 37100, 1, 2, 4, 13, 14, 45, 195, 359 }, // egress
            new int[] { 41000, 37099, 37100, 37021, 37103, 37081, 37063, 37098, 1, 2, 10, 195, 359 } // ingress
    };

    /**
     * Scans from index 1 in array order, so when a template contains the lists of two types, the
     * earlier type wins. Returns 0 when no list is fully present.
     */
    private static int getEventType(CNetFlowTemplate t) {
        for (int i = 1; i < eventTypesFields.length; i++) {
            if (t.hasAllFields(eventTypesFields[i])) {
                return i;
            }
        }
        return 0;
    }


    /**
     * Decodes every record of an event flowset into one JSON object each, then sends it to the
     * trigger manager, to the saved events table, or to both, according to the two switch arrays.
     */
    private static void decodeEventValues(CNetFlowTemplate template, byte[] buffer, int incomingOffset, int flowlen, long now, CDevice dev) {

        try {

            int typeid = getEventType(template);
            if (eventTypesStore[typeid] == false && eventTypesScript[typeid] == false) {
                return;
            }

            String type = eventTypes[typeid];
            int aoffset = incomingOffset;
            // flowlen counts the 4-byte flowset header that incomingOffset already skips, so
            // incomingOffset + flowlen - 4 is the flowset end. The further 8 bytes keep trailing
            // padding from being read as a record. Example: offset 24 and flowlen 60 give end 72.
            int end = (incomingOffset + flowlen) - 4 - 8;

            // A flowset that claims to run past the buffer is logged and dropped whole.
            if (buffer.length < end) {
                log.debug("Skipping erronous message  start  0:" + aoffset + " end:" + end + " " + type + " buffer.len" + buffer.length);
                return;
            }
            while (aoffset < end) {

                JSONObject jso = new JSONObject();
                jso.put("device", dev.getIP());

                // Walks the template fields in order, reading each at aoffset and then moving
                // aoffset past it, so the field order must match the record layout.
                for (int[] flowfield : template.ipfixfields) {

                    getEventValue(buffer, aoffset, flowfield, jso);

                    // Length 65535 marks a variable-length field. Its first byte holds the data
                    // length, so the cursor moves that many bytes plus the length byte itself.
                    if (flowfield[1] == 65535) {
                        aoffset += (CROSUtils.unsignedByteToInt(buffer[aoffset]) + 1);
                    } else {
                        aoffset += flowfield[1];
                    }

                }
                // tcatype and tcatypeid are added after the fields, so they overwrite any field
                // decoded under the same names.
                jso.put("tcatype", type).put("tcatypeid", typeid);
                if (eventTypesScript[typeid]) {

                    // The trigger type is looked up by the event type name. The trigger is queued
                    // only when the manager reports a trigger of that type.
                    int triggertype = ROS.triggertypesByName.get(type).intValue();
                    if (ROS.customerData.eventRunnerManager.hasTrigger[triggertype]) {
                        ROS.customerData.eventRunnerManager.addTrigger(now, triggertype, jso);
                    }
                }

                if (eventTypesStore[typeid]) {

                    // Only TCA events (typeid 1) take source and target from the site-id fields
                    // and add the BR address to the message. All other types use the device
                    // address for all three.
                    if (typeid == 1) {

                        String message = CROSUtils.inet_btoa(dev.ip);
                        String target = CROSUtils.inet_btoa(dev.ip);
                        String source = CROSUtils.inet_btoa(dev.ip);

                        if (jso.has("DESTINATION_SITE_ID")) {
                            target = jso.getString("DESTINATION_SITE_ID");
                        }

                        if (jso.has("SOURCE_SITE_ID")) {
                            source = jso.getString("SOURCE_SITE_ID");
                        }
                        if (jso.has("IPV4_PFR_BR_ADDR")) {
                            message += " BR:" + jso.getString("IPV4_PFR_BR_ADDR");
                        }

                        // On Postgres the table name gets the start of the current window as a
                        // suffix, now - now % eventsWindow. For example, now 7250000 with window
                        // 3600000 gives events_7250000 minus 50000, that is events_7200000. The
                        // row is a tab-separated line in the column order listed, ending in a
                        // newline, and its eventtype is -300 minus typeid.
                        if (!CCustomerData.ros.databaseManager.getSavedTable("events" + (ROS.isPostgres ? ("_" + (now - (now % ROS.eventsWindow))) : "")
                                + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)", null, false,
                                ROS.eventsWindow).myvector.addLimited(("0" + "\t" + (dev.ip) + "\t" + now + "\t" + (-300 - typeid) + "\t" + (0) + "\t" + source + "\t" + type + " " + message + "\t" + "1" + "\t"
                                + jso.toString() + "\t" + (CROSUtils.inet_btoa(dev.ip)) + "\t" + "Netflow Event" + "\t" + "100" + "\t" + "100" + "\t" + target + "\n").getBytes())) {
                            // addLimited returning false means the row was not queued, and a
                            // system alert names the table.
                            ROS.customerData.systemAlert("Dropping rows on table events" + (ROS.isPostgres ? ("_" + (now - (now % ROS.eventsWindow))) : "")
                                    + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)");
                        }

                    } else {

                        // Same row layout as the TCA branch, with the device address in the
                        // source, message and target columns.
                        if (!CCustomerData.ros.databaseManager.getSavedTable("events" + (ROS.isPostgres ? ("_" + (now - (now % ROS.eventsWindow))) : "")
                                + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)", null, false,
                                ROS.eventsWindow).myvector
                                .addLimited(("0" + "\t" + (dev.ip) + "\t" + now + "\t" + (-300 - typeid) + "\t" + (0) + "\t" + (CROSUtils.inet_btoa(dev.ip)) + "\t" + type + " " + (CROSUtils.inet_btoa(dev.ip))
                                        + "\t" + "1" + "\t" + jso.toString() + "\t" + (CROSUtils.inet_btoa(dev.ip)) + "\t" + "Netflow Event" + "\t" + "100" + "\t"

                                        + "100" + "\t"
                                        + (CROSUtils.inet_btoa(dev.ip)) + "\n").getBytes())) {
                            ROS.customerData.systemAlert("Dropping rows on table events" + (ROS.isPostgres ? ("_" + (now - (now % ROS.eventsWindow))) : "")
                                    + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)");
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Any exception, such as reading past the buffer, ends decoding of the remaining
            // records of this flowset and logs only the message.
            log.warn(e.toString());
        }

    }


    /**
     * Reads one field at aoffset and stores it in jso under the name for its field type. flowfield
     * holds the position, length and type at indexes 0, 1 and 2. The returned object is the same
     * jso; the caller does not use it.
     */
    private static JSONObject getEventValue(byte[] buffer, int aoffset, int[] flowfield, JSONObject jso) {

        // One-byte fields of any type are read as an unsigned byte, before the type-specific
        // cases.
        if (flowfield[1] == 1) {
            return jso.put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.unsignedByteToInt(buffer[aoffset]));
        }

        switch (flowfield[2]) {
            case 14:
            case 10: {
                // These two types are read as numbers of the declared field length.
                int val = getFieldValue(buffer, aoffset, flowfield[1]);
                return jso
                        .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), val);
            }
            case 45:
            case 83:
            case 95:
            case 39000:
            case 37099:
            case 37100:
            case 37110:
            case 41000: {
                // address fields are decoded as IPv4, the rest as text
                if ((flowfield[2] == 37099) || (flowfield[2] == 39000) || (flowfield[2] == 37100) || (flowfield[2] == 37110) || (flowfield[2] == 45)) {
                    // Exactly 4 bytes are taken whatever the declared field length is, and are
                    // read as a big-endian BigInteger for inet_btoa.
                    BigInteger address = new BigInteger(Arrays.copyOfRange(buffer, aoffset, aoffset + 4));
                    return jso
                            .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.inet_btoa(address));
                }
                // Text uses the full declared length, decoded with the platform default charset,
                // with surrounding spaces and control characters trimmed.
                return jso
                        .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), new String(buffer, aoffset, flowfield[1]).trim());

            }
            default: {
                // Other types are chosen by length alone: 2, 4 and 8 bytes become numbers. Any
                // other length is stored as a placeholder string naming the type and length, and
                // the caller still skips the full length.
                switch (flowfield[1]) {
                    case 2:// short
                    {
                        return jso
                                .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), getFieldValue(buffer, aoffset, flowfield[1]));
                    }
                    case 4:// int
                    {
                        return jso
                                .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.toUInt(buffer, aoffset));
                    }
                    case 8: // long
                    {
                        return jso
                                .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), CROSUtils.toLong(buffer, aoffset, flowfield[1]));
                    }

                    default: {
                        log.debug("decodeEvent " + "  0:" + flowfield[0] + " 1:" + flowfield[1] + " 2:" + flowfield[2] + " aoffset:" + aoffset);
                        return jso
                                .put(CNetFlowTemplate.templateFieldIDToName(flowfield[2], 0), "Unknown type:" + (flowfield[2]) + " len:" + (flowfield[1]));

                    }
                }
            }
        }
    }

    /**
     * Decoder for templates kept in nseldecoders. It is built once per instance in the constructor
     * with the inherited modderid.
     */
    CNetflowNSEL NSEL;

    private static final Logger log = Logger.getLogger("CNetflowV9_2");

    CNetflowV9_2(int id, ROS ros) {
        // Passes export version 9 to CNetflow.
        super(id, ros, 9);
        NSEL = new CNetflowNSEL(modderid, ros);

    }

    /**
     * Per-packet parsing state shared by process and its helpers. Each call overwrites it, so
     * values only hold for the packet being parsed.
     */
    int count, offlocal;
    long storeTime;
    float loops;
    int flowCount;
    long uptime;
    long sequence;
    long sourceid;
    long sysStartTime; // of device
    int pos;
    long unix_secs;
    int packetlength;
    int flowsetid;
    int flowsetlen;
    long flowtemplatekey;
    CNetFlowTemplate tempTemplate;

    @Override
    void process(int address, int srcport, byte[] buffer, long now, CDevice dev) {

        // NetFlow v9 header fields: system uptime at byte 4, unix seconds at 8, sequence at 12 and
        // source id at 16. Each is read as an unsigned 32-bit value.
        uptime = CROSUtils.toUInt(buffer, 4);
        this.sequence = CROSUtils.toUInt(buffer, 12);
        this.sourceid = CROSUtils.toUInt(buffer, 16);
        this.unix_secs = CROSUtils.toUInt(buffer, 8);

        // uptime is in milliseconds, so now must be too. The minute5MS checks below rely on this.
        this.sysStartTime = now - uptime; // of device

        try {
            this.pos = 20;
            int count = 0;
            this.packetlength = buffer.length - 3;
            // Flowsets follow the 20-byte header. The loop goes on while at least 4 bytes remain,
            // enough for a flowset id and length.
            while (this.pos < this.packetlength) {

                // decodeFlowSetV9 returns the offset of the next flowset, found from the length
                // field of the current one.
                this.pos = this.decodeFlowSetV9(srcport, this.sequence, this.sourceid, buffer, this.pos, this.sysStartTime, dev, now, this.unix_secs, uptime);

                count++;
                // Stops after 101 flowsets. This also ends the loop when a flowset length of zero
                // leaves pos unchanged.
                if (count > 100) {
                    return;
                }
            }

        } catch (Exception e) {
            // A failure ends parsing of the rest of the packet. Flowsets already decoded are kept.
            log.debug(this.sequence + " " + e, e);
        }

    }

    /**
     * Reads one flowset header and routes its body by flowset id. Ids below 256 are template
     * flowsets; other ids are data, decoded with the stored template for the same key. Returns pos
     * plus the flowset length.
     */
    private int decodeFlowSetV9(int srcport, long sequence, long sourceid, byte[] buffer, int pos, long sysStartTime, CDevice dev, long now, long unix_secs, long uptime) {

        dev.V9sysStartTime = sysStartTime;

        this.flowsetid = CROSUtils.toUShort(buffer, pos + 0);
        this.flowsetlen = CROSUtils.toUShort(buffer, pos + 2);
        // The key packs flowset id, source id and export source port into one long. The 32-bit
        // source id sits in bits 16 to 47 and the 16-bit port in bits 0 to 15, so they do not
        // overlap. Example: id 256, source 1, port 2055 give 72057594037927936 + 65536 + 2055 =
        // 72057594037995527.
        this.flowtemplatekey = ((long) this.flowsetid << 48) + (sourceid << 16) + srcport;

        // The device booted within the last five minutes. If its templates have not been updated
        // for five minutes, both template maps are cleared, because template ids from before the
        // restart may no longer apply. Setting lastTemplateUpdatedTime right after means the maps
        // are cleared only once per restart.
        if (sysStartTime > now - CROSUtils.minute5MS) {
            if (dev.lastTemplateUpdatedTime < (now - CROSUtils.minute5MS)) {
                dev.v9decoders.clear();
                dev.nseldecoders.clear();

            }
            dev.lastTemplateUpdatedTime = now;
        }

        // get template type and add new, process flow record if we know template or
        // skip.
        if (this.flowsetid < 256) {
            this.addV9FlowTemplate(srcport, sequence, sourceid, this.flowsetlen, buffer, pos + 4, dev, now, this.flowsetid);
            dev.lastTemplateUpdatedTime = now;
        } else if (dev.v9decoders.containsKey(this.flowtemplatekey)) {
            // Data flowset with a known v9 template. Options, event and plain flow templates each
            // go to their own decoder, and the template's use count is raised.
            this.tempTemplate = dev.v9decoders.get(this.flowtemplatekey);
            this.tempTemplate.count++;
            if (this.tempTemplate.isOptions) {
                this.decodeFlowOptions(sequence, sourceid, this.flowsetlen, buffer, pos + 4, this.tempTemplate, sysStartTime, dev, now);
            } else if (this.tempTemplate.isEvent) {
                decodeEvents(9, sequence, sourceid, this.flowsetlen, buffer, pos + 4, this.tempTemplate, sysStartTime, dev, now);
            } else {
                this.decodeFlowSet(sequence, sourceid, this.flowsetlen, buffer, pos + 4, this.tempTemplate, sysStartTime, dev, now);
            }

        } else if (dev.nseldecoders.containsKey(this.flowtemplatekey)) {
            this.tempTemplate = dev.nseldecoders.get(this.flowtemplatekey);
            // Options templates found in nseldecoders are not decoded here.
            if (!this.tempTemplate.isOptions) {
                this.tempTemplate.count++;

                // Flowset id 256 whose template did not set doDecode goes to decodeFlowSetStarts.
                // Every other NSEL data flowset goes to decodeFlowSet.
                if (this.tempTemplate.doDecode == false && this.flowsetid == 256) {
                    this.NSEL.decodeFlowSetStarts(srcport, sequence, sourceid, this.flowsetlen, buffer, pos + 4, this.tempTemplate, sysStartTime, dev, now);
                } else {
                    this.NSEL.decodeFlowSet(this.flowsetid, sourceid, sequence, this.flowsetlen, buffer, pos + 4, this.tempTemplate, sysStartTime, dev, now, unix_secs, uptime);
                }
            }

        } else {
            // Data whose template has not been seen yet is counted and skipped.
            ignored++;
        }

        return pos + this.flowsetlen;

    }

    String ssidtemp = "";


    /**
     * Parses the template records of a template flowset (id 0) or an options template flowset (id
     * 1). It builds a CNetFlowTemplate per record and files it in v9decoders or nseldecoders under
     * the same key layout used for data.
     */
    private void addV9FlowTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos, CDevice dev, long now, int flowsetid) {
        // pos already points past the 4-byte flowset header, so pos + flowlen - 4 is the flowset
        // end.
        this.end = (pos + flowlen) - 4;

        while (pos < this.end) {
            int flowtemplid = CROSUtils.toUShort(buffer, pos);

            if (flowsetid == 1) {
                this.addV9OptionsTemplate(srcport, sequence, sourceid, flowlen, buffer, pos, dev, now, flowtemplid);
                // Moving pos past the flowset end stops the loop, so only the first options
                // template record of a flowset is read.
                pos += flowlen;

            } else {
                // Each template record is a 2-byte id and a 2-byte field count, then 4 bytes
                // (type, length) per field. pos walks this layout in 2-byte steps.
                pos += 2;
                int flowfieldcount = CROSUtils.toUShort(buffer, pos);

                long flowtempsource = ((long) flowtemplid << 48) + (sourceid << 16) + srcport;

                CNetFlowTemplate template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, flowfieldcount);

                int fieldpos = 0;

                boolean hasNSEL = false;
                boolean foundByteField = false;
                try {

                    int offsetinrecord = 0;
                    template.length(flowfieldcount);
                    template.length = 0;

                    for (fieldpos = 0; fieldpos < flowfieldcount; fieldpos++) {

                        pos += 2;
                        int ftype = CROSUtils.toUShort(buffer, pos);
                        pos += 2;
                        int len = CROSUtils.toUShort(buffer, pos);

                        if (ftype == 1) {
                            foundByteField = true;
                        }
                        // Types 27 and 28 mark the template as IPv6.
                        if (ftype == 27 || ftype == 28) {
                            template.ipv6 = true;
                        }

                        switch (ftype) {

                            // Types 85 and 231 mark NSEL and set doDecode. Type 231 also sets
                            // reverseFill.
                            case 85: {
                                hasNSEL = true;
                                template.doDecode = true;
                                break;
                            }

                            case 231: {
                                hasNSEL = true;
                                template.reverseFill = true;
                                template.doDecode = true;
                                break;
                            }


                            case 33002:
                            case 56701: {
                                hasNSEL = true;
                                break;
                            }

                            // Any of these types alone makes the template an event template.
                            // getEventType later needs the full list of a type to classify it.
                            case 37021:
                            case 37081:
                            case 37098:
                            case 37099:
                            case 37103: {
                                template.isEvent = true;
                                break;
                            }

                        } // end field type extraction

                        // offsetinrecord is the running byte offset of this field within a data
                        // record. Each field starts where the previous one ends.
                        template.set(flowtemplid, ftype, fieldpos, len, offsetinrecord);
                        // Entries are {position, length, type, 0}. The decoders read length at
                        // index 1 and type at index 2.
                        template.ipfixfields.add(new int[] { fieldpos, len, ftype, 0 });

                        offsetinrecord += len;

                    }

                    // A template that has source and destination address, both ports and bytes
                    // gets doDecode.
                    if (template.srcadd[0] != -1 && template.dstadd[0] != -1 && template.srcport[0] != -1 && template.dstport[0] != -1
                            && template.bytes[0] != -1) {
                        template.doDecode = true;
                    }

                } catch (Exception e) {
                    log.warn(e, e);
                    log.debug("Exception in flowset template sourceid:" + sourceid + "   sequence:" + sequence + " flowlen:" + flowlen + " pos:" + pos + " fieldpos:" + fieldpos + " end:" + this.end
                            + " flowtemplid:" + flowtemplid + " flowfieldcount:" + flowfieldcount + "dev:" + dev);
                    // clear template for this flow
                    template.flowfields = null;
                    return;
                }

                // Steps from the last field length to the next template record. Example: a
                // two-field record starting at P ends with pos at P+10, and this moves it to P+12.
                pos += 2;

                // Routing order: event templates always go to v9decoders. Other templates go there
                // only while the device has not used NSEL, the template has no NSEL field and it
                // has a type 1 field. Otherwise, if NSEL is in use or present, they go to
                // nseldecoders. Templates matching none of these are not stored.
                if (template.isEvent) {

                    dev.v9decoders.put(flowtempsource, template);

                } else if (dev.useNSEL == false && hasNSEL == false && foundByteField) {
                    // only process with use common fields, only if hasnt seen new types of hasNSEL
                    dev.v9decoders.put(flowtempsource, template);
                } else if (dev.useNSEL || hasNSEL) {
                    // Once set, useNSEL sends every later non-event template of this device to
                    // nseldecoders.
                    dev.useNSEL = true;
                    dev.nseldecoders.put(flowtempsource, template);

                }

            } // end else flowsetid !=1;
        }
    }

    long macseen = 0;

    /**
     * Cursors shared by addV9FlowTemplate, decodeFlowSet and decodeFlowOptions. Each method resets
     * end for its own flowset.
     */
    int offset, end;
    static {
        for (int i = 0; i < eventTypes.length; i++) {
            ROS.postureToString.put(-300 - i, eventTypes[i]);
        }

    }

    /**
     * Decodes each record of a plain v9 data flowset into the inherited flowRecord, corrects its
     * timing and hands it to the device, possibly split into one-minute slices.
     */
    private void decodeFlowSet(long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now) {
        dev.systStart = sysStartTime;
        {
            try {

                // offset is a field, not a local, because the lambdas below must advance it and
                // Java lambdas cannot assign captured locals.
                this.offset = incomingOffset;
                this.end = (incomingOffset + flowlen) - 4 - 8; // 8 should be template remainingBytes but then would need to
                // check

                while (this.offset < this.end) {

                    // Clears the record fields so no values carry over from the previous record.
                    resetRecordFields(now, dev);

                    template.ipfixfields.stream().map((flowfield) -> {
                        decodeStandardV9Fields(flowfield, now, buffer, this.offset, template, dev);
                        return flowfield;
                    }).forEachOrdered((flowfield) -> {

                        if (flowfield[1] == 65535) {
                            this.offset += (CROSUtils.unsignedByteToInt(buffer[this.offset]) + 1);
                        } else {
                            this.offset += flowfield[1];
                        }

                    });

                    // Scales sampled byte counts by the record's sample rate.
                    this.flowRecord.bytes *= this.flowRecord.samplerate;
                    if (dosave)
                    {

                        // update first and last based on value of duration in template
                        // also starttime is start and endtime is endtime use these to check for
                        // overlaps

                        if (this.flowRecord.starttime == 0) {
                            // Without a start time, the flow is taken to end now. Otherwise,
                            // without a duration, the duration comes from end minus start.
                            this.flowRecord.starttime = now - this.flowRecord.duration;
                        } else if (this.flowRecord.duration == 0 && this.flowRecord.endtime != 0) {
                            this.flowRecord.duration = this.flowRecord.endtime - this.flowRecord.starttime;
                        }

                        // Durations over 90 seconds are cut to 60 seconds and negative ones set to
                        // 1. Both cases count in resetflows.
                        if (this.flowRecord.duration > (1000 * 90)) {
                            this.flowRecord.duration = (1000 * 60);
                            dev.resetflows++;
                        } else if (this.flowRecord.duration < 0) {
                            this.flowRecord.duration = 1;
                            dev.resetflows++;
                        }

                        // Start times in the future or older than the grace period are replaced
                        // with a window ending now.
                        if (this.flowRecord.starttime > now || this.flowRecord.starttime < (now - ROS.flowGracePeriod)) {
                            this.flowRecord.starttime = now - this.flowRecord.duration;
                            this.flowRecord.endtime = now;
                            dev.resetflows++;
                        }
                        // Number of one-minute slices. For example, a duration of 30000 gives at
                        // most 1, so the record is processed once without splitting.
                        this.loops = this.flowRecord.duration / 60000;
                        if (this.loops <= 1) {
                            this.loops = 1;

                            dev.process(this.flowRecord);
                            // When reverse is set, the record is swapped and processed a second
                            // time, with userset and forceAAUser cleared so the swapped copy does
                            // not keep them.
                            if (this.reverse) {
                                // swap source and dest entries
                                reverse(this.flowRecord);
                                this.flowRecord.userset = false;
                                this.flowRecord.forceAAUser = false;

                                dev.process(this.flowRecord);
                            }

                        } else if (this.loops > 60) {
                            log.warn(template.templateid + " " + sourceid + "Too many loops loops:" + this.loops + " srcadd:" + CROSUtils.inet_btoa(this.flowRecord.srcadd) + " dstadd:"
                                    + CROSUtils.inet_btoa(this.flowRecord.dstadd) + " duration:" + this.flowRecord.duration + " bytes:" + this.flowRecord.bytes + " srcport:" + this.flowRecord.srcport
                                    + " " + dev + " sequence:" + sequence + " flowCount:" + this.flowCount);
                            // More than 60 slices drops the record after logging it.
                            this.loops = 0;
                        } else {

                            // Bytes, packets and duration are divided evenly across the slices,
                            // and each slice is passed to the device in turn.
                            this.flowRecord.bytes = (long) (this.flowRecord.bytes / (double) this.loops);
                            this.flowRecord.packets = (long) (this.flowRecord.packets / (double) this.loops);
                            this.flowRecord.duration = (long) (this.flowRecord.duration / this.loops);
                            for (int l = 0; l < this.loops; l++) {

                                if (l > 0) {
                                    this.flowRecord.starttime += this.flowRecord.duration;
                                    this.flowRecord.endtime = this.flowRecord.starttime + this.flowRecord.duration;
                                }

                                // The first slice is moved back by the whole split duration. Each
                                // later slice starts one slice duration after the previous one.
                                if (l == 0) {
                                    this.flowRecord.starttime -= (long) (this.flowRecord.duration * this.loops);
                                    this.flowRecord.endtime = this.flowRecord.starttime + this.flowRecord.duration;

                                }

                                dev.process(this.flowRecord);
                                if (this.reverse) {
                                    // swap source and dest entries
                                    reverse(this.flowRecord);
                                    this.flowRecord.userset = false;
                                    this.flowRecord.forceAAUser = false;

                                    dev.process(this.flowRecord);
                                }

                            }// end for loops

                        }

                    }

                    // count is the running record counter. addV9OptionsTemplate also resets it and
                    // uses it as a slot index.
                    this.count++;
                }

            } catch (Exception e) {
                log.warn(e.toString() + "\tsequence:" + sequence + " Device:" + dev + "\tnh 0:" + template.nexthop[0] + " 1:" + template.nexthop[1] + " 2:" + template.nexthop[2] + "\t" + template,
                        e);

            }

        }
    }// end decode flowset

    /**
     * Parses one options template record: template id, scope length and option length in bytes,
     * then 4-byte (type, length) entries. It places each field at a running offset within the data
     * record.
     */
    private void addV9OptionsTemplate(int srcport, long sequence, long sourceid, int flowlen, byte[] buffer, int pos, CDevice dev, long now, int flowtemplid) {

        long flowtempsource = ((long) flowtemplid << 48) + (sourceid << 16) + srcport;
        int offsetinrecord = 0;
        offsetinrecord += 2;
        int scopelength = CROSUtils.toUShort(buffer, pos + offsetinrecord);

        offsetinrecord += 2;
        int optionslength = CROSUtils.toUShort(buffer, pos + offsetinrecord);

        CNetFlowTemplate template = null;

        // A known template from either map is reused and given a new update time. Otherwise a new
        // template gets one slot per 4-byte option entry plus one.
        if (dev.v9decoders.containsKey(flowtempsource)) {
            template = dev.v9decoders.get(flowtempsource);
            template.updateTime = now;
        } else if (dev.nseldecoders.containsKey(flowtempsource)) {
            template = dev.nseldecoders.get(flowtempsource);
            template.updateTime = now;
        } else {
            template = new CNetFlowTemplate(dev, srcport, sourceid, flowtemplid, 1 + (optionslength / 4));
        }

        template.isOptions = true;
        template.length = 0;

        int scopepos = 0;
        this.count = 0;

        int scopetotal = 0;
        // Each scope entry takes 4 bytes, and only its length is read. Scope fields are set with
        // type -2 and offset 0, while their lengths add to scopetotal.
        while (scopepos < scopelength) {
            offsetinrecord += 2;
            offsetinrecord += 2;
            int scopelen = CROSUtils.toUShort(buffer, pos + offsetinrecord);

            scopetotal += scopelen;
            template.set(flowtemplid, -2, this.count, scopelen, 0);

            scopepos += 4;
            this.count++;
        }
        scopepos = 0;
        // Options follow the scopes, starting at offset scopetotal. Example: one 4-byte scope,
        // then options of length 4 and 24, sit at offsets 4 and 8, and scopetotal ends at 32.
        while (scopepos < optionslength) {

            offsetinrecord += 2;
            int optionoftype = CROSUtils.toUShort(buffer, pos + offsetinrecord);

            offsetinrecord += 2;
            int optionlen = CROSUtils.toUShort(buffer, pos + offsetinrecord);

            switch (optionoftype) {
                case 95: {
                    template.set(flowtemplid, optionoftype, this.count, optionlen, scopetotal);
                    break;
                }
                case 96: {
                    template.set(flowtemplid, optionoftype, this.count, optionlen, scopetotal);
                    // An option of type 96 marks the device as having NBAR options.
                    dev.hashNBAROptions = true;
                    break;
                }

                default: {
                    template.set(flowtemplid, optionoftype, this.count, optionlen, scopetotal);
                    break;
                }

            }

            scopetotal += optionlen;
            scopepos += 4;

            this.count++;

        }

        // isOptions is always true here, so the template is stored in v9decoders even when it came
        // from nseldecoders.
        if (template.isOptions) {
            dev.v9decoders.put(flowtempsource, template);
        }

    }


    /**
     * Reads options data records. For each record holding the application id and name fields, it
     * registers names for application ids the device has not seen yet.
     */
    private void decodeFlowOptions(long sequence, long sourceid, int flowlen, byte[] buffer, int incomingOffset, CNetFlowTemplate template, long sysStartTime, CDevice dev, long now) {

        this.offlocal = incomingOffset;
        // Leaves 2 bytes of slack so a trailing partial record is not read.
        this.end = this.offlocal + flowlen - 4 - 2; // 4 is packet header/-2 since we are mashing together multiples
        // messages need space for last potentialy incomplete section

        if (template.length == 0) {
            return;
        }

        while (this.offlocal < this.end) {

            if (template.scope[0] != -1) {
                if (template.nbarappname[0] != -1) {

                    long appid;
                    // Ids longer than 4 bytes are read as 8 bytes taken from the end of the field.
                    // For example, a 12-byte field is read from byte 4. Ids of 4 bytes or fewer
                    // are read as a 4-byte int from the field start.
                    if (template.nbarappid[1] > 4) {
                        appid = CROSUtils.toLong(buffer, this.offlocal + template.nbarappid[0] + (template.nbarappid[1] > 8 ? template.nbarappid[1] - 8 : 0));
                    } else {
                        appid = CROSUtils.toInt(buffer, this.offlocal + template.nbarappid[0]);
                    }

                    // The name is decoded only for ids not yet in nbarappids, so each id is
                    // registered once per device.
                    if (dev.nbarappids.containsKey(appid) == false) {
                        String appname = new String(buffer, this.offlocal + template.nbarappname[0], template.nbarappname[1]).trim();

                        dev.addNBARAppIDForFWEvent(appid, appname);
                    }

                }
            }


            this.offlocal += template.length;
        }


    }

    /**
     * Only droppedReceiver is reset here.
     */
    public void resetDropsCounters() {
        this.droppedReceiver = 0;

    }



}
