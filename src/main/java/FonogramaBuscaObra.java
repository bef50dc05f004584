/*
 * A Swing internal window for searching musical works by title or code in a MySQL table and
 * handing the chosen row to a caller. The constructor builds the components, lays them out and
 * wires the events. It then loads connection properties from a remote properties file on a
 * background worker, and only when that succeeds does it enable the search controls and run a
 * first search. Each search runs on a second worker and fills the table model in done(). The db
 * fields are shared between the workers and pesquisar, and a null dbUrl blocks searching.
 */
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class FonogramaBuscaObra extends JInternalFrame {

	private static final String CONFIG_URL = "http://aplicacao.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	/**
	 * The same wrapped term fills both placeholders, so a row matches when the text occurs
	 * anywhere in the title or the code; at most 100 rows come back, sorted by title.
	 */
	private static final String SQL_SELECT_OBRA = "SELECT id, codigo_obra, titulo FROM tblobras WHERE titulo LIKE ? OR codigo_obra LIKE ? ORDER BY titulo LIMIT 100";

	/* --------- Banco ---------- */
	private String dbUrl, dbUser, dbPass;

	/* --------- UI ---------- */
	private JTextField txtBusca;
	private JButton btnPesquisar;
	private JTable tabela;
	private DefaultTableModel modelo;

	/* --------- Callback ---------- */
	private final Consumer<Object[]> onSelecionado;

	/**
	 * Order matters: the components must exist before montarLayout and configurarEventos use them,
	 * and the async load disables and writes into txtBusca.
	 */
	public FonogramaBuscaObra(Consumer<Object[]> callback) {
		super("Buscar Obra Musical", true, true, true, true);
		this.onSelecionado = callback;

		setSize(600, 400);
		setFrameIcon(getIcone16("/icones/interface/Buscar.png"));
		inicializarComponentes();
		montarLayout();
		configurarEventos();
		carregarConfiguracoesAsync();
	}

	private void inicializarComponentes() {
		txtBusca = new JTextField(20);
		btnPesquisar = new JButton("Pesquisar", getIcone16("/icones/interface/Buscar.png"));

		// Every cell is read-only; the table is only for viewing and picking a row.
		modelo = new DefaultTableModel(new Object[] { "ID", "Código", "Título" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		tabela = new JTable(modelo);
		tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabela.getTableHeader().setReorderingAllowed(false);
		tabela.setFillsViewportHeight(true);
		tabela.setRowHeight(22);

		// Oculta a coluna "ID"
		tabela.getColumnModel().getColumn(0).setMinWidth(0);
		// Setting min, max and width to zero hides the ID column while keeping the id in the
		// model, where selecionar reads it.
		tabela.getColumnModel().getColumn(0).setMaxWidth(0);
		tabela.getColumnModel().getColumn(0).setWidth(0);
	}

	private void montarLayout() {
		// Layout principal baseado em MigLayout
		JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

		// Painel superior com campo de busca e botão Pesquisar
		JPanel pnlTopo = new JPanel(new MigLayout("fillx, insets 0", "[grow][]"));
		pnlTopo.add(txtBusca, "growx");
		pnlTopo.add(btnPesquisar);
		main.add(pnlTopo, "growx, wrap");

		// Tabela no centro, com grow para expandir
		main.add(new JScrollPane(tabela), "grow, wrap");

		// Painel inferior com botões alinhados à direita
		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnSelecionar = new JButton("Selecionar", getIcone16("/icones/interface/Confirmar.png"));
		JButton btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));

		// These buttons live only as locals and are reached through their listeners.
		btnSelecionar.addActionListener(e -> selecionar());
		btnFechar.addActionListener(e -> dispose());

		pnlBotoes.add(btnFechar);
		pnlBotoes.add(btnSelecionar);
		main.add(pnlBotoes, "growx");

		setContentPane(main);
	}

	private void configurarEventos() {
		// Pressing Enter in the field and clicking the button both run the same search.
		txtBusca.addActionListener(e -> pesquisar());
		btnPesquisar.addActionListener(e -> pesquisar());

		tabela.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					selecionar();
			}
		});
	}

	// Método auxiliar para habilitar/desabilitar a UI durante operações
	private void setUIEnabled(boolean enabled) {
		// Only the search controls are toggled; the table and the Select and Close buttons stay
		// usable.
		txtBusca.setEnabled(enabled);
		btnPesquisar.setEnabled(enabled);
	}

	private void pesquisar() {
		// dbUrl is null until the config load succeeds, and the load's error path resets it to
		// null.
		if (dbUrl == null) {
			JOptionPane.showMessageDialog(this, "A configuração do banco de dados não foi carregada. A pesquisa não pode ser realizada.", "Erro de Configuração", JOptionPane.ERROR_MESSAGE);
			return;
		}

		setUIEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Old rows are cleared before the query starts, so a failed search leaves an empty table.
		modelo.setRowCount(0);

		SwingWorker<List<Object[]>, Void> worker = new SwingWorker<>() {
			@Override
			protected List<Object[]> doInBackground() throws Exception {
				List<Object[]> resultados = new ArrayList<>();
				// For example, " samba " becomes "%samba%"; an empty field becomes "%%", which
				// matches every non-null title.
				String termo = "%" + txtBusca.getText().trim() + "%";

				// A new connection is opened and closed for each search.
				try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
						PreparedStatement ps = conn.prepareStatement(SQL_SELECT_OBRA)) {

					ps.setString(1, termo);
					ps.setString(2, termo);

					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							resultados.add(
									new Object[] { rs.getInt("id"), rs.getString("codigo_obra"), rs.getString("titulo") });
						}
					}
				}
				return resultados;
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any failure from doInBackground wrapped in an exception, so
					// SQL errors reach the catch below.
					List<Object[]> resultados = get();
					for (Object[] linha : resultados) {
						modelo.addRow(linha);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(FonogramaBuscaObra.this, "Erro ao buscar dados: " + ex.getMessage(),
							"Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on success and on error, so the cursor and controls are always
					// restored.
					setCursor(Cursor.getDefaultCursor());
					setUIEnabled(true);
				}
			}
		};
		worker.execute();
	}

	private void selecionar() {
		int row = tabela.getSelectedRow();
		// getSelectedRow returns a view index; it is used directly as a model index, which matches
		// because the table has no sorter.
		if (row != -1) {
			if (onSelecionado != null) {
				onSelecionado.accept(new Object[] { modelo.getValueAt(row, 0), modelo.getValueAt(row, 1),
						modelo.getValueAt(row, 2) });
			}
			// The window closes only after the callback has received id, code and title.
			dispose();
		} else {
			JOptionPane.showMessageDialog(this, "Por favor, selecione uma obra na tabela.", "Nenhuma obra selecionada",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void carregarConfiguracoesAsync() {
		setUIEnabled(false);
		// The disabled field doubles as a status label until the load finishes.
		txtBusca.setText("Carregando configurações...");

		SwingWorker<Boolean, Void> worker = new SwingWorker<>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				Properties p = new Properties();
				try (InputStream in = new URL(CONFIG_URL).openStream()) {
					p.load(in);
					dbUser = p.getProperty("db.user");
					// A missing password is passed as an empty string, which decrypt returns
					// unchanged.
					dbPass = decrypt(p.getProperty("db.pass", ""));
					// Missing parts appear as the text null in the URL, so the return value checks
					// them, and done() treats false as a failure.
					dbUrl = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/"
							+ p.getProperty("db.name");
					return dbUser != null && p.getProperty("db.host") != null && p.getProperty("db.port") != null
							&& p.getProperty("db.name") != null;
				}
			}

			@Override
			protected void done() {
				try {
					if (get()) {
						txtBusca.setText("");
						setUIEnabled(true);
						// With the field just cleared, this first search lists up to 100 works.
						pesquisar(); // Realiza a pesquisa inicial assim que as configs são carregadas
					} else {
						// Throwing sends a false result down the same error path as an exception.
						throw new Exception("Falha ao carregar propriedades da URL.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The controls stay disabled, so the user can only close the window.
					dbUrl = null; // Garante que a pesquisa não será tentada
					txtBusca.setText("Falha na conexão.");
					JOptionPane.showMessageDialog(FonogramaBuscaObra.this,
							"Não foi possível carregar as configurações de conexão.\n"
									+ "Verifique sua internet ou contate o suporte.",
							"Erro Crítico de Conexão", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Base64-decodes the value and decrypts it with AES/ECB/PKCS5Padding, using the key bytes in
	 * the platform charset. If any step fails, the input comes back as-is, so a value that was
	 * never encrypted passes through.
	 */
	private String decrypt(String enc) {
		if (enc == null || enc.isEmpty())
			return "";
		try {
			var key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			var ci = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ci.init(Cipher.DECRYPT_MODE, key);
			return new String(ci.doFinal(Base64.getDecoder().decode(enc)));
		} catch (Exception e) {
			return enc;
		}
	}

	/**
	 * Loads a classpath image and scales it to 16x16. Returns null when the resource is missing or
	 * loading fails.
	 */
	private ImageIcon getIcone16(String path) {
		try {
			URL url = getClass().getResource(path);
			if (url == null)
				return null;
			return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
