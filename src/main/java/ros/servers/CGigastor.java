package ros.servers;

import ros.CDatabaseManager;

/**
 * A Gigastor packet-capture appliance the UI links to, kept in table gigastors by its URL.
 */
public class CGigastor {
    public String url;
    public String username = "";
    public String display = "";
    public String password = "";

    public CGigastor(String url, String display, String username, String password) {
        this.url = url;
        this.display = display;
        this.username = username;
        this.password = password;
    }

    public void save(CDatabaseManager db) {
        db.executePrepared("delete from gigastors where url=?", new Object[]{url});
        db.executePrepared("insert into gigastors (url,display,username,password) values (?,?,?,?)", new Object[]{url, display, username, password});
    }
}
