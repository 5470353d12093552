package log.c.apis;

/**
 * Representa um contêiner para uma mensagem de log. Cada classe especializada representa
 * um tipo de mensagem de log (com texto simples ou não, com informação do beans ou não etc.)
 *
 */
public interface Mensagem {
  /**
   * Converte a mensagem para uma versão em texto (pode ser também uma versão não
   * texto, se a mensagem for desse tipo).
   *
   * @return a mensagem de log em um objeto String.
   */
  public String toString();

}
