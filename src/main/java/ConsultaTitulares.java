/*
 * Builds an internal window that searches holders in a MySQL database and lists them in a
 * read-only table, with a details strip below it. The constructor first fetches connection
 * parameters over HTTP as a Properties body and decrypts the password. It then builds the
 * components, lays them out and runs a first search. Each search builds a parameterized query from
 * the chosen filter button, the text term and the classification combo, then refills the table
 * model. Hidden columns hold CPF/CNPJ, classification, IPI and ECAD values, which the selection
 * listener copies into the detail fields. A double-click opens a VisualizarTitular frame for the
 * row's id.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ConsultaTitulares extends JInternalFrame {

    /**
     * Endpoint whose body is read as Java Properties; carregarConfiguracoes reads the db.user,
     * db.pass, db.host, db.port and db.name keys from it.
     */
    private static final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
    /**
     * Its getBytes() form is the AES key used in decrypt. AES accepts only 16, 24 or 32 byte keys;
     * any other length makes init throw, and decrypt then returns the stored text unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    private final Color AZUL_LABEL = new Color(0, 0, 128);

    private String usuarioLogado;
    /**
     * Only carregarConfiguracoes sets these. They stay null if the fetch fails, and pesquisar
     * checks dbUrl and dbUser before connecting.
     */
    private String dbUrl, dbUser, dbPass;

    // --- Componentes da Interface ---
    private JTextField txtBusca;
    private JRadioButton rdoNome, rdoCodigo, rdoFantasia, rdoPseudonimo, rdoCpfCnpj;
    private ButtonGroup bgFiltro;
    private JComboBox<String> cboClassificacao;

    private JTable tabela;
    private DefaultTableModel modelo;

    // --- Componentes de Detalhes ---
    private JTextField txtDetClassificacao;
    private JTextField txtDetCpf;
    private JTextField txtDetEcad;
    private JTextField txtDetIpi;

    /**
     * carregarConfiguracoes must run before the pesquisar call at the end. inicializarComponentes
     * must run before montarLayout, which places the components it creates. usuarioLogado is only
     * forwarded to VisualizarTitular.
     */
    public ConsultaTitulares(String usuarioLogado) {
        // The JInternalFrame arguments are title, resizable, closable, maximizable and
        // iconifiable, so the frame is closable and iconifiable only.
        super("Consulta de Titulares", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        setSize(740, 500);
        setFrameIcon(getIcone16("/icones/titulares/Consulta.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();

        // Centering is deferred because the frame has no desktop pane until the caller adds it. If
        // it is still not added when this runs, the default location stays. For example, a
        // 1000x700 desktop gives (130, 100).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
            }
        });

        // With an empty term and no classification, this lists up to 500 holders ordered by name.
        pesquisar();
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        // Pressing Enter in the field runs the same search as the button.
        txtBusca.addActionListener(e -> pesquisar());

        rdoNome = new JRadioButton("Nome", true);
        rdoCodigo = new JRadioButton("Código");
        rdoFantasia = new JRadioButton("Fantasia");
        rdoPseudonimo = new JRadioButton("Pseudônimo");
        rdoCpfCnpj = new JRadioButton("CPF/CNPJ");

        // The group keeps one filter selected at a time, with Nome selected initially, so the
        // branch chain in pesquisar finds a match.
        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoNome);
        bgFiltro.add(rdoCodigo);
        bgFiltro.add(rdoFantasia);
        bgFiltro.add(rdoPseudonimo);
        bgFiltro.add(rdoCpfCnpj);

        // The empty first option means no classification filter. The other strings must match the
        // case labels in pesquisar exactly, or choosing them adds no condition.
        String[] opcoes = {"", "Autor", "Intérprete", "Músico", "Editora", "Produtor Fonográfico"};
        cboClassificacao = new JComboBox<>(opcoes);

        // Column order is a contract: pesquisar fills rows in this order, preencherDetalhes reads
        // indices 6 to 9, and acaoAbrirVisualizar reads the id at index 0.
        String[] colunas = {"ID", "Cod. Titular", "Nome Completo", "Pseudônimo", "Tipo Cad.", "Dt. Cadastro", "HIDDEN_CPF", "HIDDEN_CLASS", "HIDDEN_IPI", "HIDDEN_ECAD"};
        modelo = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        tabela = new JTable(modelo);
        tabela.setRowHeight(22);
        // With reordering off and no row sorter, view indices equal model indices. ocultarColuna,
        // the renderers, preencherDetalhes and acaoAbrirVisualizar's tabela.getValueAt all rely on
        // that.
        tabela.getTableHeader().setReorderingAllowed(false);
        tabela.setFont(new Font("Tahoma", Font.PLAIN, 11));
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Hidden columns stay in the model so their values remain readable by index; the view only
        // shrinks them to zero width.
        ocultarColuna(0);
        ocultarColuna(6);
        ocultarColuna(7);
        ocultarColuna(8);
        ocultarColuna(9);

        definirLarguraCol(1, 60);  
        definirLarguraCol(2, 250); 
        definirLarguraCol(3, 160); 
        definirLarguraCol(4, 50);  
        definirLarguraCol(5, 80);  

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(1).setCellRenderer(center);
        tabela.getColumnModel().getColumn(4).setCellRenderer(center);
        tabela.getColumnModel().getColumn(5).setCellRenderer(center);

        txtDetClassificacao = criarTxtDetalhe();
        txtDetCpf = criarTxtDetalhe();
        txtDetEcad = criarTxtDetalhe();
        txtDetIpi = criarTxtDetalhe();

        // Runs once per finished selection change. This includes a new search emptying the table
        // and dropping the selection, which blanks the detail fields.
        tabela.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                preencherDetalhes();
            }
        });

        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Checking the selection makes a double-click below the last row do nothing.
                if (e.getClickCount() == 2 && tabela.getSelectedRow() != -1) {
                    acaoAbrirVisualizar();
                }
            }
        });
    }

    private void montarLayout() {
        // Three rows: the filter panel, the table (the only row that grows) and the details panel.
        JPanel main = new JPanel(new MigLayout("fill, insets 4", "[grow]", "[][grow][]"));

        // Columns 0 to 4 hold the radio buttons, column 5 the right-aligned label, and column 6 a
        // fixed 110 px slot shared by the combo and the button.
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][][][][][right][110!]", "[]5[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtro", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), AZUL_LABEL));

        pnlFiltro.add(rdoNome, "cell 0 0");
        pnlFiltro.add(rdoCodigo, "cell 1 0");
        pnlFiltro.add(rdoFantasia, "cell 2 0");
        pnlFiltro.add(rdoPseudonimo, "cell 3 0");
        pnlFiltro.add(rdoCpfCnpj, "cell 4 0");

        pnlFiltro.add(criarLabelAzulPlain("Classificação:"), "cell 5 0");
        pnlFiltro.add(cboClassificacao, "cell 6 0, growx");

        // Spans columns 0 to 5 of row 1, leaving column 6 so the button lines up under the combo.
        pnlFiltro.add(txtBusca, "cell 0 1 6 1, growx, h 24!");
        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setFocusPainted(false);
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "cell 6 1, growx, h 24!");

        main.add(pnlFiltro, "growx, wrap");

        JScrollPane scroll = new JScrollPane(tabela);
        main.add(scroll, "grow, wrap");

        // Label and field pairs. The first field column grows and the second is fixed at 120 px.
        JPanel pnlDetalhes = new JPanel(new MigLayout("insets 8 5 8 5", "[right]5[grow]15[right]5[120!]", "[]5[]"));
        pnlDetalhes.setBorder(BorderFactory.createEtchedBorder());

        pnlDetalhes.add(criarLabelAzulPlain("Classificação:"), "cell 0 0");
        pnlDetalhes.add(txtDetClassificacao, "cell 1 0, growx");
        pnlDetalhes.add(criarLabelAzulPlain("CPF/CNPJ:"), "cell 2 0");
        pnlDetalhes.add(txtDetCpf, "cell 3 0, growx");

        pnlDetalhes.add(criarLabelAzulPlain("Cód. ECAD:"), "cell 0 1");
        pnlDetalhes.add(txtDetEcad, "cell 1 1, growx");
        pnlDetalhes.add(criarLabelAzulPlain("Cód. IPI:"), "cell 2 1");
        pnlDetalhes.add(txtDetIpi, "cell 3 1, growx");

        main.add(pnlDetalhes, "growx");
        setContentPane(main);
    }

    /**
     * The query is rebuilt on every call. "WHERE 1=1" lets each optional filter be appended as
     * "AND ...". Only the term is bound as a parameter; the classification adds a fixed literal
     * condition, so there is at most one placeholder and it is index 1.
     */
    private void pesquisar() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Parâmetros de banco de dados não carregados corretamente da URL.", "Erro de Configuração", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The table is cleared before connecting, so a configuration or connection failure leaves
        // it empty.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();

        Object classifObj = cboClassificacao.getSelectedItem();
        String classif = classifObj != null ? classifObj.toString() : "";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT t.*, p.nome_pseudonimo FROM tbltitulares t ");
        // The join brings in only pseudonyms flagged as principal. A holder with none still
        // appears, with nome_pseudonimo null.
        sql.append("LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 ");
        sql.append("WHERE 1=1 ");

        // A blank or whitespace-only term adds no text condition, and no parameter is bound below.
        if (!termo.isEmpty()) {
            sql.append("AND (");
            if (rdoNome.isSelected()) {
                sql.append("t.nome_completo LIKE ?");
            } else if (rdoCodigo.isSelected()) {
                sql.append("t.codigo LIKE ?");
            } else if (rdoFantasia.isSelected()) {
                sql.append("t.nome_fantasia LIKE ?");
            } else if (rdoPseudonimo.isSelected()) {
                sql.append("p.nome_pseudonimo LIKE ?");
            } else if (rdoCpfCnpj.isSelected()) {
                sql.append("t.cpf_cnpj LIKE ?");
            }
            sql.append(") ");
        }

        if (!classif.isEmpty()) {
            // A label with no matching case adds no condition.
            switch (classif) {
                case "Autor":
                    sql.append("AND t.is_autor = 1 ");
                    break;
                case "Intérprete":
                    sql.append("AND t.is_interprete = 1 ");
                    break;
                case "Músico":
                    sql.append("AND t.is_musico = 1 ");
                    break;
                case "Editora":
                    sql.append("AND t.is_editor = 1 ");
                    break;
                case "Produtor Fonográfico":
                    sql.append("AND t.is_produtor = 1 ");
                    break;
            }
        }

        // LIMIT caps the result at 500 rows, sorted by full name.
        sql.append("ORDER BY t.nome_completo ASC LIMIT 500");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            if (!termo.isEmpty()) {
                // The term is wrapped for a substring match: "silva" becomes "%silva%". Any % or _
                // the user types still act as wildcards.
                ps.setString(1, "%" + termo + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                while (rs.next()) {
                    List<String> cls = new ArrayList<>();
                    // Builds the classification text in a fixed order. A row with is_autor and
                    // is_editor set gives "Autor, Editora"; a row with no flags gives an empty
                    // string.
                    if (rs.getBoolean("is_autor")) {
                        cls.add("Autor");
                    }
                    if (rs.getBoolean("is_interprete")) {
                        cls.add("Intérprete");
                    }
                    if (rs.getBoolean("is_musico")) {
                        cls.add("Músico");
                    }
                    if (rs.getBoolean("is_editor")) {
                        cls.add("Editora");
                    }
                    if (rs.getBoolean("is_produtor")) {
                        cls.add("Produtor Fonográfico");
                    }
                    String classStr = String.join(", ", cls);

                    String pseudo = rs.getString("nome_pseudonimo");
                    // A legal entity with no principal pseudonym shows its trade name in the
                    // pseudonym column. For everyone else the column stays empty in that case.
                    if (pseudo == null && "Jurídica".equalsIgnoreCase(rs.getString("tipo_pessoa"))) {
                        pseudo = rs.getString("nome_fantasia");
                    }

                    // Any tipo_pessoa other than "Física", null included, is shown as "Jurídica".
                    // A null data_cadastro gives an empty date cell.
                    modelo.addRow(new Object[]{
                        rs.getInt("id_titular"),
                        rs.getString("codigo"),
                        rs.getString("nome_completo"),
                        pseudo != null ? pseudo : "",
                        "Física".equalsIgnoreCase(rs.getString("tipo_pessoa")) ? "Física" : "Jurídica",
                        (rs.getTimestamp("data_cadastro") != null) ? sdf.format(rs.getTimestamp("data_cadastro")) : "",
                        rs.getString("cpf_cnpj"),
                        classStr,
                        rs.getString("cod_ipi"),
                        rs.getString("cod_ecad")
                    });
                }
            }

        } catch (Exception e) {
            // Any failure, from connecting to reading rows, lands here. Rows added before a
            // mid-loop failure stay in the table.
            JOptionPane.showMessageDialog(this, "Erro ao pesquisar: " + e.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The selected view row is used directly as a model row, which holds because the table has no
     * sorter.
     */
    private void preencherDetalhes() {
        int row = tabela.getSelectedRow();
        if (row != -1) {
            // The casts rely on pesquisar storing Strings, possibly null, in columns 6 to 9.
            // setText(null) leaves a field empty.
            txtDetCpf.setText((String) modelo.getValueAt(row, 6));
            txtDetClassificacao.setText((String) modelo.getValueAt(row, 7));
            txtDetIpi.setText((String) modelo.getValueAt(row, 8));
            txtDetEcad.setText((String) modelo.getValueAt(row, 9));
        } else {
            txtDetCpf.setText("");
            txtDetClassificacao.setText("");
            txtDetIpi.setText("");
            txtDetEcad.setText("");
        }
    }

    private void acaoAbrirVisualizar() {
        int row = tabela.getSelectedRow();
        if (row == -1) {
            return;
        }
        if (getDesktopPane() == null) {
            return;
        }

        // Unboxes the Integer stored from getInt in hidden column 0.
        int idTitular = (int) tabela.getValueAt(row, 0);

        // pesquisar is passed as a callback, so the opened frame can rerun this search with the
        // filters as they stand.
        VisualizarTitular tela = new VisualizarTitular(idTitular, usuarioLogado, this::pesquisar);

        // The frame is added before it is positioned so the desktop size is known and the new
        // frame can be centered on it.
        getDesktopPane().add(tela);
        tela.setVisible(true);

        Dimension d = getDesktopPane().getSize();
        tela.setLocation((d.width - tela.getWidth()) / 2, (d.height - tela.getHeight()) / 2);

        // setSelected can be vetoed by throwing PropertyVetoException. Ignoring it leaves the
        // frame open but not focused.
        try {
            tela.setSelected(true);
        } catch (Exception e) {
        }
    }

    /**
     * Connect and read each time out after 5 seconds. On any failure the database fields stay null
     * and an error is shown with a null parent, because the frame is not on a desktop yet.
     */
    private void carregarConfiguracoes() {
        Properties props = new Properties();

        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            try (InputStream is = connection.getInputStream()) {
                props.load(is);
                dbUser = props.getProperty("db.user");
                // A missing db.pass becomes an empty string before decrypt.
                dbPass = decrypt(props.getProperty("db.pass", ""));
                dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Falha ao buscar parâmetros do servidor:\n" + e.getMessage(), "Erro de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Base64-decodes the text, decrypts it with AES/ECB/PKCS5Padding and builds a String in the
     * platform default charset. On any failure (invalid Base64, bad key length, bad padding) it
     * returns the input unchanged, so a plain-text password passes through as is.
     */
    private String decrypt(String texto) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(Cipher.DECRYPT_MODE, key);
            return new String(cifra.doFinal(Base64.getDecoder().decode(texto)));
        } catch (Exception e) {
            return texto;
        }
    }

    /**
     * Shared style for the read-only detail fields.
     */
    private JTextField criarTxtDetalhe() {
        JTextField t = new JTextField();
        t.setEditable(false);
        t.setBackground(new Color(245, 245, 245));
        t.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        t.setFont(new Font("Tahoma", Font.PLAIN, 11));
        return t;
    }

    private JLabel criarLabelAzulPlain(String texto) {
        JLabel l = new JLabel(texto);
        l.setForeground(AZUL_LABEL);
        l.setFont(new Font("Tahoma", Font.PLAIN, 11));
        return l;
    }

    /**
     * setWidth is clamped between the min and max widths, so both are set to 0 first to make
     * setWidth(0) take effect.
     */
    private void ocultarColuna(int colIndex) {
        tabela.getColumnModel().getColumn(colIndex).setMinWidth(0);
        tabela.getColumnModel().getColumn(colIndex).setMaxWidth(0);
        tabela.getColumnModel().getColumn(colIndex).setWidth(0);
    }

    /**
     * Sets only the preferred width; the table's auto-resize mode can still spread extra space
     * across columns.
     */
    private void definirLarguraCol(int colIndex, int width) {
        tabela.getColumnModel().getColumn(colIndex).setPreferredWidth(width);
    }

    // Carrega um ícone do classpath redimensionado para 16x16
    private ImageIcon getIcone16(String path) {
        // Returns null when the resource is not found or loading fails.
        try {
            URL url = getClass().getResource(path);
            if (url != null) {
                ImageIcon icon = new ImageIcon(url);
                Image img = icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
                return new ImageIcon(img);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
