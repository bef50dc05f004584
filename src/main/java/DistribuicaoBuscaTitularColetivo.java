/*
 * A Swing internal frame that lets the user search either individual rights holders or collectives
 * by name and returns the chosen row through a callback. On construction it builds the widgets,
 * lays them out and wires events, then loads database connection properties over HTTP in a
 * background worker. The dbUrl, dbUser and dbPass fields are shared state filled by that worker,
 * and a null dbUrl marks the frame as unable to search. Each search runs a parameterized LIKE
 * query on a worker thread and fills the table when the worker finishes. Selecting a row sends
 * {id, display name, type} to the callback and closes the frame.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class DistribuicaoBuscaTitularColetivo extends JInternalFrame {

	// Constantes
	private static final String CONFIG_URL = "http://config.example/sigmus/includes/parametros.php";
	/**
	 * Its default-charset bytes become the AES key in decrypt; if their length is not 16, 24 or
	 * 32, Cipher.init fails and decrypt returns its input unchanged.
	 */
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	private static final Color AZUL_LABEL = new Color(0, 0, 128);

	// SQL Centralizado
	private static final String SQL_SELECT_TITULAR = "SELECT t.id_titular AS id, t.nome_completo AS nome, p.nome_pseudonimo AS pseudo "
			+ "FROM tbltitulares t LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 "
			+ "WHERE (t.nome_completo LIKE ? OR p.nome_pseudonimo LIKE ?) ORDER BY t.nome_completo LIMIT 100";

	/**
	 * The constant empty pseudo gives this query the same three columns as the holder query, so
	 * one row-building loop serves both. It has a single placeholder.
	 */
	private static final String SQL_SELECT_COLETIVO = "SELECT id_coletivo AS id, nome_coletivo AS nome, '' AS pseudo "
			+ "FROM tblcoletivos WHERE nome_coletivo LIKE ? ORDER BY nome_coletivo LIMIT 100";

	// Índices das Colunas
	private static final int COL_ID = 0;
	private static final int COL_NOME = 1;
	private static final int COL_PSEUDO = 2;
	private static final int COL_TIPO = 3;

	/**
	 * These are written by the configuration worker; pesquisar refuses to run while dbUrl is null.
	 */
	private String dbUrl, dbUser, dbPass;

	private JTextField txtBusca;
	private JRadioButton radTitular, radColetivo;
	private JTable tabela;
	private DefaultTableModel modelo;
	private JButton btnPesquisar, btnSelecionar, btnFechar;
	/**
	 * Receives {id, display name, type}; it may be null, in which case selecting only closes the
	 * frame.
	 */
	private final Consumer<Object[]> callback;

	/**
	 * The order matters: components must exist before layout and event wiring, and the config load
	 * comes last because it disables the controls and later triggers the first search.
	 */
	public DistribuicaoBuscaTitularColetivo(Consumer<Object[]> callback) {
		super("Buscar Artista (Titular ou Coletivo)", false, true, false, true);
		this.callback = callback;

		setSize(700, 450);
		setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

		inicializarComponentes();
		montarLayout();
		configurarEventos();
		carregarConfiguracoesAsync();
	}

	private void inicializarComponentes() {
		txtBusca = new JTextField();

		radTitular = new JRadioButton("Titular (Pessoa Física)", true);
		radColetivo = new JRadioButton("Coletivo (Banda/Grupo)");
		ButtonGroup grupoTipo = new ButtonGroup();
		grupoTipo.add(radTitular);
		grupoTipo.add(radColetivo);

		btnPesquisar = new JButton("Pesquisar", getIcone16("/icones/interface/Buscar.png"));
		btnSelecionar = new JButton("Selecionar", getIcone16("/icones/interface/Confirmar.png"));
		btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));

		// Tabela
		modelo = new DefaultTableModel(new Object[] { "ID", "Nome / Razão", "Pseudônimo", "Tipo" }, 0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		tabela = new JTable(modelo);
		tabela.setRowHeight(23);
		tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabela.getTableHeader().setReorderingAllowed(false);
		tabela.setFillsViewportHeight(true);

		// Oculta Coluna ID
		tabela.getColumnModel().getColumn(COL_ID).setMinWidth(0);
		tabela.getColumnModel().getColumn(COL_ID).setMaxWidth(0);
		tabela.getColumnModel().getColumn(COL_ID).setWidth(0);

		// Larguras
		tabela.getColumnModel().getColumn(COL_NOME).setPreferredWidth(300);
		tabela.getColumnModel().getColumn(COL_PSEUDO).setPreferredWidth(150);
		tabela.getColumnModel().getColumn(COL_TIPO).setPreferredWidth(80);

		// Centraliza coluna Tipo
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		tabela.getColumnModel().getColumn(COL_TIPO).setCellRenderer(centerRenderer);
	}

	private void montarLayout() {
		JPanel main = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[][grow][]"));

		// Columns hold the first radio/label, second radio, a growing column and a fixed 100px
		// column. In the second row the text field spans the two middle columns and the button
		// fills the 100px one.
		JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][][grow][100!]", "[]5[]"));
		pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Critérios de Busca",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11),
				AZUL_LABEL));

		pnlFiltro.add(radTitular);
		pnlFiltro.add(radColetivo, "wrap");
		pnlFiltro.add(new JLabel("Nome:"));
		pnlFiltro.add(txtBusca, "span 2, growx");
		pnlFiltro.add(btnPesquisar, "growx");

		main.add(pnlFiltro, "growx, wrap");
		main.add(new JScrollPane(tabela), "grow, wrap");

		JPanel pnlBtn = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlBtn.add(btnFechar);
		pnlBtn.add(btnSelecionar);
		main.add(pnlBtn, "growx");

		setContentPane(main);
	}

	private void configurarEventos() {
		// Pressing Enter, clicking Pesquisar or switching the search type each start a new search
		// worker.
		txtBusca.addActionListener(e -> pesquisar());
		btnPesquisar.addActionListener(e -> pesquisar());
		btnSelecionar.addActionListener(e -> selecionar());
		btnFechar.addActionListener(e -> dispose());

		radTitular.addActionListener(e -> pesquisar());
		radColetivo.addActionListener(e -> pesquisar());

		tabela.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					selecionar();
			}
		});
	}

	/**
	 * Selecionar and Fechar are not toggled, so they stay usable while a search or the config load
	 * is running.
	 */
	private void setUIEnabled(boolean enabled) {
		txtBusca.setEnabled(enabled);
		btnPesquisar.setEnabled(enabled);
		radTitular.setEnabled(enabled);
		radColetivo.setEnabled(enabled);
	}

	private void pesquisar() {
		if (dbUrl == null) {
			JOptionPane.showMessageDialog(this,
					"A configuração do banco de dados não foi carregada. A pesquisa não pode ser realizada.",
					"Erro de Configuração", JOptionPane.ERROR_MESSAGE);
			return;
		}

		setUIEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Rows are cleared before the worker starts, so results of the previous type never remain
		// beside the new ones.
		modelo.setRowCount(0);

		SwingWorker<List<Object[]>, Void> worker = new SwingWorker<List<Object[]>, Void>() {
			@Override
			protected List<Object[]> doInBackground() throws Exception {
				List<Object[]> resultados = new ArrayList<>();
				// An empty term yields the pattern "%%", which matches every name up to the
				// 100-row limit. This is the case for the automatic first search after
				// configuration loads.
				String termo = txtBusca.getText().trim();
				boolean isTitular = radTitular.isSelected();

				// Seleciona SQL correto
				String sql = isTitular ? SQL_SELECT_TITULAR : SQL_SELECT_COLETIVO;

				// Try-with-resources
				try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
						PreparedStatement ps = conn.prepareStatement(sql)) {

					// For example, the term "ana" becomes "%ana%", a substring match on the name.
					ps.setString(1, "%" + termo + "%");
					// Only the holder query has a second placeholder, for the pseudonym.
					if (isTitular)
						ps.setString(2, "%" + termo + "%");

					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							resultados.add(new Object[] { rs.getInt("id"), rs.getString("nome"), rs.getString("pseudo"),
									isTitular ? "Titular" : "Coletivo" });
						}
					}
				}
				return resultados;
			}

			@Override
			protected void done() {
				try {
					List<Object[]> resultados = get();
					for (Object[] linha : resultados)
						modelo.addRow(linha);
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(DistribuicaoBuscaTitularColetivo.this,
							"Erro ao buscar dados: " + ex.getMessage(), "Erro de Banco de Dados",
							JOptionPane.ERROR_MESSAGE);
				} finally {
					setCursor(Cursor.getDefaultCursor());
					setUIEnabled(true);
				}
			}
		};
		worker.execute();
	}

	private void selecionar() {
		int row = tabela.getSelectedRow();
		if (row == -1) {
			JOptionPane.showMessageDialog(this, "Por favor, selecione um registro na tabela.",
					"Nenhum registro selecionado", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// No row sorter is installed, so the view row index equals the model row index.
		Object id = tabela.getValueAt(row, COL_ID);
		String nome = (String) tabela.getValueAt(row, COL_NOME);
		String pseudo = (String) tabela.getValueAt(row, COL_PSEUDO);
		String tipo = (String) tabela.getValueAt(row, COL_TIPO);

		// For example, nome "Maria Silva" with pseudo "Mari" gives "Maria Silva (Mari)". A
		// collective's pseudo is "" and a holder's may be null, and both keep the plain name.
		String nomeExibicao = nome;
		if (pseudo != null && !pseudo.trim().isEmpty()) {
			nomeExibicao += " (" + pseudo + ")";
		}

		if (callback != null)
			callback.accept(new Object[] { id, nomeExibicao, tipo });
		dispose();
	}

	private void carregarConfiguracoesAsync() {
		setUIEnabled(false);
		// The text field doubles as a status display while the controls are disabled.
		txtBusca.setText("Carregando configurações...");

		SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				Properties props = new Properties();
				try (InputStream is = new URL(CONFIG_URL).openStream()) {
					props.load(is);
					dbUser = props.getProperty("db.user");
					// A missing db.pass defaults to "", which decrypt returns as "" without
					// attempting decryption.
					dbPass = decrypt(props.getProperty("db.pass", ""));
					dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/"
							+ props.getProperty("db.name");
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void done() {
				try {
					// On success the placeholder text is cleared before pesquisar runs, so the
					// first search uses an empty term.
					if (get()) {
						txtBusca.setText("");
						setUIEnabled(true);
						pesquisar();
					} else {
						// Throwing here sends a false result to the same handler as an exception
						// from get().
						throw new Exception("Falha ao carregar propriedades da URL.");
					}
				} catch (Exception e) {
					dbUrl = null;
					txtBusca.setText("Falha na conexão.");
					JOptionPane.showMessageDialog(DistribuicaoBuscaTitularColetivo.this,
							"Não foi possível carregar as configurações de conexão.\n"
									+ "Verifique sua internet ou contate o suporte.",
							"Erro Crítico de Conexão", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		worker.execute();
	}

	/**
	 * The value is Base64-decoded, decrypted with AES in ECB mode with PKCS5 padding, and the
	 * bytes are turned back into a String with the platform default charset.
	 */
	private String decrypt(String valor) {
		if (valor == null || valor.isEmpty())
			return "";
		try {
			SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cifra.init(Cipher.DECRYPT_MODE, chave);
			return new String(cifra.doFinal(Base64.getDecoder().decode(valor)));
		} catch (Exception e) {
			// em caso de erro na desencriptacao retorna o valor inalterado
			return valor;
		}
	}

	/**
	 * Returns the resource scaled to 16x16, or null if the resource is absent or loading fails.
	 */
	private ImageIcon getIcone16(String path) {
		try {
			java.net.URL url = getClass().getResource(path);
			if (url == null)
				return null;
			ImageIcon icon = new ImageIcon(url);
			Image img = icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
			return new ImageIcon(img);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
