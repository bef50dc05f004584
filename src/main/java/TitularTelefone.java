/*
 * Lists and maintains the phone numbers stored under one codigoTitular in the
 * tbltitulares_telefones table, inside a Swing internal frame. The constructor builds a toolbar, a
 * read-only table and an entry form, switches to view mode and then loads the rows. In view mode,
 * selecting a row copies it into the disabled fields. In edit mode, only Save and Cancel work, and
 * the pair isInserindo / idTelefoneSelecionado decides whether Save runs an INSERT or an UPDATE.
 * Deleting, saving and loading each open a fresh JDBC connection, whose settings are downloaded
 * and whose password is decrypted on every call.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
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
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class TitularTelefone extends JInternalFrame {

    /**
     * Key that filters the rows loaded by carregarTabela and is bound as the first INSERT
     * parameter; it is fixed for the life of the window.
     */
    private String codigoTitular;
    /**
     * Address of a properties resource read by getConexao on every connection.
     */
    private static final String URL_CONFIG = "http://config.example/sistema/includes/parametros.php";
    /**
     * Its bytes become the AES key in decrypt, so its byte length must be a valid AES key size.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTable tabela;
    private DefaultTableModel modeloTabela;

    private JTextField txtDdi, txtDdd, txtTelefone, txtRamal;
    private JComboBox<String> cboTipo;

    /**
     * True only between acaoNovo and the next estadoVisualizacao; it selects INSERT over UPDATE
     * and shifts the parameter indexes in preencherStatement.
     */
    private boolean isInserindo = false;
    /**
     * Database id of the row being edited; -1 means none and is restored by estadoVisualizacao.
     */
    private int idTelefoneSelecionado = -1;

    public TitularTelefone(String codigoTitular) {
        // Arguments give a frame that is closable but not resizable, maximizable or iconifiable.
        super("Telefone", false, true, false, false);
        this.codigoTitular = codigoTitular;
        setSize(500, 380);
        setFrameIcon(getIcone16("/icones/titulares/Telefones.png"));

        // Order matters: layout and listeners use the components created first, and the filter
        // must be set before "+55" is typed into txtDdi.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        
        aplicarFiltroNumerico(txtDdi, txtDdd, txtTelefone, txtRamal);

        // View mode is set before loading so the fields start disabled and empty.
        estadoVisualizacao();
        carregarTabela();
    }

    private void inicializarComponentes() {
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo Telefone");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir Selecionado");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Selecionado");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar Janela");

        // Configuração da Tabela (Lista)
        String[] colunas = {"ID", "DDI", "DDD", "Telefone", "Ramal", "Tipo"};
        // Cells are never editable in place, so every change goes through the form and the Save
        // button.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        tabela = new JTable(modeloTabela);
        tabela.setRowHeight(22);
        tabela.getTableHeader().setReorderingAllowed(false);
        
        // Esconder a coluna de ID
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        // Min, max and preferred widths are all zeroed so the id stays in the model for edit and
        // delete but takes no visible space.
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setPreferredWidth(0);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(40); // DDI
        tabela.getColumnModel().getColumn(2).setPreferredWidth(40); // DDD
        tabela.getColumnModel().getColumn(3).setPreferredWidth(120); // Telefone
        tabela.getColumnModel().getColumn(4).setPreferredWidth(60); // Ramal
        tabela.getColumnModel().getColumn(5).setPreferredWidth(100); // Tipo

        // Campos do Formulário
        txtDdi = new JTextField();
        txtDdd = new JTextField();
        txtTelefone = new JTextField();
        txtRamal = new JTextField();
        
        // The first entry is what limparFormulario restores through setSelectedIndex(0).
        cboTipo = new JComboBox<>(new String[]{"Residencial", "Comercial", "Celular", "WhatsApp", "Outro"});
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // Topo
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

        // Centro (Tabela)
        JScrollPane scrollTabela = new JScrollPane(tabela);
        getContentPane().add(scrollTabela, BorderLayout.CENTER);

        // Base (Formulário de Entrada)
        JPanel pnlFormulario = new JPanel(new MigLayout("fillx, insets 10", "[50!][50!][grow][70!]", "[]2[]10[]2[]"));
        // Columns are 50 px fixed (DDI), 50 px fixed (DDD), growing (Telefone) and 70 px fixed
        // (Ramal); a one-pixel top line separates the form from the table.
        pnlFormulario.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

        // Linha 1
        pnlFormulario.add(new JLabel("DDI"));
        pnlFormulario.add(new JLabel("DDD"));
        pnlFormulario.add(new JLabel("Telefone *"));
        pnlFormulario.add(new JLabel("Ramal"), "wrap");
        
        pnlFormulario.add(txtDdi, "growx");
        pnlFormulario.add(txtDdd, "growx");
        pnlFormulario.add(txtTelefone, "growx");
        pnlFormulario.add(txtRamal, "growx, wrap");

        // Linha 2
        pnlFormulario.add(new JLabel("Tipo"), "span, wrap");
        // The label row spans all four columns, while the combo spans only the two fixed 50 px
        // columns.
        pnlFormulario.add(cboTipo, "span 2, growx");

        getContentPane().add(pnlFormulario, BorderLayout.SOUTH);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnSalvar.addActionListener(e -> acaoSalvar());
        // Cancel simply returns to view mode, which clears the form and drops any unsaved typing.
        btnCancelar.addActionListener(e -> estadoVisualizacao());
        btnFechar.addActionListener(e -> dispose());

        // Selecionar linha na tabela preenche o formulário
        tabela.getSelectionModel().addListSelectionListener(e -> {
            // The disabled-phone-field test limits this to view mode, so selection events during
            // editing never overwrite typed values; clearSelection yields row -1 and is ignored
            // too.
            if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1 && !txtTelefone.isEnabled()) {
                int linha = tabela.getSelectedRow();
                txtDdi.setText((String) modeloTabela.getValueAt(linha, 1));
                txtDdd.setText((String) modeloTabela.getValueAt(linha, 2));
                txtTelefone.setText((String) modeloTabela.getValueAt(linha, 3));
                txtRamal.setText((String) modeloTabela.getValueAt(linha, 4));
                cboTipo.setSelectedItem((String) modeloTabela.getValueAt(linha, 5));
            }
        });
    }

    /**
     * View mode: the table and the Novo/Editar/Excluir/Fechar buttons are enabled, the form is
     * disabled and empty, and both edit flags are reset.
     */
    private void estadoVisualizacao() {
        isInserindo = false;
        idTelefoneSelecionado = -1;
        
        tabela.setEnabled(true);
        btnNovo.setEnabled(true);
        btnEditar.setEnabled(true);
        btnExcluir.setEnabled(true);
        btnFechar.setEnabled(true);
        
        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);
        
        txtDdi.setEnabled(false);
        txtDdd.setEnabled(false);
        txtTelefone.setEnabled(false);
        txtRamal.setEnabled(false);
        cboTipo.setEnabled(false);
        
        limparFormulario();
        // Clearing the selection last leaves the emptied form as it is, because the listener skips
        // row -1.
        tabela.clearSelection();
    }

    /**
     * Leaves the flags as the caller set them; acaoNovo and acaoEditar decide insert versus update
     * before calling it.
     */
    private void estadoEdicao() {
        tabela.setEnabled(false);
        btnNovo.setEnabled(false);
        btnEditar.setEnabled(false);
        btnExcluir.setEnabled(false);
        btnFechar.setEnabled(false);
        
        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);
        
        txtDdi.setEnabled(true);
        txtDdd.setEnabled(true);
        txtTelefone.setEnabled(true);
        txtRamal.setEnabled(true);
        cboTipo.setEnabled(true);
        
        // Focus requests are only honoured once the field is enabled, which happens a few lines
        // above.
        txtDdd.requestFocus();
    }

    private void limparFormulario() {
        txtDdi.setText("");
        txtDdd.setText("");
        txtTelefone.setText("");
        txtRamal.setText("");
        cboTipo.setSelectedIndex(0);
    }

    private void acaoNovo() {
        isInserindo = true;
        limparFormulario();
        estadoEdicao();
        // Set after estadoEdicao, because limparFormulario would otherwise wipe it.
        txtDdi.setText("+55"); // Sugerir padrão
        txtDdd.requestFocus();
    }

    private void acaoEditar() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um telefone na tabela para editar.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        isInserindo = false;
        // The cast works because carregarTabela stores the id as an Integer from rs.getInt; the
        // fields already hold this row, copied when it was selected.
        idTelefoneSelecionado = (int) modeloTabela.getValueAt(linha, 0);
        estadoEdicao();
    }

    private void acaoExcluir() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um telefone para excluir.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The id comes from the hidden column, and the number is used only in the confirmation
        // text.
        int id = (int) modeloTabela.getValueAt(linha, 0);
        String numero = (String) modeloTabela.getValueAt(linha, 3);
        
        int confirma = JOptionPane.showConfirmDialog(this, "Deseja excluir o telefone: " + numero + "?", "Confirmação", JOptionPane.YES_NO_OPTION);
        if (confirma == JOptionPane.YES_OPTION) {
            // Reloading and resetting run only if the DELETE succeeds; on failure the table and
            // selection stay as they were.
            try (Connection conn = getConexao();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM tbltitulares_telefones WHERE id = ?")) {
                stmt.setInt(1, id);
                stmt.executeUpdate();
                carregarTabela();
                estadoVisualizacao();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Erro ao excluir: " + ex.getMessage());
            }
        }
    }

    private void acaoSalvar() {
        // Only Telefone is required; blank DDI, DDD or Ramal are saved as empty strings after
        // trimming.
        if (txtTelefone.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "O campo Telefone é obrigatório.", "Erro", JOptionPane.ERROR_MESSAGE);
            txtTelefone.requestFocus();
            return;
        }

        try (Connection conn = getConexao()) {
            if (isInserindo) {
                String sql = "INSERT INTO tbltitulares_telefones (codigo_titular, ddi, ddd, telefone, ramal, tipo) VALUES (?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    preencherStatement(stmt);
                    stmt.executeUpdate();
                }
            } else {
                String sql = "UPDATE tbltitulares_telefones SET ddi=?, ddd=?, telefone=?, ramal=?, tipo=? WHERE id=?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    preencherStatement(stmt);
                    // The five form values fill parameters 1 to 5, so the id closes the UPDATE as
                    // parameter 6.
                    stmt.setInt(6, idTelefoneSelecionado);
                    stmt.executeUpdate();
                }
            }
            // Runs before estadoVisualizacao resets isInserindo, so preencherStatement above has
            // already read the correct mode.
            carregarTabela();
            estadoVisualizacao();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao salvar: " + ex.getMessage());
        }
    }

    private void preencherStatement(PreparedStatement stmt) throws Exception {
        // For an insert, codigoTitular takes parameter 1 and the fields take 2 to 6. For an
        // update, the fields take 1 to 5, leaving 6 for the id set by the caller.
        int i = isInserindo ? 2 : 1;
        if (isInserindo) stmt.setString(1, codigoTitular);
        
        stmt.setString(i++, txtDdi.getText().trim());
        stmt.setString(i++, txtDdd.getText().trim());
        stmt.setString(i++, txtTelefone.getText().trim());
        stmt.setString(i++, txtRamal.getText().trim());
        stmt.setString(i++, (String) cboTipo.getSelectedItem());
    }

    private void carregarTabela() {
        // Existing rows are removed first, so a failed query leaves an empty table plus an error
        // dialog rather than stale rows.
        modeloTabela.setRowCount(0);
        try (Connection conn = getConexao();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, ddi, ddd, telefone, ramal, tipo FROM tbltitulares_telefones WHERE codigo_titular = ?")) {
            stmt.setString(1, codigoTitular);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Column order must match the model: the id at index 0 is hidden, and indexes
                    // 1 to 5 feed the form through the selection listener.
                    modeloTabela.addRow(new Object[]{
                        rs.getInt("id"), rs.getString("ddi"), rs.getString("ddd"), 
                        rs.getString("telefone"), rs.getString("ramal"), rs.getString("tipo")
                    });
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao carregar telefones: " + ex.getMessage());
        }
    }

    // Conexão
    private Connection getConexao() throws Exception {
        // The properties are fetched again on every call, so each delete, save or reload does a
        // network read before connecting.
        Properties props = new Properties();
        try (InputStream in = new URL(URL_CONFIG).openStream()) { 
            props.load(in); 
        }
        // A missing db.pass becomes the empty string, which decrypt returns unchanged when
        // decoding fails.
        String pass = decrypt(props.getProperty("db.pass", ""));
        String stringUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
        return DriverManager.getConnection(stringUrl, props.getProperty("db.user"), pass);
    }

    /**
     * Reverses Base64, then AES/ECB with PKCS5 padding. Any exception, from bad Base64, a wrong
     * key size or padding, returns the input unchanged, so a plain-text password is used as is.
     */
    private String decrypt(String textoCifrado) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Both getBytes and new String use the platform default charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(textoCifrado)));
        } catch (Exception e) { return textoCifrado; }
    }

    // Utilitários de UI
    private JButton criarBotaoToolbar(String iconeCaminho, String tooltip) {
        // Builds an icon-only button with a 2 px margin and no focus ring, so the toolbar stays
        // compact.
        JButton btn = new JButton();
        btn.setIcon(getIcone16(iconeCaminho));
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    private ImageIcon getIcone16(String caminho) {
        try {
            URL url = getClass().getResource(caminho);
            // Scales any image to 16x16 with smooth sampling, regardless of its source size.
            if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));
        } catch (Exception e) {}
        // A missing resource or a load error yields a blank, transparent 16x16 icon, so buttons
        // keep their size.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    /**
     * One stateless filter instance is shared by all the given fields; it keeps only digits, plus,
     * minus, parentheses and whitespace.
     */
    private void aplicarFiltroNumerico(JTextField... campos) {
        DocumentFilter filter = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                if (string == null) return;
                // Typed or inserted text is stripped character by character; for example "(11)
                // 9abc-1234" becomes "(11) 9-1234".
                super.insertString(fb, offset, string.replaceAll("[^0-9\\+\\-\\(\\)\\s]", ""), attr);
            }
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                if (text == null) text = "";
                // Paste and setText go through replace. A null replacement is turned into "" so
                // the selected range is still removed, and characters outside the allowed set are
                // dropped as in insertString.
                super.replace(fb, offset, length, text.replaceAll("[^0-9\\+\\-\\(\\)\\s]", ""), attrs);
            }
        };
        
        // The cast relies on each JTextField using an AbstractDocument, which is the default
        // PlainDocument here.
        for (JTextField campo : campos) {
            ((AbstractDocument) campo.getDocument()).setDocumentFilter(filter);
        }
    }
}
