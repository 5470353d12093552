package log.c.apis;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Central de serviços de log. Permite solicitar que a API registre uma mensagem em um arquivo determinado (categoria).
 * A definição dos parâmetros para o registro da mensagem é resposabilidade da referenciada API.
 * <p>
 * Para utilização da API de log deve-se utilizar o método estático <code>iniciaLog</code>. Com este método, 
 * registra-se qual a categoria se deseja trabalhar. A partir do objeto retornado pelo método pode-se chamar 
 * os métodos de gravação de log.
 */
public class LogFactory {
  /**
   * Maps the upper-cased category name to its ApiLog. It is only touched inside the synchronized
   * static methods iniciaLog and excluiCategoriaLista.
   */
  private static HashMap listaCategoria= new HashMap();
  /**
   * Loaded once by the static block. It is set to null on any read failure, and iniciaLog then
   * throws ConfigLogException on every call.
   */
  private static Properties propLog= new Properties();

  /**
   * Accepted values of MODO_GRAVACAO in the category file. Any other value is rejected.
   */
  private static final int MODO_ASSINCRONO_REMOTO= 0; //indica que deve ser criado um log assincrono remoto
  private static final int MODO_ASSINCRONO_LOCAL= 1; //indica que deve ser criado um log assincrono local

  static {
    // Tries JNDI first. The path from java:comp/env/log/propFile is joined directly to the file
    // name, so it must end with a separator: "conf/" gives "conf/gerlog.properties".
    URL configURL= null;
    String pathConfigFile=null;

    try {
      //obtém o contexto inicial
      Context initCtx= new InitialContext();
      //acessa o contexto de nomes do seu componente 
      Context envCtx= (Context) initCtx.lookup("java:comp/env");
      //procura pelo property definido
      pathConfigFile= (String) envCtx.lookup("log/propFile");
      try (InputStream in= new FileInputStream(pathConfigFile+"gerlog.properties")) {
        propLog.load(in);
      }
      System.out.println("Arquivo de configuração gerlog.properties lido via JNDI...");
    } catch (NamingException ex) {
      //não conseguiu o context
      System.out.println("Não conseguiu ler via jndi:"+ex.getMessage());
      // The classpath is tried only when the JNDI lookup fails. If JNDI gives a path whose file
      // cannot be read, the IOException below applies and there is no fallback.
      System.out.println("Tentado através do classpath...");
      try {
        //pega o classloader para ler o arquivo de configuração a partir do jar
        ClassLoader classLoader= LogFactory.class.getClassLoader();
        //obtém a URL para acesso ao arquivo no jar 
        configURL= classLoader.getResource("gerlog.properties");
        // When the resource is absent, getResource returns null. The resulting
        // NullPointerException falls into the generic catch, and propLog becomes null.
        try (InputStream in= configURL.openStream()) {
          propLog.load(in);
        }
        System.out.println("Arquivo de configuração gerlog.properties lido via CLASSPATH...");
      } catch (SecurityException e) {
        System.out.println("Erro na leitura do arquivo de configuracao. Nao tem permissao para obter o ClassLoader da classe log.c.apis.LogFactory");
        e.printStackTrace();
        // Keeps class initialization from failing. The error surfaces later, at iniciaLog.
        propLog= null;
      } catch (IOException e) {
        System.out.println("Nao e possivel ler o arquivo de configuracao do componente de log da URL : " + configURL.toString());
        e.printStackTrace();
        propLog= null;
      } catch (Exception e) {
        System.out.println("Nao e possivel ler o arquivo de configuracao do componente de log");
        e.printStackTrace();
        propLog= null;
      }
    } catch (IOException e) {
      System.out.println("Nao e possivel ler o arquivo de configuracao do componente de log da URL : " + pathConfigFile);
      e.printStackTrace();
      propLog= null;
    } catch (Exception e) {
      System.out.println("Nao e possivel ler o arquivo de configuracao do componente de log");
      e.printStackTrace();
      propLog= null;
    }
  }

  //construtor privado: as APIs sao obtidas pelo método estático iniciaLog()
  private LogFactory() {
  }

  /**
   * Cria, registra e inicializa uma API para uma categoria. Esse deve
   * ser o primeiro método a ser chamado pela aplicação para habilitar o uso
   * do log.
   * @param nomeAplic   O nome da aplicação que serve de principal para atividades do log.
   * @param instancia   A instância da aplicação rodando para atividades do log.
   * @param arquivoCfg  Nome do arquivo de configuração da categoria.
   * @param nmCategoria Nome da categoria que a aplicação deseja trabalhar.
   * @param codificacao Tipo de codificação: 0, 1 ou 2.
   * @return um objeto da interface ApiLog já inicializado.
   * @exception ConfigLogException Erro de configuração (parâmetros de configuração inalidos).
   * @exception CreateFileLogException
   * @exception CreateControlFileException
   * @exception TransmissorLogException
   */
  public static synchronized ApiLog iniciaLog(String nomeAplic, int instancia, 
      String arquivoCfg, String nmCategoria, int codificacao) throws ConfigLogException, 
      CreateFileLogException, CreateControlFileException, TransmissorLogException {
    // Synchronized, so two threads cannot create two instances for one category. Only the first
    // call per category reads files and checks arguments. Later calls get the stored instance and
    // the other arguments are ignored.
    ApiLog api;
    Properties propCategoria= new Properties();
    int modoGravacao= MODO_ASSINCRONO_REMOTO;
    // Upper-casing makes "acesso" and "ACESSO" share one instance and one map key.
    String categoria= (nmCategoria == null) ? null : nmCategoria.toUpperCase();
    String pathConfigFile=null;
    
    System.out.println("Inicializando Log...");
    System.out.println("Tentado ler configurações via jndi...");
    
    //verifica se o arquivo de configuração foi lido e é valido
    if (propLog == null) {
      throw new ConfigLogException("Erro ao ler o arquivo de configuracao gerlog.properties");
    }
    
    //verifica se já existe uma API criada para a categoria
    if (listaCategoria.get(categoria) == null) {
      //prepara as propriedades de configuração da categoria
      if ((arquivoCfg == null) || (arquivoCfg.trim().length() == 0)) {
        throw new ConfigLogException("Parametro ARQUIVO_CONFIGURACAO INVALIDO");
      }
      
      try {
        //obtém um INITIAL_CONTEXT
        Context initCtx= new InitialContext();
        //acessa o contexto de nomes do seu componente
        Context envCtx= (Context) initCtx.lookup("java:comp/env");
        //procura pelo property definido
        pathConfigFile= (String) envCtx.lookup("log/propFile");
        // The category file is read from the same JNDI directory as gerlog.properties.
        try (InputStream in= new FileInputStream(pathConfigFile+arquivoCfg)) {
          propCategoria.load(in);
        }
        
        //captura o parametro customizavel MODO_GRAVACAO
        String propModoGravacao= propCategoria.getProperty("MODO_GRAVACAO");
        if ((propModoGravacao == null) || (propModoGravacao.length() == 0)) {
          throw new ConfigLogException("Parametro MODO_GRAVACAO do arquivo de configuracao nao encontrado");
        }
        
        //converte o parametro para inteiro
        modoGravacao= Integer.parseInt(propModoGravacao);
        if (modoGravacao < 0) {
          throw new ConfigLogException("Parametro MODO_GRAVACAO invalido");
        }
        System.out.println("Arquivo de configuração"+arquivoCfg+" lido via JNDI...");
      } catch (NamingException ex) {
        //não conseguiu o context
        System.out.println("Não conseguiu ler via jndi:"+ex.getMessage());
        System.out.println("Tentado através do classpath...");
        try {
          //pega o classloader para ler o arquivo de configuração a partir do jar
          ClassLoader classLoader= LogFactory.class.getClassLoader();
          //obtém a URL para acesso ao arquivo no jar 
          URL categoriaURL= classLoader.getResource(arquivoCfg);
          // A missing resource makes categoriaURL null. The NullPointerException is mapped to
          // ConfigLogException below.
          try (InputStream in= categoriaURL.openStream()) {
            propCategoria.load(in);
          }
          //captura o parametro customizavel MODO_GRAVACAO
          String propModoGravacao= propCategoria.getProperty("MODO_GRAVACAO");
          if ((propModoGravacao == null) || (propModoGravacao.length() == 0)) {
            throw new ConfigLogException("Parametro MODO_GRAVACAO do arquivo de configuracao nao encontrado");
          }
          
          //converte o parametro para inteiro
          modoGravacao= Integer.parseInt(propModoGravacao);
          if (modoGravacao < 0) {
            throw new ConfigLogException("Parametro MODO_GRAVACAO invalido");
          }
        } catch (NumberFormatException e) {
          throw new ConfigLogException("Parametro MODO_GRAVACAO nao numerico");
        } catch (SecurityException e) {
          throw new ConfigLogException("Erro ao ler o arquivo de configuracao " + arquivoCfg + ". Nao tem permissao para obter o ClassLoader da classe log.c.apis.LogFactory");
        } catch (IOException e) {
          throw new ConfigLogException("Nao e possível ler o arquivo de configuracao " + arquivoCfg);
        } catch (NullPointerException npex) {
          throw new ConfigLogException("Nao e possível ler o arquivo de configuracao " + arquivoCfg);
        }        
      } catch (NumberFormatException e) {
        throw new ConfigLogException("Parametro MODO_GRAVACAO nao numerico");
      } catch (SecurityException e) {
        throw new ConfigLogException("Erro ao ler o arquivo de configuracao " + arquivoCfg + ". Nao tem permissao para obter o ClassLoader da classe log.c.apis.LogFactory");
      } catch (IOException e) {
        throw new ConfigLogException("Nao e possível ler o arquivo de configuracao " + arquivoCfg);
      } catch (NullPointerException npex) {
        throw new ConfigLogException("Nao e possível ler o arquivo de configuracao " + arquivoCfg);
      }        

      //verifica se o nome da aplicação é valida
      if ((nomeAplic == null) || (nomeAplic.trim().length() == 0)) {
        throw new ConfigLogException("Parametro NOME_APLICACAO INVALIDO");
      }
      
      //verifica se o nome da categoria é valido
      if ((nmCategoria == null) || (nmCategoria.trim().length() == 0)) {
        throw new ConfigLogException("Parametro NOME_CATEGORIA INVALIDO");
      }
      //verifica se a codificação informada pelo usuário é válida
      if ((codificacao != 0) && 
          (codificacao != 1) &&
          (codificacao != 2)) {
        throw new ConfigLogException("Parametro CODIFICACAO INVALIDO");
      }
      
      // The instance is stored only after its constructor succeeds. A failed construction leaves
      // no entry, so a later call tries again.
      if (modoGravacao == MODO_ASSINCRONO_REMOTO) {
        //cria novo log assincrono remoto
        api = new LogAssincrono(propLog, propCategoria, nomeAplic, instancia, categoria, codificacao);
        listaCategoria.put(categoria, api);
      } else if (modoGravacao == MODO_ASSINCRONO_LOCAL) {
        //cria novo log assincrono local
        api = new LogAssincronoLocal(propLog, propCategoria, nomeAplic, instancia, categoria, codificacao);
        listaCategoria.put(categoria, api);
      } else {
        api = null;
        throw new ConfigLogException("Parametro MODO_GRAVACAO = " + modoGravacao + " do arquivo de configuracao INVALIDO");
      }
    } else {
      api = (ApiLog) listaCategoria.get(categoria);
    } //fim if API criada para a categoria
    return api;
  } //fim iniciaLog

  public synchronized static void excluiCategoriaLista(String categoria) {
    listaCategoria.remove(categoria);
  }

  /**
   * Sample run: it needs acesso.properties, writes three leveled messages five times, then
   * destroys the API. j counts write errors only.
   */
  public static void main(String [] args) {
    ApiLog api1= null;
    try {
      api1= LogFactory.iniciaLog("teste", 0, "acesso.properties", "acesso", 0);
    } catch (ConfigLogException e) {
      System.out.println(e.getMessage());
    } catch (CreateControlFileException e) {
      System.out.println(e.getMessage());
    } catch (CreateFileLogException e) {
      System.out.println(e.getMessage());
    } catch (TransmissorLogException e) {
      System.out.println(e.getMessage());
    } finally {
      System.out.println("passou pelo finally");
    }

    int j= 1;
    if (api1 != null) {
      for (int i= 0; i < 5; i++) {
        try {
          Thread.sleep(20);
          
          api1.getProximoSequencial();
          api1.gravaLog(1, "Teste 01");
          api1.gravaLog(2, "Teste 02");
          api1.gravaLog(3, "Teste 03");
        } catch (ParamLogException e) {
          System.out.println(e.getMessage());
        } catch (WriteFileLogException e) {
          System.out.println(e.getMessage() + "- erro no. " + j);
          j++;
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      try {
        api1.destroy();
        System.out.println("Waiting");
        // Waits for a key so the process stays alive after shutdown.
        System.in.read();
      } catch (Exception e) {
      }
    }
  } //fim Main
} //fim LogFactory
