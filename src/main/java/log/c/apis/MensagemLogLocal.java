/*
 * Builds one log record and fixes each field to a set width: return code to 10 characters, message
 * length to 5 digits and bean name to 100 characters, the same widths
 * TransmissorDataSource.gravaMensagemLog slices a record line by. toString renders only the date,
 * time, return code and text, as labelled lines separated by CRLF.
 */
package log.c.apis;

import java.util.Arrays;

public class MensagemLogLocal implements Mensagem {

    private String dataHora;
    private String tipoMensagem;
    private String codigoRetorno;
    private String tamanho;
    private String mensagem;
    private byte[] nomeBeans = new byte[100];

    private static final String CRLF = "\r\n";

    public MensagemLogLocal(String dataHora, int tipoMensagem, int codigoRetorno, String nomeBeans, String mensagem) {
        this.dataHora = dataHora;
        this.tipoMensagem = Integer.toString(tipoMensagem);

        // The return code always takes 10 characters. Positive 42 gives "0000000042" and zero
        // "0000000000", while negative -42 gives "-000000042". A value with more digits than the
        // width gives a negative array size and throws.
        String codigoRetornoStr = Integer.toString(Math.abs(codigoRetorno));
        if (codigoRetorno >= 0) {
            int numZeros = 10 - codigoRetornoStr.length();
            char[] zerosChar = new char[numZeros];
            Arrays.fill(zerosChar, '0');
            this.codigoRetorno = new StringBuffer(new String(zerosChar)).append(codigoRetornoStr).toString();
        } else {
            int numZeros = 9 - codigoRetornoStr.length();
            char[] zerosChar = new char[numZeros];
            Arrays.fill(zerosChar, '0');
            this.codigoRetorno =
                new StringBuffer("-").append(new String(zerosChar)).append(codigoRetornoStr).toString();
        }

        // The length is left-padded with four zeros and then only the last five characters are
        // kept. Length 42 gives "000042", then "00042". Length 123456 gives "0000123456", then
        // "23456".
        String lenMensagemStr = new StringBuffer("0000").append(Integer.toString(mensagem.length())).toString();
        int begin = lenMensagemStr.length() - 5;
        tamanho = lenMensagemStr.substring(begin);

        // Pads the name with spaces up to 100 characters. When the name is null the array stays as
        // 100 zero bytes.
        if (nomeBeans != null) {
            // The .100 precision also cuts longer names to 100 characters. getBytes uses the
            // platform charset, so a non-ASCII name can yield more than 100 bytes.
            this.nomeBeans = String.format("%-100.100s", nomeBeans).getBytes();
        }
        this.mensagem = mensagem;
    }

    public MensagemLogLocal(String dataHora, int tipoMensagem, int codigoRetorno, String nomeBeans, byte[] mensagem) {
        // The bytes are decoded with the platform default charset before delegating.
        this(dataHora, tipoMensagem, codigoRetorno, nomeBeans, new String(mensagem));
    }

    public String toString() {
        // dataHora is read by position: year 0-4, month 4-6, day 6-8, hour 8-10, minute 10-12,
        // second 12-14 and milliseconds 14-17. It needs at least 17 characters, or substring
        // throws.
        String data = new StringBuffer("[Data]=").append(dataHora.substring(0, 4)).toString();
        data = new StringBuffer(data).append("-").append(dataHora.substring(4, 6)).toString();
        data = new StringBuffer(data).append("-").append(dataHora.substring(6, 8)).toString();
        data = new StringBuffer(data).append(CRLF).append("[Hora]=").append(dataHora.substring(8, 10)).toString();
        data = new StringBuffer(data).append(":").append(dataHora.substring(10, 12)).toString();
        data = new StringBuffer(data).append(":").append(dataHora.substring(12, 14)).toString();
        data = new StringBuffer(data).append(".").append(dataHora.substring(14, 17)).toString();
        String codRet = new StringBuffer(CRLF).append("[Retorno]=").append(codigoRetorno).toString();
        String msg = new StringBuffer(CRLF).append("[Descrição]=").append(mensagem).toString();

        return new StringBuffer(data).append(codRet).append(msg).append(CRLF).append(CRLF).toString();
    }
}
