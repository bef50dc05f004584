/*
 * Shows one contract record, loaded by id from a MySQL database, inside an internal window, and
 * lets the user switch to an edit mode to change its situation, signature type, dates, object
 * text, parties and attachments. The constructor builds the widgets, lays them out, wires the
 * listeners and reads the FTP settings. It then fills the three combo boxes on a background
 * worker, and when that finishes it loads the contract and its child rows. Each load derives a
 * rescinded flag from the situation text, and that flag decides whether editing is offered and
 * which rescission window the toolbar opens. Saving rewrites the main row and replaces all party
 * and attachment rows in one transaction, uploading newly attached files over FTP as it goes.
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
import java.io.File;
import java.io.FileInputStream;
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
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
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
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * Each instance is bound to one contract id for its whole life. The load, save and state-switching
 * methods share the rescinded flag and the two table models.
 */
public class VisualizarContrato extends JInternalFrame {

    /**
     * Properties source read by carregarConfiguracoesFTP and again by every getConexao call, so
     * each database connection downloads it anew.
     */
    private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Its bytes, taken in the platform default charset, form the AES key in decrypt. AES accepts
     * only 16, 24 or 32 byte keys, so any other length makes every decrypt fall back to returning
     * its input.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    
    // Variáveis FTP
    private String ftpHost, ftpUser, ftpPass;
    /**
     * Defaults to 21 when the config has no ftp.port entry.
     */
    private int ftpPort;
    
    /**
     * Key used by every query and update in this window.
     */
    private int idContrato;
    /**
     * Written into usuario_atualizacao on save and passed on to the rescission form.
     */
    private String usuarioLogado;
    /**
     * Recomputed on each carregarDadosDoContrato from the situation column. When true it blocks
     * estadoEdicao and salvarAlteracoes, and it sends acaoGerenciarRescisao to the read-only
     * rescission view.
     */
    private boolean contratoRescindido = false; // Flag de controle

    // --- Componentes ---
    private JButton btnEditar, btnSalvar, btnCancelar, btnFechar, btnRescisao;
    
    // Campos de Edição
    private JTextField txtCodigo;
    private JTextArea txtDescricao;
    private JComboBox<String> cboSituacao, cboTipoAssinatura, cboPapelParte;
    /**
     * Masked date fields. Unfilled positions show '_', so callers count digits rather than test
     * for an empty string.
     */
    private JFormattedTextField txtDataInicio, txtDataTermino; 
    
    // Auditoria
    private JTextField txtUserCad, txtDataCad, txtUserAtu, txtDataAtu;

    // Tabelas
    private JTable tabelaPartes, tabelaAnexos;
    /**
     * modeloAnexos rows are [original name, local path, remote name, status]. NOVO marks a file
     * picked locally but not yet uploaded. EXISTENTE marks one already stored remotely, whose
     * local path is null.
     */
    private DefaultTableModel modeloPartes, modeloAnexos;
    private JButton btnAddParte, btnRemParte, btnAnexar, btnVisualizarDoc, btnRemAnexo;

    /**
     * Shared pattern for parsing and formatting the masked date fields. A field that still holds
     * '_' placeholders fails to parse.
     */
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Delegates with a null third argument.
     */
    public VisualizarContrato(int idContrato, String usuarioLogado) {
        this(idContrato, usuarioLogado, null);
    }

    public VisualizarContrato(int idContrato, String usuarioLogado, Object dummy) {
        // Flags are resizable false, closable true, maximizable false, iconifiable true.
        super("Visualização de Contrato", false, true, false, true);
        this.idContrato = idContrato;
        this.usuarioLogado = usuarioLogado;
        
        // Set before any component exists so the new widgets pick it up. It changes the
        // application-wide UIManager setting, not just this frame.
        aplicarTemaWindows();
        setSize(900, 580);
        setFrameIcon(getIcone16("/icones/contrato/Visualizar.png"));

        // Components must exist before layout and listeners refer to them.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // The filter also sees setText, so object text loaded from the database is shown in upper
        // case and saved that way.
        aplicarMaiusculas(txtDescricao);
        
        // 1. Carrega FTP
        carregarConfiguracoesFTP();
        
        // 2. Estado inicial (Visualização)
        estadoVisualizacao();
        
        // 3. Carrega dados
        carregarCombosEDados();
        
        // Deferred because getDesktopPane is null until the caller adds this frame to a desktop.
        // If the frame still has no desktop when this runs, it keeps its default position. For
        // example, an 1200x800 desktop and this 900x580 frame give location (150, 110).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    /**
     * Creates the widgets only. Their enabled and editable states are set later by
     * estadoVisualizacao.
     */
    private void inicializarComponentes() {
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Contrato");
        btnSalvar = criarBotaoToolbar("/icones/interface/Confirmar.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar Edição");
        
        // Botão Rescisão (será usado para ABRIR a tela correspondente ao estado)
        btnRescisao = criarBotaoToolbar("/icones/contrato/Contrato-Prontuario.png", "Gerenciar Rescisão");
        // O texto será definido dinamicamente após o load dos dados
        
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        txtCodigo = criarCampoReadonly();
        cboSituacao = new JComboBox<>();
        cboTipoAssinatura = new JComboBox<>();
        cboPapelParte = new JComboBox<>();

        // If criarMascara returns null, the field is built without a formatter.
        txtDataInicio = new JFormattedTextField(criarMascara("##/##/####"));
        txtDataTermino = new JFormattedTextField(criarMascara("##/##/####"));
        txtDataInicio.setHorizontalAlignment(SwingConstants.CENTER);
        txtDataTermino.setHorizontalAlignment(SwingConstants.CENTER);

        txtDescricao = new JTextArea();
        txtDescricao.setLineWrap(true);
        txtDescricao.setWrapStyleWord(true);

        txtUserCad = criarCampoReadonly();
        txtDataCad = criarCampoReadonly();
        txtUserAtu = criarCampoReadonly();
        txtDataAtu = criarCampoReadonly();

        // Partes
        modeloPartes = new DefaultTableModel(new Object[]{"Nome Completo", "Tipo", "CPF/CNPJ", "Papel"}, 0);
        tabelaPartes = new JTable(modeloPartes);
        btnAddParte = new JButton("Adicionar Parte", getIcone16("/icones/interface/Pesquisar.png"));
        btnRemParte = new JButton("Remover Selecionado", getIcone16("/icones/interface/Excluir.png"));

        // Anexos (Ocultando colunas de caminho)
        modeloAnexos = new DefaultTableModel(new Object[]{"Nome do Arquivo", "Local", "Remoto", "Status"}, 0) {
            // No cell can be edited, so rows change only through anexarArquivo, the remove button
            // and the save loop.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tabelaAnexos = new JTable(modeloAnexos);
        // The model keeps these columns for save and viewer logic, but they get zero width,
        // leaving only the file name visible.
        ocultarColuna(tabelaAnexos, 1); // Local
        ocultarColuna(tabelaAnexos, 2); // Remoto
        ocultarColuna(tabelaAnexos, 3); // Status

        btnAnexar = new JButton("Anexar", getIcone16("/icones/interface/UploadNuvem.png"));
        btnVisualizarDoc = new JButton("Visualizar", getIcone16("/icones/arquivos/PDF.png"));
        btnRemAnexo = new JButton("Remover", getIcone16("/icones/interface/Excluir.png"));
    }

    /**
     * Toolbar on top. Below it is a two-column body: contract data on the left, parties and
     * attachments on the right, and an audit strip spanning both columns at the bottom.
     */
    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnEditar);
        toolBar.addSeparator();
        toolBar.add(btnSalvar);
        toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnRescisao);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // Two equal columns. The first row aligns its content to the top, and the second row is
        // fixed at preferred height for the audit panel.
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[top][pref!]"));

        // COLUNA ESQUERDA
        JPanel pnlEsq = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]5[grow]"));
        
        JPanel pnlGeral = criarPainelComBordaAzul("Dados do Contrato");
        pnlGeral.setLayout(new MigLayout("fillx, insets 5", "[50%][50%]", "[]2[]5[]2[]"));
        pnlGeral.add(criarLabelAzul("Código"));
        pnlGeral.add(criarLabelAzul("Situação"), "wrap");
        pnlGeral.add(txtCodigo, "growx");
        pnlGeral.add(cboSituacao, "growx, wrap");
        pnlGeral.add(criarLabelAzul("Tipo de Assinatura"), "span 2, wrap");
        pnlGeral.add(cboTipoAssinatura, "span 2, growx");
        pnlEsq.add(pnlGeral, "growx, wrap");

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

        JPanel pnlPartes = criarPainelComBordaAzul("Partes Envolvidas");
        pnlPartes.setLayout(new MigLayout("fill, insets 5", "[grow][]", "[]5[grow]5[]"));
        JPanel pnlBusca = new JPanel(new MigLayout("fillx, insets 0", "[][grow][]", "[]"));
        pnlBusca.add(criarLabelAzul("Papel da Parte:"));
        pnlBusca.add(cboPapelParte, "growx");
        pnlBusca.add(btnAddParte);
        pnlPartes.add(pnlBusca, "span 2, growx, wrap");
        pnlPartes.add(new JScrollPane(tabelaPartes), "span 2, grow, wrap");
        pnlPartes.add(btnRemParte, "span 2, align right");
        pnlDir.add(pnlPartes, "growx, growy, wrap");

        JPanel pnlAnexos = criarPainelComBordaAzul("Arquivos Digitais");
        pnlAnexos.setLayout(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]"));
        
        JPanel pnlBtnAnexos = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlBtnAnexos.add(btnAnexar);
        pnlBtnAnexos.add(Box.createHorizontalStrut(5));
        pnlBtnAnexos.add(btnVisualizarDoc);
        pnlBtnAnexos.add(Box.createHorizontalStrut(5));
        pnlBtnAnexos.add(btnRemAnexo);
        
        pnlAnexos.add(pnlBtnAnexos, "wrap");
        pnlAnexos.add(new JScrollPane(tabelaAnexos), "grow");
        pnlDir.add(pnlAnexos, "growx, growy");
        
        pnlMain.add(pnlDir, "growx, growy, wrap");

        JPanel pnlSistema = criarPainelComBordaAzul("Informações do Sistema");
        // Columns alternate label and field. The two date fields are pinned to 120 pixels while
        // the user-name fields grow.
        pnlSistema.setLayout(new MigLayout("fillx, insets 5", "[][grow]20[][120!]30[][grow]20[][120!]", "[]"));
        pnlSistema.add(criarLabelAzul("Cadastrado por:"));
        pnlSistema.add(txtUserCad, "growx");
        pnlSistema.add(criarLabelAzul("Em:"));
        pnlSistema.add(txtDataCad, "growx");
        pnlSistema.add(criarLabelAzul("Atualizado por:"));
        pnlSistema.add(txtUserAtu, "growx");
        pnlSistema.add(criarLabelAzul("Em:"));
        pnlSistema.add(txtDataAtu, "growx");
        
        pnlMain.add(pnlSistema, "span 2, growx");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnEditar.addActionListener(e -> estadoEdicao());
        // Cancel discards edits by reloading from the database, which also resets both tables and
        // the rescinded flag before view mode is restored.
        btnCancelar.addActionListener(e -> { carregarDadosDoContrato(); estadoVisualizacao(); });
        btnFechar.addActionListener(e -> dispose());
        btnSalvar.addActionListener(e -> salvarAlteracoes());
        btnRescisao.addActionListener(e -> acaoGerenciarRescisao());

        txtDataInicio.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                // Acts only in edit mode, since the field is otherwise read-only.
                if (!txtDataInicio.isEditable()) return;
                String d = txtDataInicio.getText().replaceAll("[^0-9]", "");
                // Eight digits means the mask is fully typed. If the end date has fewer than eight
                // digits, it is filled with the start plus 24 months: day 10, month 5, year N
                // gives day 10, month 5, year N+2. A parse failure is swallowed and leaves the end
                // date as it was.
                if (d.length()==8) {
                    try { 
                        LocalDate ini = LocalDate.parse(txtDataInicio.getText(), dtf); 
                        String dFim = txtDataTermino.getText().replaceAll("[^0-9]", "");
                        if(dFim.length() < 8) txtDataTermino.setText(ini.plusMonths(24).format(dtf));
                    } catch(Exception ex){}
                }
            }
        });

        btnAddParte.addActionListener(e -> abrirBusca());
        btnRemParte.addActionListener(e -> {
            // getSelectedRow returns the lowest selected index, so only one row is removed per
            // click.
            if (tabelaPartes.getSelectedRow() != -1) modeloPartes.removeRow(tabelaPartes.getSelectedRow());
        });

        btnAnexar.addActionListener(e -> anexarArquivo());
        btnVisualizarDoc.addActionListener(e -> acaoVisualizarAnexo());
        btnRemAnexo.addActionListener(e -> {
            // Removal touches only the model. The stored row disappears only when the next save
            // rewrites the attachment table.
            if (tabelaAnexos.getSelectedRow() != -1) modeloAnexos.removeRow(tabelaAnexos.getSelectedRow());
        });
    }

    // --- LÓGICA DE ESTADOS (MODO HÍBRIDO) ---

    private void estadoVisualizacao() {
        // Se rescindido, desabilita edição (segurança)
        boolean canEdit = !contratoRescindido;
        
        // A rescinded contract keeps Edit disabled, so the edit mode cannot be reached from the
        // toolbar.
        btnEditar.setEnabled(canEdit);
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        btnRescisao.setEnabled(true); // Sempre habilitado para ver o que houve ou dar baixa

        // In view mode the dates and object text are read-only rather than disabled, so their text
        // can still be selected.
        habilitarCampos(false);
    }

    private void estadoEdicao() {
        if(contratoRescindido) return; // Proteção extra
        
        btnEditar.setEnabled(false);
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);
        btnRescisao.setEnabled(false); // Não pode dar baixa enquanto edita

        habilitarCampos(true);
        // Focus goes to the object text area when editing starts.
        txtDescricao.requestFocus();
    }

    /**
     * Combos and buttons are toggled with setEnabled, while text fields use setEditable. The view
     * button is re-enabled on every call whatever hab is.
     */
    private void habilitarCampos(boolean hab) {
        cboSituacao.setEnabled(hab);
        cboTipoAssinatura.setEnabled(hab);
        txtDataInicio.setEditable(hab);
        txtDataTermino.setEditable(hab);
        txtDescricao.setEditable(hab);
        
        cboPapelParte.setEnabled(hab);
        btnAddParte.setEnabled(hab);
        btnRemParte.setEnabled(hab);
        
        btnAnexar.setEnabled(hab);
        btnRemAnexo.setEnabled(hab);
        tabelaPartes.setEnabled(hab); // Visual para remover não aparecer
        
        // Visualizar anexo sempre habilitado
        btnVisualizarDoc.setEnabled(true);
    }

    // --- LÓGICA DE RESCISÃO (BOTÃO ÚNICO) ---

    private void acaoGerenciarRescisao() {
        // Both rescission windows are added to the desktop, so without one the button does
        // nothing.
        if (getDesktopPane() == null) return;

        if (contratoRescindido) {
            // Se já rescindido, abre o Doc (Visualizar)
            ContratoVisualizarRescisao view = new ContratoVisualizarRescisao(idContrato);
            getDesktopPane().add(view);
            view.setVisible(true);
            // setSelected can be vetoed. The exception is ignored and the frame just stays
            // unselected.
            try { view.setSelected(true); } catch(Exception e) {}
            
        } else {
            // Se ativo, abre o Form (Dar Baixa)
            ContratoRescisao action = new ContratoRescisao(idContrato, usuarioLogado);
            // The close listener is registered after the frame is shown. Closing can only happen
            // on a later event, so no close is missed.
            getDesktopPane().add(action);
            action.setVisible(true);
            try { action.setSelected(true); } catch(Exception e) {}
            
            // O listener atualiza a tela sozinho ao fechar a tela de rescisão
            action.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent e) {
                    carregarDadosDoContrato(); // Re-carrega para atualizar status na tela pai
                }
            });
        }
    }

    // --- DADOS ---

    private void carregarCombosEDados() {
        // The wait cursor covers the combo queries and the following contract load. done restores
        // it even when the load fails, because carregarDadosDoContrato catches its own errors.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() {
                // The combo queries run off the event thread. Each posts its list back with
                // invokeLater, and done then loads the contract so saved values can be selected
                // from the filled lists. A null default leaves the selection to that load.
                carregarComboGenerico("tblsituacao_contrato", "situacao_contrato", cboSituacao, null);
                carregarComboGenerico("tbltipo_assinaturacontrato", "tipo_assinatura", cboTipoAssinatura, null);
                carregarComboGenerico("tblparte_contrato", "papel_contrato", cboPapelParte, null);
                return null;
            }
            @Override protected void done() {
                carregarDadosDoContrato();
                setCursor(Cursor.getDefaultCursor());
            }
        }.execute();
    }

    /**
     * Runs its three queries on the calling thread. Each call refreshes the fields, both tables
     * and the rescinded flag, discarding unsaved edits and NOVO attachments.
     */
    private void carregarDadosDoContrato() {
        // Closing the connection in try-with-resources also releases the statements and result
        // sets created from it.
        try (Connection conn = getConexao()) {
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM tblcontratos WHERE id = ?");
            ps.setInt(1, idContrato);
            ResultSet rs = ps.executeQuery();
            
            // If no row has this id, the header fields keep their previous values, but the tables
            // are still cleared and refilled.
            if (rs.next()) {
                txtCodigo.setText(rs.getString("codigo"));
                txtDescricao.setText(rs.getString("objeto"));
                
                // Carrega Situação
                String sit = rs.getString("situacao");
                // On a non-editable combo, setSelectedItem with a value missing from the list
                // leaves the selection unchanged.
                if (sit != null) cboSituacao.setSelectedItem(sit);
                
                if (rs.getString("tipo_assinatura") != null) cboTipoAssinatura.setSelectedItem(rs.getString("tipo_assinatura"));
                
                // --- VERIFICAÇÃO DE RESCISÃO ---
                contratoRescindido = "Rescindido".equalsIgnoreCase(sit) || "Cancelado".equalsIgnoreCase(sit);
                
                // Atualiza Tooltip/Texto do botão de rescisão
                if (contratoRescindido) {
                    // The rescinded flag compares the raw situation text case-insensitively with
                    // two names, so "cancelado" counts but any other situation does not. Only the
                    // tooltip changes here; the icon is the same in both states.
                    btnRescisao.setToolTipText("Visualizar Rescisão do Contrato");
                } else {
                    btnRescisao.setToolTipText("Rescindir Contrato");
                }
                
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                // A null date is cleared through setValue(null) on the formatter rather than
                // setText.
                if (rs.getDate("data_inicio") != null) txtDataInicio.setText(sdf.format(rs.getDate("data_inicio"))); else txtDataInicio.setValue(null);
                if (rs.getDate("data_termino") != null) txtDataTermino.setText(sdf.format(rs.getDate("data_termino"))); else txtDataTermino.setValue(null);

                SimpleDateFormat sdfHora = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                txtUserCad.setText(rs.getString("usuario_cadastro"));
                // When the timestamp is null, the field keeps whatever text it had before.
                if(rs.getTimestamp("data_cadastro") != null) txtDataCad.setText(sdfHora.format(rs.getTimestamp("data_cadastro")));
                
                txtUserAtu.setText(rs.getString("usuario_atualizacao"));
                if(rs.getTimestamp("data_atualizacao") != null) txtDataAtu.setText(sdfHora.format(rs.getTimestamp("data_atualizacao")));
            }

            // Clearing before the refill stops repeated reloads from duplicating rows.
            modeloPartes.setRowCount(0);
            ps = conn.prepareStatement("SELECT nome, tipo_pessoa, documento, papel FROM tblcontrato_partes WHERE id_contrato = ?");
            ps.setInt(1, idContrato);
            rs = ps.executeQuery();
            while(rs.next()) modeloPartes.addRow(new Object[]{rs.getString("nome"), rs.getString("tipo_pessoa"), rs.getString("documento"), rs.getString("papel")});

            modeloAnexos.setRowCount(0);
            ps = conn.prepareStatement("SELECT nome_original, nome_remoto FROM tblcontrato_anexos WHERE id_contrato = ?");
            ps.setInt(1, idContrato);
            rs = ps.executeQuery();
            while(rs.next()) modeloAnexos.addRow(new Object[]{rs.getString("nome_original"), null, rs.getString("nome_remoto"), "EXISTENTE"});

            // Reapplies view mode so the rescinded flag just computed takes effect on the Edit
            // button.
            estadoVisualizacao();
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro ao carregar dados: " + e.getMessage()); }
    }

    /**
     * Order: finish any open cell edit, validate, update the header, replace the parties, upload
     * new files and replace the attachments. All of this happens in one transaction committed at
     * the end.
     */
    private void salvarAlteracoes() {
        // Stopping the editor pushes a half-typed cell value into the model before the rows are
        // read.
        if (tabelaPartes.isEditing()) tabelaPartes.getCellEditor().stopCellEditing();
        if(contratoRescindido) {
            JOptionPane.showMessageDialog(this, "Não é possível editar contrato rescindido.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if(modeloPartes.getRowCount() == 0) { JOptionPane.showMessageDialog(this, "Adicione ao menos uma parte."); return; }
        // A null selection means the combo lists never loaded, so there is nothing valid to store.
        if(cboSituacao.getSelectedItem() == null || cboTipoAssinatura.getSelectedItem() == null) { JOptionPane.showMessageDialog(this, "Não foi possível carregar as listas de situação e tipo de assinatura."); return; }

        Connection conn = null;
        try {
            conn = getConexao();
            // With autocommit off, the update, deletes and inserts form one unit, and any
            // exception below rolls them all back.
            conn.setAutoCommit(false);

            String sqlUpd = "UPDATE tblcontratos SET situacao=?, tipo_assinatura=?, objeto=?, data_inicio=?, data_termino=?, data_atualizacao=NOW(), usuario_atualizacao=? WHERE id=?";
            PreparedStatement ps = conn.prepareStatement(sqlUpd);
            ps.setString(1, (String) cboSituacao.getSelectedItem());
            ps.setString(2, (String) cboTipoAssinatura.getSelectedItem());
            ps.setString(3, txtDescricao.getText().trim());
            
            // A mask with no digits saves NULL. A partly typed date fails LocalDate.parse, which
            // aborts the save and rolls it back.
            if (txtDataInicio.getText().replaceAll("[^0-9]", "").isEmpty()) ps.setNull(4, Types.DATE); else ps.setDate(4, Date.valueOf(LocalDate.parse(txtDataInicio.getText(), dtf)));
            if (txtDataTermino.getText().replaceAll("[^0-9]", "").isEmpty()) ps.setNull(5, Types.DATE); else ps.setDate(5, Date.valueOf(LocalDate.parse(txtDataTermino.getText(), dtf)));
            
            ps.setString(6, usuarioLogado);
            ps.setInt(7, idContrato);
            ps.executeUpdate();

            // Parties are replaced wholesale: delete all, then batch-insert every table row, so
            // removals and additions in the table both take effect.
            PreparedStatement psDelPartes = conn.prepareStatement("DELETE FROM tblcontrato_partes WHERE id_contrato=?");
            psDelPartes.setInt(1, idContrato);
            psDelPartes.executeUpdate();
            
            PreparedStatement psInsParte = conn.prepareStatement("INSERT INTO tblcontrato_partes (id_contrato, nome, tipo_pessoa, documento, papel) VALUES (?,?,?,?,?)");
            for(int i=0; i<modeloPartes.getRowCount(); i++) {
                psInsParte.setInt(1, idContrato);
                psInsParte.setString(2, (String)modeloPartes.getValueAt(i,0));
                psInsParte.setString(3, (String)modeloPartes.getValueAt(i,1));
                psInsParte.setString(4, (String)modeloPartes.getValueAt(i,2));
                // The role column holds the combo value captured when the party was added.
                psInsParte.setString(5, (String)modeloPartes.getValueAt(i,3));
                psInsParte.addBatch();
            }
            psInsParte.executeBatch();

            // Attachments are replaced the same way, so rows removed from the table are dropped
            // from the database.
            PreparedStatement psDelAnexos = conn.prepareStatement("DELETE FROM tblcontrato_anexos WHERE id_contrato=?");
            psDelAnexos.setInt(1, idContrato);
            psDelAnexos.executeUpdate();
            
            PreparedStatement psInsAnexo = conn.prepareStatement("INSERT INTO tblcontrato_anexos (id_contrato, nome_original, nome_remoto) VALUES (?,?,?)");
            for(int i=0; i<modeloAnexos.getRowCount(); i++) {
                String nomeOriginal = (String) modeloAnexos.getValueAt(i, 0);
                String caminhoLocal = (String) modeloAnexos.getValueAt(i, 1);
                String nomeRemoto = (String) modeloAnexos.getValueAt(i, 2);
                String status = (String) modeloAnexos.getValueAt(i, 3);

                if ("NOVO".equals(status)) {
                    // Example: contract 7, original file "Meu contrato.pdf", current millis t
                    // gives CONTRATO_7_t_Meu_contrato.pdf. Any character other than a letter,
                    // digit, dot or hyphen becomes an underscore.
                    nomeRemoto = "CONTRATO_" + idContrato + "_" + System.currentTimeMillis() + "_" + nomeOriginal.replaceAll("[^a-zA-Z0-9.-]", "_");
                    // A failed upload throws, and the catch block rolls back every database change
                    // made so far in this save.
                    uploadFTP(caminhoLocal, nomeRemoto);
                    // Writing the remote name and EXISTENTE back into the model stops a later save
                    // from uploading the same file again.
                    modeloAnexos.setValueAt(nomeRemoto, i, 2);
                    modeloAnexos.setValueAt("EXISTENTE", i, 3);
                }

                psInsAnexo.setInt(1, idContrato);
                psInsAnexo.setString(2, nomeOriginal);
                psInsAnexo.setString(3, nomeRemoto);
                psInsAnexo.addBatch();
            }
            psInsAnexo.executeBatch();

            conn.commit();
            JOptionPane.showMessageDialog(this, "Contrato salvo com sucesso!");
            // The reload replaces the table rows with what was just stored and resets view mode.
            carregarDadosDoContrato();
            estadoVisualizacao(); 

        } catch(Exception e) {
            // Rollback errors are ignored so the user sees the message of the original failure.
            try { if(conn!=null) conn.rollback(); } catch(Exception ex){}
            JOptionPane.showMessageDialog(this, "Erro ao salvar: "+e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
        } finally {
            try { if(conn!=null) conn.close(); } catch(Exception ex){}
        }
    }

    // --- MÉTODOS AUXILIARES ---
    private void acaoVisualizarAnexo() {
        // Only rows already stored remotely can be opened. The viewer gets the remote name and the
        // original name.
        int row = tabelaAnexos.getSelectedRow();
        if (row == -1) return;
        
        String nomeOriginal = (String) modeloAnexos.getValueAt(row, 0);
        String nomeRemoto = (String) modeloAnexos.getValueAt(row, 2);
        String status = (String) modeloAnexos.getValueAt(row, 3);

        // NOVO rows have no remote name yet; they get one only during salvarAlteracoes.
        if ("NOVO".equals(status)) {
            JOptionPane.showMessageDialog(this, "Salve o contrato antes de visualizar o anexo remotamente.");
            return;
        }
        
        if(getDesktopPane() != null) {
            VisualizadorPDF viewer = new VisualizadorPDF(nomeRemoto, nomeOriginal, true);
            getDesktopPane().add(viewer);
            viewer.setVisible(true);
            try{ viewer.setSelected(true); } catch(Exception e){}
        }
    }

    private void abrirBusca() {
        if(getDesktopPane() != null) {
            // The search window calls back with an array whose first three entries fill name, type
            // and document. The role comes from the combo value at the moment the callback runs,
            // not when the search was opened.
            ContratoBuscaTitular busca = new ContratoBuscaTitular(dados -> {
                modeloPartes.addRow(new Object[]{dados[0], dados[1], dados[2], cboPapelParte.getSelectedItem()});
            });
            getDesktopPane().add(busca);
            busca.setVisible(true);
            Dimension dDesk = getDesktopPane().getSize();
            Dimension dFrame = busca.getSize();
            // Centered after setVisible, using the search frame's own size.
            busca.setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            try{ busca.setSelected(true); }catch(Exception e){}
        }
    }

    /**
     * Adds a NOVO row holding the absolute path. Nothing is uploaded or stored until
     * salvarAlteracoes runs.
     */
    private void anexarArquivo() {
        JFileChooser fc = new JFileChooser();
        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            modeloAnexos.addRow(new Object[]{f.getName(), f.getAbsolutePath(), null, "NOVO"});
        }
    }

    // --- INFRAESTRUTURA & UTILITÁRIOS ---

    private void carregarConfiguracoesFTP() {
        // A failure is only logged, and the FTP fields keep their defaults until an upload is
        // attempted.
        Properties p = new Properties();
        try (InputStream in = new URL(URL_CONFIG).openStream()) {
            p.load(in); ftpHost = p.getProperty("ftp.host"); ftpPort = Integer.parseInt(p.getProperty("ftp.port", "21"));
            // ftp.pass defaults to an empty string before decrypt, and decrypt returns its input
            // unchanged on any failure.
            ftpUser = p.getProperty("ftp.user"); ftpPass = decrypt(p.getProperty("ftp.pass", ""));
        } catch (Exception e) { System.err.println("Erro ao carregar FTP config: " + e.getMessage()); }
    }
    /**
     * URLEncoder turns spaces into '+', which an FTP URL would read literally, so '+' is rewritten
     * as %20. The ";type=i" suffix requests a binary transfer. The file lands under the contratos
     * directory with the given remote name.
     */
    private void uploadFTP(String localPath, String remoteName) throws Exception {
        String urlStr = String.format("ftp://%s:%s@%s:%d/contratos/%s;type=i", URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20"), URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20"), ftpHost, ftpPort, remoteName);
        URL url = new URL(urlStr); URLConnection conn = url.openConnection(); conn.setDoOutput(true);
        // Copies in 4096-byte chunks. Closing the output stream at the end of the try block
        // completes the transfer.
        try (FileInputStream fis = new FileInputStream(localPath); OutputStream os = conn.getOutputStream()) {
            byte[] buffer = new byte[4096]; int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) os.write(buffer, 0, bytesRead);
        }
    }
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel(); pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); return pnl;
    }
    private Connection getConexao() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new URL(URL_CONFIG).openStream()) { p.load(in); }
        String dbUrl = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        return DriverManager.getConnection(dbUrl, p.getProperty("db.user"), decrypt(p.getProperty("db.pass", "")));
    }
    /**
     * Base64-decodes the value, then AES-decrypts it with the SECRET_KEY bytes, and builds the
     * result with the default charset. Any failure, such as bad Base64, bad padding or a wrong key
     * length, returns the input unchanged, so plain values in the config still work.
     */
    private String decrypt(String cifrado) { try { SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding"); cifra.init(Cipher.DECRYPT_MODE, chave); return new String(cifra.doFinal(Base64.getDecoder().decode(cifrado))); } catch (Exception e) { return cifrado; } }
    /**
     * The query runs on the calling thread and the item list is built there. The combo is only
     * touched inside invokeLater on the event thread, where it is refilled and, when padrao is not
     * null, given a default selection. Errors are only logged, leaving the combo empty.
     */
    private void carregarComboGenerico(String tab, String col, JComboBox<String> cb, String padrao) { try (Connection c=getConexao(); Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT "+col+" FROM "+tab+" ORDER BY "+col)) { List<String> itens = new ArrayList<>(); while(r.next()) itens.add(r.getString(1)); SwingUtilities.invokeLater(() -> { cb.removeAllItems(); for(String it : itens) cb.addItem(it); if(padrao!=null) cb.setSelectedItem(padrao); }); } catch(Exception e){ System.err.println("Erro ao carregar " + tab + ": " + e.getMessage()); } }
    private JButton criarBotaoToolbar(String ico, String tip) { JButton b = new JButton(); b.setIcon(getIcone16(ico)); b.setToolTipText(tip); b.setFocusPainted(false); return b; }
    /**
     * A missing resource or a load error yields a blank, transparent 16x16 icon instead of null,
     * so callers need no null check.
     */
    private ImageIcon getIcone16(String cam) { try { URL u = getClass().getResource(cam); if(u!=null) return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16,16,Image.SCALE_SMOOTH)); } catch(Exception e){} return new ImageIcon(new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB)); }
    /**
     * On failure the current look and feel stays in place.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
    /**
     * Positions not yet typed show '_', which is why callers strip non-digits to count the typed
     * ones. An invalid mask pattern returns null.
     */
    private MaskFormatter criarMascara(String m) { try { MaskFormatter mf = new MaskFormatter(m); mf.setPlaceholderCharacter('_'); mf.setValueContainsLiteralCharacters(false); return mf; } catch (ParseException e) { return null; } }
    /**
     * Upper-cases both inserts and replacements, covering typing, pasting and setText. One filter
     * instance is shared by all the components passed in.
     */
    private void aplicarMaiusculas(JTextComponent... c) { DocumentFilter f = new DocumentFilter() { public void insertString(FilterBypass fb, int o, String t, AttributeSet a) throws BadLocationException { super.insertString(fb, o, t!=null?t.toUpperCase():null, a); } public void replace(FilterBypass fb, int o, int l, String t, AttributeSet a) throws BadLocationException { super.replace(fb, o, l, t!=null?t.toUpperCase():null, a); } }; for(JTextComponent x:c) ((AbstractDocument)x.getDocument()).setDocumentFilter(f); }
    /**
     * Read-only fields get a light gray background to set them apart from editable ones.
     */
    private JTextField criarCampoReadonly() { JTextField t = new JTextField(); t.setEditable(false); t.setBackground(new Color(240, 240, 240)); return t; }
    /**
     * Setting the minimum and maximum width to zero before the width stops the user from dragging
     * the column open. The column still exists in the model and can still be read.
     */
    private void ocultarColuna(JTable t, int col) { t.getColumnModel().getColumn(col).setMinWidth(0); t.getColumnModel().getColumn(col).setMaxWidth(0); t.getColumnModel().getColumn(col).setWidth(0); }
}
