package log.c.apis;

/**
 * Classe que fornece o código de controle dos arquivos de log, obtido da propriedade
 * de sistema controlid.
 *
 */

public class ControlFile {

  protected String controlId = "";

  public ControlFile(String dirArquivoLog, String categoria) throws CreateControlFileException {
    // Uses the system property controlid. When it is absent, "000" is used, giving names ending in
    // "-000.log".
    try {
      // Obtem o código de controle deste arquivo
      controlId = System.getProperty("controlid");
  	  // Caso não exista algum código de controle
      if ( controlId == null ) {
        controlId = "000";
      }
    }
    catch ( Exception e ) {
      throw new CreateControlFileException(new StringBuffer("Erro ao recuperar parametro controlid:").append(e.getMessage()).toString());
    }
  }

  /** Obtem o código de controle desse arquivo de log
   */
  public String getId() {
    return controlId;
  }

  /** Finalizar controle de arquivo de log
   */
  public void close() {
  }

}
