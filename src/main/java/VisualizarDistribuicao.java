/*
 * Shows and edits one digital distribution record, chosen by its numeric id, in an internal frame
 * with four tabs: release metadata, the track list with per-track credits, cover artwork, and
 * stream figures from an HTTP JSON API. The constructor reads database and FTP settings from a
 * remote properties file, builds and lays out the widgets, and wires the events. A background
 * worker then fills the lookup combos before the record is loaded, so that loaded values can be
 * selected in them. Track and artwork edits stay in memory (listaFaixas, caminhoLocalArtwork)
 * until save. The save uploads new local files over FTP, then rewrites the main row and replaces
 * the track rows in one database transaction, and finally runs onUpdateCallback.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class VisualizarDistribuicao extends JInternalFrame {

    /**
     * Location of the properties file that carregarConfiguracoes reads once in the constructor. It
     * is loaded with java.util.Properties, so it must use the key=value format.
     */
    private static final String URL_CONFIG = "http://app.example/sigmus/includes/parametros.php";
    /**
     * AES key used by decrypt. Its bytes come from getBytes() in the platform default charset, and
     * AES accepts only keys of 16, 24 or 32 bytes.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Shared colour for the bold labels and the titled panel borders made by criarLabelAzul and
     * criarPainelBordaAzul.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    // Dados de Conexão
    private String dbUrl, dbUser, dbPass;
    private String ftpHost, ftpUser, ftpPass;
    /**
     * Written as usuario_atualizacao when the record is saved.
     */
    private String usuarioLogado;
    /**
     * Primary key of the record on screen. Every load, save and delete query in this frame filters
     * on it.
     */
    private int idDistribuicao;
    /**
     * Run after a successful save or delete, so the opener can refresh. A null value is allowed
     * and skipped.
     */
    private Runnable onUpdateCallback;
    /**
     * Set to true when carregarDadosDistribuicao starts filling the form and to false only after
     * it finishes without an exception, so it stays true after a failed load.
     */
    private boolean isLoading = true;

    // Componentes UI - ABAS
    private JTabbedPane tabbedPane;

    // Toolbar
    private JButton btnEditar, btnSalvar, btnCancelar, btnExcluir, btnFechar;

    // --- ABA 1: DISTRIBUIÇÃO ---
    // Identificação
    private JTextField txtCodigo;
    private JTextField txtNomeDistribuicao;
    private JTextField txtUpc;
    private JTextField txtArtistaPrincipal;
    /**
     * The "Não"/"Sim" combos (varios artistas, instrumental, cover) are turned into booleans by
     * comparing the selection with "Sim" on save, and back again on load.
     */
    private JComboBox<String> cboTipoDistribuicao;
    private JComboBox<String> cboSituacao;
    private JComboBox<String> cboVariosArtistas;
    
    // Metadados e Gêneros
    private JComboBox<String> cboIdioma;
    private JComboBox<String> cboInstrumental;
    private JComboBox<String> cboGeneroPrimario;
    private JComboBox<String> cboGeneroSecundario;
    private JComboBox<String> cboSeloCopyright;
    private JComboBox<String> cboSeloProducao;
    private JTextField txtAnoCopyright;
    private JTextField txtAnoProducao;

    // Datas e Audit
    private JFormattedTextField txtDataLancamento;
    private JButton btnBuscaArtista;
    private JTextField txtCadPor, txtCadEm, txtAtuPor, txtAtuEm;

    // --- ABA 2: FAIXAS ---
    private JTable tblFaixas;
    /**
     * Row i of this model always shows element i of listaFaixas. Confirm, remove and load change
     * both together so the indexes stay aligned.
     */
    private DefaultTableModel modelFaixas;

    // Painel Edição Faixa
    private JTextField txtTituloFaixa;
    private JTextField txtIsrcFaixa;
    private JTextField txtArtistaFaixa;
    private JTextField txtCaminhoAudioFaixa;
    private JComboBox<String> cboCoverFaixa;

    /**
     * Track-form buttons: search a phonogram, pick a local audio file, confirm the form into the
     * list, clear the form, and remove the selected track.
     */
    private JButton btnBuscaFonograma, btnSelecionarAudio, btnAddFaixa, btnLimparFaixa, btnRemoverFaixa;

    // Controle de faixa selecionada
    private int idFonogramaSelecionado = -1;

    // Metadados/Créditos da Faixa
    private JTable tblCreditosFaixa;
    /**
     * Editable two-column model (role, name). Its rows are copied into the track DTO only when the
     * track is confirmed.
     */
    private DefaultTableModel modelCreditosFaixa;
    private JButton btnAddCredito, btnRemCredito;

    // --- ABA 3: ARTWORK ---
    private JLabel lblPreviewCapa;
    private JTextField txtCaminhoArtwork;
    private JButton btnSelecionarCapa;

    // --- ABA 4: STREAMS ---
    private JComboBox<String> cboFaixaStream;
    private JComboBox<String> cboPeriodoStream;
    private JButton btnBuscarStream;
    private JTable tblStreams;
    private DefaultTableModel modelStreams;
    /**
     * Holds the "Plataformas" object from the last successful API reply. The period combo
     * re-renders from it without a new request, and choosing another track clears it.
     */
    private JsonObject cacheChartData = null;

    // Controle Global
    private JProgressBar barraProgresso;

    // Dados internos
    private int idArtistaSelecionado = -1;
    /**
     * Holds "Titular" or "Coletivo", read from tipo_artista_origem or from the artist search. The
     * load query uses it to pick which name join applies.
     */
    private String tipoArtistaSelecionado = "";
    /**
     * In-memory tracks being edited. On save, the stored track rows are deleted and rebuilt from
     * this list in its order.
     */
    private List<DistribuicaoFaixas.FaixaDTO> listaFaixas = new ArrayList<>();

    // Variáveis de Arquivo (Artwork)
    private String caminhoLocalArtwork = null;
    /**
     * Remote FTP path of the cover as loaded from the database. Save writes it back unchanged
     * unless a new local cover was chosen, in which case the uploaded path replaces it.
     */
    private String caminhoRemotoArtworkAtual = null;

    /**
     * Setup order matters: settings must exist before any connection is opened, components must
     * exist before layout and listeners, and the combos must be filled before the record is
     * selected in them.
     */
    public VisualizarDistribuicao(int idDistribuicao, String usuarioLogado, Runnable onUpdateCallback) {
        // Arguments are title, resizable false, closable true, maximizable false, iconifiable
        // true.
        super("Ficha da Distribuição Digital", false, true, false, true);
        this.idDistribuicao = idDistribuicao;
        this.usuarioLogado = usuarioLogado;
        this.onUpdateCallback = onUpdateCallback;

        // Sets the global look and feel before any component is created, so every widget built
        // here picks it up.
        aplicarTemaWindows();
        setSize(980, 420);
        setFrameIcon(getIcone16("/icones/distribuicao/Distribuicao.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();

        // Returns at once. The lists and then the record are loaded asynchronously, so right after
        // construction the form is still empty.
        carregarCombosEPoisDados();

        // Deferred because the frame usually gets its desktop pane only after the caller adds it.
        // With a 1280x720 desktop, the 980x420 frame lands at (150, 150).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                this.setLocation((d.width - this.getWidth()) / 2, (d.height - this.getHeight()) / 2);
            }
        });
    }

    /**
     * On any failure the connection and FTP fields stay null, the stack trace is printed and a
     * dialog with no parent window is shown. Construction then continues.
     */
    private void carregarConfiguracoes() {
        try {
            Properties props = new Properties();
            try (InputStream input = new URL(URL_CONFIG).openStream()) {
                props.load(input);
                this.dbUser = props.getProperty("db.user");
                // decrypt returns its input unchanged when decryption fails, so a value stored in
                // plain text is used as is.
                this.dbPass = decrypt(props.getProperty("db.pass", ""));
                this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
                this.ftpHost = props.getProperty("ftp.host");
                this.ftpUser = props.getProperty("ftp.user");
                this.ftpPass = decrypt(props.getProperty("ftp.pass", ""));
            }
        } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(null, "Erro ao carregar configurações: " + e.getMessage()); }
    }

    /**
     * Base64-decodes the value, decrypts it with AES in ECB mode with PKCS5 padding, and builds a
     * String in the platform default charset. Any exception, such as bad Base64, a wrong key or
     * bad padding, makes it return the original value.
     */
    private String decrypt(String value) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)));
        } catch (Exception e) { return value; }
    }

    /**
     * Opens a new connection on every call. The caller owns it and must close it.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    /**
     * Only creates and configures widgets. Placement happens in montarLayout and listeners in
     * configurarEventos, which must run after this.
     */
    private void inicializarComponentes() {
        UppercaseDocumentFilter uppFilter = new UppercaseDocumentFilter();

        // Botões Toolbar
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Ficha");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir Registro");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        // Aba Distribuição
        txtCodigo = new JTextField(); txtCodigo.setEditable(false); txtCodigo.setBackground(new Color(240,240,240));
        // Typed or pasted text in the name field is uppercased by the shared filter before it
        // reaches the document.
        txtNomeDistribuicao = new JTextField(); ((AbstractDocument)txtNomeDistribuicao.getDocument()).setDocumentFilter(uppFilter);
        txtUpc = new JTextField();
        cboTipoDistribuicao = new JComboBox<>();
        cboSituacao = new JComboBox<>();
        txtArtistaPrincipal = new JTextField(); txtArtistaPrincipal.setEditable(false);
        btnBuscaArtista = new JButton("...");
        // "Não" is first, so a new combo defaults to false until a loaded value selects otherwise.
        cboVariosArtistas = new JComboBox<>(new String[]{"Não", "Sim"});

        // The mask forces the dd/MM/yyyy shape that acaoSalvar and salvarNoBanco parse. Each #
        // accepts only a digit.
        try { txtDataLancamento = new JFormattedTextField(new MaskFormatter("##/##/####")); } catch (Exception e) {}

        // Gêneros
        cboGeneroPrimario = new JComboBox<>();
        cboGeneroSecundario = new JComboBox<>();
        cboIdioma = new JComboBox<>();
        cboInstrumental = new JComboBox<>(new String[]{"Não", "Sim"});
        cboSeloCopyright = new JComboBox<>(); cboSeloProducao = new JComboBox<>();
        txtAnoCopyright = new JTextField();
        txtAnoProducao = new JTextField();

        txtCadPor = criarTxtReadOnly(); txtCadEm = criarTxtReadOnly();
        txtAtuPor = criarTxtReadOnly(); txtAtuEm = criarTxtReadOnly();

        // Tabela Faixas
        modelFaixas = new DefaultTableModel(new String[]{"#", "Título", "ISRC"}, 0) { public boolean isCellEditable(int row, int column) { return false; } };
        // The anonymous model above makes every cell read-only. Track changes go through the form
        // on the right and acaoConfirmarFaixa.
        tblFaixas = new JTable(modelFaixas);
        // Single selection lets getSelectedRow name the one track that is loaded, replaced or
        // removed.
        tblFaixas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Painel Edição Faixa
        txtTituloFaixa = new JTextField();
        // ISRC and artist are read-only and are filled only by the phonogram search callback.
        txtIsrcFaixa = new JTextField(); txtIsrcFaixa.setEditable(false);
        txtArtistaFaixa = new JTextField(); txtArtistaFaixa.setEditable(false);
        txtCaminhoAudioFaixa = new JTextField(); txtCaminhoAudioFaixa.setEditable(false);
        cboCoverFaixa = new JComboBox<>(new String[]{"Não", "Sim"});

        btnBuscaFonograma = new JButton(getIcone16("/icones/interface/Buscar.png"));
        btnSelecionarAudio = new JButton(getIcone16("/icones/interface/Adicionar.png"));
        btnAddFaixa = new JButton("Gravar", getIcone16("/icones/interface/Confirmar.png"));
        btnLimparFaixa = new JButton("Limpar", getIcone16("/icones/interface/Cancelar.png"));
        btnRemoverFaixa = new JButton("Remover", getIcone16("/icones/interface/Excluir.png"));

        // Metadados Faixa
        modelCreditosFaixa = new DefaultTableModel(new String[]{"Função", "Nome"}, 0);
        tblCreditosFaixa = new JTable(modelCreditosFaixa);
        btnAddCredito = new JButton(getIcone16("/icones/interface/Adicionar.png"));
        btnRemCredito = new JButton(getIcone16("/icones/interface/Excluir.png"));

        // Aba Artwork
        txtCaminhoArtwork = new JTextField(); txtCaminhoArtwork.setEditable(false);
        btnSelecionarCapa = new JButton("Selecionar Nova Capa...");
        // The placeholder text stays until carregarPreviewArtwork or acaoSelecionarCapa replaces
        // it.
        lblPreviewCapa = new JLabel("Carregando...", SwingConstants.CENTER);
        lblPreviewCapa.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        // Aba Streams
        cboFaixaStream = new JComboBox<>();
        // These labels are also the lookup keys in preencherTabelaStreams, so they must match the
        // period keys in the API JSON exactly.
        cboPeriodoStream = new JComboBox<>(new String[]{"1 Dia", "1 Semana", "1 Mes", "3 Meses", "12 Meses", "Total"});
        btnBuscarStream = new JButton("Consultar API", getIcone16("/icones/interface/Buscar.png"));
        
        modelStreams = new DefaultTableModel(new String[]{"Plataforma", "Métrica", "Quantidade"}, 0) {
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tblStreams = new JTable(modelStreams);
        tblStreams.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Hidden until a save starts. The save worker shows it, moves it from 0 to 100, and hides
        // it in done().
        barraProgresso = new JProgressBar(0, 100);
        barraProgresso.setStringPainted(true);
        barraProgresso.setVisible(false);
    }

    /**
     * Builds the frame: a toolbar on the north, the four tabs in the centre, and the save progress
     * bar on the south.
     */
    private void montarLayout() {
        getContentPane().setLayout(new BorderLayout());

        // Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnEditar); toolBar.add(btnExcluir); toolBar.addSeparator();
        toolBar.add(btnSalvar); toolBar.add(btnCancelar); toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // TabbedPane
        tabbedPane = new JTabbedPane();

        // --- ABA 1: DISTRIBUIÇÃO ---
        JPanel pnlAba1 = new JPanel(new MigLayout("fillx, insets 2", "[33%][33%][33%]", "[top][min]"));

        // Identificação (Coluna 1)
        JPanel c1 = criarPainelBordaAzul("Identificação");
        // The row spec with 0 between brackets removes the vertical gap, so each label sits tight
        // above its field.
        c1.setLayout(new MigLayout("fillx, insets 2", "[grow]", "[]0[]0[]0[]0[]0[]"));
        
        c1.add(criarLabelAzul("Nome Distribuição *"), "wrap");
        c1.add(txtNomeDistribuicao, "growx, wrap");
        c1.add(criarLabelAzul("Código UPC *"), "wrap");
        c1.add(txtUpc, "growx, wrap");
        c1.add(criarLabelAzul("Artista Principal *"), "wrap");
        JPanel pBusca = new JPanel(new BorderLayout());
        pBusca.add(txtArtistaPrincipal, BorderLayout.CENTER);
        pBusca.add(btnBuscaArtista, BorderLayout.EAST);
        c1.add(pBusca, "growx, wrap");
        c1.add(criarLabelAzul("Vários Artistas?"), "wrap");
        c1.add(cboVariosArtistas, "growx");

        // Metadados (Coluna 2)
        JPanel c2 = criarPainelBordaAzul("Metadados");
        c2.setLayout(new MigLayout("fillx, insets 2", "[grow]", "[]0[]0[]0[]0[]0[]"));

        c2.add(criarLabelAzul("Tipo Distribuição"), "wrap");
        c2.add(cboTipoDistribuicao, "growx, wrap");
        c2.add(criarLabelAzul("Lançamento"), "wrap");
        c2.add(txtDataLancamento, "growx, wrap");
        c2.add(criarLabelAzul("Idioma"), "wrap");
        c2.add(cboIdioma, "growx, wrap");
        c2.add(criarLabelAzul("Instrumental?"), "wrap");
        c2.add(cboInstrumental, "growx, wrap");
        c2.add(criarLabelAzul("Situação"), "wrap");
        c2.add(cboSituacao, "growx");

        // Gêneros e Selos (Coluna 3)
        JPanel c3 = criarPainelBordaAzul("Gêneros e Direitos");
        // The second column is fixed at 50 px for the year fields. Each "Selo"/"Ano" label pair
        // and each combo/year pair share one row.
        c3.setLayout(new MigLayout("fillx, insets 2", "[grow][50!]", "[]0[]0[]0[]0[]0[]"));
        c3.add(criarLabelAzul("Gênero Primário"), "span 2, wrap");
        c3.add(cboGeneroPrimario, "span 2, growx, wrap");
        c3.add(criarLabelAzul("Gênero Secundário"), "span 2, wrap");
        c3.add(cboGeneroSecundario, "span 2, growx, wrap");
        c3.add(criarLabelAzul("Selo Copyright (C)"), "wrap");
        c3.add(criarLabelAzul("Ano"), "wrap");
        c3.add(cboSeloCopyright, "growx");
        c3.add(txtAnoCopyright, "growx, wrap");
        c3.add(criarLabelAzul("Selo Produção (P)"), "wrap");
        c3.add(criarLabelAzul("Ano"), "wrap");
        c3.add(cboSeloProducao, "growx");
        c3.add(txtAnoProducao, "growx");

        // AUDIT
        JPanel pnlAudit = criarPainelBordaAzul("Informações de Cadastro");
        // Four columns: right-aligned label, growing field, right-aligned label, growing field.
        // This gives two audit rows of "by" and "at".
        pnlAudit.setLayout(new MigLayout("fillx, insets 2", "[right]5[grow][right]5[grow]", "[]0[]"));
        pnlAudit.add(criarLabelAzul("Cadastrado por:")); pnlAudit.add(txtCadPor, "growx");
        pnlAudit.add(criarLabelAzul("Em:")); pnlAudit.add(txtCadEm, "growx, wrap");
        pnlAudit.add(criarLabelAzul("Atualizado por:")); pnlAudit.add(txtAtuPor, "growx");
        pnlAudit.add(criarLabelAzul("Em:")); pnlAudit.add(txtAtuEm, "growx");

        pnlAba1.add(c1, "growx, growy");
        pnlAba1.add(c2, "growx, growy");
        pnlAba1.add(c3, "growx, growy, wrap");
        // The audit panel spans all three columns under the three cards.
        pnlAba1.add(pnlAudit, "span 3, growx");

        tabbedPane.addTab("Distribuição", pnlAba1);

        // --- ABA 2: FAIXAS ---
        JPanel pnlAba2 = new JPanel(new MigLayout("fill, insets 2", "[grow][460!]", "[grow]"));

        JPanel pnlLista = criarPainelBordaAzul("Lista de Faixas");
        pnlLista.setLayout(new BorderLayout());
        pnlLista.add(new JScrollPane(tblFaixas), BorderLayout.CENTER);
        pnlLista.add(btnRemoverFaixa, BorderLayout.SOUTH);

        JPanel pnlFormFaixa = criarPainelBordaAzul("Dados da Faixa");
        // Components below are placed by explicit "cell column row" constraints. Column 2 is sized
        // [min] for the icon buttons.
        pnlFormFaixa.setLayout(new MigLayout("fillx, insets 0", "[right]2[grow][min]", "[]0[]0[grow]0[]"));

        pnlFormFaixa.add(new JLabel("Fono:"), "cell 0 0"); 
        pnlFormFaixa.add(txtTituloFaixa, "cell 1 0, growx"); 
        pnlFormFaixa.add(btnBuscaFonograma, "cell 2 0");

        pnlFormFaixa.add(new JLabel("Audio:"), "cell 0 1"); 
        pnlFormFaixa.add(txtCaminhoAudioFaixa, "cell 1 1, growx"); 
        pnlFormFaixa.add(btnSelecionarAudio, "cell 2 1");

        JPanel pnlCred = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]0[grow]"));
        pnlCred.setBorder(BorderFactory.createTitledBorder("Metadados / Créditos"));
        JPanel pnlAcoesCred = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlAcoesCred.add(btnAddCredito); pnlAcoesCred.add(btnRemCredito);
        pnlCred.add(new JLabel("Atribuições:"), "cell 0 0"); pnlCred.add(pnlAcoesCred, "cell 0 0, align right");
        // h 75! fixes the credits table height so the form does not stretch with its row count.
        pnlCred.add(new JScrollPane(tblCreditosFaixa), "cell 0 1, grow, h 75!");
        // "cell 0 2 3 1" puts the credits panel in row 2, starting at column 0 and spanning three
        // columns and one row.
        pnlFormFaixa.add(pnlCred, "cell 0 2 3 1, grow");

        JPanel pnlAcoesFaixa = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        pnlAcoesFaixa.add(new JLabel("Cover? ")); pnlAcoesFaixa.add(cboCoverFaixa);
        pnlAcoesFaixa.add(new JSeparator(SwingConstants.VERTICAL));
        pnlAcoesFaixa.add(btnAddFaixa); pnlAcoesFaixa.add(btnLimparFaixa);

        pnlFormFaixa.add(pnlAcoesFaixa, "cell 0 3 3 1, growx");

        pnlAba2.add(pnlLista, "grow"); pnlAba2.add(pnlFormFaixa, "growy");
        tabbedPane.addTab("Faixas do Álbum", pnlAba2);

        // --- ABA 3: ARTWORK ---
        JPanel pnlAba3 = new JPanel(new MigLayout("fill, insets 10", "[grow][300!]", "[top]"));
        JPanel pnlSelArt = criarPainelBordaAzul("Seleção de Capa");
        pnlSelArt.setLayout(new MigLayout("fillx", "[grow]", "[]5[]"));
        pnlSelArt.add(new JLabel("Imagem Local (Nova Capa):"), "wrap"); pnlSelArt.add(txtCaminhoArtwork, "growx, wrap");
        pnlSelArt.add(btnSelecionarCapa, "growx");
        pnlAba3.add(pnlSelArt, "growx, aligny top"); pnlAba3.add(lblPreviewCapa, "cell 1 0, grow");
        tabbedPane.addTab("Artwork (Capa)", pnlAba3);

        // --- ABA 4: STREAMS ---
        JPanel pnlAba4 = new JPanel(new BorderLayout());
        
        JPanel pnlFiltrosStream = criarPainelBordaAzul("Filtros de Consulta");
        // 6 colunas [][][][][][]
        pnlFiltrosStream.setLayout(new MigLayout("fillx, insets 5", "[][grow][][][][]", "[]"));
        
        // 1. Seletor de Faixa
        pnlFiltrosStream.add(new JLabel("Selecione a Faixa:"));
        pnlFiltrosStream.add(cboFaixaStream, "growx"); 
        
        // 2. Seletor de Período
        pnlFiltrosStream.add(new JLabel("Período:")); 
        pnlFiltrosStream.add(cboPeriodoStream, "w 100!");

        // 3. Botão de Buscar API (o último da linha)
        pnlFiltrosStream.add(btnBuscarStream); 

        // The filters sit in a single strip above the results table, which takes the remaining
        // space.
        pnlAba4.add(pnlFiltrosStream, BorderLayout.NORTH);
        pnlAba4.add(new JScrollPane(tblStreams), BorderLayout.CENTER);

        tabbedPane.addTab("Estatísticas / Streams", pnlAba4);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(barraProgresso, BorderLayout.SOUTH);
    }

    /**
     * Only connects widgets to the action methods. The view/edit state itself is set later by
     * estadoVisualizacao and estadoEdicao.
     */
    private void configurarEventos() {
        btnEditar.addActionListener(e -> estadoEdicao());
        // Cancel reloads from the database, which drops unsaved tracks and any newly picked cover.
        // The explicit view-state call also covers a reload that throws before reaching its own
        // call.
        btnCancelar.addActionListener(e -> { carregarDadosDistribuicao(); estadoVisualizacao(); });
        btnFechar.addActionListener(e -> dispose());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnSalvar.addActionListener(e -> acaoSalvar());

        btnBuscaArtista.addActionListener(e -> abrirBuscaArtista());
        btnBuscaFonograma.addActionListener(e -> abrirBuscaFonograma());
        btnSelecionarAudio.addActionListener(e -> selecionarAudio());

        btnAddFaixa.addActionListener(e -> acaoConfirmarFaixa());
        btnLimparFaixa.addActionListener(e -> limparCamposFaixa());
        btnRemoverFaixa.addActionListener(e -> acaoRemoverFaixa());

        btnSelecionarCapa.addActionListener(e -> acaoSelecionarCapa());
        
        // Adds an empty credit row. The empty strings make sure later toString() calls in
        // acaoConfirmarFaixa see no null.
        btnAddCredito.addActionListener(e -> modelCreditosFaixa.addRow(new Object[]{"", ""}));
        // Removes the selected credit only when a row is selected, so a click with nothing
        // selected is a no-op.
        btnRemCredito.addActionListener(e -> { if(tblCreditosFaixa.getSelectedRow() != -1) modelCreditosFaixa.removeRow(tblCreditosFaixa.getSelectedRow()); });

        // Adjusting events are skipped, and so is the -1 selection produced by clearSelection in
        // limparCamposFaixa. Only a settled, real selection loads a track into the form.
        tblFaixas.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && tblFaixas.getSelectedRow() != -1) carregarFaixaParaEdicao(tblFaixas.getSelectedRow());
        });
        
        // --- EVENTOS DA ABA STREAMS ---
        btnBuscarStream.addActionListener(e -> consultarApiStreams());
        // A period change re-renders from the cached reply without a new request. Before any
        // successful query it does nothing.
        cboPeriodoStream.addActionListener(e -> {
            if(cacheChartData != null) preencherTabelaStreams();
        });
        // Stream data belongs to one ISRC, so switching the track drops the cache and the table
        // until the API is queried again.
        cboFaixaStream.addActionListener(e -> {
            cacheChartData = null;
            modelStreams.setRowCount(0);
        });
    }

    /**
     * The worker runs all list queries off the event thread. Its done() runs on the event thread
     * and then loads the record, even if a list failed, so setSelectedItem can match the filled
     * combos.
     */
    private void carregarCombosEPoisDados() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                // Tipos e Situações
                carregarLista("SELECT tipo_distribuicao FROM tbltipo_distribuicao ORDER BY tipo_distribuicao", cboTipoDistribuicao);
                carregarLista("SELECT situacao_distribuicao FROM tblsituacao_distribuicao ORDER BY situacao_distribuicao", cboSituacao);
                
                // Gêneros, Idiomas, Selos
                carregarLista("SELECT genero_distribuicao FROM tbldistribuicao_generos ORDER BY genero_distribuicao", cboGeneroPrimario, cboGeneroSecundario);
                carregarLista("SELECT idioma_distribuicao FROM tbldistribuicao_idiomas ORDER BY idioma_distribuicao", cboIdioma);
                carregarLista("SELECT selos_distribuicao FROM tbldistribuicao_selos ORDER BY selos_distribuicao", cboSeloCopyright, cboSeloProducao);
                
                return null;
            }
            protected void done() { try { get(); } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(VisualizarDistribuicao.this, "Erro ao carregar listas: " + e.getMessage()); } carregarDadosDistribuicao(); }
        }.execute();
    }

    /**
     * Runs on the worker thread. It reads column 1 of every row and then adds the same list to
     * each given combo; genres and labels fill two combos each. Items are appended without
     * clearing, so a second call would duplicate them.
     */
    private void carregarLista(String sql, JComboBox<String>... combos) throws Exception {
        try (Connection conn = getConexao(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            List<String> list = new ArrayList<>();
            while(rs.next()) list.add(rs.getString(1));
            // invokeAndWait changes the combos on the event thread and blocks until the items are
            // added, so the next query starts only after this combo is filled.
            SwingUtilities.invokeAndWait(() -> { for(JComboBox<String> cb : combos) for(String s : list) cb.addItem(s); });
        }
    }

    /**
     * Runs synchronously on the calling thread, which here is always the event thread. It fills
     * the form, rebuilds the tracks and switches to view mode. Any failure stops it with a dialog
     * and leaves isLoading true.
     */
    private void carregarDadosDistribuicao() {
        isLoading = true;
        try (Connection conn = getConexao()) {
            // The join condition on tipo_artista_origem lets at most one of the two name columns
            // match. The other comes back null, and the ternary below picks the right one.
            String sql = "SELECT d.*, t.nome_completo, c.nome_coletivo FROM tbldistribuicoes d " +
                         "LEFT JOIN tbltitulares t ON d.id_artista = t.id_titular AND d.tipo_artista_origem = 'Titular' " +
                         "LEFT JOIN tblcoletivos c ON d.id_artista = c.id_coletivo AND d.tipo_artista_origem = 'Coletivo' " +
                         "WHERE d.id = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, idDistribuicao);
            ResultSet rs = ps.executeQuery();

            // If no row matches the id, the form keeps its previous values, but tracks are still
            // reloaded (an empty list for a missing record).
            if (rs.next()) {
                txtCodigo.setText(rs.getString("codigo_distribuicao"));
                txtNomeDistribuicao.setText(rs.getString("nome_distribuicao"));
                txtUpc.setText(rs.getString("codigo_upc"));

                idArtistaSelecionado = rs.getInt("id_artista");
                tipoArtistaSelecionado = rs.getString("tipo_artista_origem");
                // Any type other than "Coletivo", case-insensitive, shows the person's full name.
                txtArtistaPrincipal.setText("Coletivo".equalsIgnoreCase(tipoArtistaSelecionado) ? rs.getString("nome_coletivo") : rs.getString("nome_completo"));

                // On these non-editable combos, setSelectedItem ignores a value that is not in the
                // list, so an unknown stored value leaves the previous selection.
                cboTipoDistribuicao.setSelectedItem(rs.getString("tipo_distribuicao"));
                cboSituacao.setSelectedItem(rs.getString("situacao"));
                cboVariosArtistas.setSelectedItem(rs.getBoolean("varios_artistas") ? "Sim" : "Não");

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // Formatted as dd/MM/yyyy to fit the mask. A null date empties the field.
                txtDataLancamento.setText(rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "");

                cboIdioma.setSelectedItem(rs.getString("idioma"));
                cboInstrumental.setSelectedItem(rs.getBoolean("instrumental") ? "Sim" : "Não");
                cboGeneroPrimario.setSelectedItem(rs.getString("genero_primario"));
                cboGeneroSecundario.setSelectedItem(rs.getString("genero_secundario"));
                cboSeloCopyright.setSelectedItem(rs.getString("selo_copyright"));
                txtAnoCopyright.setText(rs.getString("ano_copyright"));
                cboSeloProducao.setSelectedItem(rs.getString("selo_producao"));
                txtAnoProducao.setText(rs.getString("ano_producao"));

                caminhoRemotoArtworkAtual = rs.getString("caminho_artwork");
                // Clears any cover picked before, so a cancel or reload never uploads a stale
                // local file.
                caminhoLocalArtwork = null; txtCaminhoArtwork.setText("");
                carregarPreviewArtwork(caminhoRemotoArtworkAtual);

                // Audit times use a two-digit year and minutes, for example "05/03/24 14:07".
                SimpleDateFormat auditSdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                txtCadPor.setText(rs.getString("usuario_cadastro"));
                txtCadEm.setText(rs.getTimestamp("data_cadastro") != null ? auditSdf.format(rs.getTimestamp("data_cadastro")) : "");
                txtAtuPor.setText(rs.getString("usuario_atualizacao"));
                txtAtuEm.setText(rs.getTimestamp("data_atual_atualizacao") != null ? auditSdf.format(rs.getTimestamp("data_atual_atualizacao")) : "");
            }

            // Reuses the open connection. Tracks load only after the main row, inside the same
            // try.
            carregarFaixasEmetadados(conn);
            isLoading = false;
            estadoVisualizacao();

        } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(this, "Erro ao carregar a distribuição: " + e.getMessage()); }
    }

    /**
     * Clears and rebuilds listaFaixas and the table in numero_faixa order. Each track runs one
     * extra credits query, so a 3-track release makes 4 queries here. It then refills the stream
     * track combo.
     */
    private void carregarFaixasEmetadados(Connection conn) throws SQLException {
        listaFaixas.clear(); modelFaixas.setRowCount(0);
        PreparedStatement psF = conn.prepareStatement("SELECT * FROM tbldistribuicao_faixas WHERE id_distribuicao = ? ORDER BY numero_faixa");
        psF.setInt(1, idDistribuicao);
        ResultSet rsF = psF.executeQuery();

        while(rsF.next()) {
            DistribuicaoFaixas.FaixaDTO f = new DistribuicaoFaixas.FaixaDTO();
            int idF = rsF.getInt("id_faixa");
            f.numero = rsF.getInt("numero_faixa"); f.idFonograma = rsF.getInt("id_fonograma_origem");
            f.titulo = rsF.getString("titulo_faixa"); f.isrc = rsF.getString("isrc"); f.artista = rsF.getString("nome_artista");
            f.isCover = rsF.getBoolean("is_cover"); f.caminhoAudio = rsF.getString("caminho_audio");

            PreparedStatement psM = conn.prepareStatement("SELECT atribuicao, nome FROM tbldistribuicao_faixas_metadados WHERE id_faixa = ?");
            psM.setInt(1, idF);
            ResultSet rsM = psM.executeQuery();
            while(rsM.next()) f.metadados.add(new String[]{rsM.getString(1), rsM.getString(2)});

            listaFaixas.add(f);
            // Added at the same index as in listaFaixas, which keeps the table row and list
            // element aligned.
            modelFaixas.addRow(new Object[]{f.numero, f.titulo, f.isrc});
        }
        
        // Alimentar o ComboBox de Faixas na aba Streams
        cboFaixaStream.removeAllItems();
        for(DistribuicaoFaixas.FaixaDTO f : listaFaixas) {
            if(f.isrc != null && !f.isrc.trim().isEmpty()) {
                cboFaixaStream.addItem(f.numero + " - " + f.titulo + " [" + f.isrc + "]");
            }
        }
    }

    /**
     * A null or empty path shows "Sem Capa". Otherwise the file is downloaded in a worker and
     * shown scaled to 200x200 on the event thread.
     */
    private void carregarPreviewArtwork(String path) {
        if(path == null || path.isEmpty()) { lblPreviewCapa.setText("Sem Capa"); return; }
        lblPreviewCapa.setText("Carregando FTP...");
        new SwingWorker<ImageIcon, Void>() {
            protected ImageIcon doInBackground() throws Exception {
                File temp = baixarArquivoFtp(path);
                // Loads the downloaded temp file as an image and scales it to the 200x200 preview
                // size.
                return new ImageIcon(new ImageIcon(temp.getAbsolutePath()).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));
            }
            protected void done() {
                // get() rethrows any download or image error, which turns the label text into
                // "Erro FTP".
                try { lblPreviewCapa.setIcon(get()); lblPreviewCapa.setText(""); } catch (Exception e) { lblPreviewCapa.setText("Erro FTP"); }
            }
        }.execute();
    }

    /**
     * Uses the JDK's ftp: URL handler. User and password are URL-encoded, with "+" changed to %20
     * because URLEncoder uses form encoding for spaces. ";type=i" asks for binary transfer. path
     * is appended right after the host, so it must begin with "/".
     */
    private File baixarArquivoFtp(String path) throws Exception {
        String ftpUrl = "ftp://" + URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20") + "@" + ftpHost + path + ";type=i";
        // Each call makes a new temp file, removed when the JVM exits.
        File temp = File.createTempFile("viz", ".jpg"); temp.deleteOnExit();
        try (InputStream is = new URL(ftpUrl).openConnection().getInputStream(); FileOutputStream fos = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = is.read(buffer)) != -1) fos.write(buffer, 0, count);
        }
        return temp;
    }

    /**
     * Copies the DTO at the table row into the form and keeps its phonogram id, so a later confirm
     * can replace that track.
     */
    private void carregarFaixaParaEdicao(int row) {
        DistribuicaoFaixas.FaixaDTO f = listaFaixas.get(row);
        idFonogramaSelecionado = f.idFonograma;
        txtTituloFaixa.setText(f.titulo); txtIsrcFaixa.setText(f.isrc); txtArtistaFaixa.setText(f.artista);
        txtCaminhoAudioFaixa.setText(f.caminhoAudio); cboCoverFaixa.setSelectedItem(f.isCover ? "Sim" : "Não");

        modelCreditosFaixa.setRowCount(0);
        for(String[] m : f.metadados) modelCreditosFaixa.addRow(m);
    }

    private void acaoConfirmarFaixa() {
        // Commits a credit cell still being typed. Without this, the value in the open editor
        // would be missing from the model read below.
        if (tblCreditosFaixa.isEditing()) tblCreditosFaixa.getCellEditor().stopCellEditing();
        // A phonogram from the search is required. limparCamposFaixa resets the id to -1 after
        // each confirm.
        if(idFonogramaSelecionado == -1) { JOptionPane.showMessageDialog(this, "Selecione o fonograma."); return; }
        if(txtCaminhoAudioFaixa.getText().isEmpty()) { JOptionPane.showMessageDialog(this, "Áudio é obrigatório."); return; }

        DistribuicaoFaixas.FaixaDTO dto = new DistribuicaoFaixas.FaixaDTO();
        dto.idFonograma = idFonogramaSelecionado; dto.titulo = txtTituloFaixa.getText(); dto.isrc = txtIsrcFaixa.getText();
        dto.artista = txtArtistaFaixa.getText(); dto.caminhoAudio = txtCaminhoAudioFaixa.getText();
        dto.isCover = "Sim".equals(cboCoverFaixa.getSelectedItem());

        // Reads every credit row, including blank ones, as two strings in role-then-name order.
        for(int i=0; i < modelCreditosFaixa.getRowCount(); i++) dto.metadados.add(new String[]{modelCreditosFaixa.getValueAt(i,0).toString(), modelCreditosFaixa.getValueAt(i,1).toString()});

        // A selected row means replace in place and keep its number. With no selection the track
        // is appended: for 3 tracks the new one gets numero 4.
        int row = tblFaixas.getSelectedRow();
        if(row != -1) {
            dto.numero = (int)modelFaixas.getValueAt(row, 0);
            listaFaixas.set(row, dto); modelFaixas.setValueAt(dto.titulo, row, 1); modelFaixas.setValueAt(dto.isrc, row, 2);
        } else {
            dto.numero = listaFaixas.size() + 1; listaFaixas.add(dto); modelFaixas.addRow(new Object[]{dto.numero, dto.titulo, dto.isrc});
        }
        // Clearing also clears the table selection, so the next confirm appends instead of
        // overwriting.
        limparCamposFaixa();
    }

    /**
     * Removes the track at the selected row from both structures, then renumbers from 1. Removing
     * row 1 of tracks 1,2,3 leaves two tracks numbered 1 and 2.
     */
    private void acaoRemoverFaixa() {
        int r = tblFaixas.getSelectedRow(); if(r != -1) {
            listaFaixas.remove(r); modelFaixas.removeRow(r);
            for(int i=0; i<modelFaixas.getRowCount(); i++) { modelFaixas.setValueAt(i+1, i, 0); listaFaixas.get(i).numero = i+1; }
        }
    }

    /**
     * Checks name, UPC, artist, at least one track and, when digits are present, a parseable date.
     * Only then does it lock the UI and run the upload and database work in a worker.
     */
    private void acaoSalvar() {
        if(txtNomeDistribuicao.getText().isEmpty() || txtUpc.getText().isEmpty() || idArtistaSelecionado == -1) {
            JOptionPane.showMessageDialog(this, "Preencha os dados obrigatórios na aba Distribuição."); return;
        }
        if(listaFaixas.isEmpty()) { JOptionPane.showMessageDialog(this, "Adicione ao menos uma faixa."); return; }
        // The non-digit strip tells an empty masked field from a partly typed one. "12/05/20"
        // followed by mask blanks fails to parse and stops the save.
        try { if(!txtDataLancamento.getText().replaceAll("[^0-9]", "").isEmpty()) LocalDate.parse(txtDataLancamento.getText(), DateTimeFormatter.ofPattern("dd/MM/yyyy")); }
        catch(Exception ex) { JOptionPane.showMessageDialog(this, "Data inválida. Informe no formato dd/MM/aaaa."); return; }

        barraProgresso.setVisible(true); barraProgresso.setValue(0);
        // Locks the form while the worker runs. Success leaves it in view mode and failure
        // re-enables editing.
        btnSalvar.setEnabled(false); btnCancelar.setEnabled(false); habilitarCampos(false); setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Void, String>() {
            protected Void doInBackground() throws Exception {
                // Starts from the current remote cover path and replaces it only when a new local
                // file was picked.
                String pathArtwork = caminhoRemotoArtworkAtual;
                if(caminhoLocalArtwork != null) {
                    publish("Enviando Nova Capa...");
                    // The remote name carries the current time in milliseconds.
                    pathArtwork = uploadParaFTP(new File(caminhoLocalArtwork), "ART_" + System.currentTimeMillis() + ".jpg");
                }
                for(int i=0; i<listaFaixas.size(); i++) {
                    DistribuicaoFaixas.FaixaDTO f = listaFaixas.get(i);
                    // Only paths with an existing local file are uploaded. Any other path, for
                    // example a remote path loaded earlier, is saved unchanged.
                    if(f.caminhoAudio != null && new File(f.caminhoAudio).exists()) {
                        publish("Enviando Áudio (" + (i+1) + "/" + listaFaixas.size() + "): " + f.titulo);
                        // The list entry gets the remote path before the database write, so if the
                        // save then fails a retry saves that path without uploading again. The
                        // index i keeps names distinct within the same millisecond.
                        f.caminhoAudio = uploadParaFTP(new File(f.caminhoAudio), "TRA_" + System.currentTimeMillis() + "_" + i + ".mp3");
                    }
                    // Progress follows tracks done: with 4 tracks, finishing the second gives
                    // (2/4)*100 = 50.
                    setProgress((int)((i+1.0) / listaFaixas.size() * 100));
                }
                publish("Atualizando Banco de Dados...");
                salvarNoBanco(pathArtwork);
                return null;
            }
            // Runs on the event thread with the queued messages. Only the latest one is shown, and
            // the bar takes the worker's progress value.
            protected void process(List<String> chunks) { barraProgresso.setValue(getProgress()); barraProgresso.setString(chunks.get(chunks.size()-1)); }
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    get();
                    JOptionPane.showMessageDialog(VisualizarDistribuicao.this, "Atualizado com sucesso!");
                    // Only the callback is guarded by the null check. View mode and the reload
                    // always follow a successful save.
                    if(onUpdateCallback != null) onUpdateCallback.run(); estadoVisualizacao(); carregarDadosDistribuicao();
                } catch(Exception ex) { btnSalvar.setEnabled(true); btnCancelar.setEnabled(true); habilitarCampos(true); JOptionPane.showMessageDialog(VisualizarDistribuicao.this, "Erro: " + ex.getMessage());
                } finally { barraProgresso.setVisible(false); }
            }
        }.execute();
    }

    /**
     * Runs the whole rewrite on one connection with auto-commit off. The main row is updated, all
     * tracks are deleted and reinserted, and each track's credits are batch-inserted. commit is
     * reached only if every statement succeeds.
     */
    private void salvarNoBanco(String caminhoArtwork) throws Exception {
        try (Connection conn = getConexao()) {
            conn.setAutoCommit(false);
            String sqlD = "UPDATE tbldistribuicoes SET nome_distribuicao=?, codigo_upc=?, tipo_distribuicao=?, situacao=?, id_artista=?, tipo_artista_origem=?, " +
                          "varios_artistas=?, data_lancamento=?, genero_primario=?, genero_secundario=?, idioma=?, instrumental=?, " +
                          "selo_copyright=?, ano_copyright=?, selo_producao=?, ano_producao=?, " +
                          "caminho_artwork=?, usuario_atualizacao=?, data_atual_atualizacao=NOW() WHERE id=?";

            PreparedStatement psD = conn.prepareStatement(sqlD);
            psD.setString(1, txtNomeDistribuicao.getText()); psD.setString(2, txtUpc.getText());
            psD.setString(3, (String) cboTipoDistribuicao.getSelectedItem());
            psD.setString(4, (String) cboSituacao.getSelectedItem());
            psD.setInt(5, idArtistaSelecionado); psD.setString(6, tipoArtistaSelecionado);
            psD.setBoolean(7, "Sim".equals(cboVariosArtistas.getSelectedItem()));
            // An empty or unparsable date is stored as SQL NULL instead of failing the save.
            try { psD.setDate(8, java.sql.Date.valueOf(LocalDate.parse(txtDataLancamento.getText(), DateTimeFormatter.ofPattern("dd/MM/yyyy")))); } catch(Exception ex) { psD.setNull(8, Types.DATE); }
            psD.setString(9, (String) cboGeneroPrimario.getSelectedItem());
            psD.setString(10, (String) cboGeneroSecundario.getSelectedItem());
            psD.setString(11, (String) cboIdioma.getSelectedItem());
            psD.setBoolean(12, "Sim".equals(cboInstrumental.getSelectedItem()));
            psD.setString(13, (String) cboSeloCopyright.getSelectedItem());
            // Empty or non-numeric years become NULL. The same rule applies to the production year
            // below.
            try { psD.setInt(14, Integer.parseInt(txtAnoCopyright.getText())); } catch(Exception ex) { psD.setNull(14, Types.INTEGER); }
            psD.setString(15, (String) cboSeloProducao.getSelectedItem());
            try { psD.setInt(16, Integer.parseInt(txtAnoProducao.getText())); } catch(Exception ex) { psD.setNull(16, Types.INTEGER); }
            psD.setString(17, caminhoArtwork); psD.setString(18, usuarioLogado);
            psD.setInt(19, idDistribuicao);
            psD.executeUpdate();

            PreparedStatement d1 = conn.prepareStatement("DELETE FROM tbldistribuicao_faixas WHERE id_distribuicao = ?");
            d1.setInt(1, idDistribuicao); d1.executeUpdate();

            PreparedStatement psF = conn.prepareStatement("INSERT INTO tbldistribuicao_faixas (id_distribuicao, numero_faixa, id_fonograma_origem, titulo_faixa, isrc, nome_artista, is_cover, caminho_audio) VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            PreparedStatement psM = conn.prepareStatement("INSERT INTO tbldistribuicao_faixas_metadados (id_faixa, atribuicao, nome) VALUES (?,?,?)");

            for(DistribuicaoFaixas.FaixaDTO f : listaFaixas) {
                psF.setInt(1, idDistribuicao); psF.setInt(2, f.numero); psF.setInt(3, f.idFonograma); psF.setString(4, f.titulo);
                psF.setString(5, f.isrc); psF.setString(6, f.artista); psF.setBoolean(7, f.isCover); psF.setString(8, f.caminhoAudio);
                
                // The generated key of the new track row becomes the id_faixa of its credits.
                psF.executeUpdate(); ResultSet rsF = psF.getGeneratedKeys(); rsF.next(); int idFaixa = rsF.getInt(1);
                for(String[] m : f.metadados) { psM.setInt(1, idFaixa); psM.setString(2, m[0]); psM.setString(3, m[1]); psM.addBatch(); }
                // One batch per track. JDBC resets the batch after executeBatch, so credits never
                // carry over to the next track.
                psM.executeBatch();
            }
            conn.commit();
        }
    }

    /**
     * Streams the file to /distribuicao/<nomeRemoto> through an ftp: URL opened for output. Binary
     * mode matches the download URL. It returns that remote path for storage in the database.
     */
    private String uploadParaFTP(File arquivo, String nomeRemoto) throws IOException {
        String path = "/distribuicao/" + nomeRemoto; String ftpUrl = "ftp://" + URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20") + "@" + ftpHost + path + ";type=i";
        URLConnection connection = new URL(ftpUrl).openConnection(); connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream(); FileInputStream fis = new FileInputStream(arquivo)) {
            byte[] buffer = new byte[8192]; int count; while ((count = fis.read(buffer)) != -1) os.write(buffer, 0, count);
        }
        return path;
    }

    /**
     * After a yes answer it deletes the main row by id, runs the callback and closes the frame. A
     * failure keeps the frame open and shows the error.
     */
    private void acaoExcluir() {
        if(JOptionPane.showConfirmDialog(this, "Deseja excluir a distribuição inteira?", "Aviso", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try(Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement("DELETE FROM tbldistribuicoes WHERE id=?")) { ps.setInt(1, idDistribuicao); ps.executeUpdate(); if(onUpdateCallback != null) onUpdateCallback.run(); dispose(); } catch(Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
        }
    }

    // --- MÉTODOS DA ABA STREAMS ---

    private void consultarApiStreams() {
        if(cboFaixaStream.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "Nenhuma faixa selecionada.");
            return;
        }
        String itemSelecionado = cboFaixaStream.getSelectedItem().toString();
        // Takes the text between the last "[" and the last "]", so brackets in a title do not
        // interfere. "2 - Intro [ABC123]" gives "ABC123".
        String isrc = itemSelecionado.substring(itemSelecionado.lastIndexOf("[") + 1, itemSelecionado.lastIndexOf("]"));

        btnBuscarStream.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The table is cleared before the request, so a failed query leaves it empty.
        modelStreams.setRowCount(0);

        new SwingWorker<JsonObject, Void>() {
            protected JsonObject doInBackground() throws Exception {
                // The ISRC is URL-encoded as a query parameter of a GET request.
                String apiUrl = "http://app.example/sigmus/api/distribuicao/streams.php?isrc=" + URLEncoder.encode(isrc, "UTF-8");
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Waits up to 10 seconds to connect.
                conn.setConnectTimeout(10000); 
                
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which is harmless for JSON.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    conn.disconnect();
                }

                // Descarta qualquer texto antes do início do JSON
                String jsonString = response.toString();
                // Drops anything sent before the first "{". A reply like "notice{...}" parses from
                // "{".
                int inicioJson = jsonString.indexOf("{");
                if (inicioJson != -1) {
                    jsonString = jsonString.substring(inicioJson);
                }

                // Anything that is not a JSON object throws here and reaches the catch in done().
                return JsonParser.parseString(jsonString).getAsJsonObject();
            }

            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnBuscarStream.setEnabled(true);
                try {
                    JsonObject json = get();
                    // Only status "ok" is accepted. The "Plataformas" object is then cached for
                    // period switching.
                    if(json.has("status") && json.get("status").getAsString().equals("ok")) {
                        cacheChartData = json.getAsJsonObject("Plataformas");
                        preencherTabelaStreams();
                    } else {
                        JOptionPane.showMessageDialog(VisualizarDistribuicao.this, "A API não retornou dados válidos para este ISRC.");
                        cacheChartData = null;
                    }
                } catch(Exception ex) {
                    cacheChartData = null;
                    JOptionPane.showMessageDialog(VisualizarDistribuicao.this, "Erro ao conectar com a API: " + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Expects Plataformas -> platform -> metric -> period -> value. A period that is missing or
     * null shows "0". Platform and metric names get their first letter uppercased, so
     * "spotify"/"streams" becomes "Spotify"/"Streams". Any error stops the loop, and the rows
     * added so far stay.
     */
    private void preencherTabelaStreams() {
        if(cacheChartData == null) return;
        modelStreams.setRowCount(0);
        String periodoSelecionado = cboPeriodoStream.getSelectedItem().toString();

        try {
            for(String plataforma : cacheChartData.keySet()) {
                JsonObject objPlataforma = cacheChartData.getAsJsonObject(plataforma);
                
                for(String metrica : objPlataforma.keySet()) {
                    JsonObject objMetrica = objPlataforma.getAsJsonObject(metrica);
                    String valor = "0";
                    
                    if(objMetrica.has(periodoSelecionado) && !objMetrica.get(periodoSelecionado).isJsonNull()) {
                        valor = objMetrica.get(periodoSelecionado).getAsString();
                    }

                    String platFormatada = plataforma.substring(0, 1).toUpperCase() + plataforma.substring(1);
                    String metFormatada = metrica.substring(0, 1).toUpperCase() + metrica.substring(1);

                    modelStreams.addRow(new Object[]{platFormatada, metFormatada, valor});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any file type is accepted. The absolute local path is kept and uploaded only at save.
     */
    private void selecionarAudio() {
        JFileChooser fc = new JFileChooser();
        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) txtCaminhoAudioFaixa.setText(fc.getSelectedFile().getAbsolutePath());
    }

    /**
     * Limits the chooser to .jpg/.jpeg, previews the local file at once, and defers the upload to
     * save through caminhoLocalArtwork.
     */
    private void acaoSelecionarCapa() {
        JFileChooser fc = new JFileChooser(); fc.setFileFilter(new FileNameExtensionFilter("Imagens JPG", "jpg", "jpeg"));
        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            caminhoLocalArtwork = fc.getSelectedFile().getAbsolutePath();
            txtCaminhoArtwork.setText(caminhoLocalArtwork);
            lblPreviewCapa.setIcon(new ImageIcon(new ImageIcon(caminhoLocalArtwork).getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH)));
            lblPreviewCapa.setText("");
        }
    }

    /**
     * Needs a desktop pane to host the search frame. The callback's array carries id, display name
     * and artist type at indexes 0, 1 and 2.
     */
    private void abrirBuscaArtista() {
        if(getDesktopPane() == null) return;
        DistribuicaoBuscaTitularColetivo busca = new DistribuicaoBuscaTitularColetivo(d -> {
            idArtistaSelecionado = Integer.parseInt(d[0].toString()); txtArtistaPrincipal.setText(d[1].toString()); tipoArtistaSelecionado = d[2].toString();
        });
        getDesktopPane().add(busca); busca.setVisible(true);
    }

    /**
     * From the callback's array it uses index 0 (phonogram id), 2 (title, with null shown as ""),
     * 3 (ISRC) and 4 (artist).
     */
    private void abrirBuscaFonograma() {
        if(getDesktopPane() == null) return;
        DistribuicaoBuscaFonograma busca = new DistribuicaoBuscaFonograma(dados -> {
            idFonogramaSelecionado = Integer.parseInt(dados[0].toString()); txtTituloFaixa.setText(java.util.Objects.toString(dados[2], "")); txtIsrcFaixa.setText(dados[3].toString()); txtArtistaFaixa.setText(dados[4].toString());
        });
        getDesktopPane().add(busca); busca.setVisible(true);
    }

    /**
     * In view mode, Edit and Delete are on, Save and Cancel are off, and the fields are locked.
     * Edit mode reverses all of these.
     */
    private void estadoVisualizacao() {
        btnEditar.setEnabled(true); btnSalvar.setEnabled(false); btnCancelar.setEnabled(false); btnExcluir.setEnabled(true); habilitarCampos(false);
    }
    private void estadoEdicao() { btnEditar.setEnabled(false); btnSalvar.setEnabled(true); btnCancelar.setEnabled(true); btnExcluir.setEnabled(false); habilitarCampos(true); }

    /**
     * Text fields use setEditable, so they stay readable and selectable. Combos and buttons use
     * setEnabled.
     */
    private void habilitarCampos(boolean habilitado) {
        txtNomeDistribuicao.setEditable(habilitado); txtUpc.setEditable(habilitado); btnBuscaArtista.setEnabled(habilitado);
        txtDataLancamento.setEditable(habilitado); btnBuscaFonograma.setEnabled(habilitado);
        btnSelecionarAudio.setEnabled(habilitado); btnAddFaixa.setEnabled(habilitado); btnLimparFaixa.setEnabled(habilitado); btnRemoverFaixa.setEnabled(habilitado);
        btnSelecionarCapa.setEnabled(habilitado); btnAddCredito.setEnabled(habilitado); btnRemCredito.setEnabled(habilitado);

        cboVariosArtistas.setEnabled(habilitado); cboTipoDistribuicao.setEnabled(habilitado); cboSituacao.setEnabled(habilitado);
        cboIdioma.setEnabled(habilitado); cboInstrumental.setEnabled(habilitado); cboGeneroPrimario.setEnabled(habilitado);
        cboGeneroSecundario.setEnabled(habilitado); cboSeloCopyright.setEnabled(habilitado); cboSeloProducao.setEnabled(habilitado);
        txtAnoCopyright.setEditable(habilitado); txtAnoProducao.setEditable(habilitado);
    }

    /**
     * Resets the release fields, the artist selection, the track list and the chosen cover, then
     * clears the track form.
     */
    private void limpaCampos() {
        txtNomeDistribuicao.setText(""); txtUpc.setText(""); txtArtistaPrincipal.setText("");
        idArtistaSelecionado = -1; tipoArtistaSelecionado = ""; listaFaixas.clear(); modelFaixas.setRowCount(0);
        caminhoLocalArtwork = null; txtCaminhoArtwork.setText(""); lblPreviewCapa.setIcon(null); limparCamposFaixa();
    }

    /**
     * Resets the phonogram id to -1 so the next confirm needs a new search. It also clears the
     * table selection so that confirm appends.
     */
    private void limparCamposFaixa() {
        idFonogramaSelecionado = -1; txtTituloFaixa.setText(""); txtIsrcFaixa.setText(""); txtArtistaFaixa.setText(""); txtCaminhoAudioFaixa.setText(""); modelCreditosFaixa.setRowCount(0); tblFaixas.clearSelection();
    }

    private JLabel criarLabelAzul(String texto) { JLabel label = new JLabel(texto); label.setForeground(AZUL_LABEL); label.setFont(new Font("Tahoma", Font.BOLD, 10)); return label; }
    private JPanel criarPainelBordaAzul(String titulo) { JPanel painel = new JPanel(); painel.setBackground(Color.WHITE); painel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 10), AZUL_LABEL)); return painel; }
    private JButton criarBotaoToolbar(String icone, String tooltip) { JButton botao = new JButton(getIcone16(icone)); botao.setToolTipText(tooltip); botao.setFocusPainted(false); return botao; }
    /**
     * Loads a classpath resource scaled to 16x16. It returns null when the resource is missing or
     * unreadable.
     */
    private ImageIcon getIcone16(String path) { try { URL url = getClass().getResource(path); return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
    /**
     * Switches to the system look and feel for the whole application. A failure is ignored and the
     * current one stays.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
    private JTextField criarTxtReadOnly() { JTextField campo = new JTextField(); campo.setEditable(false); campo.setBackground(new Color(245, 245, 245)); campo.setFont(new Font("Tahoma", Font.PLAIN, 10)); return campo; }

    /**
     * Uppercases inserted and replacing text, and ignores a null text argument.
     */
    private static class UppercaseDocumentFilter extends DocumentFilter {
        @Override public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException { if (string != null) fb.insertString(offset, string.toUpperCase(), attr); }
        @Override public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException { if (text != null) fb.replace(offset, length, text.toUpperCase(), attrs); }
    }
}
