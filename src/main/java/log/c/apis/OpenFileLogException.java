/*
 * Subtype of GeraLogException that Transmissor rethrows when a pending log file cannot be opened.
 */
package log.c.apis;

public class OpenFileLogException extends GeraLogException
{
    public OpenFileLogException()
    {

    }

    public OpenFileLogException(String msg)
    {
        super(msg);
    }
}
