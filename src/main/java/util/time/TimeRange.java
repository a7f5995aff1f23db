/*
 * Mutable pair of start and end times held as longs; both default to 0, and their order is not
 * checked.
 */
package util.time;

public class TimeRange {
    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
