/*
 * Searches pout-pourris in tblpoutpourri by title, code or ISWC and shows up to 500 matches in a
 * read-only table, opening VisualizarPoutPourri for a double-clicked row. Connection settings come
 * from an HTTP properties request made once in the constructor, before the first unfiltered
 * search; every later search reuses them and opens a fresh JDBC connection. The row id lives in a
 * zero-width first column that the open action reads back. The column indexes used for widths and
 * renderers follow the order of the colunas array and of the SELECT.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ConsultaPoutPourris extends JInternalFrame {

    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * Null until carregarConfiguracoes gets a 200 reply with the properties; pesquisar refuses to
     * run while dbUrl or dbUser is null.
     */
    private String dbUrl, dbUser, dbPass;
    /**
     * Passed on to each VisualizarPoutPourri opened from the list.
     */
    private String usuarioLogado;

    private JTextField txtBusca;
    private JRadioButton rdoTitulo, rdoCodigo, rdoIswc;
    private ButtonGroup bgFiltro;

    private JTable tabelaPout;
    private DefaultTableModel modeloPout;

    public ConsultaPoutPourris(String usuarioLogado) {
        super("Consulta de Pout-Pourris", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        setSize(800, 500);
        setFrameIcon(getIcone16("/icones/poutpourri/PoutPourri.png"));

        // Settings come first because the pesquisar call at the end of this sequence needs them;
        // components are created before they are laid out and given listeners.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();
        pesquisar();

        // Centralização
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                this.setLocation((d.width - this.getWidth()) / 2, (d.height - this.getHeight()) / 2);
            }
        });
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // 5000 ms limits on connecting and on reading keep a missing server from blocking the
            // constructor indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only status 200 loads the properties; any other code is logged to stderr and the
            // connection fields stay null.
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    props.load(in);
                }
                this.dbUser = props.getProperty("db.user");
                // The password property may be stored encrypted; decrypt returns it unchanged when
                // it cannot be decrypted.
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            } else {
                System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
           // Errors are only logged here; the missing-settings warning appears later, from
           // pesquisar.
           System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    /**
     * Reverses a Base64 plus AES/ECB/PKCS5Padding encoding under a fixed key and reads the bytes
     * in the platform default charset; on any exception the argument is returned as it came.
     */
    private String decrypt(String strToDecrypt) {
        try {
            final String SECRET_KEY = "CHANGE_ME_16BYTE";
            SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)));
        } catch (Exception e) { return strToDecrypt; }
    }

    /**
     * Each call opens a separate connection, which the try-with-resources in pesquisar closes.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        rdoTitulo = new JRadioButton("Título", true);
        rdoCodigo = new JRadioButton("Código");
        rdoIswc = new JRadioButton("ISWC");

        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoTitulo); bgFiltro.add(rdoCodigo); bgFiltro.add(rdoIswc);

        // Tabela de Pout-Pourris
        String[] colunas = {"ID", "Código", "Título do Pout-Pourri", "Duração", "ISWC", "ECAD", "Cadastro"};
        // All cells are read-only; the table only shows query results.
        modeloPout = new DefaultTableModel(colunas, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabelaPout = new JTable(modeloPout);
        tabelaPout.setRowHeight(22);
        tabelaPout.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // At most one row can be selected, and that is the row acaoAbrirVisualizar opens.
        tabelaPout.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Ocultando o ID
        ocultarColuna(tabelaPout, 0);

        // Larguras das colunas
        definirLarguraCol(tabelaPout, 1, 70);  // Código
        definirLarguraCol(tabelaPout, 2, 260); // Título
        definirLarguraCol(tabelaPout, 3, 70);  // Duração
        definirLarguraCol(tabelaPout, 4, 100); // ISWC
        definirLarguraCol(tabelaPout, 5, 100); // ECAD
        definirLarguraCol(tabelaPout, 6, 85);  // Cadastro

        // One shared renderer centers Código, Duração and Cadastro (columns 1, 3 and 6); the other
        // columns keep default alignment.
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabelaPout.getColumnModel().getColumn(1).setCellRenderer(center);
        tabelaPout.getColumnModel().getColumn(3).setCellRenderer(center);
        tabelaPout.getColumnModel().getColumn(6).setCellRenderer(center);
    }

    private void montarLayout() {
        // The filter panel sits on top at its natural height and the table fills the rest.
        JPanel main = new JPanel(new MigLayout("fill, insets 4", "[grow]", "[][grow]"));

        // Painel de filtros
        JPanel pnlFiltro = new JPanel(new MigLayout("fillx, insets 5", "[][][][grow][120!]", "[]5[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtros de Pesquisa", 1, 2, new Font("Tahoma", Font.PLAIN, 11), AZUL_LABEL));

        pnlFiltro.add(rdoTitulo);
        pnlFiltro.add(rdoCodigo);
        pnlFiltro.add(rdoIswc, "wrap");

        // Spans four columns so the button added next lands in the fixed 120-pixel fifth column,
        // with both held at 25 pixels high.
        pnlFiltro.add(txtBusca, "span 4, growx, h 25!");

        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "width 120!, h 25!");

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabelaPout), "grow");

        setContentPane(main);
    }

    private void configurarEventos() {
        // Pressing Enter in the field searches, the same as the button.
        txtBusca.addActionListener(e -> pesquisar());
        tabelaPout.addMouseListener(new MouseAdapter() {
            // The viewer opens only on a double click while a row is selected.
            public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && tabelaPout.getSelectedRow() != -1) acaoAbrirVisualizar(); }
        });
    }

    private void pesquisar() {
        // Guards against a failed settings load, so no connection is tried.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar ao banco de dados. Verifique sua conexão com a internet.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cleared before querying, so on error the table ends up empty.
        modeloPout.setRowCount(0);
        String termo = txtBusca.getText().trim();

        // Consulta na tabela tblpoutpourri
        StringBuilder sql = new StringBuilder("SELECT id, codigo_poutpourri, titulo, duracao_total, iswc, cod_ecad, data_cadastro FROM tblpoutpourri WHERE 1=1 ");
        // A blank term skips the filter and returns every row up to LIMIT 500, ordered by title.
        // Otherwise the single selected radio, with Título selected at start, picks the one column
        // compared, so a non-empty term always has exactly one placeholder.
        if (!termo.isEmpty()) {
            if (rdoTitulo.isSelected()) sql.append("AND titulo LIKE ? ");
            else if (rdoCodigo.isSelected()) sql.append("AND codigo_poutpourri LIKE ? ");
            else if (rdoIswc.isSelected()) sql.append("AND iswc LIKE ? ");
        }
        sql.append("ORDER BY titulo ASC LIMIT 500");

        try (Connection conn = getConexao();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            // Contains match: the term ABC is bound as %ABC% and matches it anywhere in the chosen
            // column.
            if (!termo.isEmpty()) ps.setString(1, "%" + termo + "%");

            ResultSet rs = ps.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                // Row order must match the colunas array. The id is stored as an Integer for the
                // cast in acaoAbrirVisualizar, and duracao_total is kept as text. A null
                // data_cadastro gives an empty cell, otherwise a dd/MM/yyyy date.
                modeloPout.addRow(new Object[]{
                    rs.getInt("id"),
                    rs.getString("codigo_poutpourri"),
                    rs.getString("titulo"),
                    rs.getString("duracao_total"),
                    rs.getString("iswc"),
                    rs.getString("cod_ecad"),
                    rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : ""
                });
            }
        } catch (Exception e) {
            // Every exception is printed and reported in an error dialog, and the table stays
            // empty.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao pesquisar pout-pourris: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void acaoAbrirVisualizar() {
        // No row sorter is installed, so the selected view row is also the model row read below.
        int row = tabelaPout.getSelectedRow();
        if (row == -1) return;
        int idPout = (int) modeloPout.getValueAt(row, 0);
        // With no desktop pane there is nowhere to add the viewer.
        if (getDesktopPane() == null) return;

        // Only the id and the user are handed over; no refresh callback is passed, unlike the one
        // ConsultaColetivos gives its viewer.
        VisualizarPoutPourri tela = new VisualizarPoutPourri(idPout, usuarioLogado);
        getDesktopPane().add(tela);
        tela.setVisible(true);

        Dimension d = getDesktopPane().getSize();
        Dimension f = tela.getSize();
        // Centered on the desktop from the viewer's size once it has been added.
        tela.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);

        try {
            // Activates the viewer; a vetoed selection is only printed.
            tela.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides a column by collapsing its minimum, maximum and current width to 0 while its values
     * stay in the model.
     */
    private void ocultarColuna(JTable tabela, int idx) {
        tabela.getColumnModel().getColumn(idx).setMinWidth(0);
        tabela.getColumnModel().getColumn(idx).setMaxWidth(0);
        tabela.getColumnModel().getColumn(idx).setWidth(0);
    }

    /**
     * Sets only the preferred width; the table's resize mode can still stretch columns.
     */
    private void definirLarguraCol(JTable tabela, int colunas, int largura) {
        tabela.getColumnModel().getColumn(colunas).setPreferredWidth(largura);
    }

    /**
     * Returns a 16x16 scaled classpath icon, or null on any failure such as an absent resource.
     */
    private ImageIcon getIcone16(String path) {
        try {
            URL imgURL = getClass().getResource(path);
            return new ImageIcon(new ImageIcon(imgURL).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
