package ros;

/**
 * AWS API connections (name, access key, secret, region), kept in table awsconnections by access key.
 */
public class CAWSManager {
    ROS ros;

    public CAWSManager(ROS ros) {
        this.ros = ros;
    }

    /**
     * Adds or replaces the connection with that access key (the UI always passes false last).
     */
    public void addAWSConnection(String name, String accessKey, String secret, String region, long created, String creator, boolean unused) {
        removeAWSConnection(accessKey);
        ros.databaseManager.executePrepared("insert into awsconnections (name,accesskey,secret,region,created,creator) values (?,?,?,?,?,?)",
                new Object[]{name, accessKey, secret, region, created, creator});
    }

    public void removeAWSConnection(String accessKey) {
        ros.databaseManager.executePrepared("delete from awsconnections where accesskey=?", new Object[]{accessKey});
    }
}
