/*
 * Builds the start and end of a reporting request, in epoch milliseconds, and a bucket size
 * (modder) for that span. Each constructor first sets defaults from the user's customer settings
 * through setDefault. It then overwrites them with any times the request supplies and derives
 * modder from the resulting span, adjusting it from request values. A timeWindow value may finally
 * pull the start back relative to now. hasTime records whether the caller gave an explicit time,
 * and the filter and search getters use it to choose between stored times and defaults.
 */
package ros;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * TimeWindow is where we define the starttime and endtime of the request.
 * defaults for start and end time are taken from the user's customer settings
 * this class also resolves the moderated window ("modder") used to bucket the requested time span
 *
 * */
public class CTimeWindow {
   private static final Logger log = Logger.getLogger("CTimeWindow");

   /**
    * Set once either constructor finds a start or end time in the request; it stays false when
    * only defaults or a timeWindow were used, which makes the URL and JSON filters come out empty.
    */
   boolean hasTime = false;
   long starttime;
   long endtime;
   /**
    * Bucket size in milliseconds, chosen by getModeratedTimeWindow and then possibly replaced from
    * minwindow, modder or setHourly.
    */
   long modder;
   CBaseUser thisUser;
   ROS ros;

   public long getModder() {
      return modder;
   }

   public long getStarttime() {
      return starttime;
   }

   public long getEndtime() {
      return endtime;
   }

   /**
    * Formats in the JVM's default zone with ISO_LOCAL_DATE_TIME, so the text carries no offset;
    * the end-time version below does the same.
    */
   public String ISO_8601StartTime() {
      return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(new Date(starttime).toInstant(), ZoneId.systemDefault()));
   }

   public String ISO_8601EndTime() {
      return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(new Date(endtime).toInstant(), ZoneId.systemDefault()));
   }

   /**
    * Without explicit times, the search start falls back to getSearchStarttime, a window counted
    * in whole days, instead of the reporting default.
    */
   public String getSearchStartimeH() {
      if (hasTime)
         return CROSUtils.getDateForSelector(starttime);
      else return CROSUtils.getDateForSelector(getSearchStarttime());
   }
   public long getSearchStartime() {
      if (hasTime)
         return starttime;
      else return getSearchStarttime();
   }

   public String getStartimeH() {
      if (hasTime)
         return CROSUtils.getDateForSelector(starttime);
      else return CROSUtils.getDateForSelector(getStarttime());
   }

   /**
    * Walks CROSUtils.windowPanes in its stored order and returns the first pane that splits the
    * span into fewer than 100 buckets and is not below the user's minimum forensics window. For a
    * 7,200,000 ms span, a 60,000 ms pane gives 120 buckets and is passed over, while a 300,000 ms
    * pane gives 24 and is returned if the minimum allows it. When no pane qualifies, the result is
    * one hour (3,600,000 ms).
    */
   public long getModeratedTimeWindow() {
      long periods = 100;
      for (long pane : CROSUtils.windowPanes) {
         long count = ((endtime - starttime) / pane);
         if (count < periods && pane >= thisUser.getMinForensicsWindow()) {
            return pane;
         }
      }
      return 60 * 60 * 1000;
   }

   public String getEndtimeH() {
      if (hasTime)
         return CROSUtils.getDateForSelector(endtime);
      else return CROSUtils.getDateForSelector(getEndtime());
   }

   CTimeWindow(CUser thisUser, ROS ros, JSONObject request) {
      log.debug("CTimeWindows");
      boolean sum = false;
      // A report name containing "summary" in any case switches the defaults to the summary
      // period; when the name arrives as an array, only its first element counts.
      if (request.has("reportName")) {
         if (request.get("reportName").getClass().equals(JSONArray.class))
            sum = (request.getJSONArray("reportName").getString(0).toLowerCase().contains("summary"));
         else
            sum = (request.getString("reportName").toLowerCase().contains("summary"));
      }
      // Defaults must be set before parsing, because any time the request omits keeps its default
      // value.
      setDefault(thisUser, ros, sum);

      if (request.has("sourcetype")) {
         if (request.get("sourcetype").getClass().equals(JSONArray.class)) {
            source = request.getJSONArray("sourcetype").getString(0);
         } else {
            source = request.getString("sourcetype");
         }
      } else
         source = "";

      // Start times may be a string, an array or a number. Strings are parsed with the optional
      // utcoffset (0 when absent), with now minus defaultReportingPeriod passed as the fallback.
      // An empty array sets hasTime but leaves the default start.
      if (request.has("starttime")) {
         hasTime = true;
         if (request.get("starttime").getClass().equals(String.class)) {
            if (request.has("utcoffset")) {
               starttime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), request.getString("starttime"), System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000")));
            } else {
               starttime = CROSUtils.getTimeValueAsLong(0, request.getString("starttime"), System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000")));
            }
         } else if (request.get("starttime").getClass().equals(JSONArray.class)) {
            JSONArray jsa = request.getJSONArray("starttime");
            if (jsa.length() > 0) {
               if (jsa.get(0).getClass().equals(String.class)) {
                  if (request.has("utcoffset")) {
                     starttime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), jsa.getString(0), System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000")));
                  } else {
                     starttime = CROSUtils.getTimeValueAsLong(0, jsa.getString(0), System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000")));
                  }
               } else {
                  starttime = jsa.getLong(0);
               }
            }
         } else {
            starttime = request.getLong("starttime");
         }
      }

      // End times accept the same shapes as the start, with now passed as the fallback instead.
      if (request.has("endtime")) {
         hasTime = true;
         if (request.get("endtime").getClass().equals(String.class)) {
            if (request.has("utcoffset")) {
               endtime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), request.getString("endtime"), System.currentTimeMillis());
            } else {
               endtime = CROSUtils.getTimeValueAsLong(0, request.getString("endtime"), System.currentTimeMillis());
            }
         } else if (request.get("endtime").getClass().equals(JSONArray.class)) {
            JSONArray jsa = request.getJSONArray("endtime");
            if (jsa.length() > 0) {
               if (jsa.get(0).getClass().equals(String.class)) {
                  if (request.has("utcoffset")) {
                     endtime = CROSUtils.getTimeValueAsLong(request.getLong("utcoffset"), jsa.getString(0), System.currentTimeMillis());
                  } else {
                     endtime = CROSUtils.getTimeValueAsLong(0, jsa.getString(0), System.currentTimeMillis());
                  }
               } else {
                  endtime = jsa.getLong(0);
               }
            }
         } else {
            endtime = request.getLong("endtime");
         }
      }
      // Computed after both times are final so the buckets match the requested span. For a
      // forensics source, a minwindow other than -1 replaces modder outright; otherwise minwindow
      // can only raise it.
      modder = getModeratedTimeWindow();
      if (source.equals("forensics") && request.has("minwindow") && request.getLong("minwindow") != -1) {
         modder = request.getLong("minwindow");
      } else if (request.has("minwindow") && modder < request.getLong("minwindow")) {
         modder = request.getLong("minwindow");
      }
      // An explicit modder overrides every earlier choice.
      if (request.has("modder"))
         modder = request.getLong("modder");
      // timeWindow runs last and only moves starttime, so modder still reflects the span from
      // before this change.
      if (request.has("timeWindow"))
         setZoomPeriod(thisUser, ros, request.getString("timeWindow"));
   }

   /**
    * Holds the first sourcetype value of a JSON request, or empty; the Hashtable constructors
    * never set it.
    */
   String source = "";

   CTimeWindow(CUser thisUser, ROS ros, Hashtable params) {
      this(thisUser, ros, params, "");
   }

   CTimeWindow(CUser thisUser, ROS ros, Hashtable params, String path) {
      // Summary defaults apply unless the path mentions forensics or events; a null path also
      // counts as summary, and so does the empty path passed by the two-argument constructor.
      boolean dosummary = (path == null || (path.contains("forensics") || path.contains("events")) == false);
      setDefault(thisUser, ros, dosummary);
      try {
         // A parameter that is present but empty is ignored, leaving the default and hasTime
         // unchanged.
         if (params.containsKey("starttime"))
            if (CROSUtils.getParamValue(params, "starttime", "").length() > 0) {
               hasTime = true;
               starttime = CROSUtils.getParamValueLongTime(params, "starttime", System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000")));
            }
         if (params.containsKey("endtime"))
            if (CROSUtils.getParamValue(params, "endtime", "").length() > 0) {
               hasTime = true;
               endtime = CROSUtils.getParamValueLongTime(params, "endtime", System.currentTimeMillis());
            }
         modder = getModeratedTimeWindow();
         // Here minwindow only raises modder, with 604,800,000 ms as the default handed to
         // CROSUtils.
         if (params.containsKey("minwindow") && (modder < CROSUtils.getParamValueLong(params, "minwindow", 604800000L))) {
            modder = CROSUtils.getParamValueLong(params, "minwindow", 604800000L);
         }

         if (params.containsKey("timeWindow"))
            setZoomPeriod(thisUser, ros, CROSUtils.getParamValue(params, "timeWindow", "10m"));
      } catch (Exception e) {
         // A failure is only logged, and the object keeps what was set so far: the setDefault
         // values, and a modder of 0 if the failure came before it was computed.
         log.warn(e, e.fillInStackTrace());
      }
   }

   public String getTimeFilterURL() {
      if (hasTime)
         return "starttime=" + starttime + "&endtime=" + endtime;
      else return "";
   }

   public String getTimeFilterJSON() {
      if (hasTime)
         return new JSONObject().put("starttime", starttime).put("endtime", endtime).toString();
      else return "{}";
   }

   /**
    * Stores the user, which getModeratedTimeWindow reads later, and ends the window at now.
    * Summary windows reach back defaultSummaryReportingPeriod (43,200,000 ms unless set) and
    * others reach back defaultReportingPeriod (7,200,000 ms unless set).
    */
   private void setDefault(CUser thisUser, ROS ros, boolean summary) {
      this.thisUser = thisUser;
      this.ros = ros;
      if (summary) {
         starttime = System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultSummaryReportingPeriod", "43200000"));
      } else {
         starttime = System.currentTimeMillis() - Long.parseLong(thisUser.getCustomerSetting("defaultReportingPeriod", "7200000"));
      }
      endtime = System.currentTimeMillis();
   }

   @Override
   public String toString() {
      return "starttime=" + starttime + ",endtime=" + endtime + " | starttime=" + CROSUtils.getDateLong(starttime) + ",endtime=" + CROSUtils.getDateLong(endtime) + " modder:" + getModder() + " (" + CROSUtils.getTimeDiff(getModder()) + ")";
   }

   /**
    * Report types 3 and 4 select rows overlapping the window: firstSeen from the start, rounded by
    * getModTime with that type's storage period, up to endtime, and lastSeen at or after
    * starttime. Rows that began earlier but were still seen therefore count. Every other type
    * selects firstseen in the half-open range from starttime to endtime.
    */
   public String getTimeFilterSQL(int reportType) {
      if (reportType == 3) {
         return "firstSeen>=" + CROSUtils.getModTime(starttime, ROS.ARPStoragePeriod) + " and firstSeen<" + endtime + " and lastSeen>=" + starttime;
      } else if (reportType == 4) {
         return "firstSeen>=" + CROSUtils.getModTime(starttime, ROS.CAMStoragePeriod) + " and firstSeen<" + endtime + " and lastSeen>=" + starttime;
      } else
         return "firstseen>=" + starttime + " and firstseen<" + endtime;
   }

   public long getDuration() {
      return endtime - starttime;
   }

   /**
    * Reads a count followed by a one-letter unit (s, m, h, d or w, in any case), so "10m" sets the
    * start to now minus 600,000 ms. An unknown unit leaves the count as milliseconds, nothing
    * before the unit makes parseLong throw, and an empty string changes nothing.
    */
   private void setZoomPeriod(CUser thisUser, ROS ros, String zoom) {
      if (!zoom.isEmpty()) {
         String mult = zoom.substring(zoom.length() - 1);
         Long period = Long.parseLong(zoom.substring(0, zoom.length() - 1));
         if (mult.equalsIgnoreCase("s")) {
            period = period * 1000L;
         } else if (mult.equalsIgnoreCase("m")) {
            period = period * 60000L;
         } else if (mult.equalsIgnoreCase("h")) {
            period = period * 3600000L;
         } else if (mult.equalsIgnoreCase("d")) {
            period = period * 86400000L;
         } else if (mult.equalsIgnoreCase("w")) {
            period = period * 604800000L;
         }
         starttime = System.currentTimeMillis() - period;
      }
   }

   private long getSearchStarttime() {
      // Counts whole days from the defaultSearchPeriod setting, one day unless set; with "3" the
      // start is now minus 259,200,000 ms.
      return System.currentTimeMillis() - 86400000L * Integer.parseInt(ROS.customerData.getSettingSingle("defaultSearchPeriod", "1"));
   }

   /**
    * Aligns both ends with getModTime on a one-hour step, adding an hour to endtime first so the
    * end is taken from the following hour. It then recomputes modder for the new span and keeps it
    * at least one hour.
    */
   public void setHourly() {
      starttime = CROSUtils.getModTime(starttime, 3600000L);
      endtime = CROSUtils.getModTime(endtime + 3600000L, 3600000L);
      modder = getModeratedTimeWindow();
      if (modder < 3600000L)
         modder = 3600000L;
   }
}
