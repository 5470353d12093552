package log.c.apis;

import java.util.Calendar;
import java.util.Properties;

/**
 * Gerencia a fila de mensagens de log assincrono.
 */
public class LogAssincronoLocal implements ApiLog {
  /**
   * Asynchronous logger for one category: callers validate and enqueue messages in filaLog, and
   * the GravadorLocal thread writes them to the file.
   */
  private FilaMensagem filaLog;                 //fila de mensagens de log
  private GravadorLocal gravadorLog;               //gravador local de logs
  private int nivel;                            //nivel de LOG definido
  private String categoria;                     //categoria de log
  private int tamMaxMsg;                        //tamanho maximo da mensagem
  private boolean stayAlive = true;             //indica que ainda vai usar o componente

  /**
   * Reads TAM_MAX_MSG from the general properties and NIVEL from the category properties. Both
   * must be non-negative integers, or a ConfigLogException is thrown before any queue or thread
   * exists.
   */
  public LogAssincronoLocal(Properties propLog, Properties propCategoria, String nomeAplic, int instancia, String categoria, int codificacao) throws CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException {
    this.categoria= categoria;

    //captura o parametro customizavel TAM_MAX_MSG
    try {
      String propTamMaxMsg= propLog.getProperty("TAM_MAX_MSG");
      if ((propTamMaxMsg == null) || (propTamMaxMsg.length() == 0)) {
        throw new ConfigLogException(new StringBuffer("Parametro TAM_MAX_MSG da categoria ").append(categoria).append(" nao encontrado").toString());
      }

      // A non-numeric value such as " 10" raises NumberFormatException, reported as "nao
      // numerico". The ConfigLogExceptions thrown inside this try pass through the catch
      // unchanged.
      tamMaxMsg= Integer.parseInt(propTamMaxMsg);

      // Zero is accepted. With zero, every text message is cut to an empty string, and every
      // non-empty byte message is rejected.
      if (tamMaxMsg < 0) {
        throw new ConfigLogException("Parametro TAM_MAX_MSG invalido");
      }
    } catch (NumberFormatException e) {
      throw new ConfigLogException("Parametro TAM_MAX_MSG nao numerico");
    }

    //captura o parametro customizavel NIVEL do arquivo de configuracao
    try {
      String propNivel= propCategoria.getProperty("NIVEL");
      if ((propNivel == null) || (propNivel.length() == 0)) {
        throw new ConfigLogException(new StringBuffer("Parametro NIVEL da categoria ").append(categoria).append(" nao encontrado").toString());
      }

      // Zero is accepted. With NIVEL 0, every leveled call with a level of 0 or more is dropped.
      nivel= Integer.parseInt(propNivel);
      if (nivel < 0) {
        ConfigLogException clex= new ConfigLogException(new StringBuffer("Parametro NIVEL da categoria ").append(categoria).append(" invalido").toString());
        throw clex;
      }
    } catch (NumberFormatException e) {
      ConfigLogException clex= new ConfigLogException(new StringBuffer("Parametro NIVEL da categoria ").append(categoria).append(" nao numerico").toString());
      throw clex;
    }

    //cria a fila de mensagens
    filaLog= new FilaMensagem();

    //cria o gravador local de logs
    gravadorLog= new GravadorLocal(propLog, propCategoria, nomeAplic, instancia, categoria, filaLog, codificacao);

    //gravador em execucao
    gravadorLog.start();
  } //fim construtor

  /**
   * Builds the 17-digit stamp AAAAMMDDHHMMSSmmm in the default time zone. Each field is
   * zero-padded, so month 3 gives "03" and millisecond 42 gives "042". The length is 17 only for
   * four-digit years.
   */
  protected String montaHoraMensagem() {
    //obtem um calendario local
    Calendar calendario= Calendar.getInstance();
    String horario= Integer.toString(calendario.get(Calendar.YEAR));

    // Calendar.MONTH counts from 0, so January becomes 1.
    int mes= calendario.get(Calendar.MONTH) + 1;

    if (mes < 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(mes)).toString();
    else
      horario= new StringBuffer(horario).append(Integer.toString(mes)).toString();

    int dia= calendario.get(Calendar.DATE);
    if (dia < 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(dia)).toString();
    else
      horario= new StringBuffer(horario).append(Integer.toString(dia)).toString();

    // HOUR_OF_DAY gives 0 to 23, which keeps the stamp unambiguous without an AM/PM marker.
    int hora= calendario.get(Calendar.HOUR_OF_DAY);
    if (hora < 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(hora)).toString();
    else
      horario= new StringBuffer(horario).append(Integer.toString(hora)).toString();

    int minuto= calendario.get(Calendar.MINUTE);
    if (minuto < 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(minuto)).toString();
    else
      horario= new StringBuffer(horario).append(Integer.toString(minuto)).toString();

    int segundo= calendario.get(Calendar.SECOND);
    if (segundo < 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(segundo)).toString();
    else
      horario= new StringBuffer(horario).append(Integer.toString(segundo)).toString();

    int milisegundo= calendario.get(Calendar.MILLISECOND);
    //trata os milisegundos com tres digitos
    if (milisegundo >= 100)
      horario= new StringBuffer(horario).append(Integer.toString(milisegundo)).toString();
    else if (milisegundo >= 10)
      horario= new StringBuffer(horario).append("0").append(Integer.toString(milisegundo)).toString();
    else
      horario= new StringBuffer(horario).append("00").append(Integer.toString(milisegundo)).toString();

    return horario;
  }

  /**
   * Grava uma mensagem de log com texto.
   * Os formatos utilizados são:
   * <ul>
   * <li>DATA E HORA   17 numerico com formato AAAAMMDDHHMMSSmmm (milissegundo)
   * <li>TIPO          1 numérico
   * <li>CODRET        10 numerico
   * <li>NOMEBEANS     100 alfanumerico
   * <li>LLLLL         5 numérico, tamanho da mensagem
   * <li>MENSAGEM      texto
   * </ul>
   *
   * @param nivel        Nivel da mensagem; so e gravada se nao for maior que o nivel configurado.
   * @param tipo         Tipo de log: 0, 1 ou 2.
   * @param codret       Código de retorno relativo à mensagem.
   * @param nomeBeans    Nome do Java Beans que origina a msg.
   * @param mensagem     Objeto do tipo String com a mensagem de log a ser gravada.
   * @exception          ParamLogException Erro de parâmetro.
   * @exception          WriteFileLogException Erro de gravação
   */
  public void gravaLog(int nivel, int tipo, int codret, String nomeBeans, String mensagem) throws ParamLogException, WriteFileLogException {
    // Filtering comes before validation, so a filtered call returns silently even with invalid
    // arguments. The codret check below rejects only negative values of ten digits, because any
    // int has at most ten digits and only the sign can push it past ten characters.
    if (nivel > this.nivel)
      return;
    // When the configured level is 0, a level-0 message is dropped too, not only higher ones.
    if ((this.nivel == 0) && (nivel == 0))
      return;

    //verifica se o parametro tipo eh valido
    if ((tipo != 0) && (tipo != 1) && (tipo != 2))
      throw new ParamLogException("Tipo da mensagem invalido");

    //verifica se o codigo de retorno eh valido
    if (Integer.toString(codret).length() > 10)
      throw new ParamLogException("Codigo de retorno invalido");

    // Whitespace-only text is rejected, but accepted text keeps its surrounding whitespace.
    if ((mensagem == null) || (mensagem.trim().length() == 0))
      throw new ParamLogException("Mensagem de log invalida");

    // A null nomeBeans passes this check. The 100-character limit matches the width of the
    // NOMEBEANS field.
    if ((nomeBeans != null) && (nomeBeans.length() > 100))
      throw new ParamLogException("Nome do Java Beans maior que 30 caracteres");

    //se a mensagem for maior que tamMaxMsg entao copia somente o tamanho maximo
    if (mensagem.length() > tamMaxMsg) {
      // Oversized text is truncated rather than rejected, so the caller gets no exception. Only
      // this console line reports it.
      System.out.println("Tamanho da mensagem maior que o configurado - mensagem truncada");
      mensagem= mensagem.substring(0, tamMaxMsg);
    }

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLocal msgLog= new MensagemLogLocal(montaHoraMensagem(), tipo, codret, nomeBeans, mensagem);
    // The message is queued before the writer state is checked. So it stays queued even if the
    // exception below is thrown, and that error may come from an earlier message written
    // asynchronously.
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog (beans)

  /**
   * Grava uma mensagem de log com bytes, codificados em base-64.
   * Os formatos utilizados são:
   * <ul>
   * <li>DATA E HORA   17 numerico com formato AAAAMMDDHHMMSSmmm (milissegundo)
   * <li>TIPO          1 numérico
   * <li>CODRET        10 numerico
   * <li>NOMEBEANS     100 alfanumerico
   * <li>LLLLL         5 numérico, tamanho da mensagem
   * <li>MENSAGEM      texto em base-64
   * </ul>
   *
   * @param nivel        Nivel da mensagem; so e gravada se nao for maior que o nivel configurado.
   * @param tipo         Tipo de log: 0, 1 ou 2.
   * @param codret       Código de retorno relativo à mensagem.
   * @param nomeBeans    Nome do Java Beans que origina a msg.
   * @param mensagem     Objeto do tipo byte[] com a mensagem de log a ser gravada.
   * @exception          ParamLogException Erro de parâmetro.
   * @exception          WriteFileLogException Erro de gravação
   */
  public void gravaLog(int nivel, int tipo, int codret, String nomeBeans, byte[] mensagem) throws ParamLogException, WriteFileLogException {
    // Same level filter as the text overload. Byte messages are never truncated: an oversized one
    // throws instead.
    if (nivel > this.nivel)
      return;
    if ((this.nivel == 0) && (nivel == 0))
      return;

    //verifica se o parametro tipo eh valido
    if ((tipo != 0) && (tipo != 1) && (tipo != 2))
      throw new ParamLogException("Tipo da mensagem invalido");

    //verifica se o codigo de retorno eh valido
    if (Integer.toString(codret).length() > 10)
      throw new ParamLogException("Codigo de retorno invalido");

    // Any non-empty array is accepted. There is no whitespace check, unlike the String overloads.
    if ((mensagem == null) || (mensagem.length == 0))
      throw new ParamLogException("Mensagem de log invalida");

    if ((nomeBeans != null) && (nomeBeans.length() > 100))
      throw new ParamLogException("Nome do Java Beans maior que 30 caracteres");

    //limita a mensagem a 66% do tamanho configurado, pois ela sera codificada em base-64
    if (mensagem.length > (int) (0.66 * tamMaxMsg))
      throw new ParamLogException("Tamanho da mensagem maior que o configurado");

    // Standard Base64 turns every 3 bytes into 4 characters. With TAM_MAX_MSG 1000, the cap above
    // is 660 bytes, which encode to 880 characters, within the configured size.
    byte[] mensagemB64 = Base64.encode(mensagem);

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLocal msgLog= new MensagemLogLocal(montaHoraMensagem(), tipo, codret, nomeBeans, mensagemB64);
    // Queued before the writer check, as in the text overload.
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog (beans)

  /**
   * Permite alterar o nível configurado para a categoria.
   *  
   * @param nivel novo valor inteiro a ser configurado em substituição do anterior
   */
  public void setNivel(int nivel) {
    // No range check is made here, unlike the constructor. A negative value drops every call whose
    // level is 0 or more.
    this.nivel= nivel;
  }

  /**
   * Obtem o nível de log configurado para a categoria.
   * @return o valor inteiro configurado
   */
  public int getNivel() {
    return nivel;
  }

  /**
   * Grava uma mensagem de log livre, em <b>texto simples</b>.
   *
   * @param mensagem     Objeto do tipo String com a mensagem de log a ser gravada.
   * @exception          ParamLogException Erro de parâmetro.
   * @exception          WriteFileLogException Erro de gravação
   */
  public void gravaLog(String mensagem) throws ParamLogException, WriteFileLogException {
    //verifica a mensagem
    if ((mensagem == null) || (mensagem.trim().length() == 0))
      throw new ParamLogException("Mensagem de log invalida");

    //se a mensagem for maior que tamMaxMsg entao copia somente o tamanho maximo
    if (mensagem.length() > tamMaxMsg) {
      System.out.println("Tamanho da mensagem maior que o configurado - mensagem truncada");
      mensagem= mensagem.substring(0, tamMaxMsg);
    }

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLivre msgLog= new MensagemLogLivre(mensagem);
    // This overload has no level filter: the message is queued whatever NIVEL is, even 0.
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog

  /**
   * Grava uma mensagem de log livre com bytes, codificados em base-64.
   *
   * @param mensagem     Objeto do tipo byte[] com a mensagem de log a ser gravada.
   * @exception          ParamLogException Erro de parâmetro.
   * @exception          WriteFileLogException Erro de gravação.
   */
  public void gravaLog(byte[] mensagem) throws ParamLogException, WriteFileLogException {
    //verifica a mensagem
    if ((mensagem == null) || (mensagem.length == 0))
      throw new ParamLogException("Mensagem de log invalida");

    //limita a mensagem a 66% do tamanho configurado, pois ela sera codificada em base-64
    if (mensagem.length > (int) (0.66 * tamMaxMsg))
      throw new ParamLogException("Tamanho da mensagem maior que o configurado");

    // The 66% cap above keeps the encoded text within TAM_MAX_MSG.
    byte[] mensagemB64 = Base64.encode(mensagem);

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLivre msgLog= new MensagemLogLivre(mensagemB64);
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog

  /**
   * Free-text message with the same level filter as the Beans overloads. It has no tipo, codret or
   * name fields.
   */
  public void gravaLog(int nivel, String mensagem) throws ParamLogException, WriteFileLogException {
    if (nivel > this.nivel)
      return;
    if ((this.nivel == 0) && (nivel == 0))
      return;

    //verifica a mensagem
    if ((mensagem == null) || (mensagem.trim().length() == 0))
      throw new ParamLogException("Mensagem de log invalida");

    //se a mensagem for maior que tamMaxMsg entao copia somente o tamanho maximo
    if (mensagem.length() > tamMaxMsg) {
      System.out.println("Tamanho da mensagem maior que o configurado - mensagem truncada");
      mensagem= mensagem.substring(0, tamMaxMsg);
    }

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLivre msgLog= new MensagemLogLivre(mensagem);
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog

  /**
   * Free byte message: the same level filter and 66% cap, then Base64 encoding.
   */
  public void gravaLog(int nivel, byte[] mensagem) throws ParamLogException, WriteFileLogException {
    if (nivel > this.nivel)
      return;
    if ((this.nivel == 0) && (nivel == 0))
      return;

    //verifica a mensagem
    if ((mensagem == null) || (mensagem.length == 0))
      throw new ParamLogException("Mensagem de log invalida");

    //limita a mensagem a 66% do tamanho configurado, pois ela sera codificada em base-64
    if (mensagem.length > (int) (0.66 * tamMaxMsg))
      throw new ParamLogException("Tamanho da mensagem maior que o configurado");

    byte[] mensagemB64 = Base64.encode(mensagem);

    //cria a mensagem e insere na fila de mensagens
    MensagemLogLivre msgLog= new MensagemLogLivre(mensagemB64);
    filaLog.insere(msgLog);

    //verifica se o gravador registrou um erro no arquivo de log
    if (!gravadorLog.isFileLogOK()) {
      throw new WriteFileLogException("Erro de gravacao no arquivo de logs");
    }
  } //fim gravaLog

  /**
   * Encerra o componente de log, removendo a categoria da lista e
   * aguardando a finalização do gravador local de logs.
   */
  public void destroy() {
    System.out.println("Componente de Log em processo de shutdown...");

    // Unregisters the category before stopping the writer, so a later iniciaLog for the same name
    // builds a new instance instead of returning this one.
    stayAlive= false;
    LogFactory.excluiCategoriaLista(categoria);
    //indica ao gravador local de logs que encerre
    gravadorLog.finaliza();

    //aguarda até que o gravador nao esteja executando
    try {
      // Blocks until the writer thread ends. If interrupted, it prints a message and returns
      // without waiting further, and the interrupt status stays cleared.
      gravadorLog.join();
    } catch (InterruptedException ex) {
      System.out.println("Erro durante espera da finalização do gravador.");
    }

    System.out.println("Componente de Log finalizado.");
  } //fim do destroy

  /**
   * Retorna o próximo sequencial de log.
   * @return o valor sequencial exclusivo para a categoria.
   */
  public long getProximoSequencial() {
    // Delegated to the writer, which owns the per-category counter.
    return gravadorLog.getProximoSequencial();
  } //fim getProximoSequencial
} //fim LogAssincronoLocal
