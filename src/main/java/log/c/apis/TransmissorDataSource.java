/*
 * Implements the database hooks of Transmissor with a JNDI DataSource and stored procedures. The
 * constructor reads CAMINHO, copies the identity values, looks up the DataSource and calls
 * sp_IdentificaAplicacao; every later procedure call sends the codAplicacao and codCategoria it
 * returns. Each hook borrows a connection, runs one procedure, and closes statement and connection
 * in finally. SQLException details are packed into a DatabaseLogException.
 */
package log.c.apis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class TransmissorDataSource extends Transmissor
{
    /**
     * Set once by iniciaConexaoDB; every other hook gets its connections from it.
     */
    private DataSource ds = null;

    /**
     * The identity fields are set before identificaAplicacao sends them, and iniciaConexaoDB runs
     * first because identificaAplicacao needs ds. A missing CAMINHO fails with ConfigLogException
     * before any database access, and database failures come out as TransmissorLogException.
     */
    public TransmissorDataSource(Properties propCategoria,
                                 String nomeAplic,
                                 int instancia,
                                 String categoria,
                                 int codificacao,
                                 SyncTransmissao syncTransm,
                                 String IP,
                                 String controlId)
    throws ConfigLogException,
           TransmissorLogException
    {
        caminhoLog = propCategoria.getProperty("CAMINHO");
        if (caminhoLog == null)
            throw new ConfigLogException("Parametro CAMINHO do arquivo de configuracao nao encontrado");

        nomeAplicacao = nomeAplic;
        nomeCategoria = categoria;
        codInstancia = instancia;
        codCodificacao = codificacao;
        endIP = IP;
        this.syncTransm = syncTransm;
        this.controlId = controlId;

        // Verifica se o DB pode ser acessado
        try
        {
            iniciaConexaoDB();
            identificaAplicacao();
        }
        catch (DatabaseLogException dblex)
        {
            throw new TransmissorLogException(new StringBuffer("Nao foi possivel iniciar o Transmissor de logs:").append(dblex.getMessage()).toString());
        }
    }

    protected void finalizaTXLog() throws DatabaseLogException
    {
        PreparedStatement pstmt = null;
        Connection conn = null;

        try
        {
            conn = ds.getConnection();

            pstmt = conn.prepareStatement("exec sp_FinalizaLog ?,?");

            pstmt.setInt(1, codAplicacao);
            pstmt.setInt(2, codCategoria);

            pstmt.executeUpdate();
        }
        catch(SQLException ex)
        {
            // The message packs error code, SQL state and driver text as "[SQL Erro Code]=...[SQL
            // State]=...[Message]=...". The other hooks build it the same way.
            String ErroSQL = new StringBuffer("[SQL Erro Code]=").append(ex.getErrorCode()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[SQL State]=").append(ex.getSQLState()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[Message]=").append(ex.getMessage()).toString();
            throw new DatabaseLogException(new StringBuffer("Erro na finalização da gravação das mensagens de log: ").append(ErroSQL).toString());
        }
        catch(Exception ex)
        {
            // Any other failure, such as ds still being null, is wrapped too, so callers see only
            // DatabaseLogException.
            throw new DatabaseLogException(new StringBuffer("Erro na finalização da gravação das mensagens de log:").append(ex.getMessage()).toString());
        }
        finally
        {
            try
            {
                // Close failures are ignored so they cannot replace an exception already thrown.
                if(pstmt != null) pstmt.close();
                if(conn != null) conn.close();
            }
            catch (SQLException ex)
            {

            }
        }
    }

    /**
     * Slices a record line at fixed positions, the widths MensagemLogLocal produces: 0-17
     * date-time, 17 a one-digit type, 18-28 return code (trimmed), 28-128 bean name, 128-133 text
     * length, then that many characters of text. For length "00042" the text is characters 133 to
     * 175.
     */
    protected void gravaMensagemLog(String msg, long auxControle, String nomeArquivo) throws DatabaseLogException
    {
        String dataHoraMsg = "";
        int tipoMsg = 0;
        String codRetorno = "";
        int tamanhoMsg = 0;
        String mensagem = "";
        String nomeBeans = "";

        PreparedStatement pstmt = null;
        Connection conn = null;

        // Parsing runs outside the try, so a short line throws StringIndexOutOfBoundsException,
        // and a non-digit type or length throws NumberFormatException, before any connection is
        // taken.
        dataHoraMsg = msg.substring(0,17);
        tipoMsg = Integer.parseInt(msg.substring(17,18));
        codRetorno = msg.substring(18,28).trim();
        nomeBeans = msg.substring(28,128);
        tamanhoMsg = Integer.parseInt(msg.substring(128,133));
        mensagem = msg.substring(133,133+tamanhoMsg);

        try
        {
            conn = ds.getConnection();
            pstmt = conn.prepareStatement("exec sp_GravaLog ?,?,?,?,?,?,?,?,?");

            pstmt.setInt(1,codAplicacao);
            // The position is narrowed to int for the procedure, which keeps only its low 32 bits.
            pstmt.setInt(2,(int) auxControle);
            pstmt.setInt(3,codCategoria);
            pstmt.setString(4,nomeArquivo);
            pstmt.setString(5,dataHoraMsg);
            pstmt.setInt(6,tipoMsg);
            pstmt.setString(7,codRetorno);
            pstmt.setString(8,nomeBeans);
            pstmt.setString(9,mensagem);

            pstmt.executeUpdate();
        }
        catch(SQLException ex)
        {
            String ErroSQL = new StringBuffer("[SQL Erro Code]=").append(ex.getErrorCode()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[SQL State]=").append(ex.getSQLState()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[Message]=").append(ex.getMessage()).toString();
            throw new DatabaseLogException(new StringBuffer("Erro ao gravar a mensagem de log no banco de dados:").append(ErroSQL).toString());
        }
        catch(Exception ex)
        {
            throw new DatabaseLogException(new StringBuffer("Erro ao gravar a mensagem de log no banco de dados:").append(ex.getMessage()).toString());
        }
        finally
        {
            try
            {
                if(pstmt != null) pstmt.close();
                if(conn != null) conn.close();
            }
            catch (SQLException ex)
            {

            }
        }
    }

    /**
     * Sends the application name, category, instance, IP and encoding. It takes codAplicacao and
     * codCategoria from columns 1 and 2 of the first row.
     */
    protected void identificaAplicacao() throws DatabaseLogException
    {
        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try
        {
            conn = ds.getConnection();

            pstmt = conn.prepareStatement("exec sp_IdentificaAplicacao ?,?,?,?,?");
            pstmt.setString(1,nomeAplicacao);
            pstmt.setString(2,nomeCategoria);
            pstmt.setInt(3,codInstancia);
            pstmt.setString(4,endIP);
            pstmt.setInt(5,codCodificacao);

            rs = pstmt.executeQuery();
            rs.next();
            codAplicacao = rs.getInt(1);
            codCategoria = rs.getInt(2);
        }
        catch(SQLException ex)
        {
            String ErroSQL = new StringBuffer("[SQL Erro Code]=").append(ex.getErrorCode()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[SQL State]=").append(ex.getSQLState()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[Message]=").append(ex.getMessage()).toString();
            throw new DatabaseLogException(new StringBuffer("Erro ao executar a stored procedure sp_IdentificaAplicacao:").append(ErroSQL).toString());
        }
        catch(Exception ex)
        {
            throw new DatabaseLogException(new StringBuffer("Erro ao executar a stored procedure sp_IdentificaAplicacao:").append(ex.getMessage()).toString());
        }
        finally
        {
            try
            {
                if (pstmt != null) pstmt.close();
                if (conn != null) conn.close();
                if (rs != null) rs.close();
            }
            catch (SQLException ex)
            {

            }
        }
    }

    /**
     * Looks up "log/Database" under "java:comp/env", so it needs a JNDI naming environment such as
     * an application server provides. A lookup failure is printed and wrapped.
     */
    protected void iniciaConexaoDB() throws ConfigLogException,
                                            DatabaseLogException
    {
        Context initCtx;
        Context envCtx;

        try
        {
            initCtx = new InitialContext();
            envCtx = (Context) initCtx.lookup("java:comp/env");

            ds = (DataSource) envCtx.lookup("log/Database");
        }
        catch(NamingException ex)
        {
            System.out.println(new StringBuffer("Não conseguiu encontrar datasource:").append(ex.getMessage()).toString());
            throw new DatabaseLogException(new StringBuffer("Erro ao obter datasource:").append(ex.getMessage()).toString());
        }
        catch(Exception ex)
        {
            throw new DatabaseLogException(new StringBuffer("Erro ao obter datasource.:").append(ex.getMessage()).toString());
        }
    }

    /**
     * Column 1 gives the pending file name, with SQL NULL turned into "". Column 2 gives the
     * position; getInt returns 0 for SQL NULL, which transmiteLog reads as nothing pending. The
     * name is left in nomeArquivoLog as a side effect.
     */
    protected long verificaStatusMensagem() throws DatabaseLogException
    {
        long controle = 0;

        PreparedStatement pstmt = null;
        Connection conn = null;
        ResultSet rs = null;

        try
        {
            conn = ds.getConnection();
            pstmt = conn.prepareStatement("exec sp_IniciaTX ?,?");

            pstmt.setInt(1,codAplicacao);
            pstmt.setInt(2,codCategoria);

            rs = pstmt.executeQuery();

            rs.next();
            nomeArquivoLog = rs.getString(1);
            if (rs.wasNull()) nomeArquivoLog = "";

            controle = rs.getInt(2);
        }
        catch(SQLException ex)
        {
            String ErroSQL = new StringBuffer("[SQL Erro Code]=").append(ex.getErrorCode()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[SQL State]=").append(ex.getSQLState()).toString();
            ErroSQL = new StringBuffer(ErroSQL).append("[Message]=").append(ex.getMessage()).toString();
            throw new DatabaseLogException(new StringBuffer("Erro ao executar a stored procedure sp_IniciaTX:").append(ErroSQL).toString());
        }
        catch(Exception ex)
        {
            throw new DatabaseLogException(new StringBuffer("Erro ao executar a stored procedure sp_IniciaTX:").append(ex.getMessage()).toString());
        }
        finally
        {
            try
            {
                if (pstmt != null) pstmt.close();
                if (conn != null) conn.close();
                if (rs != null) rs.close();
            }
            catch (SQLException ex)
            {

            }
        }
        return controle;
    }
}
