package log.c.apis;

/**
 * Representa uma mensagem de log do tipo nativo para informação de log de texto simples.
 * Utiliza internamente um objeto do tipo String para armazenar o conteúdo da mensagem e
 * implementa um método <code>toString</code> para acessá-la.
 */
public class MensagemLogLivre implements Mensagem {
  /**
   * The text is stored as is, with no header, and toString returns it followed by CRLF.
   */
  private String mensagem;

  private static final String CRLF= "\r\n";

  /**
   * Cria mensagem livre de log.
   *
   * @param mensagem mensagem do log.
   */
  public MensagemLogLivre(String mensagem) {
    this.mensagem= mensagem;
  }

  /**
   * Cria mensagem livre de log.
   *
   * @param mensagem mensagem do log.
   */
  public MensagemLogLivre(byte[] mensagem) {
    // Bytes are decoded with the platform default charset.
    this(new String(mensagem));
  }

  /**
   * Converte a mensagem para uma versão em texto (pode ser também uma versão não
   * texto, se a mensagem do usuário for desse tipo).
   *
   * @return a mensagem de log em um objeto String.
   */
  public String toString() {
    return new StringBuffer(mensagem).append(CRLF).toString();
  } //fim do toString()
}
