package log.c.apis;

import java.util.ArrayList;

/**
 * Classe que controla a fila de log em formato de fila.
 * Esta classe preserva:
 * - a ordem de inserção das mensagens
 * - a isolação das operações por meio do synchronized, dando segurança de acesso concorrente
 *
 */

public class FilaMensagem {
  // Fila de mensagens a serem gravadas
  private ArrayList queue = new ArrayList();

  /**
   * Método que permite inserir um objeto na fila de mensagem
   * @param item Item a ser inserido na fila
   */
  public synchronized void insere(Mensagem item) {
    // Appends at the end, so remove returns items in insertion order.
    queue.add(item);
  }


  /**
   * Método que remove o primeiro item da fila de mensagem (ordem FIFO)
   * @return Mensagem removida, ou null caso a fila esteja vazia
   */
  public synchronized Mensagem remove() {
    // Declara o objeto a ser retornado
    Mensagem item;
    // Caso exista algo na fila, então este item será removido
    if ( queue.size() > 0 ) {
      // remove(0) shifts every remaining item. Callers loop until null, because an empty queue
      // returns null.
      item = (Mensagem)queue.remove(0);
    }
    else {
      // Caso contrario, não há objetos na fila e portanto o objeto passa
      // a ter valor null
      item = null;
    }
    // Retorna o objeto removido
    return item;
  }

  /** Número de itens na fila
   */
  public synchronized int size() {
    // The count can change as soon as the lock is released.
    return queue.size();
  }

}
