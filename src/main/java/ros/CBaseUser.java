package ros;

public class CBaseUser {
    public long minForensicsWindow = 60000;

    public long getMinForensicsWindow() {
        return minForensicsWindow;
    }
}
