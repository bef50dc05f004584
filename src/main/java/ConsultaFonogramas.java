/*
 * Shows a searchable list of phonogram records inside an internal frame and fills a detail strip
 * from the selected row. The constructor first loads database settings over HTTP and decrypts the
 * password, then builds components, layout and listeners, and runs an initial search. Every search
 * opens its own JDBC connection with the shared dbUrl, dbUser and dbPass fields, rebuilds the
 * table model, and clears the details. The model keeps fourteen columns: the first and the last
 * six are hidden from the grid but read back by the detail fields. A double click opens
 * VisualizarFonograma for the row's ID.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * Permite pesquisar e visualizar fonogramas.
 * Exibição híbrida: Mostra Título da Obra OU Título do Pot-Pourri na coluna "Obra / Pot-Pourri".
 */
public class ConsultaFonogramas extends JInternalFrame {

    // --- CONFIGURAÇÕES DE CONEXÃO ---
    private String usuarioLogado;
    /**
     * Source of the properties (db.user, db.pass, db.host, db.port, db.name) that
     * carregarConfiguracoes turns into the connection fields.
     */
    private static final String URL_PARAMETROS = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Used as the raw AES key bytes in decrypt, so it has to be a valid AES key length for
     * Cipher.init to succeed.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    /**
     * These stay null until carregarConfiguracoes succeeds; buscarFonogramas and carregarSituacoes
     * check dbUrl and dbUser for null before connecting.
     */
    private String dbUrl, dbUser, dbPass;

    // --- COMPONENTES GRÁFICOS ---
    private JTextField txtPesquisa;
    /**
     * Index 0 is always "TODAS", which means no status filter; the database statuses are appended
     * after it asynchronously.
     */
    private JComboBox<String> cboFiltroSituacao;
    private JButton btnBuscar, btnLimpar, btnFechar;

    // Tabela (Grid)
    private JTable tabela;
    /**
     * Holds all fourteen columns, including the ones hidden in the grid, so detail values are read
     * from the model and not from visible cells.
     */
    private DefaultTableModel modeloTabela;

    // Painel de Detalhes (apenas para campos não visíveis na tabela)
    private JTextField txtDetDataGravacao, txtDetDataLancamento, txtDetDataEmissao;
    private JTextField txtDetGenero, txtDetGra, txtDetDuracao;

    /**
     * The order of the calls matters: configuration must be loaded before inicializarComponentes,
     * because that method starts carregarSituacoes, which needs the connection fields.
     */
    public ConsultaFonogramas(String usuarioLogado) {
        super("Consulta de Fonogramas", true, true, true, true);
        this.usuarioLogado = usuarioLogado;

        // The look and feel is set before any component is created, so the new components pick up
        // the system theme.
        aplicarTemaWindows();
        setSize(1000, 600);
        try {
            setFrameIcon(new ImageIcon(getClass().getResource("/icones/fonogramas/Fonograma.png")));
        } catch (Exception e) {}

        // If this fails, the fields stay null and the initial search below only shows a warning
        // dialog.
        carregarConfiguracoes();
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        // Fills the grid as soon as the frame opens, with an empty term and the status filter set
        // to "TODAS".
        buscarFonogramas();
    }

    // --- BANCO DE DADOS ---
    private void carregarConfiguracoes() {
        // The response body is read as a Java properties file; a non-200 status or any exception
        // only prints to stderr and leaves the fields null.
        Properties props = new Properties();
        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    props.load(in);
                }
                dbUser = props.getProperty("db.user");
                // The empty-string default keeps decrypt from receiving null; a value that cannot
                // be decrypted comes back as given.
                dbPass = decrypt(props.getProperty("db.pass", ""));
                // Missing host, port or name properties are concatenated as the text "null", so
                // the URL is built but the later connection fails.
                dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" +
                        props.getProperty("db.port") + "/" + props.getProperty("db.name");
            } else {
                System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + connection.getResponseCode());
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    /**
     * Base64-decodes the input, then AES-decrypts it with the class key; any failure (bad Base64,
     * wrong padding, wrong key) returns the input text unchanged.
     */
    private String decrypt(String textoCifrado) {
        try {
            SecretKeySpec chaveAES = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(Cipher.DECRYPT_MODE, chaveAES);
            return new String(cifra.doFinal(Base64.getDecoder().decode(textoCifrado)));
        } catch (Exception e) {
            return textoCifrado;
        }
    }

    /**
     * Each caller opens a new connection and closes it with try-with-resources; no connection is
     * kept between searches.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    // --- UI SETUP ---
    private void inicializarComponentes() {
        txtPesquisa = new JTextField();

        cboFiltroSituacao = new JComboBox<>();
        cboFiltroSituacao.addItem("TODAS");
        // Runs on a background worker, so its items can arrive after the constructor has returned.
        carregarSituacoes();

        btnBuscar = new JButton("Buscar");
        btnLimpar = new JButton("Limpar");
        btnFechar = new JButton("Fechar");

        // Column positions are relied on elsewhere: configurarColunasTabela hides 0 and 8-13,
        // atualizarDetalhes reads 8-13, and abrirVisualizacao reads the ID at 0.
        String[] colunas = {
                "ID",                        // 0
                "Código",                    // 1
                "Obra / Pot-Pourri",         // 2
                "ISRC",                      // 3
                "Intérprete",                // 4
                "Tipo Gravação",             // 5
                "Data Cadastro",             // 6
                "Situação",                  // 7
                "Data Grav.",                // 8
                "Data Lanc.",                // 9
                "Data Emiss.",               // 10
                "Gênero",                    // 11
                "GRA",                       // 12
                "Duração"                    // 13
        };

        // Every cell is read-only, so a double click opens the record view and never starts a cell
        // edit.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };

        tabela = new JTable(modeloTabela);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.setRowHeight(23);

        // Must run after the table is created and before the layout is built, since it changes
        // widths on the table's column model.
        configurarColunasTabela();

        // Componentes de Detalhes (Intermediário)
        txtDetDataGravacao = criarFieldDetalhe();
        txtDetDataLancamento = criarFieldDetalhe();
        txtDetDataEmissao = criarFieldDetalhe();
        txtDetGenero = criarFieldDetalhe();
        txtDetGra = criarFieldDetalhe();
        txtDetDuracao = criarFieldDetalhe();
    }

    /**
     * Hidden columns stay in the column model with zero width, so their values remain in the model
     * for the detail panel.
     */
    private void configurarColunasTabela() {
        esconderColuna(0); // ID

        // Escondendo Data Gravação em diante, pois estão nos detalhes
        for (int i = 8; i <= 13; i++) {
            // Hides the date, genre, GRA and duration columns (8 to 13), which appear instead in
            // the detail panel at the bottom.
            esconderColuna(i);
        }

        // Ajuste de tamanhos
        tabela.getColumnModel().getColumn(1).setPreferredWidth(90);  // Código
        tabela.getColumnModel().getColumn(2).setPreferredWidth(200); // Obra/Pot-Pourri
        tabela.getColumnModel().getColumn(3).setPreferredWidth(100); // ISRC
        tabela.getColumnModel().getColumn(4).setPreferredWidth(200); // Intérprete
        tabela.getColumnModel().getColumn(5).setPreferredWidth(100); // Tipo Grav
        tabela.getColumnModel().getColumn(6).setPreferredWidth(80);  // Data Cad
        tabela.getColumnModel().getColumn(7).setPreferredWidth(80);  // Situacao
    }

    private void construirLayout() {
        // Three rows: filters at natural height, the table taking all extra space, and the details
        // fixed at 80 pixels.
        setLayout(new MigLayout("insets 10, fill", "[grow]", "[][grow][80!]"));

        // TOPO: Filtros
        JPanel pnlFiltros = new JPanel(new MigLayout("insets 5, fillx", "[grow][150!][100!][100!][100!]", "[]"));
        pnlFiltros.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtros de Pesquisa (Código, ISRC, Intérprete ou Obra)", TitledBorder.LEFT, TitledBorder.TOP));

        pnlFiltros.add(txtPesquisa, "growx");
        pnlFiltros.add(cboFiltroSituacao, "growx");
        pnlFiltros.add(btnBuscar, "growx");
        pnlFiltros.add(btnLimpar, "growx");
        pnlFiltros.add(btnFechar, "growx");

        add(pnlFiltros, "growx, wrap");

        // CENTRO: Tabela
        add(new JScrollPane(tabela), "grow, wrap");

        // BAIXO: Detalhes Intermediários
        JPanel pnlDetalhes = new JPanel(new MigLayout("insets 5, fill", "[grow][grow][grow][grow][grow][grow]", "[][25!]"));
        // Six equal growing columns; labels fill the first row (the last one wraps) and the
        // read-only fields fill a 25-pixel second row in the same order.
        pnlDetalhes.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Detalhes do Registro Selecionado", TitledBorder.LEFT, TitledBorder.TOP));

        pnlDetalhes.add(new JLabel("Data Gravação"));
        pnlDetalhes.add(new JLabel("Data Lançamento"));
        pnlDetalhes.add(new JLabel("Data Emissão"));
        pnlDetalhes.add(new JLabel("Gênero"));
        pnlDetalhes.add(new JLabel("GRA"));
        pnlDetalhes.add(new JLabel("Duração"), "wrap");

        pnlDetalhes.add(txtDetDataGravacao, "growx");
        pnlDetalhes.add(txtDetDataLancamento, "growx");
        pnlDetalhes.add(txtDetDataEmissao, "growx");
        pnlDetalhes.add(txtDetGenero, "growx");
        pnlDetalhes.add(txtDetGra, "growx");
        pnlDetalhes.add(txtDetDuracao, "growx");

        add(pnlDetalhes, "growx");
    }

    private void configurarEventos() {
        btnBuscar.addActionListener(e -> buscarFonogramas());
        btnFechar.addActionListener(e -> dispose());
        // Resets the term and the status filter to "TODAS" before searching again, so the grid
        // lists unfiltered records.
        btnLimpar.addActionListener(e -> { txtPesquisa.setText(""); cboFiltroSituacao.setSelectedIndex(0); buscarFonogramas(); });

        txtPesquisa.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { if (e.getKeyCode() == KeyEvent.VK_ENTER) buscarFonogramas(); }
        });

        // Waiting for getValueIsAdjusting to be false refreshes the details once per selection
        // change instead of on each intermediate event.
        tabela.getSelectionModel().addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()) atualizarDetalhes();
        });

        tabela.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    abrirVisualizacao();
                }
            }
        });
    }

    // --- LÓGICA ---

    private void buscarFonogramas() {
        // Checked before touching the model, so a failed configuration leaves the current grid as
        // it is.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar ao banco de dados. Verifique sua conexão.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Clearing the rows also clears the selection; limparDetalhes then empties the fields
        // explicitly as well.
        modeloTabela.setRowCount(0);
        limparDetalhes();

        String termo = txtPesquisa.getText().trim();
        String filtroSit = (String) cboFiltroSituacao.getSelectedItem();
        // A null selection or "TODAS" means no situacao condition is added.
        boolean filtrarSit = filtroSit != null && !"TODAS".equals(filtroSit);

        StringBuilder sql = new StringBuilder();

        // LEFT JOIN extra para pegar o título do pot-pourri quando não houver obra vinculada.
        sql.append("SELECT f.*, t.nome_completo AS nome_interprete, ");
        // Both titles are selected under separate aliases so each row can choose between the work
        // title and the pot-pourri title.
        sql.append("o.titulo AS titulo_obra, ");
        sql.append("p.titulo AS titulo_poutpourri ");
        sql.append("FROM tblfonogramas f ");
        sql.append("LEFT JOIN tbltitulares t ON f.id_interprete_principal = t.id_titular ");
        sql.append("LEFT JOIN tblobras o ON f.id_obra_musical = o.id ");
        sql.append("LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id ");
        // "1=1" lets each optional condition below start with AND whatever combination is active.
        sql.append("WHERE 1=1 ");

        if (!termo.isEmpty()) {
            // Filtra também pelo título do pot-pourri
            sql.append("AND (f.codigo_fonograma LIKE ? OR f.isrc LIKE ? OR ");
            sql.append("t.nome_completo LIKE ? OR f.cod_ecad LIKE ? OR ");
            sql.append("o.titulo LIKE ? OR p.titulo LIKE ?) ");
        }
        if (filtrarSit) {
            sql.append("AND f.situacao = ? ");
        }

        // Sorts by the two characters at position 8 of the ISRC cast to a number, descending, then
        // newest registration first. For example, "BR-ABC-24-00001" gives "24", which becomes 24.
        // At most 200 rows come back.
        sql.append("ORDER BY CAST(SUBSTRING(f.isrc, 8, 2) AS UNSIGNED) DESC, ");
        sql.append("f.data_cadastro DESC ");
        sql.append("LIMIT 200");

        // The placeholders are bound in the same order the conditions were appended: six LIKE
        // values first, then situacao.
        try (Connection conn = getConexao();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            int idx = 1;
            if (!termo.isEmpty()) {
                // The term is wrapped for a contains match; "abc" becomes "%abc%" and is bound to
                // all six LIKE placeholders.
                String like = "%" + termo + "%";
                ps.setString(idx++, like); // Codigo
                ps.setString(idx++, like); // ISRC
                ps.setString(idx++, like); // Interprete
                ps.setString(idx++, like); // ECAD
                ps.setString(idx++, like); // Obra
                ps.setString(idx++, like); // Pot-Pourri
            }
            // Situação takes index 7 when a term is present and index 1 when not, because idx
            // continues from the LIKE bindings.
            if (filtrarSit) ps.setString(idx++, filtroSit);

            try (ResultSet rs = ps.executeQuery()) {
                // Shared by every date cell in this search; dates and timestamps are all shown as
                // day/month/year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                while (rs.next()) {
                    // Lógica para definir o que exibir na coluna "Obra / Pot-Pourri"
                    String tituloObra = rs.getString("titulo_obra");
                    String tituloPout = rs.getString("titulo_poutpourri");
                    // A linked work's title wins. Without one, the pot-pourri title is used, and
                    // with neither the cell reads "Não vinculado". For example, a null work title
                    // and a pot-pourri titled "X" shows "X".
                    String obraOuPout = (tituloObra != null) ? tituloObra : (tituloPout != null ? tituloPout : "Não vinculado");

                    // Values are added in the column order of the colunas array; a change to one
                    // must be matched in the other.
                    modeloTabela.addRow(new Object[]{
                            rs.getInt("id_fonograma"),
                            rs.getString("codigo_fonograma"),
                            obraOuPout, // Valor híbrido
                            rs.getString("isrc"),
                            rs.getString("nome_interprete"),
                            rs.getString("tipo_gravacao"),
                            formatDate(rs.getTimestamp("data_cadastro"), sdf),
                            rs.getString("situacao"),
                            formatDate(rs.getDate("data_gravacao"), sdf),
                            formatDate(rs.getDate("data_lancamento"), sdf),
                            formatDate(rs.getDate("data_emissao"), sdf),
                            rs.getString("genero"),
                            rs.getString("gra"),
                            rs.getString("duracao")
                    });
                }
            }

        } catch (SQLException ex) {
            // SQL errors are shown in a dialog; rows added before the failure stay in the grid.
            JOptionPane.showMessageDialog(this, "Erro ao buscar: " + ex.getMessage());
        }
    }

    /**
     * With no selection (row -1), all six detail fields are emptied.
     */
    private void atualizarDetalhes() {
        int row = tabela.getSelectedRow();
        if (row != -1) {
            // Columns 8 to 13 are hidden in the grid but still filled in the model; getStringSafe
            // turns null into an empty text.
            txtDetDataGravacao.setText(getStringSafe(row, 8));
            txtDetDataLancamento.setText(getStringSafe(row, 9));
            txtDetDataEmissao.setText(getStringSafe(row, 10));
            txtDetGenero.setText(getStringSafe(row, 11));
            txtDetGra.setText(getStringSafe(row, 12));
            txtDetDuracao.setText(getStringSafe(row, 13));
        } else {
            limparDetalhes();
        }
    }

    /**
     * Does nothing without a selection; otherwise opens the record view for that row's ID.
     */
    private void abrirVisualizacao() {
        int row = tabela.getSelectedRow();
        if (row != -1) {
            // Column 0 holds the Integer from rs.getInt, so the cast unboxes it to the phonogram
            // ID passed to VisualizarFonograma.
            int id = (int) tabela.getModel().getValueAt(tabela.convertRowIndexToModel(row), 0);
            VisualizarFonograma tela = new VisualizarFonograma(usuarioLogado, id);
            // The new frame goes on the same desktop pane as this frame and is centred from its
            // own size and the pane's size.
            getDesktopPane().add(tela);
            tela.setVisible(true);
            Dimension d = getDesktopPane().getSize();
            // For example, a 1200x800 pane and a 600x400 frame give the location (300, 200).
            tela.setLocation((d.width - tela.getWidth()) / 2, (d.height - tela.getHeight()) / 2);
            tela.toFront();
        }
    }

    /**
     * Queries the status list off the event thread and adds each value to the combo on the event
     * thread via invokeLater.
     */
    private void carregarSituacoes() {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Reads the connection fields set during construction; if they are missing, the
                // combo keeps only "TODAS".
                if (dbUrl == null || dbUser == null) return null;
                try (Connection conn = getConexao();
                     Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT situacao_fonograma FROM tblsituacao_fonogramas ORDER BY situacao_fonograma")) {
                    // Each value is copied into the effectively final v so the queued lambda adds
                    // the right item.
                    while (rs.next()) { String v = rs.getString(1); SwingUtilities.invokeLater(() -> cboFiltroSituacao.addItem(v)); }
                } catch (Exception e) {
                    System.err.println("Erro ao carregar lista de situações: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    // --- HELPERS ---
    private JTextField criarFieldDetalhe() {
        // Detail fields are display-only: not editable, light grey background, centred text.
        JTextField txt = new JTextField();
        txt.setEditable(false);
        txt.setBackground(new Color(245, 245, 245));
        txt.setHorizontalAlignment(SwingConstants.CENTER);
        return txt;
    }

    private void limparDetalhes() {
        txtDetDataGravacao.setText(""); txtDetDataLancamento.setText(""); txtDetDataEmissao.setText("");
        txtDetGenero.setText(""); txtDetGra.setText(""); txtDetDuracao.setText("");
    }

    private String getStringSafe(int row, int col) {
        // Goes from view row to model row before reading, so a hidden column index still resolves
        // to the right model cell.
        Object o = tabela.getModel().getValueAt(tabela.convertRowIndexToModel(row), col);
        return o != null ? o.toString() : "";
    }

    /**
     * Null dates from the database become an empty cell.
     */
    private String formatDate(Date d, SimpleDateFormat sdf) {
        return d != null ? sdf.format(d) : "";
    }

    /**
     * Forcing min, max, current and preferred width to zero and turning off resizing hides the
     * column but keeps it in the model.
     */
    private void esconderColuna(int indice) {
        TableColumn col = tabela.getColumnModel().getColumn(indice);
        col.setMinWidth(0); col.setMaxWidth(0); col.setWidth(0); col.setPreferredWidth(0); col.setResizable(false);
    }

    /**
     * Any failure to set the system look and feel is ignored, and the current look stays in place.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
}
