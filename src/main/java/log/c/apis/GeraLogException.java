package log.c.apis;

/**
 * Classe de exceção associada aos Logs de acesso.
 *
 */

public class GeraLogException extends Exception {

  /**
   * Checked base class for all log exceptions in this package.
   */
  public GeraLogException(){
    super();
  }

  public GeraLogException(String msg){
    super(msg);
  }
}
