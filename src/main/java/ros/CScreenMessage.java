package ros;

/**
 * A message shown to a user after an action: level 0 information, 2 error.
 */
public class CScreenMessage {
    public String text;
    public int level;

    public CScreenMessage(String text, int level) {
        this.text = text;
        this.level = level;
    }
}
