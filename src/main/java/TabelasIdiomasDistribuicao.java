/*
 * Lists distribution language names from table tbldistribuicao_idiomas in a read-only, one-column
 * table inside an internal frame, with an optional substring search. The constructor first
 * downloads the database settings, then creates the components and layout, and finally calls
 * pesquisar for the first load. pesquisar relies on the settings fields and on modelo and
 * txtBusca, which is why it runs last. Later searches start from Enter in the text field or from
 * the Pesquisar button, and each one replaces the table contents and updates the total label.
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
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class TabelasIdiomasDistribuicao extends JInternalFrame {

    private static final String URL_CONFIG = "http://servidor.example/includes/parametros.php";
    /**
     * AES key material for decrypt, taken from its bytes in the default charset. A byte count that
     * is not a valid AES key length makes decryption fail, so the encrypted text is returned
     * unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Filled only by carregarConfiguracoes. They remain null after a failed download, and
     * pesquisar tests for that before opening a connection.
     */
    private String dbUrl, dbUser, dbPass;

    private JTextField txtBusca;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JLabel lblTotal;

    public TabelasIdiomasDistribuicao() {
        // Not resizable, but closable, maximizable and iconifiable.
        super("Idiomas de Distribuição", false, true, true, true);
        setSize(500, 500);
        setFrameIcon(getIcone16("/icones/interface/Servidor.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();

        // Centers the frame when it is added to a hierarchy. Before it sits in a desktop pane,
        // getDesktopPane is null and centralizar skips the move.
        addAncestorListener(new AncestorListener() {
            @Override public void ancestorAdded(AncestorEvent e) { centralizar(); }
            @Override public void ancestorMoved(AncestorEvent e) {}
            @Override public void ancestorRemoved(AncestorEvent e) {}
        });

        pesquisar();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        txtBusca.setToolTipText("Busque pelo Idioma");
        txtBusca.addActionListener(e -> pesquisar());

        // Every cell is reported as not editable, so the list can only be read.
        modelo = new DefaultTableModel(
            new Object[] { "Idioma Distribuição" }, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };

        tabela = new JTable(modelo);
        tabela.setRowHeight(25);
        tabela.getTableHeader().setReorderingAllowed(false);

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(JLabel.CENTER);
        tabela.getColumnModel().getColumn(0).setCellRenderer(center);

        lblTotal = new JLabel("Registros encontrados: 0");
    }

    private void montarLayout() {
        // The single column stretches horizontally. Of the rows for filter, table and footer, only
        // the table row takes the extra height.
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

        JScrollPane scroll = new JScrollPane(tabela);
        main.add(scroll, "grow, wrap");

        JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
        pnlRodape.add(lblTotal);
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }

    private void pesquisar() {
        // A null dbUrl means configuration loading failed before the URL was built. dbPass is not
        // checked because a missing db.pass ends up as an empty string.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this,
                "As configurações de banco de dados não foram carregadas corretamente.",
                "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Rows are removed before querying, so an error leaves the table empty while the label
        // still shows the previous count.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT idioma_distribuicao ");
        sql.append("FROM tbldistribuicao_idiomas ");
        // The constant-true condition lets the LIKE filter always be appended with AND.
        sql.append("WHERE 1=1 ");

        if (!termo.isEmpty()) {
            sql.append("AND idioma_distribuicao LIKE ? ");
        }
        sql.append("ORDER BY idioma_distribuicao ASC");

        // A new connection is opened for each search, and try-with-resources closes it and the
        // statement on success or failure.
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            // The parameter is bound only when the LIKE clause exists. For example, the term ing
            // becomes %ing% and matches any language containing ing, while an empty term returns
            // every row sorted ascending.
            if (!termo.isEmpty()) ps.setString(1, "%" + termo + "%");

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    modelo.addRow(new Object[] {
                        rs.getString("idioma_distribuicao")
                    });
                }
            }
            lblTotal.setText("Registros encontrados: " + modelo.getRowCount());

        } catch (Exception ex) {
            // Every exception from connecting, preparing or reading arrives here, and lblTotal is
            // left untouched.
            JOptionPane.showMessageDialog(this,
                "Erro ao buscar idiomas: " + ex.getMessage(),
                "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try (InputStream in = new URL(URL_CONFIG).openStream()) {
            props.load(in);
            // Null when the property is absent, which makes pesquisar refuse to run.
            this.dbUser = props.getProperty("db.user");
            this.dbPass = decrypt(props.getProperty("db.pass", ""));
            // Absent host, port or name properties are concatenated as the text null, so the
            // mistake only shows when connecting.
            this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host")
                       + ":" + props.getProperty("db.port")
                       + "/" + props.getProperty("db.name");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                "Erro ao baixar configurações do servidor:\n" + e.getMessage(),
                "Falha de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Em caso de falha, devolve o texto recebido sem alteração
    private String decrypt(String enc) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input is Base64 text. It is decoded, then decrypted with AES/ECB/PKCS5Padding,
            // and the bytes are turned back into a String using the default charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(enc)));
        } catch (Exception e) { return enc; }
    }

    private void centralizarFrame(JInternalFrame j) {
        Dimension di = getDesktopPane().getSize();
        Dimension fi = j.getSize();
        // For example, a 1200x900 desktop and a 500x500 frame place the frame at (350, 200). A
        // desktop smaller than the frame gives negative coordinates.
        j.setLocation((di.width - fi.width) / 2, (di.height - fi.height) / 2);
    }

    public void centralizar() {
        // Skips the move while the frame is not inside a desktop pane.
        if (getDesktopPane() != null) centralizarFrame(this);
    }

    private ImageIcon getIcone16(String caminho) {
        try {
            URL url = getClass().getResource(caminho);
            // A resource that cannot be found returns null instead of failing.
            if (url == null) return null;
            // The image is shrunk or stretched to 16x16 with smooth scaling.
            return new ImageIcon(new ImageIcon(url).getImage()
                        .getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
