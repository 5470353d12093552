/*
 * Subtype of GeraLogException that Transmissor's processing methods declare they may throw.
 */
package log.c.apis;

public class RenameFileLogException extends GeraLogException
{
    public RenameFileLogException()
    {
    }

    public RenameFileLogException(String msg)
    {
        super(msg);
    }
}
