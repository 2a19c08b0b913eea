package ros;

import java.util.regex.Matcher;

/**
 * One use of a parser (CSyslogMatcher) in a rule list, with the regex state of its last match.
 */
public class CSyslogMatcherUser {
    public int id;
    public CSyslogMatcher matcher;
    public Matcher m;

    CSyslogMatcherUser(CSyslogMatcher matcher) {
        this.matcher = matcher;
        this.id = matcher.id;
    }

    /**
     * True when the parser's expression is found in the line; the groups are then in m and the parser's counters
     * are updated.
     */
    public boolean match(String line) {
        m = matcher.pattern.matcher(line);
        if (!m.find()) {
            return false;
        }
        matcher.matches++;
        matcher.lastMatched = System.currentTimeMillis();
        return true;
    }

    public int getId() {
        return id;
    }
}
