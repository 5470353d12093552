package log.c.apis;

import java.util.Calendar;
import java.util.Properties;

/**
 * Realiza bufferizacao de mensagens de log
 */

public class LogAssincrono implements ApiLog {

  /**
   * Validates and timestamps messages on the caller's thread and queues them. The Gravador thread
   * writes them to disk later.
   */
  private FilaMensagem filaLog;
  private Gravador gravadorLog;
  private int nivel;
  private String categoria;
  private int tamMaxMsg;
  private boolean stayAlive = true;

  /**
   * Construtor
   * @param propLog Configuracoes do componente
   * @param propCategoria Configuracoes da categoria
   * @param nomeAplic Nome da aplicacao
   * @param instancia Instancia
   * @param categoria Categoria
   * @param codificacao Tipo de codificacao
   * @exception CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException
   * @throws CreateFileLogException , CreateControlFileException , ConfigLogException , TransmissorLogException
   */
  public LogAssincrono( Properties propLog, Properties propCategoria, String nomeAplic, int instancia, String categoria, int codificacao )
    throws CreateFileLogException, CreateControlFileException, ConfigLogException, TransmissorLogException
    {

    String propTamMaxMsg;          // Tamanho maximo da mensagem de transmissao

    this.categoria = categoria;

    // Tamanho maximo para a mensagem de Log
    try {
        propTamMaxMsg = propLog.getProperty("TAM_MAX_MSG");
        if (propTamMaxMsg == null || propTamMaxMsg.length() == 0)
            throw new ConfigLogException( "Parametro TAM_MAX_MSG da categoria "+categoria+" nao encontrado");

        tamMaxMsg = Integer.parseInt(propTamMaxMsg);
        // Zero is accepted. String messages are then truncated to empty, and every byte[] message
        // is rejected.
        if ( tamMaxMsg < 0 )
            throw new ConfigLogException( "Parametro TAM_MAX_MSG invalido");
    }
    catch(NumberFormatException e) {
        throw new ConfigLogException( "Parametro TAM_MAX_MSG nao numerico");
    }

    // Nivel da mensagem de Log
    try {
        String propNivel = propCategoria.getProperty("NIVEL");
        if (propNivel == null || propNivel.length() == 0)
            throw new ConfigLogException( "Parametro NIVEL da categoria "+categoria+" nao encontrado");

        nivel = Integer.parseInt(propNivel);

        // A message is kept only when its level is less than or equal to this value.
        if ( nivel < 0 )
            throw new ConfigLogException( "Parametro NIVEL da categoria "+categoria+" invalido");
    }
    catch (NumberFormatException e) {
        throw new ConfigLogException( "Parametro NIVEL da categoria "+categoria+" nao numerico");
    }

    filaLog = new FilaMensagem();
    // The queue is created before the Gravador that consumes it. If the Gravador constructor
    // throws, no writer thread is started.
    gravadorLog = new Gravador( propLog, propCategoria, nomeAplic, instancia, categoria, filaLog, codificacao );
    gravadorLog.start();
  }

	/**
   * Monta o horario a ser colocado na mensagem de log, sera usado com o intuito de manter a ordem de insercao
   * @return String Horario a ser colocado no Log
   */
  protected String montaHoraMensagem() {

    // horaMaior is the zero-padding threshold: 10 for two-digit fields, then 100 and 10 for the
    // three-digit milliseconds.
    int horaMaior = 10;
    String horario = "";
    Calendar calendario = Calendar.getInstance();

    // Ano
    horario = Integer.toString(calendario.get(Calendar.YEAR));

    // Mes
    int mes = calendario.get(Calendar.MONTH) + 1; // January e' 0
    if ( mes < horaMaior )
      horario = horario + "0" + Integer.toString ( mes );
    else
      horario = horario + Integer.toString ( mes );

    // Dia
    int dia = calendario.get(Calendar.DATE);
    if ( dia < horaMaior )
      horario = horario + "0" + Integer.toString ( dia );
    else
      horario = horario + Integer.toString ( dia );

    // Hora
    int hora = calendario.get(Calendar.HOUR_OF_DAY);
    if ( hora < horaMaior )
      horario = horario + "0" + Integer.toString ( hora );
    else
      horario = horario + Integer.toString ( hora );

    // Minuto
    int minuto = calendario.get(Calendar.MINUTE);
    if ( minuto < horaMaior )
      horario = horario + "0" + Integer.toString ( minuto );
    else
      horario = horario + Integer.toString ( minuto );

    // Segundo
    int segundo = calendario.get(Calendar.SECOND) ;
    if ( segundo < horaMaior )
      horario = horario + "0" + Integer.toString ( segundo );
    else
      horario = horario + Integer.toString ( segundo );

    // Milisegundo
    horaMaior = 100;
    int milisegundo = calendario.get(Calendar.MILLISECOND);
    if ( milisegundo >= horaMaior )
      horario = horario + Integer.toString ( milisegundo );
    else {
      horaMaior = 10;
      if ( milisegundo >= horaMaior )
        horario = horario + "0" + Integer.toString ( milisegundo ); // Concatena "0" para padronizar em 3 digitos
      else
        horario = horario + "00" + Integer.toString ( milisegundo ); // Concatena "00" para padronizar em 3 digitos
    }

    return horario;
  }

  /**
   * Grava a mensagem de log
   * @param nivel Nivel da mensagem de log
   * @param tipo Tipo da mensagem de log
   * @param codret Codigo de Retorno da mensagem de log
   * @param nomeBeans Nome do componente que enviou a mensagem
   * @param mensagem Mensagem de Log
   * @exception ParamLogException , WriteFileLogException
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( int nivel, int tipo, int codret, String nomeBeans, String mensagem ) throws ParamLogException, WriteFileLogException {

    if (stayAlive) {

      //------------------------------------------------------
      // Verificar validacao da mensagem
      //------------------------------------------------------
      if (nivel > this.nivel) { return; } // Ignorar nivel maior que o estabelecido na configuracao

      // Nao realizar LOG caso niveis da mensagem e da
      // configuracao sejam 0 ao mesmo tempo
      if (this.nivel == 0 && nivel == 0) { return; }

      if (tipo != 0 && tipo != 1 && tipo != 2) // Tipo da Mensagem de Log
        throw new ParamLogException( "Tipo da mensagem invalido" );

      // Any int has at most 10 digits, so only 10-digit negatives fail. -999999999 (10 chars)
      // passes, while -1000000000 (11 chars) fails.
      if (String.valueOf(codret).length() > 10) // Codigo de retorno da Mensagem de Log
        throw new ParamLogException( "Codigo de retorno invalido" );

      if (mensagem == null || mensagem.trim().length() == 0) // Mensagem de log
        throw new ParamLogException( "Mensagem de log invalida" );

      if (nomeBeans == null) // Nome do Java Beans da Mensagem de Log
        throw new ParamLogException( "Nome do Java Beans nulo" );

      // The limit actually checked is 100 characters.
      if (nomeBeans.length() > 100)
        throw new ParamLogException( "Nome do Java Beans maior que 30 caracteres" );

      // Verificar tamanho maximo da mensagem
      if (mensagem.length() > tamMaxMsg) {
        System.out.println("Tamanho da mensagem maior que o configurado - mensagem truncada");
        // The caller is not told about truncation; it is only printed to stdout.
        mensagem = mensagem.substring(0, tamMaxMsg); // Truncar mensagem
      }

      // Monta o horario que a mensagem foi armazenada na Fila
      // Objetivo e' manter a ordem de insercao
      // The timestamp is taken at enqueue time, not when the writer thread stores the message.
      String horario = montaHoraMensagem();

      // Montar objeto da mensagem
      MensagemLog msgLog = new MensagemLog( horario, tipo, codret, nomeBeans, mensagem);

      // Coloca a Mensagem de Log na fila
      filaLog.insere ( msgLog );

      // Problema na insercao da mensagem no arquivo de log
      if (!gravadorLog.isFileLogOK())
        throw new WriteFileLogException( "Erro de gravacao no arquivo de logs" );
    }
    else
      throw new WriteFileLogException( "Componente em processo de shutdown:n\u00e3o \u00e9 permitida a inser\u00e7\u00e3o de novas mensagens" );

  }

  /**
   * Grava a mensagem de log
   * @param nivel Nivel da mensagem de log
   * @param tipo Tipo da mensagem de log
   * @param codret Codigo de Retorno da mensagem de log
   * @param nomeBeans Nome do componente que enviou a mensagem
   * @param mensagem Mensagem de Log
   * @exception ParamLogException , WriteFileLogException
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( int nivel, int tipo, int codret, String nomeBeans, byte[] mensagem ) throws ParamLogException, WriteFileLogException {

    if (stayAlive) {

      //------------------------------------------------------
      // Verificar validacao da mensagem
      //------------------------------------------------------
      if (nivel > this.nivel) { return; } // Ignorar nivel maior que o estabelecido na configuracao

      // Nao realizar LOG caso niveis da mensagem e da
      // configuracao sejam 0 ao mesmo tempo
      if (this.nivel == 0 && nivel == 0) { return; }

      if (tipo != 0 && tipo != 1 && tipo != 2) // Tipo da Mensagem de Log
        throw new ParamLogException( "Tipo da mensagem invalido" );

      if (String.valueOf(codret).length() > 10) // Codigo de retorno da Mensagem de Log
        throw new ParamLogException( "Codigo de retorno invalido" );

      if (mensagem == null || mensagem.length == 0) // Mensagem de log
        throw new ParamLogException( "Mensagem de log invalida" );

      if (nomeBeans == null) // Nome do Java Beans da Mensagem de Log
        throw new ParamLogException( "Nome do Java Beans nulo" );

      // The limit checked is 100 characters. Below, byte[] messages over the limit are rejected,
      // not truncated. Base64 turns 3 bytes into 4 characters, so 0.66 * tamMaxMsg keeps the
      // encoded text near tamMaxMsg; with 1000, up to 660 bytes pass and encode to 880 characters.
      if (nomeBeans.length() > 100)
        throw new ParamLogException( "Nome do Java Beans maior que 30 caracteres" );

      // Verificar tamanho maximo da mensagem
      if (mensagem.length > (int) (0.66 * tamMaxMsg))
        throw new ParamLogException( "Tamanho da mensagem maior que o configurado" );
      else
        // Codificar em base64
        // base64 garante que a mensagem esteja dentro dos padroes exigidos em XML
        mensagem = Base64.encode(mensagem);

      // Monta o horario que a mensagem foi armazenada na Fila
      // Objetivo e' manter a ordem de insercao
      String horario = montaHoraMensagem();

      // Montar objeto da mensagem
      MensagemLog msgLog = new MensagemLog( horario, tipo, codret, nomeBeans, mensagem);

      // Coloca a Mensagem de Log na fila
      filaLog.insere ( msgLog );

      // Problema na insercao da mensagem no arquivo de log
      if (!gravadorLog.isFileLogOK())
        throw new WriteFileLogException( "Erro de gravacao no arquivo de logs" );
    }
    else
      throw new WriteFileLogException( "Componente em processo de shutdown:n\u00e3o \u00e9 permitida a inser\u00e7\u00e3o de novas mensagens" );
  }


  /**
   * Seta o nivel do componente de Log
   * @param nivel Nivel em que o componente de Log deve operar
   */
  public void setNivel ( int nivel ) {
    // Takes effect on the next gravaLog call. No range check is made here.
    this.nivel = nivel;
  }

  /**
   * Obtem o nivel do componente de Log
   * @return nivel em que o componente de Log deve operar
   */
  public int getNivel () {
    return this.nivel;
  }

  /**
   * Este metodo nao e' suportado pola classe LogAssincrono
   * @param mensagem Mensage a ser gravada
   * @exception ParamLogException , WriteFileLogException
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( String mensagem ) throws ParamLogException, WriteFileLogException { throw new ParamLogException("M\u00e9todo n\u00e3o \u00e9 suportado pela classe LogAssincrono"); }

  /**
   * Este metodo nao e' suportado pola classe LogAssincrono
   * @param mensagem Mensage a ser gravada
   * @exception ParamLogException , WriteFileLogException
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( byte[] mensagem ) throws ParamLogException, WriteFileLogException { throw new ParamLogException("M\u00e9todo n\u00e3o \u00e9 suportado pela classe LogAssincrono"); }

  /**
   * Este metodo nao e' suportado pola classe LogAssincrono
   * @param nivel Nivel da mensagem de log
   * @param mensagem Mensage a ser gravada
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( int nivel, String mensagem ) throws ParamLogException, WriteFileLogException { throw new ParamLogException("M\u00e9todo n\u00e3o \u00e9 suportado pela classe LogAssincrono"); }

  /**
   * Este metodo nao e' suportado pola classe LogAssincrono
   * @param nivel Nivel da mensagem de log
   * @param mensagem Mensage a ser gravada
   * @exception ParamLogException , WriteFileLogException
   * @throws ParamLogException , WriteFileLogException
   */
  public void gravaLog( int nivel, byte[] mensagem ) throws ParamLogException, WriteFileLogException { throw new ParamLogException("M\u00e9todo n\u00e3o \u00e9 suportado pela classe LogAssincrono"); }

  /**
   * Mata o Componente de Log Assincrono
   */
  public void destroy() {

    System.out.println("Componente de Log em processo de shutdown...");
    // Cleared first so gravaLog calls made during shutdown are refused rather than queued after
    // the writer stops.
    stayAlive = false;

    LogFactory.excluiCategoriaLista( categoria );

    // Sinaliza Thread filha para realizar finalizacao
    gravadorLog.finaliza();

    try {
      // Returns after the writer has drained the queue, stopped the transmitter and timer, and
      // closed both files. If interrupted, destroy returns without waiting.
      gravadorLog.join();    // Espera a Thread filha finalizar e ser destruida
    } catch (InterruptedException ex) {
      System.out.println("Erro durante espera da finaliza\u00e7\u00e3o do gravador.");
    }

    System.out.println("Componente de Log finalizado.");
  }

  /**
   * Always 0 for this class.
   */
  public long getProximoSequencial () { return 0; }

}
