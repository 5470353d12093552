package log.c.apis;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Classe que filtra arquivos segundo sua extensão.
 * A importância dessa classe é que ela permite a filtração de arquivos com base em um texto de extensão
 * e pode ser usada para filtrar arquivos de log que estejam na categoria e controlId estabelecido no
 * filtro
 *
 */

public class FiltroExtensao implements FilenameFilter {
  // Extensão dos arquivos a serem filtrados
  private String argUpperCase = "";
  private String argLowerCase = "";
  // Categoria dos arquivos a serem filtrados
  private String categoria = "";
  // Controlador do arquivo
  private String controlId = "";

  /** Construtor: Cria um filtro com base no controle das filas de log
   * @param arg Extensão do arquivo a ser localizado
   * @param categoria Categoria do Log
   * @param controlId Controle dos arquivos
   */
  public FiltroExtensao(String arg, String categoria, String controlId) {
    // Only the all-upper or all-lower form matches, so "Log" is rejected when arg is "log".
    argUpperCase = arg.toUpperCase();
    argLowerCase = arg.toLowerCase();
    // Eliminando possíveis espaços
    this.categoria = categoria.trim();
    // controlId must not be null, because accept calls length() on it.
    this.controlId = controlId;
  }


  /** Construtor: Cria um filtro com base no controle das filas de log
   * @param arg Extensão do arquivo a ser localizado
   * @param categoria Categoria do Log
   */
  public FiltroExtensao(String arg, String categoria) {
    // controlId stays "", so accept skips the controlId suffix test.
    argUpperCase = arg.toUpperCase();
    argLowerCase = arg.toLowerCase();
    // Eliminando possíveis espaços
    this.categoria = categoria.trim();
  }


  /** Método habilitado para o uso do filtro. Implementação do FilenameFilter
   * @param dir Path do arquivo
   * @param name Nome do arquivo
   * @return Se determinado arquivo atende a esta condição
   */
  public boolean accept(File dir, String name) {
    // Obtem o '.'
    int index = name.indexOf(".");
    if ( index == -1 ) {
      return false;
    }
    // The extension is everything after the first '.', so "a.b.log" gives "b.log" and does not
    // match.
    String ext = name.substring(index+1);
    // Caso a extensão seja igual a especificada então retorna verdadeiro, caso contrário retorna falso
    if ( ext.equals(argUpperCase) || ( ext.equals(argLowerCase) ) ) {
      // É necessário que o arquivo comece com a categoria
      if ( name.startsWith(this.categoria) ) {
        // Se o controlId for fornecido
        if ( controlId.length() > 0 ) {
          // Checa se o nome termina com o controlId e a extensão do filtro
          if ( name.endsWith(new StringBuffer("-").append(this.controlId).append(".").append(argLowerCase).toString()) ) {
            return true;
          }
          else if ( name.endsWith(new StringBuffer("-").append(this.controlId).append(".").append(argUpperCase).toString()) ) {
            return true;
          }
          else {
            return false;
          }
        }
        else {
          // The category is a prefix test, so category "AP" also accepts "APP" files.
          return true;
        }
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }
}
