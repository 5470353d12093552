package log.c.apis;

/**
 * Codificação base-64 padrão (3 bytes viram 4 caracteres) das mensagens de log em bytes.
 */
public class Base64 {

  public static byte[] encode(byte[] dados) {
    return java.util.Base64.getEncoder().encode(dados);
  }
}
