/*
 * Shows one phonogram row from a MySQL database in a three-tab internal frame, lets the user
 * switch to edit mode and save it, and creates a new row when the id given is 0. The constructor
 * reads remote settings, builds and lays out the widgets, and wires listeners. It then fills the
 * lookup combos on a SwingWorker whose done() loads the record. Loading fills the data tab, the AI
 * rows, the linked works with their rights holders, and the linked distributions. Saving may
 * upload an attached file over FTP, then writes the row and its AI rows in one transaction.
 * Whether btnSalvar is enabled is the edit-mode flag that the listeners read.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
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
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class VisualizarFonograma extends JInternalFrame {

    /**
     * Passed on to the child frames, and written as usuario_cadastro on insert or
     * usuario_atualizacao on update.
     */
    private String usuarioLogado;
    /**
     * 0 means a new record: the SELECT finds nothing, a code is generated, the form opens in edit
     * mode and save runs the INSERT. Any other value is the id_fonograma used by the SELECT, the
     * UPDATE and the distribution lookup.
     */
    private int idFonogramaEditar;
    /**
     * True only while the lookup combos are being filled, so the listeners' enable/clear logic is
     * skipped. done() clears it before the record is loaded, so selections made while loading do
     * run the listeners.
     */
    private boolean isLoading = true;

    /**
     * Properties source read once by carregarConfiguracoes for the database and FTP settings.
     */
    private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Key bytes for decrypt. AES accepts only a 16, 24 or 32 byte key, so changing this string
     * changes whether stored passwords can be decrypted at all.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Shared by criarLabelAzul and the titled borders made in criarPainelBordaAzul.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    // --- CONEXÕES ---
    private String dbUrl, dbUser, dbPass;
    private String ftpHost, ftpUser, ftpPass;
    /**
     * Defaults to 21 when ftp.port is absent, and stays 0 if loading failed before it was reached.
     */
    private int ftpPort;

    // --- COMPONENTES ---
    private JButton btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTabbedPane tabbedPane;

    // ABA 1 - DADOS
    private JTextField txtCodigo, txtObraSelecionada, txtInterprete, txtProdutorFono;
    private JComboBox<String> cboSituacao, cboNacional, cboTipoGravacao, cboTipoFonograma;
    private JButton btnBuscaObra, btnBuscaInterprete, btnBuscaProdutor;
    private JLabel lblObraOuPout;

    private JTextField txtIsrc, txtCodEcad, txtGra, txtComplementoArranjo;
    private JComboBox<String> cboPaisOrigem, cboPaisEmissao, cboTipoMidia, cboGenero;
    private JComboBox<String> cboInstrumental, cboClassificacao, cboPacote, cboArranjo, cboUsoIA;
    private JFormattedTextField txtDataGravacao, txtDataLancamento, txtDataEmissao, txtDuracao;

    private JButton btnDetalharIA;
    /**
     * Shows the stored remote name after loading, or the local absolute path after Anexar; it is
     * read-only, so it only changes through those code paths.
     */
    private JTextField txtCaminhoArquivo;
    private JButton btnAnexar, btnRemoverAnexo, btnVisualizarRelatorio;
    private JTextField txtUsuCadastro, txtDataCadastro, txtUsuAtualizacao, txtDataAtualizacao;

    // ABA 2 - REFERÊNCIA OBRA MUSICAL
    private JTable tblObrasRef;
    /**
     * Column 0 holds the work id as an Integer. It is hidden, but the selection and double-click
     * listeners read it by model index.
     */
    private DefaultTableModel modelObrasRef;

    private JTable tblTitularesRef;
    private DefaultTableModel modelTitularesRef;

    // ABA 3 - REFERÊNCIA DISTRIBUIÇÃO
    private JTable tblDistribuicaoRef;
    private DefaultTableModel modelDistribuicaoRef;
    private JTextField txtRefGenPrimario, txtRefGenSecundario, txtRefCopyright, txtRefProducao, txtRefIdioma;

    // --- VARIÁVEIS DE ESTADO ---
    private int idObraSelecionada = -1, idPoutPourriSelecionado = -1, idInterpreteSelecionado = -1, idProdutorSelecionado = -1;
    /**
     * Local file picked with Anexar and not yet uploaded. When non-null, save uploads it under a
     * new name. Each load or Cancel resets it to null, dropping a pending attachment.
     */
    private File arquivoSelecionado;
    /**
     * Remote name stored in nome_arquivo_remoto. It is written back unchanged when nothing new is
     * attached, and set to null by Remover so that save stores NULL.
     */
    private String nomeArquivoOriginal = null;
    /**
     * Each entry is {elemento, ferramenta, prompt}. The list object itself is handed to the
     * FonogramaIA frame, and whatever it holds at save time is inserted into tblfonogramas_ia.
     */
    private List<Object[]> dadosTempIA = new ArrayList<>();

    /**
     * The flags make the frame closable and iconifiable but neither resizable nor maximizable. The
     * order matters. The look and feel is set before any widget is created. Settings load before
     * anything calls getConexao. Listeners are wired before the combo worker starts, because its
     * done() loads the record and relies on them.
     */
    public VisualizarFonograma(String usuarioLogado, int idFonograma) {
        super("Visualização de Fonograma", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        this.idFonogramaEditar = idFonograma;
        aplicarTemaWindows();
        setSize(910, 600);
        setFrameIcon(getIcone16("/icones/fonogramas/Fonograma.png"));
        carregarConfiguracoes();
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // setText goes through the document's replace, so values loaded from the database into
        // these fields are uppercased as well, not only typed text.
        aplicarMaiusculas(txtIsrc, txtCodEcad, txtGra, txtProdutorFono, txtComplementoArranjo);
        // Runs last: the combos fill in the background, and the record loads only after that.
        carregarCombosBanco();
    }

    // --- LÓGICA DE CONEXÃO E CONFIGURAÇÃO ---
    private void carregarConfiguracoes() {
        // Any failure here is only logged. Fields not yet assigned stay null, or 0 for the port,
        // so later connection and FTP attempts fail with their own errors.
        Properties props = new Properties();
        try (InputStream in = new URL(URL_CONFIG).openStream()) {
            props.load(in);
            this.dbUser = props.getProperty("db.user");
            this.dbPass = decrypt(props.getProperty("db.pass", ""));
            this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            this.ftpHost = props.getProperty("ftp.host");
            this.ftpUser = props.getProperty("ftp.user");
            this.ftpPass = decrypt(props.getProperty("ftp.pass", ""));
            // A non-numeric port throws here and lands in the same catch, after every other field
            // has already been assigned.
            this.ftpPort = Integer.parseInt(props.getProperty("ftp.port", "21"));
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações da web: " + e.getMessage());
        }
    }

    /**
     * Base64-decodes the value, then decrypts it with AES/ECB/PKCS5Padding using SECRET_KEY. If
     * any step throws, the input is returned unchanged, so a value stored unencrypted still comes
     * through as is.
     */
    private String decrypt(String str) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            // The decrypted bytes are turned into text with the platform default charset.
            return new String(c.doFinal(Base64.getDecoder().decode(str)));
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Opens a new connection on every call; each caller closes it with try-with-resources or in a
     * finally block.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Registro");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar Edição");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        tabbedPane = new JTabbedPane();

        // 1. ABA DADOS DO FONOGRAMA
        txtCodigo = criarTextFieldLeitura();
        txtObraSelecionada = new JTextField();
        txtObraSelecionada.setEditable(false);
        txtInterprete = new JTextField();
        txtInterprete.setEditable(false);
        txtProdutorFono = new JTextField();
        txtProdutorFono.setEditable(false);
        txtIsrc = new JTextField();
        txtCodEcad = new JTextField();
        txtGra = new JTextField();
        txtComplementoArranjo = new JTextField();
        txtComplementoArranjo.setEditable(false);
        cboSituacao = new JComboBox<>();
        // These literal items are compared by value elsewhere ("Sim", "Terceiros", "Pot-Pourri")
        // and stored as text, so renaming one changes the saved data and the checks.
        cboNacional = new JComboBox<>(new String[]{"Sim", "Não"});
        cboTipoGravacao = new JComboBox<>(new String[]{"Própria", "Terceiros"});
        cboTipoFonograma = new JComboBox<>(new String[]{"Obra Musical", "Pot-Pourri"});
        cboPaisOrigem = new JComboBox<>();
        cboPaisEmissao = new JComboBox<>();
        cboTipoMidia = new JComboBox<>();
        cboGenero = new JComboBox<>();
        cboInstrumental = new JComboBox<>(new String[]{"Não", "Sim"});
        cboClassificacao = new JComboBox<>();
        cboPacote = new JComboBox<>();
        cboArranjo = new JComboBox<>();
        cboUsoIA = new JComboBox<>(new String[]{"Não", "Sim"});

        try {
            // '#' accepts digits only and '_' marks empty positions, so an untouched date reads
            // "__/__/____". salvarEdicao relies on this when it strips non-digits to spot an empty
            // date.
            MaskFormatter mData = new MaskFormatter("##/##/####");
            mData.setPlaceholderCharacter('_');
            txtDataGravacao = new JFormattedTextField(mData);
            txtDataLancamento = new JFormattedTextField(mData);
            txtDataEmissao = new JFormattedTextField(mData);
            // The duration mask sets no placeholder, so its empty positions use MaskFormatter's
            // default space.
            txtDuracao = new JFormattedTextField(new MaskFormatter("##:##:##"));
        } catch (Exception e) {
        }

        btnBuscaObra = new JButton("...");
        btnBuscaInterprete = new JButton("...");
        btnBuscaProdutor = new JButton(getIcone16("/icones/interface/Buscar.png"));
        btnDetalharIA = new JButton("Detalhar I.A.");
        txtCaminhoArquivo = criarTextFieldLeitura();
        btnAnexar = new JButton("Anexar");
        btnRemoverAnexo = new JButton("Remover");
        btnVisualizarRelatorio = new JButton("Visualizar Relatório");
        btnVisualizarRelatorio.setFont(new Font("Tahoma", Font.BOLD, 12));
        btnVisualizarRelatorio.setIcon(getIcone16("/icones/interface/PDF.png"));

        txtUsuCadastro = criarTextFieldLeitura();
        txtDataCadastro = criarTextFieldLeitura();
        txtUsuAtualizacao = criarTextFieldLeitura();
        txtDataAtualizacao = criarTextFieldLeitura();

        // 2. ABA REFERÊNCIA OBRA MUSICAL
        modelObrasRef = new DefaultTableModel(new Object[]{"ID", "Código", "Título Principal", "ISWC", "Cód. ECAD", "Situação"}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tblObrasRef = new JTable(modelObrasRef);
        // Hidden, but kept in the model so that getValueAt(row, 0) still returns the id.
        ocultarColuna(tblObrasRef, 0);
        tblObrasRef.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        aplicarEstiloTabelaWindows(tblObrasRef);

        modelTitularesRef = new DefaultTableModel(new Object[]{"Titular", "Pseudônimo", "Categoria", "Partic."}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tblTitularesRef = new JTable(modelTitularesRef);
        tblTitularesRef.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        // Column 3 is the share column, filled as text such as "50%".
        tblTitularesRef.getColumnModel().getColumn(3).setCellRenderer(center);
        aplicarEstiloTabelaWindows(tblTitularesRef);

        // 3. ABA REFERÊNCIA DISTRIBUIÇÃO
        modelDistribuicaoRef = new DefaultTableModel(new Object[]{"ID_Oculto", "Nome Distribuição", "Código UPC", "Artista Principal", "Tipo", "Lançamento", "Situação", "GenPrimario", "GenSecundario", "Copyright", "Producao", "Idioma"}, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tblDistribuicaoRef = new JTable(modelDistribuicaoRef);
        // Columns 0 and 7 to 11 are hidden by width only, so model indices and column-model
        // indices still line up for the listeners.
        ocultarColuna(tblDistribuicaoRef, 0);
        ocultarColuna(tblDistribuicaoRef, 7);
        ocultarColuna(tblDistribuicaoRef, 8);
        ocultarColuna(tblDistribuicaoRef, 9);
        ocultarColuna(tblDistribuicaoRef, 10);
        ocultarColuna(tblDistribuicaoRef, 11);

        tblDistribuicaoRef.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        aplicarEstiloTabelaWindows(tblDistribuicaoRef);

        txtRefGenPrimario = criarTextFieldLeitura();
        txtRefGenSecundario = criarTextFieldLeitura();
        txtRefCopyright = criarTextFieldLeitura();
        txtRefProducao = criarTextFieldLeitura();
        txtRefIdioma = criarTextFieldLeitura();
    }

    /**
     * Hides a column by setting its width to zero while leaving it in the model. The minimum must
     * be set first: TableColumn.setMaxWidth never goes below the current minimum, so the max would
     * be clamped to the default minimum of 15 otherwise.
     */
    private void ocultarColuna(JTable table, int index) {
        table.getColumnModel().getColumn(index).setMinWidth(0);
        table.getColumnModel().getColumn(index).setMaxWidth(0);
        table.getColumnModel().getColumn(index).setWidth(0);
    }

    /**
     * Read-only field with a light grey background marking it as display-only.
     */
    private JTextField criarTextFieldLeitura() {
        JTextField tf = new JTextField();
        tf.setEditable(false);
        tf.setBackground(new Color(245, 245, 245));
        return tf;
    }

    /**
     * Fills the viewport so the blank area below the rows is part of the table, uses 22 px rows,
     * and shows only horizontal grid lines, separated by a 1 px vertical gap.
     */
    private void aplicarEstiloTabelaWindows(JTable tabela) {
        tabela.setFillsViewportHeight(true);
        tabela.setRowHeight(22);
        tabela.setShowVerticalLines(false);
        tabela.setGridColor(new Color(230, 230, 230));
        tabela.setIntercellSpacing(new Dimension(0, 1));
    }

    /**
     * Uses MigLayout with "!" for fixed sizes throughout, so the panels keep exact pixel widths
     * rather than stretching with the frame.
     */
    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnEditar);
        toolBar.addSeparator();
        toolBar.add(btnSalvar);
        toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // --- ABA 1: DADOS DO FONOGRAMA ---
        JPanel pnlAba1 = new JPanel(new MigLayout("insets 10", "[423!]5[423!]", "[]5[]"));

        // Only the last row grows, so the file panel takes up any extra height and the left column
        // ends level with the right one.
        JPanel pnlEsq = new JPanel(new MigLayout("insets 0", "[420!]", "[]2[]2[]2[grow]"));

        JPanel pnlIdent = criarPainelBordaAzul("Identificação");
        pnlIdent.setLayout(new MigLayout("insets 5", "[90!][155!][145!]", "[]2[]"));
        pnlIdent.add(criarLabelAzul("Código"));
        pnlIdent.add(criarLabelAzul("Situação"));
        pnlIdent.add(criarLabelAzul("Nacional"), "wrap");
        pnlIdent.add(txtCodigo, "w 90!");
        pnlIdent.add(cboSituacao, "w 155!");
        pnlIdent.add(cboNacional, "w 145!");
        pnlEsq.add(pnlIdent, "wrap");

        JPanel pnlRep = criarPainelBordaAzul("Repertório e Intérprete");
        pnlRep.setLayout(new MigLayout("insets 5", "[365!][35!]", "[]2[]2[]2[]2[]2[]"));
        pnlRep.add(criarLabelAzul("Tipo de Repertório"), "span 2, wrap");
        pnlRep.add(cboTipoFonograma, "span 2, w 405!, wrap");
        lblObraOuPout = criarLabelAzul("Obra Musical:");
        pnlRep.add(lblObraOuPout, "span 2, wrap");
        pnlRep.add(txtObraSelecionada, "w 365!");
        pnlRep.add(btnBuscaObra, "w 35!, wrap");
        pnlRep.add(criarLabelAzul("Intérprete Principal"), "span 2, wrap");
        pnlRep.add(txtInterprete, "w 365!");
        pnlRep.add(btnBuscaInterprete, "w 35!");
        pnlEsq.add(pnlRep, "wrap");

        JPanel pnlProd = criarPainelBordaAzul("Produção Fonográfica");
        pnlProd.setLayout(new MigLayout("insets 5", "[150!][210!][35!]", "[]2[]"));
        pnlProd.add(criarLabelAzul("Tipo de Gravação"));
        pnlProd.add(criarLabelAzul("Produtor Fonográfico (Terceiros)"), "span 2, wrap");
        pnlProd.add(cboTipoGravacao, "w 150!");
        pnlProd.add(txtProdutorFono, "w 210!");
        pnlProd.add(btnBuscaProdutor, "w 35!");
        pnlEsq.add(pnlProd, "wrap");

        JPanel pnlFile = criarPainelBordaAzul("Arquivo Fonograma");
        pnlFile.setLayout(new MigLayout("insets 5", "[235!][80!][80!]", "[top]2[top]5[35!]"));
        pnlFile.add(criarLabelAzul("Relatório de Fonograma"), "span 3, wrap");
        pnlFile.add(txtCaminhoArquivo, "w 235!");
        pnlFile.add(btnAnexar, "w 80!");
        pnlFile.add(btnRemoverAnexo, "w 80!, wrap");
        pnlFile.add(btnVisualizarRelatorio, "span 3, grow, h 35!");
        // growy and pushy let the file panel absorb the height left over in pnlEsq.
        pnlEsq.add(pnlFile, "growy, pushy");

        JPanel pnlDir = new JPanel(new MigLayout("insets 0", "[420!]", "[]2[]2[]2[]"));

        JPanel pnlIds = criarPainelBordaAzul("Identificadores e Datas");
        pnlIds.setLayout(new MigLayout("insets 5", "[130!][130!][130!]", "[]2[]5[]2[]"));
        pnlIds.add(criarLabelAzul("ISRC"));
        pnlIds.add(criarLabelAzul("Cód. ECAD"));
        pnlIds.add(criarLabelAzul("GRA"), "wrap");
        pnlIds.add(txtIsrc, "w 130!");
        pnlIds.add(txtCodEcad, "w 130!");
        pnlIds.add(txtGra, "w 130!, wrap");
        pnlIds.add(criarLabelAzul("Data Gravação"));
        pnlIds.add(criarLabelAzul("Lançamento"));
        pnlIds.add(criarLabelAzul("Emissão"), "wrap");
        pnlIds.add(txtDataGravacao, "w 130!");
        pnlIds.add(txtDataLancamento, "w 130!");
        pnlIds.add(txtDataEmissao, "w 130!");
        pnlDir.add(pnlIds, "wrap");

        JPanel pnlTec = criarPainelBordaAzul("Dados Técnicos");
        pnlTec.setLayout(new MigLayout("insets 5", "[195!][100!][100!]", "[]2[]5[]2[]"));
        pnlTec.add(criarLabelAzul("País Origem"), "span 2");
        pnlTec.add(criarLabelAzul("Duração"), "wrap");
        // Spans the first two columns (195 and 100) with a fixed 300 px width; duration sits in
        // the third column.
        pnlTec.add(cboPaisOrigem, "w 300!, span 2");
        pnlTec.add(txtDuracao, "w 100!, wrap");
        pnlTec.add(criarLabelAzul("País Emissão"));
        pnlTec.add(criarLabelAzul("Instrumental"), "span 2, wrap");
        pnlTec.add(cboPaisEmissao, "w 195!");
        pnlTec.add(cboInstrumental, "span 2, w 205!");
        pnlDir.add(pnlTec, "wrap");

        JPanel pnlClass = criarPainelBordaAzul("Classificação e Arranjo");
        pnlClass.setLayout(new MigLayout("insets 5", "[130!][130!][130!]", "[]2[]4[]2[]"));
        pnlClass.add(criarLabelAzul("Gênero"));
        pnlClass.add(criarLabelAzul("Mídia"));
        pnlClass.add(criarLabelAzul("Classificação"), "wrap");
        pnlClass.add(cboGenero, "w 130!");
        pnlClass.add(cboTipoMidia, "w 130!");
        pnlClass.add(cboClassificacao, "w 130!, wrap");
        pnlClass.add(criarLabelAzul("Pacote (Biblioteca)"));
        pnlClass.add(criarLabelAzul("Arranjo (Trilha)"));
        pnlClass.add(criarLabelAzul("Complemento"), "wrap");
        pnlClass.add(cboPacote, "w 130!");
        pnlClass.add(cboArranjo, "w 130!");
        pnlClass.add(txtComplementoArranjo, "w 130!");
        pnlDir.add(pnlClass, "wrap");

        JPanel pnlIA = criarPainelBordaAzul("Inteligência Artificial");
        pnlIA.setLayout(new MigLayout("insets 5", "[195!][200!]", "[]2[]"));
        pnlIA.add(criarLabelAzul("Uso de I.A. na Gravação"), "span 2, wrap");
        pnlIA.add(cboUsoIA, "w 195!");
        pnlIA.add(btnDetalharIA, "w 200!");
        pnlDir.add(pnlIA);

        // Both columns are top-aligned, so a shorter column leaves its free space at the bottom.
        pnlAba1.add(pnlEsq, "growy, aligny top, alignx left");
        pnlAba1.add(pnlDir, "growy, aligny top, alignx left, wrap");

        JPanel pnlAuditoria = criarPainelBordaAzul("Informações do Registro");
        pnlAuditoria.setLayout(new MigLayout("insets 5", "[grow][140!][grow][140!]", "[]2[]"));
        pnlAuditoria.add(criarLabelAzul("Cadastrado por:"));
        pnlAuditoria.add(criarLabelAzul("Data de Cadastro:"));
        pnlAuditoria.add(criarLabelAzul("Atualizado por:"));
        pnlAuditoria.add(criarLabelAzul("Data de Atualização:"), "wrap");
        pnlAuditoria.add(txtUsuCadastro, "growx");
        pnlAuditoria.add(txtDataCadastro, "growx");
        pnlAuditoria.add(txtUsuAtualizacao, "growx");
        pnlAuditoria.add(txtDataAtualizacao, "growx");

        // Spans both columns, so the audit fields run across the whole tab width.
        pnlAba1.add(pnlAuditoria, "span 2, growx");

        // A left FlowLayout with zero gaps keeps pnlAba1 at its preferred size in the top-left
        // corner. Placed directly in the scroll pane's viewport it would be stretched, and it
        // scrolls when the frame is smaller.
        JPanel containerEsquerda = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        containerEsquerda.add(pnlAba1);

        tabbedPane.addTab("Dados do Fonograma", getIcone16("/icones/fonogramas/Fonograma.png"), new JScrollPane(containerEsquerda));

        // --- ABA 2: REFERÊNCIA OBRA MUSICAL ---
        JPanel pnlAba2 = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][grow]"));

        JScrollPane scrollObras = criarScrollPaneWindows(tblObrasRef, "Obra(s) Vinculada(s)");
        pnlAba2.add(scrollObras, "grow, wrap");

        JScrollPane scrollTitulares = criarScrollPaneWindows(tblTitularesRef, "Titulares da Obra Selecionada");
        pnlAba2.add(scrollTitulares, "grow");

        tabbedPane.addTab("Ref. Obra Musical", getIcone16("/icones/obramusical/ObraMusical.png"), pnlAba2);

        // --- ABA 3: REFERÊNCIA DISTRIBUIÇÃO ---
        JPanel pnlAba3 = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][]"));

        JScrollPane scrollDist = criarScrollPaneWindows(tblDistribuicaoRef, "Distribuições Vinculadas");
        pnlAba3.add(scrollDist, "grow, wrap");

        JPanel pnlDetalhesDist = criarPainelBordaAzul("Detalhes da Distribuição Selecionada");
        pnlDetalhesDist.setLayout(new MigLayout("fillx, insets 5", "[grow][grow][grow][grow][150!]", "[]2[]"));
        pnlDetalhesDist.add(criarLabelAzul("Gênero Primário"));
        pnlDetalhesDist.add(criarLabelAzul("Gênero Secundário"));
        pnlDetalhesDist.add(criarLabelAzul("Copyright (C)"));
        pnlDetalhesDist.add(criarLabelAzul("Produção Fonográfica (P)"));
        pnlDetalhesDist.add(criarLabelAzul("Idioma"), "wrap");

        pnlDetalhesDist.add(txtRefGenPrimario, "growx");
        pnlDetalhesDist.add(txtRefGenSecundario, "growx");
        pnlDetalhesDist.add(txtRefCopyright, "growx");
        pnlDetalhesDist.add(txtRefProducao, "growx");
        pnlDetalhesDist.add(txtRefIdioma, "growx");

        pnlAba3.add(pnlDetalhesDist, "growx");

        tabbedPane.addTab("Ref. Distribuição", getIcone16("/icones/distribuicao/Distribuicao.png"), pnlAba3);

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * A white viewport makes the empty area below the rows match the table. The title font and
     * colour come from the current look and feel, unlike criarPainelBordaAzul, which fixes both.
     */
    private JScrollPane criarScrollPaneWindows(JTable tabela, String titulo) {
        JScrollPane scroll = new JScrollPane(tabela);
        scroll.getViewport().setBackground(Color.WHITE);
        Border borda = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, UIManager.getFont("TitledBorder.font"), UIManager.getColor("TitledBorder.titleColor"));
        scroll.setBorder(borda);
        return scroll;
    }

    private void carregarCombosBanco() {
        // Seven lookup queries run on a worker thread using one Statement. Each executeQuery on a
        // Statement closes the previous ResultSet, so reassigning rs is enough.
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                try (Connection conn = getConexao(); Statement stmt = conn.createStatement()) {
                    ResultSet rs = stmt.executeQuery("SELECT situacao_fonograma FROM tblsituacao_fonogramas ORDER BY situacao_fonograma");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        // Swing components may only be changed on the event thread, so each value
                        // is queued with invokeLater rather than added from the worker.
                        SwingUtilities.invokeLater(() -> cboSituacao.addItem(v));
                    }
                    rs = stmt.executeQuery("SELECT paises FROM tblpaises ORDER BY paises");
                    while (rs.next()) {
                        String p = rs.getString(1);
                        // Each country goes into both country combos, in the same order.
                        SwingUtilities.invokeLater(() -> { cboPaisOrigem.addItem(p); cboPaisEmissao.addItem(p); });
                    }
                    rs = stmt.executeQuery("SELECT genero FROM tblecad_generos ORDER BY genero");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        SwingUtilities.invokeLater(() -> cboGenero.addItem(v));
                    }
                    rs = stmt.executeQuery("SELECT tipo_midia FROM tblecad_midias");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        SwingUtilities.invokeLater(() -> cboTipoMidia.addItem(v));
                    }
                    rs = stmt.executeQuery("SELECT classificacao_fonograma FROM tblecad_classificacaofonograma");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        SwingUtilities.invokeLater(() -> cboClassificacao.addItem(v));
                    }
                    rs = stmt.executeQuery("SELECT pacote_bibliotecas FROM tblecad_pacote");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        SwingUtilities.invokeLater(() -> cboPacote.addItem(v));
                    }
                    rs = stmt.executeQuery("SELECT arranjo_fonogramas FROM tblecad_arranjo");
                    while (rs.next()) {
                        String v = rs.getString(1);
                        SwingUtilities.invokeLater(() -> cboArranjo.addItem(v));
                    }
                }
                return null;
            }

            // Runs on the event thread after every queued addItem, so the combos are full when the
            // record is selected into them. It runs whether or not the queries succeeded, because
            // get() is never called.
            protected void done() {
                isLoading = false;
                carregarDadosFonograma();
            }
        }.execute();
    }

    /**
     * Also serves as Cancel: it re-reads the row from the database and discards unsaved edits and
     * any pending attachment. The LEFT JOINs still return the phonogram when the interpreter,
     * producer, work or pout-pourri has no matching row. When no row matches, the fields keep what
     * they already held.
     */
    private void carregarDadosFonograma() {
        arquivoSelecionado = null;
        String sql = "SELECT f.*, t_int.nome_completo AS nome_interprete, t_prod.nome_completo AS nome_produtor, " +
                "o.titulo AS titulo_obra, p.titulo AS titulo_pout " +
                "FROM tblfonogramas f " +
                "LEFT JOIN tbltitulares t_int ON f.id_interprete_principal = t_int.id_titular " +
                "LEFT JOIN tbltitulares t_prod ON f.id_produtor_terceiro = t_prod.id_titular " +
                "LEFT JOIN tblobras o ON f.id_obra_musical = o.id " +
                "LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id " +
                "WHERE f.id_fonograma = ?";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idFonogramaEditar);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    txtCodigo.setText(rs.getString("codigo_fonograma"));
                    txtIsrc.setText(rs.getString("isrc"));
                    txtCodEcad.setText(rs.getString("cod_ecad"));
                    txtGra.setText(rs.getString("gra"));

                    // getInt returns 0 for SQL NULL. wasNull reports on the column read just
                    // before it, so each check below must stay directly after its own getInt.
                    idInterpreteSelecionado = rs.getInt("id_interprete_principal");
                    txtInterprete.setText(rs.getString("nome_interprete"));

                    idProdutorSelecionado = rs.getInt("id_produtor_terceiro");
                    if (rs.wasNull()) idProdutorSelecionado = -1;
                    txtProdutorFono.setText(rs.getString("nome_produtor"));

                    idObraSelecionada = rs.getInt("id_obra_musical");
                    if (rs.wasNull()) idObraSelecionada = -1;
                    idPoutPourriSelecionado = rs.getInt("id_pout_pourri");
                    if (rs.wasNull()) idPoutPourriSelecionado = -1;
                    // A work takes precedence over a pout-pourri. If neither is set, the type
                    // combo and the work field keep their current contents.
                    if (idObraSelecionada > 0) {
                        cboTipoFonograma.setSelectedItem("Obra Musical");
                        // Without a joined title the field shows the bare id, for example "ID:
                        // 42".
                        txtObraSelecionada.setText(rs.getString("titulo_obra") != null ? rs.getString("titulo_obra") : "ID: " + idObraSelecionada);
                    } else if (idPoutPourriSelecionado > 0) {
                        cboTipoFonograma.setSelectedItem("Pot-Pourri");
                        txtObraSelecionada.setText(rs.getString("titulo_pout") != null ? rs.getString("titulo_pout") : "ID: " + idPoutPourriSelecionado);
                    }

                    // setSelectedItem on a non-editable combo does nothing when the value is not
                    // among its items. selecionarCombo is used below where the stored text may
                    // differ in case.
                    cboSituacao.setSelectedItem(rs.getString("situacao"));
                    // The boolean column nacional maps to the combo's literal "Sim" or "Não", the
                    // same strings salvarEdicao compares against.
                    cboNacional.setSelectedItem(rs.getBoolean("nacional") ? "Sim" : "Não");
                    cboTipoGravacao.setSelectedItem(rs.getString("tipo_gravacao"));
                    selecionarCombo(cboPaisOrigem, rs.getString("pais_origem"));
                    selecionarCombo(cboPaisEmissao, rs.getString("pais_emissao"));
                    selecionarCombo(cboGenero, rs.getString("genero"));
                    selecionarCombo(cboTipoMidia, rs.getString("tipo_midia"));
                    selecionarCombo(cboClassificacao, rs.getString("classificacao"));
                    selecionarCombo(cboPacote, rs.getString("pacote"));
                    selecionarCombo(cboArranjo, rs.getString("arranjo"));
                    txtComplementoArranjo.setText(rs.getString("complemento_arranjo"));

                    cboUsoIA.setSelectedItem(rs.getString("uso_ia"));

                    // formatDate turns a NULL date into "", leaving the mask empty.
                    txtDataGravacao.setText(formatDate(rs.getDate("data_gravacao")));
                    txtDataLancamento.setText(formatDate(rs.getDate("data_lancamento")));
                    txtDataEmissao.setText(formatDate(rs.getDate("data_emissao")));
                    txtDuracao.setText(rs.getString("duracao"));

                    // Drives whether Visualizar Relatório is enabled in estadoVisualizacao and
                    // estadoEdicao.
                    nomeArquivoOriginal = rs.getString("nome_arquivo_remoto");
                    txtCaminhoArquivo.setText(nomeArquivoOriginal != null ? nomeArquivoOriginal : "");

                    txtUsuCadastro.setText(rs.getString("usuario_cadastro"));
                    txtDataCadastro.setText(formatDateTime(rs.getTimestamp("data_cadastro")));
                    txtUsuAtualizacao.setText(rs.getString("usuario_atualizacao"));
                    txtDataAtualizacao.setText(formatDateTime(rs.getTimestamp("data_atualizacao")));

                    // AI rows are keyed by the phonogram code, not by id. An SQLException thrown
                    // from it reaches the catch below, which disables editing.
                    carregarDadosIA(rs.getString("codigo_fonograma"));

                    // --- CARREGAR REFERÊNCIAS ---
                    carregarObrasVinculadas();
                    carregarDistribuicoesVinculadas();
                }
            }
            if (idFonogramaEditar == 0) { // Novo Fonograma: formulário vazio, já em edição, com código novo
                // Yields an eight-digit code from 10000000 to 99999999. Because it is written only
                // when the field is empty, a Cancel on a new record keeps the same code.
                if (txtCodigo.getText().isEmpty()) txtCodigo.setText(String.valueOf(10000000 + new java.util.Random().nextInt(90000000)));
                // A new record opens straight into edit mode; an existing one opens read-only
                // until Editar is pressed.
                estadoEdicao();
            } else estadoVisualizacao();
        } catch (SQLException e) {
            btnEditar.setEnabled(false); // sem os dados completos, salvar apagaria o que não foi lido
            btnSalvar.setEnabled(false);
            JOptionPane.showMessageDialog(this, "Erro ao carregar dados: " + e.getMessage());
        }
    }

    /**
     * Clears the list first, so reloading does not append duplicates, then refreshes the button
     * label. It logs and rethrows failures, so the caller's handler can block editing.
     */
    private void carregarDadosIA(String codigoFono) throws SQLException {
        dadosTempIA.clear();
        String sql = "SELECT elemento_ia, ferramenta_ia, prompt_ia FROM tblfonogramas_ia WHERE codigo_fonograma = ?";
        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, codigoFono);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dadosTempIA.add(new Object[]{rs.getString("elemento_ia"), rs.getString("ferramenta_ia"), rs.getString("prompt_ia")});
                }
            }
            atualizarEstiloBotaoIA();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // --- SE TIVER OBRA, USA ELA. SE NÃO, USA AS DO POUT-POURRI ---
    private void carregarObrasVinculadas() {
        modelObrasRef.setRowCount(0);
        modelTitularesRef.setRowCount(0);

        try (Connection conn = getConexao()) {
            if (idObraSelecionada > 0) {
                // Mostra apenas a obra vinculada
                String sql = "SELECT id, codigo_obra, titulo, iswc, cod_ecad, situacao FROM tblobras WHERE id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setInt(1, idObraSelecionada);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            modelObrasRef.addRow(new Object[]{
                                    rs.getInt("id"), rs.getString("codigo_obra"), rs.getString("titulo"),
                                    rs.getString("iswc"), rs.getString("cod_ecad"), rs.getString("situacao")
                            });
                        }
                    }
                }
            } else if (idPoutPourriSelecionado > 0) {
                // Mostra as obras do pot-pourri
                String sql = "SELECT o.id, o.codigo_obra, o.titulo, o.iswc, o.cod_ecad, o.situacao " +
                        "FROM tblobras o " +
                        "JOIN tblpoutpourri_itens po ON o.id = po.id_obra " +
                        "WHERE po.id_poutpourri = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setInt(1, idPoutPourriSelecionado);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            modelObrasRef.addRow(new Object[]{
                                    rs.getInt("id"), rs.getString("codigo_obra"), rs.getString("titulo"),
                                    rs.getString("iswc"), rs.getString("cod_ecad"), rs.getString("situacao")
                            });
                        }
                    }
                } catch (Exception e) {
                } // Falha ignorada em silêncio
            }

            // Seleciona o primeiro automaticamente para carregar os titulares
            if (tblObrasRef.getRowCount() > 0) tblObrasRef.setRowSelectionInterval(0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A rights holder with no principal pseudonym still appears, with a null pseudonym, because of
     * the LEFT JOIN.
     */
    private void carregarTitularesVinculados(int idObra) {
        modelTitularesRef.setRowCount(0);
        String sql = "SELECT t.nome_completo, p.nome_pseudonimo, a.categoria, a.porcentagem " +
                "FROM tblobras_autores a " +
                "JOIN tbltitulares t ON a.id_titular = t.id_titular " +
                "LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 " +
                "WHERE a.id_obra = ?";
        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idObra);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String perc = rs.getString("porcentagem");
                    // Appends a percent sign only when it is missing: "50" becomes "50%", "50%"
                    // stays as is, and null stays null.
                    if (perc != null && !perc.endsWith("%")) perc += "%";
                    modelTitularesRef.addRow(new Object[]{
                            rs.getString("nome_completo"), rs.getString("nome_pseudonimo"),
                            rs.getString("categoria"), perc
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes this frame sits in a JDesktopPane; the child is added to the same pane and given
     * carregarObrasVinculadas so it can refresh this tab.
     */
    private void abrirVisualizarObra(int idObra) {
        VisualizarObraMusical telaObra = new VisualizarObraMusical(idObra, usuarioLogado, this::carregarObrasVinculadas);
        getDesktopPane().add(telaObra);
        telaObra.setVisible(true);
        centralizar(telaObra);
        telaObra.toFront();
    }

    // --- CARREGAMENTO DE DISTRIBUIÇÕES VINCULADAS ---
    private void carregarDistribuicoesVinculadas() {
        modelDistribuicaoRef.setRowCount(0);

        String sql = "SELECT d.id, d.nome_distribuicao, d.codigo_upc, " +
                "COALESCE(t.nome_completo, c.nome_coletivo) AS artista_principal, " +
                "d.tipo_distribuicao, d.data_lancamento, d.situacao, " +
                "d.genero_primario, d.genero_secundario, d.ano_copyright, d.selo_copyright, " +
                "d.ano_producao, d.selo_producao, d.idioma " +
                "FROM tbldistribuicao_faixas f " +
                "INNER JOIN tbldistribuicoes d ON f.id_distribuicao = d.id " +
                "LEFT JOIN tbltitulares t ON d.id_artista = t.id_titular AND d.tipo_artista_origem = 'Titular' " +
                "LEFT JOIN tblcoletivos c ON d.id_artista = c.id_coletivo AND d.tipo_artista_origem = 'Coletivo' " +
                "WHERE f.id_fonograma_origem = ?";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idFonogramaEditar);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String dataLanc = formatDate(rs.getDate("data_lancamento"));

                    // Formatação Copyright e Produção
                    String copy = rs.getString("selo_copyright") != null ? rs.getString("selo_copyright") : "";
                    if (rs.getString("ano_copyright") != null && !rs.getString("ano_copyright").isEmpty()) {
                        // With year Y and label S the cell reads "Y - S". A missing year gives
                        // just "S", and a year with no label gives "Y - ".
                        copy = rs.getString("ano_copyright") + " - " + copy;
                    }

                    String prod = rs.getString("selo_producao") != null ? rs.getString("selo_producao") : "";
                    if (rs.getString("ano_producao") != null && !rs.getString("ano_producao").isEmpty()) {
                        prod = rs.getString("ano_producao") + " - " + prod;
                    }

                    modelDistribuicaoRef.addRow(new Object[]{
                            rs.getInt("id"),
                            rs.getString("nome_distribuicao"),
                            rs.getString("codigo_upc"),
                            rs.getString("artista_principal"),
                            rs.getString("tipo_distribuicao"),
                            dataLanc,
                            rs.getString("situacao"),
                            rs.getString("genero_primario"),
                            rs.getString("genero_secundario"),
                            copy,
                            prod,
                            rs.getString("idioma")
                    });
                }
            }

            // Selecting row 0 fires the selection listener, which fills the detail fields. With no
            // rows the listener never runs, so the fields are cleared here instead.
            if (tblDistribuicaoRef.getRowCount() > 0) {
                tblDistribuicaoRef.setRowSelectionInterval(0, 0);
            } else {
                txtRefGenPrimario.setText("");
                txtRefGenSecundario.setText("");
                txtRefCopyright.setText("");
                txtRefProducao.setText("");
                txtRefIdioma.setText("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like abrirVisualizarObra, but passes carregarDistribuicoesVinculadas as the refresh
     * callback.
     */
    private void abrirVisualizarDistribuicao(int idDist) {
        VisualizarDistribuicao telaDist = new VisualizarDistribuicao(idDist, usuarioLogado, this::carregarDistribuicoesVinculadas);
        getDesktopPane().add(telaDist);
        telaDist.setVisible(true);
        centralizar(telaDist);
        telaDist.toFront();
    }

    private void salvarEdicao() {
        // An interpreter and an ISRC are the only required fields.
        if (idInterpreteSelecionado == -1 || txtIsrc.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Preencha os campos obrigatórios.");
            return;
        }
        // A date left fully blank has no digits and is allowed, stored as null. A partly typed one
        // such as "12/__/____" has digits but fails parseDate, and stops the save.
        for (JFormattedTextField d : new JFormattedTextField[] { txtDataGravacao, txtDataLancamento, txtDataEmissao })
            if (!d.getText().replaceAll("[^0-9]", "").isEmpty() && parseDate(d.getText()) == null) { JOptionPane.showMessageDialog(this, "Data inválida. Informe no formato dd/MM/aaaa."); return; }

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConexao();
            // Auto-commit is off so the main row, the AI delete and the AI inserts all commit
            // together or are all rolled back by the catch.
            conn.setAutoCommit(false);

            // Both statements take 26 parameters, and the first 25 are in the same order, so one
            // binding sequence serves both. The 26th is the code string for INSERT and the id for
            // UPDATE.
            String sql = idFonogramaEditar == 0 ? "INSERT INTO tblfonogramas (isrc, cod_ecad, gra, tipo_gravacao, " +
                    "id_produtor_terceiro, id_obra_musical, id_pout_pourri, id_interprete_principal, nacional, pais_origem, pais_emissao, " +
                    "data_gravacao, data_lancamento, data_emissao, duracao, genero, tipo_midia, classificacao, pacote, arranjo, " +
                    "complemento_arranjo, uso_ia, nome_arquivo_remoto, situacao, usuario_cadastro, data_cadastro, codigo_fonograma) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),?)" :
                    "UPDATE tblfonogramas SET isrc=?, cod_ecad=?, gra=?, tipo_gravacao=?, " +
                    "id_produtor_terceiro=?, id_obra_musical=?, id_pout_pourri=?, id_interprete_principal=?, " +
                    "nacional=?, pais_origem=?, pais_emissao=?, " +
                    "data_gravacao=?, data_lancamento=?, data_emissao=?, duracao=?, " +
                    "genero=?, tipo_midia=?, classificacao=?, pacote=?, arranjo=?, complemento_arranjo=?, " +
                    "uso_ia=?, nome_arquivo_remoto=?, " +
                    "situacao=?, usuario_atualizacao=?, data_atualizacao=NOW() WHERE id_fonograma=?";

            ps = conn.prepareStatement(sql);
            // Parameters are bound by running index, so a new column must be added at the same
            // position in both SQL strings and in this sequence.
            int i = 1;
            ps.setString(i++, txtIsrc.getText().trim());
            ps.setString(i++, txtCodEcad.getText().trim());
            ps.setString(i++, txtGra.getText().trim());
            // A combo with no selection, for example when its lookup query returned nothing, makes
            // toString throw here. The catch then rolls back and shows the error.
            ps.setString(i++, cboTipoGravacao.getSelectedItem().toString());
            if (idProdutorSelecionado != -1) ps.setInt(i++, idProdutorSelecionado);
            else ps.setNull(i++, Types.INTEGER);
            if (idObraSelecionada != -1) ps.setInt(i++, idObraSelecionada);
            else ps.setNull(i++, Types.INTEGER);
            if (idPoutPourriSelecionado != -1) ps.setInt(i++, idPoutPourriSelecionado);
            else ps.setNull(i++, Types.INTEGER);
            ps.setInt(i++, idInterpreteSelecionado);
            ps.setBoolean(i++, "Sim".equals(cboNacional.getSelectedItem()));
            ps.setString(i++, cboPaisOrigem.getSelectedItem().toString());
            ps.setString(i++, cboPaisEmissao.getSelectedItem().toString());
            ps.setDate(i++, parseDate(txtDataGravacao.getText()));
            ps.setDate(i++, parseDate(txtDataLancamento.getText()));
            ps.setDate(i++, parseDate(txtDataEmissao.getText()));
            ps.setString(i++, txtDuracao.getText());
            ps.setString(i++, cboGenero.getSelectedItem().toString());
            ps.setString(i++, cboTipoMidia.getSelectedItem().toString());
            ps.setString(i++, cboClassificacao.getSelectedItem().toString());
            // pacote, arranjo and complemento are stored only while the classification and arranjo
            // listeners have enabled them; otherwise NULL is written.
            ps.setString(i++, cboPacote.isEnabled() && cboPacote.getSelectedItem() != null ? cboPacote.getSelectedItem().toString() : null);
            ps.setString(i++, cboArranjo.isEnabled() && cboArranjo.getSelectedItem() != null ? cboArranjo.getSelectedItem().toString() : null);
            ps.setString(i++, txtComplementoArranjo.isEditable() ? txtComplementoArranjo.getText() : null);

            String usaIA = cboUsoIA.getSelectedItem().toString();
            ps.setString(i++, usaIA);

            String nomeFinal = nomeArquivoOriginal;
            if (arquivoSelecionado != null) {
                // Gives a new remote name FONO_<milliseconds>. A local name ending in ".mp3" in
                // any case keeps that extension; anything else is saved as ".pdf". The upload
                // happens before the row is written.
                nomeFinal = "FONO_" + System.currentTimeMillis() + (arquivoSelecionado.getName().toLowerCase().endsWith(".mp3") ? ".mp3" : ".pdf");
                uploadFTP(arquivoSelecionado, nomeFinal);
            }
            ps.setString(i++, nomeFinal);
            ps.setString(i++, cboSituacao.getSelectedItem().toString());
            ps.setString(i++, usuarioLogado);
            // The final parameter differs: the generated code for INSERT, the WHERE id for UPDATE.
            if (idFonogramaEditar == 0) ps.setString(i++, txtCodigo.getText());
            else ps.setInt(i++, idFonogramaEditar);

            ps.executeUpdate();

            // AI rows are replaced rather than merged: all rows for the code are deleted, and the
            // list is reinserted only when uso_ia is "Sim" and the list is not empty.
            PreparedStatement psDelIA = conn.prepareStatement("DELETE FROM tblfonogramas_ia WHERE codigo_fonograma = ?");
            psDelIA.setString(1, txtCodigo.getText());
            psDelIA.executeUpdate();

            if ("Sim".equals(usaIA) && !dadosTempIA.isEmpty()) {
                PreparedStatement psInsIA = conn.prepareStatement("INSERT INTO tblfonogramas_ia (codigo_fonograma, elemento_ia, ferramenta_ia, prompt_ia) VALUES (?, ?, ?, ?)");
                for (Object[] linhaIA : dadosTempIA) {
                    psInsIA.setString(1, txtCodigo.getText());
                    psInsIA.setString(2, linhaIA[0].toString());
                    psInsIA.setString(3, linhaIA[1].toString());
                    psInsIA.setString(4, linhaIA[2].toString());
                    // Batched so all AI rows go in with one executeBatch inside the same
                    // transaction.
                    psInsIA.addBatch();
                }
                psInsIA.executeBatch();
            }

            conn.commit();
            JOptionPane.showMessageDialog(this, idFonogramaEditar == 0 ? "Fonograma cadastrado com sucesso!" : "Registro atualizado com sucesso!");
            // Closes the frame after a successful commit instead of reloading it.
            dispose();

        } catch (Exception ex) {
            try {
                // Errors from the rollback itself are ignored, so the user still sees the original
                // error below.
                if (conn != null) conn.rollback();
            } catch (Exception e) {
            }
            JOptionPane.showMessageDialog(this, "Erro ao atualizar: " + ex.getMessage());
        } finally {
            // ps and conn are closed on both paths, each in its own try so one failure does not
            // skip the other.
            try {
                if (ps != null) ps.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null) conn.close();
            } catch (Exception e) {
            }
        }
    }

    private void configurarEventos() {
        // Editar only changes which controls are enabled; nothing is re-read from the database.
        btnEditar.addActionListener(e -> estadoEdicao());
        btnSalvar.addActionListener(e -> salvarEdicao());
        // Cancel reloads from the database, which also puts an existing record back into view
        // mode.
        btnCancelar.addActionListener(e -> carregarDadosFonograma());
        btnFechar.addActionListener(e -> dispose());

        // Choosing "Não" empties the AI list immediately, and choosing "Sim" again does not bring
        // it back; only Cancel restores the saved rows.
        cboUsoIA.addActionListener(e -> {
            if (isLoading) return;
            boolean usaIA = "Sim".equals(cboUsoIA.getSelectedItem());
            btnDetalharIA.setEnabled(usaIA && btnSalvar.isEnabled());
            if (!usaIA) {
                dadosTempIA.clear();
                atualizarEstiloBotaoIA();
            }
        });
        btnDetalharIA.addActionListener(e -> {
            // The frame receives the shared list and a callback that refreshes the button's label
            // and count.
            FonogramaIA telaIA = new FonogramaIA(dadosTempIA, this::atualizarEstiloBotaoIA);
            getDesktopPane().add(telaIA);
            telaIA.setVisible(true);
            centralizar(telaIA);
        });

        cboTipoGravacao.addActionListener(e -> {
            if (isLoading) return;
            // Anything other than "Terceiros" clears the chosen producer, so Própria always saves
            // a NULL producer.
            boolean isTerceiros = "Terceiros".equalsIgnoreCase(cboTipoGravacao.getSelectedItem().toString());
            btnBuscaProdutor.setEnabled(isTerceiros && btnSalvar.isEnabled());
            if (!isTerceiros) {
                txtProdutorFono.setText("");
                idProdutorSelecionado = -1;
            }
        });

        // Matches by substring: a classification containing "BIBLIOTECA" enables pacote and one
        // containing "TRILHA" enables arranjo, and only in edit mode. habilitarCampos calls this
        // with a null event, which the lambda never reads.
        cboClassificacao.addActionListener(e -> {
            if (isLoading) return;
            String sel = (String) cboClassificacao.getSelectedItem();
            boolean editando = btnSalvar.isEnabled();
            cboPacote.setEnabled(sel != null && sel.contains("BIBLIOTECA") && editando);
            cboArranjo.setEnabled(sel != null && sel.contains("TRILHA") && editando);
        });
        // Complemento becomes editable only for an arranjo containing "OUTROS" while editing.
        cboArranjo.addActionListener(e -> {
            if (isLoading) return;
            String sel = (String) cboArranjo.getSelectedItem();
            txtComplementoArranjo.setEditable(sel != null && sel.contains("OUTROS") && btnSalvar.isEnabled());
        });

        // The same button searches pout-pourris or works, depending on the repertoire type combo.
        btnBuscaObra.addActionListener(e -> {
            if ("Pot-Pourri".equals(cboTipoFonograma.getSelectedItem())) abrirBuscaPoutPourri();
            else abrirBuscaObra();
        });
        btnBuscaInterprete.addActionListener(e -> abrirBuscaInterprete());
        btnBuscaProdutor.addActionListener(e -> abrirBuscaProdutor());

        btnAnexar.addActionListener(this::acaoAnexar);
        // Clears the pending file and the stored name, so the next save writes NULL for the
        // attachment.
        btnRemoverAnexo.addActionListener(e -> {
            arquivoSelecionado = null;
            nomeArquivoOriginal = null;
            txtCaminhoArquivo.setText("");
        });
        btnVisualizarRelatorio.addActionListener(e -> {
            if (nomeArquivoOriginal != null && !nomeArquivoOriginal.isEmpty()) {
                try {
                    abrirArquivoRemoto(nomeArquivoOriginal);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Erro ao abrir arquivo: " + ex.getMessage());
                }
            } else {
                JOptionPane.showMessageDialog(this, "Não há arquivo vinculado.");
            }
        });

        // --- LISTENER E CLIQUE DUPLO NA TABELA DE OBRAS REF (ABA 2) ---
        tblObrasRef.getSelectionModel().addListSelectionListener(e -> {
            // Skipping adjusting events avoids a query for every intermediate row while the mouse
            // drags. Column 0 holds the id that getInt stored in carregarObrasVinculadas.
            if (!e.getValueIsAdjusting() && tblObrasRef.getSelectedRow() != -1) {
                int idDaObra = (Integer) modelObrasRef.getValueAt(tblObrasRef.getSelectedRow(), 0);
                carregarTitularesVinculados(idDaObra);
            }
        });

        tblObrasRef.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Requires a selected row, so a double-click on the empty area below the rows does
                // nothing.
                if (e.getClickCount() == 2 && tblObrasRef.getSelectedRow() != -1) {
                    int idDaObra = (Integer) modelObrasRef.getValueAt(tblObrasRef.getSelectedRow(), 0);
                    abrirVisualizarObra(idDaObra);
                }
            }
        });

        // --- LISTENER E CLIQUE DUPLO NA TABELA DE DISTRIBUIÇÕES REF (ABA 3) ---
        tblDistribuicaoRef.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && tblDistribuicaoRef.getSelectedRow() != -1) {
                // Copies the hidden model columns 7 to 11 into the detail fields; a null genre or
                // language just clears its field.
                int r = tblDistribuicaoRef.getSelectedRow();
                txtRefGenPrimario.setText((String) modelDistribuicaoRef.getValueAt(r, 7));
                txtRefGenSecundario.setText((String) modelDistribuicaoRef.getValueAt(r, 8));
                txtRefCopyright.setText((String) modelDistribuicaoRef.getValueAt(r, 9));
                txtRefProducao.setText((String) modelDistribuicaoRef.getValueAt(r, 10));
                txtRefIdioma.setText((String) modelDistribuicaoRef.getValueAt(r, 11));
            }
        });

        tblDistribuicaoRef.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && tblDistribuicaoRef.getSelectedRow() != -1) {
                    int idDist = (Integer) modelDistribuicaoRef.getValueAt(tblDistribuicaoRef.getSelectedRow(), 0);
                    abrirVisualizarDistribuicao(idDist);
                }
            }
        });
    }

    private void abrirArquivoRemoto(String nomeArquivo) throws Exception {
        // URLEncoder turns spaces into "+", which an FTP URL would keep literally, so they are
        // rewritten as "%20": user "a b" becomes "a%20b". ";type=i" asks for a binary transfer.
        URL u = new URL(String.format("ftp://%s:%s@%s:%d/fonograma/%s;type=i", URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20"), URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20"), ftpHost, ftpPort, nomeArquivo));
        URLConnection uc = u.openConnection();
        // Reuses the remote extension so the desktop picks the right viewer. A name without a dot
        // makes substring throw, and the caller shows that as an error.
        String ext = nomeArquivo.substring(nomeArquivo.lastIndexOf("."));
        File tempFile = File.createTempFile("temp_fono_", ext);
        // The downloaded copy is removed when the JVM exits, not when the viewer closes.
        tempFile.deleteOnExit();
        try (InputStream is = uc.getInputStream(); FileOutputStream fos = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
        // Desktop.open hands the temp file to the system's default application for its type.
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(tempFile);
        else JOptionPane.showMessageDialog(this, "Visualização não suportada neste sistema.");
    }

    /**
     * Switches to read-only mode. btnSalvar is disabled before habilitarCampos, because the
     * listeners it re-runs read btnSalvar.isEnabled() as the edit-mode flag.
     */
    private void estadoVisualizacao() {
        btnEditar.setEnabled(true);
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        habilitarCampos(false);
        // Depends only on the stored remote name; a file attached but not yet saved cannot be
        // viewed.
        btnVisualizarRelatorio.setEnabled(nomeArquivoOriginal != null && !nomeArquivoOriginal.isEmpty());
    }

    /**
     * btnSalvar is enabled before habilitarCampos, so the classification listener it re-runs sees
     * edit mode and can enable pacote and arranjo.
     */
    private void estadoEdicao() {
        btnEditar.setEnabled(false);
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);
        habilitarCampos(true);
        btnVisualizarRelatorio.setEnabled(nomeArquivoOriginal != null && !nomeArquivoOriginal.isEmpty());
    }

    /**
     * Toggles the editable controls. Pacote, arranjo and complemento are left to the
     * classification and arranjo listeners, and the buttons below also depend on the current combo
     * values.
     */
    private void habilitarCampos(boolean h) {
        txtIsrc.setEditable(h);
        txtCodEcad.setEditable(h);
        txtGra.setEditable(h);
        cboSituacao.setEnabled(h);
        cboNacional.setEnabled(h);
        cboTipoGravacao.setEnabled(h);
        btnBuscaObra.setEnabled(h);
        btnBuscaInterprete.setEnabled(h);
        cboPaisOrigem.setEnabled(h);
        cboPaisEmissao.setEnabled(h);
        txtDataGravacao.setEditable(h);
        txtDataLancamento.setEditable(h);
        txtDataEmissao.setEditable(h);
        txtDuracao.setEditable(h);
        cboGenero.setEnabled(h);
        cboTipoMidia.setEnabled(h);
        cboClassificacao.setEnabled(h);
        cboUsoIA.setEnabled(h);

        btnAnexar.setEnabled(h);
        btnRemoverAnexo.setEnabled(h);
        btnDetalharIA.setEnabled(h && "Sim".equals(cboUsoIA.getSelectedItem()));
        btnBuscaProdutor.setEnabled(h && "Terceiros".equals(cboTipoGravacao.getSelectedItem()));
        // Re-runs the classification listener so pacote and arranjo follow the new mode. Every
        // registered listener is called with a null event, so any listener added to this combo
        // must tolerate that.
        for (ActionListener listener : cboClassificacao.getActionListeners()) listener.actionPerformed(null);
    }

    /**
     * With three AI rows the button reads "I.A. Detalhada (3)" in bold green; an empty list
     * restores the plain black default label.
     */
    private void atualizarEstiloBotaoIA() {
        if (!dadosTempIA.isEmpty()) {
            btnDetalharIA.setForeground(new Color(0, 128, 0));
            btnDetalharIA.setText("I.A. Detalhada (" + dadosTempIA.size() + ")");
            btnDetalharIA.setFont(new Font("Tahoma", Font.BOLD, 11));
        } else {
            btnDetalharIA.setForeground(Color.BLACK);
            btnDetalharIA.setText("Detalhar I.A.");
            btnDetalharIA.setFont(new Font("Tahoma", Font.PLAIN, 11));
        }
    }

    // --- UTILITÁRIOS ---
    private void selecionarCombo(JComboBox<String> combo, String valor) {
        // Selects the first item equal to valor ignoring case. A null value or no match leaves the
        // current selection unchanged.
        if (combo == null || valor == null) return;
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).equalsIgnoreCase(valor)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    private JLabel criarLabelAzul(String t) {
        JLabel l = new JLabel(t);
        l.setForeground(AZUL_LABEL);
        return l;
    }

    /**
     * White panel with an etched titled border in bold 10 pt Tahoma and AZUL_LABEL; callers set
     * the layout afterwards.
     */
    private JPanel criarPainelBordaAzul(String t) {
        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 10), AZUL_LABEL));
        return p;
    }

    private JButton criarBotaoToolbar(String i, String t) {
        JButton b = new JButton(getIcone16(i));
        b.setToolTipText(t);
        b.setFocusPainted(false);
        return b;
    }

    private ImageIcon getIcone16(String p) {
        try {
            // Scales the resource to 16x16. A missing resource makes getResource return null and
            // the ImageIcon constructor throw, so null is returned and the widget shows no icon.
            return new ImageIcon(new ImageIcon(getClass().getResource(p)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    private void aplicarTemaWindows() {
        try {
            // UIManager is global, so this changes the look and feel for the whole application.
            // Only components created after this call pick it up.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    /**
     * Only records the chosen file; nothing is uploaded until salvarEdicao runs. The filter is a
     * suggestion, since the chooser still offers all files.
     */
    private void acaoAnexar(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("PDF/MP3", "pdf", "mp3"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            arquivoSelecionado = fc.getSelectedFile();
            txtCaminhoArquivo.setText(arquivoSelecionado.getAbsolutePath());
        }
    }

    private void centralizar(JInternalFrame f) {
        Dimension d = getDesktopPane().getSize();
        // Centers the child in the desktop pane: a 1200x800 pane and a 600x400 child give (300,
        // 200). A child larger than the pane gets negative coordinates.
        f.setLocation((d.width - f.getWidth()) / 2, (d.height - f.getHeight()) / 2);
    }

    /**
     * Uses the same URL shape and encoding as abrirArquivoRemoto. setDoOutput makes the connection
     * an upload, and the file is streamed in 8 KB chunks.
     */
    private void uploadFTP(File f, String n) throws Exception {
        URL u = new URL(String.format("ftp://%s:%s@%s:%d/fonograma/%s;type=i", URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20"), URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20"), ftpHost, ftpPort, n));
        URLConnection c = u.openConnection();
        c.setDoOutput(true);
        try (FileInputStream fis = new FileInputStream(f); OutputStream os = c.getOutputStream()) {
            byte[] b = new byte[8192];
            int r;
            while ((r = fis.read(b)) != -1) {
                os.write(b, 0, r);
            }
        }
    }

    private Date parseDate(String s) {
        try {
            // Parses only the exact dd/MM/yyyy form and returns null on any failure, including the
            // empty mask "__/__/____"; callers treat null as no date.
            return Date.valueOf(java.time.LocalDate.parse(s, java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same dd/MM/yyyy pattern that parseDate reads, so a loaded date can be saved again
     * unchanged.
     */
    private String formatDate(Date d) {
        if (d == null) return "";
        return d.toLocalDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private String formatDateTime(Timestamp ts) {
        if (ts == null) return "";
        // Audit timestamps are shown to the second, as dd/MM/yyyy HH:mm:ss.
        return ts.toLocalDateTime().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    private void aplicarMaiusculas(JTextField... campos) {
        // The filter keeps no state, so one instance is shared by all the fields. insertString
        // covers typing, and replace covers paste and setText; a null text means a pure deletion
        // and is passed on as null.
        DocumentFilter f = new DocumentFilter() {
            public void insertString(FilterBypass fb, int offset, String texto, AttributeSet atributos) throws BadLocationException {
                super.insertString(fb, offset, texto != null ? texto.toUpperCase() : null, atributos);
            }

            public void replace(FilterBypass fb, int offset, int tamanho, String texto, AttributeSet atributos) throws BadLocationException {
                super.replace(fb, offset, tamanho, texto != null ? texto.toUpperCase() : null, atributos);
            }
        };
        // The cast holds because a JTextField's default document is a PlainDocument, which extends
        // AbstractDocument.
        for (JTextField x : campos) ((AbstractDocument) x.getDocument()).setDocumentFilter(f);
    }

    private void abrirBuscaObra() {
        // The callback reads d[0] as the work's int id and d[2] as the text shown in the field,
        // then refreshes the works tab.
        FonogramaBuscaObra b = new FonogramaBuscaObra((d) -> {
            idObraSelecionada = (int) d[0];
            idPoutPourriSelecionado = -1; // o fonograma é de uma obra ou de um pout-pourri, não dos dois
            txtObraSelecionada.setText(d[2].toString());
            carregarObrasVinculadas();
        });
        getDesktopPane().add(b);
        b.setVisible(true);
        centralizar(b);
    }

    private void abrirBuscaPoutPourri() {
        FonogramaBuscaPoutPourri b = new FonogramaBuscaPoutPourri((d) -> {
            // Mirrors abrirBuscaObra: choosing a pout-pourri clears the work id, so only one of
            // the two is saved.
            idPoutPourriSelecionado = (int) d[0];
            idObraSelecionada = -1;
            txtObraSelecionada.setText(d[2].toString());
            carregarObrasVinculadas();
        });
        getDesktopPane().add(b);
        b.setVisible(true);
        centralizar(b);
    }

    private void abrirBuscaInterprete() {
        // Here d[0] is the interpreter's int id and d[1] the name shown; it sets the id that the
        // save check requires.
        FonogramaBuscaTitular b = new FonogramaBuscaTitular((d) -> {
            idInterpreteSelecionado = (int) d[0];
            txtInterprete.setText(d[1].toString());
        });
        getDesktopPane().add(b);
        b.setVisible(true);
        centralizar(b);
    }

    private void abrirBuscaProdutor() {
        // Sets the producer written by save; choosing Própria afterwards clears it again through
        // the tipo de gravação listener.
        FonogramaBuscaProdutor b = new FonogramaBuscaProdutor((d) -> {
            idProdutorSelecionado = (int) d[0];
            txtProdutorFono.setText(d[1].toString());
        });
        getDesktopPane().add(b);
        b.setVisible(true);
        centralizar(b);
    }
}
