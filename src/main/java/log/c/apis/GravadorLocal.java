package log.c.apis;

import java.util.Properties;

/**
 * Responsavel por gravar as mensagens de log usando um gerenciador de Log
 */

public class GravadorLocal extends Thread {
  /**
   * Like Gravador but with no transmitter or timer. It drains filaLog into an ArquivoLogLocal that
   * is replaced whenever its date check fails.
   */
  private FilaMensagem filaLog;
  private ArquivoLogLocal arquivoLog = null;
  private ControlFile controlFile;
  private String caminhoLog;
  private String categoria;
  private boolean fileLogOK = false;
  private volatile boolean stayAlive = true;

  private static final int WAIT_FINISH = 2000;

  /**
   * Construtor para a classe
   * @param propLog Configuracoes do componente
   * @param propCategoria Configuracoes da categoria
   * @param nomeAplic Nome da aplicacao
   * @param instancia Instancia
   * @param categoria Categoria
   * @param filaLog Fila de mensagens
   * @param codificacao Tipo de codificacao
   * @exception CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException
   * @throws CreateFileLogException , CreateControlFileException , ConfigLogException , TransmissorLogException
   */
  public GravadorLocal( Properties propLog, Properties propCategoria, String nomeAplic, int instancia, String categoria, FilaMensagem filaLog, int codificacao ) throws CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException {
		caminhoLog = propCategoria.getProperty("CAMINHO");
  	if (caminhoLog == null || caminhoLog.length() == 0)
    		throw new ConfigLogException( "Parametro CAMINHO da categoria "+categoria+" nao encontrado");

		this.filaLog = filaLog;
		this.categoria = categoria;

		try {  // Procura pelo arquivo de controle
    	controlFile = new ControlFile( caminhoLog, categoria );
  	}
  	catch ( CreateControlFileException ex ) {
    		throw ex;
  	}

		// Cria arquivo de log
 		arquivoLog = new ArquivoLogLocal( caminhoLog, categoria, controlFile.getId() );
		fileLogOK = true;
	}

  /**
   * Metodo para execucao do componente
   */
	public void run() {
		Mensagem msgLog = null;

		// Keeps draining after finaliza() until the queue is empty, and sleeps only while still
		// alive.
		while ( stayAlive || filaLog.size() > 0) {
  			msgLog = filaLog.remove();
    		if ( msgLog != null )
      			gravaLog( msgLog );
			else {
				if ( stayAlive ) {
					try {
			  			Thread.sleep(WAIT_FINISH); // dormir por WAIT_FINISH milisegundos
					}
					catch ( InterruptedException e ) {}
				}
    		}
  		}

				System.out.println("Fechando arquivo de log...");
				if (arquivoLog != null) arquivoLog.fechaArquivoLog();
				System.out.println("Fechou arquivo de log. Fechando arquivo de controle...");
				controlFile.close();
				System.out.println("Arquivo de controle finalizado.");
	}

  /**
   * Grava o log no arquivo local
    * @param msg Mensagenm de log
    */
  public synchronized void gravaLog( Mensagem msg ) {
    try {
      if (arquivoLog == null) throw new WriteFileLogException();

      // Verifica mudanca de data do arquivo de log
      if (!arquivoLog.checkFileDate()) {
        arquivoLog.fechaArquivoLog();
        // If the new file cannot be created, arquivoLog stays null. Every later call then stops at
        // the null check above with fileLogOK false.
        arquivoLog = null;
        arquivoLog = new ArquivoLogLocal( caminhoLog, categoria, controlFile.getId() );
      }

      arquivoLog.gravaLogArquivo( msg );
      fileLogOK = true;
    } catch (CreateFileLogException e) {
      fileLogOK = false;
    } catch (WriteFileLogException e) {
      fileLogOK = false;
    }
  }

	/**
   * Verifica o status do gravador de log
   * @return boolean Indica se o arquivo de log funcionou
   */
	public boolean isFileLogOK() {
		return ( fileLogOK );
	}

 	/**
 	 * Finaliza o componente
 	 */
	public void finaliza() {
		// Only clears the flag. run() closes the log and control files after the queue empties.
		stayAlive = false;
	}

  public long getProximoSequencial () {
    return arquivoLog.getProximoSequencial();
  }

}
