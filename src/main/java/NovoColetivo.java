/*
 * A Swing internal frame for registering a collective and its members: it builds a toolbar, a
 * general-data panel, a members table and an audit strip, then loads the collective types from a
 * MySQL database in the background. Connection settings are downloaded once from a remote
 * properties file and cached, and the password is AES-decrypted each time getConexao opens a
 * connection. Members arrive through adicionarMembro, called by a ColetivoBuscaTitular window
 * opened from this frame, and live only in the table model until Salvar inserts the collective and
 * all its members in one transaction on a worker thread. A successful save, Novo or Cancelar
 * resets the form through limparCampos, which also draws a new random code.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
import java.text.ParseException;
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
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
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
 * Implements MembroAdicionavel so the search window it opens can hand selected holders back
 * through adicionarMembro.
 */
public class NovoColetivo extends JInternalFrame implements MembroAdicionavel { 

	/**
	 * Written into the cadastrado_por column of every collective this frame inserts.
	 */
	private String usuarioLogado;
    private static final String URL_PARAMETROS = "http://config.example/includes/parametros.php";
    /**
     * The bytes of this string, from getBytes() in the platform charset, form the AES key, so
     * their count must stay a valid AES key length (16, 24 or 32) or decrypt falls back to
     * returning its input.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE"; 
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * Stays null until carregarConfig loads successfully; it is read from worker threads, which is
     * why carregarConfig is synchronized.
     */
    private Properties cachedProps = null;

    // --- Componentes ---
    private JButton btnNovo, btnSalvar, btnCancelar, btnFechar;
    private JTextField txtCodigo, txtNomeColetivo, txtPseudonimo, txtCodigoCae;
    private JComboBox<String> cboTipoColetivo;
    private JButton btnAddMembro, btnDelMembro;
    private JFormattedTextField txtDataEntrada, txtDataSaida;
    private JTable tabelaMembros;
    private DefaultTableModel modeloMembros;
    private JTextField txtCadastradoEm, txtCadastradoPor;

    public NovoColetivo(String usuarioLogado) {
        // Arguments are title, resizable false, closable true, maximizable false, iconifiable
        // true.
        super("Cadastro de Coletivo", false, true, false, true);
        this.usuarioLogado = usuarioLogado;
        
        // Runs before any component is created so that the look and feel applies to them;
        // UIManager's setting is global, so later windows in the application get it as well.
        aplicarTemaWindows();
        setSize(900, 600);
        setFrameIcon(getIcone16("/icones/coletivos/Cadastrar.png"));
        
        // The order is required: construirLayout and configurarEventos use fields that
        // inicializarComponentes creates, and aplicarMaiusculas needs the text fields to exist.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        // Tornar campos de texto em Uppercase
        aplicarMaiusculas(txtNomeColetivo, txtPseudonimo, txtCodigoCae);
        
        // Carregar combos em background
        new SwingWorker<Void, Void>() {
            // Runs off the event thread so the database round trip does not freeze the form;
            // carregarTiposColetivo posts its own combo updates back to the event thread.
            protected Void doInBackground() { carregarTiposColetivo(); return null; }
        }.execute();
    }

    // --- Lógica de Conexão ---
    private synchronized Properties carregarConfig() throws Exception {
        // If the download or load throws, cachedProps stays null and the next call tries again, so
        // a failure is not cached.
        if (cachedProps == null) {
            Properties p = new Properties();
            try (InputStream in = new URL(URL_PARAMETROS).openStream()) { p.load(in); }
            cachedProps = p;
        }
        return cachedProps;
    }

    private Connection getConexao() throws Exception {
        Properties p = carregarConfig();
        // A missing db.pass becomes "", which decrypt returns unchanged, so the connection is
        // attempted with an empty password.
        String pass = decrypt(p.getProperty("db.pass", ""));
        // getProperty returns null for a missing key, which ends up in the URL as the text "null";
        // the database name comes last in the JDBC URL.
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name");
        return DriverManager.getConnection(url, p.getProperty("db.user"), pass);
    }

    private String decrypt(String valor) {
        // null and empty values are returned as they are, without touching the cipher.
        if (valor == null || valor.isEmpty()) return valor;
        try {
            SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifra.init(Cipher.DECRYPT_MODE, chave);
            // The stored value is Base64 of the AES/ECB ciphertext; the decrypted bytes become a
            // String in the platform default charset.
            return new String(cifra.doFinal(Base64.getDecoder().decode(valor)));
        } catch (Exception e) {
            // Any failure (bad Base64, wrong key length, bad padding) returns the input unchanged,
            // so a value that was never encrypted is still used as the password.
            return valor; 
        }
    }

    // --- UI ---
    private void inicializarComponentes() {
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        // Código aleatório de 8 dígitos, não editável
        txtCodigo = new JTextField(String.valueOf(10000000 + new Random().nextInt(90000000)));
        txtCodigo.setEditable(false);
        txtCodigo.setBackground(new Color(240, 240, 240));
        txtCodigo.setHorizontalAlignment(SwingConstants.CENTER);
        txtCodigo.setFont(new Font("Tahoma", Font.BOLD, 12));
        
        txtNomeColetivo = new JTextField();
        txtPseudonimo = new JTextField();
        txtCodigoCae = new JTextField();
        
        cboTipoColetivo = new JComboBox<>();

        // Membros
        btnAddMembro = new JButton("Adicionar Integrante");
        btnAddMembro.setIcon(getIcone16("/icones/interface/Buscar.png"));
        btnDelMembro = new JButton("Remover Selecionado");
        btnDelMembro.setIcon(getIcone16("/icones/interface/Excluir.png"));

        try {
            // '#' accepts digits only and '_' fills the unfilled positions; adicionarMembro relies
            // on that '_' to tell an incomplete date.
            MaskFormatter mf = new MaskFormatter("##/##/####");
            mf.setPlaceholderCharacter('_');
            txtDataEntrada = new JFormattedTextField(mf);
            txtDataEntrada.setHorizontalAlignment(SwingConstants.CENTER);

            // Each field gets its own formatter instance instead of sharing the first one.
            MaskFormatter mfSaida = new MaskFormatter("##/##/####");
            mfSaida.setPlaceholderCharacter('_');
            txtDataSaida = new JFormattedTextField(mfSaida);
            txtDataSaida.setHorizontalAlignment(SwingConstants.CENTER);
        } catch (ParseException e) {
            // Reached only if the mask pattern is rejected; the fallback fields have no mask, so
            // their text holds no '_' placeholder for adicionarMembro to detect.
            txtDataEntrada = new JFormattedTextField();
            txtDataSaida = new JFormattedTextField();
        }

        // Columns are read by position elsewhere: 0 (an Integer id) and 3–4 (date strings) in
        // acaoSalvarColetivo, 0 in adicionarMembro, so inserting or reordering columns here breaks
        // both.
        modeloMembros = new DefaultTableModel(new String[]{"ID", "Cód. Titular", "Nome do Integrante", "Entrada", "Saída"}, 0) {
            // No cell can be edited; a member's dates are fixed at the moment it is added.
            public boolean isCellEditable(int row, int column) { return false; }
        };
        
        tabelaMembros = new JTable(modeloMembros);
        tabelaMembros.setRowHeight(24);
        tabelaMembros.getTableHeader().setReorderingAllowed(false);
        
        // Ajuste de Colunas
        tabelaMembros.getColumnModel().getColumn(0).setMinWidth(0);
        // Zero minimum and maximum width hide the ID column on screen while its value stays in the
        // model for saving and the duplicate check.
        tabelaMembros.getColumnModel().getColumn(0).setMaxWidth(0);
        
        tabelaMembros.getColumnModel().getColumn(1).setPreferredWidth(100);
        tabelaMembros.getColumnModel().getColumn(1).setMaxWidth(120);
        
        tabelaMembros.getColumnModel().getColumn(3).setPreferredWidth(90);
        tabelaMembros.getColumnModel().getColumn(3).setMaxWidth(100);
        
        tabelaMembros.getColumnModel().getColumn(4).setPreferredWidth(90);
        tabelaMembros.getColumnModel().getColumn(4).setMaxWidth(100);

        txtCadastradoEm = new JTextField();
        txtCadastradoEm.setEditable(false);
        txtCadastradoEm.setBackground(new Color(240, 240, 240));

        txtCadastradoPor = new JTextField();
        txtCadastradoPor.setEditable(false);
        txtCadastradoPor.setBackground(new Color(240, 240, 240));
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        toolBar.add(btnNovo); toolBar.addSeparator();
        toolBar.add(btnSalvar); toolBar.add(btnCancelar); toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // Painel Principal (MigLayout)
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10, gap 10", "[grow]", "[][grow][]"));
        
        // 1. Painel de Dados Gerais
        JPanel pnlDados = criarPainelComBordaAzul("Dados Gerais");
        // Grid de 4 colunas: [Rótulo][Campo][Rótulo][Campo]
        pnlDados.setLayout(new MigLayout("fillx, insets 5, gap 5", "[right][grow][right][grow]", "[]5[]5[]"));
        
        // Linha 1
        pnlDados.add(criarLabelAzul("Código:")); pnlDados.add(txtCodigo, "width 150!");
        // "wrap" ends the first grid row after the fourth cell, so the next label starts a new
        // row.
        pnlDados.add(criarLabelAzul("Tipo de Coletivo:")); pnlDados.add(cboTipoColetivo, "growx, wrap");
        
        // Linha 2
        pnlDados.add(criarLabelAzul("Nome do Grupo:")); pnlDados.add(txtNomeColetivo, "span 3, growx, wrap");
        
        // Linha 3
        pnlDados.add(criarLabelAzul("Pseudônimo:")); pnlDados.add(txtPseudonimo, "growx");
        pnlDados.add(criarLabelAzul("Cód. CAE:")); pnlDados.add(txtCodigoCae, "width 150!, wrap");
        
        // growx only: the data panel keeps its height, and the middle row, declared [grow] in
        // pnlMain, goes to the members panel.
        pnlMain.add(pnlDados, "growx, wrap");

        // 2. Painel de Integrantes
        JPanel pnlIntegrantes = criarPainelComBordaAzul("Composição / Integrantes");
        pnlIntegrantes.setLayout(new MigLayout("fill, insets 5, gap 0", "[grow]", "[]0[grow]"));
        
        JPanel pnlTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnlTools.setBackground(new Color(245,245,245));
        pnlTools.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        
        pnlTools.add(btnAddMembro); pnlTools.add(btnDelMembro);
        pnlTools.add(Box.createHorizontalStrut(15));
        pnlTools.add(new JSeparator(SwingConstants.VERTICAL));
        pnlTools.add(Box.createHorizontalStrut(15));
        pnlTools.add(criarLabelAzul("Data Entrada:")); txtDataEntrada.setPreferredSize(new Dimension(80, 24)); pnlTools.add(txtDataEntrada);
        
        pnlTools.add(Box.createHorizontalStrut(10));
        pnlTools.add(criarLabelAzul("Data Saída:")); txtDataSaida.setPreferredSize(new Dimension(80, 24)); pnlTools.add(txtDataSaida);
        
        pnlIntegrantes.add(pnlTools, "growx, wrap");
        pnlIntegrantes.add(new JScrollPane(tabelaMembros), "grow");
        
        pnlMain.add(pnlIntegrantes, "grow, wrap");

        // 3. Auditoria
        JPanel pnlAud = new JPanel(new MigLayout("fillx, insets 0", "[right][140!]15[right][grow]", "[]"));
        pnlAud.add(criarLabelAzul("Cadastrado em:")); pnlAud.add(txtCadastradoEm, "growx");
        pnlAud.add(criarLabelAzul("Por usuário:")); pnlAud.add(txtCadastradoPor, "growx");
        pnlMain.add(pnlAud, "growx");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        // Novo and Cancelar both just reset the form through limparCampos; nothing is written to
        // the database.
        btnNovo.addActionListener(e -> limparCampos());
        btnFechar.addActionListener(e -> dispose());
        btnCancelar.addActionListener(e -> limparCampos());
        // Method reference, because acaoSalvarColetivo takes the ActionEvent.
        btnSalvar.addActionListener(this::acaoSalvarColetivo);
        btnAddMembro.addActionListener(e -> acaoAbrirBuscaTitular()); 
        btnDelMembro.addActionListener(e -> acaoRemoverMembro());
    }

    private void acaoSalvarColetivo(ActionEvent e) {
        // Validação
        if(txtNomeColetivo.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Nome do coletivo é obrigatório.");
            txtNomeColetivo.requestFocus();
            return;
        }
        // A collective without members is rejected before any database work starts.
        if(modeloMembros.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "É necessário adicionar pelo menos um integrante.");
            return;
        }

        // Captura
        String codigo = txtCodigo.getText();
        // Everything is read on the event thread before the worker starts, since Swing components
        // and models should not be touched from a background thread.
        String nome = txtNomeColetivo.getText().trim();
        String pseudonimo = txtPseudonimo.getText().trim();
        String codCae = txtCodigoCae.getText().trim();
        // Null when no type is loaded yet or loading failed; it is bound as is to tipo_coletivo.
        String tipo = (String) cboTipoColetivo.getSelectedItem();

        // The name column is not copied; only the id and the two dates go into
        // tblcoletivos_membros.
        List<Object[]> membros = new ArrayList<>();
        for(int i=0; i<modeloMembros.getRowCount(); i++) {
            membros.add(new Object[]{
                modeloMembros.getValueAt(i, 0), // ID
                modeloMembros.getValueAt(i, 3), // Entrada
                modeloMembros.getValueAt(i, 4)  // Saida
            });
        }

        // Disabled until done() runs, so a second click cannot start a parallel insert of the same
        // form.
        btnSalvar.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                try (Connection conn = getConexao()) {
                    // With auto-commit off, the collective row and its member rows become visible
                    // together at commit or not at all.
                    conn.setAutoCommit(false); // Transação para garantir integridade
                    
                    String sqlCol = "INSERT INTO tblcoletivos (codigo, nome_coletivo, pseudonimo, cod_cae, tipo_coletivo, data_cadastro, cadastrado_por) VALUES (?,?,?,?,?,NOW(),?)";
                    
                    try {
                        try (PreparedStatement psCol = conn.prepareStatement(sqlCol, Statement.RETURN_GENERATED_KEYS)) {
                            psCol.setString(1, codigo);
                            psCol.setString(2, nome);
                            psCol.setString(3, pseudonimo);
                            psCol.setString(4, codCae);
                            psCol.setString(5, tipo);
                            psCol.setString(6, usuarioLogado);
                            psCol.executeUpdate();
                            
                            try (ResultSet rs = psCol.getGeneratedKeys()) {
                                if(rs.next()) {
                                    int idCol = rs.getInt(1);
                                    
                                    String sqlMem = "INSERT INTO tblcoletivos_membros (id_coletivo, id_titular, data_entrada, data_saida) VALUES (?,?,?,?)";
                                    try (PreparedStatement psMem = conn.prepareStatement(sqlMem)) {
                                        for(Object[] m : membros) {
                                            psMem.setInt(1, idCol);
                                            // The casts match what adicionarMembro puts in the
                                            // model: an Integer id and date strings, "" when the
                                            // date was incomplete.
                                            psMem.setInt(2, (Integer)m[0]);
                                            psMem.setString(3, (String)m[1]);
                                            psMem.setString(4, (String)m[2]);
                                            psMem.addBatch();
                                        }
                                        // All member rows go to the database in one batch instead
                                        // of one round trip each.
                                        psMem.executeBatch();
                                    }
                                }
                            }
                        }
                        conn.commit();
                    } catch (Exception ex) {
                        // Undoes the collective insert as well when any member insert fails; the
                        // rethrow lets done() report the error through get().
                        conn.rollback();
                        throw ex;
                    }
                }
                return null;
            }

            // Runs on the event thread after doInBackground finishes, whether it succeeded or
            // threw.
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                btnSalvar.setEnabled(true);
                // get() rethrows a worker failure wrapped in an ExecutionException, so the dialog
                // shows the wrapper's message, which includes the cause.
                try {
                    get(); 
                    JOptionPane.showMessageDialog(NovoColetivo.this, "Coletivo salvo com sucesso!");
                    limparCampos();
                } catch(Exception ex) {
                    JOptionPane.showMessageDialog(NovoColetivo.this, "Erro ao salvar:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void limparCampos() {
        // nextInt(90000000) yields 0 to 89,999,999, so the code runs from 10,000,000 to 99,999,999
        // and always has 8 digits.
        txtCodigo.setText(String.valueOf(10000000 + new Random().nextInt(90000000)));
        txtNomeColetivo.setText("");
        txtPseudonimo.setText("");
        txtCodigoCae.setText("");
        // Selects the first type in alphabetical order, only once the background load has filled
        // the combo.
        if(cboTipoColetivo.getItemCount() > 0) cboTipoColetivo.setSelectedIndex(0);
        
        // Limpa datas
        txtDataEntrada.setValue(null); 
        txtDataSaida.setValue(null);   
        
        // Drops every member row, so nothing from the previous form is kept for the next save.
        modeloMembros.setRowCount(0);
        txtCadastradoEm.setText("");
        txtCadastradoPor.setText("");
    }

    // --- Interação com a Janela de Busca ---
    @Override
    public void adicionarMembro(int id, String codigo, String nome, String tipo) {
        // Verifica duplicidade
        for (int i = 0; i < modeloMembros.getRowCount(); i++) {
            // Unboxes the Integer stored in column 0; a holder already in the table is skipped
            // without any message.
            if ((int)modeloMembros.getValueAt(i, 0) == id) {
                return;
            }
        }
        
        // Prepara datas para a Grid (se tiver underscore, vai vazio)
        String entrada = txtDataEntrada.getText().contains("_") ? "" : txtDataEntrada.getText();
        // Any '_' left by the mask means the date is incomplete and is stored as "", e.g.
        // "12/0_/____" becomes "" while "12/05/2020" is kept as typed.
        String saida = txtDataSaida.getText().contains("_") ? "" : txtDataSaida.getText();

        // Values follow the column order of modeloMembros: id, holder code, name, entry, exit.
        modeloMembros.addRow(new Object[]{ id, codigo, nome, entrada, saida });
        
        // Esvazia os campos de data após adicionar
        txtDataEntrada.setValue(null);
        // Both dates are cleared after each add, so the next member needs its own dates typed.
        txtDataSaida.setValue(null);
    }

    private void acaoRemoverMembro() {
        // There is no row sorter, so the view index returned here equals the model index; with
        // several rows selected only the first is removed.
        int row = tabelaMembros.getSelectedRow();
        if(row != -1) modeloMembros.removeRow(row);
        else JOptionPane.showMessageDialog(this, "Selecione um membro na tabela.");
    }

    private void acaoAbrirBuscaTitular() {
        // The search window gets this frame so it can call adicionarMembro when the user picks a
        // holder.
        ColetivoBuscaTitular busca = new ColetivoBuscaTitular(this);
        
        if (getDesktopPane() != null) {
            getDesktopPane().add(busca);
            // Centraliza localmente
            Dimension d = getDesktopPane().getSize();
            Dimension f = busca.getSize();
            // Centers within the desktop: a 1000x700 desktop and a 600x400 window give location
            // (200, 150).
            busca.setLocation((d.width - f.width)/2, (d.height - f.height)/2);
            busca.setVisible(true);
        } else {
            // Fallback para JFrame caso rode solto
            JFrame frame = new JFrame("Busca (Teste)");
            // Only the search window's content pane is moved into the new JFrame; the internal
            // frame itself is never shown.
            frame.setContentPane(busca.getContentPane());
            frame.pack();
            frame.setVisible(true);
        }
    }

    /**
     * Called from a worker thread; every Swing change, including the error dialog in the catch, is
     * posted with invokeLater.
     */
    private void carregarTiposColetivo() {
        try (Connection conn = getConexao(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT tipo_coletivo FROM tblecad_coletivos ORDER BY tipo_coletivo ASC")) {
            // invokeLater tasks run in the order posted, so the combo is emptied before any of the
            // new items are added.
            SwingUtilities.invokeLater(() -> cboTipoColetivo.removeAllItems());
            while (rs.next()) {
                final String item = rs.getString(1);
                // A final copy of each row's value is captured by the lambda, posting one add task
                // per type.
                SwingUtilities.invokeLater(() -> cboTipoColetivo.addItem(item));
            }
        } catch (Exception e) {
            // Informa a falha ao usuário
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Erro ao carregar tipos de coletivo:\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE));
        }
    }

    // --- UTILS ---
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        // Etched titled border with its title in bold Tahoma at the top left, using the same navy
        // as the labels.
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }
    private JButton criarBotaoToolbar(String ico, String tip) { 
        // Icon-only button: the text is shown only as a tooltip, and no focus ring is drawn.
        JButton b = new JButton(); b.setIcon(getIcone16(ico)); b.setToolTipText(tip); b.setFocusPainted(false); return b;
    }
    private ImageIcon getIcone16(String caminho) {
        // The image is scaled to 16x16 whatever its original size; a missing resource (null URL)
        // or any exception falls through to the blank icon below.
        try { URL url = getClass().getResource(caminho); if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) {}
        // A fully transparent 16x16 image keeps buttons and the frame icon the same size when the
        // file is missing.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    /**
     * Swaps in the platform's native look and feel; if that fails, the current one stays and the
     * error is ignored.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }

    // --- FILTRO PARA MAIÚSCULAS AUTOMÁTICAS ---
    private void aplicarMaiusculas(JTextField... campos) {
        // The filter holds no state, so one instance serves every field passed in.
        DocumentFilter filter = new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Typed text and setText both pass through here and are uppercased with the
                // default locale; a null string is passed on unchanged.
                super.insertString(fb, offset, string != null ? string.toUpperCase() : null, attr);
            }
            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Covers paste and replacing a selection, so those inputs become uppercase too.
                super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs);
            }
        };
        // The cast requires each field's document to be an AbstractDocument, which the default
        // JTextField document is.
        for (JTextField c : campos) ((AbstractDocument) c.getDocument()).setDocumentFilter(filter);
    }
}
