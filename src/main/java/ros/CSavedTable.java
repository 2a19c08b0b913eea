package ros;

/**
 * A table whose rows are buffered in myvector until a CSaveNamedTablesThread copies them into the database.
 */
public class CSavedTable {
    public String tablename = "";
    public MyVector myvector;
    public long lastUsed;

    public CSavedTable(String tablename, boolean unlimited) {
        this.tablename = tablename;
        this.myvector = new MyVector(unlimited);
        this.lastUsed = System.currentTimeMillis();
    }

    public boolean toSave(long now) {
        return !myvector.current.isEmpty();
    }
}
