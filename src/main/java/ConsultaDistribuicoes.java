/*
 * Builds a Swing internal frame that searches digital distributions in a MySQL database and shows
 * the details and cover artwork of the selected one. The constructor first fetches connection
 * settings over HTTP and decrypts the passwords. Then it builds the components, lays them out,
 * wires the events, fills the filter combos in the background and runs a first search. pesquisar
 * assembles a parameterised query from the filters and loads up to 200 rows into the table model,
 * where seven hidden columns hold the id and the detail values. Selecting a row copies those
 * hidden values into the detail panel and starts a SwingWorker that downloads the artwork over
 * FTP. Double-clicking a row opens VisualizarDistribuicao with the row id.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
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
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ConsultaDistribuicoes extends JInternalFrame {

    // --- CONFIGURAÇÕES DE ACESSO ---
    private static final String URL_PARAMETROS = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Its default-charset bytes are the AES key for decrypt, so it must encode to 16, 24 or 32
     * bytes or every decryption fails and returns its input unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * These stay null unless carregarConfiguracoes gets an HTTP 200 response; pesquisar and
     * carregarCombosFiltro check dbUrl and dbUser for null before touching the database.
     */
    private String dbUrl, dbUser, dbPass;
    /**
     * These are filled with the database settings; baixarImagemFTP returns null without connecting
     * when ftpHost or ftpUser is null.
     */
    private String ftpHost, ftpUser, ftpPass;
    private String usuarioLogado;

    // Componentes de Interface
    private JTextField txtBusca;
    private JRadioButton rdoNome, rdoCodigo, rdoUpc, rdoArtista;
    private ButtonGroup bgFiltro;
    private JComboBox<String> cboSituacao, cboTipo;

    private JTable tabela;
    /**
     * Holds the 13 model columns declared in inicializarComponentes, and each row array added in
     * pesquisar must follow that same order.
     */
    private DefaultTableModel modelo;
    private JLabel lblTotal;

    // Painel de Detalhes
    private JTextField txtDetQtdFaixas, txtDetSeloC, txtDetAnoC, txtDetSeloP, txtDetAnoP;
    private JLabel lblPreviewCapa;

    /**
     * Holds the artwork load most recently started, so a new selection can cancel it and a
     * finished older worker can tell it has been replaced.
     */
    private SwingWorker<ImageIcon, Void> workerImagemAtual;

    public ConsultaDistribuicoes(String usuarioLogado) {
        super("Consulta de Distribuições Digitais", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        setSize(900, 600);
        setFrameIcon(getIcone16("/icones/distribuicao/Distribuicao.png"));

        // Settings must load before the first pesquisar, and components must exist before
        // montarLayout and configurarEventos reference them.
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();
        carregarCombosFiltro();
        pesquisar();

        // Centring is deferred to a later event-dispatch turn; if there is still no desktop pane
        // then, the frame keeps its default location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, so an unreachable server can block it for up to
     * the 5 s connect timeout plus the 5 s read timeout. On a non-200 status or any exception it
     * only logs to stderr and leaves the connection fields as they were.
     */
    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    props.load(in);
                    this.dbUser = props.getProperty("db.user");
                    // Passwords go through decrypt, while the user, host, port and database name
                    // are used as read.
                    this.dbPass = decrypt(props.getProperty("db.pass", ""));
                    this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
                    this.ftpHost = props.getProperty("ftp.host");
                    this.ftpUser = props.getProperty("ftp.user");
                    this.ftpPass = decrypt(props.getProperty("ftp.pass", ""));
                }
            } else {
                System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + connection.getResponseCode());
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    /**
     * Base64-decodes the value and decrypts it with AES/ECB/PKCS5Padding under SECRET_KEY. Any
     * exception, such as bad Base64 or bad padding, returns the input unchanged, so a plain-text
     * value passes through as is.
     */
    private String decrypt(String valor) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(valor)));
        } catch (Exception e) {
            return valor;
        }
    }

    /**
     * Opens a new JDBC connection on each call, and callers close it with try-with-resources.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        txtBusca = new JTextField();
        rdoNome = new JRadioButton("Nome", true);
        rdoCodigo = new JRadioButton("Código");
        rdoUpc = new JRadioButton("UPC");
        rdoArtista = new JRadioButton("Artista Principal");
        bgFiltro = new ButtonGroup();
        bgFiltro.add(rdoNome);
        bgFiltro.add(rdoCodigo);
        bgFiltro.add(rdoUpc);
        bgFiltro.add(rdoArtista);

        cboSituacao = new JComboBox<>();
        cboTipo = new JComboBox<>();

        // The first seven columns are visible, apart from ID. Indexes 7 to 12 carry detail data
        // that preencherPainelDetalhes reads by position, so adding or moving a column means
        // updating those indexes too.
        String[] colunas = {"ID", "Código", "Distribuição", "UPC", "Artista Principal", "Lançamento", "Situação",
                "HIDDEN_QTD", "HIDDEN_SELOC", "HIDDEN_ANOC", "HIDDEN_SELOP", "HIDDEN_ANOP", "HIDDEN_ARTWORK"};
        // Overriding isCellEditable blocks all cell editing, so a double-click reaches the mouse
        // listener instead of opening a cell editor.
        modelo = new DefaultTableModel(colunas, 0) {
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        tabela = new JTable(modelo);
        tabela.setRowHeight(22);
        tabela.setFont(new Font("Tahoma", Font.PLAIN, 11));
        // Single selection matches preencherPainelDetalhes and acaoAbrirVisualizar, which act on
        // one selected row only.
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column reordering is turned off and no row sorter is set, so view indexes equal model
        // indexes. The code uses the selected view row directly as a model row.
        tabela.getTableHeader().setReorderingAllowed(false);

        // ID (column 0) and columns 7 to 12 stay in the model but are shrunk to zero width.
        ocultarColuna(tabela, 0);
        for (int i = 7; i <= 12; i++) {
            ocultarColuna(tabela, i);
        }

        definirLarguraCol(1, 70);
        definirLarguraCol(2, 250);
        definirLarguraCol(3, 110);
        definirLarguraCol(4, 250);
        definirLarguraCol(5, 80);
        definirLarguraCol(6, 100);

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(1).setCellRenderer(center);
        tabela.getColumnModel().getColumn(3).setCellRenderer(center);
        tabela.getColumnModel().getColumn(5).setCellRenderer(center);
        tabela.getColumnModel().getColumn(6).setCellRenderer(center);

        lblTotal = new JLabel("Registros: 0");

        txtDetQtdFaixas = criarTxtDetalhe();
        txtDetQtdFaixas.setHorizontalAlignment(JTextField.CENTER);

        txtDetSeloC = criarTxtDetalhe();
        txtDetAnoC = criarTxtDetalhe();
        txtDetAnoC.setHorizontalAlignment(JTextField.CENTER);
        txtDetSeloP = criarTxtDetalhe();
        txtDetAnoP = criarTxtDetalhe();
        txtDetAnoP.setHorizontalAlignment(JTextField.CENTER);

        lblPreviewCapa = new JLabel("Sem Artwork", SwingConstants.CENTER);
        lblPreviewCapa.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        lblPreviewCapa.setOpaque(true);
        lblPreviewCapa.setBackground(Color.WHITE);
    }

    private void montarLayout() {
        // The filter panel takes its natural height, the table row grows, and the footer keeps a
        // fixed 160 px.
        JPanel main = new JPanel(new MigLayout("fill, insets 4", "[grow]", "[][grow][160!]"));

        JPanel pnlFiltro = new JPanel(new MigLayout("fillx, insets 5", "[][][][][][right][grow][130!]", "[]5[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Filtros de Pesquisa", 1, 2, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));

        pnlFiltro.add(rdoNome);
        pnlFiltro.add(rdoCodigo);
        pnlFiltro.add(rdoUpc);
        pnlFiltro.add(rdoArtista);
        pnlFiltro.add(new JLabel("Situação:"), "gapleft 15");
        pnlFiltro.add(cboSituacao, "growx, wrap");

        // The search field spans the five columns under the radio buttons and the Situação label,
        // and its height is pinned to 25 px to match the Pesquisar button.
        pnlFiltro.add(txtBusca, "span 5, growx, h 25!");
        pnlFiltro.add(new JLabel("Tipo:"), "right");
        pnlFiltro.add(cboTipo, "growx");

        JButton btnPesquisar = new JButton("Pesquisar", getIcone16("/icones/interface/Buscar.png"));
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "growx, h 25!, wrap");

        main.add(pnlFiltro, "growx, wrap");
        main.add(new JScrollPane(tabela), "grow, wrap");

        JPanel pnlRodape = new JPanel(new MigLayout("fill, insets 0", "[grow][150!]", "[grow]"));

        JPanel pnlInfo = new JPanel(new MigLayout("fillx, insets 5",
                "[right]5[grow]15[right]5[60!]",
                "[]5[]5[]"));
        pnlInfo.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Detalhes da Distribuição", 1, 2, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));

        pnlInfo.add(criarLabelAzul("Faixas do Álbum:"), "cell 0 0");
        pnlInfo.add(txtDetQtdFaixas, "cell 1 0, width 60!");

        pnlInfo.add(criarLabelAzul("Selo Copyright (C):"), "cell 0 1");
        pnlInfo.add(txtDetSeloC, "cell 1 1, growx");
        pnlInfo.add(criarLabelAzul("Ano (C):"), "cell 2 1");
        pnlInfo.add(txtDetAnoC, "cell 3 1, growx");

        pnlInfo.add(criarLabelAzul("Selo Produção (P):"), "cell 0 2");
        pnlInfo.add(txtDetSeloP, "cell 1 2, growx");
        pnlInfo.add(criarLabelAzul("Ano (P):"), "cell 2 2");
        pnlInfo.add(txtDetAnoP, "cell 3 2, growx");

        // The record count sits in the details panel, on a fourth row spanning all four columns.
        pnlInfo.add(lblTotal, "cell 0 3 4 1, gaptop 10, left");

        JPanel pnlArt = new JPanel(new BorderLayout());
        pnlArt.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                "Artwork", 1, 2, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        pnlArt.add(lblPreviewCapa, BorderLayout.CENTER);

        pnlRodape.add(pnlInfo, "growx, growy");
        pnlRodape.add(pnlArt, "growy");

        main.add(pnlRodape, "growx");
        setContentPane(main);
    }

    private void configurarEventos() {
        // Enter in the search field, any combo selection change and the Pesquisar button all run
        // the same search.
        txtBusca.addActionListener(e -> pesquisar());
        cboSituacao.addActionListener(e -> pesquisar());
        cboTipo.addActionListener(e -> pesquisar());

        tabela.getSelectionModel().addListSelectionListener(e -> {
            // Waiting until the value stops adjusting fills the details once per selection change
            // instead of on every intermediate event while the mouse is dragged.
            if (!e.getValueIsAdjusting()) {
                preencherPainelDetalhes();
            }
        });

        tabela.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && tabela.getSelectedRow() != -1) {
                    acaoAbrirVisualizar();
                }
            }
        });
    }

    private void carregarCombosFiltro() {
        cboSituacao.addItem("Todas");
        cboTipo.addItem("Todos");
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                // When settings failed to load, the combos keep just the placeholders and no error
                // dialog is shown from here.
                if (dbUrl == null || dbUser == null) return null;
                try (Connection conn = getConexao();
                     Statement s = conn.createStatement()) {
                    ResultSet r1 = s.executeQuery("SELECT situacao_distribuicao FROM tblsituacao_distribuicao ORDER BY situacao_distribuicao");
                    while (r1.next()) { String v = r1.getString(1); SwingUtilities.invokeLater(() -> cboSituacao.addItem(v)); }
                    // r1 has been read to the end by this point; running a second query on the
                    // same Statement closes it.
                    ResultSet r2 = s.executeQuery("SELECT tipo_distribuicao FROM tbltipo_distribuicao ORDER BY tipo_distribuicao");
                    while (r2.next()) { String v = r2.getString(1); SwingUtilities.invokeLater(() -> cboTipo.addItem(v)); }
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(ConsultaDistribuicoes.this, "Erro ao carregar situações e tipos: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE));
                }
                return null;
            }
        }.execute();
    }

    /**
     * It runs on the calling thread and blocks the UI while the query runs. It clears the table
     * and details, then rebuilds the result from the current search text, radio choice and combo
     * values.
     */
    private void pesquisar() {
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar ao banco de dados. Verifique sua conexão com a internet.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        modelo.setRowCount(0);
        limparDetalhes();
        String termo = txtBusca.getText().trim();
        // A null selection falls back to the placeholder, which means no filter.
        String situacao = cboSituacao.getSelectedItem() != null ? cboSituacao.getSelectedItem().toString() : "Todas";
        String tipo = cboTipo.getSelectedItem() != null ? cboTipo.getSelectedItem().toString() : "Todos";

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT d.id, d.codigo_distribuicao, d.nome_distribuicao, d.codigo_upc, d.data_lancamento, d.situacao, ");
        sql.append("d.selo_copyright, d.ano_copyright, d.selo_producao, d.ano_producao, d.caminho_artwork, ");
        // The two LEFT JOINs are gated on tipo_artista_origem, so at most one of them matches a
        // row. COALESCE then picks the collective name for 'Coletivo' rows and the titular's full
        // name for the others.
        sql.append("COALESCE(c.nome_coletivo, t.nome_completo) AS nome_artista_final, ");
        // The correlated subquery counts tracks for each distribution, giving 0 when there are
        // none, and this value fills the hidden column 7.
        sql.append("(SELECT COUNT(*) FROM tbldistribuicao_faixas f WHERE f.id_distribuicao = d.id) AS qtd_faixas ");
        sql.append("FROM tbldistribuicoes d ");
        sql.append("LEFT JOIN tbltitulares t ON d.id_artista = t.id_titular AND d.tipo_artista_origem <> 'Coletivo' ");
        sql.append("LEFT JOIN tblcoletivos c ON d.id_artista = c.id_coletivo AND d.tipo_artista_origem = 'Coletivo' ");
        // WHERE 1=1 lets every optional filter below start with AND, whichever ones apply.
        sql.append("WHERE 1=1 ");

        // The search text is applied to a single field chosen by the selected radio button. The
        // artist option matches either name column and so needs two placeholders.
        if (!termo.isEmpty()) {
            if (rdoCodigo.isSelected()) sql.append("AND d.codigo_distribuicao LIKE ? ");
            else if (rdoNome.isSelected()) sql.append("AND d.nome_distribuicao LIKE ? ");
            else if (rdoUpc.isSelected()) sql.append("AND d.codigo_upc LIKE ? ");
            else if (rdoArtista.isSelected()) sql.append("AND (t.nome_completo LIKE ? OR c.nome_coletivo LIKE ?) ");
        }

        if (!"Todas".equals(situacao)) sql.append("AND d.situacao = ? ");
        if (!"Todos".equals(tipo)) sql.append("AND d.tipo_distribuicao = ? ");

        // Results are always ordered by distribution name and capped at 200 rows.
        sql.append("ORDER BY d.nome_distribuicao ASC LIMIT 200");

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int idx = 1;
            if (!termo.isEmpty()) {
                if (rdoArtista.isSelected()) {
                    ps.setString(idx++, "%" + termo + "%");
                    ps.setString(idx++, "%" + termo + "%");
                } else {
                    ps.setString(idx++, "%" + termo + "%");
                }
            }
            if (!"Todas".equals(situacao)) ps.setString(idx++, situacao);
            if (!"Todos".equals(tipo)) ps.setString(idx++, tipo);

            ResultSet rs = ps.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                // Array order must match the column headers. A null artist shows as "NÃO
                // INFORMADO", and a null release date shows as an empty string, otherwise
                // dd/MM/yyyy.
                modelo.addRow(new Object[]{
                        rs.getInt("id"),
                        rs.getString("codigo_distribuicao"),
                        rs.getString("nome_distribuicao"),
                        rs.getString("codigo_upc"),
                        rs.getString("nome_artista_final") != null ? rs.getString("nome_artista_final") : "NÃO INFORMADO",
                        rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "",
                        rs.getString("situacao"),
                        rs.getInt("qtd_faixas"),
                        rs.getString("selo_copyright"),
                        rs.getString("ano_copyright"),
                        rs.getString("selo_producao"),
                        rs.getString("ano_producao"),
                        rs.getString("caminho_artwork")
                });
            }
            lblTotal.setText("Registros encontrados: " + modelo.getRowCount());
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro na consulta: " + e.getMessage());
        }
    }

    /**
     * Copies the hidden columns of the selected row into the read-only fields and starts an
     * asynchronous artwork load. With no selection it just clears the panel.
     */
    private void preencherPainelDetalhes() {
        int r = tabela.getSelectedRow();
        if (r == -1) {
            limparDetalhes();
            return;
        }

        // Column 7 comes from getInt, so it always holds an Integer and needs no null check,
        // unlike the string columns below.
        txtDetQtdFaixas.setText(modelo.getValueAt(r, 7).toString());
        txtDetSeloC.setText(modelo.getValueAt(r, 8) != null ? modelo.getValueAt(r, 8).toString() : "");
        txtDetAnoC.setText(modelo.getValueAt(r, 9) != null ? modelo.getValueAt(r, 9).toString() : "");
        txtDetSeloP.setText(modelo.getValueAt(r, 10) != null ? modelo.getValueAt(r, 10).toString() : "");
        txtDetAnoP.setText(modelo.getValueAt(r, 11) != null ? modelo.getValueAt(r, 11).toString() : "");

        String pathArtwork = modelo.getValueAt(r, 12) != null ? modelo.getValueAt(r, 12).toString() : "";

        // Cancelling the previous load and replacing the reference keeps a slow download for an
        // older row from overwriting the preview of the current one.
        if (workerImagemAtual != null && !workerImagemAtual.isDone()) {
            workerImagemAtual.cancel(true);
        }
        workerImagemAtual = null;

        if (pathArtwork.isEmpty()) {
            lblPreviewCapa.setIcon(null);
            lblPreviewCapa.setText("Sem Artwork");
        } else {
            lblPreviewCapa.setIcon(null);
            lblPreviewCapa.setText("Carregando...");

            // Downloads to a temporary file, reads all its bytes, deletes the file and scales the
            // image to 140 x 140 without keeping its aspect ratio. It returns null when the
            // download gives no file.
            workerImagemAtual = new SwingWorker<ImageIcon, Void>() {
                @Override
                protected ImageIcon doInBackground() throws Exception {
                    File temp = baixarImagemFTP(pathArtwork);
                    if (temp != null && temp.exists()) {
                        byte[] dados = Files.readAllBytes(temp.toPath());
                        temp.delete();
                        Image img = new ImageIcon(dados).getImage().getScaledInstance(140, 140, Image.SCALE_SMOOTH);
                        return new ImageIcon(img);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // Results from a cancelled worker, or from one that is no longer
                    // workerImagemAtual, are dropped.
                    if (isCancelled() || this != workerImagemAtual) return;
                    try {
                        ImageIcon icon = get();
                        if (icon != null) {
                            lblPreviewCapa.setIcon(icon);
                            lblPreviewCapa.setText("");
                        } else {
                            // A null result means the download returned no file, for example
                            // missing FTP settings or a failed transfer. An exception from get()
                            // shows "Falha FTP" instead.
                            lblPreviewCapa.setText("Erro ao carregar");
                        }
                    } catch (Exception e) {
                        lblPreviewCapa.setText("Falha FTP");
                    }
                }
            };
            workerImagemAtual.execute();
        }
    }

    /**
     * Returns a temporary file holding the remote content, or null when FTP settings are missing
     * or anything in the transfer throws.
     */
    private File baixarImagemFTP(String caminhoRemoto) {
        // Se as configurações de FTP não carregaram (por falta de internet inicial ou erro), evita a tentativa de download
        if (ftpHost == null || ftpUser == null) return null;

        try {
            // The user and password are URL-encoded, and the '+' that URLEncoder produces for
            // spaces is turned into %20 so the userinfo part stays valid. caminhoRemoto is
            // appended right after the host, so it must start with '/'. The ";type=i" suffix asks
            // the JDK FTP handler for a binary transfer.
            String ftpUrl = "ftp://" + URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20") + "@" + ftpHost + caminhoRemoto + ";type=i";
            URLConnection conn = new URL(ftpUrl).openConnection();
            File temp = File.createTempFile("artwork_", ".jpg");
            // The caller deletes the file once it is read; deleteOnExit covers cases where that
            // does not happen.
            temp.deleteOnExit();

            try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            return temp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resets only the display. It does not cancel or forget a running artwork worker.
     */
    private void limparDetalhes() {
        txtDetQtdFaixas.setText("");
        txtDetSeloC.setText("");
        txtDetAnoC.setText("");
        txtDetSeloP.setText("");
        txtDetAnoP.setText("");
        lblPreviewCapa.setIcon(null);
        lblPreviewCapa.setText("Sem Artwork");
    }

    /**
     * Opens the detail window for the selected row's id and passes pesquisar as a callback. It
     * does nothing without a selection or a desktop pane.
     */
    private void acaoAbrirVisualizar() {
        int r = tabela.getSelectedRow();
        if (r == -1 || getDesktopPane() == null) return;

        // Column 0 always holds the Integer from rs.getInt("id"), so unboxing it cannot fail.
        int id = (int) modelo.getValueAt(r, 0);
        VisualizarDistribuicao tela = new VisualizarDistribuicao(id, usuarioLogado, this::pesquisar);

        // The window is added and made visible before it is centred, so its size is known when the
        // position is worked out.
        getDesktopPane().add(tela);
        tela.setVisible(true);

        Dimension d = getDesktopPane().getSize();
        Dimension f = tela.getSize();
        tela.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);

        try {
            tela.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel l = new JLabel(texto);
        l.setForeground(AZUL_LABEL);
        l.setFont(new Font("Tahoma", Font.PLAIN, 11));
        return l;
    }

    private JTextField criarTxtDetalhe() {
        JTextField t = new JTextField();
        t.setEditable(false);
        t.setBackground(new Color(245, 245, 245));
        t.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        t.setFont(new Font("Tahoma", Font.PLAIN, 11));
        return t;
    }

    /**
     * Setting the minimum and maximum width to zero, as well as the current width, keeps the user
     * from dragging a hidden column back open.
     */
    private void ocultarColuna(JTable t, int idx) {
        t.getColumnModel().getColumn(idx).setMinWidth(0);
        t.getColumnModel().getColumn(idx).setMaxWidth(0);
        t.getColumnModel().getColumn(idx).setWidth(0);
    }

    private void definirLarguraCol(int idx, int w) {
        tabela.getColumnModel().getColumn(idx).setPreferredWidth(w);
    }

    /**
     * Returns null when the resource is missing or cannot be loaded, and Swing then shows no icon.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            URL url = getClass().getResource(caminho);
            if (url == null) return null;
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }
}
