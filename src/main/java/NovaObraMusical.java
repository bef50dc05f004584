/*
 * Shows a Swing internal-frame form for registering one musical work and saves it to a MySQL
 * database. Database settings are fetched once over HTTP as a properties file, and the password is
 * AES-decrypted before each connection is opened. After the components are built, laid out and
 * wired, three background workers fill the Situação, Gênero and Tipo Composição combos from lookup
 * tables. Holders, AI data and authorial references are kept in lists shared with child windows.
 * Saving copies the form values on the UI thread, then inserts the work row and its child rows in
 * a background worker inside one transaction.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;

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
 * Each instance keeps its own properties cache, so every open form fetches the configuration at
 * most once after a successful load.
 */
public class NovaObraMusical extends JInternalFrame {

    // --- CONFIGURAÇÕES E CORES ---
    private static final String URL_PARAMETROS = "http://aplicacao.exemplo.example/sigmus/includes/parametros.php";
    /**
     * decrypt uses the bytes of this string as the AES key, so their length must be 16, 24 or 32;
     * otherwise decrypt's catch returns the stored password unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE"; 
    
    private final Color AZUL_LABEL = new Color(0, 0, 128); 
    /**
     * Filled lazily by carregarConfig and set only after a load succeeds, so a failed fetch leaves
     * it null and the next call tries again.
     */
    private Properties cachedProps = null;

    // --- DADOS DA SESSÃO ---
    private String usuarioLogado; 
    private boolean isInserindo = true;

    // --- COMPONENTES VISUAIS ---
    private JButton btnNovo, btnSalvar, btnCancelar, btnFechar;

    // Cabeçalho
    private JTextField txtCodigo, txtTitulo;
    private JComboBox<String> cboSituacao; 

    // Lado Esquerdo
    private JTextField txtCodEcad, txtIswc, txtRespCadastro;
    
    private JRadioButton rdoNacionalSim, rdoNacionalNao;
    private JRadioButton rdoInstrumentalSim, rdoInstrumentalNao;
    private JFormattedTextField txtDataCriacao;

    // Lado Direito
    private JComboBox<String> cboObraComposta;
    private JComboBox<String> cboTipoObraComposta; // Alimentado pelo BD
    private JTextField txtObraOriginal;
    /**
     * -1 means no original work is linked, and acaoSalvar then writes NULL to id_obra_original.
     * The search callback sets it, and choosing "Não" in Obra Composta resets it.
     */
    private int idObraOriginalSelecionada = -1;    // Guarda o ID da busca
    private JButton btnBuscaObra;                  // Botão para abrir a janela de busca
    
    private JComboBox<String> cboGenero;
    private JComboBox<String> cboTipoObra;
    private JComboBox<String> cboUsoIA;

    private JButton btnTitulares;
    private JButton btnIA;
    private JButton btnReferenciaAutoral;

    // Subtítulos
    private JTextField txtSubtituloInput;
    private JButton btnAddSub; 
    private JButton btnRemSub; 
    private JTable tblSubtitulos;
    private DefaultTableModel modelSubtitulos;

    // Dados Temporários
    private List<Object[]> dadosTempTitulares = new ArrayList<>();
    /**
     * Rows of elemento, ferramenta and prompt. The IA window's callback can replace this reference
     * with the window's own list.
     */
    private List<Object[]> dadosTempIA = new ArrayList<>();
    /**
     * Rows of referencia and tipo, shared by reference with the authorial-reference window.
     */
    private List<Object[]> dadosTempReferencias = new ArrayList<>();

    // Janelas
    private ObraMusicalIA frameIA;             
    private ObraMusicalTitulares frameTitulares; 
    private ObraMusicalReferenciaAutoral frameReferencias;   

    /**
     * Records "SISTEMA" as usuario_cadastro when no logged-in user is given.
     */
    public NovaObraMusical() {
        this("SISTEMA");
    }

    /**
     * The super arguments make the frame non-resizable, closable, non-maximizable and iconifiable.
     */
    public NovaObraMusical(String usuarioLogado) {
        super("Cadastro de Obra Musical", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        
        // This changes the look and feel for the whole application, and it runs before any
        // component is created so this form's components use it.
        aplicarTemaWindows();
        setSize(870, 420);
        setFrameIcon(getIcone16("/icones/obramusical/Cadastrar.png"));

        // Components must exist before construirLayout places them and configurarEventos attaches
        // listeners to them.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // The loaders return at once and fill their combos later, so acaoNovo runs while the
        // combos still hold their initial items.
        carregarGeneros();
        carregarTiposObraComposta();
        carregarSituacoes(); 
        
        acaoNovo();
        
        // The desktop pane is still null inside the constructor. The check is deferred to a later
        // event, and by then the caller may have added the frame. If not, the frame keeps its
        // default location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    /**
     * Synchronized because the three combo loaders and the save worker can call getConexao at the
     * same moment from different worker threads. Network and parse errors propagate to the caller
     * without touching the cache.
     */
    private synchronized Properties carregarConfig() throws Exception {
        if (cachedProps == null) {
            Properties props = new Properties();
            URL url = new URL(URL_PARAMETROS);
            try (InputStream in = url.openStream()) { props.load(in); }
            cachedProps = props;
        }
        return cachedProps;
    }

    private Connection getConexao() throws Exception {
        Properties props = carregarConfig();
        String pass = decrypt(props.getProperty("db.pass", ""));
        String url = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        return DriverManager.getConnection(url, props.getProperty("db.user"), pass);
    }

    /**
     * Base64-decodes the text and decrypts it with AES/ECB/PKCS5Padding. Null or empty input is
     * returned as is, and any failure (bad Base64, wrong key, bad padding) returns the input
     * unchanged.
     */
    private String decrypt(String texto) {
        if (texto == null || texto.isEmpty()) return texto;
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(texto)));
        } catch (Exception e) { return texto; }
    }

    private void inicializarComponentes() {
        // One filter instance is shared by the title, Resp. Cadastro and subtitle fields. It keeps
        // no state, so sharing it has no side effects.
        DocumentFilter UPPERCASE_FILTER = new UppercaseDocumentFilter();

        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Nova Obra");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar"); 
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        // Cabeçalho
        txtCodigo = new JTextField(); txtCodigo.setEditable(false); txtCodigo.setBackground(new Color(240,240,240));
        txtTitulo = new JTextField(); ((AbstractDocument) txtTitulo.getDocument()).setDocumentFilter(UPPERCASE_FILTER);
        
        // This single item gives the combo a selection until carregarSituacoes replaces the list
        // with the database values.
        cboSituacao = new JComboBox<>(new String[]{"Liberada"}); 

        // Lado Esquerdo
        txtCodEcad = new JTextField();
        txtIswc = new JTextField();
        txtRespCadastro = new JTextField(); ((AbstractDocument) txtRespCadastro.getDocument()).setDocumentFilter(UPPERCASE_FILTER); 

        rdoNacionalSim = new JRadioButton("Nacional", true);
        rdoNacionalNao = new JRadioButton("Estrangeira");
        ButtonGroup bgOrigem = new ButtonGroup(); bgOrigem.add(rdoNacionalSim); bgOrigem.add(rdoNacionalNao);

        rdoInstrumentalSim = new JRadioButton("Sim");
        rdoInstrumentalNao = new JRadioButton("Não", true);
        ButtonGroup bgInstrum = new ButtonGroup(); bgInstrum.add(rdoInstrumentalSim); bgInstrum.add(rdoInstrumentalNao);

        txtDataCriacao = new JFormattedTextField();
        // The mask accepts digits only and shows '_' for empty positions, so an untouched field
        // reads "__/__/____". If the formatter cannot be built, the field stays a plain text
        // field.
        try { MaskFormatter mf = new MaskFormatter("##/##/####"); mf.setPlaceholderCharacter('_'); txtDataCriacao.setFormatterFactory(new DefaultFormatterFactory(mf)); } catch (Exception e) {}

        // Lado Direito
        cboGenero = new JComboBox<>();
        cboTipoObra = new JComboBox<>(new String[]{"Original", "Derivada"});
        cboUsoIA = new JComboBox<>(new String[]{"Não", "Parcial", "Total"}); 

        // Componentes de obra composta
        cboObraComposta = new JComboBox<>(new String[]{"Não", "Sim"});
        // Loaded with no default, so after loading, the model's first added item is the one
        // selected.
        cboTipoObraComposta = new JComboBox<>(); // Preenchido pelo BD
        
        txtObraOriginal = new JTextField(); 
        txtObraOriginal.setEditable(false); 
        txtObraOriginal.setBackground(new Color(240, 240, 240));
        
        btnBuscaObra = new JButton("...");
        btnBuscaObra.setPreferredSize(new Dimension(30, 22));

        // Botões modais e outros
        btnTitulares = new JButton("Titulares da Obra");
        btnIA = new JButton("Dados I.A."); 
        btnReferenciaAutoral = new JButton("Referência Autoral");

        txtSubtituloInput = new JTextField(); 
        ((AbstractDocument) txtSubtituloInput.getDocument()).setDocumentFilter(UPPERCASE_FILTER);
        
        btnAddSub = new JButton("Add");
        btnRemSub = new JButton("Remover"); 
        
        // Single column, no initial rows. The Add and Remover buttons edit it, and acaoSalvar
        // reads every row.
        modelSubtitulos = new DefaultTableModel(new Object[]{"Subtítulo"}, 0);
        tblSubtitulos = new JTable(modelSubtitulos);
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());
        
        // 1. TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnNovo); toolBar.addSeparator(); toolBar.add(btnSalvar); toolBar.add(btnCancelar);
        toolBar.addSeparator(); toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // 2. PAINEL PRINCIPAL
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[top]"));

        // ===================== COLUNA ESQUERDA =====================
        JPanel pnlEsq = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]5[]5[]5[]"));

        // Bloco 1: Identificação
        JPanel pnlB1 = new JPanel(new MigLayout("fillx, insets 0", "[100!][grow]", "[]2[]")); 
        // The first column is fixed at 100 pixels, so Código stays narrow and Situação takes the
        // rest of the width.
        pnlB1.add(criarLabelAzul("Código")); pnlB1.add(criarLabelAzul("Situação"), "wrap");
        pnlB1.add(txtCodigo, "growx"); pnlB1.add(cboSituacao, "growx, wrap");
        pnlB1.add(criarLabelAzul("Título Principal *"), "span 2, gaptop 5, wrap");
        pnlB1.add(txtTitulo, "span 2, growx");
        pnlEsq.add(pnlB1, "growx, wrap");
        
        // Bloco 2: Origem / Instrumental
        JPanel pnlB2 = new JPanel(new MigLayout("fillx, insets 0", "[50%][50%]", "[]"));
        JPanel pnlOrigem = criarPainelBordaAzul("Origem");
        pnlOrigem.add(rdoNacionalSim); pnlOrigem.add(rdoNacionalNao);
        JPanel pnlInstru = criarPainelBordaAzul("Instrumental");
        pnlInstru.add(rdoInstrumentalSim); pnlInstru.add(rdoInstrumentalNao);
        pnlB2.add(pnlOrigem, "growx"); pnlB2.add(pnlInstru, "growx");
        pnlEsq.add(pnlB2, "growx, wrap");

        // Bloco 3: Subtítulos
        JPanel pnlSub = criarPainelBordaAzul("Subtítulos");
        pnlSub.setLayout(new MigLayout("fillx, insets 3", "[grow][][]", "[]2[]")); 
        pnlSub.add(txtSubtituloInput, "growx");
        pnlSub.add(btnAddSub);
        pnlSub.add(btnRemSub, "wrap");
        
        // The fixed 115-pixel height keeps the subtitle list from stretching the left column as
        // rows are added.
        pnlSub.add(new JScrollPane(tblSubtitulos), "span 3, growx, h 115!"); 
        pnlEsq.add(pnlSub, "growx, wrap");

        pnlMain.add(pnlEsq, "growx, growy");

        // ===================== COLUNA DIREITA =====================
        JPanel pnlDir = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]7[]")); 
        
        // Bloco: Composição da Obra
        JPanel pnlComp = criarPainelBordaAzul("Composição da Obra");
        pnlComp.setLayout(new MigLayout("fillx, insets 5", "[grow][grow]", "[]2[]"));
        
        pnlComp.add(criarLabelAzul("Obra Composta?"));
        pnlComp.add(criarLabelAzul("Tipo Composição"), "wrap");
        pnlComp.add(cboObraComposta, "growx");
        pnlComp.add(cboTipoObraComposta, "growx, wrap");
        
        pnlComp.add(criarLabelAzul("Obra Original Relacionada"), "span 2, wrap");
        
        JPanel pnlBObra = new JPanel(new BorderLayout());
        pnlBObra.add(txtObraOriginal, BorderLayout.CENTER);
        pnlBObra.add(btnBuscaObra, BorderLayout.EAST);
        pnlComp.add(pnlBObra, "span 2, growx");

        pnlDir.add(pnlComp, "growx, wrap");

        // Bloco: Classificação
        JPanel pnlDetalhes = criarPainelBordaAzul("Classificação e Identificadores");
        pnlDetalhes.setLayout(new MigLayout("fillx, insets 5", "[grow][grow][grow]", "[]2[]5[]2[]5[]2[]"));
        pnlDetalhes.add(criarLabelAzul("Cód. ECAD")); pnlDetalhes.add(criarLabelAzul("ISWC")); pnlDetalhes.add(criarLabelAzul("Resp. Cadastro"), "wrap");
        pnlDetalhes.add(txtCodEcad, "growx"); pnlDetalhes.add(txtIswc, "growx"); pnlDetalhes.add(txtRespCadastro, "growx, wrap");
        pnlDetalhes.add(criarLabelAzul("Gênero Musical"), "span 3, wrap");
        pnlDetalhes.add(cboGenero, "span 3, growx, wrap");
        pnlDetalhes.add(criarLabelAzul("Tipo Obra")); pnlDetalhes.add(criarLabelAzul("Criação")); pnlDetalhes.add(criarLabelAzul("Uso I.A."), "wrap");
        pnlDetalhes.add(cboTipoObra, "growx"); pnlDetalhes.add(txtDataCriacao, "growx"); pnlDetalhes.add(cboUsoIA, "growx");
        pnlDir.add(pnlDetalhes, "growx, wrap");

        // Botões Secundários (Modais)
        JPanel pnlBotoesMod = new JPanel(new GridLayout(1, 3, 5, 0)); 
        pnlBotoesMod.add(btnTitulares); 
        pnlBotoesMod.add(btnIA);
        pnlBotoesMod.add(btnReferenciaAutoral);
        pnlDir.add(pnlBotoesMod, "growx, gaptop 5, wrap");

        pnlMain.add(pnlDir, "growx, growy");
        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        // Cancelar clears the form and switches to view mode, where Salvar is disabled. Only Novo
        // brings back edit mode, and it generates a new code.
        btnCancelar.addActionListener(e -> { limpaCampos(); estadoVisualizacao(); });
        btnSalvar.addActionListener(e -> acaoSalvar());
        btnFechar.addActionListener(e -> dispose());

        // Dados I.A. is enabled only for "Parcial" or "Total". habilitarCampos applies the same
        // test so that view mode can still disable it.
        cboUsoIA.addActionListener(e -> btnIA.setEnabled(!"Não".equals(cboUsoIA.getSelectedItem())));
        
        // Evento para controlar habilitação do combo e botão de busca
        cboObraComposta.addActionListener(e -> {
            // The type combo and the search button are usable only when the work is composite.
            // Switching back to "Não" drops the linked original, so acaoSalvar writes NULL for it.
            boolean isComposta = "Sim".equals(cboObraComposta.getSelectedItem());
            cboTipoObraComposta.setEnabled(isComposta);
            btnBuscaObra.setEnabled(isComposta);
            if (!isComposta) {
                txtObraOriginal.setText("");
                idObraOriginalSelecionada = -1;
            }
        });

        // Reuses a window that is still visible. Otherwise a new one is created on the same
        // dadosTempTitulares list, so rows from earlier openings are still there. The callback
        // does nothing, so holder rows reach acaoSalvar only through that list.
        btnTitulares.addActionListener(e -> {
            if (frameTitulares == null || !frameTitulares.isVisible()) {
                frameTitulares = new ObraMusicalTitulares(dadosTempTitulares, () -> {});
                getDesktopPane().add(frameTitulares); centralizarJanela(frameTitulares);
            }
            frameTitulares.setVisible(true); frameTitulares.toFront();
        });

        btnIA.addActionListener(e -> {
            if (frameIA == null || !frameIA.isVisible()) {
                // When the IA window calls back, dadosTempIA is replaced with the list that window
                // returns. From then on, limpaCampos and acaoSalvar work on that list.
                frameIA = new ObraMusicalIA(dadosTempIA, () -> dadosTempIA = frameIA.getDadosIA());
                getDesktopPane().add(frameIA); centralizarJanela(frameIA);
            }
            frameIA.setVisible(true); frameIA.toFront();
        });
        
        // Referência Autoral
        btnReferenciaAutoral.addActionListener(e -> {
            if (frameReferencias == null || !frameReferencias.isVisible()) {
                // Like the holders window, this gets a no-op callback, so references reach
                // acaoSalvar only through dadosTempReferencias.
                frameReferencias = new ObraMusicalReferenciaAutoral(dadosTempReferencias, () -> {});
                getDesktopPane().add(frameReferencias); centralizarJanela(frameReferencias);
            }
            frameReferencias.setVisible(true); frameReferencias.toFront();
        });

        // Blank or whitespace-only input is ignored. Duplicate subtitles are accepted, and the
        // text is trimmed before it is stored.
        btnAddSub.addActionListener(e -> { if (!txtSubtituloInput.getText().trim().isEmpty()) { modelSubtitulos.addRow(new Object[]{ txtSubtituloInput.getText().trim() }); txtSubtituloInput.setText(""); } });
        // getSelectedRow returns the lowest selected index, so only one row is removed per click.
        // -1 means nothing is selected.
        btnRemSub.addActionListener(e -> { if (tblSubtitulos.getSelectedRow() != -1) modelSubtitulos.removeRow(tblSubtitulos.getSelectedRow()); });
        
        // Evento de Busca
        btnBuscaObra.addActionListener(e -> abrirBuscaObraComposta());
    }

    /**
     * Validation and every read of a Swing component happen here on the event thread. The
     * background worker uses only the captured locals, the copied lists and two fields.
     */
    private void acaoSalvar() {
        if (txtTitulo.getText().trim().isEmpty()) { JOptionPane.showMessageDialog(this, "Título é obrigatório."); return; }
        if (dadosTempTitulares.isEmpty()) { JOptionPane.showMessageDialog(this, "Adicione ao menos um Titular."); return; }

        String codigo = txtCodigo.getText();
        String titulo = txtTitulo.getText();
        String codEcad = txtCodEcad.getText();
        String iswc = txtIswc.getText();
        String respCadastro = txtRespCadastro.getText();
        boolean isNacional = rdoNacionalSim.isSelected();
        boolean isInstrumental = rdoInstrumentalSim.isSelected();

        // Strips placeholders and slashes to count the digits typed. "25/12/2020" becomes
        // "25122020" (8 digits) and is parsed; "25/12/____" becomes "2512" and is saved as NULL.
        String dataCriacaoStr = txtDataCriacao.getText().replace("_", "").replace("/", "").trim();
        String dataCriacaoCompleta = txtDataCriacao.getText(); 
        
        String genero = cboGenero.getSelectedItem() != null ? cboGenero.getSelectedItem().toString() : "";
        String tipoObra = cboTipoObra.getSelectedItem() != null ? cboTipoObra.getSelectedItem().toString() : "";
        String usoIA = cboUsoIA.getSelectedItem() != null ? cboUsoIA.getSelectedItem().toString() : "Não";
        
        // Campos de composição para o Banco
        boolean isComposta = "Sim".equals(cboObraComposta.getSelectedItem());
        // Null when the combo is disabled, which happens when Obra Composta is "Não", or when
        // nothing is selected. The null is passed to the type column as is.
        String tipoComposta = (cboTipoObraComposta.isEnabled() && cboTipoObraComposta.getSelectedItem() != null) 
                            ? cboTipoObraComposta.getSelectedItem().toString() : null;
        
        // Falls back to "Liberada" if the combo has no selection.
        String situacao = cboSituacao.getSelectedItem() != null ? cboSituacao.getSelectedItem().toString() : "Liberada";

        List<String> subtitulos = new ArrayList<>();
        for(int i=0; i<modelSubtitulos.getRowCount(); i++) subtitulos.add(modelSubtitulos.getValueAt(i, 0).toString());

        // Shallow copies: adding or removing rows in the child windows during the save does not
        // change which rows are inserted, but the row arrays themselves are still shared.
        final List<Object[]> iaCopy = new ArrayList<>(dadosTempIA);
        final List<Object[]> titCopy = new ArrayList<>(dadosTempTitulares);
        final List<Object[]> refCopy = new ArrayList<>(dadosTempReferencias);

        // Blocks a second click while the worker runs. done() restores the button and the cursor
        // whether the save succeeds or fails.
        btnSalvar.setEnabled(false); 
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                try (Connection conn = getConexao()) {
                    // With auto-commit off, the work row and all its child rows are committed
                    // together or rolled back together.
                    conn.setAutoCommit(false);

                    String sql = "INSERT INTO tblobras (codigo_obra, titulo, cod_ecad, iswc, responsavel_cadastro, " +
                                 "nacional, instrumental, data_criacao, genero, tipo_obra, uso_ia, usuario_cadastro, " +
                                 "eh_obra_composta, tipo_obra_composta, id_obra_original, situacao) " +
                                 "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                    // The generated key returned by this insert becomes id_obra in all four child
                    // tables.
                    try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, codigo);
                        ps.setString(2, titulo);
                        ps.setString(3, codEcad);
                        ps.setString(4, iswc);
                        ps.setString(5, respCadastro);
                        ps.setBoolean(6, isNacional);
                        ps.setBoolean(7, isInstrumental);
                        
                        // An 8-digit date that is not a valid day, such as 32/13/2020, makes
                        // LocalDate.parse throw. The catch below then rolls back and the save
                        // reports an error.
                        if (dataCriacaoStr.length() == 8) {
                            LocalDate ld = LocalDate.parse(dataCriacaoCompleta, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                            ps.setDate(8, Date.valueOf(ld));
                        } else {
                            ps.setNull(8, Types.DATE);
                        }

                        ps.setString(9, genero);
                        ps.setString(10, tipoObra);
                        ps.setString(11, usoIA);
                        ps.setString(12, usuarioLogado);
                        
                        ps.setBoolean(13, isComposta);
                        ps.setString(14, tipoComposta); // Pode ser null
                        
                        // The -1 sentinel becomes a NULL id_obra_original.
                        if (idObraOriginalSelecionada != -1) {
                            ps.setInt(15, idObraOriginalSelecionada);
                        } else {
                            ps.setNull(15, Types.INTEGER);
                        }
                        
                        ps.setString(16, situacao);
                        
                        ps.executeUpdate();

                        // If no key comes back, the SQLException thrown below reaches the rollback
                        // like any other failure.
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            if (rs.next()) {
                                int idObra = rs.getInt(1);

                                if (!subtitulos.isEmpty()) {
                                    try (PreparedStatement pSub = conn.prepareStatement("INSERT INTO tblobras_subtitulos (id_obra, subtitulo) VALUES (?,?)")) {
                                        for (String sub : subtitulos) { pSub.setInt(1, idObra); pSub.setString(2, sub); pSub.addBatch(); }
                                        pSub.executeBatch();
                                    }
                                }

                                if (!iaCopy.isEmpty()) {
                                    try (PreparedStatement pIA = conn.prepareStatement("INSERT INTO tblobras_ia (id_obra, elemento, ferramenta, prompt) VALUES (?,?,?,?)")) {
                                        for(Object[] row : iaCopy) {
                                            pIA.setInt(1, idObra); pIA.setString(2, row[0].toString()); 
                                            pIA.setString(3, row[1].toString()); pIA.setString(4, row[2].toString());
                                            pIA.addBatch();
                                        }
                                        pIA.executeBatch();
                                    }
                                }

                                // No emptiness check here, because acaoSalvar refuses to start
                                // without at least one holder. A non-numeric id or percentage
                                // throws NumberFormatException and rolls back the whole work.
                                try (PreparedStatement pAut = conn.prepareStatement("INSERT INTO tblobras_autores (id_obra, id_titular, categoria, porcentagem) VALUES (?,?,?,?)")) {
                                    for(Object[] row : titCopy) {
                                        pAut.setInt(1, idObra);
                                        pAut.setInt(2, Integer.parseInt(row[0].toString()));
                                        pAut.setString(3, row[3].toString());
                                        
                                        // Accepts comma decimals and a percent sign. Example:
                                        // "33,5 %" becomes "33.5" and is stored as 33.5.
                                        String percLimpa = row[4].toString().replace("%", "").replace(",", ".").trim();
                                        pAut.setDouble(4, Double.parseDouble(percLimpa));
                                        
                                        pAut.addBatch();
                                    }
                                    pAut.executeBatch();
                                }

                                // Persistência Referência Autoral
                                if (!refCopy.isEmpty()) {
                                    try (PreparedStatement pRef = conn.prepareStatement("INSERT INTO tblobras_referenciaautoral (id_obra, referencia, tipo) VALUES (?,?,?)")) {
                                        for(Object[] row : refCopy) {
                                            pRef.setInt(1, idObra);
                                            pRef.setString(2, row[0].toString());
                                            pRef.setString(3, row[1].toString());
                                            pRef.addBatch();
                                        }
                                        pRef.executeBatch();
                                    }
                                }
                            } else {
                                throw new SQLException("Falha ao obter ID da obra.");
                            }
                        }
                        conn.commit();
                    } catch (Exception ex) {
                        conn.rollback();
                        throw ex;
                    }
                }
                return null;
            }
            // Runs on the event thread. get() rethrows a worker failure wrapped in
            // ExecutionException, whose message is shown. On success the form closes.
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnSalvar.setEnabled(true);
                try { get(); JOptionPane.showMessageDialog(NovaObraMusical.this, "Obra cadastrada com sucesso!"); dispose(); }
                catch (Exception ex) { JOptionPane.showMessageDialog(NovaObraMusical.this, "Erro ao salvar:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE); }
            }
        }.execute();
    }

    /**
     * nextInt(90000000) returns 0 to 89999999, so the code always has 8 digits, from 10000000 to
     * 99999999. Example: 12345 gives 10012345.
     */
    private void acaoNovo() {
        isInserindo = true;
        limpaCampos();
        Random r = new Random();
        txtCodigo.setText(String.valueOf(10000000 + r.nextInt(90000000)));
        estadoEdicao();
    }

    /**
     * View mode: only Novo is active and the data fields are locked.
     */
    private void estadoVisualizacao() {
        btnNovo.setEnabled(true); btnSalvar.setEnabled(false); btnCancelar.setEnabled(false);
        habilitarCampos(false);
    }

    /**
     * Edit mode: Salvar and Cancelar are active, and focus moves to the title so typing can start
     * right away.
     */
    private void estadoEdicao() {
        btnNovo.setEnabled(false); btnSalvar.setEnabled(true); btnCancelar.setEnabled(true);
        habilitarCampos(true);
        txtTitulo.requestFocus();
    }

    /**
     * txtCodigo is never made editable here. The composition type combo and the search button
     * follow the Obra Composta listener instead of this flag.
     */
    private void habilitarCampos(boolean hab) {
        txtTitulo.setEditable(hab); txtCodEcad.setEditable(hab); txtIswc.setEditable(hab);
        txtRespCadastro.setEditable(hab); txtDataCriacao.setEditable(hab); 
        cboSituacao.setEnabled(hab); cboGenero.setEnabled(hab); cboTipoObra.setEnabled(hab); cboUsoIA.setEnabled(hab);
        
        rdoNacionalSim.setEnabled(hab); rdoNacionalNao.setEnabled(hab);
        rdoInstrumentalSim.setEnabled(hab); rdoInstrumentalNao.setEnabled(hab);
        
        btnTitulares.setEnabled(hab); 
        // Repeats the Uso I.A. rule, so enabling the fields does not enable Dados I.A. while usage
        // is "Não".
        btnIA.setEnabled(hab && !"Não".equals(cboUsoIA.getSelectedItem())); 
        btnReferenciaAutoral.setEnabled(hab);
        
        // Habilita combos de composição
        cboObraComposta.setEnabled(hab);
    }

    /**
     * The three data lists are cleared in place, so any child window holding the same list objects
     * sees them empty. Radio buttons, Tipo Obra, Uso I.A. and the code keep their current values.
     */
    private void limpaCampos() {
        txtTitulo.setText(""); txtCodEcad.setText(""); txtIswc.setText("");
        txtRespCadastro.setText(""); txtDataCriacao.setValue(null); modelSubtitulos.setRowCount(0);
        dadosTempTitulares.clear(); dadosTempIA.clear(); dadosTempReferencias.clear();
        
        // Reset Composição
        cboObraComposta.setSelectedItem("Não");
        
        // On this non-editable combo, setSelectedItem leaves the selection unchanged when "OUTROS"
        // is not in the list.
        if(cboGenero.getItemCount() > 0) cboGenero.setSelectedItem("OUTROS");
        
        // A case-insensitive search, so a database value such as "LIBERADA" is still chosen. Plain
        // setSelectedItem would need an exact match.
        for(int i=0; i<cboSituacao.getItemCount(); i++) {
            if(cboSituacao.getItemAt(i).equalsIgnoreCase("Liberada")) {
                cboSituacao.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Precondition: this frame must already be on a desktop pane, because the size of that pane is
     * used to center the given window.
     */
    private void centralizarJanela(JInternalFrame janela) {
        Dimension dimensao = getDesktopPane().getSize();
        janela.setLocation((dimensao.width - janela.getWidth()) / 2, (dimensao.height - janela.getHeight()) / 2);
    }

    private JLabel criarLabelAzul(String texto) { JLabel label = new JLabel(texto); label.setForeground(AZUL_LABEL); return label; }
    private JPanel criarPainelBordaAzul(String titulo) {
        JPanel painel = new JPanel();
        painel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return painel;
    }
    private JButton criarBotaoToolbar(String caminhoIcone, String texto) { JButton botao = new JButton(getIcone16(caminhoIcone)); botao.setToolTipText(texto); botao.setFocusPainted(false); return botao; }
    /**
     * Scales the classpath image to 16x16. A missing resource makes ImageIcon fail, and that is
     * caught, so the method returns null and the button has no icon.
     */
    private ImageIcon getIcone16(String caminho) { try { URL url = getClass().getResource(caminho); return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
    /**
     * If the system look and feel cannot be set, the current one stays in place.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
    /**
     * Uppercases text from both typing and paste or replace before it reaches the document. A null
     * text makes either call do nothing.
     */
    private static class UppercaseDocumentFilter extends DocumentFilter { @Override public void insertString(FilterBypass fb, int offset, String texto, AttributeSet attrs) throws BadLocationException { if (texto != null) fb.insertString(offset, texto.toUpperCase(), attrs); } @Override public void replace(FilterBypass fb, int offset, int length, String texto, AttributeSet attrs) throws BadLocationException { if (texto != null) fb.replace(offset, length, texto.toUpperCase(), attrs); } }

    // =======================================================================================
    // MÉTODOS DE BANCO DE DADOS
    // =======================================================================================
    
    private void carregarSituacoes() { carregarComboGenerico("tblsituacao_obramusical", "situacao_obra", cboSituacao, "Liberada"); }
    /**
     * "OUTROS" is selected after loading, and it is appended if the table does not contain it.
     */
    private void carregarGeneros() { carregarComboGenerico("tblecad_generos", "genero", cboGenero, "OUTROS"); }
    
    /**
     * Passing null skips the append-and-select step, so the model's first item stays selected.
     */
    private void carregarTiposObraComposta() {
        // Usa a mesma lógica dos outros combos, carregando em background
        carregarComboGenerico("tbltipo_obracomposta", "tipo_obra_composta", cboTipoObraComposta, null);
    }

    /**
     * Reads one column, sorted, in a worker thread. On error it shows a dialog and returns an
     * empty list. In done() the items are replaced, the default is added if no case-insensitive
     * match exists, and it is selected. Example: rows ["Liberada","Suspensa"] with default
     * "Liberada" select index 0. A failed load with the same default leaves only "Liberada".
     */
    private void carregarComboGenerico(String tabela, String col, JComboBox<String> combo, String padrao) {
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() {
                List<String> nomes = new ArrayList<>();
                try (Connection conn = getConexao(); Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT " + col + " FROM " + tabela + " ORDER BY " + col)) {
                    while (rs.next()) nomes.add(rs.getString(1));
                } catch (Exception e) {
                    // doInBackground runs off the event thread, so the dialog is queued onto the
                    // event thread.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(NovaObraMusical.this, "Erro ao carregar " + tabela + ":\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE));
                }
                return nomes;
            }
            @Override protected void done() {
                try {
                    // Clearing first removes the initial placeholder item, such as the "Liberada"
                    // set in inicializarComponentes.
                    List<String> valores = get(); combo.removeAllItems();
                    boolean achouPadrao = false;
                    for (String v : valores) { combo.addItem(v); if (padrao != null && v.equalsIgnoreCase(padrao)) achouPadrao = true; }
                    
                    if (padrao != null) {
                        if (!achouPadrao) combo.addItem(padrao);
                        for (int i = 0; i < combo.getItemCount(); i++) { 
                            if (combo.getItemAt(i).equalsIgnoreCase(padrao)) { combo.setSelectedIndex(i); break; } 
                        }
                    }
                } catch (Exception e) {}
            }
        }.execute();
    }

    /**
     * Does nothing when this frame is not on a desktop pane. When the search window reports a
     * selection, element 0 (parsed as int) becomes the linked id and elements 1 and 2 make up the
     * text. Example: {"42","12345678","SAMBA"} gives id 42 and "12345678 - SAMBA".
     */
    private void abrirBuscaObraComposta() {
        if (getDesktopPane() == null) return;

        ObraMusicalBuscaObraComposta busca = new ObraMusicalBuscaObraComposta(dados -> {
            // dados[0] = ID, dados[1] = Cod Obra, dados[2] = Título
            
            idObraOriginalSelecionada = Integer.parseInt(dados[0].toString());
            txtObraOriginal.setText(dados[1].toString() + " - " + dados[2].toString());
        });
        
        getDesktopPane().add(busca);
        busca.setVisible(true);
        // Centered after being added and shown, using the search window's own size.
        centralizarJanela(busca);
    }
}
