/*
 * Covers remote-mode logging: records are written under target/log-remoto, turned into .etx files,
 * and transmitted to a PostgreSQL log database that the tests query directly over JDBC. Before
 * each test the directory and the REMOTO category's rows in mensagem_log and transmissao are
 * cleared. esperaMensagens polls the database, confereRegistros checks the two records that
 * gravaRegistros writes, and LogJndiTest reuses all three helpers. Other tests seed transmissao
 * rows or files to steer the transmitter through the resume, error and rename-failure paths. Some
 * build TransmissorDriverManager, ArquivoLog or LogAssincrono directly instead of going through
 * LogFactory.
 */
package log.c.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Log remoto (MODO_GRAVACAO=0) pela LogFactory, com a categoria remoto.properties em
 * target/log-remoto, transmitido por TransmissorDriverManager ao banco de log substituto
 * (stubs/logdb.sh).
 */
public class LogRemotoTest {

  private static final File CAMINHO= new File("target/log-remoto");
  /**
   * nomebeans comes back padded with spaces to 100 characters, so "MeuBeans" is followed by 92
   * spaces.
   */
  private static final String BEANS= String.format("%-100s", "MeuBeans");

  @Before
  public void limpa() throws Exception {
    CAMINHO.mkdirs();
    for (File f : CAMINHO.listFiles())
      f.delete();
    limpaBanco("REMOTO");
  }

  private static ApiLog iniciaRemoto() throws Exception {
    return LogFactory.iniciaLog("teste", 0, "remoto.properties", "remoto", 0);
  }

  /**
   * Opens a new connection on each call, and every caller closes it with try-with-resources.
   */
  static Connection banco() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://localhost:5432/logdb", "gerlog", "gerlog");
  }

  static void limpaBanco(String categoria) throws Exception {
    try (Connection conn= banco()) {
      // Table names come only from this fixed array, and the category is bound as a parameter.
      // Clearing transmissao keeps the rows seeded by marcaTransmissaoEmAndamento from carrying
      // into the next test.
      for (String tabela : new String[] { "mensagem_log", "transmissao" }) {
        PreparedStatement pstmt= conn.prepareStatement("delete from " + tabela
            + " where codcategoria in (select codcategoria from categoria where nomecategoria = ?)");
        pstmt.setString(1, categoria);
        pstmt.executeUpdate();
      }
    }
  }

  /**
   * Espera até que a categoria tenha quantidade mensagens no banco e nenhum .etx em caminho.
   * Cada mensagem: controle, nomearquivo, datahora, tipo, codretorno, nomebeans, mensagem.
   */
  static List<String[]> esperaMensagens(String categoria, int quantidade, File caminho, int segundos) throws Exception {
    List<String[]> mensagens= new ArrayList<String[]>();
    // Polls every 500 ms, making segundos*2 attempts; for example, 20 seconds gives 40 attempts.
    // The list is rebuilt each round, so only the last snapshot is checked.
    for (int i= 0; i < segundos * 2; i++) {
      mensagens.clear();
      try (Connection conn= banco()) {
        PreparedStatement pstmt= conn.prepareStatement("select m.controle, m.nomearquivo, m.datahora, m.tipo, m.codretorno,"
            + " m.nomebeans, m.mensagem from mensagem_log m join categoria c on c.codcategoria = m.codcategoria"
            + " where c.nomecategoria = ? order by m.nomearquivo, m.controle");
        pstmt.setString(1, categoria);
        ResultSet rs= pstmt.executeQuery();
        while (rs.next()) {
          String[] linha= new String[7];
          for (int c= 0; c < 7; c++)
            linha[c]= rs.getString(c + 1);
          mensagens.add(linha);
        }
      }
      // Stops early only when there are enough rows and no .etx file is left. The exact asserts
      // after the loop also fail if more messages than expected arrive.
      if (mensagens.size() >= quantidade && pendentes(caminho) == 0)
        break;
      Thread.sleep(500);
    }
    assertEquals(quantidade, mensagens.size());
    assertEquals(0, pendentes(caminho));
    return mensagens;
  }

  private static int pendentes(File caminho) {
    return caminho.listFiles((dir, nome) -> nome.endsWith(".etx")).length;
  }

  /**
   * Index 0 is the text record and index 1 the byte record, thanks to the order by nomearquivo,
   * controle. controle is the file position just after each message, as 443 shows: 149 ends the
   * first record and 292 the second.
   */
  static void confereRegistros(List<String[]> mensagens, String arquivo) {
    String[] texto= mensagens.get(0);
    assertTrue(texto[1].matches(arquivo));
    assertTrue(texto[2].matches("\\d{17}"));
    assertEquals("149", texto[0]);
    assertEquals("1", texto[3]);
    assertEquals("0000000042", texto[4]);
    assertEquals(BEANS, texto[5]);
    assertEquals("ações do beans", texto[6]);
    String[] bytes= mensagens.get(1);
    assertEquals("292", bytes[0]);
    assertEquals("2", bytes[3]);
    assertEquals("-000000007", bytes[4]);
    // "AQID/w==" is the base64 of {1, 2, 3, 0xff}.
    assertEquals("AQID/w==", bytes[6]);
  }

  static void gravaRegistros(ApiLog api) throws Exception {
    api.gravaLog(1, 1, 42, "MeuBeans", "ações do beans");
    api.gravaLog(2, 2, -7, "MeuBeans", new byte[] { 1, 2, 3, (byte) 0xff });
    // Level 3 is filtered out, which is why callers expect exactly two messages.
    api.gravaLog(3, 1, 0, "MeuBeans", "acima do nivel");
  }

  @Test
  public void registrosChegamAoBancoNoIntervaloDeTransmissao() throws Exception {
    ApiLog api= iniciaRemoto();
    try {
      gravaRegistros(api);
      // INTERVALO_TRANSMISSAO=1: o arquivo vira .etx e é transmitido em até um minuto
      confereRegistros(esperaMensagens("REMOTO", 2, CAMINHO, 90), "REMOTO\\d{14}-000\\.etx");
    } finally {
      api.destroy();
    }
  }

  @Test
  public void logDeExecucaoAnteriorETransmitidoNoInicio() throws Exception {
    ApiLog api= iniciaRemoto();
    gravaRegistros(api);
    api.destroy();
    // destroy leaves the records in the day .log file. Only the next iniciaRemoto finds that file
    // and sends it.
    assertEquals(1, CAMINHO.listFiles((dir, nome) -> nome.matches("REMOTO\\d{8}-000\\.log")).length);

    api= iniciaRemoto();
    try {
      confereRegistros(esperaMensagens("REMOTO", 2, CAMINHO, 20), "REMOTO\\d{8}-000\\d{6}-000\\.etx");
    } finally {
      api.destroy();
    }
  }

  private static int[] identificaAplicacao(Connection conn) throws Exception {
    // Uses the same application, category and numbers as iniciaRemoto, so the two returned codes
    // (codaplicacao and codcategoria, as 420 uses them) match the transmitter's rows.
    PreparedStatement pstmt= conn.prepareStatement("select * from sp_IdentificaAplicacao(?,?,?,?,?)");
    pstmt.setString(1, "teste");
    pstmt.setString(2, "REMOTO");
    pstmt.setInt(3, 0);
    pstmt.setString(4, "127.0.0.1");
    pstmt.setInt(5, 0);
    ResultSet rs= pstmt.executeQuery();
    rs.next();
    return new int[] { rs.getInt(1), rs.getInt(2) };
  }

  private static void marcaTransmissaoEmAndamento(String arquivo, int controle) throws Exception {
    try (Connection conn= banco()) {
      int[] codigos= identificaAplicacao(conn);
      // Columns in order: application code, category code, file name and position. Together they
      // mark the file as transmitted up to controle.
      PreparedStatement pstmt= conn.prepareStatement("insert into transmissao values (?,?,?,?)");
      pstmt.setInt(1, codigos[0]);
      pstmt.setInt(2, codigos[1]);
      pstmt.setString(3, arquivo);
      pstmt.setInt(4, controle);
      pstmt.executeUpdate();
    }
  }

  private static int transmissoesEmAndamento() throws Exception {
    try (Connection conn= banco()) {
      int[] codigos= identificaAplicacao(conn);
      PreparedStatement pstmt= conn.prepareStatement("select count(*) from transmissao where codaplicacao = ? and codcategoria = ?");
      pstmt.setInt(1, codigos[0]);
      pstmt.setInt(2, codigos[1]);
      ResultSet rs= pstmt.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  public void transmissaoEmAndamentoRetomaNaPosicaoGuardada() throws Exception {
    String arquivo= "REMOTO20261201-000101010-000.etx";
    String primeira= new MensagemLog("20261201101010001", 1, 1, "MeuBeans", "primeira").toString();
    String segunda= new MensagemLog("20261201101010002", 1, 2, "MeuBeans", "segunda").toString();
    Files.write(new File(CAMINHO, arquivo).toPath(), (primeira + segunda).getBytes());
    // a primeira mensagem já foi transmitida: o banco guarda a posição logo após ela
    marcaTransmissaoEmAndamento(arquivo, primeira.length());

    ApiLog api= iniciaRemoto();
    try {
      List<String[]> mensagens= esperaMensagens("REMOTO", 1, CAMINHO, 20);
      assertEquals(arquivo, mensagens.get(0)[1]);
      assertEquals("segunda", mensagens.get(0)[6]);
      assertEquals(Integer.toString(primeira.length() + segunda.length()), mensagens.get(0)[0]);
      assertEquals(0, transmissoesEmAndamento());
    } finally {
      api.destroy();
    }
  }

  @Test
  public void rodadaComFalhaRegistraNoArquivoErr() throws Exception {
    // This .etx file does not exist, since @Before emptied the directory, so the round fails to
    // open it. The failure is logged to the day's .err file as a 14-digit timestamp, " - ", the
    // exception class and the message.
    marcaTransmissaoEmAndamento("REMOTO20261201-000000000-000.etx", 10);

    ApiLog api= iniciaRemoto();
    try {
      File[] erros= {};
      // Waits up to 40 × 500 ms for the .err file. erros starts empty so that the first round
      // runs.
      for (int i= 0; i < 40 && erros.length == 0; i++) {
        Thread.sleep(500);
        erros= CAMINHO.listFiles((dir, nome) -> nome.matches("REMOTO\\d{8}-000\\.err"));
      }
      assertEquals(1, erros.length);
      String linha= new String(Files.readAllBytes(erros[0].toPath())).split("\r\n")[0];
      assertTrue(linha, linha.matches("\\d{14} - log\\.c\\.apis\\.OpenFileLogException: .*"));
      // a transmissão do arquivo que falta é encerrada antes do erro
      assertEquals(0, transmissoesEmAndamento());
    } finally {
      api.destroy();
    }
  }

  @Test
  public void rodadaComFalhaSemArquivoErrNaoParaOTransmissor() throws Exception {
    marcaTransmissaoEmAndamento("REMOTO20261201-000000000-000.etx", 10);
    // o .err do dia não abre: o nome é de um diretório
    new File(CAMINHO, "REMOTO" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-000.err").mkdir();
    String mensagem= new MensagemLog("20261201101010001", 1, 1, "MeuBeans", "depois da falha").toString();
    // A real .etx file is also present, and it must still be sent after the failure that could not
    // be recorded.
    Files.write(new File(CAMINHO, "REMOTO20261201-000101010-000.etx").toPath(), mensagem.getBytes());

    ApiLog api= iniciaRemoto();
    try {
      assertEquals("depois da falha", esperaMensagens("REMOTO", 1, CAMINHO, 20).get(0)[6]);
    } finally {
      api.destroy();
    }
  }

  /**
   * The timeout turns a rename retried forever into a failure.
   */
  @Test(timeout= 20000)
  public void renomeacaoQueFalhaEErroEmVezDeRepetir() throws Exception {
    // com hhmmss-000.etx o nome passa de 255 bytes: o .log da execução anterior não é renomeado
    char[] longa= new char[235];
    Arrays.fill(longa, 'R');
    String categoria= new String(longa);
    new File(CAMINHO, categoria + "20261201-000.log").createNewFile();
    try {
      new ArquivoLog(CAMINHO.getPath(), categoria, "000");
      fail("arquivo não renomeado aceito");
    } catch (CreateFileLogException e) {
    }

    // o .etx transmitido não vira .tx quando esse nome é de um diretório
    File etx= new File(CAMINHO, "REMOTO20261201-000101010-000.etx");
    etx.createNewFile();
    new File(CAMINHO, "REMOTO20261201-000101010-000.tx").mkdir();
    try {
      new ArquivoLog(etx).renomeiaArquivoLogTX();
      fail("arquivo não renomeado para .tx aceito");
    } catch (RenameFileLogException e) {
    }
  }

  /**
   * Reads the private pstmt and rs fields by reflection. Each named field must already hold an
   * object, because null is not checked here.
   */
  private static void confereFechados(TransmissorDriverManager transmissor, String... campos) throws Exception {
    for (String campo : campos) {
      java.lang.reflect.Field f= TransmissorDriverManager.class.getDeclaredField(campo);
      f.setAccessible(true);
      Object valor= f.get(transmissor);
      assertTrue(campo, valor instanceof ResultSet ? ((ResultSet) valor).isClosed() : ((Statement) valor).isClosed());
    }
  }

  @Test
  public void chamadasAoBancoFechamComandosEResultados() throws Exception {
    Properties propLog= new Properties();
    propLog.load(getClass().getClassLoader().getResourceAsStream("gerlog.properties"));
    Properties propCategoria= new Properties();
    propCategoria.load(getClass().getClassLoader().getResourceAsStream("remoto.properties"));
    // Built from gerlog.properties and remoto.properties without LogFactory. Statements and
    // results must be closed after construction and after each of the three calls.
    TransmissorDriverManager transmissor= new TransmissorDriverManager(propCategoria, "teste", 0, "REMOTO", 0,
        new SyncTransmissao(), "127.0.0.1", "000", propLog.getProperty("DRIVER_JDBC"), propLog.getProperty("URL_JDBC"),
        propLog.getProperty("USERNAME"), propLog.getProperty("PASSWORD"));
    confereFechados(transmissor, "pstmt", "rs");
    transmissor.verificaStatusMensagem();
    confereFechados(transmissor, "pstmt", "rs");
    transmissor.gravaMensagemLog(new MensagemLog("20261201101010001", 1, 1, "MeuBeans", "x").toString().trim(), 136, "arquivo");
    confereFechados(transmissor, "pstmt");
    transmissor.finalizaTXLog();
    confereFechados(transmissor, "pstmt");
  }

  @Test
  public void formasLivresSaoRecusadasNoModoRemoto() throws Exception {
    ApiLog api= iniciaRemoto();
    try {
      // Every form without beans, type and return code is refused in remote mode, although local
      // mode writes these forms.
      LogLocalTest.recusa(() -> api.gravaLog("livre"));
      LogLocalTest.recusa(() -> api.gravaLog("livre".getBytes()));
      LogLocalTest.recusa(() -> api.gravaLog(1, "livre"));
      LogLocalTest.recusa(() -> api.gravaLog(1, "livre".getBytes()));
    } finally {
      api.destroy();
    }
  }

  @Test
  public void recusaIntervaloEUseDataSourceAusentesOuForaDaFaixa() throws Exception {
    Properties propCategoria= new Properties();
    propCategoria.load(getClass().getClassLoader().getResourceAsStream("remoto.properties"));
    // Each case either removes the key or sets it just beyond its bounds: 1 and 1440 for the
    // interval, 0 and 1 for USEDATASOURCE.
    String[][] casos= { { "INTERVALO_TRANSMISSAO", null }, { "INTERVALO_TRANSMISSAO", "0" },
        { "INTERVALO_TRANSMISSAO", "1441" }, { "USEDATASOURCE", null }, { "USEDATASOURCE", "-1" },
        { "USEDATASOURCE", "2" } };
    for (String[] caso : casos) {
      Properties propLog= new Properties();
      // gerlog.properties is reloaded for each case, so that only one key differs from the file.
      propLog.load(getClass().getClassLoader().getResourceAsStream("gerlog.properties"));
      if (caso[1] == null)
        propLog.remove(caso[0]);
      else
        propLog.setProperty(caso[0], caso[1]);
      try {
        // destroy runs only if a case is accepted. A refusal must surface as ConfigLogException
        // from the constructor.
        new LogAssincrono(propLog, propCategoria, "teste", 0, "REMOTO", 0).destroy();
        fail(caso[0] + "=" + caso[1] + " aceito");
      } catch (ConfigLogException e) {
      }
    }
  }
}
