/*
 * Lets the user search works in the tblobras table by title or code and hands the chosen row back
 * through a callback. The constructor first loads database settings from a remote properties file,
 * decrypting the password. It then builds a search field, a results table with a hidden ID column
 * and a select button, and runs an initial search. pesquisar reads the shared dbUrl, dbUser and
 * dbPass fields and refills the table model. selecionar reads the selected row from that model,
 * passes it to the callback and closes the frame.
 */
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Janela interna para pesquisa e seleção de Obras específicas para composição
 * de Pout-Pourri.
 */
public class PoutPourriBuscaObra extends JInternalFrame {

	private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

	/**
	 * These stay null when carregarConfiguracoes fails, which is what pesquisar checks before
	 * opening a connection.
	 */
	private String dbUrl, dbUser, dbPass;
	private JTextField txtBusca;
	private JTable tabela;
	private DefaultTableModel modelo;
	/**
	 * Receives an array of {id as Integer, code, title} once per confirmed selection, just before
	 * the frame is disposed.
	 */
	private Consumer<Object[]> onSelecionado;

	public PoutPourriBuscaObra(Consumer<Object[]> callback) {
		super("Buscar Obra para Pout-Pourri", false, true, true, true);
		this.onSelecionado = callback;

		setSize(600, 400);
		setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

		// Must run before the pesquisar call at the end of the constructor, since that search
		// reads the connection fields filled here.
		carregarConfiguracoes();

		JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

		// Campo de busca no topo
		JPanel pnlBusca = new JPanel(new MigLayout("insets 0", "[grow][]"));
		txtBusca = new JTextField();
		txtBusca.addActionListener(e -> pesquisar());

		JButton btnPesquisar = new JButton("Pesquisar");
		btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
		btnPesquisar.addActionListener(e -> pesquisar());

		pnlBusca.add(new JLabel("Título ou Código da Obra:"), "wrap");
		pnlBusca.add(txtBusca, "growx");
		pnlBusca.add(btnPesquisar);

		main.add(pnlBusca, "growx, wrap");

		// Tabela de resultados
		modelo = new DefaultTableModel(new Object[] { "ID", "Código", "Título" }, 0) {
			public boolean isCellEditable(int r, int c) {
				return false;
			}
		};
		tabela = new JTable(modelo);

		// Esconde a primeira coluna (ID)
		tabela.getColumnModel().getColumn(0).setMinWidth(0);
		// Zero minimum, maximum and width hide the column on screen while its value stays in the
		// model, so selecionar can still read the ID from model column 0.
		tabela.getColumnModel().getColumn(0).setMaxWidth(0);
		tabela.getColumnModel().getColumn(0).setWidth(0);
		tabela.getColumnModel().getColumn(1).setPreferredWidth(100);
		tabela.getColumnModel().getColumn(2).setPreferredWidth(400);

		tabela.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					selecionar();
			}
		});

		main.add(new JScrollPane(tabela), "grow, wrap");

		// Botão de confirmação
		JButton btnSelecionar = new JButton("Selecionar");
		btnSelecionar.setIcon(getIcone16("/icones/interface/Selecionar.png"));
		btnSelecionar.addActionListener(e -> selecionar());
		main.add(btnSelecionar, "align right");

		setContentPane(main);
		// With an empty field the term is "%%", so the frame opens listing up to 50 works instead
		// of an empty table.
		pesquisar();
	}

	/**
	 * Realiza a consulta na tabela 'tblobras' filtrando por título ou código.
	 */
	private void pesquisar() {
		if (dbUrl == null || dbUser == null) {
			JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.",
					"Erro", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Clears earlier results first, so a failed query leaves the table empty rather than
		// showing stale rows.
		modelo.setRowCount(0);
		// Typed % and _ keep their LIKE meaning; for example "ave" becomes "%ave%" and matches any
		// title or code containing it.
		String termo = "%" + txtBusca.getText() + "%";
		// Busca no máximo 50 obras por título ou código
		String sql = "SELECT id, codigo_obra, titulo FROM tblobras WHERE titulo LIKE ? OR codigo_obra LIKE ? LIMIT 50";

		try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, termo);
			ps.setString(2, termo);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				modelo.addRow(new Object[] { rs.getInt("id"), rs.getString("codigo_obra"), rs.getString("titulo") });
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Erro na busca: " + e.getMessage(), "Erro de Banco de Dados",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void selecionar() {
		// The table has no row sorter, so this view index equals the model index used below; -1
		// means nothing is selected and the click is ignored.
		int row = tabela.getSelectedRow();
		if (row != -1) {
			// Retorna o vetor com os dados da obra selecionada para o callback
			onSelecionado.accept(new Object[] { modelo.getValueAt(row, 0), // ID
					modelo.getValueAt(row, 1), // Código
					modelo.getValueAt(row, 2) // Título
			});
			dispose();
		}
	}

	private ImageIcon getIcone16(String path) {
		try {
			return new ImageIcon(
					new ImageIcon(getClass().getResource(path)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			// A missing resource or scaling failure gives null, leaving the frame or button
			// without an icon.
			return null;
		}
	}

	private void carregarConfiguracoes() {
		Properties props = new Properties();
		try (InputStream is = new URL(URL_CONFIG).openStream()) {
			props.load(is);
			dbUser = props.getProperty("db.user");
			// A missing db.pass goes through decrypt with a default value, and any decrypt failure
			// hands the raw value back unchanged.
			dbPass = decrypt(props.getProperty("db.pass", ""));
			dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/"
					+ props.getProperty("db.name");
		} catch (Exception e) {
			// On failure the connection fields stay null, so the later search shows its own
			// configuration error.
			JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + e.getMessage(),
					"Falha de Conexão", JOptionPane.ERROR_MESSAGE);
		}
	}

	private String decrypt(String valor) {
		try {
			// The key bytes come from the platform default charset, and AES accepts only 16, 24 or
			// 32 of them.
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			// The stored value is Base64 text, which is decoded first and then decrypted; the
			// result is read back with the default charset.
			return new String(c.doFinal(Base64.getDecoder().decode(valor)));
		} catch (Exception e) {
			// Bad Base64, a wrong key or bad padding all fall back to the input, so a password
			// stored unencrypted still works.
			return valor;
		}
	}
}
