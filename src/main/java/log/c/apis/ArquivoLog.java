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
 * CAT: De categoria
 * AAAAMMDD: data atual
 *
 */

public class ArquivoLog {

  // Diretório onde se encontra o arquivo de log
  private String dirArquivoLog;

  // Nome do arquivo no formato CATAAAAMMDD
  private String arquivoLog;

  // Categoria
  private String categoria;

  // Nome do arquivo completo
  private String absolutePath;

  // Arquivo
  private File file;

  // BufferedWriter para gravação do arquivo
  private  BufferedWriter wtFile;

  // BufferedReader para gerencia da leitura do arquivo
  private BufferedReader reFile;

  // Tamanho do arquivo para gerencia da leitura
  private long tamanho = 0;

  // Controlador da fila de log
  private String controlId;


  /** Método de apoio para montagem do nome do arquivo
   */
  private static String montaNomeArquivo(String categoria) {
    // Monta o nome do arquivo individual
    String nomeArquivo = categoria;

    // Determina a data atual
    Calendar calendario = Calendar.getInstance();
    // Builds the name as category plus AAAAMMDD; month 3 and day 7 become "03" and "07", so the
    // date part always has eight digits.
    nomeArquivo = new StringBuffer(String.valueOf(nomeArquivo)).append(Integer.toString(calendario.get(Calendar.YEAR))).toString();
    // Calendar.MONTH counts from zero, so January comes back as 0.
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
  public ArquivoLog(String dirArquivoLog, String categoria, String controlId) throws CreateFileLogException {
    // Assegura o preenchimento dos campos para uso posterior
    this.dirArquivoLog = dirArquivoLog;
    this.categoria = categoria;
    this.controlId = controlId;

    // Fields above must be set before this scan, since the filter and renomeiaArquivoLog(File)
    // read categoria and controlId.
    File auxFile = null;
    FiltroExtensao fe = null;
    File[] files = null;
    try {
      auxFile = new File(this.dirArquivoLog);
      if ( ! auxFile.isDirectory() ) {
        throw new CreateFileLogException(new StringBuffer("Diretorio especificado invalido:").append(this.dirArquivoLog).toString());
      }
      // Filtra os arquivos com a extensão log
      fe = new FiltroExtensao("log", this.categoria, this.controlId);
      // Lista os arquivos encontrados
      files = auxFile.listFiles(fe);
    }
    catch (NullPointerException npex) {
      // new File(null) throws NullPointerException, so a null directory ends up here.
      throw new CreateFileLogException("Nao foi especificado um diretorio");
    }
    catch (SecurityException sex) {
      throw new CreateFileLogException(new StringBuffer("O Security Manager não permite a leitura do diretório:").append(this.dirArquivoLog).toString());
    }
    // listFiles returns null when the path is not a directory or cannot be listed.
    if ( files == null ) {
      throw new CreateFileLogException("Diretorio especificado invalido");
    }
    // Renames one matching file per pass and lists the directory again, stopping when the
    // filter matches nothing or a rename fails.
    do {
      if ( files.length == 0 ) {
        break;
      }
      File f = files[0];
      try {
        if ( ! renomeiaArquivoLog(f) ) {
          throw new CreateFileLogException(new StringBuffer("Nao foi possivel renomear arquivo:").append(f.getAbsolutePath()).toString());
        }
      }
      catch (WriteFileLogException wflex) {
        throw new CreateFileLogException(new StringBuffer("Nao foi possivel renomear arquivo:").append(wflex.getMessage()).toString());
      }
      f = null;
      files = auxFile.listFiles(fe);
    }
    while (true);
    auxFile = null;
    fe = null;
    files = null;

    // The date is read once here, so this object keeps writing to the same file even after
    // midnight.
    arquivoLog = montaNomeArquivo(categoria);

    // Monta o nome do arquivo completo
    if ( dirArquivoLog.charAt(dirArquivoLog.length()-1) != File.separatorChar ) {
      // A separator is added only when the directory does not already end in one. An empty
      // directory string never gets here, because isDirectory rejected it above.
      absolutePath = new StringBuffer(dirArquivoLog).append(File.separator).append(arquivoLog).append("-").append(this.controlId).append(".log").toString();
    }
    else {
      absolutePath = new StringBuffer(dirArquivoLog).append(arquivoLog).append("-").append(this.controlId).append(".log").toString();
    }

    file = new File(absolutePath);
    // Cria o arquivo caso não exista
    try {
      // Returns false if the file already exists. The writer below opens in append mode, so
      // earlier lines of the day are kept.
      file.createNewFile();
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
      throw new CreateFileLogException("SecurityManager nao permite escrita em arquivo");
    }
    catch (IOException e) {
      throw new CreateFileLogException(new StringBuffer("Erro ao abrir o arquivo ").append(absolutePath).toString());
    }
  }

  /** Construtor: Abre o arquivo arq para leitura
   *
   * @param arq Objeto File representado o arquivo a ser aberto
   * @exception OpenFileLogException para erros na abertura do arquivo de log
   */
  public ArquivoLog(File arq) throws OpenFileLogException {
    // Only file, reFile and tamanho are set here. Directory, category, controlId and the writer
    // stay null, so this object serves reading, renomeiaArquivoLogTX and apagaArquivoLog.
    file = arq;

    // Inicia a propriedade para leitura no arquivo
    try {
      reFile = new BufferedReader(new FileReader(file));
      // The size is taken once at opening, so temMensagens does not see lines appended later.
      tamanho = file.length();
    }
    catch (FileNotFoundException e) {
      throw new OpenFileLogException(new StringBuffer("Erro ao abrir o arquivo ").append(file.getAbsolutePath()).toString());
    }
    catch (SecurityException e) {
      throw new OpenFileLogException(new StringBuffer("SecurityManager nao permite escrita em arquivo ").append(file.getAbsolutePath()).toString());
    }
    catch (IOException ioex) {
      throw new OpenFileLogException(new StringBuffer("Erro ao obter o tamanho do arquivo ").append(file.getAbsolutePath()).toString());
    }
  }


  /** Cria um novo arquivo de log com o diretório, a categoria e o controle de outro
   * @param arquivo Arquivo de log
   */
  public ArquivoLog(ArquivoLog arquivo) throws CreateFileLogException {
    // Runs the full constructor again, including the rename scan and a fresh date, so it can start
    // the next day's file.
    this(arquivo.getDirArquivoLog(), arquivo.getCategoria(), arquivo.getControlId());
  }


  /** Grava a mensagem Log no próprio diretório de Logs.
   * @param msgLog Classe contendo o Mensagem de Log (toda a preparação da mensagem deve ser realizada
   *  antes).
   * @exception WriteFileLogException para erros de escrita no arquivo de log
   */
  public void gravaLogArquivo(Mensagem msgLog) throws WriteFileLogException {
    try {
      // No line break is added here, so any separator must come from Mensagem.toString(). The
      // flush after each message puts it on disk at once.
      wtFile.write(msgLog.toString().toCharArray());
      wtFile.flush();
    }
    catch (IOException e) {
      throw new WriteFileLogException(new StringBuffer("Erro de escrita no arquivo de log ").append(absolutePath).toString());
    }
  }


  /** Método que renomeia um arquivo de log colocando o término hhmmss-CONTROLID.etx.
   * @exception WriteFileLogException Exceção para erros de escrita no arquivo de log
   * @return Verdadeiro caso o nome do arquivo tenha sido renomeado, caso contrário Falso
   */
  public boolean renomeiaArquivoLog() throws WriteFileLogException {
    // New name is dir + CATAAAAMMDD + hhmmss + "-" + controlId + ".etx". At 9:05:30 the time part
    // is "090530". Requires the directory constructor, since it reads dirArquivoLog.
    boolean retorno = false;

    // Parte do nome do arquivo no formato hhmmss
    String nomeArquivo = "";

    // Determina a hora atual
    Calendar calendario = Calendar.getInstance();
    // Pega a parte da hora
    int hora = calendario.get(Calendar.HOUR_OF_DAY);
    // HOUR_OF_DAY is 0 to 23, so the time part sorts in clock order.
    if ( hora < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(hora)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(hora)).toString();
    }
    // Pega a parte dos minutos
    int minuto = calendario.get(Calendar.MINUTE);
    if ( minuto < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(minuto)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(minuto)).toString();
    }
    // Pega a parte dos segundo
    int segundo = calendario.get(Calendar.SECOND);
    if ( segundo < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(segundo)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(segundo)).toString();
    }

    // Nome novo do arquivo
    String newAbsolutePath;
    if ( dirArquivoLog.charAt(dirArquivoLog.length()-1) != File.separatorChar ) {
      newAbsolutePath = new StringBuffer(dirArquivoLog).append(File.separator).append(arquivoLog).append(nomeArquivo).append("-").append(controlId).append(".etx").toString();
    }
    else {
      newAbsolutePath = new StringBuffer(dirArquivoLog).append(arquivoLog).append(nomeArquivo).append("-").append(controlId).append(".etx").toString();
    }
    File newFile = new File(newAbsolutePath);
    try {
      // renameTo reports failure by returning false, not by throwing, so callers must check the
      // result.
      retorno = file.renameTo(newFile);
    }
    catch (SecurityException e) {
      throw new WriteFileLogException(new StringBuffer("SecurityManager nao permite renomear o arquivo ").append(absolutePath).toString());
    }

    return retorno;
  }


  /** Método que renomeia um arquivo de log trocando o término a partir do último '.' por hhmmss-CONTROLID.etx.
   * @param f Arquivo a ser renomeado
   * @exception WriteFileLogException Exceção para erros de escrita no arquivo de log
   * @return Verdadeiro caso o nome do arquivo tenha sido renomeado, caso contrário Falso
   */
  public boolean renomeiaArquivoLog(File f) throws WriteFileLogException {
    // Replaces from the last '.' onward. With controlId "000", "CATAAAAMMDD-000.log" at 10:02:03
    // becomes "CATAAAAMMDD-000100203-000.etx".
    boolean retorno = false;

    // Parte do nome do arquivo no formato hhmmss
    String nomeArquivo = "";

    // Determina a hora atual
    Calendar calendario = Calendar.getInstance();
    // Pega a parte da hora
    int hora = calendario.get(Calendar.HOUR_OF_DAY);
    if ( hora < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(hora)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(hora)).toString();
    }
    // Pega a parte dos minutos
    int minuto = calendario.get(Calendar.MINUTE);
    if ( minuto < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(minuto)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(minuto)).toString();
    }
    // Pega a parte dos segundo
    int segundo = calendario.get(Calendar.SECOND);
    if ( segundo < 10 ) {
      nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(segundo)).toString();
    }
    else {
      nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(segundo)).toString();
    }

    // Nome novo do arquivo
    String newAbsolutePath;
    // Obtem o caminho do arquivo
    newAbsolutePath = f.getAbsolutePath();
    // Localiza a ultima ocorrência de .
    int index = newAbsolutePath.lastIndexOf(".");
    // Caso não encontre retorna false
    if ( index == -1 ) {
      // No rename is tried when the path has no '.'.
      return retorno;
    }
    // Pega o conteúdo anterior ao último . e concatena o nome
    newAbsolutePath = new StringBuffer(newAbsolutePath.substring(0, index)).append(nomeArquivo).append("-").append(controlId).append(".etx").toString();
    File newFile = new File(newAbsolutePath);
    try {
      retorno = f.renameTo(newFile);
    }
    catch (SecurityException e) {
      throw new WriteFileLogException(new StringBuffer("SecurityManager nao permite renomear o arquivo ").append(absolutePath).toString());
    }

    return retorno;
  }


  /** Método que fecha os arquivos e libera os objetos
   */
  public void fechaArquivoLog() {
    // Each stream is set to null after closing, so a second call does nothing. Close errors are
    // ignored.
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

  /**
   * Fecha a leitura e renomeia o arquivo trocando o término a partir do último '.' por .tx.
   * @return Caminho novo do arquivo, ou null caso o nome não tenha '.'
   * @throws RenameFileLogException
   */
  public String renomeiaArquivoLogTX() throws RenameFileLogException {
    // Example: "X-000.etx" becomes "X-000.tx". The field file keeps the old path, so pass the
    // returned path to apagaArquivoLog.
    boolean retorno = false;

    // Obtem o caminho do arquivo
    String newAbsolutePath = file.getAbsolutePath();
    // Localiza a ultima ocorrência de .
    int index = newAbsolutePath.lastIndexOf(".");
    // Caso não encontre retorna null
    if ( index == -1 ) {
      return null;
    }
    // Pega o conteúdo anterior ao último . e concatena a extensão
    newAbsolutePath = new StringBuffer(newAbsolutePath.substring(0, index)).append(".tx").toString();
    File newFile = new File(newAbsolutePath);
    try {
      // The reader is closed before the rename because some platforms refuse to rename an open
      // file.
      if ( reFile != null ) {
        reFile.close();
        reFile = null;
      }
      retorno = file.renameTo(newFile);
    }
    catch (IOException ioex) {
      throw new RenameFileLogException(new StringBuffer("Nao e possivel fechar o arquivo ").append(file.getAbsolutePath()).toString());
    }
    catch (SecurityException e) {
      throw new RenameFileLogException(new StringBuffer("SecurityManager nao permite renomear o arquivo ").append(file.getAbsolutePath()).toString());
    }
    catch (Exception e) {
    	e.printStackTrace();
    	 throw new RenameFileLogException(new StringBuffer("SecurityManager nao permite renomear o arquivo ").append(file.getAbsolutePath()).toString());
    }
    if ( ! retorno ) {
      throw new RenameFileLogException(new StringBuffer("Nao foi possivel renomear o arquivo ").append(file.getAbsolutePath()).toString());
    }

    return newAbsolutePath;
  }

  /** Deleta o arquivo indicado
   */
  public boolean apagaArquivoLog(String newAbsolutePath) throws DeleteFileLogException {
    // Deletes the path given, not the field file.
    boolean retorno = false;

    try {
      File f = new File(newAbsolutePath);
      retorno = f.delete();
    }
    catch (SecurityException ex) {
      throw new DeleteFileLogException(new StringBuffer("SecurityManager nao permite deletar o arquivo").append(file.getAbsolutePath()).toString());
    }
    // Cleared even when the delete fails, so isEmpty and renomeiaArquivoLogTX cannot be used on
    // this object afterwards.
    file = null;

    return retorno;
  }


  /** Verifica se o arquivo corrente tem mensagens a serem lidas
   * @param controle Controle da quantidade de bytes lidos
   * @return Verdadeiro se o arquivo possui mensagens a serem lidas
   */
  public boolean temMensagens(long controle) {
    // controle is what the caller has consumed so far. With size 120 and controle 120, nothing is
    // left.
    if ( controle >= tamanho ) {
      return false;
    }
    else {
      return true;
    }
  }


  /** Recupera a próxima linha do arquivo de log
   * @return Mensagem lida; caso não exista mensagem a ser lida retorna null
   */
  public String leMensagemLog() throws ReadFileLogException {
    String mensagem = "";

    try {
      // Returns null at end of file. The line terminator is stripped, so a caller counting
      // consumption must add it back.
      mensagem = reFile.readLine();
    }
    catch (IOException ioex) {
      throw new ReadFileLogException(new StringBuffer("Nao foi possivel ler o arquivo ").append(file.getAbsolutePath()).toString());
    }

    return mensagem;
  }


  /** Coloca o arquivo na posição determinada
   * @param controle posição do arquivo
   */
  public void setPosicao(long controle) throws ReadFileLogException {
    try {
      // skip counts characters from the current position. It matches a byte offset only for
      // single-byte text and only when called right after opening.
      reFile.skip(controle);
    }
    catch (IOException ioex) {
      throw new ReadFileLogException(new StringBuffer("Nao foi possivel colocar o arquivo na posicao determinada:").append(ioex.getMessage()).toString());
    }
  }


  /** Verifica se o arquivo está vazio
   */
  public boolean isEmpty() throws ReadFileLogException {
    try {
      // length() is also 0 when the file does not exist.
      if ( file.length() <= 0L ) {
        return true;
      }
      return false;
    }
    catch (SecurityException e) {
      throw new ReadFileLogException(new StringBuffer("Erro ao recuperar tamanho do arquivo de log:").append(e.getMessage()).toString());
    }
  }

}
