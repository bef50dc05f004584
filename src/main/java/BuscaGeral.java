/*
 * Runs a search over several record types and shows each type's hits in its own read-only table
 * tab inside a desktop internal frame. Each search reads the term and the filters of the selected
 * tab, then runs one query on a background SwingWorker. The query is either a MySQL query built
 * from a prepared statement or an HTTP JSON lookup parsed with Gson. The resulting rows are routed
 * back to that tab's table model on the event thread. Double-clicking a row reads its hidden
 * trailing "Fonte" column and id column, picks a viewer class name, and builds that frame by
 * reflection behind a modal "please wait" dialog. Tab titles carry a result count such as " (37)",
 * which every lookup strips with the same regex before using the title as a map key.
 */
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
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
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * The tab title is the key that links everything: criarAba registers each table model and JTable
 * under its plain title, executarBusca and the tab listener recover that plain title by stripping
 * the count suffix, and the SwingWorker tags rows with it, so a renamed tab must be renamed in
 * every switch and string comparison below.
 */
@SuppressWarnings("all")
public class BuscaGeral extends JInternalFrame {

    // --- SEGURANÇA ---
    private static final String ARQUIVO_CONFIG = "parametros.ini";
    /**
     * getConexao uses the bytes of this string directly as the AES key, so its byte length must be
     * one Cipher accepts for AES (16, 24 or 32), or every database search fails in cipher.init.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE"; 
    
    private static final String PACOTE_VIEW = ""; 

    /**
     * Shared by criarLabelAzul and the titled border in criarPainelComBordaAzul so labels and the
     * parameters box use one colour.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * Passed along to the constructors of the viewer frames opened in carregarFramePorId; it is
     * never read for anything else here.
     */
    private String usuarioLogado; 

    private JButton btnBuscar, btnLimpar, btnFechar;
    private JTextField txtTermoBusca;
    private JButton btnPesquisarForm;
    /**
     * Indeterminate bar that is visible only while a search worker runs; executarBusca shows it
     * and the worker's done() hides it again.
     */
    private JProgressBar progressBar;
    
    // Abas
    private JTabbedPane tabbedPane;
    
    
    
    private JPanel pnlFiltrosTitulares;
    /**
     * Exactly one of these chooses which single column sqlTitulares matches the term against; they
     * only affect the Titulares tab.
     */
    private JRadioButton rdoNome, rdoCodigo, rdoFantasia, rdoPseudonimo, rdoCpfCnpj;
    /**
     * Grouping keeps the five options mutually exclusive, and because rdoNome starts selected
     * there is always one selected, which the if/else chain in sqlTitulares relies on to fill the
     * parenthesised clause.
     */
    private ButtonGroup bgFiltroTitular;
    /**
     * Index 0 is an empty entry meaning "no classification filter"; limparResultados resets to it.
     */
    private JComboBox<String> cboClassificacao;

    private JPanel pnlFiltrosEcad;
    /**
     * Decides both which remote endpoint apiEcad calls and the shape of the rows it builds; it
     * only matters on the ECAD tab.
     */
    private JComboBox<String> cboFiltroEcad;

    /**
     * Filled by criarAba, one entry per tab, keyed by the plain tab title without the " (n)"
     * count; executarBusca, the worker's process() and limparResultados all look models up here.
     */
    private Map<String, DefaultTableModel> modelosMap = new HashMap<>();
    /**
     * Same keys as modelosMap; only configurarFormatacaoTabelas reads it, to reach each JTable's
     * column model.
     */
    private Map<String, JTable> tabelasMap = new HashMap<>();

    /**
     * Builds everything in a fixed order: the look and feel first so new components pick it up,
     * then components, layout and listeners, because construirLayout and configurarEventos use
     * fields that inicializarComponentes creates.
     */
    public BuscaGeral(String usuarioLogado) {
        // Arguments are title, not resizable, closable, maximizable and iconifiable.
        super("Busca Geral do Sistema", false, true, true, true);
        this.usuarioLogado = usuarioLogado;
        // Sets the platform look and feel globally for the application, not only for this frame,
        // and must run before any component below is created to affect them.
        aplicarTemaWindows();
        setSize(1000, 600); 
        // This path uses "interfaces" while the others use "interface"; getIcone16 retries with
        // the second spelling, so both forms resolve to the same resource folder.
        setFrameIcon(getIcone16("/icones/interfaces/Buscar.png"));
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        // The frame has no desktop pane until the caller adds it, so centering is deferred to a
        // later event-thread turn; if it is still not in a desktop pane by then, it keeps its
        // default location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                // Centers against the desktop; for example a 1200x800 desktop and this 1000x600
                // frame give location (100, 100). A desktop smaller than the frame yields negative
                // coordinates.
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    /**
     * Creates every control and all nine result tabs, then formats their tables; tabs are added in
     * the order written here, so Titulares becomes index 0 and is the tab selected at start.
     */
    private void inicializarComponentes() {
        // --- 1. Toolbar ---
        btnBuscar = criarBotaoToolbar("/icones/interface/Buscar.png", "Executar Pesquisa Geral");
        btnLimpar = criarBotaoToolbar("/icones/interface/Excluir.png", "Limpar Resultados e Campos");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar Busca");

        // --- 2. Painel Superior ---
        txtTermoBusca = new JTextField();
        txtTermoBusca.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        
        btnPesquisarForm = new JButton("Pesquisar", getIcone16("/icones/interface/Buscar.png"));
        btnPesquisarForm.setFont(new Font("Segoe UI", Font.BOLD, 12));

        progressBar = new JProgressBar();
        // Indeterminate mode animates without a known total, since the queries report no progress,
        // only completion.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false); 

        // --- 3. Filtros Dinâmicos ---
        
        // Painel de Filtros para TITULARES
        rdoNome = new JRadioButton("Nome", true);
        rdoCodigo = new JRadioButton("C\u00f3digo");
        rdoFantasia = new JRadioButton("Fantasia");
        rdoPseudonimo = new JRadioButton("Pseud\u00f4nimo");
        rdoCpfCnpj = new JRadioButton("CPF/CNPJ");
        bgFiltroTitular = new ButtonGroup();
        bgFiltroTitular.add(rdoNome); bgFiltroTitular.add(rdoCodigo); bgFiltroTitular.add(rdoFantasia); 
        bgFiltroTitular.add(rdoPseudonimo); bgFiltroTitular.add(rdoCpfCnpj);

        // Entries other than the empty one must match the string comparisons in sqlTitulares
        // exactly, accents included, or the filter is silently dropped.
        cboClassificacao = new JComboBox<>(new String[]{"", "Autor", "Int\u00e9rprete", "M\u00fasico", "Editora", "Produtor"});
        
        // Seven columns: five radio buttons, the label aligned right, and a last growing column
        // that holds the fixed-width combo.
        pnlFiltrosTitulares = new JPanel(new MigLayout("insets 0", "[][][][][][right][grow]", "[]"));
        pnlFiltrosTitulares.setOpaque(false);
        pnlFiltrosTitulares.add(rdoNome); pnlFiltrosTitulares.add(rdoCodigo); pnlFiltrosTitulares.add(rdoFantasia);
        pnlFiltrosTitulares.add(rdoPseudonimo); pnlFiltrosTitulares.add(rdoCpfCnpj);
        pnlFiltrosTitulares.add(criarLabelAzul("Classifica\u00e7\u00e3o:"), "gapleft 15");
        // The "!" makes 150 a fixed width, so the combo does not stretch with the frame.
        pnlFiltrosTitulares.add(cboClassificacao, "w 150!");

        // Garantir que seja visível de cara
        pnlFiltrosTitulares.setVisible(true);

        // Painel de Filtros para ECAD
        cboFiltroEcad = new JComboBox<>(new String[]{"Titulares", "Obras", "Fonograma"});
        // Two columns: label, then a growing column where the combo sits at a fixed 150 pixels.
        pnlFiltrosEcad = new JPanel(new MigLayout("insets 0", "[][grow]", "[]"));
        pnlFiltrosEcad.setOpaque(false);
        pnlFiltrosEcad.add(criarLabelAzul("Pesquisar por:"));
        pnlFiltrosEcad.add(cboFiltroEcad, "w 150!");
        
        // Starts hidden because the first tab is Titulares; the tab change listener is registered
        // only later in configurarEventos, so this initial state has to be set by hand here.
        pnlFiltrosEcad.setVisible(false);

        // --- 4. Abas ---
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        // Aba 1: Titulares
        criarAba("Titulares", "/icones/titulares/Cadastro.png", 
            new String[]{"ID", "Cod. Titular", "Nome Completo", "Pseud\u00f4nimo", "Tipo Cad.", "Dt. Cadastro", "HIDDEN_CPF", "HIDDEN_CLASS", "HIDDEN_IPI", "HIDDEN_ECAD", "Fonte"});

        // Aba 2: Coletivos
        criarAba("Coletivos", "/icones/coletivos/Coletivos.png", 
            new String[]{"ID", "C\u00f3digo", "Nome do Coletivo", "Tipo", "Pseud\u00f4nimo", "Fonte"});

        // Aba 3: Contratos
        criarAba("Contratos", "/icones/contrato/Contrato.png", 
            new String[]{"ID", "C\u00f3digo", "Contratante Principal", "Objeto / Descri\u00e7\u00e3o", "In\u00edcio", "T\u00e9rmino", "Situa\u00e7\u00e3o", "Fonte"});

        // Aba 4: Obras
        criarAba("Obras Musicais", "/icones/obramusical/ObraMusical.png", 
            new String[]{"ID", "C\u00f3digo", "T\u00edtulo da Obra", "ISWC", "ECAD", "Tipo", "Cadastro", "Situa\u00e7\u00e3o", "Fonte"});

        // Aba 5: Pout-Pourri
        criarAba("Pout-Pourri", "/icones/poutpourri/PoutPourri.png", 
            new String[]{"ID", "C\u00f3digo", "T\u00edtulo", "Dura\u00e7\u00e3o Total", "ISWC", "C\u00f3d. ECAD", "Fonte"});

        // Aba 6: Fonogramas
        criarAba("Fonogramas", "/icones/fonogramas/Fonograma.png", 
            new String[]{"ID", "C\u00f3digo", "Obra / Pot-Pourri", "ISRC", "Int\u00e9rprete", "Tipo Grava\u00e7\u00e3o", "Data Cadastro", "Situa\u00e7\u00e3o", "Fonte"});

        // Aba 7: Distribuições
        criarAba("Distribui\u00e7\u00f5es", "/icones/distribuicao/Distribuicao.png", 
            new String[]{"ID", "C\u00f3digo", "Distribui\u00e7\u00e3o", "UPC", "Artista Principal", "Lan\u00e7amento", "Situa\u00e7\u00e3o", "Fonte"});
            
        // Aba API: Receita
        criarAba("CNPJ - Receita Federal", "/icones/interface/RFB.png", 
            new String[]{"ID_Virtual", "Raz\u00e3o Social", "Fantasia", "CNPJ", "Situa\u00e7\u00e3o (RFB)", "Fonte"});

        // Aba API: ECAD
        criarAba("ECAD", "/icones/sistema/LogoEcad.png", 
            new String[]{"ID_Virtual_Abramus", "C\u00f3digo Ecad", "Titular", "CPF/CNPJ", "Tipo", "Pseud\u00f4nimo", "Data Cadastro", "Fonte"});

        // Must run after all criarAba calls, because it fetches each JTable from tabelasMap by
        // title and would get null for a tab not yet created.
        configurarFormatacaoTabelas();
    }

    /**
     * Lays out a toolbar at the top and, in the center, the parameters box above the tabbed
     * results.
     */
    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // Non-floatable, so the toolbar cannot be dragged out of the internal frame.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnBuscar); 
        toolBar.addSeparator(); 
        toolBar.add(btnLimpar); 
        toolBar.addSeparator(); 
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // The 5-pixel vertical gap separates the parameters box from the tabs; the empty border
        // pads the whole area by 10 pixels.
        JPanel pnlCentro = new JPanel(new BorderLayout(0, 5));
        pnlCentro.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Painel de Parâmetros
        JPanel pnlBusca = criarPainelComBordaAzul("Par\u00e2metros de Pesquisa");
        // Row constraint "[]0[]" removes the gap between the term row and the filter row; column 1
        // grows so the text field takes the spare width.
        pnlBusca.setLayout(new MigLayout("fillx, insets 5", "[][grow][][]", "[]0[]"));

        // Linha 1: Campo Busca
        pnlBusca.add(criarLabelAzul("Termo de Busca:"), "cell 0 0");
        pnlBusca.add(txtTermoBusca, "cell 1 0, growx");
        // Fixed height of 26 keeps the button and the progress bar beside it the same height.
        pnlBusca.add(btnPesquisarForm, "cell 2 0, h 26!");
        // Largura fixa para a barra de progresso
        pnlBusca.add(progressBar, "cell 3 0, w 150!, h 26!");

        // Linha 2: Filtros Específicos, ocupando as 4 colunas
        pnlBusca.add(pnlFiltrosTitulares, "cell 0 1 4 1, growx, hidemode 3");
        // Both filter panels are placed in the same spanning cell; the tab listener keeps at most
        // one of them visible, and the hidemode settings make the hidden one collapse instead of
        // reserving space.
        pnlBusca.add(pnlFiltrosEcad, "cell 0 1 4 1, growx, hidemode 2");

        pnlCentro.add(pnlBusca, BorderLayout.NORTH);
        pnlCentro.add(tabbedPane, BorderLayout.CENTER);

        getContentPane().add(pnlCentro, BorderLayout.CENTER);
    }

    /**
     * Wires the toolbar, the form button and Enter in the text field to the same handlers, and
     * ties the filter panels to the selected tab.
     */
    private void configurarEventos() {
        // dispose() closes and removes this internal frame; a search worker still running keeps
        // going in the background.
        btnFechar.addActionListener(e -> dispose());
        
        btnLimpar.addActionListener(e -> limparResultados());
        
        // Botão Toolbar e Botão Pesquisar executam a mesma lógica
        btnBuscar.addActionListener(e -> executarBusca());
        // Both buttons and Enter in the field call executarBusca; habilitarBotoesBusca disables
        // all three during a search so a second worker cannot start for the same click.
        btnPesquisarForm.addActionListener(e -> executarBusca());
        
        // Enter no campo de texto
        txtTermoBusca.addActionListener(e -> executarBusca());

        // Fires on every tab switch; only the Titulares and ECAD tabs have extra filters, so on
        // any other tab both panels are hidden.
        tabbedPane.addChangeListener(e -> {
            // Titles gain a count after a search, so "Titulares (37)" is reduced to "Titulares"
            // before comparing.
            String titulo = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex()).replaceAll(" \\([0-9]+\\)", "");
            pnlFiltrosTitulares.setVisible("Titulares".equals(titulo));
            pnlFiltrosEcad.setVisible("ECAD".equals(titulo));
        });
    }

    /**
     * Hides id and "Fonte" columns, sets preferred widths and centers short code and date columns,
     * per table. Hidden columns stay in the model, so abrirRegistro can still read them by model
     * index.
     */
    private void configurarFormatacaoTabelas() {
        // One renderer instance is shared by every centered column; DefaultTableCellRenderer
        // reconfigures itself for each cell it paints, so sharing is harmless.
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);

        // 1. Titulares
        JTable tTit = tabelasMap.get("Titulares");
        // Column 0 (id) and columns 6 to 10 (CPF, classification, IPI, ECAD codes, Fonte) are
        // carried in each row but never displayed.
        ocultarColuna(tTit, 0); ocultarColuna(tTit, 6); ocultarColuna(tTit, 7); ocultarColuna(tTit, 8); ocultarColuna(tTit, 9); ocultarColuna(tTit, 10);
        // Preferred widths are hints; with the JTable default auto-resize mode the table still
        // fits the columns to the viewport width.
        definirLarguraCol(tTit, 1, 60);  definirLarguraCol(tTit, 2, 250); definirLarguraCol(tTit, 3, 160);
        definirLarguraCol(tTit, 4, 50);  definirLarguraCol(tTit, 5, 80);
        tTit.getColumnModel().getColumn(1).setCellRenderer(center); tTit.getColumnModel().getColumn(4).setCellRenderer(center); tTit.getColumnModel().getColumn(5).setCellRenderer(center);

        // 2. Coletivos
        JTable tCol = tabelasMap.get("Coletivos");
        // Hides the id and the trailing Fonte column, which abrirRegistro reads to choose the
        // viewer.
        ocultarColuna(tCol, 0); ocultarColuna(tCol, 5);
        definirLarguraCol(tCol, 1, 100); definirLarguraCol(tCol, 2, 350); definirLarguraCol(tCol, 3, 150); definirLarguraCol(tCol, 4, 200);
        tCol.getColumnModel().getColumn(1).setCellRenderer(center); tCol.getColumnModel().getColumn(3).setCellRenderer(center);

        // 3. Contratos
        JTable tCon = tabelasMap.get("Contratos");
        // Contratos rows have eight values; index 7 is Fonte and is hidden along with the id.
        ocultarColuna(tCon, 0); ocultarColuna(tCon, 7);
        definirLarguraCol(tCon, 1, 100); definirLarguraCol(tCon, 2, 220); definirLarguraCol(tCon, 3, 250);
        definirLarguraCol(tCon, 4, 90);  definirLarguraCol(tCon, 5, 90);  definirLarguraCol(tCon, 6, 100);
        tCon.getColumnModel().getColumn(1).setCellRenderer(center); tCon.getColumnModel().getColumn(4).setCellRenderer(center); tCon.getColumnModel().getColumn(5).setCellRenderer(center); tCon.getColumnModel().getColumn(6).setCellRenderer(center);

        // 4. Obras
        JTable tObr = tabelasMap.get("Obras Musicais");
        // Obras rows have nine values; index 8 is Fonte.
        ocultarColuna(tObr, 0); ocultarColuna(tObr, 8);
        definirLarguraCol(tObr, 1, 70);  definirLarguraCol(tObr, 2, 230); definirLarguraCol(tObr, 3, 100);
        definirLarguraCol(tObr, 4, 100); definirLarguraCol(tObr, 5, 80);  definirLarguraCol(tObr, 6, 85); definirLarguraCol(tObr, 7, 85);
        tObr.getColumnModel().getColumn(1).setCellRenderer(center); tObr.getColumnModel().getColumn(6).setCellRenderer(center); 

        // 5. Pout-Pourri
        JTable tPou = tabelasMap.get("Pout-Pourri");
        // Pout-Pourri rows have seven values; index 6 is Fonte.
        ocultarColuna(tPou, 0); ocultarColuna(tPou, 6);
        definirLarguraCol(tPou, 1, 100); definirLarguraCol(tPou, 2, 350); definirLarguraCol(tPou, 3, 100);
        tPou.getColumnModel().getColumn(1).setCellRenderer(center); tPou.getColumnModel().getColumn(3).setCellRenderer(center);
        tPou.getColumnModel().getColumn(4).setCellRenderer(center); tPou.getColumnModel().getColumn(5).setCellRenderer(center);

        // 6. Fonogramas
        JTable tFon = tabelasMap.get("Fonogramas");
        // Fonogramas rows have nine values; index 8 is Fonte. No columns are centered in this
        // table.
        ocultarColuna(tFon, 0); ocultarColuna(tFon, 8);
        definirLarguraCol(tFon, 1, 90); definirLarguraCol(tFon, 2, 200); definirLarguraCol(tFon, 3, 100);
        definirLarguraCol(tFon, 4, 200); definirLarguraCol(tFon, 5, 100); definirLarguraCol(tFon, 6, 80); definirLarguraCol(tFon, 7, 80);

        // 7. Distribuições
        JTable tDis = tabelasMap.get("Distribui\u00e7\u00f5es");
        // Distribuições rows have eight values; index 7 is Fonte.
        ocultarColuna(tDis, 0); ocultarColuna(tDis, 7);
        definirLarguraCol(tDis, 1, 70);  definirLarguraCol(tDis, 2, 250); definirLarguraCol(tDis, 3, 110);
        definirLarguraCol(tDis, 4, 250); definirLarguraCol(tDis, 5, 80);  definirLarguraCol(tDis, 6, 100);
        tDis.getColumnModel().getColumn(1).setCellRenderer(center); tDis.getColumnModel().getColumn(3).setCellRenderer(center);
        tDis.getColumnModel().getColumn(5).setCellRenderer(center); tDis.getColumnModel().getColumn(6).setCellRenderer(center);

        // 8. ECAD (API)
        JTable tEcad = tabelasMap.get("ECAD");
        // Column 0 holds the code that abrirRegistro passes to the ECAD viewer and column 7 the
        // Fonte; both are hidden. The Receita tab gets no formatting at all, so all of its columns
        // stay visible.
        ocultarColuna(tEcad, 0); ocultarColuna(tEcad, 7);
        definirLarguraCol(tEcad, 1, 100); definirLarguraCol(tEcad, 2, 250); definirLarguraCol(tEcad, 3, 120);
        definirLarguraCol(tEcad, 4, 60);  definirLarguraCol(tEcad, 5, 180); definirLarguraCol(tEcad, 6, 100);
        tEcad.getColumnModel().getColumn(1).setCellRenderer(center); tEcad.getColumnModel().getColumn(3).setCellRenderer(center);
        tEcad.getColumnModel().getColumn(4).setCellRenderer(center); tEcad.getColumnModel().getColumn(6).setCellRenderer(center);
    }

    // --- LÓGICA DE BUSCA ---
    private void executarBusca() {
        // Reads the term and active tab on the event thread, clears that tab, and starts a worker
        // whose doInBackground picks the query by tab title; rows come back through
        // publish/process and done() restores the controls and writes the row count into the tab
        // title.
        String termo = txtTermoBusca.getText().trim();
        
        int indexAbaAtiva = tabbedPane.getSelectedIndex();

        // Strips a previous " (n)" so the title matches the keys in modelosMap and the switch
        // cases below.
        String abaAtiva = tabbedPane.getTitleAt(indexAbaAtiva).replaceAll(" \\([0-9]+\\)", "");

        // Only the two online lookups refuse an empty term; the database tabs run with no WHERE
        // term and list up to 500 rows.
        if (termo.isEmpty() && abaAtiva.equals("CNPJ - Receita Federal")) {
            JOptionPane.showMessageDialog(this, "Digite o CNPJ para pesquisar na Receita Federal.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (termo.isEmpty() && abaAtiva.equals("ECAD")) {
            JOptionPane.showMessageDialog(this, "Digite o termo para pesquisar no ECAD.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }

        habilitarBotoesBusca(false);
        progressBar.setVisible(true);
        // Only the active tab is cleared; results already shown on other tabs stay until
        // limparResultados or a search on that tab.
        modelosMap.get(abaAtiva).setRowCount(0);

        // A consulta roda em segundo plano; as linhas são publicadas e adicionadas à tabela no EDT
        SwingWorker<Void, Object[]> worker = new SwingWorker<Void, Object[]>() {
            // Written in doInBackground and read in done(); done() reads it only after get()
            // returns, which orders the write before the read.
            private int total;

            @Override
            protected Void doInBackground() throws Exception {
                // Starts as an empty list so a title matching no case still publishes nothing and
                // reports a count of 0.
                List<Object[]> rows = new ArrayList<>();
                switch (abaAtiva) {
                    case "Titulares": rows = sqlTitulares(termo); break;
                    case "Coletivos": rows = sqlColetivos(termo); break;
                    case "Contratos": rows = sqlContratos(termo); break;
                    case "Obras Musicais": rows = sqlObras(termo); break;
                    case "Pout-Pourri": rows = sqlPoutPourri(termo); break;
                    case "Fonogramas": rows = sqlFonogramas(termo); break;
                    case "Distribui\u00e7\u00f5es": rows = sqlDistribuicoes(termo); break;
                    case "CNPJ - Receita Federal": rows = apiReceita(termo); break;
                    // The ECAD filter is read when the worker runs, not when the search was
                    // clicked.
                    case "ECAD": rows = apiEcad(termo, (String)cboFiltroEcad.getSelectedItem()); break;
                }
                
                // Cada linha publicada leva na primeira posição o nome da aba de destino
                for (Object[] r : rows) {
                    // Prepends the target tab, so an 11-value Titulares row becomes a 12-value
                    // array with "Titulares" at index 0; rows still reach the right tab if the
                    // user switches tabs before they arrive.
                    Object[] rowWithTarget = new Object[r.length + 1];
                    rowWithTarget[0] = abaAtiva;
                    System.arraycopy(r, 0, rowWithTarget, 1, r.length);
                    publish(rowWithTarget);
                }
                // Counts every row produced, not only the rows that process() actually added.
                total = rows.size();
                return null;
            }

            @Override
            protected void process(List<Object[]> chunks) {
                // Remove o nome da aba e adiciona a linha ao modelo correspondente
                for (Object[] rowWithTarget : chunks) {
                    String targetTab = (String) rowWithTarget[0];
                    // A tag without a registered model is skipped instead of throwing on the event
                    // thread.
                    DefaultTableModel modeloTarget = modelosMap.get(targetTab);
                    if(modeloTarget != null) {
                        Object[] actualRow = new Object[rowWithTarget.length - 1];
                        System.arraycopy(rowWithTarget, 1, actualRow, 0, actualRow.length);
                        modeloTarget.addRow(actualRow);
                    }
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread after doInBackground ends, whether it finished normally
                // or threw, so the controls are always re-enabled.
                habilitarBotoesBusca(true);
                progressBar.setVisible(false);
                txtTermoBusca.requestFocus();
                // get() rethrows a failure from doInBackground (the sql methods wrap SQL errors in
                // RuntimeException) as an ExecutionException; in that case the title keeps no
                // count and the message is shown instead.
                try {
                    get();
                    // With 37 rows the tab reads "Titulares (37)"; abaAtiva was already stripped,
                    // so repeated searches replace the count rather than stacking them.
                    tabbedPane.setTitleAt(indexAbaAtiva, abaAtiva + " (" + total + ")");
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(BuscaGeral.this, "Erro na Busca:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // execute() returns at once; this method ends while the query runs on a worker thread.
        worker.execute();
    }

    /**
     * Called with false before a search and with true in done(); disabling the field and both
     * buttons blocks the three ways of starting another search.
     */
    private void habilitarBotoesBusca(boolean hab) {
        btnBuscar.setEnabled(hab); btnPesquisarForm.setEnabled(hab); txtTermoBusca.setEnabled(hab);
        pnlFiltrosTitulares.setEnabled(hab); pnlFiltrosEcad.setEnabled(hab);
    }

    // --- SQLS DO BANCO DE DADOS ---
    private List<Object[]> sqlTitulares(String termo) {
        // Builds a query on tbltitulares with an optional LIKE on the column chosen by the radio
        // buttons and an optional classification flag, then maps each row to the eleven Titulares
        // columns, the last being the "Titular" tag.
        List<Object[]> lista = new ArrayList<>();
        
        
        // t.* is needed because the loop reads several flag, type and code columns that are not
        // listed one by one.
        StringBuilder sql = new StringBuilder("SELECT t.*, p.nome_pseudonimo FROM tbltitulares t ");
        // Left join keeps titulares that have no principal pseudonym; their nome_pseudonimo comes
        // back null.
        sql.append("LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 ");
        // "WHERE 1=1" lets every optional condition below start with AND, whether or not any
        // precede it.
        sql.append("WHERE 1=1 ");
        
        // The only "?" in this query is inside this block, so parameter 1 is bound below under the
        // same empty-term test.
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
        
        // Independent of the term: with an empty term and "Autor" selected, the query lists every
        // author up to the limit.
        String classif = (String) cboClassificacao.getSelectedItem();
        if (classif != null && !classif.isEmpty()) {
            if(classif.equals("Autor")) sql.append("AND t.is_autor = 1 ");
            else if(classif.equals("Int\u00e9rprete")) sql.append("AND t.is_interprete = 1 ");
            else if(classif.equals("M\u00fasico")) sql.append("AND t.is_musico = 1 ");
            else if(classif.equals("Editora")) sql.append("AND t.is_editor = 1 ");
            else if(classif.equals("Produtor")) sql.append("AND t.is_produtor = 1 ");
        }
        // Caps the result at 500 rows, so the tab count never exceeds 500 even when more match.
        sql.append("ORDER BY t.nome_completo ASC LIMIT 500");

        // A new connection is opened per search and closed by try-with-resources; getConexao
        // rereads the config and decrypts the password each time.
        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            // Wraps the term in % on both sides, so "silva" matches any value containing it.
            if (!termo.isEmpty()) ps.setString(1, "%" + termo + "%");
            try (ResultSet rs = ps.executeQuery()) {
                // A new formatter per call, because SimpleDateFormat is not thread-safe and these
                // methods run on worker threads.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while(rs.next()) {
                    // Collects every set flag, so a titular who is both author and performer shows
                    // "Autor, Intérprete"; with no flags the column is an empty string.
                    List<String> cls = new ArrayList<>();
                    if(rs.getBoolean("is_autor")) cls.add("Autor");
                    if(rs.getBoolean("is_interprete")) cls.add("Int\u00e9rprete");
                    if(rs.getBoolean("is_musico")) cls.add("M\u00fasico");
                    if(rs.getBoolean("is_editor")) cls.add("Editora");
                    if(rs.getBoolean("is_produtor")) cls.add("Produtor");

                    String pseudo = rs.getString("nome_pseudonimo");
                    // A legal entity with no principal pseudonym shows its trade name in the
                    // pseudonym column instead; individuals are left blank.
                    if(pseudo == null && "Jur\u00eddica".equalsIgnoreCase(rs.getString("tipo_pessoa"))) {
                        pseudo = rs.getString("nome_fantasia");
                    }

                    // Any tipo_pessoa other than "Física", null included, is shown as "Jurídica".
                    lista.add(new Object[]{
                        rs.getInt("id_titular"), rs.getString("codigo"), rs.getString("nome_completo"),
                        pseudo != null ? pseudo : "",
                        "F\u00edsica".equalsIgnoreCase(rs.getString("tipo_pessoa")) ? "F\u00edsica" : "Jur\u00eddica",
                        rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "",
                        rs.getString("cpf_cnpj"),
                        String.join(", ", cls),
                        rs.getString("cod_ipi"), rs.getString("cod_ecad"),
                        "Titular"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    // SQL DE COLETIVOS
    private List<Object[]> sqlColetivos(String termo) {
        // Searches collectives by name or code and tags each row "Coletivo" in the trailing Fonte
        // position.
        List<Object[]> lista = new ArrayList<>();
        String sql = "SELECT id_coletivo, codigo, nome_coletivo, tipo_coletivo, pseudonimo FROM tblcoletivos WHERE 1=1 ";
        // Both placeholders receive the same %term% pattern, bound in order below.
        if(!termo.isEmpty()) sql += "AND (nome_coletivo LIKE ? OR codigo LIKE ?) ";
        sql += "ORDER BY nome_coletivo ASC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if(!termo.isEmpty()) {
                ps.setString(1, "%" + termo + "%");
                ps.setString(2, "%" + termo + "%");
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(new Object[]{
                        rs.getInt("id_coletivo"), rs.getString("codigo"), rs.getString("nome_coletivo"),
                        rs.getString("tipo_coletivo"), rs.getString("pseudonimo"), "Coletivo"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    private List<Object[]> sqlContratos(String termo) {
        List<Object[]> lista = new ArrayList<>();
        // The correlated subquery takes one party with role CONTRATANTE per contract; LIMIT 1
        // keeps it single-valued when several exist, and a contract with none gets null.
        String sql = "SELECT c.id, c.codigo, c.objeto, c.data_inicio, c.data_termino, c.situacao, " +
                      "(SELECT p.nome FROM tblcontrato_partes p WHERE p.id_contrato = c.id AND p.papel = 'CONTRATANTE' LIMIT 1) as nome_contratante " +
                      "FROM tblcontratos c WHERE 1=1 ";
        // The EXISTS clause also matches contracts where any party's name, not only the
        // contracting one, contains the term; the three placeholders are bound in the order they
        // appear.
        if (!termo.isEmpty()) sql += "AND (c.codigo LIKE ? OR c.objeto LIKE ? OR EXISTS (SELECT 1 FROM tblcontrato_partes p2 WHERE p2.id_contrato = c.id AND p2.nome LIKE ?)) ";
        // Newest contracts first, by registration date, then capped at 500.
        sql += "ORDER BY c.data_cadastro DESC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!termo.isEmpty()) {
                String l = "%" + termo + "%";
                ps.setString(1, l); ps.setString(2, l); ps.setString(3, l);
            }
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    // Null from the subquery becomes "(Sem Contratante)" so the column never shows
                    // blank for a missing party.
                    String ct = rs.getString("nome_contratante");
                    lista.add(new Object[]{
                        rs.getInt("id"), rs.getString("codigo"), ct != null ? ct : "(Sem Contratante)",
                        rs.getString("objeto"),
                        rs.getDate("data_inicio") != null ? sdf.format(rs.getDate("data_inicio")) : "",
                        rs.getDate("data_termino") != null ? sdf.format(rs.getDate("data_termino")) : "",
                        rs.getString("situacao"), "Contrato"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    private List<Object[]> sqlObras(String termo) {
        List<Object[]> lista = new ArrayList<>();
        // The subtitle join yields one row per subtitle; DISTINCT collapses them, so a work with
        // three subtitles still appears once.
        String sql = "SELECT DISTINCT o.id, o.codigo_obra, o.titulo, o.iswc, o.cod_ecad, o.tipo_obra, o.data_cadastro, o.situacao " +
                      "FROM tblobras o LEFT JOIN tblobras_subtitulos s ON o.id = s.id_obra WHERE 1=1 ";
        // Five placeholders, filled by the loop below; a match in any single subtitle is enough to
        // return the work.
        if (!termo.isEmpty()) sql += "AND (o.titulo LIKE ? OR o.codigo_obra LIKE ? OR o.cod_ecad LIKE ? OR o.iswc LIKE ? OR s.subtitulo LIKE ?) ";
        sql += "ORDER BY o.titulo ASC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!termo.isEmpty()) {
                String l = "%" + termo + "%";
                for (int i = 1; i <= 5; i++) ps.setString(i, l);
            }
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    lista.add(new Object[]{
                        rs.getInt("id"), rs.getString("codigo_obra"), rs.getString("titulo"),
                        rs.getString("iswc"), rs.getString("cod_ecad"), rs.getString("tipo_obra"),
                        rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "",
                        rs.getString("situacao"), "Obra"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    private List<Object[]> sqlPoutPourri(String termo) {
        List<Object[]> lista = new ArrayList<>();
        // Only pout-pourri columns are searched; no joins are involved.
        String sql = "SELECT id, codigo_poutpourri, titulo, duracao_total, iswc, cod_ecad FROM tblpoutpourri WHERE 1=1 ";
        if (!termo.isEmpty()) sql += "AND (titulo LIKE ? OR codigo_poutpourri LIKE ? OR iswc LIKE ? OR cod_ecad LIKE ?) ";
        sql += "ORDER BY data_cadastro DESC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!termo.isEmpty()) {
                String l = "%" + termo + "%";
                // Binds the same pattern to the four placeholders in order.
                for (int i = 1; i <= 4; i++) ps.setString(i, l);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(new Object[]{
                        rs.getInt("id"), rs.getString("codigo_poutpourri"), rs.getString("titulo"),
                        rs.getString("duracao_total"), rs.getString("iswc"), rs.getString("cod_ecad"), "PoutPourri"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    private List<Object[]> sqlFonogramas(String termo) {
        List<Object[]> lista = new ArrayList<>();
        // Left joins keep fonogramas that lack a performer, a work or a pout-pourri; those columns
        // come back null.
        String sql = "SELECT f.id_fonograma, f.codigo_fonograma, f.isrc, f.tipo_gravacao, f.data_cadastro, f.situacao, " +
                      "t.nome_completo AS nome_interprete, o.titulo AS titulo_obra, p.titulo AS titulo_poutpourri " +
                      "FROM tblfonogramas f LEFT JOIN tbltitulares t ON f.id_interprete_principal = t.id_titular " +
                      "LEFT JOIN tblobras o ON f.id_obra_musical = o.id LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id WHERE 1=1 ";
        // The term is matched against the code, ISRC, performer name and both possible titles.
        if (!termo.isEmpty()) sql += "AND (f.codigo_fonograma LIKE ? OR f.isrc LIKE ? OR t.nome_completo LIKE ? OR o.titulo LIKE ? OR p.titulo LIKE ?) ";
        sql += "ORDER BY f.data_cadastro DESC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!termo.isEmpty()) {
                String l = "%" + termo + "%";
                for (int i = 1; i <= 5; i++) ps.setString(i, l);
            }
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    // Prefers the work title, falls back to the pout-pourri title, and shows "Não
                    // vinculado" when both are null.
                    String obP = rs.getString("titulo_obra") != null ? rs.getString("titulo_obra") : (rs.getString("titulo_poutpourri") != null ? rs.getString("titulo_poutpourri") : "N\u00e3o vinculado");
                    lista.add(new Object[]{
                        rs.getInt("id_fonograma"), rs.getString("codigo_fonograma"), obP, rs.getString("isrc"),
                        rs.getString("nome_interprete"), rs.getString("tipo_gravacao"),
                        rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "",
                        rs.getString("situacao"), "Fonograma"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    private List<Object[]> sqlDistribuicoes(String termo) {
        List<Object[]> lista = new ArrayList<>();
        // The artist id points to a collective or a titular depending on tipo_artista_origem, so
        // each join is conditioned on it and at most one side matches; COALESCE then takes
        // whichever name is present.
        String sql = "SELECT d.id, d.codigo_distribuicao, d.nome_distribuicao, d.codigo_upc, d.data_lancamento, d.situacao, " +
                      "COALESCE(c.nome_coletivo, t.nome_completo) AS nome_artista_final " +
                      "FROM tbldistribuicoes d " +
                      "LEFT JOIN tbltitulares t ON d.id_artista = t.id_titular AND d.tipo_artista_origem <> 'Coletivo' " +
                      "LEFT JOIN tblcoletivos c ON d.id_artista = c.id_coletivo AND d.tipo_artista_origem = 'Coletivo' WHERE 1=1 ";
        // Matching on both names lets the term find a distribution by its artist whichever kind
        // the artist is.
        if (!termo.isEmpty()) sql += "AND (d.codigo_distribuicao LIKE ? OR d.nome_distribuicao LIKE ? OR d.codigo_upc LIKE ? OR t.nome_completo LIKE ? OR c.nome_coletivo LIKE ?) ";
        sql += "ORDER BY d.nome_distribuicao ASC LIMIT 500";

        try (Connection conn = getConexao(); PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!termo.isEmpty()) {
                String l = "%" + termo + "%";
                for (int i = 1; i <= 5; i++) ps.setString(i, l);
            }
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    // A null combined artist name, meaning neither join matched, is shown as "NÃO
                    // INFORMADO".
                    lista.add(new Object[]{
                        rs.getInt("id"), rs.getString("codigo_distribuicao"), rs.getString("nome_distribuicao"),
                        rs.getString("codigo_upc"), rs.getString("nome_artista_final") != null ? rs.getString("nome_artista_final") : "N\u00c3O INFORMADO",
                        rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "",
                        rs.getString("situacao"), "Distribuicao"
                    });
                }
            }
        } catch (Exception ex) { throw new RuntimeException(ex); }
        return lista;
    }

    // --- API RECEITA FEDERAL ---
    private List<Object[]> apiReceita(String termo) {
        // Looks up one CNPJ over HTTP and returns at most one row tagged "API_RECEITA"; any other
        // outcome, including every exception, yields an empty list and so a count of 0 with no
        // error dialog.
        List<Object[]> lista = new ArrayList<>();
        // Drops every non-digit, so a CNPJ typed with dots, slash and dash still yields its bare
        // 14 digits.
        String cnpj = termo.replaceAll("[^0-9]", "");
        // Anything other than exactly 14 digits is not queried at all.
        if(cnpj.length() != 14) return lista; 

        try {
            URL url = new URL("https://minhareceita.org/" + cnpj);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Sends a browser-like User-Agent header with the request.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            // Only HTTP 200 is parsed; other status codes fall through to an empty list.
            if (conn.getResponseCode() == 200) {
                try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    // Lines are joined without separators, which is fine for JSON since line
                    // breaks there are only whitespace.
                    String jsonResposta = br.lines().collect(Collectors.joining());
                    Gson gson = new Gson();
                    EmpresaDTO emp = gson.fromJson(jsonResposta, EmpresaDTO.class);
                    
                    // Column order matches the Receita tab; abrirRegistro later reads the CNPJ
                    // from index 3 and the "API_RECEITA" tag from the last column.
                    lista.add(new Object[]{
                        "ID_VIRTUAL", emp.razaoSocial, emp.nomeFantasia, emp.cnpj, emp.situacao, "API_RECEITA"
                    });
                }
            }
        } catch (Exception ex) {
            // ignora
        }
        return lista;
    }

    private static class EmpresaDTO { @SerializedName("razao_social") String razaoSocial; @SerializedName("nome_fantasia") String nomeFantasia; String cnpj; @SerializedName("descricao_situacao_cadastral") String situacao; }

    // --- API ECAD ---
    private List<Object[]> apiEcad(String termo, String tipo) {
        // Calls one of two endpoints depending on tipo, parses a resultado.content list, and
        // builds eight-value rows whose meaning depends on tipo; failures are printed to stderr
        // and return the rows gathered so far, usually none.
        List<Object[]> lista = new ArrayList<>();
        // "Obras" and "Fonograma" query the company ECAD APIs that ConsultaECAD uses for them.
        String api = "Obras".equals(tipo) ? "obra-musical" : "fonograma";

        try {
            // Encoding lets spaces, accents and symbols in the term travel safely as a
            // query-string value.
            String encodedTermo = java.net.URLEncoder.encode(termo, "UTF-8");
            // "Titulares" uses its own endpoint; for the other two types the api segment chosen
            // above completes the path, so with "Titulares" that variable is unused.
            URL url = new URL("Titulares".equals(tipo) ? "http://api.ecad-proxy.example/ecad/titular/index.php?q=" + encodedTermo
                    : "http://aplicacao.example/api/ecad/" + api + "/api.php?termo=" + encodedTermo);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            // Non-200 responses produce no rows and no message.
            if (conn.getResponseCode() == 200) {
                try(BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String jsonResposta = br.lines().collect(Collectors.joining());
                    Gson gson = new Gson();
                    EcadResponseDTO response = gson.fromJson(jsonResposta, EcadResponseDTO.class);
                    
                    // Each level may be missing in the JSON; any null leaves the list empty.
                    if(response != null && response.resultado != null && response.resultado.content != null) {
                        for(EcadTitularDTO t : response.resultado.content) {
                            // Obra and fonograma rows have their own Fonte and "0" as ID, so a
                            // double-click on them opens nothing.
                            if ("Obras".equals(tipo)) { lista.add(new Object[]{"0", t.cdObra, t.nmObra, "", "Obra", t.nmAutores, "", "API_ECAD_OBRA"}); continue; }
                            if ("Fonograma".equals(tipo)) { lista.add(new Object[]{"0", t.cdIsrc, t.nmFonograma, "", "Fonograma", t.nmInterprete, "", "API_ECAD_FONOGRAMA"}); continue; }
                            
                            // "F" and "J", in either case, are spelled out; any other value, null
                            // included, is shown as received.
                            String tpPessoaFormatado = t.tpPessoa;
                            if ("F".equalsIgnoreCase(t.tpPessoa)) tpPessoaFormatado = "F\u00edsica";
                            else if ("J".equalsIgnoreCase(t.tpPessoa)) tpPessoaFormatado = "Jur\u00eddica";

                            String pseudoFormatado = "";
                            // Only the first pseudonym in the list is shown, trimmed.
                            if (t.nmPseudo != null && !t.nmPseudo.isEmpty()) {
                                pseudoFormatado = t.nmPseudo.get(0).trim();
                            }

                            String dataFormatada = "";
                            // Takes the first ten characters as a yyyy-MM-dd date and rewrites
                            // them as dd/MM/yyyy; a shorter value or one that does not split into
                            // three parts is left blank.
                            if (t.dtAlteracao != null && t.dtAlteracao.length() >= 10) {
                                String datePart = t.dtAlteracao.substring(0, 10);
                                String[] parts = datePart.split("-");
                                if (parts.length == 3) dataFormatada = parts[2] + "/" + parts[1] + "/" + parts[0];
                            }

                            // Column 0 holds cdTitularAbramus, or "0" when absent. abrirRegistro
                            // passes this value to ECADVisualizarTitular.
                            lista.add(new Object[]{
                                (t.cdTitularAbramus != null ? t.cdTitularAbramus : "0"), 
                                t.cdTitularEcad, t.nmTitular, t.nuCpfCnpj, tpPessoaFormatado, pseudoFormatado, dataFormatada, "API_ECAD" 
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return lista;
    }

    /**
     * Mirrors the JSON nesting resultado.content so Gson can map it directly.
     */
    private static class EcadResponseDTO { EcadResultadoDTO resultado; }
    private static class EcadResultadoDTO { List<EcadTitularDTO> content; }
    /**
     * One DTO serves all three response shapes; fields absent from a given shape are simply null,
     * for example cdObra on a titular result.
     */
    private static class EcadTitularDTO { 
        String cdTitularAbramus; String cdTitularEcad; String nmTitular; String nuCpfCnpj; String tpPessoa; List<String> nmPseudo; String dtAlteracao;
        String cdObra; String nmObra; String nmAutores; String cdIsrc; String nmFonograma; String nmInterprete;
    }

    // --- INTERAÇÃO ---
    private void abrirRegistro(DefaultTableModel modelo, int row) {
        // Dispatches a double-clicked row by its last column: online results pass a String key,
        // database results pass their integer id to a viewer chosen by the tag.
        String fonte = (String) modelo.getValueAt(row, modelo.getColumnCount() - 1);
        Object idObj = modelo.getValueAt(row, 0);

        // Index 3 of a Receita row is the CNPJ.
        if ("API_RECEITA".equals(fonte)) {
            // Passa o CNPJ para a tela de visualização
            carregarFramePorId("VisualizarCNPJAPI", modelo.getValueAt(row, 3).toString());
            return;
        }
        if ("API_ECAD".equals(fonte)) {
            // Passa o código Abramus para a tela de visualização
            carregarFramePorId("ECADVisualizarTitular", modelo.getValueAt(row, 0).toString());
            return;
        }

        try {
            // For API_ECAD_OBRA and API_ECAD_FONOGRAMA rows this parses "0" and no case below
            // matches, so nothing opens.
            int id = Integer.parseInt(idObj.toString());
            // Each case maps a tag set by one sql method to the viewer class that
            // carregarFramePorId loads by name.
            switch (fonte) {
                case "Titular": carregarFramePorId("VisualizarTitular", id); break;
                case "Coletivo": carregarFramePorId("VisualizarColetivo", id); break;
                case "Contrato": carregarFramePorId("VisualizarContrato", id); break;
                case "Obra": carregarFramePorId("VisualizarObraMusical", id); break;
                case "PoutPourri": carregarFramePorId("VisualizarPoutPourri", id); break;
                case "Fonograma": carregarFramePorId("VisualizarFonograma", id); break;
                case "Distribuicao": carregarFramePorId("VisualizarDistribuicao", id); break;
            }
        } catch (Exception e) {
            // Reached when the id column does not parse as an integer, or when fonte is null and
            // the switch throws.
            JOptionPane.showMessageDialog(this, "Erro ao identificar ID.", "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows a modal waiting dialog, builds the named frame by reflection on a worker thread, then
     * adds it centered to the desktop; without a desktop pane it does nothing.
     */
    private void carregarFramePorId(String className, Object param) {
        JDesktopPane desktop = getDesktopPane();
        if (desktop == null) return;

        // Modal and undecorated, so it blocks input to the application while the frame is built.
        JDialog loader = new JDialog((java.awt.Frame) SwingUtilities.getWindowAncestor(this), null, true);
        loader.setUndecorated(true);
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 1), BorderFactory.createEmptyBorder(20, 40, 20, 40)));
        p.setBackground(Color.WHITE);
        p.add(new JLabel("Abrindo registro, aguarde...", SwingConstants.CENTER), BorderLayout.CENTER);
        JProgressBar barra = new JProgressBar(); barra.setIndeterminate(true);
        p.add(barra, BorderLayout.SOUTH);
        loader.setContentPane(p); loader.pack(); loader.setLocationRelativeTo(this);

        SwingWorker<JInternalFrame, Void> worker = new SwingWorker<JInternalFrame, Void>() {
            @Override
            protected JInternalFrame doInBackground() throws Exception {
                // The name is used as given, so the viewer class must be resolvable by that exact
                // name; if not, forName throws and done() reports it.
                Class<?> clazz = Class.forName(className); 
                
                // 1 -> (int, String, Runnable)
                if(param instanceof Integer) {
                    int id = (Integer) param;
                    try { 
                        // The Runnable argument is passed as null, so a viewer taking a callback
                        // gets none here.
                        return (JInternalFrame) clazz.getDeclaredConstructor(int.class, String.class, Runnable.class).newInstance(id, usuarioLogado, null); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {
                    }
                    // 2 -> (int, String)
                    try { 
                        return (JInternalFrame) clazz.getDeclaredConstructor(int.class, String.class).newInstance(id, usuarioLogado); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {
                    }
                    // 3 -> (int)
                    try { 
                        return (JInternalFrame) clazz.getDeclaredConstructor(int.class).newInstance(id); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {
                    }
                    // 4 -> (String, int)
                    try { 
                        // Last integer form with the user first; if none of the four exists,
                        // control falls through to the no-argument constructor below.
                        return (JInternalFrame) clazz.getDeclaredConstructor(String.class, int.class).newInstance(usuarioLogado, id); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {
                    }
                } 
                // 1 -> (String, String)
                else if(param instanceof String) {
                    // String keys (a CNPJ or an ECAD code) are tried with the user, then alone.
                    try { 
                        return (JInternalFrame) clazz.getDeclaredConstructor(String.class, String.class).newInstance((String) param, usuarioLogado); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {}
                    // 2 -> (String)
                    try { 
                        return (JInternalFrame) clazz.getDeclaredConstructor(String.class).newInstance((String) param); 
                    } catch(InvocationTargetException ex) { throw new Exception(ex.getCause());
                    } catch(Exception ex) {}
                }
                // Final fallback for both key types; if this constructor is also missing,
                // NoSuchMethodException reaches done() through get().
                return (JInternalFrame) clazz.getDeclaredConstructor().newInstance();
            }

            @Override
            protected void done() {
                // Closing the loader first ends the modal wait that loader.setVisible(true)
                // started, even if building the frame failed.
                loader.dispose();
                try {
                    // get() rethrows any failure from doInBackground, sending it to the message
                    // dialog below.
                    JInternalFrame f = get();
                    desktop.add(f, JDesktopPane.DEFAULT_LAYER);
                    Dimension d = desktop.getSize(); Dimension fs = f.getSize();
                    // Same centering formula as the constructor, applied to the new frame within
                    // the desktop.
                    f.setLocation((d.width - fs.width) / 2, (d.height - fs.height) / 2);
                    // setSelected can throw PropertyVetoException if a listener refuses the
                    // selection; that also lands in the catch below.
                    f.setVisible(true); f.toFront(); f.setSelected(true);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(BuscaGeral.this, "M\u00f3dulo ainda n\u00e3o implementado ou erro: " + className + "\n" + e.getMessage());
                }
            }
        };
        // Order matters: setVisible on a modal dialog blocks here while still pumping events, and
        // because this runs on the event thread, done() can only run inside that loop and is what
        // disposes the dialog.
        worker.execute(); loader.setVisible(true);
    }

    /**
     * Creates one read-only table, registers it and its model under the plain title, and adds it
     * as a tab; double-click on a selected row calls abrirRegistro with the model and the view
     * row.
     */
    private void criarAba(String tituloAba, String caminhoIcone, String[] colunas) {
        DefaultTableModel modelo = new DefaultTableModel(colunas, 0) {
            // Every cell refuses editing, so double-clicks open records instead of starting an
            // editor.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        JTable tabela = new JTable(modelo);
        tabela.setRowHeight(22); tabela.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        tabela.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        // Single selection keeps getSelectedRow unambiguous for abrirRegistro.
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tabela.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { 
                // The selected row is a view index passed straight to the model; they agree
                // because these tables are never sorted or filtered.
                if (e.getClickCount() == 2 && tabela.getSelectedRow() != -1) {
                    abrirRegistro(modelo, tabela.getSelectedRow());
                }
            }
        });

        // The title given here is the key every other method must use, without any count suffix.
        modelosMap.put(tituloAba, modelo); tabelasMap.put(tituloAba, tabela);
        JScrollPane scrollPane = new JScrollPane(tabela);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0)); 
        tabbedPane.addTab(tituloAba, getIcone16(caminhoIcone), scrollPane);
    }

    /**
     * Resets both filter combos to index 0 and the radio group to Nome, empties every tab's table,
     * and strips the count from every tab title.
     */
    private void limparResultados() {
        txtTermoBusca.setText("");
        cboClassificacao.setSelectedIndex(0);
        cboFiltroEcad.setSelectedIndex(0);
        rdoNome.setSelected(true); 
        // Clears all nine models, not just the active one, unlike a new search.
        modelosMap.forEach((k, m) -> m.setRowCount(0));
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            String titulo = tabbedPane.getTitleAt(i);
            // "Obras Musicais (12)" goes back to "Obras Musicais"; titles without a count are left
            // unchanged.
            tabbedPane.setTitleAt(i, titulo.replaceAll(" \\([0-9]+\\)", ""));
        }
        txtTermoBusca.requestFocus();
    }

    /**
     * Loads the properties file, decrypts db.pass (Base64 of AES/ECB/PKCS5 ciphertext) with
     * SECRET_KEY, and opens a MySQL connection; the caller owns and closes the connection.
     */
    private Connection getConexao() throws Exception {
        Properties props = new Properties();
        // A missing or unreadable file throws here, and the calling sql method wraps it in a
        // RuntimeException that done() shows.
        try (FileInputStream fis = new FileInputStream(ARQUIVO_CONFIG)) { props.load(fis); }
        SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // A missing db.pass key is treated as empty; decrypting empty input fails with a padding
        // error rather than returning an empty password.
        String pass = new String(cipher.doFinal(Base64.getDecoder().decode(props.getProperty("db.pass", ""))));
        // Host, port and database name come straight from the file; any missing key is inserted as
        // the text "null".
        return DriverManager.getConnection("jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name"), props.getProperty("db.user"), pass);
    }

    /**
     * Collapses a column to zero width while keeping its data in the model; out-of-range indexes
     * are ignored.
     */
    private void ocultarColuna(JTable t, int idx) {
        if (idx >= 0 && idx < t.getColumnCount()) {
            TableColumn col = t.getColumnModel().getColumn(idx);
            // Min width must be lowered first, because TableColumn never lets the max width fall
            // below the current min width.
            col.setMinWidth(0); col.setMaxWidth(0); col.setPreferredWidth(0);
        }
    }
    
    private void definirLarguraCol(JTable t, int idx, int w) {
        // Only the upper bound is checked; a negative index would throw.
        if(idx < t.getColumnCount()) t.getColumnModel().getColumn(idx).setPreferredWidth(w);
    }

    /**
     * Label tinted with the shared blue used by field captions.
     */
    private JLabel criarLabelAzul(String txt) { JLabel lbl = new JLabel(txt); lbl.setForeground(AZUL_LABEL); return lbl; }
    /**
     * Empty panel with an etched border titled in bold 11-point Tahoma in the shared blue; the
     * caller sets its layout.
     */
    private JPanel criarPainelComBordaAzul(String tit) {
        JPanel pnl = new JPanel(); pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), tit, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); return pnl;
    }
    /**
     * Icon-only toolbar button whose tooltip carries its meaning; focus painting is off so no
     * focus ring is drawn on the icon.
     */
    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton(); b.setIcon(getIcone16(ico)); b.setToolTipText(tip); b.setFocusPainted(false); return b;
    }
    /**
     * Loads a classpath image, retrying with "/interfaces/" replaced by "/interface/", and scales
     * it to 16x16; missing resources or errors give null, which Swing treats as no icon.
     */
    private ImageIcon getIcone16(String cam) {
        try { URL url = getClass().getResource(cam); if(url==null) url = getClass().getResource(cam.replace("/interfaces/","/interface/")); if(url==null) return null; return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch(Exception e){ return null; }
    }
    /**
     * A failure to set the look and feel is ignored, so the default look and feel stays in effect.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { } }
}
