/*
 * Subtype of GeraLogException that only passes an optional message to its parent.
 */
package log.c.apis;

public class ParamLogException extends GeraLogException
{
        public ParamLogException()
        {

        }

        public ParamLogException(String msg)
        {
                super(msg);
        }
}
