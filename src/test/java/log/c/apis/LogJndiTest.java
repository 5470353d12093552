package log.c.apis;

import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Como num servidor de aplicação: o provedor JNDI de stubs/jndi serve java:comp/env/log/propFile
 * (stubs/jndi/conf/, com USEDATASOURCE=1 e a categoria servidor.properties) e
 * java:comp/env/log/Database. Vale para toda a JVM, que o surefire dá só a esta classe.
 */
public class LogJndiTest {

  private static final File CAMINHO= new File("target/log-jndi");

  @BeforeClass
  public static void usaProvedorJndi() throws Exception {
    try (FileInputStream in= new FileInputStream("stubs/jndi/jndi.properties")) {
      System.getProperties().load(in);
    }
  }

  @Test
  public void leConfiguracaoDoPropFileETransmitePeloDataSource() throws Exception {
    CAMINHO.mkdirs();
    for (File f : CAMINHO.listFiles())
      f.delete();
    LogRemotoTest.limpaBanco("SERVIDOR");

    ApiLog api= LogFactory.iniciaLog("teste", 0, "servidor.properties", "servidor", 0);
    LogRemotoTest.gravaRegistros(api);
    api.destroy();

    api= LogFactory.iniciaLog("teste", 0, "servidor.properties", "servidor", 0);
    try {
      LogRemotoTest.confereRegistros(LogRemotoTest.esperaMensagens("SERVIDOR", 2, CAMINHO, 20), "SERVIDOR\\d{8}-000\\d{6}-000\\.etx");
    } finally {
      api.destroy();
    }
  }
}
