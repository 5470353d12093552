package log.c.apis;

import java.util.Arrays;

/**
 * Representa uma mensagem de log do tipo nativo para informação de log de Beans. Utiliza internamente
 * objetos do tipo String (texto simples) para armazenar os dados da mensagem de log e um método <code>toString</code> para
 * acessá-la.
 */
public class MensagemLog implements Mensagem {
  /**
   * Fields in output order: date and time, type, codret, name, length, text, then CRLF.
   */
  private String dataHora;
  private String tipoMensagem;
  private String codigoRetorno;
  private String ll; //tamanho da mensagem
  private String mensagem;
  private byte[] nomeBeans= new byte[100];

  private static final String CRLF= "\r\n";

  /**
   * Cria uma mensagem nativa de log para informação de log de Beans.
   * @param dataHora Data e hora da mensagem de log beans.
   * @param tipoMensagem Tipo da mensagem de log beans.
   * @param codigoRetorno Código de retorno da mensagem de log beans.
   * @param nomeBeans Nome do Beans que está sendo logado.
   * @param mensagem Mensagem do log.
   */
  public MensagemLog(String dataHora, int tipoMensagem, int codigoRetorno, String nomeBeans, String mensagem) {
    this.dataHora= dataHora;
    this.tipoMensagem= Integer.toString(tipoMensagem);

    //ajusta o tamanho do código de retorno (completa com zeros a esquerda)
    String codigoRetornoStr= Integer.toString(Math.abs(codigoRetorno));

    // Codret always fills ten characters: 42 gives "0000000042" and -42 gives "-000000042". A
    // negative value may have at most 9 digits, or numZeros goes negative and the array allocation
    // throws.
    if (codigoRetorno >= 0) { //número positivo ou zero
      //fabrica uma string com zeros
      int numZeros= 10 - codigoRetornoStr.length();
      char[] zerosChar= new char[numZeros];
      Arrays.fill(zerosChar, '0');
      this.codigoRetorno= new StringBuffer(new String(zerosChar)).append(codigoRetornoStr).toString();
    } else { //número negativo
      //fabrica uma string com zeros
      int numZeros= 9 - codigoRetornoStr.length();
      char[] zerosChar= new char[numZeros];
      Arrays.fill(zerosChar, '0');
      this.codigoRetorno= new StringBuffer("-").append(new String(zerosChar)).append(codigoRetornoStr).toString();
    }

    //ajusta o tamanho da mensagem em 5 digitos
    String lenMensagemStr= new StringBuffer("0000").append(Integer.toString(mensagem.length())).toString();
    int begin= lenMensagemStr.length() - 5;
    ll= lenMensagemStr.substring(begin);

    //atribui o nome do beans, completando com espacos ate 100 caracteres
    this.nomeBeans= String.format("%-100.100s", nomeBeans).getBytes();

    //coloca a mensagem
    this.mensagem= mensagem;
  }

  /**
   * Cria uma mensagem nativa de log para informação de log de Beans.
   * @param dataHora Data e hora da mensagem de log beans.
   * @param tipoMensagem Tipo da mensagem de log beans.
   * @param codigoRetorno Código de retorno da mensagem de log beans.
   * @param nomeBeans Nome do Beans que está sendo logado.
   * @param mensagem Mensagem do log.
   */
  public MensagemLog(String dataHora, int tipoMensagem, int codigoRetorno, String nomeBeans, byte[] mensagem) {
    // Bytes are decoded with the platform default charset.
    this(dataHora, tipoMensagem, codigoRetorno, nomeBeans, new String(mensagem));
  }

  /**
   * Converte a mensagem para uma versão em texto (pode ser também uma versão não
   * texto, se a mensagem for desse tipo).
   *
   * @return a mensagem de log em um objeto String.
   */
  public String toString() {
    // The name bytes are decoded with the default charset to rebuild the fixed 100-position field.
    return new StringBuffer(String.valueOf(dataHora)).append(tipoMensagem).append(codigoRetorno).append(new String(nomeBeans)).append(ll).append(mensagem).append(CRLF).toString();
  } //fim do toString
}
