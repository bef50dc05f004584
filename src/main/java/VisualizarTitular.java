/*
 * Shows and edits one rights-holder record (titular) in an internal frame with five tabs: the main
 * registration form, three list-and-form tabs for tutors, heirs and legal representatives, and a
 * death record with a PDF certificate. Every database call opens a fresh MySQL connection built
 * from properties fetched over HTTP from URL_CONFIG, with passwords passed through decrypt; the
 * certificate goes to an FTP server through a plain URLConnection. The constructor builds
 * components, lays them out, wires listeners and locks the form, then a background worker loads
 * the society list and, when it finishes, fills every tab. estadoEdicao and estadoVisualizacao
 * switch between editable and read-only. The CRUD tabs share generic load, save, delete and clear
 * helpers driven by a table name, a key column and a per-tab current-ID field.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * Closable and iconifiable but neither resizable nor maximizable; it has to be added to a
 * JDesktopPane for centring, the module buttons and the PDF viewer to work.
 */
public class VisualizarTitular extends JInternalFrame {

    // =================================================================================
    // 1. ATRIBUTOS DE ESTADO E CONSTANTES
    // =================================================================================
    private int idTitular; 
    /**
     * Run after a successful save of the main form so the opener can refresh its own view; null is
     * allowed and simply skipped.
     */
    private Runnable onUpdateCallback; 
    /**
     * Written to the atualizado_por column on every main-form update.
     */
    private String usuarioLogado; // Armazena o nome/usuário logado para auditoria
    /**
     * True while carregarDadosTitular fills the form, so the PF/PJ radio listeners don't reload
     * the situation combo with a default and overwrite the stored value. It starts true so radio
     * events fired before the first load are ignored as well.
     */
    private boolean isLoading = true; 
    
    // Controle de IDs para operações de edição/exclusão nas tabelas
    private String idTutorAtual = "";
    /**
     * Each of these holds the database ID (model column 0) of the row being edited in its tab;
     * empty means the next save inserts a new row and delete does nothing. carregarSelecionado
     * sets them and the limparCampos methods reset them.
     */
    private String idHerdeiroAtual = "";
    private String idRespAtual = "";
    
    // Armazena o arquivo selecionado pelo usuário para upload no FTP
    private File arquivoObitoSelecionado;
    
    // Armazena o caminho atual do PDF no banco
    private String nomeArquivoObitoAtual; 

    /**
     * Fetched again on every getConexao call and every upload; the response must be a
     * java.util.Properties stream with the db.* and ftp.* keys read below.
     */
    private static final String URL_CONFIG = "http://config.example/includes/parametros.php";
    /**
     * Its bytes become the AES key in decrypt, so their count must be 16, 24 or 32 or every
     * decryption returns null.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Shared colour for captions and titled-border text on all tabs.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128); 

    // =================================================================================
    // 2. COMPONENTES DE INTERFACE
    // =================================================================================
    private JTabbedPane tabbedPane;
    
    // --- BARRA DE FERRAMENTAS ---
    private JButton btnEditar, btnSalvar, btnCancelar, btnFechar; 
    
    // --- ABA 1: DADOS CADASTRAIS (Ficha Principal do Titular) ---
    private JTextField txtCodigo, txtNome, txtEmail, txtRg, txtOrgaoEmissor, txtNacionalidade, txtNomeFantasia, txtInscEstadual, txtInscMunicipal;
    /**
     * txtCpfCnpj receives its mask from togglePessoa; txtNascimento gets a two-two-four digit date
     * mask from criarMascara.
     */
    private JFormattedTextField txtCpfCnpj, txtNascimento;
    private JTextField txtEcad, txtCae, txtIpi, txtIpn, txtOmb, txtSpotify, txtYoutube;
    private JTextArea txtObservacao;
    /**
     * cboSituacao and cboSociedade start empty and are filled from the database by background
     * workers.
     */
    private JComboBox<String> cboSituacao, cboEstadoCivil, cboSociedade;
    
    // Auditoria
    private JTextField txtCadastradoEm, txtCadastradoPor, txtAtualizadoEm, txtAtualizadoPor;
    
    // Seleção de Tipo de Pessoa/Origem
    private JRadioButton rdoNacional, rdoEstrangeira, rdoFisica, rdoJuridica;
    
    // Painéis e Componentes Dinâmicos (PF vs PJ)
    private JLabel lblCpfCnpj, lblRg, lblOrgaoEmissor, lblNascimento, lblNacionalidade, lblEstadoCivil, lblNomeFantasia, lblInscEstadual, lblInscMunicipal;
    /**
     * These open separate internal frames and are enabled only in view mode (see habilitarCampos).
     */
    private JButton btnPseudonimo, btnEndereco, btnTelefone, btnContato; 
    
    // --- ABA 2: TUTORES ---
    private JTextField txtNomeTutor;
    private JFormattedTextField txtCpfTutor, txtTelefoneTutor;
    private JComboBox<String> cboParentescoTutor;
    private JButton btnSalvarTutor, btnExcluirTutor, btnLimparTutor;
    /**
     * criarTabela hides column 0 (the database ID), but the value stays in the model for
     * carregarSelecionado.
     */
    private JTable tabelaTutores; 
    
    // --- ABA 3: HERDEIROS ---
    private JTextField txtNomeHerdeiro, txtContatoHerdeiro;
    private JFormattedTextField txtCpfHerdeiro;
    private JComboBox<String> cboParentescoHerdeiro;
    private JButton btnSalvarHerdeiro, btnExcluirHerdeiro, btnLimparHerdeiro;
    private JTable tabelaHerdeiros; 
    
    // --- ABA 4: REPRESENTANTES LEGAIS (PJ) ---
    private JTextField txtNomeResp, txtFuncaoResp;
    private JFormattedTextField txtCpfResp;
    private JButton btnSalvarResp, btnExcluirResp, btnLimparResp;
    private JTable tabelaResp; 
    
    // --- ABA 5: ÓBITO ---
    private JTextField txtAnoObito, txtCaminhoArquivoObito;
    /**
     * btnVisualizarObito is enabled only when a stored certificate file name exists.
     */
    private JButton btnSelecionarObito, btnVisualizarObito, btnSalvarObito;

    // =================================================================================
    // 3. CONSTRUTOR
    // =================================================================================
    
    // O usuário logado é gravado como autor das atualizações
    public VisualizarTitular(int idTitular, String usuarioLogado, Runnable onUpdateCallback) {
        // Flags after the title: not resizable, closable, not maximizable, iconifiable.
        super("Ficha do Titular", false, true, false, true); 
        
        this.idTitular = idTitular;
        this.usuarioLogado = usuarioLogado;
        this.onUpdateCallback = onUpdateCallback;

        // Runs before any component is created because a look-and-feel change only affects
        // components built afterwards; it sets the look and feel for the whole application, not
        // just this frame.
        aplicarTemaWindows();
        setSize(920, 500);
        
        setFrameIcon(getIcone16("/icones/titulares/Visualizar.png"));
        
        // Order matters: the layout places components that must already exist, and the listeners
        // reference both.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        // Installed after creation so that text written by setText during loading is uppercased
        // too; email and the masked formatted fields are left out.
        aplicarMaiusculas(
            txtNome, txtNomeFantasia, txtRg, txtOrgaoEmissor, txtNacionalidade,
            txtInscEstadual, txtInscMunicipal,
            txtEcad, txtCae, txtIpi, txtIpn, txtOmb,
            txtNomeTutor, txtNomeHerdeiro, txtNomeResp, txtFuncaoResp
        );

        // Locks the form before any data arrives, so nothing is editable while the worker loads.
        estadoVisualizacao();
        // Returns at once; the tabs are filled later on the event thread.
        carregarListasAuxiliares(); 
        
        // Deferred because the caller adds the frame to a desktop only after the constructor
        // returns, and getDesktopPane is null before that. Example: a 1200x700 desktop and the
        // 920x500 frame give location (140, 100).
        SwingUtilities.invokeLater(() -> {
            if(getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    // =================================================================================
    // 4. INICIALIZAÇÃO E LAYOUT
    // =================================================================================

    private void inicializarComponentes() {
        // Toolbar
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Habilitar Edição"); 
        
        // Botão Salvar Geral
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações do Titular"); 
        
        // Toolbar buttons carry only an icon; their text is the tooltip.
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar Edição"); 
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar"); 

        // --- DEFINIÇÃO DOS CAMPOS ---
        txtCodigo = new JTextField(); txtCodigo.setEditable(false); txtCodigo.setBackground(new Color(240, 240, 240));
        txtNome = new JTextField(); txtEmail = new JTextField();
        // Filled later by carregarComboGenerico from the PF or PJ situation table, depending on
        // person type.
        cboSituacao = new JComboBox<>(); 
        
        rdoNacional = new JRadioButton("Nacional"); rdoEstrangeira = new JRadioButton("Estrangeira");
        // The groups make each pair mutually exclusive; bgOrigem and bgPessoa stay local because
        // only the radio buttons are read later, while bgSexo is a field so loading can call
        // clearSelection.
        ButtonGroup bgOrigem = new ButtonGroup(); bgOrigem.add(rdoNacional); bgOrigem.add(rdoEstrangeira);

        rdoFisica = new JRadioButton("Física"); rdoJuridica = new JRadioButton("Jurídica");
        ButtonGroup bgPessoa = new ButtonGroup(); bgPessoa.add(rdoFisica); bgPessoa.add(rdoJuridica);

        btnPseudonimo = new JButton("Pseudônimo"); btnEndereco = new JButton("Endereço");
        btnTelefone = new JButton("Telefone"); btnContato = new JButton("Contato");

        // togglePessoa renames lblCpfCnpj and shows or hides the other labels according to person
        // type.
        lblCpfCnpj = criarLabelAzul("CPF"); lblRg = criarLabelAzul("RG"); lblOrgaoEmissor = criarLabelAzul("Órg. Emissor");
        lblNascimento = criarLabelAzul("Nascimento"); lblNacionalidade = criarLabelAzul("Nacionalidade");
        lblEstadoCivil = criarLabelAzul("Estado Civil"); lblNomeFantasia = criarLabelAzul("Nome Fantasia");
        lblInscEstadual = criarLabelAzul("Insc. Estadual"); lblInscMunicipal = criarLabelAzul("Insc. Municipal");

        // No mask yet; togglePessoa installs the CPF or CNPJ formatter.
        txtCpfCnpj = new JFormattedTextField(); 
        txtRg = new JTextField(); txtOrgaoEmissor = new JTextField(); txtNacionalidade = new JTextField();
        // criarMascara returns null for a malformed pattern, which would leave this field without
        // a mask.
        txtNascimento = new JFormattedTextField(criarMascara("##/##/####"));
        // The leading empty entry lets a record with no civil status show blank.
        cboEstadoCivil = new JComboBox<>(new String[]{"", "SOLTEIRO(A)", "CASADO(A)", "DIVORCIADO(A)", "VIÚVO(A)", "OUTRO"});

        // These are instance fields declared further down, next to the layout code.
        rdoMasc = new JRadioButton("Masculino"); rdoFem = new JRadioButton("Feminino");
        bgSexo = new ButtonGroup(); bgSexo.add(rdoMasc); bgSexo.add(rdoFem);
        // The sex buttons sit in one panel so togglePessoa can hide them as a unit for legal
        // entities.
        pnlSexo = criarPainelComBordaAzul("Sexo");
        pnlSexo.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0)); 
        pnlSexo.add(rdoMasc); pnlSexo.add(rdoFem);

        txtNomeFantasia = new JTextField(); txtInscEstadual = new JTextField(); txtInscMunicipal = new JTextField();

        chkInterprete = new JCheckBox("Intérprete"); chkEditora = new JCheckBox("Editora");
        chkAutor = new JCheckBox("Autor"); chkMusico = new JCheckBox("Músico");
        chkProdutor = new JCheckBox("Prod. Fonográfico"); cboSociedade = new JComboBox<>();
        
        txtEcad = new JTextField(); txtCae = new JTextField(); txtIpi = new JTextField();
        txtIpn = new JTextField(); txtOmb = new JTextField(); txtSpotify = new JTextField(); txtYoutube = new JTextField();
        txtObservacao = new JTextArea();

        // Audit fields are read-only and habilitarCampos never unlocks them.
        txtCadastradoEm = criarCampoSistema(); txtCadastradoPor = criarCampoSistema();
        txtAtualizadoEm = criarCampoSistema(); txtAtualizadoPor = criarCampoSistema();

        // Tutores
        txtNomeTutor = new JTextField();
        // MaskFormatter is used directly here, so unfilled positions show its default placeholder
        // instead of the '_' from criarMascara; if a pattern fails, both fields fall back to
        // unmasked.
        try { txtCpfTutor = new JFormattedTextField(new MaskFormatter("###.###.###-##")); txtTelefoneTutor = new JFormattedTextField(new MaskFormatter("(##) #####-####")); } 
        catch (Exception e) { txtCpfTutor = new JFormattedTextField(); txtTelefoneTutor = new JFormattedTextField(); }
        // Editable combo so a relationship missing from the list can be typed; limparForm resets
        // it to the blank first entry.
        cboParentescoTutor = new JComboBox<>(new String[]{"", "Pai", "Mãe", "Avô(ó)", "Tio(a)", "Irmão(ã)", "Tutor Legal", "Curador", "Outros"});
        cboParentescoTutor.setEditable(true);
        btnSalvarTutor = new JButton("Salvar"); btnExcluirTutor = new JButton("Remover"); btnLimparTutor = new JButton("Limpar");
        // Column 0 must be the ID: carregarTabelaGenerica writes the ID there and
        // carregarSelecionado reads it back, mapping the remaining columns to form fields in
        // order.
        modeloTutores = criarModeloTabela("ID", "Nome Completo", "CPF", "Telefone", "Parentesco");
        tabelaTutores = criarTabela(modeloTutores);

        // Herdeiros
        txtNomeHerdeiro = new JTextField();
        try { txtCpfHerdeiro = new JFormattedTextField(new MaskFormatter("###.###.###-##")); } catch (Exception e) { txtCpfHerdeiro = new JFormattedTextField(); }
        txtContatoHerdeiro = new JTextField(); 
        cboParentescoHerdeiro = new JComboBox<>(new String[]{"", "Filho(a)", "Cônjuge", "Pai/Mãe", "Irmão(ã)", "Neto(a)", "Outros"});
        cboParentescoHerdeiro.setEditable(true);
        btnSalvarHerdeiro = new JButton("Salvar"); btnExcluirHerdeiro = new JButton("Remover"); btnLimparHerdeiro = new JButton("Limpar");
        modeloHerdeiros = criarModeloTabela("ID", "Nome Completo", "CPF", "Parentesco", "Contato");
        tabelaHerdeiros = criarTabela(modeloHerdeiros);

        // Representantes PJ
        txtNomeResp = new JTextField();
        try { txtCpfResp = new JFormattedTextField(new MaskFormatter("###.###.###-##")); } catch (Exception e) { txtCpfResp = new JFormattedTextField(); }
        txtFuncaoResp = new JTextField();
        btnSalvarResp = new JButton("Salvar"); btnExcluirResp = new JButton("Remover"); btnLimparResp = new JButton("Limpar");
        // One column fewer than the other tabs, matching the three form fields
        // carregarRespSelecionado fills.
        modeloResp = criarModeloTabela("ID", "Nome Completo", "CPF/CNPJ", "Função/Cargo");
        tabelaResp = criarTabela(modeloResp);

        // Aba Óbito
        txtAnoObito = new JTextField(); txtAnoObito.setHorizontalAlignment(JTextField.CENTER);
        // Read-only; its text changes only through file selection or loading the stored name.
        txtCaminhoArquivoObito = new JTextField(); txtCaminhoArquivoObito.setEditable(false); txtCaminhoArquivoObito.setBackground(new Color(245, 245, 245));
        btnSelecionarObito = new JButton("Selecionar..."); 
        btnVisualizarObito = new JButton("Visualizar Certidão"); btnVisualizarObito.setIcon(getIcone16("/icones/arquivos/Generico.png"));
        btnSalvarObito = new JButton("Salvar Registro"); btnSalvarObito.setIcon(getIcone16("/icones/interface/Salvar.png"));
    }

    // --- VARIÁVEIS DE ESTADO PARA CAMPOS INTERNOS ---
    private JRadioButton rdoMasc, rdoFem; private ButtonGroup bgSexo; private JPanel pnlSexo; 
    private JCheckBox chkInterprete, chkEditora, chkAutor, chkMusico, chkProdutor;
    /**
     * togglePessoa retitles bordaDinamica and switches which components of pnlDinamico are
     * visible.
     */
    private TitledBorder bordaDinamica; private JPanel pnlDinamico;

    /**
     * Built by criarModeloTabela with read-only cells; each reload empties and refills them.
     */
    private DefaultTableModel modeloTutores, modeloHerdeiros, modeloResp;

    /**
     * Must run after inicializarComponentes, since it only places components that already exist.
     */
    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar(); toolBar.setFloatable(false);
        toolBar.add(btnEditar); 
        toolBar.addSeparator();
        
        // O botão salvar da toolbar salva apenas a aba Cadastro; o óbito tem botão próprio na sua aba
        toolBar.add(btnSalvar); 
        // Replaces the tooltip set when the button was created.
        btnSalvar.setToolTipText("Salva alterações da aba Cadastro");
        
        toolBar.add(btnCancelar); toolBar.addSeparator(); toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane(); 
        tabbedPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        // Abas
        tabbedPane.addTab("Dados Cadastrais", new ImageIcon(getIcone16("/icones/interface/Editar.png").getImage()), construirPainelCadastro());
        // getIcone16 always returns an icon, so getImage always has an image to wrap.
        tabbedPane.addTab("Tutores", new ImageIcon(getIcone16("/icones/titulares/Tutores.png").getImage()), construirPainelTutores());
        tabbedPane.addTab("Herdeiros", new ImageIcon(getIcone16("/icones/titulares/Herdeiros.png").getImage()), construirPainelHerdeiros());
        tabbedPane.addTab("Responsáveis (PJ)", new ImageIcon(getIcone16("/icones/titulares/ResponsavelPJ.png").getImage()), construirPainelRespPJ());
        tabbedPane.addTab("Óbito", new ImageIcon(getIcone16("/icones/titulares/Obituario.png").getImage()), construirPainelObito());

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Two equal columns: identity, type choices and the PF/PJ block on the left; classification,
     * artistic codes, notes and audit on the right.
     */
    private JPanel construirPainelCadastro() {
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[top]"));
        JPanel pnlEsq = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]5[]5[]5[]"));
        
        // Fixed 80px column for the code, the rest for the situation combo.
        JPanel pnlB1 = new JPanel(new MigLayout("fillx, insets 0", "[80!][grow]", "[]2[]"));
        pnlB1.add(criarLabelAzul("Código")); pnlB1.add(criarLabelAzul("Situação"), "wrap");
        pnlB1.add(txtCodigo, "growx"); pnlB1.add(cboSituacao, "growx, wrap");
        pnlB1.add(criarLabelAzul("Nome Completo *"), "span 2, gaptop 5, wrap"); pnlB1.add(txtNome, "span 2, growx, wrap");
        pnlB1.add(criarLabelAzul("Email Principal"), "span 2, gaptop 5, wrap"); pnlB1.add(txtEmail, "span 2, growx");
        pnlEsq.add(pnlB1, "growx, wrap");

        JPanel pnlB2 = new JPanel(new MigLayout("fillx, insets 0", "[50%][50%]", "[]"));
        JPanel pnlOrigem = criarPainelComBordaAzul("Origem do Titular"); pnlOrigem.add(rdoNacional); pnlOrigem.add(rdoEstrangeira);
        JPanel pnlTipo = criarPainelComBordaAzul("Tipo de Pessoa"); pnlTipo.add(rdoFisica); pnlTipo.add(rdoJuridica);
        pnlB2.add(pnlOrigem, "growx"); pnlB2.add(pnlTipo, "growx");
        pnlEsq.add(pnlB2, "growx, wrap");

        // GridLayout gives the four module buttons equal widths.
        JPanel pnlBotoesMod = new JPanel(new GridLayout(1, 4, 2, 2));
        pnlBotoesMod.add(btnPseudonimo); pnlBotoesMod.add(btnEndereco); pnlBotoesMod.add(btnTelefone); pnlBotoesMod.add(btnContato);
        pnlEsq.add(pnlBotoesMod, "growx, gaptop 5, wrap");

        // Grade de três colunas flexíveis; campos de PF e PJ dividem as mesmas células e os ocultos não ocupam espaço (hidemode 3)
        pnlDinamico = new JPanel(new MigLayout("fillx, insets 5, hidemode 3", "[grow][grow][grow]", "[]2[]5[]2[]")); 
        // Kept in a field so togglePessoa can change its title; the panel's repaint makes the new
        // title visible.
        bordaDinamica = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pessoa Física", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL);
        pnlDinamico.setBorder(bordaDinamica);

        pnlDinamico.add(lblCpfCnpj, "cell 0 0"); pnlDinamico.add(lblRg, "cell 1 0"); pnlDinamico.add(lblOrgaoEmissor, "cell 2 0");
        pnlDinamico.add(txtCpfCnpj, "cell 0 1, growx"); pnlDinamico.add(txtRg, "cell 1 1, growx"); pnlDinamico.add(txtOrgaoEmissor, "cell 2 1, growx");
        pnlDinamico.add(lblNascimento, "cell 0 2"); pnlDinamico.add(lblNacionalidade, "cell 1 2"); pnlDinamico.add(lblEstadoCivil, "cell 2 2");
        pnlDinamico.add(txtNascimento, "cell 0 3, growx"); pnlDinamico.add(txtNacionalidade, "cell 1 3, growx"); pnlDinamico.add(cboEstadoCivil, "cell 2 3, growx");
        // Spans all three columns at a fixed 40px height.
        pnlDinamico.add(pnlSexo, "cell 0 4 3 1, growx, h 40!"); 
        
        // PJ components reuse cells 0 2 to 0 4 that the PF fields occupy; togglePessoa hides one
        // set every time, so with hidemode 3 only the visible set takes space. Row 5 holds PJ
        // fields only.
        pnlDinamico.add(lblNomeFantasia, "cell 0 2, span 3"); pnlDinamico.add(txtNomeFantasia, "cell 0 3, span 3, growx");
        pnlDinamico.add(lblInscEstadual, "cell 0 4, span 2"); pnlDinamico.add(lblInscMunicipal, "cell 2 4");
        pnlDinamico.add(txtInscEstadual, "cell 0 5, span 2, growx"); pnlDinamico.add(txtInscMunicipal, "cell 2 5, growx");

        pnlEsq.add(pnlDinamico, "growx, gaptop 5");
        pnlMain.add(pnlEsq, "growx, growy");

        // The third row grows, so the observation panel absorbs spare height.
        JPanel pnlDir = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]5[]5[grow]5[]"));
        JPanel pnlClassif = criarPainelComBordaAzul("Classificação"); pnlClassif.setLayout(new MigLayout("fillx, insets 2", "[][][]", "[][]"));
        pnlClassif.add(chkInterprete); pnlClassif.add(chkEditora, "wrap"); pnlClassif.add(chkAutor); pnlClassif.add(chkMusico); pnlClassif.add(chkProdutor);
        pnlDir.add(pnlClassif, "growx, wrap");

        JPanel pnlInfo = criarPainelComBordaAzul("Dados Artísticos e Numerações"); pnlInfo.setLayout(new MigLayout("fillx, insets 5", "[grow][grow]", "[]2[]5[]2[]5[]2[]"));
        pnlInfo.add(criarLabelAzul("Sociedade")); pnlInfo.add(criarLabelAzul("Cód. ECAD"), "wrap"); pnlInfo.add(cboSociedade, "growx"); pnlInfo.add(txtEcad, "growx, wrap");
        pnlInfo.add(criarLabelAzul("Cód. IPI")); pnlInfo.add(criarLabelAzul("Cód. CAE"), "wrap"); pnlInfo.add(txtIpi, "growx"); pnlInfo.add(txtCae, "growx, wrap");
        pnlInfo.add(criarLabelAzul("Cód. IPN")); pnlInfo.add(criarLabelAzul("Cód. OMB"), "wrap"); pnlInfo.add(txtIpn, "growx"); pnlInfo.add(txtOmb, "growx, wrap");
        pnlInfo.add(criarLabelAzul("Spotify ID")); pnlInfo.add(criarLabelAzul("YouTube ID"), "wrap"); pnlInfo.add(txtSpotify, "growx"); pnlInfo.add(txtYoutube, "growx, wrap");
        pnlDir.add(pnlInfo, "growx, wrap");

        JPanel pnlObs = criarPainelComBordaAzul("Observação"); pnlObs.setLayout(new BorderLayout());
        pnlObs.add(new JScrollPane(txtObservacao), BorderLayout.CENTER);
        pnlDir.add(pnlObs, "growx, growy, wrap");

        // The second column is fixed at 120px, wide enough for the dd/MM/yyyy HH:mm:ss timestamps.
        JPanel pnlAud = new JPanel(new MigLayout("fillx, insets 0", "[][120!]20[][grow]", "[]2[]"));
        pnlAud.add(criarLabelAzul("Cadastrado em:")); pnlAud.add(txtCadastradoEm); pnlAud.add(criarLabelAzul("Por:")); pnlAud.add(txtCadastradoPor, "wrap");
        pnlAud.add(criarLabelAzul("Atualizado em:")); pnlAud.add(txtAtualizadoEm); pnlAud.add(criarLabelAzul("Por:")); pnlAud.add(txtAtualizadoPor);
        pnlDir.add(pnlAud, "growx"); 
        pnlMain.add(pnlDir, "growx, growy");
        return pnlMain;
    }

    // =================================================================================
    // MÉTODOS DE LAYOUT (ABAS)
    // =================================================================================

    private JPanel construirPainelTutores() {
        // All three CRUD tabs go through criarLayoutCrud; the name field and document field always
        // come first and second.
        return criarLayoutCrud("Dados do Tutor", txtNomeTutor, txtCpfTutor, cboParentescoTutor, txtTelefoneTutor, 
            btnSalvarTutor, btnExcluirTutor, btnLimparTutor, tabelaTutores, "CPF", "Telefone");
    }

    private JPanel construirPainelHerdeiros() {
        return criarLayoutCrud("Dados do Herdeiro", txtNomeHerdeiro, txtCpfHerdeiro, cboParentescoHerdeiro, txtContatoHerdeiro, 
            btnSalvarHerdeiro, btnExcluirHerdeiro, btnLimparHerdeiro, tabelaHerdeiros, "CPF", "Contato");
    }

    private JPanel construirPainelRespPJ() {
        // Passing null for the combo makes criarLayoutCrud use the three-field layout, with the
        // function field spanning two columns.
        return criarLayoutCrud("Responsável Legal", txtNomeResp, txtCpfResp, null, txtFuncaoResp, 
            btnSalvarResp, btnExcluirResp, btnLimparResp, tabelaResp, "CPF/CNPJ", "Função/Cargo");
    }

    /**
     * Builds a titled form above a button row and a scrollable table. Column 0 grows and columns 1
     * to 3 are fixed at 130px; with a combo the four inputs take cells 0 to 3, without one the
     * extra field spans cells 2 and 3. lblDoc and lblExtra are only caption texts.
     */
    private JPanel criarLayoutCrud(String titulo, JTextField txtNome, JTextField txtDoc, JComboBox cbParent, JTextField txtExtra, 
                                   JButton btnSalvar, JButton btnExcluir, JButton btnLimpar, JTable tabela, String lblDoc, String lblExtra) {
        
        JPanel pnl = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow]"));
        JPanel pnlForm = new JPanel(new MigLayout("fillx, insets 10", "[grow][130!][130!][130!]", "[]2[]"));
        
        pnlForm.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));

        pnlForm.add(criarLabelAzul("Nome Completo *"), "cell 0 0"); pnlForm.add(criarLabelAzul(lblDoc), "cell 1 0");

        if (cbParent != null) {
            pnlForm.add(criarLabelAzul("Parentesco"), "cell 2 0"); pnlForm.add(criarLabelAzul(lblExtra), "cell 3 0");
            pnlForm.add(txtNome, "cell 0 1, growx"); pnlForm.add(txtDoc, "cell 1 1, growx");
            pnlForm.add(cbParent, "cell 2 1, growx"); pnlForm.add(txtExtra, "cell 3 1, growx");
        } else {
            pnlForm.add(criarLabelAzul(lblExtra), "cell 2 0, span 2"); 
            pnlForm.add(txtNome, "cell 0 1, growx"); pnlForm.add(txtDoc, "cell 1 1, growx");
            pnlForm.add(txtExtra, "cell 2 1, span 2, growx");
        }

        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Right-aligned, shown in the order Limpar, Remover, Salvar.
        pnlBotoes.add(btnLimpar); pnlBotoes.add(btnExcluir); pnlBotoes.add(btnSalvar);
        
        JPanel pnlLista = new JPanel(new BorderLayout());
        pnlLista.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Registros Cadastrados", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        // White viewport so the empty area below the rows matches the table background.
        JScrollPane scroll = new JScrollPane(tabela); scroll.getViewport().setBackground(Color.WHITE);
        pnlLista.add(scroll, BorderLayout.CENTER);

        JPanel pnlTopo = new JPanel(new BorderLayout());
        pnlTopo.add(pnlForm, BorderLayout.CENTER); pnlTopo.add(pnlBotoes, BorderLayout.SOUTH);

        pnl.add(pnlTopo, "growx, wrap"); pnl.add(pnlLista, "grow");
        return pnl;
    }

    /**
     * Data column 0 right-aligns captions, column 1 grows and column 2 takes its minimum size for
     * the select button.
     */
    private JPanel construirPainelObito() {
        JPanel pnlObito = new JPanel(new MigLayout("fill, insets 15", "[grow]", "[][grow]"));
        JPanel pnlDados = new JPanel(new MigLayout("fillx, insets 10", "[right][grow][min]", "[]15[]"));
        
        pnlDados.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Informações de Óbito", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        
        pnlDados.add(criarLabelAzul("Ano de Falecimento:"), "cell 0 0");
        // Fixed 80px, enough for a four-digit year.
        pnlDados.add(txtAnoObito, "cell 1 0, width 80!"); 

        pnlDados.add(criarLabelAzul("Certidão de Óbito (PDF):"), "cell 0 1");
        pnlDados.add(txtCaminhoArquivoObito, "cell 1 1, growx");
        pnlDados.add(btnSelecionarObito, "cell 2 1");

        // Botões alinhados à direita: Visualizar e Salvar lado a lado
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        pnlBotoes.add(btnVisualizarObito); 
        pnlBotoes.add(btnSalvarObito);

        pnlObito.add(pnlDados, "cell 0 0, growx");
        // aligny top keeps the buttons just below the data panel instead of centred in the growing
        // row.
        pnlObito.add(pnlBotoes, "cell 0 1, growx, aligny top");
        
        return pnlObito;
    }

    // =================================================================================
    // 5. EVENTOS E LÓGICA DE COMPORTAMENTO
    // =================================================================================

    private void configurarEventos() {
        // Edit only unlocks the form; nothing is reloaded.
        btnEditar.addActionListener(e -> estadoEdicao());
        // Cancel discards unsaved work by dropping the chosen certificate file and reloading every
        // tab from the database before locking again.
        btnCancelar.addActionListener(e -> { arquivoObitoSelecionado = null; carregarDadosTitular(); carregarTutores(); carregarHerdeiros(); carregarRespPJ(); carregarObito(); estadoVisualizacao(); });
        btnFechar.addActionListener(e -> dispose());
        
        btnSalvar.addActionListener(e -> acaoSalvarTitular()); 

        // Acts only on SELECTED, since the ButtonGroup also fires DESELECTED for the other button.
        // The situation list is reloaded with a default only when the user switches type, not
        // while carregarDadosTitular sets the radio.
        rdoFisica.addItemListener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) { togglePessoa(true); if(!isLoading) atualizarComboSituacao(); } });
        rdoJuridica.addItemListener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) { togglePessoa(false); if(!isLoading) atualizarComboSituacao(); } });

        // Pseudonyms receive the numeric idTitular, while the other modules receive the text of
        // txtCodigo (the codigo column), so they depend on the form having been loaded.
        btnPseudonimo.addActionListener(e -> abrirJanelaInterna("TitularPseudonimos", String.valueOf(this.idTitular)));
        btnEndereco.addActionListener(e -> abrirJanelaInterna("TitularEndereco", txtCodigo.getText()));
        btnTelefone.addActionListener(e -> abrirJanelaInterna("TitularTelefone", txtCodigo.getText()));
        btnContato.addActionListener(e -> abrirJanelaInterna("TitularContatos", txtCodigo.getText()));

        // Each tab wires the same four actions; the method references act on this frame's fields
        // for that tab.
        configurarCrudEventos(btnSalvarTutor, btnExcluirTutor, btnLimparTutor, tabelaTutores, this::acaoSalvarTutor, this::acaoExcluirTutor, this::limparCamposTutor, this::carregarTutorSelecionado);
        configurarCrudEventos(btnSalvarHerdeiro, btnExcluirHerdeiro, btnLimparHerdeiro, tabelaHerdeiros, this::acaoSalvarHerdeiro, this::acaoExcluirHerdeiro, this::limparCamposHerdeiro, this::carregarHerdeiroSelecionado);
        configurarCrudEventos(btnSalvarResp, btnExcluirResp, btnLimparResp, tabelaResp, this::acaoSalvarResp, this::acaoExcluirResp, this::limparCamposResp, this::carregarRespSelecionado);

        btnSelecionarObito.addActionListener(e -> acaoSelecionarArquivoObito());
        btnVisualizarObito.addActionListener(e -> acaoVisualizarObito());
        
        // Evento do botão salvar da aba de Óbito (salva no FTP)
        btnSalvarObito.addActionListener(e -> acaoSalvarObito());
    }

    /**
     * The selection listener skips events while the selection is still adjusting and the -1 state
     * produced by clearSelection or setRowCount(0), so the form loads once per real selection.
     */
    private void configurarCrudEventos(JButton save, JButton del, JButton clear, JTable table, Runnable actSave, Runnable actDel, Runnable actClear, Runnable actLoad) {
        save.addActionListener(e -> actSave.run());
        del.addActionListener(e -> actDel.run());
        clear.addActionListener(e -> actClear.run());
        table.getSelectionModel().addListSelectionListener(e -> { if (!e.getValueIsAdjusting() && table.getSelectedRow() != -1) actLoad.run(); });
    }

    /**
     * Loads the society list off the event thread, then fills every tab from done(), which runs on
     * the event thread.
     */
    private void carregarListasAuxiliares() {
        new SwingWorker<Void, Void>() {
            List<String> lSoc;
            @Override protected Void doInBackground() {
                lSoc = executarQueryLista("SELECT sigla_sociedade FROM tblecad_sociedades ORDER BY sigla_sociedade ASC");
                return null;
            }
            // The society combo is filled before carregarDadosTitular so its setSelectedItem finds
            // the stored society; a non-editable JComboBox ignores values not in its list. The
            // other loads then run their queries here on the event thread, one after another.
            @Override protected void done() {
                preencherCombo(cboSociedade, lSoc);
                carregarDadosTitular();
                carregarTutores();
                carregarHerdeiros();
                carregarRespPJ();
                carregarObito();
            }
        }.execute();
    }

    /**
     * Reads the holder's row from tbltitulares and spreads it over the form; with no matching row
     * the form stays as it was. isLoading is cleared in finally, even after an error.
     */
    private void carregarDadosTitular() {
        isLoading = true;
        String sql = "SELECT * FROM tbltitulares WHERE id_titular = ?";
        
        try (Connection conn = getConexao();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, idTitular);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    txtCodigo.setText(rs.getString("codigo"));
                    txtNome.setText(rs.getString("nome_completo"));
                    txtEmail.setText(rs.getString("email"));
                    
                    // Any tipo_pessoa other than 'Jurídica' (case ignored), null included, is
                    // treated as a natural person.
                    boolean isJuridica = "Jurídica".equalsIgnoreCase(rs.getString("tipo_pessoa"));
                    String tabSit = isJuridica ? "tblsituacao_pj" : "tblsituacao_pf";
                    // The situation list depends on person type and loads asynchronously; the
                    // stored situation is selected once the list arrives.
                    carregarComboGenerico(tabSit, "situacao", cboSituacao, rs.getString("situacao"));

                    if ("Estrangeira".equalsIgnoreCase(rs.getString("origem"))) rdoEstrangeira.setSelected(true); else rdoNacional.setSelected(true);
                    // Selecting the radio fires its listener, which calls togglePessoa but skips
                    // the situation reload because isLoading is true.
                    if (!isJuridica) rdoFisica.setSelected(true); else rdoJuridica.setSelected(true);

                    // Called explicitly because no ItemEvent fires when the radio was already
                    // selected, as on a reload.
                    togglePessoa(!isJuridica); 

                    // Written after togglePessoa so the value lands under the matching CPF or CNPJ
                    // mask.
                    txtCpfCnpj.setText(rs.getString("cpf_cnpj"));
                    // Only the current type's fields are filled; the hidden set keeps whatever
                    // text it had.
                    if (!isJuridica) {
                        txtRg.setText(rs.getString("rg"));
                        txtOrgaoEmissor.setText(rs.getString("orgao_emissor"));
                        txtNascimento.setText(rs.getString("data_nascimento"));
                        txtNacionalidade.setText(rs.getString("nacionalidade"));
                        // A value not in the list leaves the previous selection in this
                        // non-editable combo.
                        cboEstadoCivil.setSelectedItem(rs.getString("estado_civil"));
                        // Any value other than FEMININO or MASCULINO clears both sex buttons.
                        if ("FEMININO".equalsIgnoreCase(rs.getString("sexo"))) rdoFem.setSelected(true); else if ("MASCULINO".equalsIgnoreCase(rs.getString("sexo"))) rdoMasc.setSelected(true); else bgSexo.clearSelection();
                    } else {
                        txtNomeFantasia.setText(rs.getString("nome_fantasia"));
                        txtInscEstadual.setText(rs.getString("insc_estadual"));
                        txtInscMunicipal.setText(rs.getString("insc_municipal"));
                    }
                    
                    // getBoolean returns false for SQL NULL.
                    chkInterprete.setSelected(rs.getBoolean("is_interprete"));
                    chkEditora.setSelected(rs.getBoolean("is_editor"));
                    chkAutor.setSelected(rs.getBoolean("is_autor"));
                    chkMusico.setSelected(rs.getBoolean("is_musico"));
                    chkProdutor.setSelected(rs.getBoolean("is_produtor"));
                    cboSociedade.setSelectedItem(rs.getString("sociedade"));
                    txtEcad.setText(rs.getString("cod_ecad"));
                    txtIpi.setText(rs.getString("cod_ipi"));
                    txtCae.setText(rs.getString("cod_cae"));
                    txtIpn.setText(rs.getString("cod_ipn"));
                    txtOmb.setText(rs.getString("cod_omb"));
                    txtSpotify.setText(rs.getString("id_spotify"));
                    txtYoutube.setText(rs.getString("id_youtube"));
                    txtObservacao.setText(rs.getString("observacao"));

                    // Auditoria
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    txtCadastradoPor.setText(rs.getString("cadastrado_por")); 
                    // Null timestamps display as empty text instead of reaching format.
                    Timestamp tsCad = rs.getTimestamp("data_cadastro"); 
                    txtCadastradoEm.setText(tsCad != null ? sdf.format(tsCad) : "");
                    txtAtualizadoPor.setText(rs.getString("atualizado_por")); 
                    Timestamp tsAtu = rs.getTimestamp("data_atualizacao"); 
                    txtAtualizadoEm.setText(tsAtu != null ? sdf.format(tsAtu) : "");
                }
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro ao carregar dados: " + e.getMessage()); } 
        finally { isLoading = false; } 
    }

    /**
     * The column names after the ID follow the order of the model's columns.
     */
    private void carregarTutores() { carregarTabelaGenerica("tbltitulares_tutores", modeloTutores, "id_tutor", "nome_completo", "cpf", "telefone", "grau_parentesco"); }
    private void carregarHerdeiros() { carregarTabelaGenerica("tbltitulares_herdeiros", modeloHerdeiros, "id_herdeiro", "nome_completo", "cpf", "grau_parentesco", "contato"); }
    private void carregarRespPJ() { carregarTabelaGenerica("tbltitulares_representantes", modeloResp, "id_representante", "nome_completo", "cpf_cnpj", "funcao"); }

    /**
     * Empties the model, then adds one row per record sorted by name, with the ID in column 0 and
     * cols after it in order; for tutors a row is [id_tutor, nome_completo, cpf, telefone,
     * grau_parentesco]. The table name is concatenated into the SQL text; only the holder ID is a
     * bound parameter. An error shows a dialog and leaves the rows added so far.
     */
    private void carregarTabelaGenerica(String tabela, DefaultTableModel model, String colId, String... cols) {
        model.setRowCount(0);
        try (Connection conn = getConexao(); PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + tabela + " WHERE id_titular = ? ORDER BY nome_completo")) {
            stmt.setInt(1, idTitular);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Object[] row = new Object[cols.length + 1];
                row[0] = rs.getString(colId);
                for (int i = 0; i < cols.length; i++) row[i+1] = rs.getString(cols[i]);
                model.addRow(row);
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro ao carregar registros: " + e.getMessage()); }
    }

    /**
     * Fills the death tab from the first matching row only. getInt returns 0 for a null year,
     * which shows as '0'. With no row the fields are cleared and viewing is disabled.
     */
    private void carregarObito() {
        try (Connection conn = getConexao(); PreparedStatement stmt = conn.prepareStatement("SELECT * FROM tbltitulares_obitos WHERE id_titular = ?")) {
            stmt.setInt(1, idTitular);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                txtAnoObito.setText(String.valueOf(rs.getInt("ano_obito")));
                nomeArquivoObitoAtual = rs.getString("nome_arquivo");
                txtCaminhoArquivoObito.setText(nomeArquivoObitoAtual != null ? nomeArquivoObitoAtual : "");
                btnVisualizarObito.setEnabled(nomeArquivoObitoAtual != null && !nomeArquivoObitoAtual.isEmpty());
            } else { 
                txtAnoObito.setText(""); txtCaminhoArquivoObito.setText(""); 
                nomeArquivoObitoAtual = null; btnVisualizarObito.setEnabled(false); 
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro ao carregar óbito: " + e.getMessage()); }
    }

    // --- SALVAR GERAL (Aba Cadastro) ---
    private void acaoSalvarTitular() {
        // Only the full name is required; every other field is saved as typed.
        if(txtNome.getText().trim().isEmpty()) { 
            JOptionPane.showMessageDialog(this, "Nome obrigatório."); 
            return; 
        }
        
        // 31 parameters: 30 in SET ending with atualizado_por, plus the key in WHERE. The setter
        // calls below must follow this order exactly, since the running index i binds purely by
        // position. data_atualizacao comes from the database clock through NOW().
        String sql = "UPDATE tbltitulares SET situacao=?, nome_completo=?, email=?, origem=?, tipo_pessoa=?, " +
                     "cpf_cnpj=?, rg=?, orgao_emissor=?, data_nascimento=?, nacionalidade=?, estado_civil=?, sexo=?, " +
                     "nome_fantasia=?, insc_estadual=?, insc_municipal=?, " +
                     "is_interprete=?, is_editor=?, is_autor=?, is_musico=?, is_produtor=?, " +
                     "sociedade=?, cod_ecad=?, cod_ipi=?, cod_cae=?, cod_ipn=?, cod_omb=?, " +
                     "id_spotify=?, id_youtube=?, observacao=?, " +
                     "data_atualizacao=NOW(), atualizado_por=? WHERE id_titular=?";
        
        try (Connection conn = getConexao(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            int i = 1;
            // Throws while the situation combo is still empty, which ends in the error dialog
            // without updating.
            stmt.setString(i++, cboSituacao.getSelectedItem().toString()); 
            stmt.setString(i++, txtNome.getText().trim());
            stmt.setString(i++, txtEmail.getText().trim());
            stmt.setString(i++, rdoNacional.isSelected() ? "Nacional" : "Estrangeira");
            stmt.setString(i++, rdoFisica.isSelected() ? "Física" : "Jurídica");
            // getText returns the displayed text, including mask literals and any '_'
            // placeholders.
            stmt.setString(i++, txtCpfCnpj.getText());
            
            // Campos situacionais PF/PJ
            stmt.setString(i++, rdoFisica.isSelected() ? txtRg.getText() : ""); 
            stmt.setString(i++, rdoFisica.isSelected() ? txtOrgaoEmissor.getText() : "");
            stmt.setString(i++, rdoFisica.isSelected() ? txtNascimento.getText() : ""); 
            stmt.setString(i++, rdoFisica.isSelected() ? txtNacionalidade.getText() : "");
            stmt.setString(i++, rdoFisica.isSelected() ? (String)cboEstadoCivil.getSelectedItem() : ""); 
            // Sex is stored as MASCULINO, FEMININO or empty, the same values carregarDadosTitular
            // recognises.
            stmt.setString(i++, rdoFisica.isSelected() ? (rdoMasc.isSelected() ? "MASCULINO" : (rdoFem.isSelected() ? "FEMININO" : "")) : "");
            
            // PJ-only columns are blanked for natural persons and PF-only ones for legal entities,
            // so switching type and saving erases the other type's data.
            stmt.setString(i++, rdoJuridica.isSelected() ? txtNomeFantasia.getText() : ""); 
            stmt.setString(i++, rdoJuridica.isSelected() ? txtInscEstadual.getText() : "");
            stmt.setString(i++, rdoJuridica.isSelected() ? txtInscMunicipal.getText() : "");
            
            stmt.setBoolean(i++, chkInterprete.isSelected()); 
            stmt.setBoolean(i++, chkEditora.isSelected());
            stmt.setBoolean(i++, chkAutor.isSelected()); 
            stmt.setBoolean(i++, chkMusico.isSelected()); 
            stmt.setBoolean(i++, chkProdutor.isSelected());
            
            // Binds null when no society is selected.
            stmt.setString(i++, (String) cboSociedade.getSelectedItem());
            stmt.setString(i++, txtEcad.getText()); 
            stmt.setString(i++, txtIpi.getText());
            stmt.setString(i++, txtCae.getText());
            stmt.setString(i++, txtIpn.getText()); 
            stmt.setString(i++, txtOmb.getText());
            stmt.setString(i++, txtSpotify.getText());
            stmt.setString(i++, txtYoutube.getText());
            stmt.setString(i++, txtObservacao.getText());
            
            stmt.setString(i++, usuarioLogado);
            stmt.setInt(i++, idTitular);
            
            stmt.executeUpdate();
            
            JOptionPane.showMessageDialog(this, "Titular atualizado!");
            
            // The callback runs once the UPDATE has executed, before the form reloads.
            if(onUpdateCallback != null) {
                onUpdateCallback.run();
            }
            estadoVisualizacao();
            // Reloading shows the new audit timestamp and user written by the UPDATE.
            carregarDadosTitular();
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
    }

    // --- CRUDS E OUTROS ---
    private void carregarTutorSelecionado() { carregarSelecionado(tabelaTutores, modeloTutores, btnExcluirTutor, id -> idTutorAtual = id, txtNomeTutor, txtCpfTutor, txtTelefoneTutor, cboParentescoTutor); }
    /**
     * The values array is built before limparCamposTutor resets idTutorAtual, so the save uses the
     * selected row's ID. Clearing and reloading run after salvarItemGenerico returns, whatever its
     * outcome.
     */
    private void acaoSalvarTutor() { salvarItemGenerico(txtNomeTutor, "tbltitulares_tutores", "id_tutor", idTutorAtual, new String[]{"id_titular", "nome_completo", "cpf", "telefone", "grau_parentesco"}, new String[]{String.valueOf(idTitular), txtNomeTutor.getText(), txtCpfTutor.getText(), txtTelefoneTutor.getText(), (String)cboParentescoTutor.getSelectedItem()}); limparCamposTutor(); carregarTutores(); }
    /**
     * excluirItemGenerico does nothing without a selected row and asks for confirmation otherwise.
     */
    private void acaoExcluirTutor() { excluirItemGenerico("tbltitulares_tutores", "id_tutor", idTutorAtual); limparCamposTutor(); carregarTutores(); }
    /**
     * Resetting the ID makes the next save an insert.
     */
    private void limparCamposTutor() { idTutorAtual = ""; limparForm(tabelaTutores, btnExcluirTutor, txtNomeTutor, txtCpfTutor, txtTelefoneTutor, cboParentescoTutor); }

    /**
     * Field order must match the heir model columns after the ID: name, CPF, relationship,
     * contact.
     */
    private void carregarHerdeiroSelecionado() { carregarSelecionado(tabelaHerdeiros, modeloHerdeiros, btnExcluirHerdeiro, id -> idHerdeiroAtual = id, txtNomeHerdeiro, txtCpfHerdeiro, cboParentescoHerdeiro, txtContatoHerdeiro); }
    private void acaoSalvarHerdeiro() { salvarItemGenerico(txtNomeHerdeiro, "tbltitulares_herdeiros", "id_herdeiro", idHerdeiroAtual, new String[]{"id_titular", "nome_completo", "cpf", "grau_parentesco", "contato"}, new String[]{String.valueOf(idTitular), txtNomeHerdeiro.getText(), txtCpfHerdeiro.getText(), (String)cboParentescoHerdeiro.getSelectedItem(), txtContatoHerdeiro.getText()}); limparCamposHerdeiro(); carregarHerdeiros(); }
    private void acaoExcluirHerdeiro() { excluirItemGenerico("tbltitulares_herdeiros", "id_herdeiro", idHerdeiroAtual); limparCamposHerdeiro(); carregarHerdeiros(); }
    private void limparCamposHerdeiro() { idHerdeiroAtual = ""; limparForm(tabelaHerdeiros, btnExcluirHerdeiro, txtNomeHerdeiro, txtCpfHerdeiro, txtContatoHerdeiro, cboParentescoHerdeiro); }

    /**
     * Three fields for the three representative columns after the ID: name, CPF/CNPJ, function.
     */
    private void carregarRespSelecionado() { carregarSelecionado(tabelaResp, modeloResp, btnExcluirResp, id -> idRespAtual = id, txtNomeResp, txtCpfResp, txtFuncaoResp); }
    private void acaoSalvarResp() { salvarItemGenerico(txtNomeResp, "tbltitulares_representantes", "id_representante", idRespAtual, new String[]{"id_titular", "nome_completo", "cpf_cnpj", "funcao"}, new String[]{String.valueOf(idTitular), txtNomeResp.getText(), txtCpfResp.getText(), txtFuncaoResp.getText()}); limparCamposResp(); carregarRespPJ(); }
    private void acaoExcluirResp() { excluirItemGenerico("tbltitulares_representantes", "id_representante", idRespAtual); limparCamposResp(); carregarRespPJ(); }
    private void limparCamposResp() { idRespAtual = ""; limparForm(tabelaResp, btnExcluirResp, txtNomeResp, txtCpfResp, txtFuncaoResp); }

    // --- LÓGICA FTP (Salvar Obito) ---
    private void acaoSelecionarArquivoObito() { 
        // Only the file is remembered here; nothing is uploaded until acaoSalvarObito.
        JFileChooser fc = new JFileChooser(); 
        fc.setFileFilter(new FileNameExtensionFilter("PDF", "pdf")); 
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
            arquivoObitoSelecionado = fc.getSelectedFile(); 
            // Shows just the file name; the full File stays in arquivoObitoSelecionado.
            txtCaminhoArquivoObito.setText(arquivoObitoSelecionado.getName()); 
        } 
    }
    
    /**
     * Saves the death year and, when a new PDF was chosen, uploads it first. The year must be
     * exactly four digits: '1998' passes, '98' or '1998x' is rejected.
     */
    private void acaoSalvarObito() {
        String ano = txtAnoObito.getText().trim();
        
        if (!ano.matches("\\d{4}")) { 
            JOptionPane.showMessageDialog(this, "Ano inválido"); 
            return; 
        }

        try {
            // Without a new file the stored name is kept, so only the year changes.
            String path = nomeArquivoObitoAtual;
            
            if (arquivoObitoSelecionado != null) {
                
                // Pega o nome do campo de tela e troca todo caractere não alfanumérico por "_"
                String nomeLimpo = txtNome.getText().trim().replaceAll("[^A-Za-z0-9]", "_"); 
                
                // Garante que não fique vazio caso o nome do titular não esteja carregado por algum motivo
                if (nomeLimpo.isEmpty()) nomeLimpo = "TITULAR"; 
                
                // Monta o nome final: ex: OBITO_JOAO_SILVA_16788423411.pdf
                String nomeArquivo = "OBITO_" + nomeLimpo + "_" + System.currentTimeMillis() + ".pdf";
                
                // The upload happens before the database write; if it throws, the catch reports it
                // and the death row is left untouched.
                uploadFtp(arquivoObitoSelecionado, "obitos/" + nomeArquivo);
                // Stored without the 'obitos/' folder; acaoVisualizarObito strips that prefix from
                // older values anyway.
                path = nomeArquivo; 
            }
            
            // With no new file and no stored one, returns without saving the year and without a
            // message.
            if (path == null) return; 

            try (Connection conn = getConexao()) {
                // Chooses UPDATE or INSERT by counting this holder's rows; both statements take
                // parameters in the same order (year, file name, holder), so one binding block
                // serves both.
                PreparedStatement ck = conn.prepareStatement("SELECT count(*) FROM tbltitulares_obitos WHERE id_titular=?");
                ck.setInt(1, idTitular); 
                ResultSet rs = ck.executeQuery(); 
                rs.next();
                
                String sql = rs.getInt(1) > 0 ? "UPDATE tbltitulares_obitos SET ano_obito=?, nome_arquivo=? WHERE id_titular=?" : "INSERT INTO tbltitulares_obitos (ano_obito, nome_arquivo, id_titular) VALUES (?,?,?)";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    // parseInt cannot fail here because the year passed the four-digit check.
                    stmt.setInt(1, Integer.parseInt(ano)); 
                    stmt.setString(2, path); 
                    stmt.setInt(3, idTitular); 
                    stmt.executeUpdate();
                }
            }
            
            JOptionPane.showMessageDialog(this, "Registro de óbito salvo com sucesso!");
            // In-memory state changes only after the database write succeeded.
            nomeArquivoObitoAtual = path; 
            btnVisualizarObito.setEnabled(true); 
            arquivoObitoSelecionado = null; 
            
        } catch (Exception e) { 
            // Every failure lands here, database errors included.
            JOptionPane.showMessageDialog(this, "Erro ao gravar o arquivo no FTP: " + e.getMessage()); 
        }
    }
    
    // --- LÓGICA DE VISUALIZAÇÃO DE PDF ---
    private void acaoVisualizarObito() {
        // Does nothing when no file name is stored.
        if (nomeArquivoObitoAtual != null && !nomeArquivoObitoAtual.isEmpty()) {
            
            JDesktopPane desktop = getDesktopPane();
            
            if (desktop != null) {
                // Remove o prefixo caso exista
                String arquivo = nomeArquivoObitoAtual.replace("obitos/", "");
                
                // Pega o nome do titular para exibir no título do PDF
                String nomeTitular = txtNome.getText().trim();
                
                // Instancia o nosso viewer interno passando o tipo OBITO
                VisualizadorPDF visualizador = new VisualizadorPDF(arquivo, nomeTitular, VisualizadorPDF.TipoDoc.OBITO);
                
                // The viewer is added to this frame's desktop and shown, then centred using its
                // own size.
                desktop.add(visualizador);
                visualizador.setVisible(true);
                
                // Centraliza a janela na tela (desktop)
                Dimension dDesk = desktop.getSize();
                Dimension dFrame = visualizador.getSize();
                visualizador.setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
                visualizador.toFront();
                
            } else {
                JOptionPane.showMessageDialog(this, "Não foi possível abrir a janela do visualizador.");
            }
        }
    }
    
    /**
     * Builds an FTP URL with credentials and writes the file through the JDK's URL handler. Config
     * fetch errors are only logged, so the built-in defaults apply. Example: path
     * 'obitos/OBITO_ANA_1.pdf' yields a URL ending in '/obitos/OBITO_ANA_1.pdf;type=i'.
     */
    private void uploadFtp(File f, String path) throws Exception {
        Properties p = new Properties(); 
        URL u = new URL(URL_CONFIG);
        try (InputStream in = u.openStream()) { p.load(in); } catch (Exception e) { System.err.println("Erro ao carregar FTP config: " + e.getMessage()); }
        
        String host = p.getProperty("ftp.host", "ftp.example"); 
        String port = p.getProperty("ftp.port", "21"); 
        String user = p.getProperty("ftp.user", "ftpuser"); 
        // decrypt returns null for a missing, empty or undecryptable value, which triggers the
        // fallback below.
        String pass = decrypt(p.getProperty("ftp.pass")); 
        if(pass == null) pass = "SENHA_PLACEHOLDER";

        String[] partes = path.split("/"); 
        // Only the last path segment is encoded; the folder part stays literal.
        String nomeArquivoOriginal = partes[partes.length - 1]; 

        // URLEncoder does form encoding and turns spaces into '+', so '+' is changed to '%20' for
        // a URL path: 'A B.pdf' becomes 'A%20B.pdf'.
        String nomeCodificado = URLEncoder.encode(nomeArquivoOriginal, "UTF-8").replace("+", "%20");
        // replace substitutes every occurrence of the name in path, not only the final segment.
        String caminhoCodificado = path.replace(nomeArquivoOriginal, nomeCodificado);

        // Encoding keeps characters such as '@' or ':' in the credentials from breaking the URL's
        // user-info part.
        String userEncoded = URLEncoder.encode(user, "UTF-8").replace("+", "%20");
        String passEncoded = URLEncoder.encode(pass, "UTF-8").replace("+", "%20");

        // ';type=i' requests binary (image) transfer mode so the PDF bytes are not altered.
        String ftpUrl = String.format("ftp://%s:%s@%s:%s/%s;type=i", userEncoded, passEncoded, host, port, caminhoCodificado);
        URLConnection conexao = new URL(ftpUrl).openConnection(); 
        // Output mode makes the connection an upload rather than a download.
        conexao.setDoOutput(true);
        
        // Copies in 8 KB chunks; closing the output stream finishes the transfer.
        try (OutputStream saida = conexao.getOutputStream(); FileInputStream fis = new FileInputStream(f)) {
            byte[] buffer = new byte[8192]; 
            int lidos; 
            while ((lidos = fis.read(buffer)) != -1) saida.write(buffer, 0, lidos);
        }
    }

    // UTILITÁRIOS
    private void carregarSelecionado(JTable table, DefaultTableModel model, JButton remover, Consumer<String> setId, JComponent... fields) {
        // Copies the selected row into the form: column 0 goes to the ID setter and column i+1 to
        // fields[i], so fields must follow the model's column order. Text fields and combos are
        // handled; any other component type is skipped.
        int linha = table.getSelectedRow();
        if (linha != -1) {
            setId.accept(model.getValueAt(linha, 0).toString());
            for (int i = 0; i < fields.length; i++) {
                Object val = model.getValueAt(linha, i + 1); 
                if (fields[i] instanceof JTextField) ((JTextField)fields[i]).setText(val != null ? val.toString() : "");
                else if (fields[i] instanceof JComboBox) ((JComboBox)fields[i]).setSelectedItem(val != null ? val.toString() : "");
            }
            // Remove becomes usable only in edit mode, that is, while the Edit button is disabled.
            remover.setEnabled(!btnEditar.isEnabled());
        }
    }

    /**
     * Builds the SQL from column names. With an empty idVal it inserts every column, e.g. INSERT
     * INTO t (id_titular,nome_completo,cpf) VALUES (?,?,?). Otherwise it updates every column
     * except the first (id_titular), binding vals from index 1 and then idVal for the key: UPDATE
     * t SET nome_completo=?,cpf=? WHERE pk=?. cols and vals must have the same length and order;
     * all values bind as strings.
     */
    private void salvarItemGenerico(JTextField txtNome, String tab, String pk, String idVal, String[] cols, String[] vals) {
        if(txtNome.getText().trim().isEmpty()) { JOptionPane.showMessageDialog(this, "Nome obrigatório"); return; }
        try (Connection conn = getConexao()) {
            StringBuilder sql = new StringBuilder();
            if(idVal.isEmpty()) {
                sql.append("INSERT INTO ").append(tab).append(" (");
                for(String c : cols) sql.append(c).append(",");
                // setLength drops the trailing comma.
                sql.setLength(sql.length()-1); sql.append(") VALUES (");
                for(int i=0; i<cols.length; i++) sql.append("?,");
                sql.setLength(sql.length()-1); sql.append(")");
            } else {
                sql.append("UPDATE ").append(tab).append(" SET ");
                for(int i=1; i<cols.length; i++) sql.append(cols[i]).append("=?,");
                sql.setLength(sql.length()-1); sql.append(" WHERE ").append(pk).append("=?");
            }
            try(PreparedStatement st = conn.prepareStatement(sql.toString())) {
                int idx=1; 
                if(idVal.isEmpty()) for(String v : vals) st.setString(idx++, v);
                else { for(int i=1; i<vals.length; i++) st.setString(idx++, vals[i]); st.setString(idx++, idVal); }
                st.executeUpdate();
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
    }

    /**
     * Deletes by key after a Yes/No confirmation; showConfirmDialog returns 0 (YES_OPTION) for
     * Yes.
     */
    private void excluirItemGenerico(String tab, String pk, String id) {
        if(id.isEmpty()) return;
        if(JOptionPane.showConfirmDialog(this, "Excluir?", "Confirma", JOptionPane.YES_NO_OPTION) == 0) {
            try(Connection conn=getConexao(); PreparedStatement s=conn.prepareStatement("DELETE FROM "+tab+" WHERE " + pk +"=?")) {
                s.setString(1,id); s.executeUpdate();
            } catch(Exception e) { JOptionPane.showMessageDialog(this, "Erro ao excluir: " + e.getMessage()); }
        }
    }

    /**
     * Clearing the selection fires the table listener with row -1, which configurarCrudEventos
     * ignores. Combos go to index 0, the blank entry in both relationship lists.
     */
    private void limparForm(JTable tabela, JButton btnExcluir, JComponent... campos) {
        tabela.clearSelection(); btnExcluir.setEnabled(false);
        for(JComponent c : campos) {
            if(c instanceof JTextField) ((JTextField)c).setText("");
            else if(c instanceof JComboBox) ((JComboBox)c).setSelectedIndex(0);
        }
    }

    /**
     * View mode: only Edit is active, and the form and the CRUD and death tabs are locked.
     */
    private void estadoVisualizacao() {
        btnEditar.setEnabled(true); 
        btnSalvar.setEnabled(false); 
        btnCancelar.setEnabled(false); 
        habilitarCampos(false); 
        habilitarAbasCrud(false);
    }
    
    /**
     * Edit mode is the mirror image; Remove buttons stay off until a row is selected.
     */
    private void estadoEdicao() {
        btnEditar.setEnabled(false); 
        btnSalvar.setEnabled(true); 
        btnCancelar.setEnabled(true); 
        habilitarCampos(true); 
        habilitarAbasCrud(true);
    }

    /**
     * Also locks the death tab's year field and its select and save buttons; viewing a certificate
     * stays possible in both modes.
     */
    private void habilitarAbasCrud(boolean hab) {
        setCrudState(hab, txtNomeTutor, txtCpfTutor, txtTelefoneTutor, cboParentescoTutor, btnSalvarTutor, btnLimparTutor, btnExcluirTutor);
        setCrudState(hab, txtNomeHerdeiro, txtCpfHerdeiro, txtContatoHerdeiro, cboParentescoHerdeiro, btnSalvarHerdeiro, btnLimparHerdeiro, btnExcluirHerdeiro);
        setCrudState(hab, txtNomeResp, txtCpfResp, txtFuncaoResp, null, btnSalvarResp, btnLimparResp, btnExcluirResp);
        txtAnoObito.setEditable(hab); 
        btnSelecionarObito.setEnabled(hab); 
        btnSalvarObito.setEnabled(hab); 
    }

    /**
     * Turns Remove off when locking but never on; carregarSelecionado enables it per selection.
     * campo3 and cb may be null.
     */
    private void setCrudState(boolean habilitado, JTextField campo1, JTextField campo2, JTextField campo3, JComboBox cb, JButton salvar, JButton limpar, JButton excluir) {
        campo1.setEditable(habilitado); 
        campo2.setEditable(habilitado);
        if (campo3 != null) campo3.setEditable(habilitado);
        if (cb != null) cb.setEnabled(habilitado);
        salvar.setEnabled(habilitado); 
        limpar.setEnabled(habilitado);
        if (!habilitado) excluir.setEnabled(false);
    }

    /**
     * Text fields use setEditable, so their text stays selectable, and choice components use
     * setEnabled. The module buttons get the opposite state and open only in view mode.
     */
    private void habilitarCampos(boolean hab) {
        txtNome.setEditable(hab); txtEmail.setEditable(hab); cboSituacao.setEnabled(hab);
        rdoNacional.setEnabled(hab); rdoEstrangeira.setEnabled(hab); rdoFisica.setEnabled(hab); rdoJuridica.setEnabled(hab);
        txtCpfCnpj.setEditable(hab); txtRg.setEditable(hab); txtOrgaoEmissor.setEditable(hab);
        txtNascimento.setEditable(hab); txtNacionalidade.setEditable(hab); cboEstadoCivil.setEnabled(hab);
        rdoMasc.setEnabled(hab); rdoFem.setEnabled(hab);
        txtNomeFantasia.setEditable(hab); txtInscEstadual.setEditable(hab); txtInscMunicipal.setEditable(hab);
        chkInterprete.setEnabled(hab); chkEditora.setEnabled(hab); chkAutor.setEnabled(hab);
        chkMusico.setEnabled(hab); chkProdutor.setEnabled(hab); cboSociedade.setEnabled(hab);
        txtEcad.setEditable(hab); txtCae.setEditable(hab); txtIpi.setEditable(hab);
        txtIpn.setEditable(hab); txtOmb.setEditable(hab); txtSpotify.setEditable(hab);
        txtYoutube.setEditable(hab); txtObservacao.setEditable(hab);
        btnPseudonimo.setEnabled(!hab); btnEndereco.setEnabled(!hab); btnTelefone.setEnabled(!hab); btnContato.setEnabled(!hab);
    }

    /**
     * Switches the PF/PJ block: retitles the border, relabels and remasks the document field, and
     * leaves exactly one field set visible. revalidate makes MigLayout recompute the grid under
     * hidemode 3; repaint redraws the border title.
     */
    private void togglePessoa(boolean isPF) {
        bordaDinamica.setTitle(isPF ? "Pessoa Física" : "Pessoa Jurídica"); lblCpfCnpj.setText(isPF ? "CPF" : "CNPJ");
        txtCpfCnpj.setFormatterFactory(new DefaultFormatterFactory(criarMascara(isPF ? "###.###.###-##" : "##.###.###/####-##")));
        lblRg.setVisible(isPF); txtRg.setVisible(isPF); lblOrgaoEmissor.setVisible(isPF); txtOrgaoEmissor.setVisible(isPF);
        lblNascimento.setVisible(isPF); txtNascimento.setVisible(isPF); lblNacionalidade.setVisible(isPF); txtNacionalidade.setVisible(isPF);
        lblEstadoCivil.setVisible(isPF); cboEstadoCivil.setVisible(isPF); pnlSexo.setVisible(isPF); 
        lblNomeFantasia.setVisible(!isPF); txtNomeFantasia.setVisible(!isPF); lblInscEstadual.setVisible(!isPF);
        txtInscEstadual.setVisible(!isPF); lblInscMunicipal.setVisible(!isPF); txtInscMunicipal.setVisible(!isPF);
        pnlDinamico.revalidate(); pnlDinamico.repaint();
    }

    /**
     * Reloads the situations for the newly chosen type and selects a default from that list; if
     * the default is absent the combo keeps the first item added.
     */
    private void atualizarComboSituacao() {
        boolean isPJ = rdoJuridica.isSelected();
        carregarComboGenerico(isPJ ? "tblsituacao_pj" : "tblsituacao_pf", "situacao", cboSituacao, isPJ ? "ATIVA" : "REGULAR");
    }

    /**
     * All cells read-only, so a double click selects a row instead of editing it.
     */
    private DefaultTableModel criarModeloTabela(String... cols) { return new DefaultTableModel(cols, 0) { @Override public boolean isCellEditable(int r, int c) { return false; } }; }
    /**
     * Single-row selection, with column 0 (the ID) collapsed to zero width while staying in the
     * model.
     */
    private JTable criarTabela(DefaultTableModel modelo) { JTable tabela = new JTable(modelo); tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); tabela.setRowHeight(22); tabela.getColumnModel().getColumn(0).setMinWidth(0); tabela.getColumnModel().getColumn(0).setMaxWidth(0); tabela.getColumnModel().getColumn(0).setPreferredWidth(0); return tabela; }
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    private JPanel criarPainelComBordaAzul(String titulo) { JPanel pnl = new JPanel(); pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); return pnl; }
    private JTextField criarCampoSistema() { JTextField tf = new JTextField(); tf.setEditable(false); tf.setBackground(new Color(245, 245, 245)); return tf; }
    
    private JButton criarBotaoToolbar(String icone, String dica) { 
        JButton botao = new JButton(); 
        botao.setIcon(getIcone16(icone)); 
        botao.setToolTipText(dica); 
        botao.setFocusPainted(false); 
        return botao; 
    }

    /**
     * Scales the resource to 16x16; a missing resource or a load error yields a transparent 16x16
     * image, so callers always get an icon.
     */
    private ImageIcon getIcone16(String caminho) { 
        try { 
            URL url = getClass().getResource(caminho); 
            if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); 
        } catch (Exception e) {} 
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); 
    }
    
    /**
     * Failures are ignored and the current look and feel stays.
     */
    private void aplicarTemaWindows() { 
        try { 
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
        } catch (Exception e) {} 
    }
    
    /**
     * '_' marks unfilled positions; with valueContainsLiteralCharacters false the formatter's
     * value omits dots, dashes and slashes, though getText still includes them. Returns null for a
     * malformed pattern.
     */
    private MaskFormatter criarMascara(String mascara) { 
        try { 
            MaskFormatter formatter = new MaskFormatter(mascara); 
            formatter.setPlaceholderCharacter('_'); 
            formatter.setValueContainsLiteralCharacters(false); 
            return formatter; 
        } catch (ParseException e) { 
            return null; 
        } 
    }
    
    /**
     * One filter instance serves every field since it holds no state. It uppercases inserted text
     * and replacements, and setText goes through replace, so loaded values also appear in capitals
     * and are saved that way.
     */
    private void aplicarMaiusculas(JTextField... campos) { 
        DocumentFilter filtro = new DocumentFilter() { 
            @Override public void insertString(FilterBypass fb, int o, String s, AttributeSet a) throws BadLocationException { 
                super.insertString(fb, o, s != null ? s.toUpperCase() : null, a); 
            } 
            @Override public void replace(FilterBypass fb, int o, int l, String s, AttributeSet a) throws BadLocationException { 
                super.replace(fb, o, l, s != null ? s.toUpperCase() : null, a); 
            } 
        }; 
        for (JTextField campo : campos) { 
            ((AbstractDocument) campo.getDocument()).setDocumentFilter(filtro); 
        } 
    }
    
    /**
     * Creates a frame by class name through its single-String constructor, adds it to this desktop
     * and selects it. Returns silently when this frame has no desktop; any other failure, a
     * missing class included, shows a generic message.
     */
    private void abrirJanelaInterna(String nomeClasse, String paramId) { 
        try { 
            Class<?> classe = Class.forName(nomeClasse); 
            JDesktopPane desktop = getDesktopPane(); 
            if (desktop == null) return; 
            Constructor<?> construtor = classe.getDeclaredConstructor(String.class); 
            JInternalFrame frame = (JInternalFrame) construtor.newInstance(paramId); 
            desktop.add(frame); 
            frame.setVisible(true); 
            frame.setSelected(true); 
        } catch (Exception e) { 
            JOptionPane.showMessageDialog(this, "Erro ao abrir módulo."); 
        } 
    }

    /**
     * Fetches the properties over HTTP on every call, then opens a new MySQL connection that
     * callers close with try-with-resources. Unlike uploadFtp, a config fetch error propagates to
     * the caller.
     */
    private Connection getConexao() throws Exception {
        Properties p = new Properties(); 
        URL u = new URL(URL_CONFIG); 
        try (InputStream in = u.openStream()) { 
            p.load(in); 
        }
        
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name"); 
        // A missing db.pass defaults to empty, which decrypt turns into null.
        return DriverManager.getConnection(url, p.getProperty("db.user"), decrypt(p.getProperty("db.pass", "")));
    }
    
    /**
     * Base64-decodes the value and decrypts it with AES in ECB mode using SECRET_KEY's bytes. Null
     * or empty input and any decoding, key or padding failure return null. The plaintext is built
     * with the platform default charset.
     */
    private String decrypt(String valor) { 
        try { 
            if (valor == null || valor.isEmpty()) return null; 
            SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); 
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding"); 
            cifra.init(Cipher.DECRYPT_MODE, chave); 
            return new String(cifra.doFinal(Base64.getDecoder().decode(valor))); 
        } catch (Exception e) { 
            return null; 
        } 
    }

    /**
     * Queries one column off the event thread and, in done(), replaces the combo's items and
     * selects padrao if it is in the list. Errors from get() are swallowed, since
     * executarQueryLista already reported query errors. Overlapping calls for the same combo are
     * possible, and whichever finishes last decides the items.
     */
    private void carregarComboGenerico(String tab, String col, JComboBox<String> cb, String padrao) {
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() {
                // Table and column names are concatenated into the SQL text; the callers pass
                // fixed names.
                return executarQueryLista("SELECT " + col + " FROM " + tab + " ORDER BY " + col);
            }
            @Override protected void done() {
                try { 
                    preencherCombo(cb, get()); 
                    if (padrao != null) cb.setSelectedItem(padrao); 
                } catch (Exception e) {}
            }
        }.execute();
    }

    /**
     * Returns the first column of every row; on failure it returns whatever was collected, usually
     * nothing, and posts the error dialog through invokeLater because it runs on worker threads.
     */
    private List<String> executarQueryLista(String sql) {
        List<String> lista = new ArrayList<>();
        try (Connection c = getConexao(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) lista.add(r.getString(1));
        } catch (Exception e) { SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Erro ao carregar lista: " + e.getMessage())); }
        return lista;
    }

    /**
     * A null list leaves the combo empty; adding the first item to an empty combo selects it.
     */
    private void preencherCombo(JComboBox<String> combo, List<String> dados) {
        combo.removeAllItems();
        if (dados != null) {
            for (String s : dados) combo.addItem(s);
        }
    }
}
