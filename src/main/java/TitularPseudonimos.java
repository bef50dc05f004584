/*
 * Internal window for listing and maintaining the pseudonyms of one titular, identified by the id
 * passed to the constructor. The toolbar switches the form between a view state and an edit state.
 * Selecting a table row copies its values into the form; Save then issues an INSERT or an UPDATE
 * depending on isInserindo, and Delete removes the loaded row. idPseudonimoAtual is the shared
 * marker of which row is loaded, with empty meaning none. Every database action opens a fresh
 * connection from getConexao, which reads the settings from a remote properties file and decrypts
 * the password, and each successful change ends by reloading the table.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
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
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class TitularPseudonimos extends JInternalFrame {
	private String idTitular;
	/**
	 * Id of the row currently loaded into the form; the empty string means no row, which disables
	 * Editar and Excluir and makes those actions return early.
	 */
	private String idPseudonimoAtual = "";
	/**
	 * Set true by Novo and reset by the view state or Editar; acaoSalvar reads it to choose INSERT
	 * over UPDATE.
	 */
	private boolean isInserindo = false;

	private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	private final Color AZUL_LABEL = new Color(0, 0, 128);

	// Componentes
	private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
	private JTextField txtNomePseudonimo, txtCae;
	private JCheckBox chkPrincipal;
	private JTable tabela;
	private DefaultTableModel modeloTabela;

	/**
	 * Frame flags are resizable false, closable true, maximizable false, iconifiable true. The
	 * calls must run in this order: the look and feel is set before any component is built, and
	 * components exist before layout and listeners use them. The view state is applied while
	 * idPseudonimoAtual is still empty, so Editar and Excluir start disabled.
	 */
	public TitularPseudonimos(String idTitular) {
		super("Pseudônimos do Titular", false, true, false, true);
		this.idTitular = idTitular;

		aplicarTemaWindows();
		setSize(650, 420);
		setFrameIcon(getIcone16("/icones/titulares/Cadastro.png"));

		inicializarComponentes();
		construirLayout();
		configurarEventos();
		aplicarMaiusculas(txtNomePseudonimo, txtCae);

		estadoVisualizacao();
		carregarTabela();
	}

	private void inicializarComponentes() {
		btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
		btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir");
		btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
		btnSalvar = criarBotaoToolbar("/icones/interface/Confirmar.png", "Salvar");
		btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
		btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

		txtNomePseudonimo = new JTextField();
		txtCae = new JTextField();
		chkPrincipal = new JCheckBox("Principal");
		chkPrincipal.setForeground(AZUL_LABEL);
		chkPrincipal.setFont(new Font("Tahoma", Font.BOLD, 11));

		// Cells are read-only, so the table only serves for selection; the ID column carries
		// id_pseudonimo, and Principal holds SIM or NÃO text rather than a boolean.
		modeloTabela = new DefaultTableModel(new Object[] { "ID", "Nome Pseudônimo", "CAE", "Principal" }, 0) {
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		tabela = new JTable(modeloTabela);
		tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabela.getTableHeader().setReorderingAllowed(false);

		// Pinning min, max and preferred width to zero hides the ID column while keeping its value
		// in the model for carregarRegistroSelecionado.
		tabela.getColumnModel().getColumn(0).setMinWidth(0);
		tabela.getColumnModel().getColumn(0).setMaxWidth(0);
		tabela.getColumnModel().getColumn(0).setPreferredWidth(0);
		tabela.getColumnModel().getColumn(1).setPreferredWidth(300);
		tabela.getColumnModel().getColumn(2).setPreferredWidth(100);
		tabela.getColumnModel().getColumn(3).setPreferredWidth(80);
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

		JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[top][grow]"));

		// The name column grows while CAE and the checkbox get fixed widths of 120 and 90 pixels;
		// labels sit in row 0 and fields in row 1, 2 pixels below.
		JPanel pnlForm = new JPanel(new MigLayout("fillx, insets 10", "[grow][120!][90!]", "[]2[]"));
		pnlForm.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Dados do Pseudônimo",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));

		pnlForm.add(criarLabelAzul("Nome do Pseudônimo *"), "cell 0 0");
		pnlForm.add(criarLabelAzul("CAE"), "cell 1 0");

		pnlForm.add(txtNomePseudonimo, "cell 0 1, growx");
		pnlForm.add(txtCae, "cell 1 1, growx");
		pnlForm.add(chkPrincipal, "cell 2 1, align center");

		pnlMain.add(pnlForm, "cell 0 0, growx");

		JPanel pnlTabela = new JPanel(new BorderLayout());
		pnlTabela.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Pseudônimos Cadastrados", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11),
				AZUL_LABEL));
		JScrollPane scrollTabela = new JScrollPane(tabela);
		pnlTabela.add(scrollTabela, BorderLayout.CENTER);

		pnlMain.add(pnlTabela, "cell 0 1, growx, growy");

		getContentPane().add(pnlMain, BorderLayout.CENTER);
	}

	private void configurarEventos() {
		btnNovo.addActionListener(e -> acaoNovo());
		btnEditar.addActionListener(e -> acaoEditar());
		btnSalvar.addActionListener(e -> acaoSalvar());
		btnExcluir.addActionListener(e -> acaoExcluir());
		// Clearing first empties idPseudonimoAtual, so the view state that follows leaves Editar
		// and Excluir disabled.
		btnCancelar.addActionListener(e -> {
			limpaCampos();
			estadoVisualizacao();
		});
		btnFechar.addActionListener(e -> dispose());

		// Ao clicar na tabela, carrega os dados e ativa os botões Editar/Excluir
		tabela.getSelectionModel().addListSelectionListener(e -> {
			// Waits for the final selection event and ignores deselection, such as the
			// clearSelection in limpaCampos, where the selected row is -1.
			if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1)
				carregarRegistroSelecionado();
		});
	}

	private void estadoVisualizacao() {
		isInserindo = false;
		btnNovo.setEnabled(true);
		// Habilita os botões apenas se houver algo selecionado
		boolean temSelecao = !idPseudonimoAtual.isEmpty();
		btnEditar.setEnabled(temSelecao);
		btnExcluir.setEnabled(temSelecao);
		btnSalvar.setEnabled(false);
		btnCancelar.setEnabled(false);
		tabela.setEnabled(true);
		habilitarCampos(false);
	}

	private void estadoEdicao() {
		btnNovo.setEnabled(false);
		btnEditar.setEnabled(false);
		btnExcluir.setEnabled(false);
		btnSalvar.setEnabled(true);
		btnCancelar.setEnabled(true);
		// A disabled table ignores clicks, so a different row cannot be loaded over the form while
		// it is being edited.
		tabela.setEnabled(false);
		habilitarCampos(true);
		txtNomePseudonimo.requestFocus();
	}

	private void habilitarCampos(boolean hab) {
		txtNomePseudonimo.setEditable(hab);
		txtCae.setEditable(hab);
		chkPrincipal.setEnabled(hab);
	}

	private void limpaCampos() {
		idPseudonimoAtual = "";
		// clearSelection fires the selection listener, but with no selected row it loads nothing.
		tabela.clearSelection();
		txtNomePseudonimo.setText("");
		txtCae.setText("");
		chkPrincipal.setSelected(false);
	}

	private void carregarTabela() {
		// Emptying the model first makes each call a full reload rather than an append.
		modeloTabela.setRowCount(0);
		String sql = "SELECT id_pseudonimo, nome_pseudonimo, cae, is_principal FROM tbltitulares_pseudonimos WHERE id_titular = ? ORDER BY nome_pseudonimo ASC";
		try (Connection conn = getConexao(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, idTitular);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// Each is_principal value becomes SIM or NÃO, the text
					// carregarRegistroSelecionado compares against; on an error the dialog reports
					// it and the table keeps whatever rows were added before the failure.
					modeloTabela.addRow(new Object[] { rs.getString("id_pseudonimo"), rs.getString("nome_pseudonimo"),
							rs.getString("cae"), rs.getBoolean("is_principal") ? "SIM" : "NÃO" });
				}
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Erro ao carregar pseudônimos: " + ex.getMessage());
		}
	}

	private void carregarRegistroSelecionado() {
		int row = tabela.getSelectedRow();
		if (row != -1) {
			idPseudonimoAtual = modeloTabela.getValueAt(row, 0).toString();
			txtNomePseudonimo.setText(modeloTabela.getValueAt(row, 1).toString());
			// A null CAE shows as an empty field.
			txtCae.setText(modeloTabela.getValueAt(row, 2) != null ? modeloTabela.getValueAt(row, 2).toString() : "");
			chkPrincipal.setSelected(modeloTabela.getValueAt(row, 3).toString().equals("SIM"));

			// Garante que o estado dos botões seja atualizado após a seleção
			estadoVisualizacao();
		}
	}

	private void acaoNovo() {
		// isInserindo is set before limpaCampos and estadoEdicao, neither of which resets it, so
		// the next Save inserts.
		isInserindo = true;
		limpaCampos();
		estadoEdicao();
	}

	private void acaoEditar() {
		if (idPseudonimoAtual.isEmpty())
			return;
		isInserindo = false;
		estadoEdicao();
	}

	private void acaoSalvar() {
		// A name made only of spaces counts as empty, since the text is trimmed before the check.
		if (txtNomePseudonimo.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "O Nome do Pseudônimo é obrigatório.");
			txtNomePseudonimo.requestFocus();
			return;
		}
		try (Connection conn = getConexao()) {
			// Manual commit groups the principal reset and the write into one transaction, so a
			// failure in either leaves both undone.
			conn.setAutoCommit(false);
			try {
			// Example: the titular has A marked principal and the user saves B with Principal
			// checked; every row of the titular is first set to 0, then B is written with 1,
			// leaving B as the only principal after commit.
			if (chkPrincipal.isSelected()) {
				try (PreparedStatement stmtClear = conn.prepareStatement(
						"UPDATE tbltitulares_pseudonimos SET is_principal = 0 WHERE id_titular = ?")) {
					stmtClear.setString(1, idTitular);
					stmtClear.executeUpdate();
				}
			}

			if (isInserindo) {
				String sql = "INSERT INTO tbltitulares_pseudonimos (id_titular, nome_pseudonimo, cae, is_principal) VALUES (?, ?, ?, ?)";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, idTitular);
					stmt.setString(2, txtNomePseudonimo.getText().trim());
					// The trimmed CAE is stored as given, so an empty field saves an empty string,
					// not NULL.
					stmt.setString(3, txtCae.getText().trim());
					stmt.setBoolean(4, chkPrincipal.isSelected());
					stmt.executeUpdate();
				}
			} else {
				String sql = "UPDATE tbltitulares_pseudonimos SET nome_pseudonimo = ?, cae = ?, is_principal = ? WHERE id_pseudonimo = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, txtNomePseudonimo.getText().trim());
					stmt.setString(2, txtCae.getText().trim());
					stmt.setBoolean(3, chkPrincipal.isSelected());
					stmt.setString(4, idPseudonimoAtual);
					stmt.executeUpdate();
				}
			}
			conn.commit();
			} catch (Exception e) {
				// After rollback the exception is rethrown, which skips the reset below and lands
				// in the outer dialog, leaving the form in edit state with the user's input.
				conn.rollback();
				throw e;
			}
			limpaCampos();
			estadoVisualizacao();
			carregarTabela();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Erro ao salvar: " + ex.getMessage());
		}
	}

	private void acaoExcluir() {
		if (idPseudonimoAtual.isEmpty())
			return;
		if (JOptionPane.showConfirmDialog(this, "Deseja realmente excluir este pseudônimo?", "Confirmação",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// The delete runs with the connection's default auto-commit, so it takes effect on its
			// own, without a transaction.
			try (Connection conn = getConexao()) {
				String sql = "DELETE FROM tbltitulares_pseudonimos WHERE id_pseudonimo = ?";
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {
					stmt.setString(1, idPseudonimoAtual);
					stmt.executeUpdate();
				}
				limpaCampos();
				estadoVisualizacao();
				carregarTabela();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Erro ao excluir: " + ex.getMessage());
			}
		}
	}

	// --- UTILITÁRIOS E CONEXÃO ---
	private JLabel criarLabelAzul(String texto) {
		JLabel lbl = new JLabel(texto);
		lbl.setForeground(AZUL_LABEL);
		return lbl;
	}

	private JButton criarBotaoToolbar(String icone, String dica) {
		JButton b = new JButton();
		b.setIcon(getIcone16(icone));
		b.setToolTipText(dica);
		b.setFocusPainted(false);
		return b;
	}

	private ImageIcon getIcone16(String caminho) {
		try {
			URL u = getClass().getResource(caminho);
			if (u != null)
				return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
		}
		// A missing resource or a load failure yields a blank transparent 16x16 icon, so buttons
		// still get a consistent size.
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	private void aplicarTemaWindows() {
		try {
			// UIManager is global, so this changes the look and feel of Swing components created
			// afterwards anywhere in the application; on failure the current one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}

	private void aplicarMaiusculas(JTextField... campos) {
		// Both insertString (typing) and replace (typing over a selection or pasting) are
		// overridden so every entry path uppercases, and null text passes through unchanged. One
		// filter instance is shared by all given fields.
		DocumentFilter filter = new DocumentFilter() {
			public void insertString(FilterBypass f, int o, String s, AttributeSet a) throws BadLocationException {
				super.insertString(f, o, (s != null) ? s.toUpperCase() : null, a);
			}

			public void replace(FilterBypass f, int o, int l, String s, AttributeSet a) throws BadLocationException {
				super.replace(f, o, l, (s != null) ? s.toUpperCase() : null, a);
			}
		};
		for (JTextField campo : campos)
			((AbstractDocument) campo.getDocument()).setDocumentFilter(filter);
	}

	private Connection getConexao() throws Exception {
		// Each call downloads the settings again, so every table load, save and delete makes its
		// own HTTP request before connecting.
		Properties props = new Properties();
		URL url = new URL(URL_CONFIG);
		try (InputStream in = url.openStream()) {
			props.load(in);
		}
		String dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/"
				+ props.getProperty("db.name");
		return DriverManager.getConnection(dbUrl, props.getProperty("db.user"), decrypt(props.getProperty("db.pass", "")));
	}

	/**
	 * Decodes the Base64 input and decrypts it with AES in ECB mode with PKCS5 padding, turning
	 * the bytes into a String with the platform charset. Any failure, such as input that is not
	 * Base64 or not ciphertext for this key, returns the input unchanged, so a plain-text password
	 * also reaches getConnection.
	 */
	private String decrypt(String cifrado) {
		try {
			SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cifra.init(Cipher.DECRYPT_MODE, chave);
			return new String(cifra.doFinal(Base64.getDecoder().decode(cifrado)));
		} catch (Exception e) {
			return cifrado;
		}
	}
}
