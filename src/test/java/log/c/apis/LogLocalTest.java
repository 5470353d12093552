/*
 * Drives local-mode logging through LogFactory with the category file local.properties, which
 * writes one day file named LOCAL…-000.log under target/log-local. Before each test the directory
 * is emptied. Each test then opens an ApiLog, writes, and calls destroy so that everything reaches
 * disk before linhasDoLog reads the file back as CRLF-terminated lines. The sequence file
 * LOCAL000.seq and the ACESSO files that LogFactory.main writes to the working directory are read
 * straight from disk.
 */
package log.c.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * Log local (MODO_GRAVACAO=1) pela LogFactory, com a categoria local.properties em target/log-local.
 */
public class LogLocalTest {

  private static final File CAMINHO= new File("target/log-local");

  @Before
  public void limpaCaminho() {
    // mkdirs must come first: listFiles returns null for a directory that does not exist, and the
    // loop would then throw. The only directory a test creates here is the empty one at 211, which
    // delete also removes.
    CAMINHO.mkdirs();
    for (File f : CAMINHO.listFiles())
      f.delete();
  }

  private static ApiLog iniciaLocal() throws Exception {
    return LogFactory.iniciaLog("teste", 0, "local.properties", "local", 0);
  }

  private static List<String> linhasDoLog() throws Exception {
    File[] logs= CAMINHO.listFiles((dir, nome) -> nome.startsWith("LOCAL") && nome.endsWith("-000.log"));
    // Exactly one matching file is required, so the records of a test must all land in the same
    // day file.
    assertEquals(1, logs.length);
    String texto= new String(Files.readAllBytes(logs[0].toPath()));
    assertTrue(texto.endsWith("\r\n"));
    // The limit -1 keeps the empty string after the final CRLF, and subList drops it. For example,
    // "a\r\n\r\n" splits into ["a","",""] and yields ["a",""], so the blank separator lines
    // checked at 120 survive.
    String[] linhas= texto.split("\r\n", -1);
    return Arrays.asList(linhas).subList(0, linhas.length - 1);
  }

  private static String base64(byte[] dados) {
    return java.util.Base64.getEncoder().encodeToString(dados);
  }

  @Test
  public void gravaRegistrosDeBeansDeTextoEDeBytes() throws Exception {
    ApiLog api= iniciaLocal();
    // 0xff is included so that the check at 121 proves bytes are written as base64, not raw.
    byte[] dados= { 1, 2, 3, (byte) 0xff };
    api.gravaLog(1, 1, 42, "MeuBeans", "texto do beans");
    api.gravaLog(2, 2, 0, "MeuBeans", dados);
    api.gravaLog(1, 0, -7, "MeuBeans", "negativo");
    api.destroy();

    List<String> linhas= linhasDoLog();
    // Three records of five lines each: [Data], [Hora], [Retorno], [Descrição] and a blank line.
    // Records therefore start at 0, 5 and 10, and the subLists take each record's last three
    // lines. The return code fills ten characters; for -7 the sign takes the first place, giving
    // "-000000007".
    assertEquals(15, linhas.size());
    assertTrue(linhas.get(0).matches("\\[Data\\]=\\d{4}-\\d{2}-\\d{2}"));
    assertTrue(linhas.get(1).matches("\\[Hora\\]=\\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
    assertEquals(Arrays.asList("[Retorno]=0000000042", "[Descrição]=texto do beans", ""), linhas.subList(2, 5));
    assertEquals(Arrays.asList("[Retorno]=0000000000", "[Descrição]=" + base64(dados), ""), linhas.subList(7, 10));
    assertEquals(Arrays.asList("[Retorno]=-000000007", "[Descrição]=negativo", ""), linhas.subList(12, 15));
  }

  @Test
  public void gravaMensagensLivresEFiltraPeloNivel() throws Exception {
    ApiLog api= iniciaLocal();
    byte[] dados= "bytes livres".getBytes();
    api.gravaLog("livre");
    api.gravaLog(dados);
    api.gravaLog(2, "nivel 2");
    api.gravaLog(3, "nivel 3");
    api.gravaLog(3, dados);
    api.gravaLog(3, 1, 0, "MeuBeans", "beans nivel 3");
    api.gravaLog(1, dados);
    api.destroy();

    // The level-3 calls at 132–134 are dropped, so only levels 1 and 2 pass here. The free forms
    // write a bare line with no record header, and bytes are still base64.
    assertEquals(Arrays.asList("livre", base64(dados), "nivel 2", base64(dados)), linhasDoLog());
  }

  @Test
  public void truncaTextoELimitaBytesA66PorCento() throws Exception {
    ApiLog api= iniciaLocal();
    char[] longo= new char[1500];
    Arrays.fill(longo, 'x');
    // 1500 characters are cut to the first 1000 (157). Bytes may use 66% of that size: 660 passes,
    // 661 throws. Base64 of 660 bytes is 880 characters, which is still under 1000.
    api.gravaLog(new String(longo));
    api.gravaLog(new byte[660]);
    try {
      api.gravaLog(1, new byte[661]);
      fail("mensagem de bytes acima de 66% de TAM_MAX_MSG aceita");
    } catch (ParamLogException e) {
    } finally {
      api.destroy();
    }

    List<String> linhas= linhasDoLog();
    assertEquals(new String(longo, 0, 1000), linhas.get(0));
    assertEquals(base64(new byte[660]), linhas.get(1));
    // Two lines prove that the refused 661-byte message wrote nothing.
    assertEquals(2, linhas.size());
  }

  @Test
  public void recusaTipoInvalidoEMensagemVazia() throws Exception {
    ApiLog api= iniciaLocal();
    try {
      recusa(() -> api.gravaLog(1, 3, 0, "MeuBeans", "tipo 3"));
      recusa(() -> api.gravaLog(1, 1, 0, "MeuBeans", "   "));
      recusa(() -> api.gravaLog(1, 1, 0, "MeuBeans", new byte[0]));
      recusa(() -> api.gravaLog(""));
      recusa(() -> api.gravaLog(1, (String) null));
    } finally {
      api.destroy();
    }
  }

  /**
   * Lets the lambdas at 166–170 and in LogRemotoTest throw checked exceptions, which Runnable
   * cannot.
   */
  interface Gravacao {
    void grava() throws Exception;
  }

  static void recusa(Gravacao gravacao) throws Exception {
    try {
      gravacao.grava();
      // fail throws AssertionError, which is not caught below, so an accepted call fails the test.
      // Any exception other than ParamLogException also propagates.
      fail("parametro invalido aceito");
    } catch (ParamLogException e) {
    }
  }

  @Test
  public void sequencialContinuaAposDestroyENovoIniciaLog() throws Exception {
    ApiLog api= iniciaLocal();
    assertEquals(1, api.getProximoSequencial());
    assertEquals(2, api.getProximoSequencial());
    api.destroy();

    api= iniciaLocal();
    // The counter resumes from LOCAL000.seq, which holds the last value handed out as decimal
    // text: 1 and 2 are handed out, then 3 after reopening, and the file then holds "3".
    assertEquals(3, api.getProximoSequencial());
    api.destroy();
    assertEquals("3", new String(Files.readAllBytes(new File(CAMINHO, "LOCAL000.seq").toPath())));
  }

  @Test
  public void falhaNoArquivoDoNovoDiaNaoDerrubaOGravador() throws Exception {
    List<Throwable> erros= new ArrayList<Throwable>();
    // Collects exceptions that escape any thread, such as a background writer. The handler and the
    // default zone are JVM-wide, hence the restore in finally.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> erros.add(e));
    TimeZone fuso= TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
    try {
      ApiLog api= iniciaLocal();
      // 26 horas adiante a data é outra, e o arquivo do novo dia não pode ser criado
      TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
      // This name is formatted in the new zone, so it matches the file the writer will try to
      // create for the next day. Making it a directory blocks that creation.
      new File(CAMINHO, "LOCAL" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-000.log").mkdir();
      api.gravaLog("novo dia");
      api.destroy();
    } finally {
      TimeZone.setDefault(fuso);
      Thread.setDefaultUncaughtExceptionHandler(null);
    }
    // The test passes only if the failure was handled inside the logger, with no thread ending by
    // an uncaught exception.
    assertEquals(new ArrayList<Throwable>(), erros);
  }

  @Test
  public void exemploGravaNiveis1E2NoDiretorioCorrenteEGuardaOSequencial() throws Exception {
    File seq= new File("ACESSO000.seq");
    // The test runs in the working directory, which @Before does not clean. It therefore reads any
    // earlier content and sequence value, and checks only what this run adds.
    long sequencialAnterior= seq.exists() ? Long.parseLong(new String(Files.readAllBytes(seq.toPath()))) : 0;
    File log= new File(new StringBuffer("ACESSO").append(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())).append("-000.log").toString());
    String anterior= log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";

    System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
    LogFactory.main(new String[0]);

    // main appends five pairs of lines and advances the sequence by 5.
    String esperado= anterior + "Teste 01\r\nTeste 02\r\n".repeat(5);
    assertEquals(esperado, new String(Files.readAllBytes(log.toPath())));
    assertEquals(Long.toString(sequencialAnterior + 5), new String(Files.readAllBytes(seq.toPath())));
  }

  @Test
  public void recusaConfiguracaoDeCategoriaInvalida() throws Exception {
    String[] arquivos= { "inexistente.properties", "nivel-ausente.properties", "nivel-texto.properties",
        "modo-ausente.properties", "modo-texto.properties" };
    for (String arquivo : arquivos) {
      try {
        // destroy is reached only if a file is accepted. A refusal must come from iniciaLog itself
        // as ConfigLogException.
        LogFactory.iniciaLog("teste", 0, arquivo, "invalida", 0).destroy();
        fail(arquivo + " aceito");
      } catch (ConfigLogException e) {
      }
    }
  }
}
