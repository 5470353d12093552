/*
 * Exception type for failures that stop the log transmitter from starting.
 */
package log.c.apis;

public class TransmissorLogException extends GeraLogException {
	public TransmissorLogException() {	
	}
	
	public TransmissorLogException(String msg) {
		super(msg);
	}
}
