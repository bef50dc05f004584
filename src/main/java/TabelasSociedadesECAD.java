/*
 * Shows the sigla and name of every row in tblecad_sociedades in a read-only internal frame,
 * filtered by a single search term matched against both columns. The constructor loads database
 * settings from a local properties file, builds and lays out the widgets, registers centering for
 * when the frame joins a desktop, and runs an initial search. pesquisar opens a fresh JDBC
 * connection on each call and refills the table model. There is no add or delete path, and no ID
 * is kept in the model.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.io.FileInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

public class TabelasSociedadesECAD extends JInternalFrame {

    /**
     * A relative name, so the file is resolved against the process's working directory.
     */
    private static final String ARQUIVO_CONFIG = "parametros.ini";
    /**
     * Key bytes for AES decryption of db.pass; their length must be a valid AES key size, or
     * decrypt returns its input unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * These stay null when the settings file cannot be read, and pesquisar has no guard for that
     * case.
     */
    private String dbUrl, dbUser, dbPass;
    private JTextField txtBusca;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JLabel lblTotal;

    public TabelasSociedadesECAD() {
        super("Sociedades ECAD", false, true, true, true);
        setSize(600, 500);
        setFrameIcon(getIcone16("/icones/interface/Servidor.png"));

        // Settings must be loaded before the pesquisar call at the end of the constructor, and the
        // widgets must exist before montarLayout adds them.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();

        // Centering waits for ancestorAdded because getDesktopPane returns null before the frame
        // is placed on a desktop.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) { centralizar(); }
            public void ancestorRemoved(AncestorEvent event) {}
            public void ancestorMoved(AncestorEvent event) {}
        });

        pesquisar();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        txtBusca.setToolTipText("Busque por Sigla ou Nome da Sociedade");
        // Enter in the search field triggers the same query as the button.
        txtBusca.addActionListener(e -> pesquisar());

        modelo = new DefaultTableModel(new Object[]{"Sigla", "Nome da Sociedade"}, 0) {
            // Editing is disabled for every cell, which keeps the frame read-only.
            public boolean isCellEditable(int row, int column) { return false; }
        };

        tabela = new JTable(modelo);
        tabela.setRowHeight(25);
        tabela.getTableHeader().setReorderingAllowed(false);

        // Ajuste de tamanhos
        tabela.getColumnModel().getColumn(0).setPreferredWidth(100);
        // The sigla column is capped at 150 pixels, so extra width goes to the name column.
        tabela.getColumnModel().getColumn(0).setMaxWidth(150);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(400);

        // Centralizar a Sigla
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(0).setCellRenderer(center);

        lblTotal = new JLabel("Registros encontrados: 0");
    }

    private void montarLayout() {
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][grow][]", "[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pesquisa", TitledBorder.LEFT, TitledBorder.TOP));

        pnlFiltro.add(new JLabel("Buscar:"));
        pnlFiltro.add(txtBusca, "growx");
        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/consulta.png"));
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar);

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");

        // Rodapé condensado sem os botões de ação (Read-Only)
        JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
        pnlRodape.add(lblTotal);
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }

    private void pesquisar() {
        // Old rows are cleared first; if the query fails, the table stays empty and the label
        // keeps its old count.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();

        // Busca por sigla ou nome da sociedade
        StringBuilder sql = new StringBuilder();
        // WHERE 1=1 lets the optional clause start with AND without checking whether a WHERE is
        // already present.
        sql.append("SELECT sigla_sociedade, nome_sociedade FROM tblecad_sociedades WHERE 1=1 ");
        if (!termo.isEmpty()) {
            // The parentheses keep the OR inside the optional filter, so it combines with the rest
            // of the WHERE as a single condition.
            sql.append("AND (sigla_sociedade LIKE ? OR nome_sociedade LIKE ?) ");
        }
        sql.append("ORDER BY sigla_sociedade ASC");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            if (!termo.isEmpty()) {
                // One pattern is bound to both placeholders; for the term AB, a row matches when
                // either the sigla or the name contains AB.
                String like = "%" + termo + "%";
                ps.setString(1, like);
                ps.setString(2, like);
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modelo.addRow(new Object[]{
                            rs.getString("sigla_sociedade"),
                            rs.getString("nome_sociedade")
                    });
                }
            }
            lblTotal.setText("Registros encontrados: " + modelo.getRowCount());
        } catch (Exception ex) {
            // The error dialog uses the default message type; this is also where a missing
            // configuration surfaces, as the connection attempt throws.
            JOptionPane.showMessageDialog(this, "Erro ao buscar sociedades: " + ex.getMessage());
        }
    }

    // --- Métodos Utilitários Padrões do Sistema ---
    private void centralizarFrame(JInternalFrame frame) {
        Dimension d = getDesktopPane().getSize();
        Dimension f = frame.getSize();
        frame.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
    }
    public void centralizar() { if (getDesktopPane() != null) centralizarFrame(this); }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        // Any failure to open or parse the file is swallowed, leaving all three settings fields
        // null.
        try (FileInputStream arquivo = new FileInputStream(ARQUIVO_CONFIG)) {
            props.load(arquivo);
            dbUser = props.getProperty("db.user");
            dbPass = decrypt(props.getProperty("db.pass", ""));
            // Absent host, port or name keys become the literal text null inside the URL.
            dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        } catch (Exception ex) { /* sem configuração, a falha aparece na pesquisa */ }
    }
    private String decrypt(String valor) {
        // Same decryption as the other frame: Base64 decode, then AES/ECB/PKCS5Padding; on any
        // exception the raw value is returned and used as the password.
        try { SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); cipher.init(Cipher.DECRYPT_MODE, key); return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(valor))); } catch (Exception ex) { return valor; }
    }
    /**
     * Yields a 16x16 scaled icon, or null when the resource is absent or cannot be loaded.
     */
    private ImageIcon getIcone16(String path) { try { URL url = getClass().getResource(path); if (url == null) return null; return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
}
