/*
 * Edits, in an internal frame, the list of rights holders of a musical work and keeps a
 * caller-owned list of five-column rows in step with a table. The constructor reads database
 * settings from a remote properties file and builds the widgets. It then loads categories in the
 * background, copies the caller's rows into the table and enters view mode. Toolbar actions switch
 * between view mode and edit mode. Confirming, deleting, splitting shares, importing the holders
 * of the highest-id work and closing each rewrite the shared list through sincronizarMemoria,
 * which then runs the caller's callback.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ObraMusicalTitulares extends JInternalFrame {

    /**
     * The properties read from here must supply db.user, db.pass, db.host, db.port and db.name;
     * db.pass is expected as Base64 text of AES ciphertext.
     */
    private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
    /**
     * Its bytes are the AES key in decrypt, so their count must be a valid AES key length, or
     * decrypt falls back to returning its input.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    
    /**
     * These stay null when the settings download fails, and then every getConexao call throws.
     */
    private String dbUrl, dbUser, dbPass;
    
    /**
     * Shared with the caller and rewritten in place by sincronizarMemoria, so it must be non-null
     * and modifiable for any action that syncs.
     */
    private List<Object[]> dadosMemoria;
    /**
     * Optional; it runs after every sync so the caller can react to the new rows.
     */
    private Runnable onUpdate;

    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnNovo, btnUsarAnterior, btnBuscarToolbar, btnEditar, btnExcluir, btnConfirmar, btnCancelar, btnRateio, btnFechar;

    /**
     * Id of the holder shown in the form; while it is empty, confirm refuses to save.
     */
    private String idTitularAtualInterno = "";
    /**
     * Kept apart from the displayed name so confirm can store it in its own column.
     */
    private String pseudonimoAtual = ""; 

    private JTextField txtNomeTitular, txtPorcentagem;
    private JComboBox<String> cboCategoria;

    /**
     * With -1, confirm appends a new row; any other value is the model row that confirm
     * overwrites.
     */
    private int linhaEditando = -1;

    /**
     * The order matters: settings come before the category query that needs a connection, and
     * widgets come before layout and listeners. The table is filled before estadoVisualizacao,
     * which reads the row count to enable Rateio.
     */
    public ObraMusicalTitulares(List<Object[]> dadosMemoria, Runnable onUpdate) {
        // Title, not resizable, closable, not maximizable, iconifiable.
        super("Titulares da Obra", false, true, false, true);
        this.dadosMemoria = dadosMemoria;
        this.onUpdate = onUpdate;
        
        setSize(800, 500);
        setFrameIcon(getIcone16("/icones/titulares/Tutores.png"));
        
        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();
        configurarEventos();
        carregarCategorias();
        carregarDadosMemoriaParaTabela();
        estadoVisualizacao();
    }

    /**
     * Any failure, from network to parsing, shows a dialog and leaves the connection fields null.
     * An absent host, port or name key is concatenated as the text null into the JDBC URL.
     */
    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try (InputStream is = new URL(URL_CONFIG).openStream()) {
            props.load(is);
            this.dbUser = props.getProperty("db.user");
            // If decryption fails, decrypt returns the stored text unchanged, so a plain password
            // still reaches the driver.
            this.dbPass = decrypt(props.getProperty("db.pass", ""));
            this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + e.getMessage(), "Falha de Conexão", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Decodes Base64, then decrypts with AES in ECB mode with PKCS5 padding. Bad Base64, a bad key
     * or bad padding all return the input as is. The result is built with the platform default
     * charset.
     */
    private String decrypt(String str) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(Base64.getDecoder().decode(str)));
        } catch (Exception e) { return str; }
    }

    /**
     * Each call opens a new connection, which callers close through try-with-resources; only the
     * URL and user are checked.
     */
    private Connection getConexao() throws SQLException {
        if (dbUrl != null && dbUser != null) return DriverManager.getConnection(dbUrl, dbUser, dbPass);
        throw new SQLException("Configurações de banco de dados não carregadas da URL.");
    }

    /**
     * Queries off the event thread, and done fills the combo on it. Items read "sigla -
     * categoria"; the combo listener splits on " - " to get the sigla back. Errors are rethrown,
     * so get() fails, a dialog shows and the combo keeps its old items.
     */
    private void carregarCategorias() {
        new SwingWorker<List<String>, Void>() {
            @Override protected List<String> doInBackground() throws Exception {
                List<String> lista = new ArrayList<>();
                String sql = "SELECT sigla, categoria FROM tblecad_categorias WHERE tipo_direito = 'Autoral' ORDER BY sigla";
                try (Connection c = getConexao(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
                    while (r.next()) lista.add(r.getString("sigla") + " - " + r.getString("categoria"));
                } catch (SQLException ex) {
                    System.out.println("Sem conexão para carregar categorias: " + ex.getMessage());
                    throw ex;
                }
                return lista;
            }
            // Events fired while the combo refills are ignored by its listener unless edit mode is
            // active, so no percentage lookup starts here.
            @Override protected void done() {
                try {
                    List<String> dados = get();
                    cboCategoria.removeAllItems();
                    for (String s : dados) cboCategoria.addItem(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(ObraMusicalTitulares.this, "Erro ao carregar categorias: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
    
    /**
     * Fetches the default share of a category and writes it into the percentage field once it
     * arrives, replacing anything typed. An unknown sigla gives "0.00". Errors are wrapped so
     * get() fails and the field stays unchanged.
     */
    private void buscarPorcentagemCategoria(String sigla) {
        new SwingWorker<String, Void>() {
            @Override protected String doInBackground() {
                String sql = "SELECT porcentagem FROM tblecad_categorias WHERE sigla = ?";
                try (Connection c = getConexao(); PreparedStatement p = c.prepareStatement(sql)) {
                    p.setString(1, sigla); 
                    // This ResultSet closes with its statement when the try block ends.
                    ResultSet r = p.executeQuery(); 
                    if (r.next()) return r.getString(1);
                } catch (Exception e) { throw new RuntimeException(e); }
                return "0.00";
            }
            @Override protected void done() {
                try { txtPorcentagem.setText(get()); } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(ObraMusicalTitulares.this, "Erro ao buscar a porcentagem da categoria: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void inicializarComponentes() {
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
        btnUsarAnterior = criarBotaoToolbar("/icones/interface/DatabaseObraTitular.png", "Usar Titulares do Registro Anterior");
        btnBuscarToolbar = criarBotaoToolbar("/icones/interface/Buscar.png", "Buscar Titular");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
        btnConfirmar = criarBotaoToolbar("/icones/msxp/Save.png", "Confirmar");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnRateio = criarBotaoToolbar("/icones/interface/Calculadora.png", "Rateio Automático");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar");

        // The column order, with the id first, is the row layout shared with dadosMemoria and with
        // the rows built in acaoConfirmar and usarTitularesAnteriores. Cells are read-only, so
        // changes only come through the form.
        modelo = new DefaultTableModel(new Object[] { "ID", "Titular", "Pseudônimo", "Categoria", "Partic." }, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        tabela = new JTable(modelo);
        tabela.setRowHeight(24);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Zero width hides the id while keeping it in the model, where preencherFormularioComLinha
        // reads it. Selected view rows index the model directly, which holds because no sorter is
        // installed.
        tabela.getColumnModel().getColumn(0).setMinWidth(0); tabela.getColumnModel().getColumn(0).setMaxWidth(0); tabela.getColumnModel().getColumn(0).setWidth(0);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(250);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(150);
        tabela.getColumnModel().getColumn(3).setPreferredWidth(150);
        tabela.getColumnModel().getColumn(4).setPreferredWidth(60);
        
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(JLabel.CENTER);
        tabela.getColumnModel().getColumn(4).setCellRenderer(center);

        // Read-only; it is filled only by the search callback or from a table row.
        txtNomeTitular = new JTextField(); txtNomeTitular.setEditable(false); txtNomeTitular.setBackground(new Color(240,240,240)); txtNomeTitular.setForeground(AZUL_LABEL); txtNomeTitular.setFont(new Font("Tahoma", Font.BOLD, 11));
        cboCategoria = new JComboBox<>();
        // The user may type a comma; confirm swaps it for a dot.
        txtPorcentagem = new JTextField("0.00"); txtPorcentagem.setHorizontalAlignment(JTextField.RIGHT);
    }

    private void montarLayout() {
        getContentPane().setLayout(new BorderLayout());
        
        JToolBar toolBar = new JToolBar(); toolBar.setFloatable(false);
        toolBar.add(btnNovo); 
        toolBar.add(btnUsarAnterior); 
        toolBar.add(btnBuscarToolbar);
        toolBar.addSeparator(); toolBar.add(btnExcluir); toolBar.add(btnEditar);
        toolBar.addSeparator(); toolBar.add(btnConfirmar); toolBar.add(btnCancelar);
        toolBar.addSeparator(); toolBar.add(btnRateio);
        toolBar.addSeparator(); toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // The table row grows, and the form row below it keeps its preferred height.
        JPanel main = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[grow][]"));
        main.add(new JScrollPane(tabela), "grow, wrap");

        // The columns are a right-aligned label, a growing field, a second label and a fixed
        // 80-pixel percentage field.
        JPanel pnlForm = new JPanel(new MigLayout("fillx, insets 5", "[right][grow][right][80!]", "[]5[]"));
        pnlForm.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Dados do Titular da Obra", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));

        // The name field spans columns 1 to 3 so it lines up with the whole second row.
        pnlForm.add(criarLabelAzul("Titular selecionado:"), "cell 0 0"); pnlForm.add(txtNomeTitular, "cell 1 0 3 1, growx");
        pnlForm.add(criarLabelAzul("Categoria *"), "cell 0 1"); pnlForm.add(cboCategoria, "cell 1 1, growx"); pnlForm.add(criarLabelAzul("Partic. (%):"), "cell 2 1"); pnlForm.add(txtPorcentagem, "cell 3 1, growx");

        main.add(pnlForm, "growx");
        getContentPane().add(main, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnUsarAnterior.addActionListener(e -> usarTitularesAnteriores());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnConfirmar.addActionListener(e -> acaoConfirmar());
        btnCancelar.addActionListener(e -> estadoVisualizacao());
        // Syncing before dispose hands the caller the table as it is at close, even when nothing
        // changed.
        btnFechar.addActionListener(e -> { sincronizarMemoria(); dispose(); });
        
        btnRateio.addActionListener(e -> calcularRateio());
        btnBuscarToolbar.addActionListener(e -> abrirBuscaTitular());

        // Fills the form only in view mode, when Confirmar is off. The clearSelection in acaoNovo
        // fires with no row and is ignored here.
        tabela.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1) {
                if(!btnConfirmar.isEnabled()){
                    preencherFormularioComLinha(tabela.getSelectedRow());
                    btnEditar.setEnabled(true);
                    btnExcluir.setEnabled(true);
                }
            }
        });

        // Acts only in edit mode. An item such as "XY - Name" yields "XY", the text before the
        // first " - ", for the percentage lookup.
        cboCategoria.addActionListener(e -> {
            if (btnConfirmar.isEnabled() && cboCategoria.getSelectedItem() != null) {
                String item = cboCategoria.getSelectedItem().toString();
                if (item.contains("-")) {
                    buscarPorcentagemCategoria(item.split(" - ")[0]);
                }
            }
        });
    }

    /**
     * Asks before replacing any existing rows, then loads the holders of the work with the highest
     * id in tblobras.
     */
    private void usarTitularesAnteriores() {
        if (modelo.getRowCount() > 0) {
            int resposta = JOptionPane.showConfirmDialog(this, "A tabela atual já possui registros. Deseja substituí-los pelos titulares do último registro?", "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (resposta != JOptionPane.YES_OPTION) return;
        }

        new SwingWorker<List<Object[]>, Void>() {
            @Override protected List<Object[]> doInBackground() throws Exception {
                List<Object[]> ultimosTitulares = new ArrayList<>();
                String sqlMax = "SELECT MAX(id) FROM tblobras";
                String sqlTitulares = "SELECT a.id_titular, t.nome_completo, p.nome_pseudonimo, a.categoria, a.porcentagem " +
                                      "FROM tblobras_autores a " +
                                      "INNER JOIN tbltitulares t ON a.id_titular = t.id_titular " +
                                      "LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 " +
                                      "WHERE a.id_obra = ?";

                try (Connection c = getConexao(); Statement st = c.createStatement(); ResultSet rsMax = st.executeQuery(sqlMax)) {
                    // A null MAX means no works exist; an empty list is returned and done only
                    // shows a notice.
                    if (rsMax.next() && rsMax.getString(1) != null) {
                        String idUltimaObra = rsMax.getString(1);
                        try (PreparedStatement ps = c.prepareStatement(sqlTitulares)) {
                            ps.setString(1, idUltimaObra);
                            try (ResultSet rs = ps.executeQuery()) {
                                while (rs.next()) {
                                    String id = rs.getString("id_titular"); 
                                    String nome = rs.getString("nome_completo"); 
                                    String pseudo = rs.getString("nome_pseudonimo"); 
                                    String cat = rs.getString("categoria"); 
                                    String perc = rs.getString("porcentagem");
                                    
                                    // A holder with no principal pseudonym comes back null from
                                    // the LEFT JOIN and is stored as empty, which the form treats
                                    // as no pseudonym.
                                    if (pseudo == null) pseudo = "";
                                    // Matches the format of confirmed rows: "25.00" becomes
                                    // "25.00%", while a value that already ends in % is kept.
                                    if (perc != null && !perc.endsWith("%")) perc += "%";
                                    
                                    ultimosTitulares.add(new Object[]{ id, nome, pseudo, cat, perc });
                                }
                            }
                        }
                    }
                }
                return ultimosTitulares;
            }

            @Override protected void done() {
                try {
                    List<Object[]> dados = get();
                    // An empty result leaves the current table untouched.
                    if (dados.isEmpty()) {
                        JOptionPane.showMessageDialog(ObraMusicalTitulares.this, "Não foram encontrados titulares cadastrados na última obra.", "Aviso", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // Replaces all rows, then syncs so the caller sees the imported list.
                        modelo.setRowCount(0);
                        for (Object[] row : dados) modelo.addRow(row);
                        sincronizarMemoria();
                        JOptionPane.showMessageDialog(ObraMusicalTitulares.this, "Titulares importados com sucesso!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(ObraMusicalTitulares.this, "Erro ao buscar os registros anteriores: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Resetting linhaEditando makes Cancel drop the pending edit target. Edit and Delete follow
     * the current selection, Rateio needs at least one row, and the search button, category and
     * percentage are locked.
     */
    private void estadoVisualizacao() {
        linhaEditando = -1;
        
        btnNovo.setEnabled(true); 
        btnUsarAnterior.setEnabled(true); 
        
        boolean temSelec = tabela.getSelectedRow() != -1;
        btnEditar.setEnabled(temSelec); 
        btnExcluir.setEnabled(temSelec);
        
        btnConfirmar.setEnabled(false); 
        btnCancelar.setEnabled(false); 
        
        btnRateio.setEnabled(modelo.getRowCount() > 0);
        tabela.setEnabled(true); 
        
        btnBuscarToolbar.setEnabled(false); 
        cboCategoria.setEnabled(false); 
        txtPorcentagem.setEditable(false);
    }

    /**
     * Disabling the table keeps the selection, and so linhaEditando, fixed while editing.
     */
    private void estadoEdicao() {
        btnNovo.setEnabled(false); 
        btnUsarAnterior.setEnabled(false);
        
        btnEditar.setEnabled(false); 
        btnExcluir.setEnabled(false);
        
        btnConfirmar.setEnabled(true); 
        btnCancelar.setEnabled(true);
        
        btnRateio.setEnabled(false); 
        tabela.setEnabled(false); 
        
        btnBuscarToolbar.setEnabled(true); 
        cboCategoria.setEnabled(true);
        txtPorcentagem.setEditable(true); 
        txtPorcentagem.requestFocus();
    }

    /**
     * Index -1 leaves the combo without a choice, so confirm demands one for a new entry.
     */
    private void limparForm() { 
        idTitularAtualInterno = ""; 
        pseudonimoAtual = "";
        txtNomeTitular.setText(""); 
        cboCategoria.setSelectedIndex(-1); 
        txtPorcentagem.setText("0.00"); 
    }
    
    /**
     * With linhaEditando at -1 and no selection, confirm appends a row.
     */
    private void acaoNovo() { 
        limparForm(); 
        tabela.clearSelection(); 
        linhaEditando = -1; 
        estadoEdicao(); 
    }
    
    /**
     * The form already holds this row's values, filled by the selection listener.
     */
    private void acaoEditar() { 
        linhaEditando = tabela.getSelectedRow(); 
        if(linhaEditando == -1) return; 
        estadoEdicao(); 
    }
    
    /**
     * Checks the holder, then the category, then whether the share parses. The parsed number is
     * discarded: the stored text is the typed one with a comma turned into a dot, so "12,5" is
     * saved as "12.5%".
     */
    private void acaoConfirmar() {
        if(idTitularAtualInterno.isEmpty()) { JOptionPane.showMessageDialog(this, "Selecione um Titular clicando na Lupa na barra de ferramentas."); return; }
        if(cboCategoria.getSelectedItem() == null) { JOptionPane.showMessageDialog(this, "Selecione uma categoria."); return; }
        try { Double.parseDouble(txtPorcentagem.getText().replace(",",".")); } catch(Exception e) { JOptionPane.showMessageDialog(this, "Porcentagem inválida."); return; }

        String id = idTitularAtualInterno;
        String nomeFull = txtNomeTitular.getText();
        // Strips a trailing pseudonym from the display text, so "Name (Alias)" becomes "Name"; the
        // pseudonym goes to its own column.
        String nome = nomeFull.contains("(") && nomeFull.endsWith(")") ? nomeFull.substring(0, nomeFull.lastIndexOf("(")).trim() : nomeFull;
        
        String pseudo = pseudonimoAtual;
        String cat = cboCategoria.getSelectedItem().toString();
        String perc = txtPorcentagem.getText().replace(",",".");
        
        Object[] rowData = { id, nome, pseudo, cat, perc + "%" };
        
        // Writes each column of the edited row in place, so the row keeps its position.
        if (linhaEditando != -1) {
            for(int i=0; i<rowData.length; i++) modelo.setValueAt(rowData[i], linhaEditando, i);
        } else { 
            modelo.addRow(rowData); 
        }
        
        sincronizarMemoria(); 
        estadoVisualizacao();
    }
    
    /**
     * After removal the form is cleared, and view mode re-reads whatever selection remains.
     */
    private void acaoExcluir() { 
        int r = tabela.getSelectedRow(); 
        if (r != -1) { 
            modelo.removeRow(r); 
            limparForm(); 
            sincronizarMemoria(); 
            estadoVisualizacao(); 
        } 
    }
    
    /**
     * Reverses confirm: the display text becomes "name (pseudonym)" when one exists, and the % is
     * dropped for the field. If the stored category is not a combo item, the non-editable combo
     * keeps its previous choice.
     */
    private void preencherFormularioComLinha(int r) {
        idTitularAtualInterno = modelo.getValueAt(r, 0).toString(); 
        String nome = modelo.getValueAt(r, 1).toString();
        
        Object objPseudo = modelo.getValueAt(r, 2);
        pseudonimoAtual = objPseudo != null ? objPseudo.toString() : "";

        txtNomeTitular.setText(pseudonimoAtual.isEmpty() ? nome : nome + " (" + pseudonimoAtual + ")");
        cboCategoria.setSelectedItem(modelo.getValueAt(r, 3));
        txtPorcentagem.setText(modelo.getValueAt(r, 4).toString().replace("%", ""));
    }

    /**
     * Splits 100% evenly to two decimals and puts the remainder on the last row. With 3 rows:
     * 100/3*100 is 3333.33, floored to 3333 and divided back to 33.33, leaving a remainder of
     * about 0.01, so the last row gets 33.34.
     */
    private void calcularRateio() {
        int count = modelo.getRowCount(); 
        if (count == 0) return;
        
        double parte = Math.floor((100.0 / count) * 100.0) / 100.0; 
        // Any floating-point error in the remainder is absorbed by the two-decimal formatting
        // below.
        double resto = 100.0 - (parte * count);
        
        for(int i=0; i<count; i++) {
            double val = parte + (i == count-1 ? resto : 0.0); 
            // Locale.US keeps a dot as the decimal mark whatever the default locale, matching the
            // format confirm writes.
            modelo.setValueAt(String.format(Locale.US, "%.2f", val) + "%", i, 4);
        }
        sincronizarMemoria();
    }

    /**
     * Needs a desktop pane to host the search frame and does nothing without one. The callback
     * sets the holder id and the displayed name, and the frame is centred after it is shown, using
     * its real size.
     */
    private void abrirBuscaTitular() {
        if (getDesktopPane() == null) return;
        
        ObraMusicalBuscaTitular busca = new ObraMusicalBuscaTitular(dados -> {
            // The callback array carries the holder id at index 0 and the display name at index 1.
            idTitularAtualInterno = dados[0].toString();
            String nomeCompleto = dados[1].toString();
            txtNomeTitular.setText(nomeCompleto);
            
            // Extrai o pseudonimo do dado formatado que vem do ObraMusicalBuscaTitular
            if (nomeCompleto.contains("(") && nomeCompleto.endsWith(")")) {
                int idx = nomeCompleto.lastIndexOf("(");
                pseudonimoAtual = nomeCompleto.substring(idx + 1, nomeCompleto.length() - 1);
            } else {
                pseudonimoAtual = "";
            }
        });
        
        getDesktopPane().add(busca); 
        busca.setVisible(true);
        
        Dimension d = getDesktopPane().getSize(); 
        Dimension f = busca.getSize();
        busca.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
    }

    /**
     * Five-element rows are added as they are; six-element rows lose index 1 to fit the five
     * columns. Rows of any other length are skipped without notice.
     */
    private void carregarDadosMemoriaParaTabela() {
        modelo.setRowCount(0); 
        if(dadosMemoria != null) {
            for(Object[] row : dadosMemoria) {
                if (row.length == 5) {
                    modelo.addRow(row); 
                } else if (row.length == 6) {
                    modelo.addRow(new Object[]{ row[0], row[2], row[3], row[4], row[5] });
                }
            }
        }
    }

    /**
     * Rebuilds the caller's list in table order as fresh five-element arrays, so rows first loaded
     * with six elements come back with five.
     */
    private void sincronizarMemoria() {
        dadosMemoria.clear(); 
        for(int i=0; i<modelo.getRowCount(); i++) {
            dadosMemoria.add(new Object[]{ 
                modelo.getValueAt(i,0), modelo.getValueAt(i,1), modelo.getValueAt(i,2), 
                modelo.getValueAt(i,3), modelo.getValueAt(i,4) 
            });
        }
        if(onUpdate != null) onUpdate.run();
    }
    
    private JLabel criarLabelAzul(String texto) { JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl; }
    private JButton criarBotaoToolbar(String ico, String tip) { JButton b = new JButton(); b.setIcon(getIcone16(ico)); b.setToolTipText(tip); b.setFocusPainted(false); return b; }
    /**
     * Loads a classpath icon scaled to 16x16; a missing resource or any error gives null, leaving
     * the button or frame without an icon.
     */
    private ImageIcon getIcone16(String cam) { try { URL u = getClass().getResource(cam); if (u == null) return null; return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
}
