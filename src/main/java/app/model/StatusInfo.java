/*
 * Holds a status code, -1 until set, and a message, empty until set.
 */
package app.model;

public class StatusInfo {
	public int code = -1;
	public String message = "";
	
	
	public StatusInfo() {}


	public int getCode() {
		return code;
	}


	public String getMessage() {
		return message;
	}


	public void setCode(int code) {
		this.code = code;
	}


	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
