/*
 * Lists collectives from tblcoletivos in an internal frame, filtered by a term on name, code or
 * pseudonym, and opens a VisualizarColetivo window for a double-clicked row. The constructor fixes
 * the order of work: database settings are fetched over HTTP, components are built, laid out and
 * wired, and then an unfiltered search fills the table. Each search opens its own JDBC connection
 * from the fields carregarConfiguracoes filled, and only warns when those stayed null. A hidden
 * first column keeps each row's id so the viewer can be opened for the selected row.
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

public class ConsultaColetivos extends JInternalFrame {

    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * Filled only by carregarConfiguracoes after an HTTP 200 reply and null otherwise, which is
     * the condition pesquisar checks before touching the database.
     */
    private String dbUrl, dbUser, dbPass;
    /**
     * Not used by the search itself; it is handed to each VisualizarColetivo opened from the
     * table.
     */
    private String usuarioLogado;

    private JTextField txtBusca;
    private JRadioButton rdoNome, rdoCodigo, rdoPseudonimo;
    private ButtonGroup bgFiltro;

    private JTable tabelaColetivos;
    private DefaultTableModel modeloColetivos;

    public ConsultaColetivos(String usuarioLogado) {
        super("Consulta de Coletivos", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        setSize(750, 450);
        setFrameIcon(getIcone16("/icones/coletivos/Consulta.png"));

        // Must run before the pesquisar call below, which reads dbUrl and dbUser;
        // inicializarComponentes must also precede montarLayout and configurarEventos, which add
        // and wire the components it creates.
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
            // Connect and read are each bounded to 5000 ms, so an unreachable server cannot hold
            // up the constructor indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 leaves the connection fields null; the code is only
            // logged.
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    props.load(in);
                }
                this.dbUser = props.getProperty("db.user");
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            } else {
                System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
           // Failures such as a timeout or I/O error are only logged; the user learns of them
           // through the warning pesquisar shows.
           System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    /**
     * Base64-decodes the value and decrypts it with AES/ECB/PKCS5Padding under a fixed key made
     * from the key string's bytes, reading the result in the platform default charset; any
     * failure, such as text that is not Base64, returns the input unchanged.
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
     * Opens a new connection on every call; pesquisar closes it through try-with-resources.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        rdoNome = new JRadioButton("Nome", true);
        rdoCodigo = new JRadioButton("Código");
        rdoPseudonimo = new JRadioButton("Pseudônimo");

        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoNome); bgFiltro.add(rdoCodigo); bgFiltro.add(rdoPseudonimo);

        String[] colunas = {"ID", "Código", "Nome do Coletivo", "Pseudônimo", "Tipo", "Cadastro"};
        // Every cell is read-only, so the table only displays query results.
        modeloColetivos = new DefaultTableModel(colunas, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabelaColetivos = new JTable(modeloColetivos);
        tabelaColetivos.setRowHeight(22);
        tabelaColetivos.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // Single selection means getSelectedRow names the one row the viewer will open.
        tabelaColetivos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Ocultando o ID
        tabelaColetivos.getColumnModel().getColumn(0).setMinWidth(0);
        // Column 0 is collapsed to zero width rather than removed, so the id stays in the model
        // where acaoAbrirVisualizar reads it.
        tabelaColetivos.getColumnModel().getColumn(0).setMaxWidth(0);
        tabelaColetivos.getColumnModel().getColumn(0).setWidth(0);

        // Larguras das colunas
        tabelaColetivos.getColumnModel().getColumn(1).setPreferredWidth(70);  // Código
        tabelaColetivos.getColumnModel().getColumn(2).setPreferredWidth(230); // Nome
        tabelaColetivos.getColumnModel().getColumn(3).setPreferredWidth(150); // Pseudônimo
        tabelaColetivos.getColumnModel().getColumn(4).setPreferredWidth(100); // Tipo
        tabelaColetivos.getColumnModel().getColumn(5).setPreferredWidth(85);  // Cadastro

        // One shared renderer centers Código and Cadastro; the other columns keep default
        // alignment.
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabelaColetivos.getColumnModel().getColumn(1).setCellRenderer(center);
        tabelaColetivos.getColumnModel().getColumn(5).setCellRenderer(center);
    }

    private void montarLayout() {
        // Two rows: the filter panel at its natural height and the table, which takes all
        // remaining space.
        JPanel main = new JPanel(new MigLayout("fill, insets 4", "[grow]", "[][grow]"));

        // Painel de filtros
        JPanel pnlFiltro = new JPanel(new MigLayout("fillx, insets 5", "[][][][grow][120!]", "[]5[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtros de Pesquisa", 1, 2, new Font("Tahoma", Font.PLAIN, 11), AZUL_LABEL));

        pnlFiltro.add(rdoNome);
        pnlFiltro.add(rdoCodigo);
        pnlFiltro.add(rdoPseudonimo, "wrap");

        // Spans the first four of the five columns, so the button added next falls into the fixed
        // 120-pixel fifth column; both are held at 25 pixels high.
        pnlFiltro.add(txtBusca, "span 4, growx, h 25!");

        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "width 120!, h 25!");

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabelaColetivos), "grow");

        setContentPane(main);
    }

    private void configurarEventos() {
        // Enter in the search field runs the same search as the button.
        txtBusca.addActionListener(e -> pesquisar());
        tabelaColetivos.addMouseListener(new MouseAdapter() {
            // Opens the viewer only on a double click while a row is selected; single clicks just
            // select.
            public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && tabelaColetivos.getSelectedRow() != -1) acaoAbrirVisualizar(); }
        });
    }

    private void pesquisar() {
        // Null settings mean carregarConfiguracoes failed, so no connection is attempted.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar ao banco de dados. Verifique sua conexão com a internet.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cleared first, so a failed query leaves the table empty rather than showing old rows.
        modeloColetivos.setRowCount(0);
        String termo = txtBusca.getText().trim();

        StringBuilder sql = new StringBuilder("SELECT id_coletivo, codigo, nome_coletivo, pseudonimo, tipo_coletivo, data_cadastro FROM tblcoletivos WHERE 1=1 ");
        // A blank term adds no condition and lists every collective, capped by LIMIT 500. The
        // three radios share a ButtonGroup and Nome starts selected, so exactly one is selected
        // and a non-empty term adds exactly one placeholder.
        if (!termo.isEmpty()) {
            if (rdoNome.isSelected()) sql.append("AND nome_coletivo LIKE ? ");
            else if (rdoCodigo.isSelected()) sql.append("AND codigo LIKE ? ");
            else if (rdoPseudonimo.isSelected()) sql.append("AND pseudonimo LIKE ? ");
        }
        sql.append("ORDER BY nome_coletivo ASC LIMIT 500");

        try (Connection conn = getConexao();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            // Wrapped for a contains match: typing 12 binds %12%; a % or _ typed by the user also
            // acts as a LIKE wildcard.
            if (!termo.isEmpty()) ps.setString(1, "%" + termo + "%");

            ResultSet rs = ps.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                // Values follow the column order; the id is boxed as Integer, which
                // acaoAbrirVisualizar casts back to int. A null data_cadastro shows as an empty
                // cell, otherwise as dd/MM/yyyy.
                modeloColetivos.addRow(new Object[]{
                    rs.getInt("id_coletivo"),
                    rs.getString("codigo"),
                    rs.getString("nome_coletivo"),
                    rs.getString("pseudonimo"),
                    rs.getString("tipo_coletivo"),
                    rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : ""
                });
            }
        } catch (Exception e) {
            // Any failure, including a connection error, is printed and shown in an error dialog.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao pesquisar coletivos: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void acaoAbrirVisualizar() {
        // No row sorter is installed, so the selected view row is also the model row read below.
        int row = tabelaColetivos.getSelectedRow();
        if (row == -1) return;
        int idColetivo = (int) modeloColetivos.getValueAt(row, 0);
        // Without a desktop pane there is nowhere to place the viewer, so nothing opens.
        if (getDesktopPane() == null) return;

        // pesquisar is handed over as a callback, giving the viewer a way to refresh this list.
        VisualizarColetivo tela = new VisualizarColetivo(idColetivo, usuarioLogado, this::pesquisar);
        getDesktopPane().add(tela);
        tela.setVisible(true);

        Dimension d = getDesktopPane().getSize();
        Dimension f = tela.getSize();
        // Centered from the viewer's own size once it has been added and shown.
        tela.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);

        try {
            // Activates the viewer; a vetoed selection is only printed.
            tela.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a classpath image scaled to 16x16; any failure, such as a missing resource, yields
     * null.
     */
    private ImageIcon getIcone16(String path) {
        try {
            URL imgURL = getClass().getResource(path);
            return new ImageIcon(new ImageIcon(imgURL).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
