package log.c.apis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Classe que manipula os arquivos de log segundo o padrão: CATAAAAMMDD-CONTROLID.log
 *
 */

public class ArquivoLogLocal {
  
  // Diretório onde se encontra o arquivo de log
  private String dirArquivoLog;
  
  // Nome do arquivo no formato CATAAAAMMDD
  private String arquivoLog;
  
  // Categoria
  private String categoria;
  
  // Nome do arquivo completo
  private String absolutePath;
    
  // Tamanho do arquivo para gerencia da leitura
  private long tamanho = 0;

  // Controlador da fila de log
  private String controlId;
  
  // Arquivo
  private File file;
  
  // BufferedWriter para gravação do arquivo
  private  BufferedWriter wtFile;
  
  // BufferedReader para gerencia da leitura do arquivo
  private BufferedReader reFile;
  
  // Número seqüencial
  private long sequencial = 0;
  
  // Nome do arquivo para controle seqüencial
  private String arquivoControleSequencial;
  
  /** Obter o próximo sequencial
   */
  public synchronized long getProximoSequencial() {
	// The counter lives in memory only until fechaArquivoLog writes it to the .seq file.
	sequencial++;
    return sequencial;
  }
  
  /** Recupera o sequencial gravado no arquivo de controle
   */
  private void obtemProximoSequencial() {
	  try {
		    // Nome do arquivo completo
		    if ( dirArquivoLog.charAt(dirArquivoLog.length()-1) != File.separatorChar ) {
		    	// With category "APP" and controlId "000", this is "APP000.seq" in the log
		    	// directory. The name is set before reading so atualizaProximoSequencial can write
		    	// it even if the read fails.
		    	arquivoControleSequencial = new StringBuffer(dirArquivoLog).append(File.separator).append(categoria).append(controlId).append(".seq").toString();
		    }
		    else {
		    	arquivoControleSequencial = new StringBuffer(dirArquivoLog).append(categoria).append(controlId).append(".seq").toString();
		    }
		  	BufferedReader bufferSequencial = new BufferedReader(new FileReader(arquivoControleSequencial));
		  	String strSequencial = bufferSequencial.readLine();
		  	bufferSequencial.close();
		  	// A missing file, an empty file (readLine gives null) or text that is not a number
		  	// lands in the catch, and the counter stays 0.
		  	sequencial = Long.parseLong(strSequencial);
		  } catch (Exception e) {
		  	System.out.println(new StringBuffer("[Log] Não foi possível recuperar o sequencial ").append(e).toString());
			}
	  }

  /** Grava o sequencial no arquivo de controle
   */
  private void atualizaProximoSequencial() {
	  try {
		  	// Overwrites the file with just the number and no line break, which readLine still
		  	// reads back as one line.
		  	BufferedWriter bufferSequencial = new BufferedWriter(new FileWriter(arquivoControleSequencial));
		  	bufferSequencial.write(Long.toString(sequencial));
		  	bufferSequencial.flush();
		  	bufferSequencial.close();
		  } catch (Exception e) {
		  	System.out.println(new StringBuffer("[Log] Não foi possível gravar o sequencial ").append(e).toString());
		  }
  }
  
  /** Método de apoio para montagem do nome do arquivo
   */
  private static String montaNomeArquivo(String categoria) {
    // Monta o nome do arquivo individual
    String nomeArquivo = categoria;
    
    // Determina a data atual
    Calendar calendario = Calendar.getInstance();
    nomeArquivo = new StringBuffer(String.valueOf(nomeArquivo)).append(Integer.toString(calendario.get(Calendar.YEAR))).toString();
    int mes = calendario.get(Calendar.MONTH)+1;
    if ( mes < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(mes)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(mes)).toString();
    }

    int dia = calendario.get( Calendar.DAY_OF_MONTH);
    if ( dia < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(dia)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(dia)).toString();
    }

    return nomeArquivo;
  }
  
  /** Construtor: Cria um arquivo identificado pelo nome categoria e data atual dentro do
   * diretório dirArquivoLog
   *
   * @param dirArquivoLog Diretorio de log
   * @param categoria Categoria a ser associada ao arquivo de log
   * @param controlId Código de controle do Arquivo
   * @exception CreateFileLogException para erros na criação do arquivo de log
   */
  public ArquivoLogLocal(String dirArquivoLog, String categoria, String controlId) throws CreateFileLogException {
    // Assegura o preenchimento dos campos para uso posterior
    this.dirArquivoLog = dirArquivoLog;
    this.categoria = categoria;
  	this.controlId = controlId;
    
    // Unlike ArquivoLog, no existing files are renamed before opening.
    arquivoLog = montaNomeArquivo(categoria);
    
    // Nome do arquivo completo
    if ( dirArquivoLog.charAt(dirArquivoLog.length()-1) != File.separatorChar ) {
      absolutePath = new StringBuffer(dirArquivoLog).append(File.separator).append(arquivoLog).append("-").append(this.controlId).append(".log").toString();
    }
    else {
      absolutePath = new StringBuffer(dirArquivoLog).append(arquivoLog).append("-").append(this.controlId).append(".log").toString();
    }
    file = new File(absolutePath);
    // Cria o arquivo caso não exista
    try {
      if ( ! file.exists() ) {
        file.createNewFile();
      }
    }
    catch (SecurityException e) {
      throw new CreateFileLogException(new StringBuffer("SecurityManager nao permite criar o arquivo ").append(absolutePath).toString());
    }
    catch (IOException e) {
      throw new CreateFileLogException(new StringBuffer("Erro de I/O ao criar o arquivo de log ").append(absolutePath).toString());
    }
     
    // Inicia a propriedade para escrita no arquivo
    try {
      // Cria o objeto para gerenciar a gravação do arquivo, atentar para os problemas de 
      // travamento quando a aplicacão nao fechar o arquivo de log continuamente
      wtFile = new BufferedWriter(new FileWriter(file.getAbsolutePath(), true));
    }
    catch (FileNotFoundException e) {
      throw new CreateFileLogException(new StringBuffer("Erro ao abrir o arquivo ").append(absolutePath).toString());
    }
    catch (SecurityException e) {
      throw new CreateFileLogException(new StringBuffer("SecurityManager nao permite escrita em arquivo ").append(absolutePath).toString());
    }
    catch (IOException e) {
      throw new CreateFileLogException(new StringBuffer("Erro ao abrir o arquivo ").append(absolutePath).toString());
    }
    
    // Obtem o próximo sequencial a ser usado
    obtemProximoSequencial();
  }
  
  /** Construtor: Abre o arquivo arq para leitura
   *
   * @param arq Objeto File representado o arquivo a ser aberto
   * @exception OpenFileLogException para erros na abertura do arquivo de log
   */
  public ArquivoLogLocal(File arq) throws OpenFileLogException {
    // Built this way, no control file name is set, so fechaArquivoLog's attempt to save the
    // sequencial fails and only prints a message.
    file = arq;
     
    // Inicia a propriedade para leitura no arquivo
    try {
      reFile = new BufferedReader(new FileReader(file));
      tamanho = file.length();
    }
    catch (FileNotFoundException e) {
      throw new OpenFileLogException(new StringBuffer("Erro ao abrir o arquivo ").append(file.getAbsolutePath()).toString());
    }
    catch (SecurityException e) {
      throw new OpenFileLogException("SecurityManager nao permite escrita em arquivo");
    }
    catch (IOException ioex) {
    	throw new OpenFileLogException("Erro ao obter o tamanho do arquivo.");
    }
  }

  
  /** Cria um novo arquivo de log com o diretório, a categoria e o controle de outro
   * @param arquivo Arquivo de log
   */
  public ArquivoLogLocal(ArquivoLogLocal arquivo) throws CreateFileLogException {
    // The new object reloads the counter from the .seq file, which holds only what was saved on
    // close. Close the old instance first, or numbers repeat.
    this(arquivo.getDirArquivoLog(), arquivo.getCategoria(), arquivo.getControlId());
  }

  
  /** Grava a mensagem Log no próprio diretório de Logs.
   * @param msgLog Classe contendo o Mensagem de Log (toda a preparação da mensagem deve ser realizada
   *  antes). 
   * @exception WriteFileLogException para erros de escrita no arquivo de log
   */
  public void gravaLogArquivo(Mensagem msgLog) throws WriteFileLogException {
    try {
      wtFile.write(msgLog.toString().toCharArray());
      wtFile.flush();
    }
    catch (IOException e) {
      throw new WriteFileLogException(new StringBuffer("Erro de escrita no arquivo de log ").append(absolutePath).toString());
    }
  }
  
  /** Método que grava o sequencial, fecha os arquivos e libera os objetos
   */
  public void fechaArquivoLog() {
  	// This is the only place the counter is persisted, so it must run before the object is
  	// dropped.
  	atualizaProximoSequencial();
    try {
      if ( wtFile != null ) {
        wtFile.close();
        wtFile = null;
      }
      if ( reFile != null ) {
        reFile.close();
        reFile = null;
      }
    }
    catch (IOException e) {}
  }
  
  
  /** Recuperar o diretório do arquivo
   */
  public String getDirArquivoLog(){ return dirArquivoLog; }
  
  
  /** Recupera a categoria desse arquivo
   */
  public String getCategoria(){ return categoria; }

  
  /** Recupera o código de controle desse objeto de log
   */
  public String getControlId(){ return controlId; }
  
  
  /** Verifica se o arquivo em questão corresponde à data atual
   */
  public boolean checkFileDate() {
  	// Returns false once the date has changed since the file was opened.
  	String fileName = montaNomeArquivo(categoria);
  	if ( fileName.compareTo(arquivoLog) == 0 ) return true;
  	else return false;
  }
  
}
