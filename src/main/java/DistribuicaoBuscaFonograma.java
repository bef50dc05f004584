/*
 * Searches phonogram records in a MySQL database and returns the chosen row to a callback.
 * Construction starts a background load of connection settings from a remote properties file;
 * until it succeeds the search field and button stay disabled. Each search runs a LIKE query in a
 * SwingWorker and fills a read-only table; double-clicking a row hands all of its column values to
 * the callback and closes the frame. The connection fields are written by the settings worker's
 * done() on the event thread and read by the search.
 */
import java.awt.Cursor;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class DistribuicaoBuscaFonograma extends JInternalFrame {

	private static final String CONFIG_URL = "http://config.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	/**
	 * The same search term is bound to all three placeholders, so a row matches on ISRC, title
	 * from either joined table, or main performer name; at most 100 rows come back.
	 */
	private static final String SQL_SELECT_FONOGRAMA = "SELECT f.id_fonograma, f.codigo_fonograma, COALESCE(o.titulo, p.titulo) AS titulo, f.isrc, t.nome_completo, f.situacao "
			+ "FROM tblfonogramas f "
			+ "LEFT JOIN tblobras o ON f.id_obra_musical = o.id "
			+ "LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id "
			+ "LEFT JOIN tbltitulares t ON f.id_interprete_principal = t.id_titular "
			+ "WHERE f.isrc LIKE ? OR COALESCE(o.titulo, p.titulo) LIKE ? OR t.nome_completo LIKE ? ORDER BY titulo LIMIT 100";
	private static final int COL_ID = 0;
	private static final int COL_COD_FONO = 1;
	private static final int COL_TITULO = 2;
	private static final int COL_ISRC = 3;
	private static final int COL_INTERPRETE = 4;
	private static final int COL_SITUACAO = 5;
	/**
	 * Stays null until settings load succeeds; the search refuses to run while it or the user is
	 * null.
	 */
	private String dbUrl = null;
	private String dbUser = null;
	private String dbPass = null;
	private JTextField txtBusca;
	private JButton btnPesquisar;
	private JTable tabela;
	private DefaultTableModel modelo;
	private Consumer<Object[]> callback;

	public DistribuicaoBuscaFonograma(Consumer<Object[]> callback) {
		super("Buscar Fonograma", false, true, false, true);
		this.callback = callback;
		setSize(850, 500);
		setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		inicializarComponentes();
		montarLayout();
		carregarConfiguracoesAsync();
	}

	private void inicializarComponentes() {
		txtBusca = new JTextField();
		txtBusca.setToolTipText("Digite ISRC, Título da Obra ou Nome do Intérprete");
		txtBusca.addActionListener(e -> pesquisar());

		btnPesquisar = new JButton("Pesquisar");
		btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
		btnPesquisar.addActionListener(e -> pesquisar());

		String[] colunas = { "ID", "Cód. Fonograma", "Título (Obra)", "ISRC", "Intérprete", "Situação" };
		// Cells are read-only, so a double-click selects the row instead of starting an edit.
		modelo = new DefaultTableModel(colunas, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		tabela = new JTable(modelo);
		tabela.setRowHeight(25);
		tabela.getTableHeader().setReorderingAllowed(false);
		tabela.setFillsViewportHeight(true);

		// Zero widths hide the id column in the view, but the value stays in the model and is
		// still returned at index 0 on selection.
		tabela.getColumnModel().getColumn(0).setMinWidth(0);
		tabela.getColumnModel().getColumn(0).setMaxWidth(0);
		tabela.getColumnModel().getColumn(0).setWidth(0);

		tabela.getColumnModel().getColumn(1).setPreferredWidth(100);
		tabela.getColumnModel().getColumn(2).setPreferredWidth(250);
		tabela.getColumnModel().getColumn(3).setPreferredWidth(100);
		tabela.getColumnModel().getColumn(4).setPreferredWidth(200);

		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		tabela.getColumnModel().getColumn(1).setCellRenderer(centerRenderer);
		tabela.getColumnModel().getColumn(3).setCellRenderer(centerRenderer);
		tabela.getColumnModel().getColumn(5).setCellRenderer(centerRenderer);

		tabela.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					selecionar();
				}
			}
		});
	}

	private void montarLayout() {
		JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow][]", "[][grow]"));

		main.add(new JLabel("Buscar Fonograma:"), "split 2, gapright 10");
		main.add(txtBusca, "growx");
		main.add(btnPesquisar, "wrap");

		main.add(new JScrollPane(tabela), "span, grow");

		setContentPane(main);
	}

	private void setUIEnabled(boolean enabled) {
		txtBusca.setEnabled(enabled);
		btnPesquisar.setEnabled(enabled);
	}

	private void pesquisar() {
		// The password is not checked because it may legitimately be an empty string.
		if (dbUrl == null || dbUser == null) {
			JOptionPane.showMessageDialog(this,
					"Erro de Configuração: As credenciais do banco não puderam ser carregadas.\nVerifique sua conexão com a internet e se o serviço está disponível.",
					"Erro de Configuração", JOptionPane.ERROR_MESSAGE);
			return;
		}

		setUIEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Clears earlier results before the worker starts, so a failed search leaves the table
		// empty.
		modelo.setRowCount(0);

		SwingWorker<List<Object[]>, Void> worker = new SwingWorker<List<Object[]>, Void>() {
			@Override
			protected List<Object[]> doInBackground() throws Exception {
				List<Object[]> resultados = new ArrayList<>();
				// Wrapping in % gives a substring match; an empty field becomes "%%", which
				// matches any non-null value, so the first 100 rows by title are returned.
				String termo = "%" + txtBusca.getText().trim() + "%";

				// A new connection is opened for each search and closed by try-with-resources.
				try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass)) {
					try (PreparedStatement ps = conn.prepareStatement(SQL_SELECT_FONOGRAMA)) {
						ps.setString(1, termo);
						ps.setString(2, termo);
						ps.setString(3, termo);

						try (ResultSet rs = ps.executeQuery()) {
							while (rs.next()) {
								// Value order must match the table's column order, since rows are
								// added as-is.
								Object[] linha = {
										rs.getInt("id_fonograma"),
										rs.getString("codigo_fonograma"),
										rs.getString("titulo"),
										rs.getString("isrc"),
										rs.getString("nome_completo"),
										rs.getString("situacao")
								};
								resultados.add(linha);
							}
						}
					}
				}
				return resultados;
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any SQL or connection failure from doInBackground wrapped in
					// an exception, which the catch below reports.
					List<Object[]> resultados = get();
					for (Object[] linha : resultados) {
						modelo.addRow(linha);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(DistribuicaoBuscaFonograma.this,
							"Erro ao pesquisar no banco:\n" + ex.getMessage(),
							"Erro SQL", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs on success and failure alike, so the controls are always re-enabled
					// after a search.
					setCursor(Cursor.getDefaultCursor());
					setUIEnabled(true);
				}
			}
		};
		worker.execute();
	}

	private void selecionar() {
		int row = tabela.getSelectedRow();
		// getSelectedRow is -1 with no selection; without a callback there is nowhere to send the
		// row, so the frame stays open.
		if (row == -1 || callback == null) return;

		Object[] dados = new Object[modelo.getColumnCount()];
		for (int i = 0; i < modelo.getColumnCount(); i++) {
			// Columns cannot be reordered and no sorter is set, so view indices equal model
			// indices here.
			dados[i] = tabela.getValueAt(row, i);
		}
		callback.accept(dados);
		dispose();
	}

	/**
	 * Carrega as configurações do banco de dados a partir de uma URL.
	 * Usa SwingWorker para não travar a tela de inicialização.
	 */
	private void carregarConfiguracoesAsync() {
		// The search field doubles as a status line while loading, which is why it is disabled and
		// cleared again on success.
		setUIEnabled(false);
		txtBusca.setText("Carregando configurações, aguarde...");

		SwingWorker<Properties, Void> worker = new SwingWorker<Properties, Void>() {
			@Override
			protected Properties doInBackground() throws Exception {

				Properties props = new Properties();
				// Properties.load reads key=value lines; the keys used below are db.user, db.pass,
				// db.host, db.port and db.name.
				try (InputStream is = new URL(CONFIG_URL).openStream()) {
					props.load(is);
				}
				return props;
			}

			@Override
			protected void done() {
				try {

					Properties props = get();
					dbUser = props.getProperty("db.user");

					String rawPass = props.getProperty("db.pass", "");
					// decrypt falls back to the stored text when it cannot be decrypted, so both
					// plain and encrypted values work.
					dbPass = decrypt(rawPass);

					dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/"
							+ props.getProperty("db.name");

					setUIEnabled(true);
					txtBusca.setText("");
					txtBusca.requestFocusInWindow();

				} catch (Exception e) {

					System.err.println("Erro crítico ao carregar configurações da URL (" + CONFIG_URL + "): "
							+ e.getMessage());
					e.printStackTrace();

					// Keeps the search guard in force; the controls also stay disabled, so no
					// search can start after a failed load.
					dbUrl = null;
					txtBusca.setText("Falha ao carregar configurações.");
					JOptionPane.showMessageDialog(DistribuicaoBuscaFonograma.this,
							"Não foi possível carregar as configurações de conexão.\n"
							+ "Verifique sua internet ou contate o suporte.\n\nDetalhe: " + e.getMessage(),
							"Erro Crítico de Conexão", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Empty or null input gives an empty string; otherwise the text is Base64-decoded and
	 * decrypted with AES in ECB mode with PKCS5 padding, the key being the constant's bytes in the
	 * platform charset. Any failure, such as invalid Base64 or bad padding, returns the input
	 * unchanged.
	 */
	private String decrypt(String str) {
		if (str == null || str.isEmpty()) {
			return "";
		}
		try {
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.getDecoder().decode(str)));
		} catch (Exception e) {
			// Valor não criptografado: usa como está
			return str;
		}
	}

	/**
	 * Returns null when the resource is missing or loading fails; otherwise the image is scaled to
	 * 16x16.
	 */
	private ImageIcon getIcone16(String path) {
		try {
			URL url = getClass().getResource(path);
			if (url == null) {
				return null;
			}
			Image img = new ImageIcon(url).getImage();
			return new ImageIcon(img.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
