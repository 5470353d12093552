package log.c.apis;

/**
 * Exceção associado a exclusão de arquivos de LOG.
 *
 */

public class DeleteFileLogException extends GeraLogException {
  /**
   * Signals failure deleting a log file.
   */
  public DeleteFileLogException(){
    super();
  }
  public DeleteFileLogException(String msg){
    super(msg);
  }

}
