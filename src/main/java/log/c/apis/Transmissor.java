/*
 * Thread base that copies log records from files in caminhoLog into a database through five
 * abstract hooks. Each pass of run asks verificaStatusMensagem for a saved position and file name
 * and finishes that file from the position. It then sends each "etx" file matching the category
 * and controlId one line at a time through gravaMensagemLog, closes it with finalizaTXLog, and
 * renames and deletes it. Between passes the thread blocks on the shared SyncTransmissao until
 * signalled. A failed pass is written to a dated ".err" file and retried after five seconds.
 */
package log.c.apis;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public abstract class Transmissor extends Thread {

    /**
     * Directory that holds the log files and the ".err" files; TransmissorDataSource takes it from
     * the CAMINHO property.
     */
    protected String       caminhoLog           = null;

    protected String       nomeAplicacao        = "";
    protected String       nomeCategoria        = "";
    protected int          codInstancia         = 0;
    protected int          codCodificacao       = 0;
    protected String       endIP                = "";
    protected int          codAplicacao         = 0;
    protected int          codCategoria         = 0;
    /**
     * Position returned by verificaStatusMensagem at the start of each pass; 0 means no file was
     * left part-sent.
     */
    protected long         codControle          = 0;
    /**
     * Shared between the steps of a pass. verificaStatusMensagem sets it to the pending file,
     * transmiteLog hands it to processaLogPendente, and processaLog overwrites it with each file
     * it opens.
     */
    protected String       nomeArquivoLog       = "";
    /**
     * Shared with the producers: run blocks on it between passes, and finaliza adds a permit to
     * wake it.
     */
    protected SyncTransmissao syncTransm        = null;
    /**
     * Part of both the ".err" file name and the filter that picks which "etx" files this instance
     * sends.
     */
    protected String       controlId            = "";

    /**
     * Volatile because finaliza writes it from another thread while run reads it.
     */
    protected volatile boolean stayAlive        = true;

    public void run()
    {
        while (stayAlive)
        {
            try
            {
                transmiteLog();
                // Skipping the wait once stayAlive is false lets the thread exit. If finaliza runs
                // after this check, the permit it adds makes the wait return at once, and the loop
                // then ends.
                if (stayAlive) syncTransm.waitTransmite();
            }
            catch(Exception ex)
            {
                // Any failure, including an unreachable database, is logged and the whole pass is
                // retried after five seconds. The next pass starts over with
                // verificaStatusMensagem.
                logErroTransmissao(ex);
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException iex)
                {
                    iex.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one timestamped line for ex to the day's error file, creating the file when needed.
     * A single Calendar snapshot feeds both the file name and the line prefix, so they agree. Its
     * own I/O failures are only printed and are not thrown back into run's catch.
     */
    protected void logErroTransmissao(Exception ex)
    {
        File newFile = null;
        RandomAccessFile raf = null;
        String nomeArquivo = nomeCategoria.trim();
        String absolutePath = "";
        String mensagem = "";
        int mes;
        int dia;
        int hora;
        int minuto;
        int segundo;
        Calendar calendario = Calendar.getInstance();

        ex.printStackTrace();

        // Monta o nome do arquivo de log de erros, composto por nomeCategoria + AAAAMMDD + "-" + controlId + ".err"
        nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(calendario.get(Calendar.YEAR))).toString();

        // Calendar months are 0-based, hence the +1. Values below 10 get a leading zero, so month
        // 3 gives "03" and month 11 gives "11".
        mes = calendario.get(Calendar.MONTH) + 1;
        if (mes < 10)
            nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(mes)).toString();
        else
            nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(mes)).toString();

        dia = calendario.get(Calendar.DAY_OF_MONTH);
        if (dia < 10)
            nomeArquivo = new StringBuffer(nomeArquivo).append("0").append(Integer.toString(dia)).toString();
        else
            nomeArquivo = new StringBuffer(nomeArquivo).append(Integer.toString(dia)).toString();

        nomeArquivo = new StringBuffer(nomeArquivo).append("-").append(controlId).toString();

        nomeArquivo = new StringBuffer(nomeArquivo).append(".err").toString();

        // Procura pelo arquivo
        //
        File file = new File(caminhoLog);
        // An existing file is matched by exact name. A null listing, as for a missing directory,
        // counts as not found.
        FiltroExtensao fe = new FiltroExtensao("err", nomeCategoria);
        File[] files = file.listFiles(fe);
        boolean ehArquivoAntigo = false;
        for(int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].getName().equals(nomeArquivo))
            {
                newFile = files[i];
                ehArquivoAntigo = true;
            }
        }
        file = null;
        fe = null;
        files = null;

        //Cria um novo arquivo, se o nome nao foi encontrado na lista de arquivos
        //
        if (!ehArquivoAntigo)
        {
            absolutePath = new StringBuffer(caminhoLog).
                        append(File.separator).
                        append(nomeArquivo).
                        toString();

            newFile = new File(absolutePath);

            try
            {
                // Failures here are only printed. Opening in "rw" mode below also creates the file
                // if it is still absent.
                newFile.createNewFile();
            }
            catch (SecurityException sex)
            {
                sex.printStackTrace();
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }

        // Cria o random access file
        //
        try
        {
            raf = new RandomAccessFile(newFile, "rw");
        }
        catch (FileNotFoundException fnfex)
        {
            fnfex.printStackTrace();
        }
        catch (SecurityException sex)
        {
            sex.printStackTrace();
        }
        // Without the error file the failure is kept only in the stack trace printed above.
        if (raf == null) return;

        // Monta a mensagem de erro prefixando-a com a data + hora
        mensagem = new StringBuffer(mensagem).append(Integer.toString(calendario.get(Calendar.YEAR))).toString();

        mes = calendario.get(Calendar.MONTH) + 1;
        if (mes < 10)
            mensagem = new StringBuffer(mensagem).append("0").append(Integer.toString(mes)).toString();
        else
            mensagem = new StringBuffer(mensagem).append(Integer.toString(mes)).toString();

        dia = calendario.get(Calendar.DAY_OF_MONTH);
        if (dia < 10)
            mensagem = new StringBuffer(mensagem).append("0").append(Integer.toString(dia)).toString();
        else
            mensagem = new StringBuffer(mensagem).append(Integer.toString(dia)).toString();

        hora = calendario.get(Calendar.HOUR_OF_DAY);
        if (hora < 10)
            mensagem = new StringBuffer(mensagem).append("0").append(Integer.toString(hora)).toString();
        else
            mensagem = new StringBuffer(mensagem).append(Integer.toString(hora)).toString();

        minuto = calendario.get(Calendar.MINUTE);
        if (minuto < 10)
            mensagem = new StringBuffer(mensagem).append("0").append(Integer.toString(minuto)).toString();
        else
            mensagem = new StringBuffer(mensagem).append(Integer.toString(minuto)).toString();

        segundo = calendario.get(Calendar.SECOND);
        if (segundo < 10)
            mensagem = new StringBuffer(mensagem).append("0").append(Integer.toString(segundo)).toString();
        else
            mensagem = new StringBuffer(mensagem).append(Integer.toString(segundo)).toString();

        // The line is yyyyMMddHHmmss, then " - ", the exception's toString and CRLF. HOUR_OF_DAY
        // runs 0-23, so hour 9 gives "09".
        mensagem = new StringBuffer(mensagem).append(" - ").append(ex.toString()).append("\r\n").toString();

        try
        {
            // Seeking to the end appends, so earlier lines of the day are kept. writeBytes writes
            // only the low byte of each char, so characters above 255 come out altered.
            raf.seek(raf.length());
            raf.writeBytes(mensagem);
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the file handle even when the write fails.
            try
            {
                raf.close();
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        newFile = null;
    }

    /**
     * Pending work goes first, so a file interrupted by a failure is finished from its saved
     * position before new files are read. Every exception propagates to run, which logs it and
     * retries.
     */
    protected void transmiteLog() throws DatabaseLogException,
                                         TransmissorLogException,
                                         OpenFileLogException,
                                         ReadFileLogException,
                                         RenameFileLogException,
                                         DeleteFileLogException
                                         {

        // Verifica se existe alguma mensagem aguardando resposta do serviço de log. Se houver, retorna o codigo de controle, caso contrário retorna 0
        codControle = verificaStatusMensagem();
        if (codControle != 0)
        {
            // Processa o arquivo equivalente ao codigo de controle retornado (prefixo do nome do arquivo). Utiliza
            //  o nomeArquivo obtido no metodo verificaStatusMensagem()
            processaLogPendente(codControle,nomeArquivoLog);
        }

        // Processa arquivos etx aguardando serem enviados
        processaLog();
    }

    /**
     * Sends every "etx" file of this category and controlId. Only files[0] is taken, and the
     * directory is listed again after that file is renamed and deleted. The loop ends when no
     * matching file is left, and a file that still matched after processing would be read again.
     */
    protected void processaLog() throws TransmissorLogException,
                                        OpenFileLogException,
                                        ReadFileLogException,
                                        RenameFileLogException,
                                        DeleteFileLogException,
                                        DatabaseLogException
                                        {
        File file;
        FiltroExtensao fe;
        File[] files;

        // Procura pelos arquivos etx
        try
        {
            // new File throws NullPointerException when caminhoLog is null, and this is turned
            // into a TransmissorLogException.
            file = new File(caminhoLog);
            fe = new FiltroExtensao("etx",nomeCategoria.trim(),controlId);
            files = file.listFiles(fe);
        }
        catch(NullPointerException npex)
        {
            throw new TransmissorLogException("Não foi especificado um diretório");
        }
        catch (SecurityException sex)
        {
            throw new TransmissorLogException(new StringBuffer("O Security Manager não permite a leitura do diretório").append(caminhoLog).toString());
        }

        while (files.length != 0)
        {

            ArquivoLog arq = new ArquivoLog(files[0]);
            // controle starts at 0 and, after each line, points at the start of the next one.
            // Lines of 140 and 150 characters are stored with 142 and then 294.
            long controle = 0;
            nomeArquivoLog = files[0].getName().trim();

            try
            {
                while(arq.temMensagens(controle))
                {
                    String mensagem = arq.leMensagemLog();
                    // controle counts characters and the size counts bytes, so with accented text the
                    // lines end first.
                    if (mensagem == null) break;
                    controle = controle + (long)(mensagem.length()+2); // +2 compensa CRLF usado na leitura do arquivo LOG
                                                                        // esta adicao visa guardar na base de dados a
                                                                        // posicao exata do inicio da proxima mensagem
                                                                        // a ser lida e usada na retomada do transmissor
                                                                        // no caso de falha de transmissao.
                    gravaMensagemLog(mensagem, controle, nomeArquivoLog);
                }

                // Only after every line is stored is the transfer closed with finalizaTXLog; the
                // file is then renamed, and the renamed file is deleted.
                finalizaTXLog();
                String absPath = arq.renomeiaArquivoLogTX();
                arq.apagaArquivoLog(absPath);
            }
            catch (DatabaseLogException dblex)
            {
                // On a database failure the file is closed before the rethrow. run then retries,
                // and the next pass can resume this file through verificaStatusMensagem from the
                // last position stored.
                arq.fechaArquivoLog();
                arq = null;
                throw dblex;
            }

            files = file.listFiles(fe);
        }
    }

    /**
     * Resumes one file named by the database from position auxControle, then closes it out the
     * same way processaLog does.
     */
    protected void processaLogPendente(long auxControle, String nomeArquivo) throws TransmissorLogException,
                                                                     					OpenFileLogException,
                                                                    					ReadFileLogException,
                                                                     					RenameFileLogException,
                                                                     					DeleteFileLogException,
                                                                     					DatabaseLogException
                                                                    					{
        File file;
        String path = "";

        // Joins directory and name with exactly one separator. Where the separator is '/', both
        // "/logs" and "/logs/" with "a.etx" give "/logs/a.etx". An empty caminhoLog makes
        // charAt(-1) throw.
        if (caminhoLog.charAt(caminhoLog.length()-1) != File.separatorChar)
        {
            path = new StringBuffer(caminhoLog).append(File.separator).append(nomeArquivo).toString();
        }
        else
        {
             path = new StringBuffer(caminhoLog).append(nomeArquivo).toString();
        }

        // Instancia o File que representa o arquivo de log
        try
        {
            file = new File(path.trim());
        }
        catch(NullPointerException npex)
        {
            throw new TransmissorLogException("Não foi especificado um diretório ou nome de arquivo");
        }

        // Abre o arquivo de log pendente indicado pela SP
        ArquivoLog arq;
        try
        {
            arq = new ArquivoLog(file);
        }
        catch (OpenFileLogException e)
        {
            // A pending file that cannot be opened is still closed out with finalizaTXLog, as a
            // fully sent one is, before the error is rethrown.
            finalizaTXLog();
            throw new OpenFileLogException(e.getMessage());
        }

        // Reading starts at the saved position and controle carries on from it, so stored
        // positions stay counted from the start of the file. Resuming at 294, a 150-character line
        // is stored with 446.
        long controle = auxControle;
        arq.setPosicao(auxControle);

        try
        {
            while(arq.temMensagens(controle))
            {
                String mensagem = arq.leMensagemLog();
                // controle counts characters and the size counts bytes, so with accented text the
                // lines end first.
                if (mensagem == null) break;
                controle = controle + (long)(mensagem.length()+2); // +2 compensa CRLF usado na leitura do arquivo LOG
                                                                    // esta adicao visa guardar na base de dados a
                                                                    // posicao exata do inicio da proxima mensagem
                                                                    // a ser lida e usada na retomada do transmissor
                                                                    // no caso de falha de transmissao.
                gravaMensagemLog(mensagem, controle, nomeArquivo);
            }

            finalizaTXLog();
            String absPath = arq.renomeiaArquivoLogTX();
            arq.apagaArquivoLog(absPath);
        }
        catch (DatabaseLogException dblex)
        {
            // Same handling as in processaLog: the file is closed, then run retries the pass.
            arq.fechaArquivoLog();
            arq = null;
            throw dblex;
        }
    }

    /**
     * Clears the flag before signalling, so the woken thread sees it false and leaves. A pass
     * already running completes first, and a thread in the five-second sleep exits when that sleep
     * ends.
     */
    protected void finaliza()
    {
        stayAlive = false;
        syncTransm.notifyTransmite();
    }

    /******************************************************
     Metodos abstratos que definem a interface de acesso ao DB
     independente de implementacao.
    *******************************************************/
    protected abstract void iniciaConexaoDB() throws ConfigLogException,
                                                     DatabaseLogException;

    /**
     * Expected to fill codAplicacao and codCategoria, which the other hooks pass to the database.
     */
    protected abstract void identificaAplicacao() throws DatabaseLogException;

    /**
     * Called after the last line of a file is stored, and also when a pending file cannot be
     * opened.
     */
    protected abstract void finalizaTXLog() throws DatabaseLogException;

    /**
     * auxControle is the position just after msg, so a resumed pass starts at the next line.
     */
    protected abstract void gravaMensagemLog(String msg, long auxControle, String nomeArquivo) throws DatabaseLogException;

    /**
     * Returns the saved position of a part-sent file, or 0 when there is none, and leaves that
     * file's name in nomeArquivoLog for transmiteLog.
     */
    protected abstract long verificaStatusMensagem() throws DatabaseLogException;
}
