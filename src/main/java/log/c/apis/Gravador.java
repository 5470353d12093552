package log.c.apis;

import java.util.Properties;

/**
 * Responsavel por gravar as mensagens de log usando um gerenciador de Log
 */

public class Gravador extends Thread {
  /**
   * Consumer thread that drains filaLog into ArquivoLog. The constructor also starts the
   * transmitter and its timer, and run() stops both before closing the files.
   */
  private FilaMensagem filaLog;
  private ArquivoLog arquivoLog = null;
  private TimerTransmissao timerTransm;
  private Transmissor transmissorLog;
  private SyncTransmissao syncTransm;
  private ControlFile controlFile;
  private String caminhoLog;
  private String categoria;
  private boolean fileLogOK = false;
  private volatile boolean stayAlive = true;

  private static final int TRANSMISSAO_DATASOURCE = 1;
  private static final int TRANSMISSAO_DRIVERMANAGER = 0;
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
  public Gravador( Properties propLog, Properties propCategoria, String nomeAplic, int instancia, String categoria, FilaMensagem filaLog, int codificacao ) throws CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException {
		String propIntervaloTrans;
		String endIP = null;
		String driver = null;
		String url = null;
		String username = null;
		String password = null;
		String propDataSource = null;
		int useDataSource = TRANSMISSAO_DRIVERMANAGER;
		int intervaloTrans;

		try {
			propIntervaloTrans = propLog.getProperty("INTERVALO_TRANSMISSAO");
			if (propIntervaloTrans == null || propIntervaloTrans.length() == 0)
				throw new ConfigLogException( "Parametro INTERVALO_TRANSMISSAO da categoria "+categoria+" nao encontrado");

			intervaloTrans = Integer.parseInt(propIntervaloTrans);

			// INTERVALO_TRANSMISSAO is in minutes and is accepted only from 1 to 1440 (24 hours).
			if (intervaloTrans <= 0)
				throw new ConfigLogException( "Parametro INTERVALO_TRANSMISSAO invalido");
			else if (intervaloTrans > 1440)
				throw new ConfigLogException( "Parametro INTERVALO_TRANSMISSAO acima do valor permitido");
	  }
	  catch (NumberFormatException e) {
    		throw new ConfigLogException( "Parametro INTERVALO_TRANSMISSAO nao numerico");
  	}

		caminhoLog = propCategoria.getProperty("CAMINHO");
  	if (caminhoLog == null || caminhoLog.length() == 0)
    		throw new ConfigLogException( "Parametro CAMINHO da categoria "+categoria+" nao encontrado");
  	endIP = propLog.getProperty("END_IP");
    	if (endIP == null || endIP.length() == 0)
      		throw new ConfigLogException( "Parametro END_IP da categoria "+categoria+" nao encontrado");

		try {
			// Procura pelo identificador de Transmissao DataSource
   			propDataSource = propLog.getProperty("USEDATASOURCE");
      	if (propDataSource == null || propDataSource.length() == 0)
         		throw new ConfigLogException( "Parametro USEDATASOURCE nao encontrado no arquivo gerlog.properties");

     		useDataSource = Integer.parseInt(propDataSource);
    		// Only negatives are rejected here. Any other value besides 0 or 1 is rejected at the
    		// end of the constructor, after the control file and log file have already been
    		// created.
    		if (useDataSource < TRANSMISSAO_DRIVERMANAGER)
      	throw new ConfigLogException( "Parametro useDataSource inv\u00e1lido:" + useDataSource);
	  }
	  catch (NumberFormatException e) {
    		throw new ConfigLogException( "Parametro USEDATASOURCE nao numerico");
  	}

		this.filaLog = filaLog;
		this.categoria = categoria;

		try {  // Procura pelo arquivo de controle
    	controlFile = new ControlFile( caminhoLog, categoria );
  	}
  	catch ( CreateControlFileException ex ) {
    		throw ex;
  	}

		// Cria arquivo de log
 		arquivoLog = new ArquivoLog( caminhoLog, categoria, controlFile.getId() );
		fileLogOK = true;

		// Tempo de espera do timerTransmissao

		long intervaloTransMilisegundos = 0;
		long segundosPorMinuto = 60;
		long milisegundosPorSegundo = 1000;

		// Evaluated in long arithmetic. 5 minutes gives 5 * 60 * 1000 = 300000 ms, and the maximum
		// of 1440 gives 86400000 ms.
		intervaloTransMilisegundos = intervaloTrans * segundosPorMinuto * milisegundosPorSegundo;
		timerTransm = new TimerTransmissao(intervaloTransMilisegundos,this);

		syncTransm = new SyncTransmissao();

		if (useDataSource == TRANSMISSAO_DATASOURCE) {
			transmissorLog = new TransmissorDataSource( propCategoria, nomeAplic, instancia, categoria, codificacao, syncTransm, endIP, controlFile.getId() );
		}
		else if ( useDataSource == TRANSMISSAO_DRIVERMANAGER ) {
			driver = propLog.getProperty("DRIVER_JDBC");
			if (driver == null || driver.length() == 0)
         		throw new ConfigLogException( "Parametro DRIVER_JDBC da categoria "+categoria+" nao encontrado");

			url = propLog.getProperty("URL_JDBC");
			if (url == null || url.length() == 0)
         		throw new ConfigLogException( "Parametro URL_JDBC da categoria "+categoria+" nao encontrado");

			username = propLog.getProperty("USERNAME");
			if (username == null || username.length() == 0)
         		throw new ConfigLogException( "Parametro USERNAME da categoria "+categoria+" nao encontrado");

			password = propLog.getProperty("PASSWORD");
			// PASSWORD may be empty; only its absence is an error.
			if (password == null )
         		throw new ConfigLogException( "Parametro PASSWORD da categoria "+categoria+" nao encontrado");

			// Dispara processo de transmissao
			transmissorLog = new TransmissorDriverManager( propCategoria, nomeAplic, instancia, categoria, codificacao, syncTransm, endIP, controlFile.getId(), driver, url, username, password );
		}
		else {
			throw new ConfigLogException( "Parametro USEDATASOURCE = "+useDataSource+" do arquivo de configuracao INVALIDO");
		}

		// Both threads start only after every check has passed, so a ConfigLogException thrown
		// above never leaves them running.
		transmissorLog.start();
		timerTransm.start();
	}

  /**
   * Metodo para execucao do componente
   */
	public void run() {
		Mensagem msgLog = null;

		// After finaliza() the loop keeps going until the queue is empty, so messages queued
		// before shutdown are still written.
		while ( stayAlive || filaLog.size() > 0) {
  			msgLog = filaLog.remove();
    		if ( msgLog != null )
      			gravaLog( msgLog );
			else {
				// Once stopping, an empty queue ends the loop at once instead of sleeping again.
				if ( stayAlive ) {
					try {
			  			Thread.sleep(WAIT_FINISH); // dormir por WAIT_FINISH milisegundos
					}
					catch ( InterruptedException e ) {}
				}
    		}
  		}

		System.out.println("Finalizou gravador. Finalizando Transmissor...");
		// Transmitter and timer are stopped and joined before the files are closed. If
		// interrupted, the remaining joins are skipped but the files are still closed.
		try {
	 		transmissorLog.finaliza();
	 		transmissorLog.join();
			timerTransm.finaliza();
			timerTransm.join();
		}
		catch (InterruptedException e){/* Dar a luz verde para finalizacao geral*/}

		System.out.println("Finalizou Transmissor. Fechando arquivo de log...");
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
			// A null arquivoLog means renomeiaArquivo could not recreate the file. The message is
			// dropped and fileLogOK stays false until a later write succeeds.
			if (arquivoLog == null) throw new WriteFileLogException();

				arquivoLog.gravaLogArquivo( msg );
	       	fileLogOK = true;
     		} catch (WriteFileLogException e) {
			fileLogOK = false;
    		}
  	}

  	/**
  	 * Closes and renames the current log file, then opens a fresh one. It is synchronized with
  	 * gravaLog so no write reaches a file being closed or renamed. An empty file is left open and
  	 * no transmission is signalled.
  	 */
  	public synchronized void renomeiaArquivo() {
	   boolean renomeiaOK = false;
	   boolean arquivoLogEmpty = false;

   	   try {

       	// Arquivo vazio?  NAO ENVIAR
    	 	if (arquivoLog != null) arquivoLogEmpty = arquivoLog.isEmpty();
   	    if (arquivoLog != null && !arquivoLogEmpty)  {

    	      // Fecha arquivo
				arquivoLog.fechaArquivoLog();

           	renomeiaOK = arquivoLog.renomeiaArquivoLog();
         }
  	   }
  	   catch (WriteFileLogException e) {
      	renomeiaOK = false;
       }
  	   catch (ReadFileLogException e) {
          renomeiaOK = false;
       }
  	   finally {
          // arquivoLogEmpty is still false when arquivoLog was null or isEmpty() threw. In those
          // cases the file is closed, the reference is dropped and a new file is created below,
          // which also retries after an earlier failed creation.
          if (!arquivoLogEmpty && arquivoLog != null) arquivoLog.fechaArquivoLog();
          if (!arquivoLogEmpty) arquivoLog = null;
       }

  	   try {
          if (!arquivoLogEmpty)
         	arquivoLog = new ArquivoLog( caminhoLog, categoria, controlFile.getId() );
  	   }
  	   catch (CreateFileLogException e) {
         // Writes then fail until a later call manages to create the file.
         arquivoLog = null;
       }

		// Notifica fim da Transmissao
		if ( renomeiaOK ) {
    		syncTransm.notifyTransmite();
		}
	}

	/**
   * Verifica o status do gravador de log
   * @return boolean Indica se o arquivo de log funcionou
   */
	public boolean isFileLogOK() {
		// Reflects the most recent write attempt, not any particular message.
		return ( fileLogOK );
	}

 	/**
 	 * Finaliza o componente
 	 */
	public void finaliza() {
		// Only clears the flag. run() finishes draining the queue and closes the files on its own
		// thread.
		stayAlive = false;
	}
}
