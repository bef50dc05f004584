/*
 * Shows one contract's termination record in a read-only internal frame and lets the user open its
 * attached PDF. The constructor first fetches database settings over HTTP into the three db
 * fields. It then builds and lays out the components, wires the two buttons, and finally runs one
 * query that fills the fields. The remote file name stored by that query enables the view button
 * and is later passed to VisualizadorPDF. Settings must load before the query, because
 * carregarDados gives up while dbUrl is still null.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Base64;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class ContratoVisualizarRescisao extends JInternalFrame {

    /**
     * Properties resource read by carregarConfiguracoes, which expects the keys db.user, db.pass,
     * db.host, db.port and db.name.
     */
    private static final String URL_PARAMETROS = "http://app.example/sigmus/includes/parametros.php";
    /**
     * Its bytes become the AES key in decrypt; AES accepts 16, 24 or 32 bytes, and this string has
     * 16 ASCII characters.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    
    /**
     * All three stay null if carregarConfiguracoes fails, and carregarDados checks dbUrl for
     * exactly that case.
     */
    private String dbUrl, dbUser, dbPass;
    private int idContrato;
    /**
     * Set by carregarDados; a non-empty value enables btnVisualizar and is the name handed to the
     * PDF viewer, while nomeArquivoOriginal only labels the field and the viewer title.
     */
    private String nomeArquivoRemoto;
    private String nomeArquivoOriginal;

    // --- COMPONENTES ---
    private JTextField txtCodigo;
    private JTextField txtTipoRescisao;
    private JTextField txtDataRescisao;
    private JTextField txtResponsavel;
    private JTextField txtDataRegistro;
    private JTextArea txtMotivo;
    
    // Componentes do Documento
    private JTextField txtNomeDocumento;
    private JButton btnFechar;
    private JButton btnVisualizar;

    public ContratoVisualizarRescisao(int idContrato) {
        // The flags make the frame closable and iconifiable but neither resizable nor maximizable.
        super("Detalhes da Rescisão", false, true, false, true);
        this.idContrato = idContrato;

        aplicarTemaWindows();
        setSize(800, 500); 
        setFrameIcon(getIcone16("/icones/contrato/Contrato-Prontuario.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        // Centering is deferred because getDesktopPane returns null until the frame is added to a
        // desktop pane; the invoked code runs after the caller's current event work, and if the
        // frame still has no desktop, its position is left unchanged.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                Dimension f = getSize();
                setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
            }
        });
        
        // Runs last so that every field already exists when the query fills them; it may call
        // dispose while the constructor is still running.
        carregarDados();
    }

    private void inicializarComponentes() {
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar");

        // Cabeçalho
        txtCodigo = criarCampoReadonly(); 
        txtCodigo.setFont(new Font("SansSerif", Font.BOLD, 12));
        txtCodigo.setHorizontalAlignment(SwingConstants.CENTER);
        
        txtTipoRescisao = criarCampoReadonly();
        txtDataRescisao = criarCampoReadonly(); 
        txtDataRescisao.setHorizontalAlignment(SwingConstants.CENTER);
        
        txtResponsavel = criarCampoReadonly();
        txtDataRegistro = criarCampoReadonly(); 
        txtDataRegistro.setHorizontalAlignment(SwingConstants.CENTER);
        
        txtMotivo = new JTextArea();
        txtMotivo.setEditable(false);
        txtMotivo.setLineWrap(true);
        txtMotivo.setWrapStyleWord(true);
        txtMotivo.setBackground(new Color(240, 240, 240));

        // Documento
        txtNomeDocumento = criarCampoReadonly();
        txtNomeDocumento.setForeground(Color.BLUE);
        btnVisualizar = new JButton("Visualizar PDF", getIcone16("/icones/arquivos/PDF.png"));
        // Stays disabled unless carregarDados finds a non-empty remote file name.
        btnVisualizar.setEnabled(false);
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // ToolBar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // Three rows: the header panel, the reason panel that takes the spare height, and the
        // footer.
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]5[]"));
        
        // 1. Dados da Rescisão
        JPanel pnlDados = criarPainelComBordaAzul("Dados da Rescisão");
        // The first and third columns are fixed at 100 and 120 pixels and the middle one grows;
        // the three labels fill row one and wrap, so each field below sits under its label.
        pnlDados.setLayout(new MigLayout("fillx, insets 5", "[100!][grow][120!]", "[]2[]"));
        
        pnlDados.add(criarLabelAzul("Contrato")); 
        pnlDados.add(criarLabelAzul("Tipo de Rescisão")); 
        pnlDados.add(criarLabelAzul("Data da Rescisão"), "wrap");
        
        pnlDados.add(txtCodigo, "growx"); 
        pnlDados.add(txtTipoRescisao, "growx"); 
        pnlDados.add(txtDataRescisao, "growx");
        
        pnlMain.add(pnlDados, "growx, wrap");
        
        // 2. Motivo
        JPanel pnlMotivo = criarPainelComBordaAzul("Parecer / Motivo");
        pnlMotivo.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));
        pnlMotivo.add(new JScrollPane(txtMotivo), "grow");
        pnlMain.add(pnlMotivo, "grow, wrap");
        
        // 3. Rodapé
        JPanel pnlRodape = new JPanel(new MigLayout("fill, insets 0", "[50%][50%]", "[grow]"));
        
        JPanel pnlDoc = criarPainelComBordaAzul("Documento Anexado");
        pnlDoc.setLayout(new MigLayout("fill, insets 5", "[grow][140!]", "[]"));
        pnlDoc.add(txtNomeDocumento, "growx"); pnlDoc.add(btnVisualizar, "growx");
        pnlRodape.add(pnlDoc, "growx");
        
        JPanel pnlResp = criarPainelComBordaAzul("Registro do Sistema");
        pnlResp.setLayout(new MigLayout("fill, insets 5", "[grow][140!]", "[]"));
        pnlResp.add(txtResponsavel, "growx"); pnlResp.add(txtDataRegistro, "growx");
        pnlRodape.add(pnlResp, "growx");
        
        pnlMain.add(pnlRodape, "growx");
        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnFechar.addActionListener(e -> dispose());
        btnVisualizar.addActionListener(e -> acaoVisualizar());
    }

    private void carregarDados() {
        // dbUrl is null only when loading the settings failed, so there is nothing to connect to.
        if (dbUrl == null) {
            JOptionPane.showMessageDialog(this, "As configurações de conexão não foram carregadas. Impossível buscar os dados.", "Erro Crítico", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass)) {
            // The join supplies the contract's display code; if several termination rows match,
            // only the first is read.
            String sql = "SELECT r.*, c.codigo AS cod_contrato FROM tblcontrato_rescisao r " +
                         "JOIN tblcontratos c ON c.id = r.id_contrato WHERE r.id_contrato = ?";
                         
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, idContrato);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Preenchendo campos conforme nomes do Banco
                        txtCodigo.setText(rs.getString("cod_contrato"));
                        txtTipoRescisao.setText(rs.getString("tipo_rescisao"));
                        txtMotivo.setText(rs.getString("motivo"));
                        txtResponsavel.setText(rs.getString("usuario_responsavel"));
                        
                        // A null date or timestamp leaves its field empty instead of failing in
                        // format.
                        SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
                        if (rs.getDate("data_rescisao") != null) {
                            txtDataRescisao.setText(sdfData.format(rs.getDate("data_rescisao")));
                        }
                        
                        SimpleDateFormat sdfHora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        if (rs.getTimestamp("data_registro") != null) {
                            txtDataRegistro.setText(sdfHora.format(rs.getTimestamp("data_registro")));
                        }
                        
                        this.nomeArquivoOriginal = rs.getString("nome_arquivo_original");
                        this.nomeArquivoRemoto = rs.getString("nome_arquivo_remoto");
                        
                        // The button is enabled only when a remote file exists; a null or empty
                        // name shows the placeholder text.
                        if (nomeArquivoRemoto != null && !nomeArquivoRemoto.isEmpty()) {
                            txtNomeDocumento.setText(nomeArquivoOriginal);
                            btnVisualizar.setEnabled(true);
                        } else { 
                            txtNomeDocumento.setText("(Nenhum documento encontrado)"); 
                            btnVisualizar.setEnabled(false); 
                        }
                    } else {
                        // With no termination row, the user is told and the frame is disposed,
                        // even during construction.
                        JOptionPane.showMessageDialog(this, "Dados da rescisão não encontrados para este contrato.");
                        dispose();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, whether connecting, in SQL or reading a column, lands here, and the
            // fields keep whatever they held up to that point.
            JOptionPane.showMessageDialog(this, "Erro ao carregar dados da rescisão: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void acaoVisualizar() {
        // Guards for the state set by carregarDados and for a frame not yet placed on a desktop,
        // which has no place to add the viewer.
        if (nomeArquivoRemoto == null || nomeArquivoRemoto.isEmpty()) return;
        if (getDesktopPane() == null) return;

        VisualizadorPDF viewer = new VisualizadorPDF(nomeArquivoRemoto, "Rescisão: " + nomeArquivoOriginal, true);
        getDesktopPane().add(viewer);

        // Centering uses the viewer's current size, computed the same way as the deferred
        // centering in the constructor.
        viewer.setVisible(true);
        Dimension d = getDesktopPane().getSize();
        Dimension f = viewer.getSize();
        viewer.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
        
        // setSelected can throw PropertyVetoException if a listener vetoes; the viewer stays open
        // either way.
        try { viewer.setSelected(true); } catch (Exception ignored) {}
    }

    // --- UI Helpers ---
    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, 
                TitledBorder.LEFT, TitledBorder.TOP, 
                new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JTextField criarCampoReadonly() {
        JTextField t = new JTextField(); 
        t.setEditable(false); 
        t.setBackground(new Color(240, 240, 240));
        return t;
    }

    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton(); 
        b.setIcon(getIcone16(ico)); 
        b.setToolTipText(tip); 
        b.setFocusPainted(false); 
        return b;
    }
    
    private ImageIcon getIcone16(String cam) {
        // Hint 4 is Image.SCALE_SMOOTH; a missing resource or a load error falls through to the
        // blank icon below.
        try { URL u = getClass().getResource(cam); if(u != null) return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, 4)); } catch(Exception e){}
        // Type 2 is BufferedImage.TYPE_INT_ARGB, so the fallback is a fully transparent 16x16
        // image and callers never get null.
        return new ImageIcon(new BufferedImage(16, 16, 2));
    }
    
    private void aplicarTemaWindows() {
        // Sets the look and feel for the whole application, not just this frame; failure is
        // ignored and the current look stays.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { }
    }

    // --- Conexão ---
    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Both timeouts are 5000 ms, so an unreachable server fails after about five seconds
            // rather than hanging the constructor.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream is = connection.getInputStream()) {
                // Parses key=value lines; a missing key later yields null, which ends up as the
                // text null inside dbUrl.
                props.load(is);
                this.dbUser = props.getProperty("db.user");
                // db.pass defaults to an empty string; decrypt returns its input unchanged
                // whenever decryption fails.
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            }
        } catch (Exception e) { 
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Falha ao carregar configurações do servidor:\n" + e.getMessage(), "Erro de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String decrypt(String valorCifrado) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            // ECB with PKCS5 padding; the Base64 text is decoded first, and the plaintext bytes
            // become a String in the platform charset.
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(Cipher.DECRYPT_MODE, key);
            return new String(cifra.doFinal(Base64.getDecoder().decode(valorCifrado)));
        } catch (Exception e) { return valorCifrado; }
    }
}
