/*
 * Exception type for log file write failures, holding an optional message.
 */
package log.c.apis;

public class WriteFileLogException extends GeraLogException {
	
	public WriteFileLogException() {	
	}
	
	public WriteFileLogException(String msg) {
		super(msg);
	}
	
}
