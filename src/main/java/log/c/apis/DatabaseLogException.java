package log.c.apis;

/**
 * Exceção associada a geração de log na tabela de banco de dados.
 *
 */

public class DatabaseLogException extends GeraLogException {
	
  /**
   * Signals failure writing a log entry to a database table.
   */
  public DatabaseLogException(){
    super();
  }
  public DatabaseLogException(String msg){
    super(msg);
  }

}
