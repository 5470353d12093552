/*
 * Writes log records to a database over a JDBC connection from DriverManager, doing each step
 * through a stored procedure. The constructor stores the connection settings and the application
 * identity, opens the connection and runs identificaAplicacao, which fills codAplicacao and
 * codCategoria. The other three stored-procedure methods pass those two codes to their procedures:
 * verificaStatusMensagem fetches a log file name and a control code, gravaMensagemLog parses one
 * fixed-width record and stores it, and finalizaTXLog runs sp_FinalizaLog. Each of these four
 * methods opens the connection lazily through checkConnection; when a call fails, it closes the
 * connection and sets conn to null so that the next call reconnects.
 */
package log.c.apis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class TransmissorDriverManager extends Transmissor {
	// parametros JDBC
	private String driver = "";
	private String url = "";
	private String usuario = "";
	private String senha = "";
	/**
	 * Stays null until iniciaConexaoDB runs, and is set back to null after any failed call, so
	 * checkConnection uses null to mean that a reconnect is needed.
	 */
	private Connection conn = null; // conexao com o DB
	/**
	 * Hold the statement and result set of the call in progress; each method reuses these instance
	 * fields.
	 */
	private PreparedStatement pstmt = null;
	private ResultSet rs = null;

	public TransmissorDriverManager(Properties propCategoria,String nomeAplic,int instancia,String categoria,int codificacao,SyncTransmissao syncTransm,String IP,String controlId, String driverJDBC, String urlJDBC, String username, String password) throws ConfigLogException, TransmissorLogException {
		// CAMINHO is the only setting read from propCategoria, and it is checked before any field
		// is set or any connection is opened.
		caminhoLog = propCategoria.getProperty("CAMINHO");
		if (caminhoLog == null) {
			throw new ConfigLogException("Parametro CAMINHO do arquivo de configuracao nao encontrado");
		}
		// *GRAVA NOME CATEGORIAS/TIPOS EM MEMORIA
		nomeAplicacao = nomeAplic;
		nomeCategoria = categoria;
		codInstancia = instancia;
		endIP = IP;
		driver = driverJDBC;
		url = urlJDBC;
		usuario = username;
		senha = password;
		codCodificacao = codificacao;
		this.syncTransm=syncTransm;
		this.controlId=controlId;
		// The connection must be open before identificaAplicacao runs, because that call fetches
		// the application and category codes that the later procedure calls use.
		try {
			// abre conexao com o DB
			iniciaConexaoDB();
			identificaAplicacao();
		}catch (DatabaseLogException dblex){
			// Only the message of the database error is kept, so a failed start always reaches the
			// caller as a TransmissorLogException.
			throw new TransmissorLogException("Nao foi possivel iniciar o Transmissor de logs:"+dblex.getMessage());
		}
	}

	protected void finalizaTXLog() throws DatabaseLogException{
		try {
			checkConnection();
			pstmt = conn.prepareStatement("exec sp_FinalizaLog ?,?");
			pstmt.setInt(1,codAplicacao);
			pstmt.setInt(2,codCategoria);
			pstmt.executeUpdate();
			pstmt.close();
		}catch (SQLException ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			String ErroSQL="[SQL Erro Code]="+ex.getErrorCode();
			ErroSQL+="[SQL State]="+ex.getSQLState();
			ErroSQL+="[Message]="+ex.getMessage();
			throw new DatabaseLogException("Erro na finalização da gravação das mensagens de log: "+ErroSQL);			
		}catch (Exception ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			throw new DatabaseLogException("Erro na finalização da gravação das mensagens de log:"+ex.getMessage());
		}
	}

	protected void gravaMensagemLog(String msg,long auxControle,String nomeArquivo) throws DatabaseLogException{

		String dataHoraMsg = "";
		int tipoMsg = 0;
		String codRetorno = "";
		int LL = 0;
		String mensagem = "";
		// TAMANHO FIXO
		String nomeBeans = "";

		// The record has fixed widths: 17 chars of date and time, 1 type digit, 10 chars of return
		// code, 100 chars of bean name and a 5-digit length LL, followed by LL chars of message.
		// For example, with length field "00012" the message is chars 133 to 145.
		dataHoraMsg = msg.substring(0,17);
		// The parsing runs outside the try, so a short record or a non-numeric field raises the
		// runtime exception unwrapped, and the connection is left open.
		tipoMsg = Integer.parseInt(msg.substring(17,18));
		codRetorno = msg.substring(18,28).trim();
		nomeBeans = msg.substring(28,128);
		LL = Integer.parseInt(msg.substring(128,133));
		// msg must be at least 133+LL chars long, and any text after that point is ignored.
		mensagem = msg.substring(133,133+LL);

		try {
			checkConnection();
			
			pstmt = conn.prepareStatement("exec sp_GravaLog ?,?,?,?,?,?,?,?,?");
			pstmt.setInt(1,codAplicacao);		
			// The long control value is narrowed to int, so only its low 32 bits reach the
			// procedure.
			pstmt.setInt(2,(int) auxControle);
			pstmt.setInt(3,codCategoria);
			pstmt.setString(4,nomeArquivo);
			pstmt.setString(5,dataHoraMsg);
			pstmt.setInt(6,tipoMsg);
			pstmt.setString(7,codRetorno);
			pstmt.setString(8,nomeBeans);
			pstmt.setString(9,mensagem);
			pstmt.executeUpdate();
			pstmt.close();
		}catch (SQLException ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			String ErroSQL="[SQL Erro Code]="+ex.getErrorCode();
			ErroSQL+="[SQL State]="+ex.getSQLState();
			ErroSQL+="[Message]="+ex.getMessage();
			throw new DatabaseLogException("Erro ao gravar a mensagem de log no banco de dados: "+ErroSQL);
		}catch (Exception ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			throw new DatabaseLogException("Erro ao gravar a mensagem de log no banco de dados:"+ex.getMessage());
		}
	}

	protected void identificaAplicacao() throws DatabaseLogException{
		try {
			checkConnection();
			pstmt = conn.prepareStatement("exec sp_IdentificaAplicacao ?,?,?,?,?");
			pstmt.setString(1,nomeAplicacao);
			pstmt.setString(2,nomeCategoria);
			pstmt.setInt(3,codInstancia);
			pstmt.setString(4,endIP);
			pstmt.setInt(5,codCodificacao);
			rs = pstmt.executeQuery();
			// Only the first row is read, and its first two columns become the application and
			// category codes that every later procedure call sends.
			rs.next();
			codAplicacao = rs.getInt(1);
			codCategoria = rs.getInt(2);
			rs.close();
			pstmt.close();
		}catch (SQLException ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			String ErroSQL="[SQL Erro Code]="+ex.getErrorCode();
			ErroSQL+="[SQL State]="+ex.getSQLState();
			ErroSQL+="[Message]="+ex.getMessage();
			throw new DatabaseLogException("Erro ao executar a stored procedure sp_IdentificaAplicacao: "+ErroSQL);			
		}catch (Exception ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			throw new DatabaseLogException("Erro ao executar a stored procedure sp_IdentificaAplicacao:"+ex.getMessage());
		}
	}

	protected void iniciaConexaoDB() throws ConfigLogException, DatabaseLogException {
		try {
			// The connection is opened only when none is held, so repeated calls reuse it.
			if (conn == null) {
				// comunicacao via driver
				Class.forName(driver);
				conn = DriverManager.getConnection(url,usuario,senha);
			}
		} catch(SQLException ex) {
			String ErroSQL="[SQL Erro Code]="+ex.getErrorCode();
			ErroSQL+="[SQL State]="+ex.getSQLState();
			ErroSQL+="[Message]="+ex.getMessage();
			throw new DatabaseLogException("Erro ao abrir conexao com o banco de dados: "+ErroSQL);
		}catch(ExceptionInInitializerError ex) {
			throw new DatabaseLogException("Erro ao abrir conexao com o banco de dados. Class initialization erro:"+ex.getMessage());
		}catch(LinkageError ex) {
			throw new DatabaseLogException("Erro ao abrir conexao com o banco de dados. Load class driver:"+ex.getMessage());
		}catch(ClassNotFoundException ex) {
			throw new DatabaseLogException("Erro ao abrir conexao com o banco de dados. Classe(driver DB) não encontrado:"+ex.getMessage());
		}catch(Exception ex) {
			throw new DatabaseLogException("Erro ao abrir conexao com o banco de dados:"+ex.getMessage());
		}
	}

	/**
	 * Runs sp_IniciaTX, stores the returned file name in nomeArquivoLog and returns the control
	 * code.
	 */
	protected long verificaStatusMensagem() throws DatabaseLogException {
		long controle = 0;
		try {
			checkConnection();

			// obtem o nome do arquivo de log e o codigo de controle
			pstmt = conn.prepareStatement("exec sp_IniciaTX ?,?");
			pstmt.setInt(1,codAplicacao);
			pstmt.setInt(2,codCategoria);
			rs = pstmt.executeQuery();
			rs.next();
			nomeArquivoLog = rs.getString(1);
			// wasNull applies to the last column read, so this check has to follow getString(1)
			// and come before getInt(2). A SQL NULL file name becomes an empty string.
			if (rs.wasNull()) {
				nomeArquivoLog = "";
			}
			controle = rs.getInt(2);
			rs.close();
			pstmt.close();
			return controle;
		} catch (SQLException ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			String ErroSQL="[SQL Erro Code]="+ex.getErrorCode();
			ErroSQL+="[SQL State]="+ex.getSQLState();
			ErroSQL+="[Message]="+ex.getMessage();
			throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);			
		}catch (Exception ex) {
			try { if (conn != null) conn.close();
			}catch(SQLException exc) {
				conn = null;
				String ErroSQL="[SQL Erro Code]="+exc.getErrorCode();
				ErroSQL+="[SQL State]="+exc.getSQLState();
				ErroSQL+="[Message]="+exc.getMessage();
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX: "+ErroSQL);
			}catch (Exception exc) {
				conn = null;
				throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+exc.getMessage());		
			}finally {
				conn = null;
			}
			throw new DatabaseLogException("Erro ao executar a stored procedure sp_IniciaTX:"+ex.getMessage());	
		}
	}

	// Abre a conexão com a base de dados se ela estiver fechada
	private void checkConnection() throws DatabaseLogException{
		try {

			if (conn == null) {
				iniciaConexaoDB();
			}	
		}catch (Exception ex) {
			
			throw new DatabaseLogException(ex.getMessage());
		}
	}
}
