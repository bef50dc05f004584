/*
 * Shows and edits the postal addresses stored for one account holder in an internal frame: a
 * toolbar, a table listing that holder's addresses, and a form below it. The frame switches
 * between a view mode and an edit mode. In view mode, selecting a row copies it into the disabled
 * form. In edit mode the table is locked and Salvar writes the form to the tbltitulares_enderecos
 * table in one transaction. Every database call opens a new JDBC connection whose settings are
 * fetched over HTTP and whose password is AES-decrypted. Leaving the CEP field fills the street,
 * district, city and state from a public postal-code web service in a background SwingWorker.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * Every query and insert is scoped by codigoTitular, so one frame instance only ever reads or
 * writes that holder's rows.
 */
public class TitularEndereco extends JInternalFrame {

    private String codigoTitular;

    /**
     * Each getConexao call loads a Java properties file from this address, so every load, save and
     * delete makes an HTTP request before it reaches the database.
     */
    private static final String URL_CONFIG = "http://aplicacao.example/sistema/includes/parametros.php";

    /**
     * Its bytes are the AES key used by decrypt for the db.pass property.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    // --- Componentes ---
    private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTable tabela;
    /**
     * Holds nine columns per address, with the id in column 0 and the principal flag in column 8;
     * the selection listener and the edit and delete actions read rows back from here by model
     * index.
     */
    private DefaultTableModel modeloTabela;
    private JTextField txtEndereco, txtComplemento, txtBairro, txtCidade;
    private JFormattedTextField txtCep;
    private JComboBox<String> cboUf, cboPais;
    private JCheckBox chkPrincipal;

    /**
     * Tells acaoSalvar and preencherStatement whether to build an INSERT or an UPDATE. It is set
     * by acaoNovo and cleared by acaoEditar and estadoVisualizacao.
     */
    private boolean isInserindo = false;
    /**
     * Holds the row id that the UPDATE targets. It is -1 whenever no edit is in progress.
     */
    private int idEnderecoSelecionado = -1;

    public TitularEndereco(String codigoTitular) {
        // The frame cannot be resized, maximized or iconified, but it can be closed.
        super("Endereço", false, true, false, false);
        this.codigoTitular = codigoTitular;

        setSize(600, 480);

        setFrameIcon(getIcone16("/icones/titulares/Endereco.png"));

        // Components must exist before the layout places them and before listeners are attached to
        // them.
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        // Installs the uppercase filter on the four free-text fields, so both typed text and text
        // set from code is stored in capitals.
        aplicarMaiusculas(txtEndereco, txtComplemento, txtBairro, txtCidade);

        // Starts in view mode with a disabled, empty form before the rows are loaded.
        estadoVisualizacao();
        carregarTabela();
    }

    private void inicializarComponentes() {
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo Endereço");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir Selecionado");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Selecionado");
        btnSalvar = criarBotaoToolbar("/icones/interface/Confirmar.png", "Salvar");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar Janela");

        String[] colunas = {"ID", "Endereço", "Bairro", "Cidade", "Complemento", "CEP", "UF", "País", "Principal"};
        // Cells are read-only, so double-clicking a row selects it and never opens an in-place
        // editor.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabela = new JTable(modeloTabela);
        tabela.setRowHeight(22);
        tabela.getTableHeader().setReorderingAllowed(false);

        // Column 0 and columns 4 to 8 stay in the model for the listener and the actions to read,
        // but their width is forced to zero so only Endereço, Bairro and Cidade show.
        ocultarColuna(0);
        ocultarColuna(4);
        ocultarColuna(5);
        ocultarColuna(6);
        ocultarColuna(7);
        ocultarColuna(8);

        tabela.getColumnModel().getColumn(1).setPreferredWidth(250);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(120);
        tabela.getColumnModel().getColumn(3).setPreferredWidth(120);

        txtEndereco = new JTextField();
        txtComplemento = new JTextField();
        txtBairro = new JTextField();
        txtCidade = new JTextField();

        try {
            // The mask accepts exactly eight digits with a fixed hyphen. Unfilled positions show
            // '_' and are dropped later when non-digits are stripped.
            MaskFormatter mf = new MaskFormatter("#####-###");
            mf.setPlaceholderCharacter('_');
            txtCep = new JFormattedTextField(mf);
        } catch (ParseException e) {
            // If the mask pattern cannot be parsed, the field falls back to plain unmasked input.
            txtCep = new JFormattedTextField();
        }

        cboUf = new JComboBox<>(new String[]{"SP", "RJ", "MG", "RS", "PR", "SC", "BA", "DF", "GO", "PE", "CE", "PA", "AM", "ES", "MT", "MS", "RN", "PB", "AL", "SE", "MA", "PI", "TO", "RO", "AC", "AP", "RR", "EX"});

        cboPais = new JComboBox<>(new String[]{"BRASIL", "ESTADOS UNIDOS", "PORTUGAL", "REINO UNIDO", "FRANÇA", "ESPANHA", "ARGENTINA", "OUTRO"});

        chkPrincipal = new JCheckBox("Principal");
        chkPrincipal.setForeground(Color.GRAY);
    }

    private void ocultarColuna(int index) {
        tabela.getColumnModel().getColumn(index).setMinWidth(0);
        tabela.getColumnModel().getColumn(index).setMaxWidth(0);
        tabela.getColumnModel().getColumn(index).setPreferredWidth(0);
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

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

        JScrollPane scrollTabela = new JScrollPane(tabela);
        getContentPane().add(scrollTabela, BorderLayout.CENTER);

        // Three columns, with the third fixed at 130 pixels for Complemento and CEP. Row gaps are
        // 2 pixels between a label and its field and 10 pixels between field groups.
        JPanel pnlFormulario = new JPanel(new MigLayout("fillx, insets 10", "[grow][grow][130!]", "[]2[]10[]2[]10[]2[]"));
        pnlFormulario.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

        pnlFormulario.add(new JLabel("Endereço *"), "span 2");
        pnlFormulario.add(new JLabel("Complemento"), "wrap");

        pnlFormulario.add(txtEndereco, "span 2, growx");
        pnlFormulario.add(txtComplemento, "growx, wrap");

        pnlFormulario.add(new JLabel("Bairro"));
        pnlFormulario.add(new JLabel("Cidade"));
        pnlFormulario.add(new JLabel("CEP"), "wrap");

        pnlFormulario.add(txtBairro, "growx");
        pnlFormulario.add(txtCidade, "growx");
        pnlFormulario.add(txtCep, "growx, wrap");

        // A nested panel lets UF, País and the checkbox sit on their own row without being bound
        // to the three column widths above.
        JPanel pnlLinha3 = new JPanel(new MigLayout("insets 0", "[][][][]", "[]2[]"));
        pnlLinha3.add(new JLabel("UF"));
        pnlLinha3.add(new JLabel("País"), "wrap");

        pnlLinha3.add(cboUf, "width 70!");
        pnlLinha3.add(cboPais, "width 160!");
        pnlLinha3.add(chkPrincipal, "gapleft 20");

        pnlFormulario.add(pnlLinha3, "span 3, growx");

        getContentPane().add(pnlFormulario, BorderLayout.SOUTH);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnSalvar.addActionListener(e -> acaoSalvar());
        btnCancelar.addActionListener(e -> estadoVisualizacao());
        btnFechar.addActionListener(e -> dispose());

        // The lookup runs only while the field is enabled, that is in edit mode, so focus changes
        // in view mode trigger no request.
        txtCep.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (txtCep.isEnabled()) buscarCep();
            }
        });

        // Copies the selected row into the form only when the selection has settled, a row is
        // actually selected, and the form is disabled. Clearing the selection, or any change
        // during editing, leaves the form as it is. No row sorter is installed, so the view row
        // index equals the model row index.
        tabela.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1 && !txtEndereco.isEnabled()) {
                int linha = tabela.getSelectedRow();
                txtEndereco.setText((String) modeloTabela.getValueAt(linha, 1));
                txtBairro.setText((String) modeloTabela.getValueAt(linha, 2));
                txtCidade.setText((String) modeloTabela.getValueAt(linha, 3));

                txtComplemento.setText((String) modeloTabela.getValueAt(linha, 4));
                // The previous formatted value is cleared before the stored CEP text is placed in
                // the masked field.
                txtCep.setValue(null);
                txtCep.setText((String) modeloTabela.getValueAt(linha, 5));
                cboUf.setSelectedItem((String) modeloTabela.getValueAt(linha, 6));
                cboPais.setSelectedItem((String) modeloTabela.getValueAt(linha, 7));
                // The flag is stored as a Boolean; going through toString and parseBoolean turns
                // it back into a primitive for the checkbox.
                chkPrincipal.setSelected(Boolean.parseBoolean(modeloTabela.getValueAt(linha, 8).toString()));
            }
        });
    }

    /**
     * Cancel, the constructor, and successful saves and deletes all come here. It resets the
     * insert and edit state so a later Salvar cannot reuse a stale id.
     */
    private void estadoVisualizacao() {
        isInserindo = false;
        idEnderecoSelecionado = -1;

        tabela.setEnabled(true);
        btnNovo.setEnabled(true);
        btnEditar.setEnabled(true);
        btnExcluir.setEnabled(true);
        btnFechar.setEnabled(true);
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);

        txtEndereco.setEnabled(false);
        txtComplemento.setEnabled(false);
        txtBairro.setEnabled(false);
        txtCidade.setEnabled(false);
        txtCep.setEnabled(false);
        cboUf.setEnabled(false);
        cboPais.setEnabled(false);
        chkPrincipal.setEnabled(false);

        // The form is cleared before the selection, and the listener ignores an empty selection,
        // so the form ends up blank.
        limparFormulario();
        tabela.clearSelection();
    }

    /**
     * Locking the table stops the selection listener from overwriting the form while it is being
     * edited.
     */
    private void estadoEdicao() {
        tabela.setEnabled(false);
        btnNovo.setEnabled(false);
        btnEditar.setEnabled(false);
        btnExcluir.setEnabled(false);
        btnFechar.setEnabled(false);
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);

        txtEndereco.setEnabled(true);
        txtComplemento.setEnabled(true);
        txtBairro.setEnabled(true);
        txtCidade.setEnabled(true);
        txtCep.setEnabled(true);
        cboUf.setEnabled(true);
        cboPais.setEnabled(true);
        chkPrincipal.setEnabled(true);

        txtEndereco.requestFocus();
    }

    private void limparFormulario() {
        txtEndereco.setText("");
        txtComplemento.setText("");
        txtBairro.setText("");
        txtCidade.setText("");
        txtCep.setValue(null);
        // Resets UF to the first entry, SP, and País to BRASIL.
        cboUf.setSelectedIndex(0);
        cboPais.setSelectedItem("BRASIL");
        chkPrincipal.setSelected(false);
    }

    /**
     * The insert flag is set before the form is cleared, so the next Salvar runs an INSERT.
     */
    private void acaoNovo() {
        isInserindo = true;
        limparFormulario();
        estadoEdicao();
    }

    private void acaoEditar() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um endereço na tabela para editar.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        isInserindo = false;
        // The form already holds this row's values from the selection listener; only the id needs
        // to be captured. The cast unboxes the Integer stored in column 0.
        idEnderecoSelecionado = (int) modeloTabela.getValueAt(linha, 0);
        estadoEdicao();
    }

    private void acaoExcluir() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um endereço para excluir.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int id = (int) modeloTabela.getValueAt(linha, 0);
        String logradouro = (String) modeloTabela.getValueAt(linha, 1);
        // Only a Yes answer deletes the row. After the delete the table is reloaded and the frame
        // returns to view mode.
        if (JOptionPane.showConfirmDialog(this, "Deseja excluir o endereço: " + logradouro + "?", "Confirmação", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try (Connection conn = getConexao(); PreparedStatement stmt = conn.prepareStatement("DELETE FROM tbltitulares_enderecos WHERE id = ?")) {
                stmt.setInt(1, id);
                stmt.executeUpdate();
                carregarTabela();
                estadoVisualizacao();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Erro ao excluir: " + ex.getMessage());
            }
        }
    }

    /**
     * Only Endereço is required; every other field may be saved empty.
     */
    private void acaoSalvar() {
        if (txtEndereco.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "O campo Endereço é obrigatório.", "Erro", JOptionPane.ERROR_MESSAGE);
            txtEndereco.requestFocus();
            return;
        }

        try (Connection conn = getConexao()) {
            // The principal reset and the insert or update below commit together, or neither is
            // applied.
            conn.setAutoCommit(false);
            try {
            // When this address is marked principal, the flag is first cleared on every address of
            // the holder, and the write below sets it on this row only. Unchecking the box leaves
            // the other rows untouched.
            if (chkPrincipal.isSelected()) {
                try (PreparedStatement st = conn.prepareStatement("UPDATE tbltitulares_enderecos SET is_principal = 0 WHERE codigo_titular = ?")) {
                    st.setString(1, codigoTitular);
                    st.executeUpdate();
                }
            }

            if (isInserindo) {
                String sql = "INSERT INTO tbltitulares_enderecos (codigo_titular, logradouro, complemento, bairro, cidade, cep, uf, pais, is_principal) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    preencherStatement(stmt);
                    stmt.executeUpdate();
                }
            } else {
                String sql = "UPDATE tbltitulares_enderecos SET logradouro=?, complemento=?, bairro=?, cidade=?, cep=?, uf=?, pais=?, is_principal=? WHERE id=?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    preencherStatement(stmt);
                    stmt.setInt(9, idEnderecoSelecionado);
                    stmt.executeUpdate();
                }
            }
            conn.commit();
            } catch (Exception exTransacao) {
                // The rollback undoes a principal reset already applied. The exception is then
                // rethrown so the outer handler shows it and the form keeps its input.
                conn.rollback();
                throw exTransacao;
            }

            // The table is reloaded only after a successful commit, and the frame then returns to
            // view mode.
            carregarTabela();
            estadoVisualizacao();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao salvar: " + ex.getMessage());
        }
    }

    /**
     * Binds the eight form values in the order shared by both statements. For an INSERT the holder
     * code takes index 1 and the fields take indexes 2 to 9. For an UPDATE the fields take indexes
     * 1 to 8, and the caller sets index 9 to the row id.
     */
    private void preencherStatement(PreparedStatement stmt) throws Exception {
        int i = isInserindo ? 2 : 1;
        if (isInserindo) stmt.setString(1, codigoTitular);

        stmt.setString(i++, txtEndereco.getText().trim());
        stmt.setString(i++, txtComplemento.getText().trim());
        stmt.setString(i++, txtBairro.getText().trim());
        stmt.setString(i++, txtCidade.getText().trim());
        // Only digits are stored; for example, a masked entry of 01310-100 is saved as 01310100.
        stmt.setString(i++, txtCep.getText().replaceAll("[^0-9]", ""));
        stmt.setString(i++, (String) cboUf.getSelectedItem());
        stmt.setString(i++, (String) cboPais.getSelectedItem());
        stmt.setBoolean(i++, chkPrincipal.isSelected());
    }

    /**
     * Empties the model first so that a reload never duplicates rows. The query lists principal
     * addresses first.
     */
    private void carregarTabela() {
        modeloTabela.setRowCount(0);
        try (Connection conn = getConexao();
                PreparedStatement stmt = conn.prepareStatement("SELECT id, logradouro, complemento, bairro, cidade, cep, uf, pais, is_principal FROM tbltitulares_enderecos WHERE codigo_titular = ? ORDER BY is_principal DESC")) {
            stmt.setString(1, codigoTitular);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The values are added in model column order, not in SELECT order: bairro and
                    // cidade come before complemento.
                    modeloTabela.addRow(new Object[]{
                        rs.getInt("id"),
                        rs.getString("logradouro"),
                        rs.getString("bairro"),
                        rs.getString("cidade"),
                        rs.getString("complemento"),
                        rs.getString("cep"),
                        rs.getString("uf"),
                        rs.getString("pais"),
                        rs.getBoolean("is_principal")
                    });
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao carregar endereços: " + e.getMessage());
        }
    }

    /**
     * An incomplete masked entry yields fewer than eight digits and makes no request; for example,
     * 01310-1__ gives 013101, which has six digits.
     */
    private void buscarCep() {
        String cep = txtCep.getText().replaceAll("[^0-9]", "");
        if (cep.length() != 8) {
            return;
        }
        // The HTTP request runs in doInBackground on a worker thread. The fields are updated in
        // done, on the Swing event thread.
        new SwingWorker<Map<String, String>, Void>() {
            @Override
            protected Map<String, String> doInBackground() throws Exception {
                URL url = new URL("https://viacep.com.br/ws/" + cep + "/json/");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Any status other than 200 returns null, and done then leaves the form unchanged.
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return null;
                }
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String json = br.lines().collect(Collectors.joining());
                    Map<String, String> mapa = new HashMap<>();
                    // Reads the response as flat "key": "value" pairs; only values written as
                    // quoted strings are captured. If a key repeats, the later value wins.
                    Matcher m = Pattern.compile("\"(.*?)\"\\s*:\\s*\"(.*?)\"").matcher(json);
                    while (m.find()) {
                        mapa.put(m.group(1), m.group(2));
                    }
                    return mapa;
                } finally {
                    conn.disconnect();
                }
            }

            @Override
            protected void done() {
                try {
                    Map<String, String> dados = get();
                    // Fields are filled only when a map came back without an erro key. Any
                    // exception from get is caught and the form stays as it was.
                    if (dados != null && !dados.containsKey("erro")) {
                        txtEndereco.setText(dados.getOrDefault("logradouro", "").toUpperCase());
                        txtBairro.setText(dados.getOrDefault("bairro", "").toUpperCase());
                        txtCidade.setText(dados.getOrDefault("localidade", "").toUpperCase());
                        // UF is taken as returned and País is forced to BRASIL. Focus then moves
                        // to Complemento, the next field the lookup cannot fill.
                        cboUf.setSelectedItem(dados.get("uf"));
                        cboPais.setSelectedItem("BRASIL");
                        txtComplemento.requestFocus();
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    // --- Conexão ---
    private Connection getConexao() throws Exception {
        Properties props = new Properties();
        URL url = new URL(URL_CONFIG);
        try (InputStream in = url.openStream()) {
            props.load(in);
        }
        String pass = decrypt(props.getProperty("db.pass", ""));
        String stringUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        return DriverManager.getConnection(stringUrl, props.getProperty("db.user"), pass);
    }

    /**
     * Base64-decodes the value and AES-decrypts it with PKCS5 padding. If decoding or decryption
     * throws, the input string is returned unchanged.
     */
    private String decrypt(String str) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            // The key and the result both use the platform default charset, since getBytes and new
            // String are called without one.
            return new String(c.doFinal(Base64.getDecoder().decode(str)));
        } catch (Exception e) {
            return str;
        }
    }

    private JButton criarBotaoToolbar(String iconeCaminho, String tooltip) {
        JButton btn = new JButton();
        btn.setIcon(getIcone16(iconeCaminho));
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    /**
     * Scales the classpath image to 16 by 16. If the resource is missing or fails to load, a
     * blank, transparent 16 by 16 icon is returned instead, so buttons are never left without an
     * icon.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url != null) {
                return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            }
        } catch (Exception e) {
        }
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    // --- Utilitário de Maiúsculas ---
    static class UpperDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int o, String t, AttributeSet a) throws BadLocationException {
            // Uppercases each inserted string and passes null through unchanged.
            super.insertString(fb, o, t != null ? t.toUpperCase() : null, a);
        }

        @Override
        public void replace(FilterBypass fb, int o, int l, String t, AttributeSet a) throws BadLocationException {
            // Paste and replace go through here, so selected text that is overwritten is also
            // uppercased.
            super.replace(fb, o, l, t != null ? t.toUpperCase() : null, a);
        }
    }

    /**
     * The filter holds no state, so one instance is shared by all the given fields.
     */
    private void aplicarMaiusculas(JTextField... campos) {
        UpperDocumentFilter filter = new UpperDocumentFilter();
        for (JTextField f : campos) {
            ((AbstractDocument) f.getDocument()).setDocumentFilter(filter);
        }
    }
}
