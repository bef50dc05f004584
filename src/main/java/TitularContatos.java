/*
 * Shows and edits the contact records of one account holder, whose code is fixed when the window
 * is built, inside an internal frame with a toolbar, a read-only table and a form below it. The
 * constructor builds the components, lays them out, wires the listeners, sets the case filters and
 * then loads the phone combo and the table. Two flags shared by every action, isInserindo and
 * idContatoSelecionado, decide whether Save runs an INSERT or an UPDATE; Cancel, a successful save
 * and a successful delete reset both. Each database call opens its own connection through
 * getConexao, which reads the connection settings from a remote properties file on every call.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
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

/**
 * Only the constructor is public, so a screen is always bound to one holder code for its whole
 * life.
 */
public class TitularContatos extends JInternalFrame {

    // --- Atributos ---
    private String codigoTitular; // codigo_titular pai da FK

    // --- Constantes de Configuração Fixas ---
    private static final String URL_CONFIG = "http://aplicacao.example/sistema/includes/parametros.php";
    /**
     * Used as raw AES key bytes in decrypt, so its byte length must be one that AES accepts (16,
     * 24 or 32).
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    // --- Componentes Visuais ---
    private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
    private JTable tabela;
    private DefaultTableModel modeloTabela;

    // Campos do Formulário (Rodapé)
    private JTextField txtNome;
    private JTextField txtEmail;
    private JTextField txtObservacao;
    /**
     * Being editable, the combo's selected item may be a loaded phone or any text the user typed,
     * and both are saved the same way.
     */
    private JComboBox<String> cboTelefone; // ComboBox editável de telefones

    // Controle de Estado
    private boolean isInserindo = false;
    /**
     * isInserindo picks INSERT versus UPDATE in acaoSalvar and preencherStatement;
     * idContatoSelecionado keeps -1 until acaoEditar sets it and is read only by the UPDATE.
     */
    private int idContatoSelecionado = -1;

    public TitularContatos(String codigoTitular) {
        // Arguments are title, resizable, closable, maximizable and iconifiable, so only closing
        // is offered.
        super("Contato", false, true, false, false); // Closable

        this.codigoTitular = codigoTitular;

        setSize(500, 420);
        setFrameIcon(getIcone16("/icones/titulares/Contatos.png"));

        // The fields must exist before the layout, the listeners and the document filters touch
        // them, which is why these calls come first.
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        // Aplica filtros de formatação em UPPERCASE/LOWERCASE
        aplicarMaiusculas(txtNome, txtObservacao);
        // Filters also apply to setText, so values loaded from the table are shown, and later
        // saved, in the forced case.
        aplicarMinusculas(txtEmail);

        // Starts with the form disabled and empty before any data arrives.
        estadoVisualizacao();

        // Carrega dados
        carregarTelefonesNoCombo(); // Carrega telefones do titular
        carregarTabela();           // Carrega contatos existentes
    }

    private void inicializarComponentes() {
        // --- Botões da Toolbar ---
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo Contato");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir Selecionado");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar Selecionado");
        btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar Janela");

        // --- Tabela ---
        String[] colunas = {"ID", "Nome", "Email", "Telefone", "Observacao"};
        // Cells are never editable in the grid; all changes go through the form and Save.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tabela = new JTable(modeloTabela);
        tabela.setRowHeight(22);
        tabela.getTableHeader().setReorderingAllowed(false);

        // Oculta colunas
        ocultarColuna(0); // ID
        ocultarColuna(3); // Telefone
        ocultarColuna(4); // Observacao

        // Largura das colunas visíveis
        tabela.getColumnModel().getColumn(1).setPreferredWidth(200); // Nome
        tabela.getColumnModel().getColumn(2).setPreferredWidth(250); // Email

        // --- Campos de Entrada ---
        txtNome = new JTextField();
        txtEmail = new JTextField();
        txtObservacao = new JTextField();

        cboTelefone = new JComboBox<>();
        // Editable so a phone that is not on the holder's phone list can still be typed in.
        cboTelefone.setEditable(true); // Permite digitar um telefone
    }

    /**
     * Zeroing min, max and preferred width hides the column while its value stays in the model,
     * where the listeners and acaoEditar read it by model index.
     */
    private void ocultarColuna(int index) {
        tabela.getColumnModel().getColumn(index).setMinWidth(0);
        tabela.getColumnModel().getColumn(index).setMaxWidth(0);
        tabela.getColumnModel().getColumn(index).setPreferredWidth(0);
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // 1. Toolbar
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

        // 2. Tabela (Central)
        JScrollPane scrollTabela = new JScrollPane(tabela);
        getContentPane().add(scrollTabela, BorderLayout.CENTER);

        // 3. Formulário (Sul / Rodapé)
        JPanel pnlFormulario = new JPanel(new MigLayout("fillx, insets 10", "[90!][grow]", "[]5[]5[]5[]"));
        pnlFormulario.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

        Color corAzulEscuro = new Color(0, 0, 128);

        JLabel lblNome = new JLabel("Nome *");
        lblNome.setForeground(corAzulEscuro);

        JLabel lblEmail = new JLabel("Email");
        lblEmail.setForeground(corAzulEscuro);

        JLabel lblTel = new JLabel("Telefone");
        lblTel.setForeground(corAzulEscuro);

        JLabel lblObs = new JLabel("Observação");
        lblObs.setForeground(corAzulEscuro);

        pnlFormulario.add(lblNome);
        pnlFormulario.add(txtNome, "growx, wrap");

        pnlFormulario.add(lblEmail);
        pnlFormulario.add(txtEmail, "growx, wrap");

        pnlFormulario.add(lblTel);
        // The combo keeps a fixed 250-pixel width instead of growing like the text fields.
        pnlFormulario.add(cboTelefone, "width 250!, wrap");

        pnlFormulario.add(lblObs);
        pnlFormulario.add(txtObservacao, "growx, wrap");

        getContentPane().add(pnlFormulario, BorderLayout.SOUTH);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnSalvar.addActionListener(e -> acaoSalvar());
        btnCancelar.addActionListener(e -> estadoVisualizacao());
        btnFechar.addActionListener(e -> dispose());

        tabela.getSelectionModel().addListSelectionListener(e -> {
            // The txtNome check skips loading while the form is in edit mode, so a selection
            // change cannot overwrite unsaved input; getValueIsAdjusting skips the intermediate
            // events of a drag.
            if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1 && !txtNome.isEnabled()) {
                int linha = tabela.getSelectedRow();

                txtNome.setText((String) modeloTabela.getValueAt(linha, 1));
                txtEmail.setText((String) modeloTabela.getValueAt(linha, 2));

                // Define valor no combo
                cboTelefone.setSelectedItem((String) modeloTabela.getValueAt(linha, 3));

                // Model columns 3 and 4 are hidden in the view but still hold the phone and the
                // note for each row.
                txtObservacao.setText((String) modeloTabela.getValueAt(linha, 4));
            }
        });
    }

    // --- Estados da Tela ---

    private void estadoVisualizacao() {
        // Resets the mode flags, so a later save after Cancel cannot reuse an old id.
        isInserindo = false;
        idContatoSelecionado = -1;
        tabela.setEnabled(true);

        btnNovo.setEnabled(true);
        btnEditar.setEnabled(true);
        btnExcluir.setEnabled(true);
        btnFechar.setEnabled(true);

        btnSalvar.setEnabled(false);
        btnCancelar.setEnabled(false);

        txtNome.setEnabled(false);
        txtEmail.setEnabled(false);
        cboTelefone.setEnabled(false); // Combo desabilitado
        txtObservacao.setEnabled(false);

        // Clearing the selection after the form means the listener has no row to reload from.
        limparFormulario();
        tabela.clearSelection();
    }

    private void estadoEdicao() {
        // Disabling the table blocks picking another row while the form is being edited.
        tabela.setEnabled(false);

        btnNovo.setEnabled(false);
        btnEditar.setEnabled(false);
        btnExcluir.setEnabled(false);
        btnFechar.setEnabled(false);

        btnSalvar.setEnabled(true);
        btnCancelar.setEnabled(true);

        txtNome.setEnabled(true);
        txtEmail.setEnabled(true);
        cboTelefone.setEnabled(true); // Combo habilitado
        txtObservacao.setEnabled(true);

        txtNome.requestFocus();
    }

    private void limparFormulario() {
        txtNome.setText("");
        txtEmail.setText("");
        // Selecting the empty string matches the blank first item that carregarTelefonesNoCombo
        // adds.
        cboTelefone.setSelectedItem(""); // Limpa o combo
        txtObservacao.setText("");
    }

    // --- Ações ---

    private void acaoNovo() {
        // Set before estadoEdicao so the next save runs the INSERT.
        isInserindo = true;
        limparFormulario();
        estadoEdicao();
    }

    private void acaoEditar() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um contato na tabela para editar.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }

        isInserindo = false;
        // Column 0 holds the Integer from rs.getInt, so the cast unboxes it; the form fields were
        // already filled by the selection listener.
        idContatoSelecionado = (int) modeloTabela.getValueAt(linha, 0);

        estadoEdicao();
    }

    private void acaoExcluir() {
        int linha = tabela.getSelectedRow();
        if (linha == -1) {
            JOptionPane.showMessageDialog(this, "Selecione um contato para excluir.", "Aviso", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Id and name come from the model at the selected row, and the name is only shown in the
        // confirmation text.
        int id = (int) modeloTabela.getValueAt(linha, 0);
        String nomeContato = (String) modeloTabela.getValueAt(linha, 1);

        int confirm = JOptionPane.showConfirmDialog(this,
                "Deseja excluir o contato: " + nomeContato + "?",
                "Confirmação",
                JOptionPane.YES_NO_OPTION);

        if (confirm == JOptionPane.YES_OPTION) {
            // The delete targets only the row id, without the holder code.
            try (Connection conn = getConexao();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM tbltitulares_contatos WHERE id = ?")) {

                stmt.setInt(1, id);
                stmt.executeUpdate();

                carregarTabela();
                // Reload first, then reset, so the table is fresh and the now-deleted selection is
                // cleared.
                estadoVisualizacao();

            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Erro ao excluir: " + ex.getMessage());
            }
        }
    }

    private void acaoSalvar() {
        // Validação
        if (txtNome.getText().trim().isEmpty()) {
            // A name of only spaces is rejected too, since the check trims first.
            JOptionPane.showMessageDialog(this, "O campo Nome é obrigatório.", "Erro", JOptionPane.ERROR_MESSAGE);
            txtNome.requestFocus();
            return;
        }

        // If any step throws, the error is shown and the form stays in edit mode with the user's
        // input kept, because the reset below is skipped.
        try (Connection conn = getConexao()) {
            if (isInserindo) {
                // INSERT
                String sql = "INSERT INTO tbltitulares_contatos (codigo_titular, nome, email, telefone, observacao) VALUES (?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    // For the INSERT, preencherStatement fills all five placeholders, starting
                    // with the holder code.
                    preencherStatement(stmt);
                    stmt.executeUpdate();
                }
            } else {
                // UPDATE
                String sql = "UPDATE tbltitulares_contatos SET nome=?, email=?, telefone=?, observacao=? WHERE id=?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    preencherStatement(stmt);
                    // preencherStatement fills placeholders 1 to 4 in UPDATE mode, so the id goes
                    // into the fifth, the WHERE clause.
                    stmt.setInt(5, idContatoSelecionado);
                    stmt.executeUpdate();
                }
            }

            // The table is reloaded from the database rather than patched, so it shows the stored
            // values.
            carregarTabela();
            estadoVisualizacao();

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao salvar: " + ex.getMessage());
        }
    }

    private void preencherStatement(PreparedStatement stmt) throws Exception {
        // Placeholder positions shift with the mode: in INSERT, 1 is the holder code and name,
        // email, phone and note are 2 to 5; in UPDATE they are 1 to 4.
        int indice = isInserindo ? 2 : 1;

        if (isInserindo) {
            stmt.setString(1, codigoTitular);
        }

        stmt.setString(indice++, txtNome.getText().trim());
        stmt.setString(indice++, txtEmail.getText().trim());

        // Pega o telefone do ComboBox sem espaços nas pontas
        Object telObj = cboTelefone.getSelectedItem();
        // With nothing selected the phone is saved as an empty string, not SQL NULL.
        String telLimpo = (telObj != null) ? telObj.toString().trim() : "";

        stmt.setString(indice++, telLimpo);
        stmt.setString(indice++, txtObservacao.getText().trim());
    }

    private void carregarTabela() {
        // Rows are cleared before the query, so on a failure the table stays empty, not stale.
        modeloTabela.setRowCount(0);
        try (Connection conn = getConexao();
             PreparedStatement stmt = conn.prepareStatement("SELECT id, nome, email, telefone, observacao FROM tbltitulares_contatos WHERE codigo_titular = ?")) {

            stmt.setString(1, codigoTitular);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The column order here must match the colunas array, because the listeners
                    // and actions read cells by index.
                    modeloTabela.addRow(new Object[]{
                            rs.getInt("id"),
                            rs.getString("nome"),
                            rs.getString("email"),
                            rs.getString("telefone"),
                            rs.getString("observacao")
                    });
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao carregar contatos: " + ex.getMessage());
        }
    }

    // Carrega os telefones do titular e adiciona ao ComboBox
    private void carregarTelefonesNoCombo() {
        cboTelefone.removeAllItems();
        // The blank first item lets a contact have no phone and gives limparFormulario a value to
        // select.
        cboTelefone.addItem(""); // Item vazio no início

        // Each phone is joined as DDI, DDD and number separated by spaces, and that joined text is
        // what gets saved into the contact's phone column.
        String sql = "SELECT concat(ddi, ' ', ddd, ' ', telefone) as tel_formatado FROM tbltitulares_telefones WHERE codigo_titular = ?";

        try (Connection conn = getConexao();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, codigoTitular);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    cboTelefone.addItem(rs.getString("tel_formatado"));
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Erro ao carregar telefones: " + ex.getMessage());
        }
    }

    private Connection getConexao() throws Exception {
        Properties props = new Properties();
        // The properties are fetched anew on every connection, so each load, save or delete makes
        // a network request first.
        URL url = new URL(URL_CONFIG);

        try (InputStream in = url.openStream()) {
            props.load(in);
        }

        String encryptedPass = props.getProperty("db.pass", "");
        // A missing db.pass defaults to an empty string before decrypting.
        String pass = decrypt(encryptedPass);

        // Host, port and name are joined without checks, so a missing key puts the text null into
        // the JDBC URL.
        String stringUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");

        // Callers close the returned connection through try-with-resources.
        return DriverManager.getConnection(stringUrl, props.getProperty("db.user"), pass);
    }

    private String decrypt(String encrypted) {
        try {
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            // The Base64 text is decoded first and then decrypted with AES in ECB mode with PKCS5
            // padding.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The decrypted bytes become a string in the platform's default charset, as the key
            // bytes above also do.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)));
        } catch (Exception e) {
            // On any failure, such as text that is not Base64 or a wrong key, the input is
            // returned unchanged and used as the password as it is.
            return encrypted;
        }
    }

    // Auxiliares
    private JButton criarBotaoToolbar(String iconeCaminho, String tooltip) {
        JButton btn = new JButton();
        btn.setIcon(getIcone16(iconeCaminho));
        btn.setToolTipText(tooltip);
        btn.setFocusPainted(false);
        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    private ImageIcon getIcone16(String caminho) {
        try {
            // Icons are read from the classpath and scaled to 16 by 16.
            URL url = getClass().getResource(caminho);
            if (url != null) {
                Image img = new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
                return new ImageIcon(img);
            }
        } catch (Exception ignored) { }
        // A missing or unreadable icon becomes a blank, transparent 16 by 16 image, so buttons and
        // the frame never get a null icon.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    private void aplicarMaiusculas(JTextField... campos) {
        DocumentFilter filter = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                // Both typed and pasted text pass through these two methods, and a null text is
                // passed on unchanged.
                super.insertString(fb, offset, text != null ? text.toUpperCase() : null, attr);
            }
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, text != null ? text.toUpperCase() : null, attrs);
            }
        };
        // One filter instance is shared by all the fields given, which works because it keeps no
        // state; the cast relies on JTextField's default document being an AbstractDocument.
        for (JTextField f : campos) {
            ((AbstractDocument)f.getDocument()).setDocumentFilter(filter);
        }
    }

    private void aplicarMinusculas(JTextField... campos) {
        // Mirrors aplicarMaiusculas but lowercases, and is used for the email field.
        DocumentFilter filter = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                super.insertString(fb, offset, text != null ? text.toLowerCase() : null, attr);
            }
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, text != null ? text.toLowerCase() : null, attrs);
            }
        };
        for (JTextField f : campos) {
            ((AbstractDocument)f.getDocument()).setDocumentFilter(filter);
        }
    }
}
