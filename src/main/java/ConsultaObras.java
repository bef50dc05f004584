/*
 * Swing internal frame that searches musical works in a MySQL database and lists the rights
 * holders linked to the selected work. The constructor fetches connection parameters over HTTP
 * into the dbUrl, dbUser and dbPass fields, then builds, lays out and wires the components, fills
 * the situation filter and runs a first search. Each query opens its own JDBC connection from
 * those three fields, and the query methods stop early while dbUrl or dbUser is null. Selecting a
 * work reloads the lower holders table, and a double click opens a detail frame that receives
 * pesquisar as a callback.
 */
import java.awt.BorderLayout;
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
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ConsultaObras extends JInternalFrame {

    /**
     * Text colour of the titled borders on the filter panel and the holders panel.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * Set only by carregarConfiguracoes and left null when the parameters could not be fetched,
     * which the query methods test before connecting.
     */
    private String dbUrl, dbUser, dbPass;
    /**
     * Not used for queries here; it is passed unchanged to each VisualizarObraMusical that is
     * opened.
     */
    private String usuarioLogado;

    private JTextField txtBusca;
    private JRadioButton rdoTitulo, rdoCodigo, rdoSubtitulo, rdoEcad, rdoIswc;
    private ButtonGroup bgFiltro;
    private JComboBox<String> cboSituacao, cboTipoObra;

    private JTable tabelaObras, tabelaTitulares;
    private DefaultTableModel modeloObras, modeloTitulares;

    public ConsultaObras(String usuarioLogado) {
        // Arguments after the title are resizable false, closable true, maximizable false and
        // iconifiable true.
        super("Consulta de Obras Musicais", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        setSize(850, 550);
        setFrameIcon(getIcone16("/icones/obramusical/ObraMusical.png"));

        // Configuration must load first because carregarCombosFiltro and pesquisar need the
        // connection fields, and components must exist before layout and event wiring use them.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();
        carregarCombosFiltro();
        pesquisar();

        // Centralização
        SwingUtilities.invokeLater(() -> {
            // Runs later on the event thread so the caller can first add the frame to a desktop
            // pane; for example, a 1000x700 desktop with the 850x550 frame gives location (75,
            // 75). With no pane the default location stays.
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                this.setLocation((d.width - this.getWidth()) / 2, (d.height - this.getHeight()) / 2);
            }
        });
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            // The response body is read as a Java properties file.
            final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both 5 s timeouts bound how long the constructor can block on an unreachable host.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 is only logged and leaves all three connection fields
            // null.
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    props.load(in);
                }
                this.dbUser = props.getProperty("db.user");
                // decrypt returns its input unchanged when decryption fails, so a value that is
                // not encrypted passes through as is.
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            } else {
                System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
           // Failures are only logged; pesquisar later shows the warning dialog because the fields
           // stay null.
           System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    /**
     * Base64-decodes the text and decrypts it with AES in ECB mode with PKCS5 padding, using the
     * constant's bytes in the platform charset as the key; any exception returns the input
     * unchanged.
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
     * Opens a new connection on every call; each caller closes it through try-with-resources.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        rdoTitulo = new JRadioButton("Título", true);
        rdoCodigo = new JRadioButton("Código");
        rdoSubtitulo = new JRadioButton("Subtítulo");
        rdoEcad = new JRadioButton("ECAD");
        rdoIswc = new JRadioButton("ISWC");

        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoTitulo); bgFiltro.add(rdoCodigo); bgFiltro.add(rdoSubtitulo);
        bgFiltro.add(rdoEcad); bgFiltro.add(rdoIswc);

        cboSituacao = new JComboBox<>();
        cboTipoObra = new JComboBox<>(new String[]{"Todos", "Original", "Derivada"});

        // Tabela de Obras
        String[] colObras = {"ID", "Código", "Título da Obra", "ISWC", "ECAD", "Tipo", "Cadastro", "Situação"};
        // Cells are read-only; column 0 holds the work id that carregarTitularesVinculados and
        // acaoAbrirVisualizar read back from the model.
        modeloObras = new DefaultTableModel(colObras, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabelaObras = new JTable(modeloObras);
        tabelaObras.setRowHeight(22);
        tabelaObras.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // Single selection lets getSelectedRow identify exactly one work.
        tabelaObras.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Ocultando o ID
        ocultarColuna(tabelaObras, 0);

        // Larguras das colunas
        definirLarguraCol(tabelaObras, 1, 70);  // Código
        definirLarguraCol(tabelaObras, 2, 230); // Título da Obra
        definirLarguraCol(tabelaObras, 3, 100); // ISWC
        definirLarguraCol(tabelaObras, 4, 100); // ECAD
        definirLarguraCol(tabelaObras, 5, 80);  // Tipo
        definirLarguraCol(tabelaObras, 6, 85);  // Cadastro
        definirLarguraCol(tabelaObras, 7, 85);  // Situação

        modeloTitulares = new DefaultTableModel(new Object[]{"Titular", "Pseudônimo", "Categoria", "Participação"}, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabelaTitulares = new JTable(modeloTitulares);
        tabelaTitulares.setRowHeight(20);
        tabelaTitulares.setFont(new Font("Tahoma", Font.PLAIN, 11));

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        // Centers the Código and Cadastro columns.
        tabelaObras.getColumnModel().getColumn(1).setCellRenderer(center);
        tabelaObras.getColumnModel().getColumn(6).setCellRenderer(center);
    }

    private void montarLayout() {
        // Three rows: filter panel, a table that takes the spare height, and a fixed 140 px
        // holders panel.
        JPanel main = new JPanel(new MigLayout("fill, insets 4", "[grow]", "[][grow][140!]"));

        // Painel de filtros
        JPanel pnlFiltro = new JPanel(new MigLayout("fillx, insets 5", "[][][][][][grow][right][120!]", "[]5[]"));
        // The 1 and 2 are the TitledBorder LEFT and TOP constants for title justification and
        // position.
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Filtros de Pesquisa", 1, 2, new Font("Tahoma", Font.PLAIN, 11), AZUL_LABEL));

        pnlFiltro.add(rdoTitulo);
        pnlFiltro.add(rdoCodigo);
        pnlFiltro.add(rdoSubtitulo);
        pnlFiltro.add(rdoEcad);
        pnlFiltro.add(rdoIswc);
        // Completes the first grid row after the five radio buttons, then wrap starts the second
        // row.
        pnlFiltro.add(new JLabel("Tipo Obra:"), "gapleft 25, right");
        pnlFiltro.add(cboTipoObra, "growx, wrap");

        // The search field spans the five radio-button columns above it.
        pnlFiltro.add(txtBusca, "span 5, growx, h 25!");
        pnlFiltro.add(new JLabel("Situação:"), "right");
        pnlFiltro.add(cboSituacao, "growx");

        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "width 120!, h 25!");

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabelaObras), "grow, wrap");

        JPanel pnlTitulares = new JPanel(new BorderLayout());
        pnlTitulares.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Titulares Vinculados", 1, 2, new Font("Tahoma", Font.PLAIN, 11), AZUL_LABEL));
        pnlTitulares.add(new JScrollPane(tabelaTitulares), BorderLayout.CENTER);
        main.add(pnlTitulares, "growx");

        setContentPane(main);
    }

    private void configurarEventos() {
        txtBusca.addActionListener(e -> pesquisar());
        // Skips intermediate events while a selection is changing, so holders load once for the
        // final selection.
        tabelaObras.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) carregarTitularesVinculados(); });
        tabelaObras.addMouseListener(new MouseAdapter() {
            // A double click opens the detail frame only when a row is selected.
            public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2 && tabelaObras.getSelectedRow() != -1) acaoAbrirVisualizar(); }
        });
    }

    /**
     * Builds the SQL from the active filters, binds the parameters in the same order they were
     * appended, and refills the works table with up to 500 rows.
     */
    private void pesquisar() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar ao banco de dados. Verifique sua conexão com a internet.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The holders table is cleared too, since the works it referred to are being replaced.
        modeloObras.setRowCount(0);
        modeloTitulares.setRowCount(0);
        String termo = txtBusca.getText().trim();

        // Consulta na tabela tblobras
        StringBuilder sql = new StringBuilder("SELECT DISTINCT o.id, o.codigo_obra, o.titulo, o.iswc, o.cod_ecad, o.tipo_obra, o.data_cadastro, o.situacao FROM tblobras o ");
        // The subtitle join is added only for subtitle search; DISTINCT collapses the repeated
        // work rows it produces when several subtitles match.
        if (rdoSubtitulo.isSelected()) sql.append("LEFT JOIN tblobras_subtitulos s ON o.id = s.id_obra ");
        // The always-true condition lets every filter be appended as AND without tracking whether
        // it is the first.
        sql.append("WHERE 1=1 ");

        // An empty term adds no text condition, so only the combo filters apply.
        if (!termo.isEmpty()) {
            if (rdoTitulo.isSelected()) sql.append("AND o.titulo LIKE ? ");
            else if (rdoCodigo.isSelected()) sql.append("AND o.codigo_obra LIKE ? ");
            else if (rdoEcad.isSelected()) sql.append("AND o.cod_ecad LIKE ? ");
            else if (rdoIswc.isSelected()) sql.append("AND o.iswc LIKE ? ");
            else if (rdoSubtitulo.isSelected()) sql.append("AND s.subtitulo LIKE ? ");
        }

        // These conditions must stay in the same order as the setString calls below, because
        // placeholders are numbered by position.
        if (cboSituacao.getSelectedIndex() > 0) sql.append("AND o.situacao = ? ");
        if (cboTipoObra.getSelectedIndex() > 0) sql.append("AND o.tipo_obra = ? ");

        sql.append("ORDER BY o.titulo ASC LIMIT 500");

        try (Connection conn = getConexao();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            int idx = 1;
            // Contains match: with Título selected, term amor and a situation chosen, the SQL ends
            // AND o.titulo LIKE ? AND o.situacao = ? and parameter 1 is %amor%, parameter 2 the
            // situation text.
            if (!termo.isEmpty()) ps.setString(idx++, "%" + termo + "%");
            if (cboSituacao.getSelectedIndex() > 0) ps.setString(idx++, cboSituacao.getSelectedItem().toString());
            if (cboTipoObra.getSelectedIndex() > 0) ps.setString(idx++, cboTipoObra.getSelectedItem().toString());

            ResultSet rs = ps.executeQuery();
            // Registration dates show as dd/MM/yyyy; a null date shows as an empty cell.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                modeloObras.addRow(new Object[]{
                    rs.getInt("id"), 
                    rs.getString("codigo_obra"), 
                    rs.getString("titulo"),
                    rs.getString("iswc"), 
                    rs.getString("cod_ecad"), 
                    rs.getString("tipo_obra"),
                    rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "",
                    rs.getString("situacao")
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao pesquisar obras: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the holders of the selected work, largest share first; errors are only printed,
     * leaving the table empty.
     */
    private void carregarTitularesVinculados() {
        if (dbUrl == null || dbUser == null) return;
        modeloTitulares.setRowCount(0);
        int row = tabelaObras.getSelectedRow();
        if (row == -1) return;

        // The view row is used directly as a model index, which holds while the table is not
        // sorted or filtered.
        int idObra = (int) modeloObras.getValueAt(row, 0);
        // The LEFT JOIN keeps holders with no main pseudonym (is_principal = 1), showing an empty
        // pseudonym for them.
        String sql = "SELECT t.nome_completo, p.nome_pseudonimo, a.categoria, a.porcentagem " +
                     "FROM tblobras_autores a " +
                     "JOIN tbltitulares t ON a.id_titular = t.id_titular " +
                     "LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 " +
                     "WHERE a.id_obra = ? ORDER BY a.porcentagem DESC";
        try (Connection conn = getConexao();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idObra);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // The share is shown as a double plus a percent sign, e.g. 50 becomes 50.0%.
                modeloTitulares.addRow(new Object[]{
                    rs.getString("nome_completo"), rs.getString("nome_pseudonimo") != null ? rs.getString("nome_pseudonimo") : "", 
                    rs.getString("categoria"), rs.getDouble("porcentagem") + "%"
                });
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void acaoAbrirVisualizar() {
        int row = tabelaObras.getSelectedRow();
        if (row == -1) return;
        int idObra = (int) modeloObras.getValueAt(row, 0);
        // Without a desktop pane there is nowhere to add the frame, so nothing opens.
        if (getDesktopPane() == null) return;

        // pesquisar is passed as a method reference so the detail frame can rerun this frame's
        // search.
        VisualizarObraMusical tela = new VisualizarObraMusical(idObra, usuarioLogado, this::pesquisar); 
        getDesktopPane().add(tela);
        tela.setVisible(true);

        // Centers the new frame in the desktop the same way the constructor centers this one.
        Dimension d = getDesktopPane().getSize();
        Dimension f = tela.getSize();
        tela.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);

        try {
            // The selection can be vetoed; the exception is only printed and the frame stays open.
            tela.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    private void carregarCombosFiltro() {
        cboSituacao.addItem("Todos");
        
        if (dbUrl == null || dbUser == null) return;

        // Preenche o filtro de situação a partir de tblsituacao_obramusical
        try (Connection conn = getConexao(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT situacao_obra FROM tblsituacao_obramusical ORDER BY situacao_obra")) {
            while(rs.next()) cboSituacao.addItem(rs.getString(1));
        } catch(Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao carregar situações: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Hides the column by forcing zero width; it stays in the model, where its values are still
     * read.
     */
    private void ocultarColuna(JTable tabela, int idx) {
        tabela.getColumnModel().getColumn(idx).setMinWidth(0);
        tabela.getColumnModel().getColumn(idx).setMaxWidth(0);
        tabela.getColumnModel().getColumn(idx).setWidth(0);
    }

    /**
     * Sets only the preferred width; the table's auto-resize mode can still change the actual
     * width.
     */
    private void definirLarguraCol(JTable tabela, int colunas, int largura) {
        tabela.getColumnModel().getColumn(colunas).setPreferredWidth(largura);
    }

    private ImageIcon getIcone16(String path) {
        try {
            URL imgURL = getClass().getResource(path);
            // Scales the image to 16x16; a missing resource makes loading fail, and the catch
            // returns null so the frame shows no custom icon.
            return new ImageIcon(new ImageIcon(imgURL).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
