/*
 * A Swing internal frame that lists collective types read from a MySQL table, with an optional
 * substring filter. The constructor first downloads connection settings from a remote properties
 * file, decrypting the password. It then builds the widgets and lays them out, and finally runs
 * one search. That order matters: pesquisar refuses to run while dbUrl or dbUser are null, and
 * montarLayout places the text field and table that inicializarComponentes creates. The frame
 * centres itself once it is added to a desktop pane.
 */
import java.awt.Dimension;
import java.awt.Image;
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
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class TabelasTipoColetivoECAD extends JInternalFrame {

	private static final String URL_CONFIG = "http://config.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

	/**
	 * The connection settings are filled only by carregarConfiguracoes. If the download throws
	 * before they are assigned, they stay null, and each search then stops with an error dialog.
	 */
	private String dbUrl;
	private String dbUser;
	private String dbPass;

	private JTextField txtBusca;
	private JTable tabela;
	private DefaultTableModel modelo;
	private JLabel lblTotal;

	public TabelasTipoColetivoECAD() {
		super("Tipos de Coletivo ECAD", false, true, true, true);
		setSize(500, 450);
		setFrameIcon(getIcone16("/icones/interface/Servidor.png"));

		carregarConfiguracoes();
		inicializarComponentes();
		montarLayout();

		// Centring waits for ancestorAdded because getDesktopPane returns null until the frame
		// sits inside a desktop.
		this.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				centralizar();
			}

			public void ancestorRemoved(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
			}
		});

		// The search box is still empty here, so this first search lists every row of the table,
		// sorted.
		pesquisar();
	}

	private void inicializarComponentes() {
		txtBusca = new JTextField();
		txtBusca.setToolTipText("Busque pelo Tipo de Coletivo");
		txtBusca.addActionListener(e -> pesquisar());

		// A single read-only column; isCellEditable returning false blocks in-place editing of
		// every cell.
		modelo = new DefaultTableModel(new Object[] { "Tipo Coletivo" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		tabela = new JTable(modelo);
		tabela.setRowHeight(25);
		tabela.getTableHeader().setReorderingAllowed(false);

		// Centraliza o texto
		DefaultTableCellRenderer center = new DefaultTableCellRenderer();
		center.setHorizontalAlignment(JLabel.CENTER);
		tabela.getColumnModel().getColumn(0).setCellRenderer(center);

		lblTotal = new JLabel("Registros encontrados: 0");
	}

	private void montarLayout() {
		// Three rows: the filter panel, a table row that grows to fill spare height, and the
		// footer with the count.
		JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

		JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][grow][]", "[]"));
		pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pesquisa",
				TitledBorder.LEFT, TitledBorder.TOP));
		pnlFiltro.add(new JLabel("Buscar:"));
		pnlFiltro.add(txtBusca, "growx");

		JButton btnPesquisar = new JButton("Pesquisar");
		btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
		btnPesquisar.addActionListener(e -> pesquisar());
		pnlFiltro.add(btnPesquisar);
		main.add(pnlFiltro, "growx, wrap");

		main.add(new JScrollPane(tabela), "grow, wrap");

		JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
		pnlRodape.add(lblTotal);
		main.add(pnlRodape, "growx");

		setContentPane(main);
	}

	private void pesquisar() {
		if (dbUrl == null || dbUser == null) {
			JOptionPane.showMessageDialog(this, "As configurações de banco de dados não foram carregadas corretamente.",
					"Erro", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The model is cleared before each query, so repeated searches replace the rows instead of
		// appending to them.
		modelo.setRowCount(0);
		String termo = txtBusca.getText().trim();

		// Busca apenas os tipos de coletivo
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT tipo_coletivo FROM tblecad_coletivos WHERE 1=1 ");

		// The LIKE placeholder is added only for a non-empty term, so parameter 1 must be bound
		// under the same condition below.
		if (!termo.isEmpty()) {
			sql.append("AND tipo_coletivo LIKE ? ");
		}

		sql.append("ORDER BY tipo_coletivo ASC");

		try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
				PreparedStatement ps = conn.prepareStatement(sql.toString())) {

			if (!termo.isEmpty()) {
				// For example, the term rock is bound as %rock%, which matches any type containing
				// that text.
				ps.setString(1, "%" + termo + "%");
			}

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					modelo.addRow(new Object[] {
							rs.getString("tipo_coletivo")
					});
				}
			}
			lblTotal.setText("Registros encontrados: " + modelo.getRowCount());

		} catch (Exception ex) {
			// Connection, SQL and driver errors all end here. Any rows already added stay in the
			// table, and the total label keeps its previous value.
			JOptionPane.showMessageDialog(this, "Erro ao buscar tipos de coletivo: " + ex.getMessage(),
					"Erro de Banco de Dados", JOptionPane.ERROR_MESSAGE);
		}
	}

	// --- Métodos de Centralização ---
	private void centralizarFrame(JInternalFrame frame) {
		// Example: a 1000x700 desktop and a 500x450 frame give x=250 and y=125. A desktop smaller
		// than the frame gives negative coordinates.
		Dimension d = getDesktopPane().getSize();
		Dimension f = frame.getSize();
		int x = (d.width - f.width) / 2;
		int y = (d.height - f.height) / 2;
		frame.setLocation(x, y);
	}

	public void centralizar() {
		// This guard lets callers invoke the method before the frame has a desktop; in that case
		// nothing happens.
		if (getDesktopPane() != null) {
			centralizarFrame(this);
		}
	}

	/**
	 * Reads db.user, db.pass, db.host, db.port and db.name from the remote properties file.
	 */
	private void carregarConfiguracoes() {
		Properties props = new Properties();
		try {
			URL url = new URL(URL_CONFIG);
			try (InputStream is = url.openStream()) {
				props.load(is);
				this.dbUser = props.getProperty("db.user");
				String senhaCriptografada = props.getProperty("db.pass", "");
				this.dbPass = decrypt(senhaCriptografada);
				String host = props.getProperty("db.host");
				String port = props.getProperty("db.port");
				String name = props.getProperty("db.name");
				this.dbUrl = "jdbc:mysql://" + host + ":" + port + "/" + name;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Erro ao baixar configurações do servidor:\n" + e.getMessage(),
					"Falha de Conexão", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Se a decodificação falhar, devolve o texto original
	private String decrypt(String textoCriptografado) {
		try {
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Base64-decodes the value, AES-decrypts it, and turns the bytes into text with the
			// platform default charset.
			return new String(cipher.doFinal(Base64.getDecoder().decode(textoCriptografado)));
		} catch (Exception e) {
			return textoCriptografado;
		}
	}

	private ImageIcon getIcone16(String path) {
		try {
			// A missing resource gives a null icon rather than an exception. The image is then
			// scaled to 16x16 pixels.
			URL url = getClass().getResource(path);
			if (url == null)
				return null;
			ImageIcon original = new ImageIcon(url);
			return new ImageIcon(original.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			return null;
		}
	}
}
