/*
 * Shows an undecorated splash window with a status label and progress bar while a background
 * worker runs the startup checks in a fixed order: it detects the OS, loads a properties file from
 * a remote URL, compares the remote version with the local one, then opens a MySQL connection,
 * opens a TCP socket to the FTP host and sends a GET to each listed API endpoint. Each step
 * reports through publish, and process applies the newest message and percentage on the Swing
 * thread. If the versions differ and the user accepts, the worker downloads a new JAR, launches an
 * OS-specific script that swaps it in and relaunches it, then ends the JVM. A failing step throws
 * an Exception whose message done shows before exiting, while success closes the splash and opens
 * TelaPrincipal.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class Inicializador extends JFrame {

    // =========================================================
    // CONFIGURAÇÕES LOCAIS
    // =========================================================
    private static final String APP_VERSION = "1.2.80.1";
    /**
     * Properties file read by carregarConfig; its versao, db.* and ftp.* keys drive every later
     * check.
     */
    private static final String URL_PARAMETROS = "http://aplicacao.empresa.example/sigmus/includes/parametros.php";
    /**
     * Key material for decrypt; if its bytes are not a valid AES key length, Cipher.init fails and
     * decrypt returns its input unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    
    // Endereço do JAR da versão atual do sistema
    private static final String URL_DOWNLOAD_JAR = "http://ftp.empresa.example/publico/SIGMUS/SIGMUSWIN.jar";

    // =========================================================
    // LISTA COMPLETA DE APIs PARA TESTAR NA INICIALIZAÇÃO
    // =========================================================
    private static final String[][] APIS_PARA_TESTAR = {
        {"http://aplicacao.empresa.example/api/distribuicao/streams.php", "Verificando API de Distribuição de Streams..."},
        
        // --- Fonogramas ---
        {"http://aplicacao.empresa.example/api/ecad/fonograma/api.php", "Verificando API de Fonogramas do ECAD..."},
        {"http://aplicacao.empresa.example/api/ecad/fonograma/instrumentos/api.php", "Verificando API de Instrumentos de Fonogramas..."},
        {"http://aplicacao.empresa.example/api/ecad/fonograma/referencias/api.php", "Verificando API de Referências de Fonogramas..."},
        {"http://aplicacao.empresa.example/api/ecad/fonograma/titulares/api.php", "Verificando API de Titulares de Fonogramas..."},
        
        // --- Titulares ---
        {"http://aplicacao.empresa.example/api/ecad/titular/api.php", "Verificando API de Titulares do ECAD..."},
        {"http://aplicacao.empresa.example/api/ecad/titular/filiacoes/api.php", "Verificando API de Filiações de Titulares..."},
        {"http://aplicacao.empresa.example/api/ecad/titular/pseudonimos/api.php", "Verificando API de Pseudônimos de Titulares..."},
        
        // --- Obras Musicais ---
        {"http://aplicacao.empresa.example/api/ecad/obra-musical/api.php", "Verificando API de Obras Musicais do ECAD..."},
        {"http://aplicacao.empresa.example/api/ecad/obra-musical/fonogramas-vinculados/api.php", "Verificando API de Fonogramas Vinculados..."},
        {"http://aplicacao.empresa.example/api/ecad/obra-musical/referencia-autoral/api.php", "Verificando API de Referências Autorais..."},
        {"http://aplicacao.empresa.example/api/ecad/obra-musical/titulares/api.php", "Verificando API de Titulares de Obras Musicais..."}
    };

    /**
     * Written only from process and the constructor, both on the Swing event thread.
     */
    private JProgressBar barraProgresso;
    private JLabel lblStatus;

    /**
     * A look-and-feel failure is only printed, and startup continues with the default look.
     */
    public static void main(String[] args) {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } 
        catch (Exception e) { e.printStackTrace(); }
        // The frame is built on the event thread, and its constructor starts the checks right
        // away.
        SwingUtilities.invokeLater(() -> new Inicializador().setVisible(true));
    }

    public Inicializador() {
        // This must run before pack in construirTela makes the frame displayable, because Swing
        // rejects the change after that point.
        setUndecorated(true); 
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        
        URL iconUrl = getClass().getResource("/icones/sistema/LogoSoftware.png");
        if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());

        // The screen must be built first because the worker started next writes to barraProgresso
        // and lblStatus.
        construirTela();
        iniciarVerificacoes();
    }

    private void construirTela() {
        JLabel lblImagem;
        URL imgUrl = getClass().getResource("/icones/sistema/SplashScreen.png");
        
        // Without the image, a fixed 500x300 white label keeps pack from producing a tiny window.
        if (imgUrl != null) {
            lblImagem = new JLabel(new ImageIcon(imgUrl));
        } else {
            lblImagem = new JLabel("Imagem Splash Não Encontrada", SwingConstants.CENTER);
            lblImagem.setPreferredSize(new Dimension(500, 300));
            lblImagem.setOpaque(true);
            lblImagem.setBackground(Color.WHITE);
        }

        barraProgresso = new JProgressBar(0, 100);
        barraProgresso.setStringPainted(true);
        barraProgresso.setForeground(new Color(0, 0, 128)); 

        lblStatus = new JLabel("Iniciando sistema...");
        lblStatus.setFont(new Font("Tahoma", Font.BOLD, 11));
        lblStatus.setForeground(new Color(50, 50, 50));
        lblStatus.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        JPanel pnlInferior = new JPanel(new BorderLayout());
        pnlInferior.add(lblStatus, BorderLayout.NORTH);
        pnlInferior.add(barraProgresso, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(lblImagem, BorderLayout.CENTER);
        getContentPane().add(pnlInferior, BorderLayout.SOUTH);
        
        // pack sizes the window from the image's preferred size, and a null reference component
        // centers it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private void iniciarVerificacoes() {
        // A true result tells done to open the main screen, while false or an exception leaves the
        // splash to the update or error path.
        SwingWorker<Boolean, ParametroStatus> worker = new SwingWorker<Boolean, ParametroStatus>() {
            
            @Override
            protected Boolean doInBackground() throws Exception {
                publish(new ParametroStatus("Identificando Sistema Operacional...", 2));
                String osName = System.getProperty("os.name").toLowerCase();
                // The "win" test comes first, so a name containing both substrings counts as
                // Windows, and any name matching neither counts as Linux.
                String osIdentificado = osName.contains("win") ? "Windows" : (osName.contains("mac") ? "Mac OS" : "Linux");
                publish(new ParametroStatus("Sistema Operacional: " + osIdentificado, 4));
                Thread.sleep(500);

                publish(new ParametroStatus("Lendo parâmetros da nuvem...", 8));
                Properties props = carregarConfig();

                publish(new ParametroStatus("Verificando versão do sistema...", 12));
                // A missing versao key falls back to the local version, so the update branch is
                // skipped.
                String versaoServer = props.getProperty("versao", APP_VERSION);
                
                // Any difference at all triggers the prompt, including a server version lower than
                // the local one, because this is an equality test rather than an ordering.
                if (!APP_VERSION.equals(versaoServer)) {
                    // A one-element array lets the lambda hand back the answer, and invokeAndWait
                    // blocks the worker until the user closes the dialog on the event thread.
                    final boolean[] querAtualizar = new boolean[1];
                    SwingUtilities.invokeAndWait(() -> {
                        int resp = JOptionPane.showConfirmDialog(Inicializador.this, 
                            "Sua versão atual é " + APP_VERSION + ".\nUma nova versão (" + versaoServer + ") está disponível!\n\nDeseja atualizar agora?", 
                            "Atualização Obrigatória", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        querAtualizar[0] = (resp == JOptionPane.YES_OPTION);
                    });

                    // Declining throws, so done shows this message and exits.
                    if (!querAtualizar[0]) throw new Exception("Atualização cancelada.\nO sistema será encerrado para evitar conflitos."); 
                    
                    realizarDownloadAtualizacao();
                    aplicarAtualizacaoEReiniciar(osIdentificado);
                    // aplicarAtualizacaoEReiniciar ends with System.exit, so this return is
                    // reached only if that call returns, and then done does nothing.
                    return false;
                }

                publish(new ParametroStatus("Testando conexão com Banco de Dados...", 20));
                testarBancoDeDados(props);

                publish(new ParametroStatus("Testando servidor FTP...", 35));
                testarServidorFTP(props);

                // O peso da barra de progresso é dividido entre todos os endpoints
                int progressoApi = 35;
                // Integer division: 55 / 12 entries = 4, so the bar goes 35, 39, … 79 and then
                // jumps to 100 once every endpoint has passed.
                int incremento = 55 / APIS_PARA_TESTAR.length; 
                
                for (int i = 0; i < APIS_PARA_TESTAR.length; i++) {
                    String urlApi = APIS_PARA_TESTAR[i][0];
                    String textoAmigavel = APIS_PARA_TESTAR[i][1];
                    
                    // The step text is published before its test, so a failure leaves the failing
                    // endpoint's label on screen, for example "(3/12)".
                    publish(new ParametroStatus(textoAmigavel + " (" + (i + 1) + "/" + APIS_PARA_TESTAR.length + ")", progressoApi));
                    // The first endpoint that throws ends the loop and the whole worker.
                    testarEndpointHttp(urlApi);
                    
                    progressoApi += incremento;
                }

                publish(new ParametroStatus("Tudo pronto! Carregando interface...", 100));
                Thread.sleep(500);
                
                return true; 
            }

            // --- 1. DOWNLOAD DO JAR ---
            private void realizarDownloadAtualizacao() throws Exception {
                publish(new ParametroStatus("Iniciando download da atualização...", 0));
                
                URL url = new URL(URL_DOWNLOAD_JAR);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // This returns -1 when the server sends no length, which selects the fixed 50%
                // branch below.
                int tamanhoArquivo = conn.getContentLength();

                // The download goes to a relative name in the working directory, the same name the
                // update scripts later move.
                try (InputStream in = conn.getInputStream(); 
                     FileOutputStream out = new FileOutputStream("atualizacao_SIGMUSWIN.jar")) {
                    
                    byte[] buffer = new byte[4096];
                    int bytesLidos;
                    int totalLido = 0;

                    while ((bytesLidos = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesLidos);
                        totalLido += bytesLidos;

                        if (tamanhoArquivo > 0) {
                            // Multiplying by 100L does the math in long so large files don't
                            // overflow int; for example, 5,000,000 of 20,000,000 bytes gives 25%.
                            int porcentagem = (int) ((totalLido * 100L) / tamanhoArquivo);
                            publish(new ParametroStatus("Baixando nova versão... " + porcentagem + "%", porcentagem));
                        } else {
                            publish(new ParametroStatus("Baixando nova versão... (aguarde)", 50));
                        }
                    }
                }
            }

            // --- 2. SCRIPTS DE INSTALAÇÃO ---
            private void aplicarAtualizacaoEReiniciar(String osName) throws Exception {
                publish(new ParametroStatus("Preparando instalação em segundo plano...", 100));

                if (osName.equals("Windows")) {
                    // --- Lógica Windows (Oculta com 2 Scripts) ---
                    File scriptBat = new File("atualizar.bat");
                    try (FileWriter fw = new FileWriter(scriptBat)) {
                        // The batch file waits 3 seconds so this JVM has exited and released the
                        // JAR, replaces it, starts it with javaw, then deletes the VBS and finally
                        // itself through %~f0.
                        fw.write("@echo off\r\n");
                        fw.write("timeout /t 3 /nobreak > NUL\r\n");
                        fw.write("move /y atualizacao_SIGMUSWIN.jar SIGMUSWIN.jar\r\n");
                        fw.write("start javaw -jar SIGMUSWIN.jar\r\n");
                        fw.write("del atualizar.vbs\r\n");
                        fw.write("del \"%~f0\"\r\n");
                    }
                    
                    File scriptVbs = new File("atualizar.vbs");
                    try (FileWriter fw = new FileWriter(scriptVbs)) {
                        fw.write("Set WshShell = CreateObject(\"WScript.Shell\")\r\n");
                        // A window style of 0 runs the batch file hidden, and the Chr(34) pair
                        // quotes its name.
                        fw.write("WshShell.Run chr(34) & \"atualizar.bat\" & Chr(34), 0\r\n");
                        fw.write("Set WshShell = Nothing\r\n");
                    }

                    // The script runs asynchronously, so the System.exit below happens during its
                    // 3-second wait.
                    Runtime.getRuntime().exec("wscript atualizar.vbs");

                } else {
                    // --- Lógica Mac e Linux ---
                    File scriptMacLinux = new File("atualizar.sh");
                    try (FileWriter fw = new FileWriter(scriptMacLinux)) {
                        fw.write("#!/bin/bash\n");
                        fw.write("sleep 3\n");
                        fw.write("mv -f atualizacao_SIGMUSWIN.jar SIGMUSWIN.jar\n");
                        fw.write("nohup java -jar SIGMUSWIN.jar > /dev/null 2>&1 &\n");
                        // The script deletes itself through its own path in $0 after launching the
                        // new JAR in the background with nohup.
                        fw.write("rm -- \"$0\"\n");
                    }
                    // The executable bit is needed because bash runs the script by path instead of
                    // taking it as an argument.
                    scriptMacLinux.setExecutable(true);
                    Runtime.getRuntime().exec(new String[]{"/bin/bash", "-c", "./atualizar.sh"});
                }

                // Mata a JVM atual para permitir a substituição do JAR
                System.exit(0);
            }

            @Override
            protected void process(List<ParametroStatus> chunks) {
                // Several publish calls may arrive in one batch, and only the last is shown, so
                // intermediate messages can be skipped.
                ParametroStatus status = chunks.get(chunks.size() - 1);
                lblStatus.setText(status.mensagem);
                barraProgresso.setValue(status.progresso);
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a worker exception wrapped in ExecutionException, whose message
                    // is the cause's toString with the class name in front.
                    Boolean sucesso = get();
                    if (sucesso != null && sucesso) {
                        // The splash is closed only on a true result, and a false result leaves it
                        // open.
                        dispose(); 
                        TelaPrincipal tela = new TelaPrincipal();
                        tela.setVisible(true);
                    }
                } catch (Exception e) {
                    // Removing the "java.lang.Exception: " prefix leaves only the text thrown by
                    // the checks.
                    String msgErro = e.getMessage() != null ? e.getMessage().replace("java.lang.Exception: ", "") : "Erro desconhecido";
                    JOptionPane.showMessageDialog(Inicializador.this, "Falha ao iniciar o sistema:\n" + msgErro, "Erro Crítico", JOptionPane.ERROR_MESSAGE);
                    // Any failure, a declined update included, ends the application once the
                    // dialog is closed.
                    System.exit(0); 
                }
            }
        };
        worker.execute();
    }

    // =========================================================
    // MÉTODOS AUXILIARES E TRATAMENTO DE ERROS
    // =========================================================

    private Properties carregarConfig() throws Exception {
        Properties props = new Properties();
        URL url = new URL(URL_PARAMETROS);
        // Any read or parse failure is replaced by one generic message, so the original cause is
        // lost.
        try (InputStream in = url.openStream()) { props.load(in); } 
        catch (Exception e) { throw new Exception("Não foi possível acessar o arquivo de parâmetros na nuvem."); }
        return props;
    }

    private void testarBancoDeDados(Properties p) throws Exception {
        // A missing db.pass becomes an empty string, which decrypt returns as is.
        String pass = decrypt(p.getProperty("db.pass", ""));
        // Missing host, port or name keys end up as the literal text "null" in the JDBC URL.
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        String user = p.getProperty("db.user");
        // Opening and at once closing the connection is the whole test; any driver or login error
        // is rewrapped with its message.
        try (Connection conn = DriverManager.getConnection(url, user, pass)) {
            if (conn == null || conn.isClosed()) throw new Exception("Conexão retornou nula ou fechada.");
        } catch (Exception e) { throw new Exception("Erro ao conectar no banco MySQL.\nMotivo: " + e.getMessage()); }
    }

    private void testarServidorFTP(Properties p) throws Exception {
        String ftpHost = p.getProperty("ftp.host", "ftp.empresa.example");
        // A non-numeric ftp.port throws NumberFormatException here, outside the try, so it reaches
        // done without the FTP wording.
        int ftpPort = Integer.parseInt(p.getProperty("ftp.port", "21"));
        // The Socket constructor already connects and throws on failure, and the
        // try-with-resources closes it straight away.
        try (Socket socket = new Socket(ftpHost, ftpPort)) {
            if (!socket.isConnected()) throw new Exception("Falha de rede ao contatar servidor FTP.");
        } catch (Exception e) { throw new Exception("Erro ao conectar no servidor FTP (" + ftpHost + ":" + ftpPort + ").\nVerifique sua internet."); }
    }

    private void testarEndpointHttp(String urlStr) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // With both timeouts set, an unreachable endpoint blocks for about 3 seconds before
            // failing.
            conn.setConnectTimeout(3000); // Timeout de 3 segundos por endpoint
            conn.setReadTimeout(3000);
            
            int status = conn.getResponseCode();
            // Only 404 counts as failure, and every other status, 500 included, passes.
            if (status == 404) {
                throw new Exception("Arquivo da API não encontrado (Erro 404).");
            }
            
            // Não damos erro se der outro código (como 401, 405), 
            // pois isso já prova que o BackEnd está vivo e respondendo.
            
        } catch (Exception e) {
            // The 404 exception above is also caught here, so its text appears after "Motivo:"
            // together with the URL.
            throw new Exception("A API está offline ou inacessível:\n" + urlStr + "\nMotivo: " + e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection whether the check passed or threw.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Expects Base64 of AES ciphertext, and on any decoding or decryption failure it returns the
     * input unchanged, so a plain password also works.
     */
    private String decrypt(String str) {
        if (str == null || str.isEmpty()) return str;
        try {
            SecretKeySpec k = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, k);
            // Both the key bytes and this String use the platform default charset.
            return new String(c.doFinal(Base64.getDecoder().decode(str)));
        } catch (Exception e) { return str; }
    }

    /**
     * One progress update that carries a message and a 0–100 value for the bar, which the worker
     * publishes for process to show.
     */
    private static class ParametroStatus {
        String mensagem; int progresso;
        ParametroStatus(String m, int p) { this.mensagem = m; this.progresso = p; }
    }
}
