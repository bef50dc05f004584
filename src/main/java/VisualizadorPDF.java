/*
 * Downloads a PDF from an FTP server into a temporary file and opens it in the system's default
 * viewer, inside a Swing internal frame that shows progress. Each constructor turns its arguments
 * into a folder prefix and a window title, then calls init, which builds the panel and starts the
 * download at once. A background worker loads connection properties from a web URL, decrypts the
 * password, builds an ftp URL with the file name encoded, and copies the stream into a temp file.
 * done() then updates the label, bar and button on the event thread and opens the file, which
 * stays in a field so the button can reopen it.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class VisualizadorPDF extends JInternalFrame {

    /**
     * Remote path relative to the FTP root, such as "contratos/x.pdf". It is set once in init and
     * read by the worker and the error dialog.
     */
    private String caminhoArquivo;
    private JLabel lblStatus;
    private JProgressBar progressBar;
    private JButton btnAbrirExterno;
    /**
     * Stays null until a download succeeds, and acaoAbrirArquivo does nothing while it is null.
     */
    private File arquivoBaixado;

    // Configurações de Acesso
    private static final String URL_CONFIG = "http://app.example/includes/parametros.php";
    /**
     * Its bytes, in the platform default charset, are used directly as the AES key, so their count
     * must be a valid AES key length or decrypt returns null.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    public enum TipoDoc {
        CONTRATO, FONOGRAMA, OBITO
    }

    // --- CONSTRUTORES ---
    public VisualizadorPDF(String nomeArquivoDoBanco, String nomeTitular) {
        // The cast to byte selects the private overload, so titles here read "Visualizando Óbito:
        // " rather than the "Óbito: " prefix of the TipoDoc constructor.
        this("obitos/" + nomeArquivoDoBanco, "Visualizando Óbito: " + nomeTitular, (byte) 0);
    }

    public VisualizadorPDF(String nomeRemoto, String nomeOriginal, boolean isContrato) {
        // False maps to obitos, so this overload can reach only contratos or obitos, never
        // fonograma.
        String pasta = isContrato ? "contratos/" : "obitos/";
        init("Visualizador: " + nomeOriginal, pasta + nomeRemoto);
    }

    public VisualizadorPDF(String nomeRemoto, String nomeOriginal, TipoDoc tipo) {
        String pasta = "";
        String prefixo = "";
        // A null tipo throws NullPointerException at the switch before any folder is chosen.
        switch (tipo) {
            case CONTRATO:
                pasta = "contratos/";
                prefixo = "Contrato: ";
                break;
            case FONOGRAMA:
                pasta = "fonograma/";
                prefixo = "Fonograma: ";
                break;
            case OBITO:
                pasta = "obitos/";
                prefixo = "Óbito: ";
                break;
        }
        init(prefixo + nomeOriginal, pasta + nomeRemoto);
    }

    // O parâmetro byte apenas distingue esta assinatura do construtor público de dois argumentos
    private VisualizadorPDF(String caminhoCompleto, String tituloJanela, byte ignored) {
        init(tituloJanela, caminhoCompleto);
    }

    private void init(String titulo, String caminho) {
        setTitle(titulo);
        setClosable(true);
        setIconifiable(true);
        setResizable(true);
        // Collapses doubled slashes, so "obitos//a.pdf" becomes "obitos/a.pdf". The replacement is
        // a single pass, so "///" becomes "//".
        this.caminhoArquivo = caminho.replace("//", "/");

        setSize(500, 250);
        // A missing resource makes ImageIcon throw here, and the frame then keeps its default
        // icon.
        try {
            setFrameIcon(new ImageIcon(getClass().getResource("/icones/arquivos/PDF.png")));
        } catch (Exception ex) {
        }

        // One centered column, and each "wrap" below starts the next row, giving icon, status, bar
        // and button from top to bottom.
        JPanel panel = new JPanel(new MigLayout("fill, insets 20", "[center]", "[]20[]20[]"));
        panel.setBackground(Color.WHITE);

        JLabel lblIcon = new JLabel();
        try {
            ImageIcon icon = new ImageIcon(getClass().getResource("/icones/arquivos/PDF.png"));
            Image img = icon.getImage().getScaledInstance(64, 64, Image.SCALE_SMOOTH);
            lblIcon.setIcon(new ImageIcon(img));
        } catch (Exception ex) {
            lblIcon.setText("[PDF]");
            lblIcon.setFont(new Font("Arial", Font.BOLD, 40));
        }

        lblStatus = new JLabel("Buscando documento no servidor...");
        lblStatus.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        btnAbrirExterno = new JButton("Abrir Arquivo");
        btnAbrirExterno.setFont(new Font("Segoe UI", Font.BOLD, 12));
        // Disabled until done() has received a file.
        btnAbrirExterno.setEnabled(false);
        btnAbrirExterno.addActionListener(this::acaoAbrirArquivo);

        panel.add(lblIcon, "wrap");
        panel.add(lblStatus, "wrap");
        panel.add(progressBar, "width 300!, wrap");
        panel.add(btnAbrirExterno);

        setContentPane(panel);

        // Runs as the last step of init, so the worker and done() find caminhoArquivo and every
        // widget already assigned.
        iniciarDownload();
    }

    /**
     * Expects Base64 text of AES/ECB/PKCS5 ciphertext. Returns null for null or blank input and
     * for any failure, such as bad Base64, bad padding or a bad key length, so the caller can fall
     * back.
     */
    private String decrypt(String strToDecrypt) {
        try {
            if (strToDecrypt == null || strToDecrypt.trim().isEmpty()) {
                return null;
            }
            SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
        } catch (Exception e) {
            return null;
        }
    }

    private void iniciarDownload() {
        new SwingWorker<File, Void>() {
            @Override
            protected File doInBackground() throws Exception {
                // 1. Carregar parâmetros
                Properties props = new Properties();
                // A failed configuration fetch is only logged, which leaves props empty so every
                // getProperty below returns its default.
                try {
                    URL urlConfig = new URL(URL_CONFIG);
                    try (InputStream in = urlConfig.openStream()) {
                        props.load(in);
                    }
                } catch (Exception ex) {
                    System.err.println("Erro ao carregar parâmetros da web: " + ex.getMessage());
                }

                String ftpHost = props.getProperty("ftp.host", "ftp.example");
                String ftpUser = props.getProperty("ftp.user", "ftpuser");
                String ftpPort = props.getProperty("ftp.port", "21");
                
                // A missing ftp.pass passes null to decrypt, which returns null and so triggers
                // the fallback.
                String ftpPass = decrypt(props.getProperty("ftp.pass"));
                if (ftpPass == null) ftpPass = "<FTP_PASSWORD>"; // Fallback

                // 2. Codificar apenas o NOME DO ARQUIVO (mantém as barras / seguras no caminho)
                String[] partesCaminho = caminhoArquivo.split("/");
                // Only the last path segment is encoded, so "contratos/meu doc.pdf" yields
                // "meu%20doc.pdf". The "+" is swapped because URLEncoder writes spaces as "+",
                // which an ftp path does not treat as a space.
                String nomeArquivoOriginal = partesCaminho[partesCaminho.length - 1];
                String nomeCodificado = URLEncoder.encode(nomeArquivoOriginal, "UTF-8").replace("+", "%20");
                
                String caminhoCodificado = caminhoArquivo.replace(nomeArquivoOriginal, nomeCodificado);

                // 3. Codificar Usuário e Senha para uso na URL
                String userEncoded = URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20");
                // Encoding keeps characters such as "@" or ":" in the credentials from splitting
                // the user part of the URL.
                String passEncoded = URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20");

                // 4. Montar URL de conexão
                String ftpUrl = String.format("ftp://%s:%s@%s:%s/%s;type=i", 
                    userEncoded, passEncoded, ftpHost, ftpPort, caminhoCodificado);

                // The temp file is deleted when the JVM exits, not when this frame closes.
                File tempFile = File.createTempFile("SIGMUS_Doc_", ".pdf");
                tempFile.deleteOnExit();

                URL urlFtp = new URL(ftpUrl);
                URLConnection conn = urlFtp.openConnection();
                // The connection waits at most 10 s to connect and 15 s between reads, and a
                // timeout reaches done() as a failure.
                conn.setConnectTimeout(10000); 
                conn.setReadTimeout(15000);

                try (InputStream is = conn.getInputStream(); 
                     FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }

                // An empty download counts as a failure, so done() shows the error dialog instead
                // of opening a blank file.
                if (tempFile.length() == 0) {
                    throw new Exception("O arquivo retornado do servidor está vazio (0 bytes).");
                }

                return tempFile;
            }

            @Override
            protected void done() {
                // done() runs on the event dispatch thread, so it may update Swing components
                // directly.
                progressBar.setIndeterminate(false);
                try {
                    // get() rethrows any worker failure wrapped in ExecutionException, whose
                    // message then holds the cause's class and message.
                    arquivoBaixado = get(); 
                    lblStatus.setText("Download concluído!");
                    lblStatus.setForeground(new Color(0, 128, 0));
                    progressBar.setValue(100);
                    btnAbrirExterno.setEnabled(true);
                    
                    // Opens the file once on its own. The method ignores its event, so null is
                    // accepted, and the button lets the user reopen the file.
                    acaoAbrirArquivo(null); 
                } catch (Exception e) {
                    lblStatus.setText("Falha ao localizar ou baixar o arquivo.");
                    lblStatus.setForeground(Color.RED);
                    progressBar.setValue(0);
                    // Falls back to toString when the exception has no message.
                    String erroMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                    JOptionPane.showMessageDialog(VisualizadorPDF.this, "Não foi possível acessar o arquivo no servidor FTP.\n\nCaminho procurado: " + caminhoArquivo + "\nDetalhe: " + erroMsg, "Erro de FTP", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void acaoAbrirArquivo(ActionEvent e) {
        // Skips a click before the download finishes, or when the temp file has since been
        // removed.
        if (arquivoBaixado != null && arquivoBaixado.exists()) {
            try {
                if (Desktop.isDesktopSupported()) {
                    // Opens the file with the application the operating system associates with
                    // PDFs, and throws IOException if none is associated.
                    Desktop.getDesktop().open(arquivoBaixado);
                } else {
                    JOptionPane.showMessageDialog(this, "Seu sistema não suporta a abertura automática de arquivos.", "Aviso", JOptionPane.WARNING_MESSAGE);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Erro ao tentar abrir o leitor de PDF: \n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
