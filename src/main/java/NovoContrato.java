/*
 * Swing internal frame for entering a contract: general data, dates, object text, parties picked
 * through a separate search frame, and local files as attachments. Save writes all of it to a
 * MySQL database in one transaction and uploads any new attachment over FTP. Database and FTP
 * settings come from a properties file fetched over HTTP and cached, and passwords are
 * AES-decrypted before use. The frame switches between a locked view state and an edit state
 * entered through New or Edit; codigoAtual, idContratoAtual and isInserindo record which contract
 * is shown and whether Save inserts or updates. Combo loading and saving run in SwingWorkers, so
 * database and network calls stay off the event thread and results return to it in done().
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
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
import javax.swing.Box;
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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class NovoContrato extends JInternalFrame {

    // --- CONFIGURAÇÕES ---
    private String usuarioLogado;
    /**
     * Code of the contract on screen; empty means none is loaded, and estadoVisualizacao then
     * disables Edit and Delete.
     */
    private String codigoAtual = "";
    /**
     * Database id of the contract on screen; 0 means no saved row, and it is only set after a
     * successful commit or reset by limparCampos.
     */
    private int idContratoAtual = 0;
    /**
     * Keyed by the absolute path from the attachments table, so a file already uploaded by an
     * earlier save is not sent again; cleared in limparCampos.
     */
    private final java.util.Map<String, String> anexosEnviados = new java.util.HashMap<>(); // caminho local -> nome no FTP
    private boolean isLoading = true; 
    /**
     * True only between acaoNovo and the next view state; acaoSalvar reads it to choose INSERT
     * over UPDATE.
     */
    private boolean isInserindo = false; // Flag para controle de Novo
    private static final String URL_PARAMETROS = "http://config.example/sigmus/includes/parametros.php";
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    
    /**
     * Filled on the first successful carregarConfig call and reused by every later connection and
     * upload.
     */
    private Properties cachedProps = null; 

    // --- COMPONENTES GUI ---
    private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
    
    private JTextField txtCodigo;
    private JTextArea txtDescricao; 
    private JComboBox<String> cboSituacao;
    private JComboBox<String> cboTipoAssinatura;
    private JComboBox<String> cboPapelParte; 
    
    private JFormattedTextField txtDataInicio;
    private JFormattedTextField txtDataTermino; 
    
    private JTable tabelaPartes;
    private JTable tabelaAnexos;
    private DefaultTableModel modeloPartes;
    private DefaultTableModel modeloAnexos;

    private JButton btnAddParte, btnRemParte;
    private JButton btnAddAnexo, btnRemAnexo;

    /**
     * Shared by the date auto-fill, the validation and the save, so all three accept the same
     * dd/MM/yyyy text the mask produces.
     */
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * The call order matters: the look and feel is set before any component exists so they pick it
     * up, components are created before layout and listeners use them, and fields are locked
     * before the lists start loading.
     */
    public NovoContrato(String usuarioLogado) {
        super("Cadastro de Contrato", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        aplicarTemaWindows();
        setSize(900, 520);
        setFrameIcon(getIcone16("/icones/contrato/Contrato.png"));
        
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        aplicarMaiusculas(txtDescricao);

        // Inicia em modo VISUALIZAÇÃO (campos travados)
        estadoVisualizacao();
        
        carregarDadosIniciais(); 

        // Deferred because the frame usually has no desktop pane until the caller adds it after
        // the constructor returns; it is centred once it has one, and if it never gets one it
        // keeps its default location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                java.awt.Dimension dFrame = getSize();
                int x = (dDesk.width - dFrame.width) / 2;
                int y = (dDesk.height - dFrame.height) / 2;
                setLocation(x, y);
            }
        });
    }

    /**
     * Synchronized because several background workers can ask for a connection at the same time;
     * only the first downloads the file. If the download throws, the cache stays null and the next
     * call tries again.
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
        Properties p = carregarConfig();
        String pass = decrypt(p.getProperty("db.pass", "")); 
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        return DriverManager.getConnection(url, p.getProperty("db.user"), pass);
    }

    /**
     * Expects Base64 of AES/ECB/PKCS5 ciphertext. Null or empty input is returned as is, and any
     * failure (bad Base64, wrong padding) also returns the input unchanged, so a value stored in
     * plain text still passes through.
     */
    private String decrypt(String valor) {
        if (valor == null || valor.isEmpty()) return valor;
        try {
            SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, chave);
            // Both the key bytes and the decrypted text use the platform default charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(valor)));
        } catch (Exception e) { return valor; }
    }

    /**
     * Only creates and configures the widgets; placement is in construirLayout and behaviour in
     * configurarEventos.
     */
    private void inicializarComponentes() {
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        txtCodigo = new JTextField();
        txtCodigo.setEditable(false);
        txtCodigo.setBackground(new Color(240, 240, 240));
        txtCodigo.setHorizontalAlignment(SwingConstants.CENTER);
        
        cboSituacao = new JComboBox<>();
        cboTipoAssinatura = new JComboBox<>();
        cboPapelParte = new JComboBox<>(); 

        // With the '_' placeholder from criarMascara an empty field reads "__/__/____", which
        // later code treats as a blank date because it has no digits.
        txtDataInicio = new JFormattedTextField(criarMascara("##/##/####"));
        txtDataTermino = new JFormattedTextField(criarMascara("##/##/####"));
        txtDataInicio.setHorizontalAlignment(SwingConstants.CENTER);
        txtDataTermino.setHorizontalAlignment(SwingConstants.CENTER);

        txtDescricao = new JTextArea();
        txtDescricao.setLineWrap(true);
        txtDescricao.setWrapStyleWord(true);

        // DefaultTableModel leaves every cell editable, so a user can change a party in place;
        // acaoSalvar ends any open cell edit before it copies the rows.
        modeloPartes = new DefaultTableModel(new Object[]{"Nome Completo", "Tipo", "CPF/CNPJ", "Papel"}, 0);
        tabelaPartes = new JTable(modeloPartes);
        btnAddParte = new JButton("Adicionar Parte", getIcone16("/icones/interface/Buscar.png"));
        btnRemParte = new JButton("Remover Selecionado", getIcone16("/icones/interface/Excluir.png"));

        modeloAnexos = new DefaultTableModel(new Object[]{"Nome do Arquivo", "Caminho Local"}, 0);
        tabelaAnexos = new JTable(modeloAnexos);
        btnAddAnexo = new JButton("Anexar Arquivo", getIcone16("/icones/interface/UploadNuvem.png"));
        btnRemAnexo = new JButton("Remover Arquivo", getIcone16("/icones/interface/Excluir.png"));
    }

    /**
     * The left column holds the contract data and the period with the object text; the right
     * column is split evenly between parties and attachments.
     */
    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnNovo);
        toolBar.add(btnExcluir);
        toolBar.add(btnEditar);
        toolBar.addSeparator();
        toolBar.add(btnSalvar);
        toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // MAIN (MIGLAYOUT)
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[top]"));

        // COLUNA ESQUERDA
        JPanel pnlEsq = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]5[grow]"));
        
        // Dados Gerais
        JPanel pnlGeral = criarPainelComBordaAzul("Dados do Contrato");
        // Two equal columns: labels sit on one row and their fields on the next, and "span 2"
        // makes Tipo de Assinatura take the full width.
        pnlGeral.setLayout(new MigLayout("fillx, insets 5", "[50%][50%]", "[]2[]5[]2[]"));
        pnlGeral.add(criarLabelAzul("Código"));
        pnlGeral.add(criarLabelAzul("Situação"), "wrap");
        pnlGeral.add(txtCodigo, "growx");
        pnlGeral.add(cboSituacao, "growx, wrap");
        pnlGeral.add(criarLabelAzul("Tipo de Assinatura"), "span 2, wrap");
        pnlGeral.add(cboTipoAssinatura, "span 2, growx");
        pnlEsq.add(pnlGeral, "growx, wrap");

        // Vigência e Objeto
        JPanel pnlDetalhes = criarPainelComBordaAzul("Vigência e Objeto");
        pnlDetalhes.setLayout(new MigLayout("fill, insets 5", "[50%][50%]", "[]2[]5[]2[grow]"));
        
        pnlDetalhes.add(criarLabelAzul("Data Início"));
        pnlDetalhes.add(criarLabelAzul("Data Término"), "wrap");
        pnlDetalhes.add(txtDataInicio, "growx, top");
        pnlDetalhes.add(txtDataTermino, "growx, top, wrap");
        
        pnlDetalhes.add(criarLabelAzul("Objeto do Contrato"), "span 2, wrap");
        pnlDetalhes.add(new JScrollPane(txtDescricao), "span 2, grow");
        
        pnlEsq.add(pnlDetalhes, "growx, growy");
        pnlMain.add(pnlEsq, "growx, growy");

        // COLUNA DIREITA
        JPanel pnlDir = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[50%][50%]"));
        
        // Partes Envolvidas
        JPanel pnlPartes = criarPainelComBordaAzul("Partes Envolvidas");
        // Top row is the role picker with the add button, the middle row grows with the parties
        // table, and the bottom row holds the remove button aligned right.
        pnlPartes.setLayout(new MigLayout("fill, insets 5", "[grow][]", "[]5[grow]5[]"));
        JPanel pnlBusca = new JPanel(new MigLayout("fillx, insets 0", "[][grow][]", "[]"));
        pnlBusca.add(criarLabelAzul("Papel da Parte:"));
        pnlBusca.add(cboPapelParte, "growx");
        pnlBusca.add(btnAddParte);
        
        pnlPartes.add(pnlBusca, "span 2, growx, wrap");
        pnlPartes.add(new JScrollPane(tabelaPartes), "span 2, grow, wrap");
        pnlPartes.add(btnRemParte, "span 2, align right");
        pnlDir.add(pnlPartes, "growx, growy, wrap");

        // Anexos
        JPanel pnlAnexos = criarPainelComBordaAzul("Arquivos Digitais");
        pnlAnexos.setLayout(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]"));
        JPanel pnlBtnAnexos = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlBtnAnexos.add(btnAddAnexo);
        pnlBtnAnexos.add(Box.createHorizontalStrut(5));
        pnlBtnAnexos.add(btnRemAnexo);
        
        pnlAnexos.add(pnlBtnAnexos, "wrap");
        pnlAnexos.add(new JScrollPane(tabelaAnexos), "grow");
        pnlDir.add(pnlAnexos, "growx, growy");
        
        pnlMain.add(pnlDir, "growx, growy");
        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    /**
     * Cancel clears the form rather than reloading it, so cancelling an edit leaves an empty frame
     * with Edit and Delete disabled.
     */
    private void configurarEventos() {
        // Navegação
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnCancelar.addActionListener(e -> { limparCampos(); estadoVisualizacao(); });
        btnFechar.addActionListener(e -> dispose());
        btnSalvar.addActionListener(e -> acaoSalvar());

        // Lógica de Data (Auto-sugestão ao SAIR do campo - FocusLost)
        txtDataInicio.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Só sugere se estiver em modo de edição
                if (!txtDataInicio.isEditable()) return;

                // Counting only digits ignores the mask's slashes and placeholders, so the
                // suggestion fires only when the date is complete.
                String digitos = txtDataInicio.getText().replaceAll("[^0-9]", "");
                if (digitos.length() == 8) {
                    try {
                        LocalDate ini = LocalDate.parse(txtDataInicio.getText(), dtf);
                        // Example: 15/03/2024 gives 15/03/2026. plusMonths clamps to the month's
                        // last day, so 29/02/2024 gives 28/02/2026. The end date is overwritten
                        // each time the start field loses focus with a full date.
                        LocalDate fim = ini.plusMonths(24); // Regra de 2 anos
                        txtDataTermino.setText(fim.format(dtf));
                    } catch (Exception ex) { /* Data inválida, ignora */ }
                }
            }
        });

        // Listagens
        btnAddParte.addActionListener(e -> abrirBusca());
        // The view index is used directly on the model; no sorter is installed, so the two are the
        // same.
        btnRemParte.addActionListener(e -> {
            if (tabelaPartes.getSelectedRow() != -1) modeloPartes.removeRow(tabelaPartes.getSelectedRow());
        });

        btnAddAnexo.addActionListener(e -> anexarArquivo());
        btnRemAnexo.addActionListener(e -> {
            if (tabelaAnexos.getSelectedRow() != -1) modeloAnexos.removeRow(tabelaAnexos.getSelectedRow());
        });
    }

    // --- GESTÃO DE ESTADOS ---
    private void estadoVisualizacao() {
        // Returning to view mode always ends an insert, so a later save of the same contract goes
        // down the UPDATE path.
        isInserindo = false;
        btnNovo.setEnabled(true);
        // Edit and Delete need a contract code: after Cancel or Delete it is empty, while after a
        // successful save it keeps the code just saved.
        btnEditar.setEnabled(!codigoAtual.isEmpty());
        btnExcluir.setEnabled(!codigoAtual.isEmpty());
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        habilitarCampos(false); // Trava campos
    }

    /**
     * Leaves isInserindo as set by the caller: acaoNovo sets it true and acaoEditar sets it false.
     */
    private void estadoEdicao() {
        btnNovo.setEnabled(false);
        btnEditar.setEnabled(false);
        btnExcluir.setEnabled(false);
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);
        habilitarCampos(true); // Destrava campos
        txtDescricao.requestFocus();
    }

    /**
     * Uses setEditable on text fields and setEnabled on combos and buttons, so locked text stays
     * selectable and readable.
     */
    private void habilitarCampos(boolean hab) {
        cboSituacao.setEnabled(hab);
        cboTipoAssinatura.setEnabled(hab);
        txtDataInicio.setEditable(hab);
        txtDataTermino.setEditable(hab);
        txtDescricao.setEditable(hab);
        
        // Partes e Anexos só ativos na edição
        cboPapelParte.setEnabled(hab);
        btnAddParte.setEnabled(hab);
        btnRemParte.setEnabled(hab);
        btnAddAnexo.setEnabled(hab);
        btnRemAnexo.setEnabled(hab);
        
        // Disabled tables block selecting and editing rows in view mode, so the remove buttons
        // cannot act on a locked contract.
        tabelaPartes.setEnabled(hab);
        tabelaAnexos.setEnabled(hab);
    }

    /**
     * Resets every piece of per-contract state, including the upload map, so nothing from the
     * previous contract leaks into the next save.
     */
    private void limparCampos() {
        txtCodigo.setText("");
        // setValue(null) clears the formatted value; setText("") can be rejected by the mask,
        // which would leave the old date.
        txtDataInicio.setValue(null);
        txtDataTermino.setValue(null);
        txtDescricao.setText("");
        // The combos may still be empty while their workers run, so an index is selected only when
        // items exist.
        if(cboSituacao.getItemCount() > 0) cboSituacao.setSelectedIndex(0);
        if(cboTipoAssinatura.getItemCount() > 0) cboTipoAssinatura.setSelectedIndex(0);
        if(cboPapelParte.getItemCount() > 0) cboPapelParte.setSelectedIndex(0);
        modeloPartes.setRowCount(0);
        modeloAnexos.setRowCount(0);
        codigoAtual = "";
        idContratoAtual = 0;
        anexosEnviados.clear();
    }

    // --- AÇÕES CRUD ---
    
    private void acaoNovo() {
        // Set before limparCampos, which leaves the flag alone. The temporary code is a random
        // number from 0 to 99,999,999 zero-padded to 8 digits, for example 4217 becomes
        // "00004217", and it is saved in the codigo column.
        isInserindo = true;
        limparCampos(); 
        
        // Gera código temporário
        codigoAtual = String.format("%08d", new Random().nextInt(100000000)); 
        txtCodigo.setText(codigoAtual); 
        
        estadoEdicao();
    }

    private void acaoEditar() {
        // Without a loaded contract there is nothing to update.
        if (codigoAtual.isEmpty()) return;
        isInserindo = false; 
        estadoEdicao();
    }

    private void acaoExcluir() {
        // Each DELETE runs in autocommit mode and in its own statement, with parties and
        // attachments removed before the contract row, all keyed by idContratoAtual.
        if (JOptionPane.showConfirmDialog(this, "Deseja excluir o contrato com suas partes e anexos?", "Aviso", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        try (Connection conn = getConexao()) {
            for (String sql : new String[]{"DELETE FROM tblcontrato_partes WHERE id_contrato=?", "DELETE FROM tblcontrato_anexos WHERE id_contrato=?", "DELETE FROM tblcontratos WHERE id=?"})
                try (PreparedStatement ps = conn.prepareStatement(sql)) { ps.setInt(1, idContratoAtual); ps.executeUpdate(); }
            // Only runs if all three deletes succeed; on an error the form keeps its data and the
            // message shows the exception text.
            limparCampos(); estadoVisualizacao();
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
    }

    /**
     * The outer worker only starts one worker per combo, and each fills its combo when its own
     * query ends; so the flag set in done() does not wait for the combos to be filled.
     */
    private void carregarDadosIniciais() {
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() {
                carregarComboGenerico("tblsituacao_contrato", "situacao_contrato", cboSituacao, null);
                carregarComboGenerico("tbltipo_assinaturacontrato", "tipo_assinatura", cboTipoAssinatura, null);
                carregarComboGenerico("tblparte_contrato", "papel_contrato", cboPapelParte, null);
                return null;
            }
            @Override protected void done() { isLoading = false; }
        }.execute();
    }

    /**
     * Validation and reading the widgets happen on the event thread before the worker starts; the
     * worker only uses the copied values and the instance fields.
     */
    private void acaoSalvar() {
        // Commits any cell still being edited into the model, or the typed value would be missing
        // from the copied rows.
        if (tabelaPartes.isEditing()) tabelaPartes.getCellEditor().stopCellEditing();
        // 1. VALIDAÇÃO
        if (txtDescricao.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "A descrição do objeto é obrigatória.");
            txtDescricao.requestFocus();
            return;
        }
        if (modeloPartes.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "É necessário adicionar ao menos uma parte ao contrato.");
            return;
        }
        
        String situacao = (cboSituacao.getSelectedItem() != null) ? cboSituacao.getSelectedItem().toString() : "";
        String tipoAssinatura = (cboTipoAssinatura.getSelectedItem() != null) ? cboTipoAssinatura.getSelectedItem().toString() : "";
        String descricao = txtDescricao.getText().trim();
        
        String dataInicioTxt = txtDataInicio.getText();
        String dataTerminoTxt = txtDataTermino.getText();
        // Blank dates are allowed; a partly typed one such as "12/0_/____" fails the parse and
        // stops the save.
        if (!dataValidaOuVazia(dataInicioTxt) || !dataValidaOuVazia(dataTerminoTxt)) {
            JOptionPane.showMessageDialog(this, "Data inválida. Informe no formato dd/MM/aaaa.");
            return;
        }
        
        // Copia dados
        List<Object[]> partes = new ArrayList<>();
        // Rows are copied into plain lists because the table model must not be read from the
        // background thread.
        for(int i=0; i<modeloPartes.getRowCount(); i++) {
            partes.add(new Object[]{ 
                modeloPartes.getValueAt(i,0), modeloPartes.getValueAt(i,1), 
                modeloPartes.getValueAt(i,2), modeloPartes.getValueAt(i,3) 
            });
        }
        List<Object[]> anexos = new ArrayList<>();
        for(int i=0; i<modeloAnexos.getRowCount(); i++) {
            anexos.add(new Object[]{ modeloAnexos.getValueAt(i,0), modeloAnexos.getValueAt(i,1) });
        }

        // Disabled to block a second save while this one runs; done() enables them again whatever
        // the outcome.
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                try (Connection conn = getConexao()) {
                    // Manual commit makes the contract row, its parties and its attachment rows
                    // succeed or fail as one unit.
                    conn.setAutoCommit(false); 
                    try {
                         // For an update this is the id already on screen; for an insert it is
                         // replaced by the generated key.
                         int idContrato = idContratoAtual;
                         if(isInserindo) {
                             String numerador = codigoAtual;

                             String sqlContrato = "INSERT INTO tblcontratos (codigo, situacao, tipo_assinatura, objeto, data_inicio, data_termino, usuario_cadastro, data_cadastro) VALUES (?, ?, ?, ?, ?, ?, ?, NOW())";
                             try (PreparedStatement ps = conn.prepareStatement(sqlContrato, Statement.RETURN_GENERATED_KEYS)) {
                                 ps.setString(1, numerador);
                                 ps.setString(2, situacao);
                                 ps.setString(3, tipoAssinatura);
                                 ps.setString(4, descricao);
                                 
                                 // Validation already rejected malformed dates, so this fallback
                                 // stores NULL only for blank ones.
                                 try { ps.setDate(5, java.sql.Date.valueOf(java.time.LocalDate.parse(dataInicioTxt, dtf))); } catch(Exception e) { ps.setNull(5, Types.DATE); }
                                 try { ps.setDate(6, java.sql.Date.valueOf(java.time.LocalDate.parse(dataTerminoTxt, dtf))); } catch(Exception e) { ps.setNull(6, Types.DATE); }
                                 
                                 ps.setString(7, usuarioLogado);
                                 ps.executeUpdate();
                                 
                                 // The new id from auto-increment is what the party and attachment
                                 // rows link to below.
                                 try(ResultSet rsKeys = ps.getGeneratedKeys()) {
                                     if(rsKeys.next()) idContrato = rsKeys.getInt(1);
                                 }
                             }
                         } else {
                             try (PreparedStatement ps = conn.prepareStatement("UPDATE tblcontratos SET situacao=?, tipo_assinatura=?, objeto=?, data_inicio=?, data_termino=?, data_atualizacao=NOW(), usuario_atualizacao=? WHERE id=?")) {
                                 ps.setString(1, situacao);
                                 ps.setString(2, tipoAssinatura);
                                 ps.setString(3, descricao);
                                 try { ps.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.parse(dataInicioTxt, dtf))); } catch(Exception e) { ps.setNull(4, Types.DATE); }
                                 try { ps.setDate(5, java.sql.Date.valueOf(java.time.LocalDate.parse(dataTerminoTxt, dtf))); } catch(Exception e) { ps.setNull(5, Types.DATE); }
                                 ps.setString(6, usuarioLogado);
                                 ps.setInt(7, idContrato);
                                 ps.executeUpdate();
                             }
                             // On update the children are replaced, not merged: all old parties
                             // and attachments are deleted and the current table contents are
                             // inserted again.
                             for (String sql : new String[]{"DELETE FROM tblcontrato_partes WHERE id_contrato=?", "DELETE FROM tblcontrato_anexos WHERE id_contrato=?"})
                                 try (PreparedStatement psDel = conn.prepareStatement(sql)) { psDel.setInt(1, idContrato); psDel.executeUpdate(); }
                         }

                             // Runs for both insert and update; the role in the fourth column is
                             // whatever the role combo showed when the party was added.
                             String sqlParte = "INSERT INTO tblcontrato_partes (id_contrato, nome, tipo_pessoa, documento, papel) VALUES (?, ?, ?, ?, ?)";
                             try (PreparedStatement psParte = conn.prepareStatement(sqlParte)) {
                                 for(Object[] p : partes) {
                                     psParte.setInt(1, idContrato);
                                     psParte.setString(2, (String)p[0]); 
                                     psParte.setString(3, (String)p[1]); 
                                     psParte.setString(4, (String)p[2]); 
                                     psParte.setString(5, (String)p[3]); 
                                     psParte.addBatch();
                                 }
                                 psParte.executeBatch();
                             }

                             // Attachments are written only when the table has rows, unlike
                             // parties, which validation already requires.
                             if(!anexos.isEmpty()) {
                                 String sqlAnexo = "INSERT INTO tblcontrato_anexos (id_contrato, nome_original, nome_remoto) VALUES (?, ?, ?)";
                                 try (PreparedStatement psAnexo = conn.prepareStatement(sqlAnexo)) {
                                     for(Object[] anexo : anexos) {
                                         String nomeOriginal = (String) anexo[0];
                                         String caminhoLocal = (String) anexo[1];
                                         // A path already uploaded in this session reuses its
                                         // remote name, so saving the same contract twice sends
                                         // each file only once.
                                         String nomeRemoto = anexosEnviados.get(caminhoLocal);
                                         if (nomeRemoto == null) {
                                             // Example: "Meu contrato (v2).pdf" for contract 42
                                             // becomes CONTRATO_42_<current
                                             // millis>_Meu_contrato__v2_.pdf, since every
                                             // character other than letters, digits, dot and
                                             // hyphen becomes an underscore.
                                             nomeRemoto = "CONTRATO_" + idContrato + "_" + System.currentTimeMillis() + "_" + nomeOriginal.replaceAll("[^a-zA-Z0-9.-]", "_");
                                             // The upload happens inside the open transaction; if
                                             // a later step fails, the rollback removes the rows,
                                             // but the file stays on the server and stays in the
                                             // map, so a retry reuses that name.
                                             uploadFTP(caminhoLocal, nomeRemoto);
                                             anexosEnviados.put(caminhoLocal, nomeRemoto);
                                         }
                                         
                                         psAnexo.setInt(1, idContrato);
                                         psAnexo.setString(2, nomeOriginal);
                                         psAnexo.setString(3, nomeRemoto);
                                         psAnexo.addBatch();
                                     }
                                     psAnexo.executeBatch();
                                 }
                             }
                         // Only after the commit does the frame take the new id, so a failed save
                         // leaves idContratoAtual as it was.
                         conn.commit();
                         idContratoAtual = idContrato;
                    } catch (Exception ex) {
                        // Undoes every statement in this save, then rethrows so done() can report
                        // the failure.
                        conn.rollback();
                        throw ex;
                    }
                }
                return null;
            }
            // Runs on the event thread. On failure the frame stays in edit mode with Save and
            // Cancel enabled so the user can retry.
            @Override protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnSalvar.setEnabled(true);
                btnCancelar.setEnabled(true);
                // get() rethrows any exception from doInBackground wrapped in an
                // ExecutionException, whose message is what the dialog shows.
                try {
                    get(); 
                    JOptionPane.showMessageDialog(NovoContrato.this, "Contrato salvo com sucesso!");
                    estadoVisualizacao(); // Volta para modo seguro
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(NovoContrato.this, "Erro ao salvar:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Needs a desktop pane to host the search frame; if the frame is not in one the button does
     * nothing.
     */
    private void abrirBusca() {
        if (getDesktopPane() == null) return;
        // The callback reads dados[0] to dados[2] as name, person type and document, and adds the
        // role selected in the combo at the moment the callback runs.
        ContratoBuscaTitular busca = new ContratoBuscaTitular(dados -> {
            modeloPartes.addRow(new Object[]{ dados[0], dados[1], dados[2], cboPapelParte.getSelectedItem() });
        });
        // Added and shown before centring, so getSize() already returns the search frame's final
        // size.
        getDesktopPane().add(busca);
        busca.setVisible(true);
        
        Dimension desktopSize = getDesktopPane().getSize();
        Dimension frameSize = busca.getSize();
        busca.setLocation((desktopSize.width - frameSize.width) / 2, (desktopSize.height - frameSize.height) / 2);
        // Selection can be vetoed; a failure only means the search frame does not get focus.
        try { busca.setSelected(true); } catch(Exception ex) {}
    }

    private void anexarArquivo() {
        JFileChooser fc = new JFileChooser();
        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The absolute path is both the file source for the upload and the key into
            // anexosEnviados.
            modeloAnexos.addRow(new Object[]{ fc.getSelectedFile().getName(), fc.getSelectedFile().getAbsolutePath() });
        }
    }

    /**
     * Opens an FTP URL through the standard URL handler and streams the file into
     * /contratos/<remoteName> on the configured server; the port defaults to 21.
     */
    private void uploadFTP(String localPath, String remoteName) throws Exception {
        Properties p = carregarConfig();
        String host = p.getProperty("ftp.host");
        int port = Integer.parseInt(p.getProperty("ftp.port", "21"));
        // URLEncoder encodes spaces as '+', which in the user-info part of a URL would be read as
        // a literal plus, so it is swapped for %20 in the user name and the password.
        String user = URLEncoder.encode(p.getProperty("ftp.user", ""), "UTF-8").replace("+", "%20");
        String pass = URLEncoder.encode(decrypt(p.getProperty("ftp.pass", "")), "UTF-8").replace("+", "%20");
        
        // The ";type=i" suffix asks for binary transfer, so files are not altered by text-mode
        // line-ending conversion.
        String urlStr = String.format("ftp://%s:%s@%s:%d/contratos/%s;type=i", user, pass, host, port, remoteName);
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        // Limits only the connection attempt to 15 seconds; no read timeout is set on the
        // transfer.
        conn.setConnectTimeout(15000);
        
        // The file is copied in 4 KB chunks; closing the output stream at the end of the try block
        // finishes the upload.
        try (FileInputStream fis = new FileInputStream(localPath); OutputStream os = conn.getOutputStream()) {
            byte[] buffer = new byte[4096]; int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) os.write(buffer, 0, bytesRead);
        }
    }

    // --- UTILITÁRIOS ---
    
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    /**
     * Titled etched border with the same bold blue used by criarLabelAzul, so section titles match
     * the field labels.
     */
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }
    
    /**
     * Runs the query off the event thread and replaces the combo items in done() on the event
     * thread. When padrao is null, Swing's default selection of the first added item stays.
     */
    private void carregarComboGenerico(String tabela, String coluna, JComboBox<String> combo, String padrao) {
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() {
                // Table and column names are joined directly into the SQL text, since identifiers
                // cannot be bound as parameters; every call here passes fixed names.
                String sql = "SELECT " + coluna + " FROM " + tabela + " ORDER BY " + coluna;
                return executarQueryLista(sql);
            }
            // Errors are ignored here because executarQueryLista has already shown them and
            // returned a list, possibly empty.
            @Override protected void done() {
                try {
                    List<String> nomes = get();
                    combo.removeAllItems();
                    for(String nome : nomes) combo.addItem(nome);
                    if(padrao != null) combo.setSelectedItem(padrao);
                } catch(Exception e) {}
            }
        }.execute();
    }

    /**
     * Returns the first column of each row as a string and opens its own connection each time.
     */
    private List<String> executarQueryLista(String sql) {
        List<String> lista = new ArrayList<>();
        try (Connection con = getConexao();
             Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) { lista.add(rs.getString(1)); }
        } catch (Exception e) {
            // This runs on a worker thread, so the dialog is passed to the event thread with
            // invokeLater.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(NovoContrato.this, "Erro ao carregar lista:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE));
        }
        // On failure the list keeps the rows read before the error, so the combo can end up partly
        // filled.
        return lista;
    }

    /**
     * True for null, for a field with no digits (the empty mask), or for text that parses as
     * dd/MM/yyyy.
     */
    private boolean dataValidaOuVazia(String txt) {
        if (txt == null || txt.replaceAll("[^0-9]", "").isEmpty()) return true;
        try { LocalDate.parse(txt, dtf); return true; } catch (Exception e) { return false; }
    }

    private JButton criarBotaoToolbar(String icone, String dica) { 
        JButton botao = new JButton(); 
        botao.setIcon(getIcone16(icone)); 
        botao.setToolTipText(dica); 
        botao.setFocusPainted(false); 
        return botao; 
    }
    
    /**
     * Icons from the classpath are scaled to 16x16, so images of any size fit the toolbar and
     * buttons.
     */
    private ImageIcon getIcone16(String caminho) { 
        try { 
            URL recurso = getClass().getResource(caminho); 
            if (recurso != null) { 
                ImageIcon iconeOriginal = new ImageIcon(recurso); 
                Image img = iconeOriginal.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH); 
                return new ImageIcon(img); 
            } 
        } catch (Exception e) {} 
        // A blank transparent 16x16 image stands in when the resource is missing or fails to load,
        // so the button keeps its size.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); 
    }
    
    /**
     * Sets the look and feel for the whole application, not just this frame, and keeps the current
     * one if that fails.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
    
    /**
     * Returns null if the pattern is invalid. Because literals are excluded from the value, the
     * slashes are not part of getValue(), although getText() still shows them.
     */
    private MaskFormatter criarMascara(String mascara) { try { MaskFormatter formatter = new MaskFormatter(mascara); formatter.setPlaceholderCharacter('_'); formatter.setValueContainsLiteralCharacters(false); return formatter; } catch (ParseException e) { return null; } }
    
    /**
     * One filter is shared by every component passed in and uppercases text on both insert and
     * replace, so typed and pasted text are both converted, using the default locale.
     */
    private void aplicarMaiusculas(JTextComponent... componentes) { DocumentFilter filtro = new DocumentFilter() { public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException { super.insertString(fb, offset, string != null ? string.toUpperCase() : null, attr); } public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException { super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs); } }; for (JTextComponent componente : componentes) { ((AbstractDocument) componente.getDocument()).setDocumentFilter(filtro); } }
}
