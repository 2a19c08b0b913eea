/*
 * Holds one portal user name, empty until it is set.
 */
package ros;

public class CPortalUser {
    public String user = "";
}
