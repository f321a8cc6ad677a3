/*
 * Plain holder pairing an app's package name with a timestamp; the fields are public and are also
 * reachable through getters and setters.
 */
package co.raldalin.app.datamodels;

public class App {
    public String pkgName;
    public long timestamp;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
