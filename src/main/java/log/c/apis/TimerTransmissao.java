/*
 * Thread that calls gravadorLog.renomeiaArquivo after each intervaloTransmissao milliseconds until
 * finaliza is called. finaliza clears the flag and notifies on the same monitor the thread waits
 * on, so the thread wakes at once and the check after the wait skips a last rename.
 */
package log.c.apis;

public class TimerTransmissao extends Thread {

    private long           intervaloTransmissao;
    private Gravador       gravadorLog;
    private boolean        stayAlive = true;

    public TimerTransmissao (long intervaloTransmissao, Gravador gravadorLog) {

        this.intervaloTransmissao = intervaloTransmissao;

        this.gravadorLog = gravadorLog;
    }

    public void run()
    {
        while (stayAlive)
        {
            try
            {
                synchronized(this)
                {
                    // An interval of 0 makes wait block until notified rather than time out.
                    this.wait(intervaloTransmissao);
                }
                if (stayAlive) gravadorLog.renomeiaArquivo();
            }
            catch (InterruptedException iex)
            {
                // Nao requer tratamento de eventual interrupcao
            }
        }
    }

    public synchronized void finaliza()
    {
        stayAlive = false;
        notify();
    }
}
