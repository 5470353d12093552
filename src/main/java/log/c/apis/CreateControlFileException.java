package log.c.apis;

/**
 * Exceção associada a criação do controle dos arquivos de Log.
 *
 */

public class CreateControlFileException extends GeraLogException {
  /**
   * Signals failure reading the controlid setting.
   */
  public CreateControlFileException(){
    super();
  }
  public CreateControlFileException(String msg){
    super(msg);
  }

}
