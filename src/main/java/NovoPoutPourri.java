/*
 * Provides a Swing internal frame for creating, editing and deleting a pout-pourri record and its
 * list of musical works, stored in the MySQL tables tblpoutpourri and tblpoutpourri_itens. The
 * constructor builds the widgets, lays them out, wires the listeners and starts in view state. The
 * toolbar then switches between estadoVisualizacao and estadoEdicao, which decide which fields and
 * buttons accept input. Works arrive through a PoutPourriBuscaObra callback, each row's duration
 * times its execution count is summed into the total, and acaoSalvar writes the header and items
 * in one transaction on a SwingWorker. The shared fields codigoAtual, idAtual and isInserindo tell
 * the save and delete paths which row to touch and whether to INSERT or UPDATE.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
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
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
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
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/* Tela de gestão de Pout-Pourri */

public class NovoPoutPourri extends JInternalFrame {

    /**
     * Login name written into usuario_cadastro on insert or usuario_atualizacao on update.
     */
    private String usuarioLogado;
    /**
     * Eight-digit code shown in txtCodigo; an empty string means no record is current, which keeps
     * Editar and Excluir disabled in view state.
     */
    private String codigoAtual = "";
    /**
     * Stays -1 until an INSERT returns a generated key; then it is the WHERE key for the header
     * UPDATE, the item deletion and the record deletion.
     */
    private int idAtual = -1; // ID interno do banco

    /**
     * Chooses INSERT (true) or UPDATE (false) in acaoSalvar; acaoNovo sets it, while acaoEditar
     * and estadoVisualizacao clear it.
     */
    private boolean isInserindo = false;
    /**
     * Location of the properties file read by carregarConfig.
     */
    private static final String URL_PARAMETROS = "http://config.example/includes/parametros.php";
    /**
     * Its bytes become the AES key in decrypt; AES accepts only 16, 24 or 32 key bytes, and any
     * other length makes decrypt fall back to returning its input unchanged.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    /**
     * Navy colour shared by the field labels and the titled panel borders.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * Set only after a successful load, so a failed fetch leaves it null and the next call tries
     * again.
     */
    private Properties cachedProps = null;

    // Componentes
    private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTextField txtCodigo, txtTitulo, txtIswc, txtCodEcad;
    private JFormattedTextField txtDuracaoTotal; // Formato HH:mm:ss
    private JButton btnAdicionarObra, btnRemoverObra, btnSomarDuracao;
    private JTable tblObras;
    private DefaultTableModel modelObras;

    /**
     * Order matters here: the components must exist before construirLayout and configurarEventos
     * use them, and estadoVisualizacao runs last so the frame opens read-only.
     */
    public NovoPoutPourri(String usuarioLogado) {
        super("Cadastro de Pout-Pourri", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        // Runs before any component is created so the new widgets pick up the system look and
        // feel; the UIManager setting applies to the whole application, not just this frame.
        aplicarTemaWindows();
        
        setSize(850, 600);
        setFrameIcon(getIcone16("/icones/poutpourri/PoutPourri.png")); 
        
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        // Upper-cases typed and pasted text in these three fields only; txtCodigo and the duration
        // field keep what they are given.
        aplicarMaiusculas(txtTitulo, txtIswc, txtCodEcad);
        estadoVisualizacao();
        
        // Centering is deferred because the frame normally joins a desktop pane after the
        // constructor returns; if there is still no desktop pane then, it keeps its default
        // location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                // Example: a 1280x800 desktop and the 850x600 frame give the location (215, 100).
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    /**
     * synchronized so the save worker thread and the event thread never fetch and assign the cache
     * at the same time.
     */
    private synchronized Properties carregarConfig() throws Exception {
        if (cachedProps == null) {
            Properties props = new Properties();
            URL url = new URL(URL_PARAMETROS);
            // The stream is closed by try-with-resources; any network or parse error propagates to
            // the caller, which shows it in a dialog.
            try (InputStream in = url.openStream()) { props.load(in); }
            cachedProps = props;
        }
        return cachedProps;
    }

    private Connection getConexao() throws Exception {
        Properties p = carregarConfig();
        // A missing db.pass defaults to the empty string, which decrypt returns unchanged.
        String pass = decrypt(p.getProperty("db.pass", ""));
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        return DriverManager.getConnection(url, p.getProperty("db.user"), pass);
    }

    /**
     * Expects Base64 text of AES/ECB/PKCS5 ciphertext. It returns null or empty input as is, and
     * on any Base64 or cipher error it also returns the original string, so a value that is not
     * encrypted is passed to the driver as written.
     */
    private String decrypt(String str) {
        if (str == null || str.isEmpty()) return str;
        try {
            // getBytes and the new String below both use the platform default charset.
            SecretKeySpec k = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, k);
            return new String(c.doFinal(Base64.getDecoder().decode(str)));
        } catch (Exception e) { return str; }
    }

    private void inicializarComponentes() {
        // Toolbar
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        // Inputs
        txtCodigo = new JTextField();
        // The code is generated by acaoNovo, never typed, so the field is read-only and shaded
        // gray.
        txtCodigo.setEditable(false);
        txtCodigo.setBackground(new Color(240, 240, 240));
        txtCodigo.setFont(new Font("Tahoma", Font.BOLD, 12));
        
        txtTitulo = new JTextField();
        txtIswc = new JTextField();
        txtCodEcad = new JTextField();
        
        try {
            // The mask accepts exactly six digits in the HH:mm:ss shape, and unfilled positions
            // show '0'. It does not limit minutes or seconds to 59.
            MaskFormatter timeMask = new MaskFormatter("##:##:##");
            timeMask.setPlaceholderCharacter('0');
            txtDuracaoTotal = new JFormattedTextField(timeMask);
            txtDuracaoTotal.setHorizontalAlignment(SwingConstants.CENTER);
            txtDuracaoTotal.setText("00:00:00");
        } catch (Exception e) { txtDuracaoTotal = new JFormattedTextField(); }

        // Tabela e Botões da Tabela
        btnAdicionarObra = new JButton("Adicionar");
        btnAdicionarObra.setIcon(getIcone16("/icones/interface/Adicionar.png"));
        
        btnRemoverObra = new JButton("Remover");
        btnRemoverObra.setIcon(getIcone16("/icones/interface/Excluir.png"));
        
        btnSomarDuracao = new JButton("Calcular Duração");
        btnSomarDuracao.setIcon(getIcone16("/icones/interface/Calculadora.png"));
        
        // Column 0 holds the work ID used for the duplicate check and for saving. Columns 3 and 4
        // hold strings that are parsed only when the total is calculated or the record is saved.
        modelObras = new DefaultTableModel(new Object[]{"ID", "Código", "Título da Obra", "N° Exec.", "Duração"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Permite editar Execuções e Duração
                if (!btnSalvar.isEnabled()) return false;
                // Only the execution count and duration are editable; the ID, code and title come
                // from the search frame.
                return column == 3 || column == 4;
            }
        };
        tblObras = new JTable(modelObras);
        tblObras.setRowHeight(24);
        tblObras.getTableHeader().setReorderingAllowed(false);
        
        // Configuração de Colunas
        tblObras.getColumnModel().getColumn(0).setMinWidth(0); // Oculta ID
        tblObras.getColumnModel().getColumn(0).setMaxWidth(0);
        tblObras.getColumnModel().getColumn(1).setPreferredWidth(100);
        tblObras.getColumnModel().getColumn(1).setMaxWidth(120);
        tblObras.getColumnModel().getColumn(2).setPreferredWidth(300); // Titulo
        tblObras.getColumnModel().getColumn(3).setPreferredWidth(80);  // Execuções
        tblObras.getColumnModel().getColumn(3).setMaxWidth(100);
        tblObras.getColumnModel().getColumn(4).setPreferredWidth(90);  // Tempo
        tblObras.getColumnModel().getColumn(4).setMaxWidth(110);
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());
        
        // TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnNovo); toolBar.add(btnExcluir); toolBar.add(btnEditar);
        toolBar.addSeparator();
        toolBar.add(btnSalvar); toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        
        // One growing column; the second row grows, so the works panel takes the leftover height.
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow]"));
        
        // 1. DADOS GERAIS
        JPanel pnlDados = criarPainelComBordaAzul("Dados do Pout-Pourri");
        // Four columns: a right-aligned label, a growing field, a second label and a second field,
        // with 10 px gaps and a 20 px gap between the pairs.
        pnlDados.setLayout(new MigLayout("fillx, insets 8", "[right]10[grow, fill]20[right]10[grow, fill]", "[]8[]8[]"));
        
        pnlDados.add(criarLabelAzul("Código:")); pnlDados.add(txtCodigo);
        pnlDados.add(criarLabelAzul("Duração Total:")); pnlDados.add(txtDuracaoTotal, "wrap");
        
        // "span 3" stretches the title over the remaining three columns of its row.
        pnlDados.add(criarLabelAzul("Título * :")); pnlDados.add(txtTitulo, "span 3, wrap");
        
        pnlDados.add(criarLabelAzul("ISWC:")); pnlDados.add(txtIswc);
        pnlDados.add(criarLabelAzul("Cód. ECAD:")); pnlDados.add(txtCodEcad, "wrap");
        
        pnlMain.add(pnlDados, "growx, wrap");
        
        // 2. ITENS (PROGRAMA)
        JPanel pnlItens = criarPainelComBordaAzul("Composição (Obras Musicais)");
        pnlItens.setLayout(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]"));
        
        // Barra de ferramentas da tabela
        JPanel pnlTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        pnlTools.add(btnAdicionarObra);
        pnlTools.add(btnRemoverObra);
        pnlTools.add(Box.createHorizontalStrut(10));
        pnlTools.add(new JSeparator(SwingConstants.VERTICAL));
        pnlTools.add(Box.createHorizontalStrut(10));
        pnlTools.add(btnSomarDuracao);
        
        pnlItens.add(pnlTools, "growx, wrap");
        pnlItens.add(new JScrollPane(tblObras), "grow");
        
        pnlMain.add(pnlItens, "growx, growy");
        
        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        // Cancel wipes the form and empties codigoAtual, so after cancelling an edit the record is
        // no longer on screen and Editar and Excluir become disabled.
        btnCancelar.addActionListener(e -> { limparCampos(); estadoVisualizacao(); });
        btnFechar.addActionListener(e -> dispose());
        btnSalvar.addActionListener(e -> acaoSalvar());
        
        // Eventos da Tabela
        btnAdicionarObra.addActionListener(e -> abrirBuscaObra());
        btnSomarDuracao.addActionListener(e -> calcularDuracaoTotal());
        btnRemoverObra.addActionListener(e -> {
            // The open editor is cancelled first so its pending value is dropped before the rows
            // shift.
            if (tblObras.isEditing()) tblObras.getCellEditor().cancelCellEditing();
            if(tblObras.getSelectedRow() != -1) {
                // getSelectedRow returns the first selected row, so only that row is removed even
                // when several are selected; with no sorter, view and model indexes are the same.
                modelObras.removeRow(tblObras.getSelectedRow());
                // Recomputes the total so the header field matches the remaining rows.
                calcularDuracaoTotal();
            } else {
                JOptionPane.showMessageDialog(this, "Selecione uma obra na tabela.");
            }
        });
    }

    /**
     * View state: Novo and Fechar stay available, and Editar and Excluir are enabled only when a
     * code is current.
     */
    private void estadoVisualizacao() {
        isInserindo = false;
        btnNovo.setEnabled(true);
        btnEditar.setEnabled(!codigoAtual.isEmpty());
        btnExcluir.setEnabled(!codigoAtual.isEmpty());
        
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        habilitarCampos(false);
    }

    /**
     * Edit state: only Salvar, Cancelar and Fechar remain usable on the toolbar, and focus moves
     * to the title.
     */
    private void estadoEdicao() {
        btnNovo.setEnabled(false);
        btnEditar.setEnabled(false);
        btnExcluir.setEnabled(false);
        
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);
        habilitarCampos(true);
        txtTitulo.requestFocus();
    }

    private void habilitarCampos(boolean hab) {
        txtTitulo.setEditable(hab);
        txtIswc.setEditable(hab);
        txtCodEcad.setEditable(hab);
        txtDuracaoTotal.setEditable(hab);
        
        btnAdicionarObra.setEnabled(hab);
        btnRemoverObra.setEnabled(hab);
        btnSomarDuracao.setEnabled(hab);
        // Disabling the table also blocks row selection, so Remover cannot act outside edit state.
        tblObras.setEnabled(hab); // Tabela só interativa em edição
    }

    private void limparCampos() {
        txtCodigo.setText("");
        txtTitulo.setText("");
        txtIswc.setText("");
        txtCodEcad.setText("");
        txtDuracaoTotal.setText("00:00:00");
        // setRowCount(0) drops every work row.
        modelObras.setRowCount(0);
        codigoAtual = "";
        idAtual = -1;
    }

    /**
     * isInserindo is set before limparCampos, which does not reset it, so the next save performs
     * an INSERT.
     */
    private void acaoNovo() {
        isInserindo = true;
        limparCampos();
        // Gera código de 8 dígitos
        codigoAtual = String.valueOf(10000000 + new Random().nextInt(90000000));
        txtCodigo.setText(codigoAtual);
        estadoEdicao();
    }

    private void acaoEditar() {
        // Without a current code there is nothing to update, so the call does nothing.
        if (codigoAtual.isEmpty()) return;
        isInserindo = false;
        estadoEdicao();
    }

    /**
     * Deletes the items first and the header second in one transaction, so a failure rolls both
     * back and leaves both tables unchanged.
     */
    private void acaoExcluir() {
        if (JOptionPane.showConfirmDialog(this, "Deseja excluir o pout-pourri e suas obras?", "Aviso", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        try (Connection conn = getConexao(); PreparedStatement d1 = conn.prepareStatement("DELETE FROM tblpoutpourri_itens WHERE id_poutpourri=?"); PreparedStatement d2 = conn.prepareStatement("DELETE FROM tblpoutpourri WHERE id=?")) {
            conn.setAutoCommit(false);
            try {
                d1.setInt(1, idAtual); d1.executeUpdate(); d2.setInt(1, idAtual); d2.executeUpdate();
                conn.commit();
            } catch (Exception ex) {
                conn.rollback();
                throw ex;
            }
            // The form is cleared only after the commit; on any error the fields stay as they are
            // and the message is shown.
            limparCampos(); estadoVisualizacao();
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
    }

    private void abrirBuscaObra() {
        // The search frame has to live in the same desktop pane, so without one the method returns
        // silently.
        if (getDesktopPane() == null) return;

        // The callback reads dados as ID at index 0, code at 1 and title at 2.
        PoutPourriBuscaObra busca = new PoutPourriBuscaObra(dados -> {
            // Verifica duplicidade pelo ID da obra
            for (int i = 0; i < modelObras.getRowCount(); i++) {
                // IDs are compared as strings so an Integer and a String with the same digits
                // still match; a duplicate is silently ignored. New rows start with count "1" and
                // duration 00:00:00, so they add nothing to the total until a duration is entered.
                if (modelObras.getValueAt(i, 0).toString().equals(dados[0].toString())) return;
            }
            // Adiciona: ID(Oculto), Código, Título, Execuções(Default 1), Duração(Default 00:00:00)
            modelObras.addRow(new Object[]{dados[0], dados[1], dados[2], "1", "00:00:00"});
        });
        
        // The frame is shown first and then centred on the desktop using its own size.
        getDesktopPane().add(busca);
        busca.setVisible(true);
        busca.toFront();
        
        Dimension d = getDesktopPane().getSize();
        busca.setLocation((d.width - busca.getWidth()) / 2, (d.height - busca.getHeight()) / 2);
    }

    /**
     * Stops any open edit first so the value just typed is counted. Unparsable counts fall back to
     * 1 and rows with an unparsable duration are skipped. Example: 00:03:30 with 2 executions plus
     * 00:01:45 with 1 gives 420 + 105 = 525 seconds, shown as 00:08:45.
     */
    private void calcularDuracaoTotal() {
        if (tblObras.isEditing()) tblObras.getCellEditor().stopCellEditing();
        
        long totalSegundos = 0;
        
        for (int i = 0; i < modelObras.getRowCount(); i++) {
            String dur = (String) modelObras.getValueAt(i, 4); // Coluna Duração
            int exec = 1; // Coluna Execuções
            try { exec = Integer.parseInt(modelObras.getValueAt(i, 3).toString()); } catch(Exception e){}
            
            try {
                String[] parts = dur.split(":");
                // Minutes and seconds above 59 are accepted and carry over; for example, 00:90:00
                // counts as 5400 seconds.
                long segs = Integer.parseInt(parts[0]) * 3600L + Integer.parseInt(parts[1]) * 60L + Integer.parseInt(parts[2]);
                totalSegundos += (segs * exec);
            } catch (Exception e) {}
        }
        
        // Hours do not wrap at 24, so a total of 90000 seconds prints as 25:00:00.
        long h = totalSegundos / 3600;
        long m = (totalSegundos % 3600) / 60;
        long s = totalSegundos % 60;
        
        txtDuracaoTotal.setText(String.format("%02d:%02d:%02d", h, m, s));
    }

    /**
     * Validation and the collection of rows run on the event thread; only the database work moves
     * to the worker.
     */
    private void acaoSalvar() {
        if (txtTitulo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Título obrigatório.");
            txtTitulo.requestFocus();
            return;
        }
        if (modelObras.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "Adicione ao menos uma obra musical.");
            return;
        }
        
        // Recomputes the total so the saved value matches the rows; any duration typed by hand
        // into the total field is overwritten.
        calcularDuracaoTotal(); // Garante duração atualizada
        
        String titulo = txtTitulo.getText().trim();
        String duracaoTotal = txtDuracaoTotal.getText();
        String iswc = txtIswc.getText().trim();
        String codEcad = txtCodEcad.getText().trim();
        
        // Coleta itens
        List<Object[]> obras = new ArrayList<>();
        for(int i=0; i<modelObras.getRowCount(); i++) {
            int idObra = Integer.parseInt(modelObras.getValueAt(i, 0).toString());
            int exec = 1;
            // Unlike calcularDuracaoTotal, an invalid count aborts the save and reports the
            // 1-based row number.
            try { exec = Integer.parseInt(modelObras.getValueAt(i, 3).toString()); } catch(Exception e){
                JOptionPane.showMessageDialog(this, "N° de execuções inválido na linha " + (i + 1) + ".");
                return;
            }
            String duracaoItem = modelObras.getValueAt(i, 4).toString();
            // Requires three colon-separated groups of digits of any length, so "1:5:30" passes
            // and "1:30" does not.
            if (!duracaoItem.matches("\\d+:\\d+:\\d+")) {
                JOptionPane.showMessageDialog(this, "Duração inválida na linha " + (i + 1) + " (use HH:MM:SS).");
                return;
            }
            // Values are copied into plain arrays on the event thread so the worker never reads
            // the Swing table model.
            obras.add(new Object[]{idObra, exec, duracaoItem});
        }
        
        // Salvar stays disabled while the worker runs so a second click cannot start a parallel
        // save; done re-enables it.
        btnSalvar.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The header and items share one transaction; any failure rolls back and rethrows
                // so done() can report it.
                try (Connection conn = getConexao()) {
                    conn.setAutoCommit(false);
                    try {
                        String sqlHead;
                        // isInserindo, codigoAtual and idAtual are read here on the worker thread
                        // after the event thread has set them.
                        if (isInserindo) {
                            sqlHead = "INSERT INTO tblpoutpourri (codigo_poutpourri, titulo, duracao_total, iswc, cod_ecad, data_cadastro, usuario_cadastro) VALUES (?,?,?,?,?,NOW(),?)";
                            try (PreparedStatement psHead = conn.prepareStatement(sqlHead, Statement.RETURN_GENERATED_KEYS)) {
                                psHead.setString(1, codigoAtual);
                                psHead.setString(2, titulo);
                                psHead.setString(3, duracaoTotal);
                                psHead.setString(4, iswc);
                                psHead.setString(5, codEcad);
                                psHead.setString(6, usuarioLogado);
                                psHead.executeUpdate();
                                try(ResultSet rs = psHead.getGeneratedKeys()) {
                                    // The generated key goes into idAtual so the item rows
                                    // reference it and a later Editar updates this same row.
                                    if(rs.next()) idAtual = rs.getInt(1);
                                }
                            }
                        } else {
                            sqlHead = "UPDATE tblpoutpourri SET titulo=?, duracao_total=?, iswc=?, cod_ecad=?, data_atualizacao=NOW(), usuario_atualizacao=? WHERE id=?";
                            try (PreparedStatement psHead = conn.prepareStatement(sqlHead)) {
                                psHead.setString(1, titulo);
                                psHead.setString(2, duracaoTotal);
                                psHead.setString(3, iswc);
                                psHead.setString(4, codEcad);
                                psHead.setString(5, usuarioLogado);
                                psHead.setInt(6, idAtual);
                                psHead.executeUpdate();
                            }
                            // Limpa itens antigos
                            try (PreparedStatement psDel = conn.prepareStatement("DELETE FROM tblpoutpourri_itens WHERE id_poutpourri=?")) {
                                psDel.setInt(1, idAtual);
                                psDel.executeUpdate();
                            }
                        }
                        
                        // Salvar Itens
                        String sqlItem = "INSERT INTO tblpoutpourri_itens (id_poutpourri, id_obra, n_execucoes, duracao_item) VALUES (?,?,?,?)";
                        // All item rows go through one batched statement, and the commit after it
                        // makes them visible together with the header.
                        try (PreparedStatement psItem = conn.prepareStatement(sqlItem)) {
                            for(Object[] obra : obras) {
                                psItem.setInt(1, idAtual);
                                psItem.setInt(2, (Integer)obra[0]);
                                psItem.setInt(3, (Integer)obra[1]);
                                psItem.setString(4, (String)obra[2]);
                                psItem.addBatch();
                            }
                            psItem.executeBatch();
                        }
                        
                        conn.commit();
                    } catch (Exception ex) {
                        conn.rollback();
                        throw ex;
                    }
                }
                return null;
            }
            
            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnSalvar.setEnabled(true);
                try {
                    get();
                    JOptionPane.showMessageDialog(NovoPoutPourri.this, "Pout-Pourri salvo com sucesso!");
                    // After success the frame returns to view state with codigoAtual kept, so
                    // Editar stays enabled and the next save is an UPDATE.
                    estadoVisualizacao();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(NovoPoutPourri.this, "Erro ao salvar:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // --- UTILITÁRIOS ---
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    /**
     * The border is etched, with a bold Tahoma 11 title drawn in AZUL_LABEL at the top left.
     */
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel(); 
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); 
        return pnl;
    }
    /**
     * The toolbar buttons show only an icon, with the text as a tooltip, and they draw no focus
     * ring.
     */
    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton();
        b.setIcon(getIcone16(ico));
        b.setToolTipText(tip);
        b.setFocusPainted(false);
        return b;
    }
    /**
     * A single filter instance is shared by every field passed in. It upper-cases inserted and
     * replacing text and passes null through, as happens in a pure deletion.
     */
    private void aplicarMaiusculas(JTextField... campos) {
        DocumentFilter f = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String texto, AttributeSet atributos) throws BadLocationException {
                super.insertString(fb, offset, (texto != null) ? texto.toUpperCase() : null, atributos);
            }
            @Override
            public void replace(FilterBypass fb, int offset, int tamanho, String texto, AttributeSet atributos) throws BadLocationException {
                super.replace(fb, offset, tamanho, (texto != null) ? texto.toUpperCase() : null, atributos);
            }
        };
        // The cast relies on the field's default document being an AbstractDocument.
        for (JTextField campo : campos) ((AbstractDocument) campo.getDocument()).setDocumentFilter(f);
    }
    /**
     * Loads a classpath image scaled to 16x16. A missing or unreadable resource yields a blank
     * transparent 16x16 icon, so buttons keep their size.
     */
    private ImageIcon getIcone16(String cam) {
        try {
            URL u = getClass().getResource(cam);
            if (u != null) return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {}
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    private void aplicarTemaWindows() {
        // If the system look and feel cannot be set, the current one stays in use.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
    }
}
