package log.c.apis;

/**
 * Exceção associada a criação dos arquivos de LOG.
 *
 */

public class CreateFileLogException extends GeraLogException {
  /**
   * Signals failure creating or opening a log file for writing.
   */
  public CreateFileLogException(){
    super();
  }
  public CreateFileLogException(String msg){
    super(msg);
  }

}
