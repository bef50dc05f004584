/*
 * Implements an internal frame that loads one collective by its id, lets the user edit its general
 * data and its list of members, and writes everything back to MySQL. The constructor builds the
 * widgets, lays them out, wires the buttons and then starts a background load. That load fills a
 * holder object off the event thread, and its done() step copies the holder into the fields and
 * the member table. The member table is the only copy of the membership while the frame is open:
 * adicionarMembro appends rows to it, removal deletes rows from it, and saving rewrites the
 * database rows from it in one transaction. Every database step opens its own connection through
 * getConexao, which reads connection properties from a remote file each time.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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

/**
 * Implements MembroAdicionavel so that a search frame given this instance can push chosen holders
 * back through adicionarMembro.
 */
public class VisualizarColetivo extends JInternalFrame implements MembroAdicionavel {

    /**
     * Primary key of the collective. It is used for the load, the update and the membership
     * rewrite, and it never changes after construction.
     */
    private int idColetivo;
    /**
     * Written into atualizado_por on save.
     */
    private String usuarioLogado;
    /**
     * May be null. It runs only after a successful commit, before the frame is disposed.
     */
    private Runnable onUpdateCallback;

    /**
     * Properties source fetched by getConexao on every connection.
     */
    private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Its raw bytes form the AES key in decrypt, so it must stay a valid AES key length.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128); 

    private JButton btnSalvar, btnCancelar, btnFechar;
    
    private JTextField txtCodigo, txtNomeColetivo, txtPseudonimo, txtCodigoCae;
    private JComboBox<String> cboTipoColetivo;
    
    private JButton btnAddMembro, btnDelMembro;
    private JFormattedTextField txtDataEntrada, txtDataSaida; 
    
    private JTable tabelaMembros;
    private DefaultTableModel modeloMembros;
    
    private JTextField txtCadastradoPor, txtDataCadastro, txtAtualizadoPor, txtDataAtualizacao;

    /**
     * Builds the frame in a fixed order. The look and feel is set first so that every widget
     * created later picks it up. Widgets must exist before layout and events use them. The data
     * load starts last because its done() step writes into those widgets.
     */
    public VisualizarColetivo(int idColetivo, String usuarioLogado, Runnable onUpdateCallback) {
        super("Edição de Coletivo", false, true, false, true);
        this.idColetivo = idColetivo;
        this.usuarioLogado = usuarioLogado;
        this.onUpdateCallback = onUpdateCallback;
        
        aplicarTemaWindows();
        setSize(900, 600);
        setFrameIcon(getIcone16("/icones/coletivos/Coletivos.png"));

        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // Uppercasing applies to typed and pasted text from here on, including the text that the
        // load sets later.
        aplicarMaiusculas(txtNomeColetivo, txtPseudonimo, txtCodigoCae);
        
        carregarDadosCompletos(); 

        // Deferred because the frame is normally added to a desktop pane only after the
        // constructor returns. For example, a 1200x800 desktop and this 900x600 frame give the
        // location (150, 100).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                java.awt.Dimension d = getDesktopPane().getSize();
                java.awt.Dimension f = getSize();
                setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
            }
        });
    }

    private void inicializarComponentes() {
        btnSalvar = criarBotaoToolbar("/icones/interface/Confirmar.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar");

        txtCodigo = new JTextField();
        txtCodigo.setEditable(false); 
        txtCodigo.setBackground(new Color(240, 240, 240));
        txtCodigo.setHorizontalAlignment(JTextField.CENTER);
        txtCodigo.setFont(new Font("Tahoma", Font.BOLD, 12));
        
        txtNomeColetivo = new JTextField();
        txtPseudonimo = new JTextField();
        txtCodigoCae = new JTextField();
        cboTipoColetivo = new JComboBox<>();
        
        btnAddMembro = new JButton("Adicionar Integrante");
        btnAddMembro.setIcon(getIcone16("/icones/interface/Buscar.png"));
        
        btnDelMembro = new JButton("Remover Selecionado");
        btnDelMembro.setIcon(getIcone16("/icones/interface/Excluir.png"));

        // Each date field gets its own MaskFormatter, so the two fields keep separate text.
        try {
            MaskFormatter mf = new MaskFormatter("##/##/####");
            // Unfilled positions show '_', and adicionarMembro uses that character to detect an
            // incomplete date.
            mf.setPlaceholderCharacter('_');
            txtDataEntrada = new JFormattedTextField(mf);
            txtDataEntrada.setHorizontalAlignment(JTextField.CENTER);
            MaskFormatter mfSaida = new MaskFormatter("##/##/####");
            mfSaida.setPlaceholderCharacter('_');
            txtDataSaida = new JFormattedTextField(mfSaida);
            txtDataSaida.setHorizontalAlignment(JTextField.CENTER);
        } catch (ParseException e) {
            txtDataEntrada = new JFormattedTextField();
            txtDataSaida = new JFormattedTextField();
        }

        String[] colunas = {"ID", "Cód. Titular", "Nome do Integrante", "Entrada", "Saída"};
        // No cell can be edited in place. Rows change only through adicionarMembro and
        // acaoRemoverMembro.
        modeloMembros = new DefaultTableModel(colunas, 0) {
            public boolean isCellEditable(int r, int c) { return false; }
        };
        tabelaMembros = new JTable(modeloMembros);
        tabelaMembros.setRowHeight(24);
        tabelaMembros.getTableHeader().setReorderingAllowed(false);
        // Column 0 holds the holder id, an Integer. It is shrunk to zero width to hide it, but it
        // is still read for the duplicate check and for the insert on save.
        tabelaMembros.getColumnModel().getColumn(0).setMinWidth(0);
        tabelaMembros.getColumnModel().getColumn(0).setMaxWidth(0);
        tabelaMembros.getColumnModel().getColumn(1).setPreferredWidth(100);
        tabelaMembros.getColumnModel().getColumn(1).setMaxWidth(120);
        tabelaMembros.getColumnModel().getColumn(3).setPreferredWidth(90); 
        tabelaMembros.getColumnModel().getColumn(3).setMaxWidth(100);
        tabelaMembros.getColumnModel().getColumn(4).setPreferredWidth(90);
        tabelaMembros.getColumnModel().getColumn(4).setMaxWidth(100);

        txtCadastradoPor = criarCampoLeitura();
        txtDataCadastro = criarCampoLeitura();
        txtAtualizadoPor = criarCampoLeitura();
        txtDataAtualizacao = criarCampoLeitura();
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        toolBar.add(btnSalvar);
        toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // One column and three rows. Only the middle row, the members panel, grows vertically.
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10, gap 10", "[grow]", "[][grow][]"));

        JPanel pnlDados = criarPainelComBordaAzul("Dados Gerais");
        pnlDados.setLayout(new MigLayout("fillx, insets 5, gap 5", "[right][grow][right][grow]", "[]5[]5[]"));
        
        pnlDados.add(criarLabelAzul("Código:"));
        pnlDados.add(txtCodigo, "width 120!");
        pnlDados.add(criarLabelAzul("Tipo de Coletivo:"));
        pnlDados.add(cboTipoColetivo, "growx, wrap");

        pnlDados.add(criarLabelAzul("Nome do Grupo:"));
        pnlDados.add(txtNomeColetivo, "span 3, growx, wrap");
        
        pnlDados.add(criarLabelAzul("Pseudônimo:"));
        pnlDados.add(txtPseudonimo, "growx");
        pnlDados.add(criarLabelAzul("Cód. CAE:"));
        pnlDados.add(txtCodigoCae, "width 150!, wrap");
        
        pnlMain.add(pnlDados, "growx, wrap");

        JPanel pnlIntegrantes = criarPainelComBordaAzul("Composição / Integrantes");
        pnlIntegrantes.setLayout(new MigLayout("fill, insets 5, gap 0", "[grow]", "[]0[grow]"));
        
        JPanel pnlTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnlTools.setBackground(new Color(245, 245, 245));
        pnlTools.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        pnlTools.add(btnAddMembro);
        pnlTools.add(btnDelMembro);
        pnlTools.add(Box.createHorizontalStrut(15));
        pnlTools.add(new JSeparator(SwingConstants.VERTICAL));
        pnlTools.add(Box.createHorizontalStrut(15));
        
        pnlTools.add(criarLabelAzul("Data Entrada:"));
        txtDataEntrada.setPreferredSize(new Dimension(80, 24));
        pnlTools.add(txtDataEntrada);
        pnlTools.add(Box.createHorizontalStrut(10));
        pnlTools.add(criarLabelAzul("Data Saída:"));
        txtDataSaida.setPreferredSize(new Dimension(80, 24));
        pnlTools.add(txtDataSaida);

        pnlIntegrantes.add(pnlTools, "growx, wrap");
        pnlIntegrantes.add(new JScrollPane(tabelaMembros), "grow");
        
        pnlMain.add(pnlIntegrantes, "grow, wrap");

        // The audit block is read-only and is filled only by the load.
        JPanel pnlAud = new JPanel(new MigLayout("fillx, insets 0", "[right][140!]15[right][grow]", "[]2[]"));
        pnlAud.add(criarLabelAzul("Cadastrado em:"));
        pnlAud.add(txtDataCadastro, "growx");
        pnlAud.add(criarLabelAzul("Por:"));
        pnlAud.add(txtCadastradoPor, "growx, wrap");
        pnlAud.add(criarLabelAzul("Atualizado em:"));
        pnlAud.add(txtDataAtualizacao, "growx");
        pnlAud.add(criarLabelAzul("Por:"));
        pnlAud.add(txtAtualizadoPor, "growx");
        pnlMain.add(pnlAud, "growx");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    /**
     * Cancel and Close both just dispose the frame, so unsaved edits to fields or members are
     * dropped.
     */
    private void configurarEventos() {
        btnSalvar.addActionListener(this::acaoAtualizar);
        btnCancelar.addActionListener(e -> dispose());
        btnFechar.addActionListener(e -> dispose());
        btnAddMembro.addActionListener(e -> acaoAbrirBuscaTitular());
        btnDelMembro.addActionListener(e -> acaoRemoverMembro());
    }

    /**
     * Runs the three queries on a SwingWorker thread and hands the results to done() on the event
     * thread. If the collective id matches no row, the holder keeps its empty-string defaults and
     * the fields show blank.
     */
    private void carregarDadosCompletos() {
    new SwingWorker<DadosCarregados, Void>() {
        @Override
        protected DadosCarregados doInBackground() throws Exception {
            DadosCarregados dados = new DadosCarregados();
            
            // All three queries share one connection, which is closed when the block ends. Any SQL
            // or config failure surfaces from get() in done().
            try (Connection conn = getConexao()) {
                
                // 1. Carregar Tipos de Coletivo
                try (Statement stmt = conn.createStatement();
                     ResultSet rsT = stmt.executeQuery("SELECT tipo_coletivo FROM tblecad_coletivos ORDER BY tipo_coletivo ASC")) {
                    List<String> tipos = new ArrayList<>();
                    while (rsT.next()) tipos.add(rsT.getString(1));
                    
                    // The combo box must be touched on the event thread. This task is posted
                    // before the worker finishes, so the items are in place when done() selects
                    // the saved type.
                    SwingUtilities.invokeLater(() -> {
                        cboTipoColetivo.removeAllItems();
                        for (String t : tipos) cboTipoColetivo.addItem(t);
                    });
                }

                // 2. Dados Gerais com Horário
                String sql = "SELECT * FROM tblcoletivos WHERE id_coletivo = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setInt(1, idColetivo);
                    try (ResultSet rs = ps.executeQuery()) {
                        // At most one row is expected because the query filters on the primary
                        // key.
                        if (rs.next()) {
                            dados.codigo = rs.getString("codigo");
                            dados.nome = rs.getString("nome_coletivo");
                            // Nullable text columns become "" so that setText in done() gets a
                            // string.
                            dados.pseudo = rs.getString("pseudonimo") != null ? rs.getString("pseudonimo") : "";
                            dados.cae = rs.getString("cod_cae") != null ? rs.getString("cod_cae") : "";
                            dados.tipo = rs.getString("tipo_coletivo");
                            
                            // Formato DD/MM/YYYY HH:MM
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            
                            dados.cadPor = rs.getString("cadastrado_por") != null ? rs.getString("cadastrado_por") : "";
                            Timestamp tsCad = rs.getTimestamp("data_cadastro");
                            dados.dtCad = (tsCad != null) ? sdf.format(tsCad) : "";
                            
                            dados.atPor = rs.getString("atualizado_por") != null ? rs.getString("atualizado_por") : "";
                            Timestamp tsAtu = rs.getTimestamp("data_atualizacao");
                            dados.dtAt = (tsAtu != null) ? sdf.format(tsAtu) : "";
                        }
                    }
                }

                // 3. Integrantes
                String sqlMem = "SELECT m.id_titular, t.codigo, t.nome_completo, m.data_entrada, m.data_saida " +
                                "FROM tblcoletivos_membros m " +
                                "JOIN tbltitulares t ON m.id_titular = t.id_titular " +
                                "WHERE m.id_coletivo = ?";
                try (PreparedStatement psM = conn.prepareStatement(sqlMem)) {
                    psM.setInt(1, idColetivo);
                    try (ResultSet rsM = psM.executeQuery()) {
                        while (rsM.next()) {
                            // The row layout matches the table columns: holder id, holder code,
                            // name, entry date, exit date. The dates are kept as the strings the
                            // driver returns, with null turned into "".
                            dados.membros.add(new Object[]{
                                rsM.getInt(1), 
                                rsM.getString(2), 
                                rsM.getString(3), 
                                rsM.getString(4) != null ? rsM.getString(4) : "", 
                                rsM.getString(5) != null ? rsM.getString(5) : ""
                            });
                        }
                    }
                }
            }
            return dados;
        }

        @Override
        protected void done() {
            try {
                DadosCarregados dados = get();
                
                txtCodigo.setText(dados.codigo);
                txtNomeColetivo.setText(dados.nome);
                txtPseudonimo.setText(dados.pseudo);
                txtCodigoCae.setText(dados.cae);
                // A null type leaves the combo on its current selection instead of clearing it.
                if (dados.tipo != null) cboTipoColetivo.setSelectedItem(dados.tipo);
                
                txtCadastradoPor.setText(dados.cadPor);
                txtDataCadastro.setText(dados.dtCad);
                txtAtualizadoPor.setText(dados.atPor);
                txtDataAtualizacao.setText(dados.dtAt);

                // Clears the table before adding rows, so the table mirrors the database exactly.
                modeloMembros.setRowCount(0);
                for (Object[] row : dados.membros) {
                    modeloMembros.addRow(row);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(VisualizarColetivo.this, "Erro ao popular dados: " + e.getMessage());
            }
        }
    }.execute();
}

/**
 * Plain holder passed from the worker thread to done(). All strings default to "" so the fields
 * can be set without null checks.
 */
private class DadosCarregados {
    String codigo="", nome="", pseudo="", cae="", tipo="";
    String cadPor="", dtCad="", atPor="", dtAt="";
    List<Object[]> membros = new ArrayList<>();
}

    /**
     * Save handler. It runs on the event thread, so the UI is blocked until the database work
     * ends.
     */
    private void acaoAtualizar(ActionEvent e) {
        // Only the name is required. The other fields are saved trimmed, even when empty.
        if (txtNomeColetivo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "O nome do coletivo é obrigatório.");
            txtNomeColetivo.requestFocus();
            return;
        }

        try (Connection conn = getConexao()) {
            // The update, the delete and the re-insert form one transaction, so the membership is
            // never left half-rewritten.
            conn.setAutoCommit(false);
            try {
                // NOW() stamps the update time on the database side, while the user comes from
                // usuarioLogado.
                String sql = "UPDATE tblcoletivos SET nome_coletivo=?, pseudonimo=?, cod_cae=?, tipo_coletivo=?, data_atualizacao=NOW(), atualizado_por=? WHERE id_coletivo=?";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, txtNomeColetivo.getText().trim());
                ps.setString(2, txtPseudonimo.getText().trim());
                ps.setString(3, txtCodigoCae.getText().trim());
                ps.setString(4, (String) cboTipoColetivo.getSelectedItem());
                ps.setString(5, usuarioLogado);
                ps.setInt(6, idColetivo);
                ps.executeUpdate();

                // The whole membership is replaced: every existing member row is deleted, then
                // every table row is inserted. This is why a removed table row disappears from the
                // database.
                PreparedStatement psDel = conn.prepareStatement("DELETE FROM tblcoletivos_membros WHERE id_coletivo = ?");
                psDel.setInt(1, idColetivo);
                psDel.executeUpdate();

                PreparedStatement psMem = conn.prepareStatement("INSERT INTO tblcoletivos_membros (id_coletivo, id_titular, data_entrada, data_saida) VALUES (?,?,?,?)");
                // With an empty table the batch is empty, so the collective ends up with no
                // members.
                for (int i = 0; i < modeloMembros.getRowCount(); i++) {
                    psMem.setInt(1, idColetivo);
                    // The cast needs an Integer in column 0. The load supplies one with getInt,
                    // and adicionarMembro supplies one with its int parameter.
                    psMem.setInt(2, (int) modeloMembros.getValueAt(i, 0));
                    // Dates are sent as the strings held in the table. Unset dates are sent as "".
                    psMem.setString(3, (String) modeloMembros.getValueAt(i, 3));
                    psMem.setString(4, (String) modeloMembros.getValueAt(i, 4));
                    psMem.addBatch();
                }
                psMem.executeBatch();
                conn.commit();

                JOptionPane.showMessageDialog(this, "Coletivo atualizado com sucesso!");
                // The callback runs only after the commit succeeds.
                if (onUpdateCallback != null) onUpdateCallback.run();
                dispose();
            } catch (Exception ex) {
                // The rollback undoes the partial work, then the exception is rethrown so the
                // outer catch reports it. The connection is still closed by try-with-resources.
                conn.rollback();
                throw ex;
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao salvar as alterações: " + ex.getMessage());
        }
    }

    /**
     * Opens the holder search as a sibling internal frame and passes this frame as its
     * MembroAdicionavel. Without a desktop pane, nothing is shown.
     */
    private void acaoAbrirBuscaTitular() {
        try {
            ColetivoBuscaTitular busca = new ColetivoBuscaTitular(this);
            if (getDesktopPane() != null) {
                getDesktopPane().add(busca);
                java.awt.Dimension d = getDesktopPane().getSize();
                java.awt.Dimension f = busca.getSize();
                busca.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
                busca.setVisible(true);
                busca.toFront();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao abrir buscador: " + e.getMessage());
        }
    }

    @Override
    public void adicionarMembro(int id, String codigo, String nome, String tipo) {
        for (int i = 0; i < modeloMembros.getRowCount(); i++) {
            if ((int) modeloMembros.getValueAt(i, 0) == id) return;
        }
        
        // A date still showing the '_' placeholder is incomplete and is stored as "". For example,
        // "12/03/20__" becomes "", while "12/03/2024" is kept as typed.
        String ent = txtDataEntrada.getText().contains("_") ? "" : txtDataEntrada.getText();
        String sai = txtDataSaida.getText().contains("_") ? "" : txtDataSaida.getText();

        modeloMembros.addRow(new Object[]{id, codigo, nome, ent, sai});
        
        // Clears both masks after each add so that the next holder starts without dates.
        txtDataEntrada.setValue(null);
        txtDataSaida.setValue(null);
    }

    /**
     * Removes only the first selected row. The database changes only when the user saves.
     */
    private void acaoRemoverMembro() {
        int row = tabelaMembros.getSelectedRow();
        if (row != -1) modeloMembros.removeRow(row);
        else JOptionPane.showMessageDialog(this, "Selecione um integrante na tabela para remover.");
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton();
        b.setIcon(getIcone16(ico));
        b.setToolTipText(tip);
        b.setFocusPainted(false);
        return b;
    }

    private JTextField criarCampoLeitura() {
        JTextField tf = new JTextField();
        tf.setEditable(false);
        tf.setBackground(new Color(240, 240, 240));
        return tf;
    }

    /**
     * A single filter instance is shared by all the given fields. It uppercases both inserted and
     * replaced text, and null passes through unchanged.
     */
    private void aplicarMaiusculas(JTextField... campos) {
        DocumentFilter filter = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int off, String s, AttributeSet a) throws BadLocationException {
                super.insertString(fb, off, s != null ? s.toUpperCase() : null, a);
            }
            @Override
            public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
                super.replace(fb, off, len, s != null ? s.toUpperCase() : null, a);
            }
        };
        for (JTextField c : campos) ((AbstractDocument) c.getDocument()).setDocumentFilter(filter);
    }

    /**
     * Scales the resource image to 16x16.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {}
        // A missing or unreadable resource yields a blank 16x16 image, so buttons and the frame
        // keep their icon size.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * Base64-decodes the text and then AES-decrypts it with SECRET_KEY. Any failure, such as text
     * that is not Base64 or a wrong pad, returns the input unchanged.
     */
    private String decrypt(String cifrado) {
        try {
            SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(Cipher.DECRYPT_MODE, chave);
            return new String(cifra.doFinal(Base64.getDecoder().decode(cifrado)));
        } catch (Exception e) { return cifrado; }
    }

    /**
     * Every call re-fetches the properties and opens a new connection, and the caller must close
     * it.
     */
    private Connection getConexao() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new java.net.URL(URL_CONFIG).openStream()) { p.load(in); }
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        // db.pass defaults to "" and goes through decrypt, so a value that does not decrypt is
        // used as given.
        return DriverManager.getConnection(url, p.getProperty("db.user"), decrypt(p.getProperty("db.pass", "")));
    }

    /**
     * Changes the look and feel for the whole application, not just this frame. Failures are
     * ignored and the current look and feel stays.
     */
    private void aplicarTemaWindows() {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
    }
}
