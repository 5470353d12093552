package log.c.apis;

/**
 * Exceção associada a alterações de características do Log.
 *
 */

public class ConfigLogException extends GeraLogException {
  /**
   * Signals a failed change to log settings.
   */
  public ConfigLogException(){
    super();
  }
  public ConfigLogException(String msg){
    super(msg);
  }

}
