package ros;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A syslog parser: a regular expression, the record it builds (type 0 flow, 1 user-to-address, 2 event), which
 * regex group holds each CCustomerData.syslog_* field, and its match counters.
 */
public class CSyslogMatcher {
    public Map<Integer,Integer> syslogFieldMatcher = new ConcurrentHashMap<>();
    public int type;
    public int id;
    public String name = "";
    public Pattern pattern;
    public long matches;
    public long lastMatched;

    /**
     * The CCustomerData.syslog_* names and their ids: parsers are posted and saved with a field's name as key and
     * its group number as value, e.g. syslog_srcip=2.
     */
    static final Map<String,Integer> fieldIds = new LinkedHashMap<>();

    static {
        try {
            for (Field f : CCustomerData.class.getFields()) {
                if (f.getName().startsWith("syslog_") && f.getType() == int.class) {
                    fieldIds.put(f.getName(), f.getInt(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the field mapping with the positive group numbers found under the field names in params.
     */
    void setFields(Hashtable params) {
        syslogFieldMatcher.clear();
        fieldIds.forEach((fieldName, fieldId) -> {
            int group = CROSUtils.getParamValueInt(params, fieldName, 0);
            if (group > 0) {
                syslogFieldMatcher.put(fieldId, group);
            }
        });
    }

    /**
     * The mapped fields by name: with group numbers, or with the values the matcher m captured.
     */
    JSONObject fieldsJSON(Matcher m) {
        JSONObject ret = new JSONObject();
        fieldIds.forEach((fieldName, fieldId) -> {
            Integer group = syslogFieldMatcher.get(fieldId);
            if (group != null) {
                ret.put(m == null ? fieldName : fieldName.substring(7), m == null ? (Object) group : String.valueOf(m.group(group)));
            }
        });
        return ret;
    }

    private static final Pattern VALUES = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}|\\d+");

    /**
     * A regular expression for lines like this one: addresses and numbers become groups, the rest is literal.
     */
    static String patternFor(String line) {
        StringBuilder sb = new StringBuilder();
        Matcher v = VALUES.matcher(line);
        int last = 0;
        while (v.find()) {
            sb.append(literal(line.substring(last, v.start())));
            sb.append(v.group().contains(".") ? "(\\d{1,3}(?:\\.\\d{1,3}){3})" : "(\\d+)");
            last = v.end();
        }
        return sb.append(literal(line.substring(last))).toString();
    }

    private static String literal(String text) {
        return text.replaceAll("[\\\\\\[\\](){}.*+?^$|]", "\\\\$0");
    }
}
