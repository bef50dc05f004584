/*
 * Adds an internal window that dumps the whole database into an AES-encrypted SQL script and can
 * replay such a script to restore it. Each button picks a file on the Swing thread, disables the
 * buttons and starts a new thread for the work. That thread reports back through log and the
 * progress bar, which queue their updates on the event thread. Each run opens its own connection
 * through conectarBanco, which first downloads the connection properties over HTTP. Export writes
 * DROP, optional CREATE and INSERT lines table by table. Import decrypts the file, joins lines up
 * to a trailing semicolon and runs each statement in one transaction.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class CopiaSeguranca extends JInternalFrame {

	/**
	 * During export the maximum is the table count and the value is the current table; during
	 * import the bar is switched to indeterminate mode.
	 */
	private JProgressBar barraProgresso;
	/**
	 * Read-only on screen; worker threads reach it only through log, while the action methods
	 * clear it directly on the event thread.
	 */
	private JTextArea txtLog;
	private JButton btnExportar;
	private JButton btnImportar;
	private JButton btnFechar;

	/**
	 * Set by detectarTipoBanco and used by the export to choose the catalog filter, whether
	 * sqlite_ tables are skipped and whether DDL is fetched.
	 */
	private enum TipoBanco {
		MYSQL, SQLITE, DESCONHECIDO
	}

	private final Color AZUL_LABEL = new Color(0, 0, 128);
	/**
	 * conectarBanco reads db.host, db.port, db.name, db.user and db.pass from the properties text
	 * served here.
	 */
	private static final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
	/**
	 * decrypt uses the UTF-8 bytes of this text directly as the AES key, so it must encode to 16,
	 * 24 or 32 bytes.
	 */
	private static final String SECRET_KEY_PARAMS = "CHANGE_ME_16BYTE";
	/**
	 * getBackupKey fits these bytes to 16, so export and import must share this value; files
	 * written under another value cannot be read back.
	 */
	private static final String BACKUP_KEY_STR = "BACKUP_KEY_HERE!";
	/**
	 * Written with its dot; substring(1) strips it because FileNameExtensionFilter expects bare
	 * extensions.
	 */
	private static final String EXTENSAO_BACKUP = ".sbk";
	private static final String DESCRICAO_BACKUP = "Arquivo de Backup do SIGMUS (*.sbk)";

	public CopiaSeguranca() {
		// Flags in order: not resizable, closable, not maximizable, iconifiable.
		super("Cópia de Segurança", false, true, false, true);
		setSize(750, 500);
		setFrameIcon(getIcone16("/icones/interface/Backup.png"));

		// Runs before the components are built so they take the system look; UIManager applies it
		// to the whole application, not only to this window.
		aplicarTemaWindows();
		inicializarComponentes();
		construirLayout();

		// Deferred because getDesktopPane is null until the frame is added to a desktop; if it
		// still isn't added when this runs, the frame stays where it is.
		SwingUtilities.invokeLater(this::centralizar);
	}

	private void inicializarComponentes() {
		btnExportar = new JButton("Gerar Backup", getIcone16("/icones/msxp/Save.png"));
		btnExportar.addActionListener(e -> acaoExportar());

		btnImportar = new JButton("Restaurar Backup", getIcone16("/icones/msxp/Restore All Items.png"));
		btnImportar.addActionListener(e -> acaoImportar());

		btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));
		btnFechar.addActionListener(e -> this.dispose());

		txtLog = new JTextArea();
		txtLog.setEditable(false);
		txtLog.setFont(new Font("Consolas", Font.PLAIN, 12));

		barraProgresso = new JProgressBar();
		barraProgresso.setStringPainted(true);
	}

	private void construirLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(Color.WHITE);

		// One growing column; the first row (log) takes spare height and the second (controls)
		// keeps its preferred height.
		JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][]"));
		pnlMain.setBackground(Color.WHITE);

		// Painel de Log
		JPanel pnlLog = criarPainelComBordaAzul("Log de Execução");
		pnlLog.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));
		pnlLog.add(new JScrollPane(txtLog), "grow");

		pnlMain.add(pnlLog, "grow, wrap");

		// Painel de Controle
		JPanel pnlControle = new JPanel(new MigLayout("fillx, insets 5", "[grow]", "[]5[]"));
		pnlControle.setBackground(Color.WHITE);

		// Painel de Botões
		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		pnlBotoes.setBackground(Color.WHITE);
		pnlBotoes.add(btnExportar);
		pnlBotoes.add(btnImportar);
		pnlBotoes.add(btnFechar);

		pnlControle.add(pnlBotoes, "growx, wrap");
		pnlControle.add(barraProgresso, "growx");

		pnlMain.add(pnlControle, "growx");

		getContentPane().add(pnlMain, BorderLayout.CENTER);
	}

	private JPanel criarPainelComBordaAzul(String titulo) {
		JPanel p = new JPanel();
		p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo,
				TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
		return p;
	}

	/**
	 * A missing resource or a load error yields a blank transparent 16x16 image, so every button
	 * still gets an icon of the same size.
	 */
	private ImageIcon getIcone16(String caminho) {
		try {
			java.net.URL u = getClass().getResource(caminho);
			if (u != null) {
				return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
			}
		} catch (Exception e) {
			System.err.println("Erro ao carregar ícone: " + caminho);
		}
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Any failure is ignored and the current look and feel is kept.
	 */
	private void aplicarTemaWindows() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}

	private void centralizar() {
		if (getDesktopPane() != null) {
			Dimension tamanhoDesktop = getDesktopPane().getSize();
			Dimension tamanhoJanela = getSize();
			// Example: a 1024x768 desktop and a 750x500 frame give (137, 134); a desktop smaller
			// than the frame gives negative coordinates.
			setLocation((tamanhoDesktop.width - tamanhoJanela.width) / 2,
					(tamanhoDesktop.height - tamanhoJanela.height) / 2);
		}
	}

	/**
	 * Callable from any thread; appends are queued on the event thread in call order, so messages
	 * keep their sequence.
	 */
	private void log(String mensagem) {
		SwingUtilities.invokeLater(() -> txtLog.append(mensagem + "\n"));
	}

	/**
	 * Also disables Close, so the window's own button cannot dispose it mid-run.
	 */
	private void bloquearBotoes(boolean bloquear) {
		SwingUtilities.invokeLater(() -> {
			btnExportar.setEnabled(!bloquear);
			btnImportar.setEnabled(!bloquear);
			btnFechar.setEnabled(!bloquear);
		});
	}

	private SecretKeySpec getBackupKey() {
		// Arrays.copyOf pads with zero bytes or truncates, always yielding exactly 16 bytes, an
		// AES-128 key.
		byte[] chave = Arrays.copyOf(BACKUP_KEY_STR.getBytes(StandardCharsets.UTF_8), 16);
		return new SecretKeySpec(chave, "AES");
	}

	/**
	 * Builds a MySQL hex literal, e.g. bytes {0x0A, 0xFF} give X'0AFF' and an empty array gives
	 * X''.
	 */
	private static String paraHex(byte[] dados) {
		StringBuilder sb = new StringBuilder("X'");
		for (byte b : dados)
			sb.append(String.format("%02X", b));
		return sb.append("'").toString();
	}

	private void acaoExportar() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(DESCRICAO_BACKUP, EXTENSAO_BACKUP.substring(1)));
		// The suggested name carries the current date and minute, as BACKUP_yyyy-MM-dd_HH-mm.sbk.
		String data = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
		chooser.setSelectedFile(new File("BACKUP_" + data + EXTENSAO_BACKUP));

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Used as chosen; .sbk is not appended if the user types a name without it.
			File f = chooser.getSelectedFile();
			bloquearBotoes(true);
			txtLog.setText("");
			// The dump runs off the event thread; processarExportacao's finally re-enables the
			// buttons.
			new Thread(() -> processarExportacao(f)).start();
		}
	}

	private void processarExportacao(File arquivo) {
		log("Iniciando exportação para: " + arquivo.getName());
		try (Connection conn = conectarBanco()) {
			log("Conexão com o banco de dados estabelecida.");
			TipoBanco tipo = detectarTipoBanco(conn);
			log("Tipo de banco detectado: " + tipo);

			// Plain "AES" takes the provider's default mode and padding; processarImportacao uses
			// the same string, so both sides agree.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, getBackupKey());

			DatabaseMetaData meta = conn.getMetaData();
			// For MySQL the listing is limited to the connected database; other types pass null,
			// meaning no catalog filter.
			String catalogo = (tipo == TipoBanco.MYSQL) ? conn.getCatalog() : null;
			ResultSet rs = meta.getTables(catalogo, null, "%", new String[] { "TABLE" });

			List<String> tabelas = new ArrayList<>();
			while (rs.next()) {
				String t = rs.getString("TABLE_NAME");
				// Internal sqlite_ tables are not dumped.
				if (tipo == TipoBanco.SQLITE && t.startsWith("sqlite_"))
					continue;
				tabelas.add(t);
			}

			log(tabelas.size() + " tabelas encontradas para backup.");
			SwingUtilities.invokeLater(() -> barraProgresso.setMaximum(tabelas.size()));

			// Closing in reverse order flushes the writer and then lets CipherOutputStream write
			// the final padded block; without that close the file would not decrypt.
			try (FileOutputStream fos = new FileOutputStream(arquivo);
					CipherOutputStream cos = new CipherOutputStream(fos, cipher);
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(cos, StandardCharsets.UTF_8))) {

				int count = 0;
				for (String tbl : tabelas) {
					count++;
					final int atual = count;
					final String nomeTabela = tbl;
					SwingUtilities.invokeLater(() -> {
						barraProgresso.setValue(atual);
						barraProgresso.setString("Exportando: " + nomeTabela);
					});

					writer.write("DROP TABLE IF EXISTS `" + tbl + "`;\n");
					// DDL exists only for MySQL, so for other types the script holds DROP and
					// INSERT lines but no CREATE.
					String ddl = obterDDL(conn, tipo, tbl);
					if (ddl != null)
						writer.write(ddl + ";\n\n");

					try (Statement stmt = conn.createStatement();
							ResultSet rsData = stmt.executeQuery("SELECT * FROM `" + tbl + "`")) {
						ResultSetMetaData rsMeta = rsData.getMetaData();
						while (rsData.next()) {
							writer.write("INSERT INTO `" + tbl + "` VALUES (");
							for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
								Object v = rsData.getObject(i);
								// Mapping: null→NULL, 42→42, true→1, byte[]→hex literal, anything
								// else quoted via toString. Backslashes are doubled first so the
								// ones added for \n and \r are not doubled again; e.g. it's +
								// newline becomes 'it''s\n'. Escaping line breaks keeps each
								// INSERT on one physical line, which the line-based reader in
								// processarImportacao depends on.
								writer.write(v == null ? "NULL"
										: v instanceof Number ? v.toString()
												: v instanceof Boolean ? (((Boolean) v) ? "1" : "0")
												: v instanceof byte[] ? paraHex((byte[]) v)
												: "'" + v.toString().replace("\\", "\\\\").replace("'", "''").replace("\n", "\\n").replace("\r", "\\r") + "'");
								if (i < rsMeta.getColumnCount())
									writer.write(", ");
							}
							writer.write(");\n");
						}
					}
					// Blank separator lines are skipped by the importer.
					writer.write("\n");
				}
			}
			// Reached only after the streams close, so the final cipher block is on disk.
			log("SUCESSO: Backup gerado e criptografado com êxito!");

		} catch (Exception ex) {
			log("ERRO FATAL DURANTE A EXPORTAÇÃO: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Runs on success and failure alike, so the buttons always come back.
			bloquearBotoes(false);
			SwingUtilities.invokeLater(() -> barraProgresso.setString("Processo finalizado."));
		}
	}

	private void acaoImportar() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter(DESCRICAO_BACKUP, EXTENSAO_BACKUP.substring(1)));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			int resp = JOptionPane.showConfirmDialog(this,
					"ATENÇÃO!\n\nEsta ação irá apagar TODOS os dados atuais e substituí-los pelos dados do backup.\nEsta operação NÃO PODE SER DESFEITA.\n\nDeseja continuar?",
					"Confirmação de Restauração", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than Yes, including closing the dialog, cancels the restore.
			if (resp == JOptionPane.YES_OPTION) {
				bloquearBotoes(true);
				txtLog.setText("");
				new Thread(() -> processarImportacao(f)).start();
			}
		}
	}

	private void processarImportacao(File arquivo) {
		log("Iniciando restauração do arquivo: " + arquivo.getName());
		SwingUtilities.invokeLater(() -> {
			barraProgresso.setIndeterminate(true);
			barraProgresso.setString("Restaurando... Por favor, aguarde.");
		});

		try (Connection conn = conectarBanco()) {
			log("Conexão com o banco de dados estabelecida.");
			// Statements are committed together only after the whole file has run; the log text in
			// the catch below notes that recreated tables are not undone by the rollback.
			conn.setAutoCommit(false);

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, getBackupKey());

			try {
				try (FileInputStream fis = new FileInputStream(arquivo);
						CipherInputStream cis = new CipherInputStream(fis, cipher);
						BufferedReader br = new BufferedReader(new InputStreamReader(cis, StandardCharsets.UTF_8));
						Statement stmt = conn.createStatement()) {

					// Lets tables be dropped and refilled in file order regardless of references;
					// checks are turned back on before the commit.
					stmt.execute("SET FOREIGN_KEY_CHECKS=0");
					StringBuilder comando = new StringBuilder();
					String linha;
					while ((linha = br.readLine()) != null) {
						// Skips the blank separators written by the export and "--" comment lines.
						if (linha.trim().isEmpty() || linha.trim().startsWith("--"))
							continue;
						// Lines are joined with no separator, so spacing between tokens must come
						// from the lines themselves, as with the indented lines of SHOW CREATE
						// TABLE output.
						comando.append(linha);
						// A statement ends only at a line ending in ";"; trailing text without one
						// at end of file is never executed.
						if (linha.endsWith(";")) {
							stmt.execute(comando.toString());
							comando.setLength(0);
						}
					}

					stmt.execute("SET FOREIGN_KEY_CHECKS=1");
					conn.commit();
					log("SUCESSO: Banco de dados restaurado com êxito!");
				}
			} catch (Exception ex) {
				log("ERRO: Falha durante a restauração. As tabelas já recriadas não podem ser revertidas; restaure novamente uma cópia íntegra.");
				conn.rollback();
				// Rethrown so the outer catch logs the message and prints the stack trace.
				throw ex;
			}

		} catch (Exception ex) {
			log("ERRO FATAL DURANTE A RESTAURAÇÃO: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			bloquearBotoes(false);
			SwingUtilities.invokeLater(() -> {
				barraProgresso.setIndeterminate(false);
				barraProgresso.setString("Processo finalizado.");
			});
		}
	}

	/**
	 * Every call downloads the properties again with a GET request, 7-second connect and read
	 * limits; a network failure throws before any database access.
	 */
	private Connection conectarBanco() throws Exception {
		Properties p = new Properties();
		URL url = new URL(URL_PARAMETROS);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(7000);
		connection.setReadTimeout(7000);
		try (InputStream is = connection.getInputStream()) {
			p.load(is);
		}
		String host = p.getProperty("db.host"), port = p.getProperty("db.port"), name = p.getProperty("db.name"),
				user = p.getProperty("db.user"), pass = decrypt(p.getProperty("db.pass", ""));
		// A missing property becomes the text "null" in this URL; allowMultiQueries lets one
		// executed string hold several statements.
		String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + name + "?allowMultiQueries=true";
		Class.forName("com.mysql.cj.jdbc.Driver");
		return DriverManager.getConnection(jdbcUrl, user, pass);
	}

	/**
	 * Base64-decodes and decrypts with the SECRET_KEY_PARAMS key; any failure returns the input
	 * unchanged, so a value that is not valid ciphertext is used as the password as it stands.
	 */
	private String decrypt(String texto) {
		try {
			SecretKeySpec k = new SecretKeySpec(SECRET_KEY_PARAMS.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, k);
			// The decrypted bytes are turned into text with the platform default charset.
			return new String(c.doFinal(Base64.getDecoder().decode(texto)));
		} catch (Exception e) {
			return texto;
		}
	}

	/**
	 * Returns the CREATE statement from the second column of SHOW CREATE TABLE; non-MySQL types or
	 * an empty result give null.
	 */
	private String obterDDL(Connection conn, TipoBanco tipo, String tbl) throws SQLException {
		if (tipo == TipoBanco.MYSQL) {
			try (Statement comando = conn.createStatement();
					ResultSet resultado = comando.executeQuery("SHOW CREATE TABLE `" + tbl + "`")) {
				return resultado.next() ? resultado.getString(2) : null;
			}
		}
		return null;
	}

	private TipoBanco detectarTipoBanco(Connection conn) {
		try {
			// Lower-cased so the product-name match ignores case; any metadata error falls back to
			// DESCONHECIDO.
			String produto = conn.getMetaData().getDatabaseProductName().toLowerCase();
			return produto.contains("mysql") ? TipoBanco.MYSQL
					: produto.contains("sqlite") ? TipoBanco.SQLITE : TipoBanco.DESCONHECIDO;
		} catch (Exception e) {
			return TipoBanco.DESCONHECIDO;
		}
	}
}
