/*
 * Lists distribution genres in a one-column, read-only table with a search box, inside an internal
 * frame. Construction downloads remote connection properties, decrypts the password, builds the
 * table and MigLayout panels, then runs an unfiltered query. Each search opens its own JDBC
 * connection, adds an optional LIKE filter on the genre column, refills the shared model in
 * ascending order and updates the record counter. The three database fields are set only by the
 * configuration loader and read by every search.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * CONSULTA PARA TABELA DE GENEROS DE DISTRIBUICAO (tbldistribuicao_generos) DE DIREITOS AUTORAIS E CONEXOS
 * Exibe um JInternalFrame que consulta uma tabela no MySQL remoto, com layout (MigLayout)
 * e centralização no desktop.
 */
public class TabelasGenerosDistribuicao extends JInternalFrame {

    // Configurações de Conexão
    private static final String URL_CONFIG = "http://config.example/app/includes/parametros.php";
    /**
     * Used as raw AES key bytes by decrypt; a length other than 16, 24 or 32 bytes makes
     * decryption fail and the password pass through unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * Stay null when the properties download fails, which pesquisar treats as a reason to stop.
     */
    private String dbUrl, dbUser, dbPass;
    private JTextField txtBusca;
    private JTable tabela;
    /**
     * Emptied and repopulated on every search.
     */
    private DefaultTableModel modelo;
    private JLabel lblTotal;

    public TabelasGenerosDistribuicao() {
        // Fixed size but closable, maximizable and iconifiable, per the boolean flags.
        super("Gêneros de Distribuição", false, true, true, true);
        this.setSize(500, 500);
        this.setFrameIcon(getIcone16("/icones/interface/Servidor.png"));
        
        // pesquisar needs the components and the loaded configuration, so both steps must precede
        // the initial search.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        
        // Centralização automática
        this.addAncestorListener(new AncestorListener() {
            // Fires once the frame joins a container, when getDesktopPane can finally return a
            // pane to center in.
            @Override
            public void ancestorAdded(AncestorEvent event) { centralizar(); }
            @Override public void ancestorRemoved(AncestorEvent event) {}
            @Override public void ancestorMoved(AncestorEvent event) {}
        });

        pesquisar(); // Carrega dados iniciais ao abrir
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        txtBusca.setToolTipText("Busque pelo Gênero de Distribuição");
        // Enter in the search field triggers the same query as the button.
        txtBusca.addActionListener(e -> pesquisar());

        // Modelo da Tabela (uma coluna)
        modelo = new DefaultTableModel(new Object[]{"Gênero Distribuição"}, 0) {
            // Forces every cell to read-only.
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };

        tabela = new JTable(modelo);
        tabela.setRowHeight(25);
        // Header dragging is disabled so the view keeps a fixed column order.
        tabela.getTableHeader().setReorderingAllowed(false);
        
        // Alinhamento central na tabela
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        // The only column is centered.
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(0).setCellRenderer(center);

        lblTotal = new JLabel("Registros encontrados: 0");
    }

    private void montarLayout() {
        // Three stacked rows; only the middle one, holding the table, grows vertically.
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        // Painel de Filtros & Pesquisa
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][grow][]", "[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Pesquisa", TitledBorder.LEFT, TitledBorder.TOP));
        
        pnlFiltro.add(new JLabel("Buscar:"));
        pnlFiltro.add(txtBusca, "growx");
        
        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/consulta.png"));
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar);
        main.add(pnlFiltro, "growx, wrap");

        // Tabela Grid
        main.add(new JScrollPane(tabela), "grow, wrap");

        // Rodapé Info
        JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
        pnlRodape.add(lblTotal);
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }

    private void pesquisar() {
        // A missing dbUrl or dbUser means configuration never loaded, so the search stops with a
        // dialog before touching the model.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Cleared first, so a failed query leaves an empty table and an unchanged counter.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();
        
        StringBuilder sql = new StringBuilder();
        // WHERE 1=1 allows the filter to be appended as a plain AND clause.
        sql.append("SELECT genero_distribuicao FROM tbldistribuicao_generos WHERE 1=1 ");
        
        if (!termo.isEmpty()) {
            // Added only for a non-blank term; the single placeholder is bound below under the
            // same condition.
            sql.append("AND genero_distribuicao LIKE ? ");
        }
        
        sql.append("ORDER BY genero_distribuicao ASC");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            
            if (!termo.isEmpty()) {
                // Contains match: the term rock becomes %rock% and matches any genre with that
                // substring; user-typed % or _ act as wildcards.
                ps.setString(1, "%" + termo + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modelo.addRow(new Object[]{
                        rs.getString("genero_distribuicao")
                    });
                }
            }
            lblTotal.setText("Registros encontrados: " + modelo.getRowCount());
        } 
        catch (Exception ex) {
            // Covers connection, SQL and read errors alike; the message is shown and the method
            // returns.
            JOptionPane.showMessageDialog(this, "Erro ao buscar gêneros: " + ex.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Método de centralização manual
    private void centralizarFrame(JInternalFrame frame) {
        // Example: a 1000x700 desktop and the 500x500 frame give location (250, 100); a smaller
        // desktop gives negative coordinates, left unclamped.
        Dimension dimTela = getDesktopPane().getSize();
        Dimension dimFrame = frame.getSize();
        frame.setLocation((dimTela.width - dimFrame.width) / 2, (dimTela.height - dimFrame.height) / 2);
    }

    /**
     * Guards against a null desktop pane when called before the frame is placed.
     */
    public void centralizar() {
        if (getDesktopPane() != null) centralizarFrame(this);
    }

    // Carrega a configuração de conexão a partir do servidor
    private void carregarConfiguracoes() {
        // Missing db.user leaves dbUser null and blocks searching; missing host, port or name end
        // up as the text null in the URL.
        Properties props = new Properties();
        try {
            URL url = new URL(URL_CONFIG);
            try (InputStream is = url.openStream()) {
                props.load(is);
                this.dbUser = props.getProperty("db.user");
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + 
                             props.getProperty("db.port") + "/" + props.getProperty("db.name");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + ex.getMessage(), "Falha de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Base64-decodes, then AES/ECB/PKCS5Padding-decrypts with the fixed key; on any exception the
     * original text is returned, so an undecryptable value is used as given.
     */
    private String decrypt(String encryptedText) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)));
        } catch (Exception e) { return encryptedText; }
    }

    /**
     * Returns a smoothed 16x16 icon, or null if the classpath resource is missing or loading
     * throws.
     */
    private ImageIcon getIcone16(String path) {
        try {
            URL imgURL = getClass().getResource(path);
            if (imgURL != null) {
                ImageIcon icon = new ImageIcon(imgURL);
                return new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            }
        } catch (Exception e) { return null; }
        return null;
    }
}
