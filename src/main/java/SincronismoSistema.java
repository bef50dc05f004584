/*
 * Shows an internal window that, once the user says yes, checks every table of a MySQL database
 * and reports each result. Connection settings come from a properties resource read over a URL,
 * and the stored password is Base64 AES-decrypted before use. The work runs on a separate thread:
 * it lists the tables, runs CHECK TABLE on each one in turn, and posts every label, progress bar
 * and log update to the event dispatch thread through SwingUtilities.invokeLater. Both buttons
 * stay disabled from the start of a run until its finally block re-enables them.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class SincronismoSistema extends JInternalFrame {

    /**
     * The maximum is set to the number of tables, and the value is the 1-based position of the
     * table being checked.
     */
    private JProgressBar barraProgresso;
    private JTextArea txtLog;
    private JButton btnIniciar, btnFechar;
    private JLabel lblStatus;
    /**
     * The same dark blue is used for the status label and for the titles of the panel borders.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    private static final String URL_CONFIG = "http://servidor.example/sigmus/includes/parametros.php";
    /**
     * The bytes of this string become the AES key in decrypt, so their length must be 16, 24 or
     * 32. Any other length makes decrypt fail, and it then returns the stored value unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    public SincronismoSistema() {
        super("Sincronismo de Dados", false, true, false, false);
        setSize(600, 450);
        setFrameIcon(getIcone16("/icones/msxp/Offline Web Pages.png"));
        // The look and feel is set before construirLayout runs, so the components it creates pick
        // it up.
        aplicarTemaWindows();
        construirLayout();
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // --- TOOLBAR ---
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        btnIniciar = new JButton("Iniciar Sincronismo", getIcone16("/icones/interface/Confirmar.png"));
        btnIniciar.addActionListener(e -> perguntarEExecutar());

        btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));
        // This button is disabled during a run, so the window cannot be disposed while the worker
        // is still posting updates to it.
        btnFechar.addActionListener(e -> dispose());

        toolBar.add(btnIniciar);
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // --- CENTRO ---
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][]"));

        // Área de Log
        JPanel pnlLog = criarPainelComBordaAzul("Log de Execução");
        pnlLog.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));

        txtLog = new JTextArea();
        txtLog.setEditable(false);
        txtLog.setFont(new Font("Consolas", Font.PLAIN, 12));

        JScrollPane scroll = new JScrollPane(txtLog);
        pnlLog.add(scroll, "grow");
        pnlMain.add(pnlLog, "grow, wrap");

        // Barra de Progresso
        JPanel pnlProg = criarPainelComBordaAzul("Status do Processo");
        pnlProg.setLayout(new MigLayout("fillx, insets 5", "[grow]", "[]5[]"));

        lblStatus = new JLabel("Aguardando início...");
        lblStatus.setForeground(AZUL_LABEL);
        pnlProg.add(lblStatus, "wrap");

        barraProgresso = new JProgressBar();
        barraProgresso.setStringPainted(true);
        pnlProg.add(barraProgresso, "growx");

        pnlMain.add(pnlProg, "growx");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void perguntarEExecutar() {
        int resposta = JOptionPane.showConfirmDialog(this,
                "Deseja iniciar o sincronismo das tabelas agora?",
                "Confirmar Sincronismo", JOptionPane.YES_NO_OPTION);

        // Only Yes starts a run. No, or closing the dialog, returns another option, and nothing
        // happens.
        if (resposta == JOptionPane.YES_OPTION) {
            iniciarThreadSincronismo();
        }
    }

    private void iniciarThreadSincronismo() {
        // The buttons are disabled on the event dispatch thread before the worker starts, so a
        // second click cannot start a concurrent run.
        btnIniciar.setEnabled(false);
        btnFechar.setEnabled(false);
        barraProgresso.setValue(0);
        txtLog.setText("");

        new Thread(() -> {
            // The connection is closed when the worker finishes. If getConexao fails, control
            // jumps to the outer catch and no table is checked.
            try (Connection conn = getConexao()) {
                log("Conectado ao banco de dados.");

                // Lista as tabelas do banco
                DatabaseMetaData metaData = conn.getMetaData();
                // The "%" pattern matches any name, and only objects the driver reports as type
                // TABLE are listed.
                ResultSet rs = metaData.getTables(null, null, "%", new String[]{"TABLE"});

                // All names are collected first so the total is known before any progress is
                // shown.
                List<String> tabelas = new ArrayList<>();
                while (rs.next()) {
                    tabelas.add(rs.getString("TABLE_NAME"));
                }

                // Configura a barra baseada no total de tabelas
                SwingUtilities.invokeLater(() -> barraProgresso.setMaximum(tabelas.size()));

                int contador = 0;
                for (String tabela : tabelas) {
                    contador++;
                    // The lambda needs an effectively final copy of the counter. For example,
                    // while the third of 10 tables is checked, the bar shows 3 of 10.
                    final int progresso = contador;

                    SwingUtilities.invokeLater(() -> {
                        lblStatus.setText("Processando: " + tabela);
                        barraProgresso.setValue(progresso);
                    });

                    // Each table gets its own Statement. Any exception for one table, including an
                    // interrupted sleep, is logged under that table, and the loop moves on to the
                    // next one.
                    try (Statement stmt = conn.createStatement()) {
                        // Verifica a tabela; o nome vai entre crases para aceitar qualquer identificador
                        String problema = null;
                        // Doubling backticks keeps the name one quoted identifier, so a table
                        // named a`b is sent as `a``b`.
                        try (ResultSet rsCheck = stmt.executeQuery("CHECK TABLE `" + tabela.replace("`", "``") + "`")) {
                            while (rsCheck.next()) {
                                // Columns 3 and 4 of a CHECK TABLE row are the message type and
                                // the message text. Only error rows, or status rows whose text is
                                // neither OK nor "Table is already up to date", count. A later
                                // matching row overwrites an earlier one, so the last problem is
                                // the one logged.
                                String tipo = rsCheck.getString(3);
                                String texto = rsCheck.getString(4);
                                if ("error".equalsIgnoreCase(tipo)
                                        || ("status".equalsIgnoreCase(tipo)
                                            && !"OK".equalsIgnoreCase(texto)
                                            && !"Table is already up to date".equalsIgnoreCase(texto))) {
                                    problema = texto;
                                }
                            }
                        }
                        if (problema != null) {
                            log("ERRO -> " + tabela + ": " + problema);
                        } else {
                            log("OK -> " + tabela);
                        }

                        // Pequeno intervalo entre as tabelas
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        log("ERRO -> " + tabela + ": " + ex.getMessage());
                    }
                }

                // This message appears even when some tables failed. It is skipped only when the
                // outer catch is reached.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Sincronismo finalizado!"));

            } catch (Exception ex) {
                log("ERRO CRÍTICO: " + ex.getMessage());
            } finally {
                // This runs on success and on failure alike, so the buttons are always enabled
                // again.
                SwingUtilities.invokeLater(() -> {
                    btnIniciar.setEnabled(true);
                    btnFechar.setEnabled(true);
                    lblStatus.setText("Concluído.");
                });
            }
        }).start();
    }

    /**
     * The worker thread can call this because the append is posted to the event dispatch thread.
     * Lines appear in the order of the calls.
     */
    private void log(String msg) {
        SwingUtilities.invokeLater(() -> txtLog.append(msg + "\n"));
    }

    // --- FUNÇÕES DE APOIO ---
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return p;
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel l = new JLabel(texto);
        l.setForeground(AZUL_LABEL);
        return l;
    }

    /**
     * Any exception while loading or scaling the icon gives null, and the button or frame is then
     * shown without an icon.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            URL url = getClass().getResource(caminho);
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If the system look and feel cannot be set, the current one stays in place.
     */
    private void aplicarTemaWindows() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    private Connection getConexao() throws Exception {
        Properties props = new Properties();
        try (InputStream is = new URL(URL_CONFIG).openStream()) {
            props.load(is);
        }
        String url = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        return DriverManager.getConnection(url, props.getProperty("db.user"), decrypt(props.getProperty("db.pass", "")));
    }

    /**
     * The input is Base64-decoded and then AES-decrypted with PKCS5 padding, and the bytes are
     * turned into text with the platform default charset. If any step fails, the input is returned
     * as it is and handed to the driver.
     */
    private String decrypt(String encrypted) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)));
        } catch (Exception e) {
            return encrypted;
        }
    }
}
