package pos.message;

/**
 * A time range given by its start and end times.
 */

public class TimeRange {

	/**
	 * Setters accept any values; nothing keeps startTime at or before endTime.
	 */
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
