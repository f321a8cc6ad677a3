/*
 * Holds one daily credit's duration, value text and status; there are no setters, so callers
 * assign the public fields directly.
 */
package co.raldalin.app.datamodels;

public class DailyCredit {
    public String duration, value;
    public Enums.dailyCreditTypes status;

    public String getDuration() {
        return duration;
    }

    public String getValue() {
        return value;
    }

    public Enums.dailyCreditTypes getStatus() {
        return status;
    }
}
