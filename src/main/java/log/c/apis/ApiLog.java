package log.c.apis;

/**
 * Interface para escrita do Log.
 *
 */

public interface ApiLog {

  /** Gravar no arquivo de log a mensagem no formato da categoria: codSolicitante,
   *  identAplicacao, nível e mensagem.
   * @param     nivel Nivel do Log definido nas contantes NIVEL_*
   * @param   codSolicitante Código do solicitante
   * @param identAplicacao Identificação de quem está efetuando a gravação
   * @param codTransacao Código de transação
   * @param mensagem Mensagem a ser gravada em formato String
   * @exception ParamLogException Ocorre caso um dos parametros seja invalido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(int nivel, int codSolicitante, int identAplicacao, String codTransacao, String mensagem) throws ParamLogException, WriteFileLogException;


  /** Gravar no arquivo de log a mensagem no formato da categoria: codSolicitante,
   *  identAplicacao, nível e mensagem.
   * @param     nivel Nivel do Log definido nas contantes NIVEL_*
   * @param   codSolicitante Código do solicitante
   * @param identAplicacao Identificação de quem está efetuando a gravação
   * @param codTransacao Código de transação
   * @param mensagem Mensagem a ser gravada em formato de arrays de bytes
   * @exception ParamLogException Ocorre caso um dos parametros seja inválido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(int nivel, int codSolicitante, int identAplicacao, String codTransacao, byte[] mensagem) throws ParamLogException, WriteFileLogException;


  /** Gravar no arquivo de log a mensagem no formato String.
   * @param mensagem Mensagem a ser gravada em formato String
   * @exception ParamLogException Ocorre caso um dos parametros seja inválido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(String mensagem) throws ParamLogException, WriteFileLogException;


  /** Gravar no arquivo de log a mensagem no formato de arrays de bytes.
   * @param mensagem Mensagem a ser gravada em formato de arrays de bytes
   * @exception ParamLogException Ocorre caso um dos parametros seja inválido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(byte[] mensagem) throws ParamLogException, WriteFileLogException;


  /** Gravar no arquivo de log a mensagem no formato String.
   * @param codSolicitante Código do solicitante
   * @param mensagem Mensagem a ser gravada em formato String
   * @exception ParamLogException Ocorre caso um dos parametros seja inválido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(int codSolicitante, String mensagem) throws ParamLogException, WriteFileLogException;


  /** Gravar no arquivo de log a mensagem no formato de arrays de bytes.
   * @param codSolicitante Código do solicitante
   * @param mensagem Mensagem a ser gravada em formato de arrays de bytes
   * @exception ParamLogException Ocorre caso um dos parametros seja inválido
   * @exception WriteFileLogException Ocorre caso não seja possível gravar no arquivo
   */
  public void gravaLog(int codSolicitante, byte[] mensagem) throws ParamLogException, WriteFileLogException;


  /** Destruir objeto log liberando os arquivos associados
   *
   */
  public void destroy();

  /** Retorna o próximo número sequencial
   *
   */
  public long getProximoSequencial();

}
