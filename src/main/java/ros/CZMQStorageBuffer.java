package ros;

/**
 * One stored compressed ZeroMQ file, as named by CZeromqEndpoint.filename plus its size on disk.
 */
public class CZMQStorageBuffer {
    public long created;
    public long entries;
    public long size;
    public long compressionRatio;

    public CZMQStorageBuffer(long created, long entries, long size, long compressionRatio) {
        this.created = created;
        this.entries = entries;
        this.size = size;
        this.compressionRatio = compressionRatio;
    }
}
