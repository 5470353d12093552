/*
 * Counting semaphore shared by producers and a Transmissor. notifyTransmite adds a permit and
 * wakes one waiter, while waitTransmite takes a permit and blocks while none is left, so a signal
 * sent before the wait is not lost. Interrupts are ignored and the wait resumes.
 */
package log.c.apis;

public class SyncTransmissao {

    private int cont = 0;

    public synchronized void waitTransmite() {

        if (cont > 0) {
            cont--;
        } else {
            while (cont == 0) {
                try {
                    this.wait();
                } catch (InterruptedException iex) {
                    // Nao requer interrupcao processada
                }
            }
            cont--;
        }
    }

    public synchronized void notifyTransmite() {

        cont++;
        this.notify();
    }
}
