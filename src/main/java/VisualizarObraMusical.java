/*
 * Internal frame that displays one row of tblobras, chosen by the id passed in, and lets the user
 * edit and save it. It also edits the work's subtitles, rights holders, AI-use entries and
 * authorship references, and shows a read-only tab of linked rows from tblfonogramas. Construction
 * reads database settings from a remote properties file, builds and lays out the widgets, wires
 * listeners and switches to view mode. It then loads lookup lists on a SwingWorker before filling
 * the form on the event thread. Holder, AI and reference rows live in in-memory lists that child
 * frames receive and that the save writes back in one transaction, replacing every child table's
 * rows for this work before notifying the caller and reloading.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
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
import java.util.Objects;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * The form has two states: estadoVisualizacao and estadoEdicao toggle the toolbar buttons and call
 * habilitarCampos. Every database access opens its own connection through getConexao.
 */
public class VisualizarObraMusical extends JInternalFrame {

    /**
     * Properties source read with URL.openStream in carregarConfiguracoes; the keys read from it
     * are db.user, db.pass, db.host, db.port and db.name.
     */
    private static final String URL_CONFIG = "http://config.example/includes/parametros.php";
    /**
     * AES key material for decrypt, taken with String.getBytes in the platform charset; the
     * resulting byte count must be a valid AES key length, or decrypt falls back to returning its
     * input.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    
    /**
     * Dark blue shared by every field label and titled border built by the helper methods.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * The JDBC URL, user and password are filled once by carregarConfiguracoes; if that load fails
     * they stay null and later connection attempts fail in their own handlers.
     */
    private String dbUrl;
    private String dbUser;
    private String dbPass;
    /**
     * Written to usuario_atualizacao on save and passed on to phonogram frames.
     */
    private String usuarioLogado;
    /**
     * Key of the tblobras row this frame shows; used in every query and as the child-table foreign
     * key on save.
     */
    private int idObra;
    /**
     * Run only after a successful commit; may be null.
     */
    private Runnable onUpdateCallback;

    // --- COMPONENTES DA UI ---
    private JButton btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTabbedPane tabbedPane;
    
    // Aba 1: Dados da Obra
    private JTextField txtCodigo, txtTitulo, txtCodEcad, txtIswc, txtRespCadastro;
    /**
     * Situação and Gênero are filled from lookup tables in carregarDadosIniciais, while Tipo Obra
     * and Uso I.A. have fixed items whose text is stored as-is in tblobras.
     */
    private JComboBox<String> cboSituacao, cboGenero, cboTipoObra, cboUsoIA;
    /**
     * Paired in two ButtonGroups; only the Sim buttons are read on save, so a pair with nothing
     * selected saves false.
     */
    private JRadioButton rdoNacionalSim, rdoNacionalNao, rdoInstrumentalSim, rdoInstrumentalNao;
    /**
     * Masked dd/MM/yyyy input; acaoSalvar turns it into a SQL DATE or NULL.
     */
    private JFormattedTextField txtDataCriacao;
    /**
     * The Obra Composta choice gates cboTipoObraComposta and the work-search button; the type list
     * comes from tbltipo_obracomposta.
     */
    private JComboBox<String> cboObraComposta, cboTipoObraComposta;
    private JTextField txtObraOriginal;
    /**
     * Id of the related original work, with -1 meaning none; set by carregarDadosObra or the
     * search callback, and saved as NULL when -1.
     */
    private int idObraOriginalSelecionada = -1;
    /**
     * btnTitulares, btnIA and btnReferenciaAutoral open child frames over the temporary lists.
     */
    private JButton btnBuscaObra, btnTitulares, btnIA, btnReferenciaAutoral;
    private JTextField txtSubtituloInput;
    private JButton btnAddSub, btnRemSub;
    private JTable tblSubtitulos;
    /**
     * Single-column, read-only model of subtitles; acaoSalvar rewrites tblobras_subtitulos from
     * its rows in order.
     */
    private DefaultTableModel modelSubtitulos;

    // Aba 2: Fonogramas
    private JTable tblFonogramas;
    /**
     * Fourteen columns. Column 0 holds the phonogram id as an Integer and columns 8 to 13 carry
     * detail values; all of these are hidden by zero width in inicializarComponentes and read back
     * by index in the listeners.
     */
    private DefaultTableModel modelFonogramas;
    /**
     * Read-only detail fields, refreshed from the hidden columns of the selected phonogram row.
     */
    private JTextField txtDetInterprete, txtDetProdutor, txtDetTipoGravacao, txtDetDataGrav, txtDetDataLanc, txtDetDataEmissao;

    // Auditoria
    private JTextField txtCadPor, txtCadEm, txtAtuPor, txtAtuEm;

    // Dados Temporários e Frames Filhos
    private List<Object[]> dadosTempTitulares = new ArrayList<>();
    /**
     * Row layout {elemento, ferramenta, prompt}; replaced wholesale by the ObraMusicalIA callback
     * with the list returned by getDadosIA.
     */
    private List<Object[]> dadosTempIA = new ArrayList<>();
    /**
     * Row layout {referencia, tipo}, as loaded from tblobras_referenciaautoral and written back in
     * that order.
     */
    private List<Object[]> dadosTempReferencias = new ArrayList<>();
    /**
     * Child frames are cached and reused while still visible; a hidden or never-opened one is
     * rebuilt over the current list.
     */
    private ObraMusicalIA frameIA;
    private ObraMusicalTitulares frameTitulares;
    private ObraMusicalReferenciaAutoral frameReferencias;

    /**
     * Call order matters: settings must load before any connection, widgets must exist before
     * layout and listeners, and view mode is set before the asynchronous load so the fields start
     * locked.
     */
    public VisualizarObraMusical(int idObra, String usuarioLogado, Runnable onUpdateCallback) {
        // Arguments are the title, then resizable false, closable true, maximizable false and
        // iconifiable true.
        super("Ficha da Obra Musical", false, true, false, true);
        this.idObra = idObra;
        this.usuarioLogado = usuarioLogado;
        this.onUpdateCallback = onUpdateCallback;
        
        // Sets the system look and feel through UIManager before any widget is created, so the
        // widgets below pick it up; this setting is global to the application.
        aplicarTemaWindows();
        setSize(850, 480);
        setFrameIcon(getIcone16("/icones/obramusical/ObraMusical.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();
        
        estadoVisualizacao();
        // Returns at once; the lookups and form data arrive later on the event thread.
        carregarDadosIniciais();

        // --- LINHA PARA CENTRALIZAR ---
        SwingUtilities.invokeLater(() -> {
            // Deferred to the event queue so it can run after the caller has added the frame to a
            // desktop; outside a desktop it does nothing. Example: a 1200x800 desktop gives x =
            // (1200-850)/2 = 175 and y = (800-480)/2 = 160.
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    /**
     * Reads the remote properties stream once per frame. Any failure is printed and shown in a
     * dialog, and leaves the connection fields null.
     */
    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try (InputStream is = new URL(URL_CONFIG).openStream()) {
            props.load(is);
            this.dbUser = props.getProperty("db.user");
            this.dbPass = decrypt(props.getProperty("db.pass", ""));
            this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações da web: " + e.getMessage());
            JOptionPane.showMessageDialog(null, "Erro ao carregar configurações da web:\n" + e.getMessage(), "Erro de Configuração", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Base64-decodes the value, AES-decrypts it in ECB mode with PKCS5 padding, and builds a
     * String in the platform charset. Any failure, such as text that is not Base64 or a wrong key,
     * returns the input unchanged.
     */
    private String decrypt(String valorCifrado) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(valorCifrado)));
        } catch (Exception e) { return valorCifrado; }
    }

    /**
     * Opens a new connection on each call; every caller closes it, either with try-with-resources
     * or in the finally block of acaoSalvar.
     */
    private Connection getConexao() throws SQLException {
        return DriverManager.getConnection(dbUrl, dbUser, dbPass);
    }

    private void inicializarComponentes() {
        // One stateless filter instance is shared by the title, responsible and subtitle fields.
        UppercaseDocumentFilter uppFilter = new UppercaseDocumentFilter();

        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Ficha");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar");

        tabbedPane = new JTabbedPane();

        // --- Aba 1 ---
        txtCodigo = new JTextField(); txtCodigo.setEditable(false); txtCodigo.setBackground(new Color(240, 240, 240));
        txtTitulo = new JTextField(); ((AbstractDocument)txtTitulo.getDocument()).setDocumentFilter(uppFilter);
        cboSituacao = new JComboBox<>();
        txtCodEcad = new JTextField();
        txtIswc = new JTextField();
        txtRespCadastro = new JTextField(); ((AbstractDocument)txtRespCadastro.getDocument()).setDocumentFilter(uppFilter);
        rdoNacionalSim = new JRadioButton("Nacional"); rdoNacionalNao = new JRadioButton("Estrangeira");
        ButtonGroup bgOrigem = new ButtonGroup(); bgOrigem.add(rdoNacionalSim); bgOrigem.add(rdoNacionalNao);
        rdoInstrumentalSim = new JRadioButton("Sim"); rdoInstrumentalNao = new JRadioButton("Não");
        ButtonGroup bgInstrum = new ButtonGroup(); bgInstrum.add(rdoInstrumentalSim); bgInstrum.add(rdoInstrumentalNao);
        txtDataCriacao = new JFormattedTextField();
        // The placeholder _ fills digits not yet typed; acaoSalvar strips it to detect a blank
        // date.
        try { MaskFormatter mf = new MaskFormatter("##/##/####"); mf.setPlaceholderCharacter('_'); txtDataCriacao.setFormatterFactory(new DefaultFormatterFactory(mf)); } catch (Exception e) {}
        cboGenero = new JComboBox<>();
        cboTipoObra = new JComboBox<>(new String[]{"Original", "Derivada"});
        // These literal items are compared by text elsewhere: Não gates the AI button, and Sim on
        // the next combo gates the composition controls.
        cboUsoIA = new JComboBox<>(new String[]{"Não", "Parcial", "Total"});
        cboObraComposta = new JComboBox<>(new String[]{"Não", "Sim"});
        cboTipoObraComposta = new JComboBox<>();
        txtObraOriginal = new JTextField(); txtObraOriginal.setEditable(false); txtObraOriginal.setBackground(new Color(240, 240, 240));
        btnBuscaObra = new JButton("...");
        btnTitulares = new JButton("Titulares da Obra");
        btnIA = new JButton("Dados I.A.");
        btnReferenciaAutoral = new JButton("Referência Autoral");
        txtSubtituloInput = new JTextField(); ((AbstractDocument)txtSubtituloInput.getDocument()).setDocumentFilter(uppFilter);
        btnAddSub = new JButton("Add"); btnRemSub = new JButton("Remover");
        // Cells are read-only; rows change only through the Add and Remover buttons and through
        // reloads.
        modelSubtitulos = new DefaultTableModel(new Object[]{"Subtítulo"}, 0) { public boolean isCellEditable(int r, int c){return false;} };
        tblSubtitulos = new JTable(modelSubtitulos);

        // --- Aba 2 ---
        modelFonogramas = new DefaultTableModel(
            new Object[]{"ID_Oculto", "Código", "Título", "ISRC", "GRA", "Duração", "Gênero", "Situação", "Data_Gravacao_Oculta", "Data_Lanc_Oculta", "Data_Emissao_Oculta", "Tipo_Grav_Oculta", "Produtor_Oculto", "Interprete_Oculto"}, 0) { 
            public boolean isCellEditable(int row, int col){ return false; } 
        };
        tblFonogramas = new JTable(modelFonogramas);
        
        // Hides the id and the six detail columns by pinning min, max and current width to zero,
        // which keeps their values in the model for the listeners.
        int[] colunas = {0, 8, 9, 10, 11, 12, 13};
        for (int col : colunas) {
            tblFonogramas.getColumnModel().getColumn(col).setMinWidth(0);
            tblFonogramas.getColumnModel().getColumn(col).setMaxWidth(0);
            tblFonogramas.getColumnModel().getColumn(col).setWidth(0);
        }
        
        txtDetInterprete = criarTextFieldLeitura();
        txtDetProdutor = criarTextFieldLeitura();
        txtDetTipoGravacao = criarTextFieldLeitura();
        txtDetDataGrav = criarTextFieldLeitura();
        txtDetDataLanc = criarTextFieldLeitura();
        txtDetDataEmissao = criarTextFieldLeitura();

        // Audit fields use a slightly lighter grey (245) than the other read-only fields (240).
        txtCadPor = criarFieldAudit(); txtCadEm = criarFieldAudit();
        txtAtuPor = criarFieldAudit(); txtAtuEm = criarFieldAudit();
    }

    /**
     * Builds a toolbar on top and two tabs in the center. The work tab is a MigLayout with a 45/55
     * split between a left and a right column panel, and each column stacks titled sub-panels.
     */
    private void montarLayout() {
        getContentPane().setLayout(new BorderLayout());
        
        JToolBar toolBar = new JToolBar(); toolBar.setFloatable(false);
        toolBar.add(btnEditar); toolBar.addSeparator(); toolBar.add(btnSalvar); toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // --- Painel Esquerdo (Conteúdo da Aba Obra) ---
        JPanel pnlAbaObra = new JPanel(new MigLayout("fillx, insets 5", "[45%][55%]", "[top]"));
        
        JPanel pnlEsq = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]0[]0[]0[]"));
        // [80!] fixes the first column at 80 pixels for the code and status fields, while the
        // title spans both columns.
        JPanel pnlB1 = new JPanel(new MigLayout("fillx, insets 0", "[80!][grow]", "[]0[]"));
        pnlB1.add(criarLabelAzul("Código")); pnlB1.add(criarLabelAzul("Situação"), "wrap");
        pnlB1.add(txtCodigo, "growx"); pnlB1.add(cboSituacao, "growx, wrap");
        pnlB1.add(criarLabelAzul("Título Principal *"), "span 2, wrap"); pnlB1.add(txtTitulo, "span 2, growx");
        pnlEsq.add(pnlB1, "growx, wrap");
        
        JPanel pnlB2 = new JPanel(new MigLayout("fillx, insets 0", "[50%][50%]", "[]"));
        JPanel pnlOrigem = criarPainelBordaAzul("Origem"); pnlOrigem.add(rdoNacionalSim); pnlOrigem.add(rdoNacionalNao);
        JPanel pnlInstru = criarPainelBordaAzul("Instrumental"); pnlInstru.add(rdoInstrumentalSim); pnlInstru.add(rdoInstrumentalNao);
        pnlB2.add(pnlOrigem, "growx"); pnlB2.add(pnlInstru, "growx");
        pnlEsq.add(pnlB2, "growx, wrap");
        
        JPanel pnlSub = criarPainelBordaAzul("Subtítulos");
        pnlSub.setLayout(new MigLayout("fillx, insets 3", "[grow][min][min]", "[]0[]"));
        pnlSub.add(txtSubtituloInput, "growx"); pnlSub.add(btnAddSub); pnlSub.add(btnRemSub, "wrap");
        // h 88! pins the subtitle list at 88 pixels high whatever the row count.
        pnlSub.add(new JScrollPane(tblSubtitulos), "span 3, growx, h 88!");
        pnlEsq.add(pnlSub, "growx, wrap");

        JPanel pnlBotoesMod = new JPanel(new GridLayout(1, 3, 2, 0));
        pnlBotoesMod.add(btnTitulares); pnlBotoesMod.add(btnIA); pnlBotoesMod.add(btnReferenciaAutoral);
        pnlEsq.add(pnlBotoesMod, "growx, gaptop 2");

        // --- Painel Direito (Conteúdo da Aba Obra) ---
        JPanel pnlDir = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]0[]0[]"));
        JPanel pnlComp = criarPainelBordaAzul("Composição da Obra");
        pnlComp.setLayout(new MigLayout("fillx, insets 2", "[grow][grow]", "[]0[]0[]0[]"));
        pnlComp.add(criarLabelAzul("Obra Composta?")); pnlComp.add(criarLabelAzul("Tipo Composição"), "wrap");
        pnlComp.add(cboObraComposta, "growx"); pnlComp.add(cboTipoObraComposta, "growx, wrap");
        pnlComp.add(criarLabelAzul("Obra Original Relacionada"), "span 2, wrap");
        JPanel pnlBObra = new JPanel(new BorderLayout()); 
        pnlBObra.add(txtObraOriginal, BorderLayout.CENTER); pnlBObra.add(btnBuscaObra, BorderLayout.EAST);
        pnlComp.add(pnlBObra, "span 2, growx");
        pnlDir.add(pnlComp, "growx, wrap");
        
        JPanel pnlDetalhes = criarPainelBordaAzul("Classificação e Identificadores");
        pnlDetalhes.setLayout(new MigLayout("fillx, insets 2", "[grow][grow][grow]", "[]0[]0[]0[]0[]0[]"));
        pnlDetalhes.add(criarLabelAzul("Cód. ECAD")); pnlDetalhes.add(criarLabelAzul("ISWC")); pnlDetalhes.add(criarLabelAzul("Resp. Cadastro"), "wrap");
        pnlDetalhes.add(txtCodEcad, "growx"); pnlDetalhes.add(txtIswc, "growx"); pnlDetalhes.add(txtRespCadastro, "growx, wrap");
        pnlDetalhes.add(criarLabelAzul("Gênero Musical"), "span 2"); pnlDetalhes.add(criarLabelAzul("Criação"), "wrap");
        pnlDetalhes.add(cboGenero, "span 2, growx"); pnlDetalhes.add(txtDataCriacao, "growx, wrap");
        pnlDetalhes.add(criarLabelAzul("Tipo Obra")); pnlDetalhes.add(criarLabelAzul("Uso I.A."), "span 2, wrap");
        pnlDetalhes.add(cboTipoObra, "growx"); pnlDetalhes.add(cboUsoIA, "span 2, growx");
        pnlDir.add(pnlDetalhes, "growx, wrap");
        
        JPanel pnlAudit = criarPainelBordaAzul("Informações do Sistema");
        // Right-aligned labels with 5-pixel gaps before growing fields, giving two label/field
        // pairs per row.
        pnlAudit.setLayout(new MigLayout("fillx, insets 2", "[right]5[grow][right]5[grow]", "[]0[]"));
        pnlAudit.add(criarLabelAzul("Cad:")); pnlAudit.add(txtCadPor, "growx");
        pnlAudit.add(criarLabelAzul("Em:")); pnlAudit.add(txtCadEm, "growx, wrap");
        pnlAudit.add(criarLabelAzul("Atu:")); pnlAudit.add(txtAtuPor, "growx");
        pnlAudit.add(criarLabelAzul("Em:")); pnlAudit.add(txtAtuEm, "growx");
        pnlDir.add(pnlAudit, "growx");
        
        pnlAbaObra.add(pnlEsq, "growx, aligny top"); pnlAbaObra.add(pnlDir, "growx, aligny top");

        // --- Conteúdo Aba 2: Fonogramas ---
        JPanel pnlAbaFono = new JPanel(new BorderLayout(5, 5)); pnlAbaFono.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlAbaFono.add(new JScrollPane(tblFonogramas), BorderLayout.CENTER);
        JPanel pnlDetFono = criarPainelBordaAzul("Detalhes do Fonograma Selecionado");
        // Row gaps are 2 pixels between a label row and its fields and 5 between the two groups.
        pnlDetFono.setLayout(new MigLayout("fillx, insets 5", "[grow][grow][grow]", "[]2[]5[]2[]"));
        pnlDetFono.add(criarLabelAzul("Intérprete Principal")); pnlDetFono.add(criarLabelAzul("Produtor Fonográfico (Terceiros)")); pnlDetFono.add(criarLabelAzul("Tipo de Gravação"), "wrap");
        pnlDetFono.add(txtDetInterprete, "growx"); pnlDetFono.add(txtDetProdutor, "growx"); pnlDetFono.add(txtDetTipoGravacao, "growx, wrap");
        pnlDetFono.add(criarLabelAzul("Data de Gravação")); pnlDetFono.add(criarLabelAzul("Lançamento")); pnlDetFono.add(criarLabelAzul("Emissão"), "wrap");
        pnlDetFono.add(txtDetDataGrav, "growx"); pnlDetFono.add(txtDetDataLanc, "growx"); pnlDetFono.add(txtDetDataEmissao, "growx");
        pnlAbaFono.add(pnlDetFono, BorderLayout.SOUTH);

        tabbedPane.addTab("Dados da Obra", getIcone16("/icones/interface/Obra.png"), pnlAbaObra);
        tabbedPane.addTab("Ref. Fonogramas", getIcone16("/icones/fonogramas/Fonograma.png"), pnlAbaFono);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        
    }

    /**
     * Wires the toolbar, combo, child-frame, subtitle and phonogram-table listeners; all of them
     * run on the event thread.
     */
    private void configurarEventos() {
        btnEditar.addActionListener(e -> estadoEdicao());
        // Discards edits by reloading everything from the database, including the temporary child
        // lists, before locking the fields.
        btnCancelar.addActionListener(e -> { carregarDadosObra(); estadoVisualizacao(); });
        btnSalvar.addActionListener(e -> acaoSalvar());
        btnFechar.addActionListener(e -> dispose());

        cboUsoIA.addActionListener(e -> btnIA.setEnabled(!"Não".equals(cboUsoIA.getSelectedItem())));
        // Ties the type combo and search button to both Sim and the combo being enabled, so a
        // selection change made while the fields are locked leaves them disabled.
        cboObraComposta.addActionListener(e -> {
            boolean isComposta = "Sim".equals(cboObraComposta.getSelectedItem());
            cboTipoObraComposta.setEnabled(isComposta && cboObraComposta.isEnabled());
            btnBuscaObra.setEnabled(isComposta && cboObraComposta.isEnabled());
        });
        btnBuscaObra.addActionListener(e -> abrirBuscaObraComposta());

        // Chamada aos seus frames filhos passando os dados atuais
        btnTitulares.addActionListener(e -> { 
            // Reuses a frame that is still visible; otherwise builds a new one over the same
            // dadosTempTitulares list with a no-op callback and centers it on this frame's
            // desktop.
            if (frameTitulares == null || !frameTitulares.isVisible()) { 
                frameTitulares = new ObraMusicalTitulares(dadosTempTitulares, () -> {}); 
                getDesktopPane().add(frameTitulares); 
                centralizarJanela(frameTitulares); 
            } 
            frameTitulares.setVisible(true); 
            frameTitulares.toFront(); 
        });
        
        btnIA.addActionListener(e -> { 
            if (frameIA == null || !frameIA.isVisible()) { 
                // The callback swaps in the list returned by getDadosIA, so acaoSalvar writes the
                // AI rows as they were edited there.
                frameIA = new ObraMusicalIA(dadosTempIA, () -> dadosTempIA = frameIA.getDadosIA()); 
                getDesktopPane().add(frameIA); 
                centralizarJanela(frameIA); 
            } 
            frameIA.setVisible(true); 
            frameIA.toFront(); 
        });
        
        btnReferenciaAutoral.addActionListener(e -> { 
            if (frameReferencias == null || !frameReferencias.isVisible()) { 
                // Same reuse rule as the holders frame, over dadosTempReferencias with a no-op
                // callback.
                frameReferencias = new ObraMusicalReferenciaAutoral(dadosTempReferencias, () -> {}); 
                getDesktopPane().add(frameReferencias); 
                centralizarJanela(frameReferencias); 
            } 
            frameReferencias.setVisible(true); 
            frameReferencias.toFront(); 
        });

        // Trims the input, ignores blank text and allows duplicates; the field is cleared only
        // after a row is added.
        btnAddSub.addActionListener(e -> { if(!txtSubtituloInput.getText().trim().isEmpty()){ modelSubtitulos.addRow(new Object[]{txtSubtituloInput.getText().trim()}); txtSubtituloInput.setText(""); } });
        // Removes only the first selected row; nothing happens when no row is selected.
        btnRemSub.addActionListener(e -> { if (tblSubtitulos.getSelectedRow() != -1) modelSubtitulos.removeRow(tblSubtitulos.getSelectedRow()); });

        tblFonogramas.getSelectionModel().addListSelectionListener(e -> {
            // Ignores in-progress selection changes. When no row is selected, as after a reload
            // clears the model, all detail fields are emptied.
            if (!e.getValueIsAdjusting() && tblFonogramas.getSelectedRow() != -1) {
                int row = tblFonogramas.getSelectedRow();
                txtDetDataGrav.setText(modelFonogramas.getValueAt(row, 8).toString());
                txtDetDataLanc.setText(modelFonogramas.getValueAt(row, 9).toString());
                txtDetDataEmissao.setText(modelFonogramas.getValueAt(row, 10).toString());
                // Columns 8 to 10, 12 and 13 always hold non-null strings from
                // carregarFonogramasVinculados, but tipo_gravacao in column 11 can be null, hence
                // Objects.toString here.
                txtDetTipoGravacao.setText(Objects.toString(modelFonogramas.getValueAt(row, 11), ""));
                txtDetProdutor.setText(modelFonogramas.getValueAt(row, 12).toString());
                txtDetInterprete.setText(modelFonogramas.getValueAt(row, 13).toString());
            } else {
                txtDetDataGrav.setText(""); txtDetDataLanc.setText(""); txtDetDataEmissao.setText("");
                txtDetTipoGravacao.setText(""); txtDetProdutor.setText(""); txtDetInterprete.setText("");
            }
        });
        
        tblFonogramas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selected view row is used directly as the model row, which holds because
                // this table has no row sorter; column 0 holds the Integer id from getInt, so the
                // cast unboxes it.
                if (e.getClickCount() == 2 && tblFonogramas.getSelectedRow() != -1) {
                    int idFono = (int) modelFonogramas.getValueAt(tblFonogramas.getSelectedRow(), 0);
                    abrirVisualizarFonograma(idFono);
                }
            }
        });
        
    }

    /**
     * Opens a new VisualizarFonograma on this frame's desktop on every double click, even for a
     * phonogram that is already open.
     */
    private void abrirVisualizarFonograma(int idFonograma) {
        VisualizarFonograma telaFono = new VisualizarFonograma(usuarioLogado, idFonograma);
        getDesktopPane().add(telaFono);
        telaFono.setVisible(true);
        centralizarJanela(telaFono);
        telaFono.toFront();
    }

    /**
     * Loads the three lookup lists off the event thread, then fills the combos and the form in
     * done() on the event thread. The form load must come after the combos are filled, because a
     * non-editable JComboBox ignores setSelectedItem for a value not in its items.
     */
    private void carregarDadosIniciais() {
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // Worker-local lists bridge the background thread and done(); they are written only
            // before done() reads them.
            private final List<String> situacoes = new ArrayList<>(), generos = new ArrayList<>(), tiposComposta = new ArrayList<>();
            @Override
            protected Void doInBackground() throws Exception {
                // One Statement runs the three queries in turn; each new executeQuery closes the
                // previous ResultSet, so each loop must finish before the next query.
                try (Connection conn = getConexao(); Statement stmt = conn.createStatement()) {
                    ResultSet rs1 = stmt.executeQuery("SELECT situacao_obra FROM tblsituacao_obramusical ORDER BY situacao_obra");
                    while(rs1.next()) situacoes.add(rs1.getString(1));
                    
                    ResultSet rs2 = stmt.executeQuery("SELECT genero FROM tblecad_generos ORDER BY genero");
                    while(rs2.next()) generos.add(rs2.getString(1));
                    
                    ResultSet rs3 = stmt.executeQuery("SELECT tipo_obra_composta FROM tbltipo_obracomposta ORDER BY tipo_obra_composta");
                    while(rs3.next()) tiposComposta.add(rs3.getString(1));
                } catch (Exception e) { e.printStackTrace(); }
                // Exceptions are printed inside doInBackground, so done() still runs with whatever
                // lists were filled and still loads the form.
                return null;
            }
            @Override
            protected void done() {
                for (String s : situacoes) cboSituacao.addItem(s);
                for (String s : generos) cboGenero.addItem(s);
                for (String s : tiposComposta) cboTipoObraComposta.addItem(s);
                carregarDadosObra();
            }
        };
        worker.execute();
    }

    /**
     * Runs on the event thread from done(), from Cancel and after a save. It reads the work, its
     * subtitles, holders, AI rows and references over one connection, then the phonograms. If no
     * tblobras row matches, the main fields keep their current text while the lists are still
     * reset.
     */
    private void carregarDadosObra() {
        try (Connection conn = getConexao()) {
            // The self LEFT JOIN supplies the original work's code and title, which are null when
            // id_obra_original is null.
            PreparedStatement ps = conn.prepareStatement("SELECT o.*, oo.codigo_obra AS codigo_original, oo.titulo AS titulo_original FROM tblobras o LEFT JOIN tblobras oo ON o.id_obra_original = oo.id WHERE o.id = ?");
            ps.setInt(1, idObra);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                txtCodigo.setText(rs.getString("codigo_obra"));
                txtTitulo.setText(rs.getString("titulo"));
                txtCodEcad.setText(rs.getString("cod_ecad"));
                txtIswc.setText(rs.getString("iswc"));
                txtRespCadastro.setText(rs.getString("responsavel_cadastro"));
                cboSituacao.setSelectedItem(rs.getString("situacao"));
                cboGenero.setSelectedItem(rs.getString("genero"));
                cboTipoObra.setSelectedItem(rs.getString("tipo_obra"));
                cboUsoIA.setSelectedItem(rs.getString("uso_ia"));
                
                // Each radio pair always gets one selected button, so the isSelected reads in the
                // save match the stored booleans.
                if (rs.getBoolean("nacional")) rdoNacionalSim.setSelected(true); else rdoNacionalNao.setSelected(true);
                if (rs.getBoolean("instrumental")) rdoInstrumentalSim.setSelected(true); else rdoInstrumentalNao.setSelected(true);
                
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // A null date becomes empty text; otherwise it is formatted as dd/MM/yyyy, the
                // same pattern the save parses.
                txtDataCriacao.setText(rs.getDate("data_criacao") != null ? sdf.format(rs.getDate("data_criacao")) : "");
                cboObraComposta.setSelectedItem(rs.getBoolean("eh_obra_composta") ? "Sim" : "Não");
                cboTipoObraComposta.setSelectedItem(rs.getString("tipo_obra_composta"));
                // getInt returns 0 for SQL NULL, so wasNull maps that case to the -1 sentinel. The
                // label then reads code - title; for example, code 10 and title A give 10 - A.
                idObraOriginalSelecionada = rs.getInt("id_obra_original");
                if (rs.wasNull()) idObraOriginalSelecionada = -1;
                txtObraOriginal.setText(idObraOriginalSelecionada != -1 ? rs.getString("codigo_original") + " - " + rs.getString("titulo_original") : "");
                
                SimpleDateFormat fullSdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                txtCadPor.setText(rs.getString("usuario_cadastro"));
                txtCadEm.setText(rs.getTimestamp("data_cadastro") != null ? fullSdf.format(rs.getTimestamp("data_cadastro")) : "");
                txtAtuPor.setText(rs.getString("usuario_atualizacao"));
                txtAtuEm.setText(rs.getTimestamp("data_atualizacao") != null ? fullSdf.format(rs.getTimestamp("data_atualizacao")) : "");
            }

            // Cleared before reloading so that Cancel and post-save reloads do not duplicate rows;
            // the three temporary lists below are cleared for the same reason.
            modelSubtitulos.setRowCount(0);
            PreparedStatement psS = conn.prepareStatement("SELECT subtitulo FROM tblobras_subtitulos WHERE id_obra = ?");
            psS.setInt(1, idObra); ResultSet rsS = psS.executeQuery();
            while(rsS.next()) modelSubtitulos.addRow(new Object[]{rsS.getString(1)});

            dadosTempTitulares.clear();
            // Holder rows are {id_titular, nome_completo, principal pseudonym or null, categoria,
            // porcentagem with % appended}. For example, 33.5 becomes 33.5%, which acaoSalvar
            // strips back to 33.5. The LEFT JOIN keeps holders that have no principal pseudonym.
            PreparedStatement psT = conn.prepareStatement("SELECT a.*, t.nome_completo, p.nome_pseudonimo FROM tblobras_autores a JOIN tbltitulares t ON a.id_titular = t.id_titular LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 WHERE a.id_obra = ?");
            psT.setInt(1, idObra); ResultSet rsT = psT.executeQuery();
            while(rsT.next()) dadosTempTitulares.add(new Object[]{rsT.getInt("id_titular"), rsT.getString("nome_completo"), rsT.getString("nome_pseudonimo"), rsT.getString("categoria"), rsT.getDouble("porcentagem") + "%"});

            dadosTempIA.clear();
            PreparedStatement psI = conn.prepareStatement("SELECT elemento, ferramenta, prompt FROM tblobras_ia WHERE id_obra = ?");
            psI.setInt(1, idObra); ResultSet rsI = psI.executeQuery();
            while(rsI.next()) dadosTempIA.add(new Object[]{rsI.getString(1), rsI.getString(2), rsI.getString(3)});

            dadosTempReferencias.clear();
            PreparedStatement psR = conn.prepareStatement("SELECT referencia, tipo FROM tblobras_referenciaautoral WHERE id_obra = ?");
            psR.setInt(1, idObra); ResultSet rsR = psR.executeQuery();
            while(rsR.next()) dadosTempReferencias.add(new Object[]{rsR.getString(1), rsR.getString(2)});

            // Called last so that txtTitulo already holds this work's title for the phonogram
            // title fallback.
            carregarFonogramasVinculados();

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao carregar dados da obra:\n" + e.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rebuilds the phonogram tab from the tblfonogramas rows whose id_obra_musical is this work,
     * formatting dates as dd/MM/yyyy and substituting defaults for missing names.
     */
    private void carregarFonogramasVinculados() {
        modelFonogramas.setRowCount(0);

        // The LEFT JOINs resolve producer and main interpreter names from tbltitulares; each name
        // is null when its id is null or unmatched.
        String sql = "SELECT f.id_fonograma, f.codigo_fonograma, o.titulo AS titulo_obra, f.isrc, " +
                     "f.gra, f.duracao, f.genero, f.situacao, f.data_gravacao, f.data_lancamento, " +
                     "f.data_emissao, f.tipo_gravacao, " +
                     "t_prod.nome_completo AS nome_produtor, t_int.nome_completo AS nome_interprete " +
                     "FROM tblfonogramas f " +
                     "LEFT JOIN tblobras o ON f.id_obra_musical = o.id " +
                     "LEFT JOIN tbltitulares t_prod ON f.id_produtor_terceiro = t_prod.id_titular " +
                     "LEFT JOIN tbltitulares t_int ON f.id_interprete_principal = t_int.id_titular " +
                     "WHERE f.id_obra_musical = ?";
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, idObra);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Value order must match the fourteen model columns. A null title falls back to
                // the form's title, null dates become empty text, a missing producer becomes
                // Própria and a missing interpreter N/I, while tipo_gravacao may stay null.
                modelFonogramas.addRow(new Object[]{
                    rs.getInt("id_fonograma"),
                    rs.getString("codigo_fonograma"),
                    rs.getString("titulo_obra") != null ? rs.getString("titulo_obra") : txtTitulo.getText(),
                    rs.getString("isrc"),
                    rs.getString("gra"),
                    rs.getString("duracao"),
                    rs.getString("genero"),
                    rs.getString("situacao"),
                    rs.getDate("data_gravacao") != null ? sdf.format(rs.getDate("data_gravacao")) : "",
                    rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "",
                    rs.getDate("data_emissao") != null ? sdf.format(rs.getDate("data_emissao")) : "",
                    rs.getString("tipo_gravacao"),
                    rs.getString("nome_produtor") != null ? rs.getString("nome_produtor") : "Própria",
                    rs.getString("nome_interprete") != null ? rs.getString("nome_interprete") : "N/I"
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao carregar fonogramas vinculados:\n" + e.getMessage(), "Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the form in one transaction. It updates the main row, then for each child table
     * deletes all rows for this work and batch-inserts the current in-memory rows, so the child
     * tables end up exactly as shown. Any exception rolls back and shows the message; on success
     * it commits, runs the caller's callback, locks the form and reloads.
     */
    private void acaoSalvar() {
        Connection conn = null;
        try {
            conn = getConexao();
            // Turning auto-commit off groups the update and all the deletes and inserts into one
            // transaction, committed only at the end.
            conn.setAutoCommit(false);
            
            // Sixteen placeholders; data_atualizacao is set by NOW() in the database, not from the
            // client clock.
            String sql = "UPDATE tblobras SET titulo=?, cod_ecad=?, iswc=?, responsavel_cadastro=?, nacional=?, instrumental=?, data_criacao=?, genero=?, tipo_obra=?, uso_ia=?, eh_obra_composta=?, tipo_obra_composta=?, id_obra_original=?, situacao=?, usuario_atualizacao=?, data_atualizacao=NOW() WHERE id=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, txtTitulo.getText());
            ps.setString(2, txtCodEcad.getText());
            ps.setString(3, txtIswc.getText());
            ps.setString(4, txtRespCadastro.getText());
            ps.setBoolean(5, rdoNacionalSim.isSelected());
            ps.setBoolean(6, rdoInstrumentalSim.isSelected());
            // Strips placeholders and slashes only to test for a blank date; the full masked text
            // is then parsed. Example: 05/03/2020 gives 2020-03-05, and all placeholders gives
            // NULL. A partly typed date such as 05/03/____ fails to parse and ends in the error
            // dialog.
            String txtData = txtDataCriacao.getText().replace("_", "").replace("/", "").trim();
            if (txtData.isEmpty()) ps.setNull(7, Types.DATE); else ps.setDate(7, Date.valueOf(LocalDate.parse(txtDataCriacao.getText(), DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
            // A combo with no selected item, as when its lookup load failed, makes toString throw,
            // and the save is rolled back.
            ps.setString(8, cboGenero.getSelectedItem().toString());
            ps.setString(9, cboTipoObra.getSelectedItem().toString());
            ps.setString(10, cboUsoIA.getSelectedItem().toString());
            ps.setBoolean(11, "Sim".equals(cboObraComposta.getSelectedItem()));
            // The composition type may be unselected and is then saved as NULL.
            ps.setString(12, cboTipoObraComposta.getSelectedItem() != null ? cboTipoObraComposta.getSelectedItem().toString() : null);
            if (idObraOriginalSelecionada != -1) ps.setInt(13, idObraOriginalSelecionada); else ps.setNull(13, Types.INTEGER);
            ps.setString(14, cboSituacao.getSelectedItem().toString());
            ps.setString(15, usuarioLogado);
            ps.setInt(16, idObra);
            ps.executeUpdate();

            // Atualiza Tabelas Filhas
            PreparedStatement d1 = conn.prepareStatement("DELETE FROM tblobras_subtitulos WHERE id_obra=?"); d1.setInt(1, idObra); d1.executeUpdate();
            PreparedStatement i1 = conn.prepareStatement("INSERT INTO tblobras_subtitulos (id_obra, subtitulo) VALUES (?,?)");
            // Rows are inserted in table order. With an empty table the batch is empty, so the
            // work is left with no subtitles.
            for(int i=0; i<modelSubtitulos.getRowCount(); i++){ i1.setInt(1, idObra); i1.setString(2, modelSubtitulos.getValueAt(i, 0).toString()); i1.addBatch(); }
            i1.executeBatch();

            PreparedStatement d2 = conn.prepareStatement("DELETE FROM tblobras_autores WHERE id_obra=?"); d2.setInt(1, idObra); d2.executeUpdate();
            PreparedStatement i2 = conn.prepareStatement("INSERT INTO tblobras_autores (id_obra, id_titular, categoria, porcentagem) VALUES (?,?,?,?)");
            // Only indices 0, 3 and 4 of each holder row are saved. The id is reparsed from its
            // text, and the percentage loses its % sign; for example, 50.0% becomes 50.0.
            for(Object[] row : dadosTempTitulares){ 
                i2.setInt(1, idObra); i2.setInt(2, Integer.parseInt(row[0].toString())); i2.setString(3, row[3].toString()); 
                i2.setDouble(4, Double.parseDouble(row[4].toString().replace("%", ""))); i2.addBatch(); 
            }
            i2.executeBatch();

            PreparedStatement d3 = conn.prepareStatement("DELETE FROM tblobras_ia WHERE id_obra=?"); d3.setInt(1, idObra); d3.executeUpdate();
            PreparedStatement i3 = conn.prepareStatement("INSERT INTO tblobras_ia (id_obra, elemento, ferramenta, prompt) VALUES (?,?,?,?)");
            // Each AI row's three values are bound in order: elemento, ferramenta, prompt.
            for(Object[] row : dadosTempIA){ i3.setInt(1, idObra); i3.setString(2, row[0].toString()); i3.setString(3, row[1].toString()); i3.setString(4, row[2].toString()); i3.addBatch(); }
            i3.executeBatch();

            PreparedStatement d4 = conn.prepareStatement("DELETE FROM tblobras_referenciaautoral WHERE id_obra=?"); d4.setInt(1, idObra); d4.executeUpdate();
            PreparedStatement i4 = conn.prepareStatement("INSERT INTO tblobras_referenciaautoral (id_obra, referencia, tipo) VALUES (?,?,?)");
            for(Object[] row : dadosTempReferencias){ i4.setInt(1, idObra); i4.setString(2, row[0].toString()); i4.setString(3, row[1].toString()); i4.addBatch(); }
            i4.executeBatch();

            // The commit comes before the callback, so the caller refreshes against committed
            // data.
            conn.commit();
            JOptionPane.showMessageDialog(this, "Obra atualizada com sucesso!");
            if (onUpdateCallback != null) onUpdateCallback.run();
            estadoVisualizacao();
            // Reloading after the switch to view mode refreshes the audit fields, including the
            // new update time.
            carregarDadosObra();
        } catch (Exception e) {
            try { conn.rollback(); } catch (Exception ex) {}
            JOptionPane.showMessageDialog(this, "Erro ao salvar: " + e.getMessage());
        } finally {
            try { if (conn != null) conn.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Opens a new search frame whose callback receives a row as {id, code, title}. The id sets the
     * sentinel field, and the label repeats the code - title format used on load.
     */
    private void abrirBuscaObraComposta() {
        ObraMusicalBuscaObraComposta busca = new ObraMusicalBuscaObraComposta(dados -> {
            idObraOriginalSelecionada = Integer.parseInt(dados[0].toString());
            txtObraOriginal.setText(dados[1].toString() + " - " + dados[2].toString());
        });
        getDesktopPane().add(busca);
        busca.setVisible(true);
        centralizarJanela(busca);
    }

    /**
     * View mode: only Editar is active and all editable fields are locked.
     */
    private void estadoVisualizacao() {
        btnEditar.setEnabled(true); btnSalvar.setEnabled(false); btnCancelar.setEnabled(false);
        habilitarCampos(false);
    }

    /**
     * Edit mode: Editar is disabled while Salvar and Cancelar are enabled, and focus goes to the
     * title.
     */
    private void estadoEdicao() {
        btnEditar.setEnabled(false); btnSalvar.setEnabled(true); btnCancelar.setEnabled(true);
        habilitarCampos(true);
        txtTitulo.requestFocus();
    }

    /**
     * Text fields use setEditable, so their text stays selectable when locked, while combos,
     * radios and buttons use setEnabled. The code, original-work and audit fields are not touched
     * here and stay read-only. The composition type and search button follow hab only when Obra
     * Composta is Sim.
     */
    private void habilitarCampos(boolean hab) {
        txtTitulo.setEditable(hab); txtCodEcad.setEditable(hab); txtIswc.setEditable(hab); txtRespCadastro.setEditable(hab); txtDataCriacao.setEditable(hab);
        cboSituacao.setEnabled(hab); cboGenero.setEnabled(hab); cboTipoObra.setEnabled(hab); cboUsoIA.setEnabled(hab);
        rdoNacionalSim.setEnabled(hab); rdoNacionalNao.setEnabled(hab); rdoInstrumentalSim.setEnabled(hab); rdoInstrumentalNao.setEnabled(hab);
        cboObraComposta.setEnabled(hab); btnTitulares.setEnabled(hab); btnIA.setEnabled(hab); btnReferenciaAutoral.setEnabled(hab);
        boolean comp = hab && "Sim".equals(cboObraComposta.getSelectedItem()); cboTipoObraComposta.setEnabled(comp); btnBuscaObra.setEnabled(comp);
        btnAddSub.setEnabled(hab); btnRemSub.setEnabled(hab); txtSubtituloInput.setEditable(hab);
    }

    // --- UI UTILS ---
    private JTextField criarFieldAudit(){ JTextField f = new JTextField(); f.setEditable(false); f.setBackground(new Color(245,245,245)); return f; }
    private JTextField criarTextFieldLeitura(){ JTextField f = new JTextField(); f.setEditable(false); f.setBackground(new Color(240,240,240)); return f; }
    private JLabel criarLabelAzul(String t){ JLabel l = new JLabel(t); l.setForeground(AZUL_LABEL); return l; }
    private JPanel criarPainelBordaAzul(String t){ JPanel p = new JPanel(); p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); return p; }
    private JButton criarBotaoToolbar(String caminho, String tip) { JButton b = new JButton(getIcone16(caminho)); b.setToolTipText(tip); return b; }
    /**
     * Loads a classpath resource and scales it to 16x16. Any failure, including a missing
     * resource, returns null, and the component is then shown without an icon.
     */
    private ImageIcon getIcone16(String caminho) { try { java.net.URL url = getClass().getResource(caminho); return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch(Exception e) { return null; } }
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch(Exception e) {} }
    /**
     * Centers f within this frame's desktop, so this frame must already be on one. For example, a
     * 1000x700 desktop and a 400x300 child give (300, 200).
     */
    private void centralizarJanela(JInternalFrame f) { Dimension d = getDesktopPane().getSize(); f.setLocation((d.width-f.getWidth())/2, (d.height-f.getHeight())/2); }

    /**
     * Upper-cases inserted and replacing text before it reaches the document. This covers typing,
     * paste and setText, so text loaded from the database is upper-cased too and saved that way; a
     * null string changes nothing.
     */
    private static class UppercaseDocumentFilter extends DocumentFilter {
        @Override public void insertString(FilterBypass fb, int off, String str, AttributeSet at) throws BadLocationException {
            if (str != null) fb.insertString(off, str.toUpperCase(), at);
        }
        @Override public void replace(FilterBypass fb, int off, int len, String str, AttributeSet at) throws BadLocationException {
            if (str != null) fb.replace(off, len, str.toUpperCase(), at);
        }
    }
}
