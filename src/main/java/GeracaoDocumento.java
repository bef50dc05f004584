/*
 * Loads FTP host and credentials once from an HTTP properties source, then waits for the user to
 * pick a template through a GeracaoExplorerModelos window, which receives this frame and calls
 * selecionarModeloDocumento back. That method downloads the .html file on a SwingWorker thread and
 * shows it, on the event thread, in an editable HTML pane. Print and save stay disabled until a
 * download succeeds, which is also the only time nomeModelo is set, so saving always has a file
 * name to suggest.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Janela interna de geração de documentos: o usuário escolhe um modelo .html da pasta de modelos do FTP
 * (GeracaoExplorerModelos), completa o texto e o imprime ou salva em arquivo.
 */
public class GeracaoDocumento extends JInternalFrame {

	private static final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	/**
	 * The folder under the FTP root, given both to the explorer and to the download URL so the two
	 * stay in step.
	 */
	private static final String PASTA_MODELOS = "modelos";
	private final Color AZUL_LABEL = new Color(0, 0, 128);

	/**
	 * Left null when carregarConfiguracoes fails; a template download then fails and shows the FTP
	 * error dialog.
	 */
	private String ftpHost, ftpUser, ftpPass;
	/**
	 * File name of the last template downloaded successfully; null after a failed download.
	 */
	private String nomeModelo;

	private JTextField txtModelo;
	private JEditorPane editorDocumento;
	private JButton btnModelos, btnImprimir, btnSalvar, btnFechar;

	public GeracaoDocumento() {
		super("Geração de Documento", true, true, true, true);
		// Sets the platform look and feel through UIManager, which applies to every component
		// created afterwards anywhere in the application, so it runs before this frame builds its
		// own components; a failure is ignored.
		aplicarTemaWindows();
		setSize(800, 600);
		setFrameIcon(getIcone("/icones/msxp/Printer.png"));

		carregarConfiguracoes();
		inicializarComponentes();
		construirLayout();

		SwingUtilities.invokeLater(() -> {
			if (getDesktopPane() != null) {
				Dimension d = getDesktopPane().getSize(), f = getSize();
				setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
			}
		});
	}

	private void carregarConfiguracoes() {
		Properties props = new Properties();
		// Read once per window; errors only reach stderr and leave the FTP fields null.
		try (InputStream in = new URL(URL_PARAMETROS).openStream()) {
			props.load(in);
			this.ftpHost = props.getProperty("ftp.host");
			this.ftpUser = props.getProperty("ftp.user");
			// The password may be stored encrypted; decrypt falls back to the raw value.
			this.ftpPass = decrypt(props.getProperty("ftp.pass", ""));
		} catch (Exception e) {
			System.err.println("Erro ao carregar configurações da web: " + e.getMessage());
		}
	}

	/**
	 * Base64, then AES/ECB/PKCS5Padding with a fixed key; any exception returns the input, and the
	 * output uses the default charset.
	 */
	private String decrypt(String str) {
		try {
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(Base64.getDecoder().decode(str)));
		} catch (Exception e) {
			return str;
		}
	}

	private void inicializarComponentes() {
		txtModelo = new JTextField();
		// Read-only: it only shows the chosen template's display name.
		txtModelo.setEditable(false);
		txtModelo.setBackground(new Color(245, 245, 245));

		btnModelos = new JButton("Modelos", getIcone("/icones/msxp/My Documents.png"));
		btnModelos.setToolTipText("Selecionar Modelo de Documento");
		btnModelos.addActionListener(e -> abrirExplorerModelos());

		editorDocumento = new JEditorPane();
		editorDocumento.setContentType("text/html");
		// Modelos salvos por editores trazem <meta http-equiv="Content-Type" ... charset>, que o leitor
		// do Swing recusaria no setText, deixando o documento em branco; o texto já chega decodificado.
		editorDocumento.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		// Editable so the user can complete the template text before printing or saving.
		editorDocumento.setEditable(true);

		btnImprimir = new JButton("Imprimir", getIcone("/icones/msxp/Printer.png"));
		// Disabled until a template has loaded; selecionarModeloDocumento enables it.
		btnImprimir.setEnabled(false);
		btnImprimir.addActionListener(e -> imprimirDocumento());

		btnSalvar = new JButton("Salvar", getIcone("/icones/msxp/Save.png"));
		btnSalvar.setEnabled(false);
		btnSalvar.addActionListener(e -> salvarDocumento());

		btnFechar = new JButton("Fechar", getIcone("/icones/interface/Sair.png"));
		btnFechar.addActionListener(e -> dispose());
	}

	private void construirLayout() {
		getContentPane().setLayout(new BorderLayout());
		// Three rows: the template picker, the document, which takes the spare height, and the
		// buttons.
		JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[]10[grow]10[]"));
		pnlMain.setBackground(Color.WHITE);

		JPanel pnlModelo = criarPainelComBordaAzul("Modelo de Documento");
		pnlModelo.setLayout(new MigLayout("fillx, insets 5", "[right]10[grow][]", "[]"));
		pnlModelo.add(criarLabelAzul("Modelo:"));
		pnlModelo.add(txtModelo, "growx");
		pnlModelo.add(btnModelos);
		pnlMain.add(pnlModelo, "growx, wrap");

		JPanel pnlDocumento = criarPainelComBordaAzul("Documento");
		pnlDocumento.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));
		pnlDocumento.add(new JScrollPane(editorDocumento), "grow");
		pnlMain.add(pnlDocumento, "grow, wrap");

		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		pnlBotoes.setBackground(Color.WHITE);
		pnlBotoes.add(btnImprimir);
		pnlBotoes.add(btnSalvar);
		pnlBotoes.add(btnFechar);
		pnlMain.add(pnlBotoes, "growx");

		getContentPane().add(pnlMain, BorderLayout.CENTER);
	}

	private void abrirExplorerModelos() {
		// Passes this frame so the explorer can call selecionarModeloDocumento, together with the
		// credentials and folder; it needs this frame to be on a desktop pane. A new explorer is
		// created on each click.
		GeracaoExplorerModelos explorer = new GeracaoExplorerModelos(this, ftpUser, ftpPass, ftpHost, PASTA_MODELOS);
		getDesktopPane().add(explorer);
		explorer.setVisible(true);
		Dimension d = getDesktopPane().getSize(), f = explorer.getSize();
		explorer.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
		explorer.toFront();
	}

	/** Chamado por GeracaoExplorerModelos com o nome do arquivo .html escolhido: baixa o modelo do FTP e o exibe. */
	public void selecionarModeloDocumento(String nomeArquivo) {
		// Display name only: every .html and every underscore are rewritten, so
		// Contrato_Padrao.html shows as Contrato Padrao, while the real name is kept for the
		// download.
		txtModelo.setText(nomeArquivo.replace(".html", "").replace("_", " "));
		editorDocumento.setText("<html><body><i>Carregando modelo do servidor...</i></body></html>");
		// Disabled during the download so print and save never act on the loading placeholder.
		btnImprimir.setEnabled(false);
		btnSalvar.setEnabled(false);

		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() throws Exception {
				// URLEncoder encodes for forms and turns spaces into +, which a URL would read as
				// a literal plus, so + is rewritten to %20: Modelo Novo.html becomes
				// Modelo%20Novo.html. Host and folder go in unencoded, and ;type=i asks for a
				// binary transfer. Null credentials make encode throw, which surfaces as the
				// download error.
				String url = "ftp://" + URLEncoder.encode(ftpUser, "UTF-8").replace("+", "%20") + ":" + URLEncoder.encode(ftpPass, "UTF-8").replace("+", "%20")
						+ "@" + ftpHost + "/" + PASTA_MODELOS + "/"
						+ URLEncoder.encode(nomeArquivo, "UTF-8").replace("+", "%20") + ";type=i";
				URLConnection conn = new URL(url).openConnection();
				// Connecting is limited to 8 s and each read to 15 s, so a stalled server ends in
				// the error dialog.
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(15000);
				try (InputStream is = conn.getInputStream()) {
					// Bytes are always decoded as UTF-8, whatever charset the template declares.
					return new String(is.readAllBytes(), StandardCharsets.UTF_8);
				}
			}

			@Override
			protected void done() {
				try {
					// get rethrows a background failure wrapped in an exception whose cause holds
					// the real error, and the dialog below shows that cause.
					String html = get();
					editorDocumento.setText(html);
					// Puts the caret at the start so the view opens at the top of the document.
					editorDocumento.setCaretPosition(0);
					nomeModelo = nomeArquivo;
					btnImprimir.setEnabled(true);
					btnSalvar.setEnabled(true);
				} catch (Exception e) {
					// Clears the placeholder; the buttons stay disabled from the start of this
					// method.
					editorDocumento.setText("");
					nomeModelo = null;
					JOptionPane.showMessageDialog(GeracaoDocumento.this,
							"Não foi possível baixar o modelo do servidor FTP.\nModelo: " + nomeArquivo
									+ "\nDetalhe: " + (e.getCause() != null ? e.getCause() : e),
							"Erro de FTP", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	private void imprimirDocumento() {
		try {
			// print opens the print dialog and returns false if the user cancels, in which case no
			// message appears.
			if (editorDocumento.print()) {
				JOptionPane.showMessageDialog(this, "Impressão enviada com sucesso!");
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Erro ao imprimir: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void salvarDocumento() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Salvar Documento");
		fc.setFileFilter(new FileNameExtensionFilter("Documento HTML (*.html)", "html"));
		// nomeModelo is non-null here because the save button is enabled only after a successful
		// download.
		fc.setSelectedFile(new File(nomeModelo));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File destino = fc.getSelectedFile();
			// The check ignores case: carta.HTML is kept as it is, and carta becomes carta.html.
			if (!destino.getName().toLowerCase().endsWith(".html")) {
				destino = new File(destino.getAbsolutePath() + ".html");
			}
			try {
				// Writes the HTML that the editor kit produces from the edited document, not the
				// downloaded bytes; an existing file is overwritten without a prompt.
				Files.writeString(destino.toPath(), editorDocumento.getText(), StandardCharsets.UTF_8);
				JOptionPane.showMessageDialog(this, "Documento salvo com sucesso em:\n" + destino.getAbsolutePath());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Erro ao salvar: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** Ícone 16x16 do recurso pedido; um recurso ausente dá um ícone transparente, nunca uma exceção. */
	public Icon getIcone(String caminho) {
		try {
			URL u = getClass().getResource(caminho);
			return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
	}

	private JLabel criarLabelAzul(String t) {
		JLabel l = new JLabel(t);
		l.setForeground(AZUL_LABEL);
		return l;
	}

	private JPanel criarPainelComBordaAzul(String t) {
		JPanel p = new JPanel();
		p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t,
				javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP,
				new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
		return p;
	}

	private void aplicarTemaWindows() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}
}
