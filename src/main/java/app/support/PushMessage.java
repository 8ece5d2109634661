/*
 * Holds one pushlist row as fixed values. id is the row's AUTOINCREMENT key, the value
 * PushListDatabase.deleteById takes.
 */
package app.support;

/**
 * One stored push message: its row id, the date it came in and its text.
 */
public class PushMessage {

	private final int id;
	private final String indate;
	private final String message;

	public PushMessage(int id, String indate, String message) {
		this.id = id;
		this.indate = indate;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public String getIndate() {
		return indate;
	}

	public String getMessage() {
		return message;
	}
}
