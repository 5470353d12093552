/*
 * Subtype of GeraLogException listed among the failures a transmission pass may throw.
 */
package log.c.apis;

public class ReadFileLogException extends GeraLogException
{
    public ReadFileLogException()
    {

    }

    public ReadFileLogException(String msg)
    {
        super(msg);
    }
}
