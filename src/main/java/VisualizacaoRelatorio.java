/*
 * Builds a database-driven PDF report and shows it in an internal Swing frame that works as a
 * small PDF viewer. The constructor loads connection settings from a remote properties resource,
 * builds the toolbar, thumbnail strip and page area, then starts a background worker. The worker
 * writes the PDF with iText into a temporary file, dispatching on the report type and the analytic
 * flag to one of ten content builders that query the database and append tables. When the worker
 * ends, the file is loaded with PDFBox and rendered into page images and thumbnails, which the
 * toolbar then zooms, pages through, prints or copies elsewhere. The filter fields (titular id and
 * year) are set once in the constructor and read by nearly every builder, while the loaded PDFBox
 * document is shared by every viewer action.
 */
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * One instance produces and displays exactly one report: type, layout and filters are fixed at
 * construction, and there is no way to regenerate with other filters short of opening a new frame.
 */
@SuppressWarnings("serial")
public class VisualizacaoRelatorio extends JInternalFrame {

	/**
	 * Printed in every page footer by RodapePDF; the constructor replaces null with a fixed label,
	 * so it is never null afterwards.
	 */
	private String usuarioLogado;
	/**
	 * Kept at this default when carregarConfiguracoes fails or the properties lack a "versao" key,
	 * and shown in the footer.
	 */
	private String versaoSistema = "1.0.0";

	/**
	 * Compared by exact, case-sensitive equality against five labels in gerarRelatorioPDF; any
	 * other text produces a one-paragraph placeholder PDF. Also used in the frame title and the
	 * default export file name.
	 */
	private String tipoRelatorio;
	/**
	 * True selects portrait A4 with one record per page and detailed sections; false selects
	 * landscape A4 with a single table of all records.
	 */
	private boolean isAnalitica;
	/**
	 * Values of zero or less mean no titular filter. Each builder applies it differently:
	 * interpreter or third-party producer for fonogramas, the row itself for titulares, membership
	 * for coletivos, authorship for obras and artist of origin for distribuição.
	 */
	private int idTitularFiltro;
	/**
	 * Null or empty disables the year filter; otherwise it is bound as a string parameter and
	 * compared with YEAR() of a date column that depends on the report.
	 */
	private String anoFiltro;

	/**
	 * These four hold "-" until carregarDadosTitularFiltro finds the filtered titular; they are
	 * printed in the filter block of the analytic reports, so with no match the block shows
	 * dashes.
	 */
	private String titFiltroCodigo = "-";
	private String titFiltroNome = "-";
	private String titFiltroCpf = "-";
	private String titFiltroTipo = "-";

	/**
	 * Address of the properties resource read once by carregarConfiguracoes; it must provide
	 * db.user, db.pass, db.host, db.port, db.name and optionally versao.
	 */
	private static final String URL_CONFIG = "http://aplicacao.example/sigmus/includes/parametros.php";
	/**
	 * Key material for decrypt; its bytes in the platform charset become the AES key, so its byte
	 * length must be one AES accepts (16, 24 or 32) or every decryption falls back to returning
	 * the input.
	 */
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

	/**
	 * All three stay null if configuration loading fails; getConexao checks dbUrl to turn that
	 * into a clear SQLException.
	 */
	private String dbUrl, dbUser, dbPass;

	/**
	 * Holds one wrapper panel per rendered page, added in page order, so component index i is page
	 * i; navegarPagina and the thumbnail clicks rely on that mapping.
	 */
	private JPanel pnlFundoViewer;
	/**
	 * Receives one small panel per page, rebuilt from scratch by renderizarThumbnails.
	 */
	private JPanel pnlThumbnails;
	/**
	 * Status line updated through generation, loading and zoom; also the first thing done()
	 * touches on failure.
	 */
	private JLabel lblStatus;
	/**
	 * Shows the one-based current page over the page count, refreshed by atualizarInfosNavegacao.
	 */
	private JLabel lblPaginaAtual;

	/**
	 * Set by the background worker before writing; exportarPDF copies it and carregarPDFnoViewer
	 * reads it, both only after generation.
	 */
	private File arquivoPdfTemp;
	/**
	 * Null until the generated file has been loaded; zoom, navigation, printing and the page label
	 * all return early while it is null. Closed when the frame closes.
	 */
	private PDDocument pdfDocument;
	/**
	 * Renders pages of pdfDocument into images; created together with it in carregarPDFnoViewer.
	 */
	private PDFRenderer pdfRenderer;

	/**
	 * Multiplier on the 100 DPI base used by renderizarPaginasViewer, kept between 0.5 and 3.0 by
	 * aplicarZoom.
	 */
	private float currentZoom = 1.0f;
	/**
	 * Zero-based index of the page shown in the toolbar label; thumbnails and the arrow buttons
	 * change it.
	 */
	private int paginaAtual = 0;

	/**
	 * iText fonts shared by all builders: title, section header, table labels and table values.
	 */
	private Font fontTitulo = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
	private Font fontSecao = new Font(Font.FontFamily.HELVETICA, 11, Font.BOLD, BaseColor.BLACK);
	private Font fontLabel = new Font(Font.FontFamily.HELVETICA, 9, Font.BOLD);
	private Font fontValor = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL);

	public VisualizacaoRelatorio(String usuarioLogado, String tipoRelatorio, boolean isAnalitica, int idTitularFiltro,
			String anoFiltro) {
		// JInternalFrame arguments after the title make the frame resizable, closable, maximizable
		// and iconifiable.
		super("Visualizador de Relatório (PDF) - " + tipoRelatorio, true, true, true, true);
		this.usuarioLogado = (usuarioLogado != null) ? usuarioLogado : "Usuário Desconhecido";

		this.tipoRelatorio = tipoRelatorio;
		this.isAnalitica = isAnalitica;
		this.idTitularFiltro = idTitularFiltro;
		this.anoFiltro = anoFiltro;

		// Runs before any component is built so the new look and feel applies to them; it changes
		// the UIManager setting for the whole application, not just this frame.
		aplicarTemaWindows();
		// A missing icon is tolerated: getIcone already returns null in that case, and any other
		// failure here is swallowed so the frame still opens.
		try {
			setFrameIcon(getIcone("/icones/msxp/Printer.png", 16));
		} catch (Exception e) {
		}

		// Must run before gerarRelatorioPDF because the worker's getConexao needs dbUrl, and
		// inicializarComponentes must run before it too since the worker's done() writes to
		// lblStatus.
		carregarConfiguracoes();

		inicializarComponentes();

		// Closing the frame, including through the Sair button which calls dispose, releases the
		// PDFBox document held for the viewer.
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				fecharRecursosPDF();
			}
		});

		// Returns at once; the PDF is written on a worker thread and the viewer fills in when it
		// finishes.
		gerarRelatorioPDF();
	}

	private void carregarConfiguracoes() {
		Properties props = new Properties();
		try (InputStream in = new URL(URL_CONFIG).openStream()) {
			props.load(in);
			this.dbUser = props.getProperty("db.user");
			// The password is stored in the properties as Base64 ciphertext, but decrypt returns
			// the raw value when it cannot decrypt, so a plain-text password is also accepted.
			this.dbPass = decrypt(props.getProperty("db.pass", ""));
			this.dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port")
					+ "/" + props.getProperty("db.name");
			// Overrides the default only when the load above succeeded.
			this.versaoSistema = props.getProperty("versao", "1.0.0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Base64-decodes the value and decrypts it with AES in ECB mode with PKCS5 padding using
	 * SECRET_KEY. Any exception (input that is not Base64, wrong padding, bad key length) makes it
	 * return the input unchanged instead of failing.
	 */
	private String decrypt(String valorCifrado) {
		try {
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			// The decrypted bytes are turned into text with the platform default charset, so the
			// stored password must have been encrypted from bytes in that same encoding.
			return new String(c.doFinal(Base64.getDecoder().decode(valorCifrado)));
		} catch (Exception e) {
			return valorCifrado;
		}
	}

	/**
	 * Opens a new connection on every call; callers own it and close it, which gerarRelatorioPDF
	 * does with try-with-resources around the whole report.
	 */
	private Connection getConexao() throws SQLException {
		if (dbUrl == null)
			throw new SQLException("Configurações do banco de dados não foram carregadas.");
		return DriverManager.getConnection(dbUrl, dbUser, dbPass);
	}

	/**
	 * Lays out the frame as toolbar at the top, a split pane of thumbnails and pages in the centre
	 * and a status line at the bottom, and wires each toolbar button to its action.
	 */
	private void inicializarComponentes() {
		setLayout(new BorderLayout());

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// criarBotaoToolbar falls back to a text label when an icon resource cannot be found, so
		// the toolbar still works without the images.
		JButton btnImprimir = criarBotaoToolbar("/icones/msxp/Printer.png", "Imprimir PDF");
		JButton btnExportar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Arquivo PDF");
		JButton btnZoomOut = criarBotaoToolbar("/icones/interface/ZoomOut.png", "Zoom Out (-)");
		JButton btnZoomIn = criarBotaoToolbar("/icones/interface/ZoomIn.png", "Zoom In (+)");
		JButton btnAnt = criarBotaoToolbar("/icones/msxp/Back.png", "Página Anterior");
		JButton btnProx = criarBotaoToolbar("/icones/msxp/Forward.png", "Próxima Página");
		JButton btnSair = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

		// Starts at zero pages; atualizarInfosNavegacao replaces it once the PDF is loaded.
		lblPaginaAtual = new JLabel(" Pág: 0 / 0 ");
		lblPaginaAtual.setFont(new java.awt.Font("Tahoma", 1, 12));

		btnImprimir.addActionListener(e -> imprimirPDF());
		btnExportar.addActionListener(e -> exportarPDF());
		// Each click moves the zoom by 0.2, which is 20 DPI at the 100 DPI base, before clamping
		// in aplicarZoom.
		btnZoomIn.addActionListener(e -> aplicarZoom(0.2f));
		btnZoomOut.addActionListener(e -> aplicarZoom(-0.2f));
		// Arrow buttons move one page back or forward; navegarPagina clamps the index to the
		// document.
		btnAnt.addActionListener(e -> navegarPagina(-1));
		btnProx.addActionListener(e -> navegarPagina(1));
		// dispose fires internalFrameClosed, so the PDFBox document is closed through the listener
		// registered in the constructor.
		btnSair.addActionListener(e -> dispose());

		toolBar.add(btnImprimir);
		toolBar.add(btnExportar);
		toolBar.addSeparator();
		toolBar.add(btnZoomOut);
		toolBar.add(btnZoomIn);
		toolBar.addSeparator();
		toolBar.add(btnAnt);
		toolBar.add(lblPaginaAtual);
		toolBar.add(btnProx);
		toolBar.addSeparator();
		toolBar.add(btnSair);

		add(toolBar, BorderLayout.NORTH);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// 180 pixels leaves room for the 100-pixel-wide thumbnails plus the layout insets and the
		// scroll bar.
		splitPane.setDividerLocation(180);

		// MigLayout "wrap 1" puts every thumbnail panel on its own row, centred, with a 10-pixel
		// gap between rows.
		pnlThumbnails = new JPanel(new MigLayout("wrap 1, insets 10, align center", "[center]", "[]10[]"));
		pnlThumbnails.setBackground(Color.WHITE);
		JScrollPane scrollThumbs = new JScrollPane(pnlThumbnails);
		// Faster wheel scrolling than the default one-pixel step.
		scrollThumbs.getVerticalScrollBar().setUnitIncrement(16);
		splitPane.setLeftComponent(scrollThumbs);

		pnlFundoViewer = new JPanel();
		// A vertical BoxLayout stacks the page images in order, so the child at index i is page i,
		// which the navigation code depends on.
		pnlFundoViewer.setLayout(new BoxLayout(pnlFundoViewer, BoxLayout.Y_AXIS));
		// Dark grey background frames the white pages the way a document viewer does.
		pnlFundoViewer.setBackground(new Color(105, 105, 105));
		JScrollPane scrollRelatorio = new JScrollPane(pnlFundoViewer);
		scrollRelatorio.getVerticalScrollBar().setUnitIncrement(20);
		splitPane.setRightComponent(scrollRelatorio);

		add(splitPane, BorderLayout.CENTER);

		JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Stays visible until the worker finishes; carregarPDFnoViewer or the error path in done()
		// replaces it.
		lblStatus = new JLabel("Gerando arquivo PDF... Aguarde.");
		statusBar.add(lblStatus);
		add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * Builds an icon-only button at 24 pixels; without the icon the first word of the tooltip
	 * becomes the label, for example "Zoom Out (-)" gives "Zoom".
	 */
	private JButton criarBotaoToolbar(String caminhoIcone, String tooltip) {
		JButton btn = new JButton();
		btn.setToolTipText(tooltip);
		btn.setFocusPainted(false);
		ImageIcon icon = getIcone(caminhoIcone, 24);
		if (icon != null)
			btn.setIcon(icon);
		else
			btn.setText(tooltip.split(" ")[0]);
		return btn;
	}

	/**
	 * Returns null both when the resource is absent and when loading fails, so callers must handle
	 * null. The image is scaled to a square of size pixels whatever its original aspect ratio.
	 */
	private ImageIcon getIcone(String path, int size) {
		try {
			java.net.URL imgURL = getClass().getResource(path);
			if (imgURL == null)
				return null;
			return new ImageIcon(new ImageIcon(imgURL).getImage().getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs the PDF generation in a SwingWorker so the database queries and writing stay off the
	 * event thread; done() then loads the result into the viewer on the event thread.
	 */
	private void gerarRelatorioPDF() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				try {
					// The temporary file lives until the JVM exits, not until the frame closes, so
					// exportarPDF can copy it at any time while the frame is open.
					arquivoPdfTemp = File.createTempFile("relatorio_sigmus_", ".pdf");
					arquivoPdfTemp.deleteOnExit();

					// Analytic reports use portrait A4 and synthetic ones landscape A4 for their
					// wide tables; the 40-point bottom margin leaves room for the footer drawn 15
					// points below it.
					Document document = new Document(isAnalitica ? PageSize.A4 : PageSize.A4.rotate(), 30, 30, 30, 40);
					// Closed in the finally block so the file handle is released even if writing
					// fails; on failure document.close is skipped and the partial file is never
					// shown.
					FileOutputStream saidaPdf = new FileOutputStream(arquivoPdfTemp);
					try {
					PdfWriter writer = PdfWriter.getInstance(document, saidaPdf);
					// The page event is registered before document.open so every page, the first
					// included, gets the footer.
					writer.setPageEvent(new RodapePDF(usuarioLogado, versaoSistema));

					document.open();

					// A single connection serves the whole report, including the per-record
					// sub-queries, and is closed before the document is closed.
					try (Connection conn = getConexao()) {

						// Loads the filtered titular's details before any builder runs, because
						// the analytic builders print them in their filter block.
						carregarDadosTitularFiltro(conn);

						// Each report type has a synthetic and an analytic builder; the match is
						// exact and case-sensitive.
						if ("Fonogramas".equals(tipoRelatorio)) {
							if (isAnalitica)
								gerarConteudoAnalitico(document, conn);
							else
								gerarConteudoSintetico(document, conn);
						} else if ("Titulares".equals(tipoRelatorio)) {
							if (isAnalitica)
								gerarConteudoAnaliticoTitulares(document, conn);
							else
								gerarConteudoSinteticoTitulares(document, conn);
						} else if ("Coletivos".equals(tipoRelatorio)) {
							if (isAnalitica)
								gerarConteudoAnaliticoColetivos(document, conn);
							else
								gerarConteudoSinteticoColetivos(document, conn);
						} else if ("Obras Musicais".equals(tipoRelatorio)) {
							if (isAnalitica)
								gerarConteudoAnaliticoObras(document, conn);
							else
								gerarConteudoSinteticoObras(document, conn);
						} else if ("Distribuição".equals(tipoRelatorio)) {
							if (isAnalitica)
								gerarConteudoAnaliticoDistribuicao(document, conn);
							else
								gerarConteudoSinteticoDistribuicao(document, conn);
						} else {
							// Unknown types still produce a valid one-paragraph PDF rather than an
							// error.
							document.add(new Paragraph("Relatório '" + tipoRelatorio + "' ainda não implementado."));
						}
					}

					// Marks the current page as not empty so closing the document still produces a
					// page when a query returned no rows, where iText would otherwise refuse to
					// close a document without pages.
					writer.setPageEmpty(false);
					document.close();
					} finally {
						saidaPdf.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrowing lets done() observe the failure through get(), which wraps it in
					// an ExecutionException whose message is the cause's class and message.
					throw e;
				}
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
					// Reached only when get() did not throw, so the viewer is loaded only from a
					// completely written file.
					carregarPDFnoViewer();
				} catch (Exception ex) {
					lblStatus.setText("Erro ao gerar relatório.");
					ex.printStackTrace();
					JOptionPane.showMessageDialog(VisualizacaoRelatorio.this,
							"Erro ao gerar PDF:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * Does nothing without a titular filter. With a filter but no matching row, the four display
	 * fields keep their "-" values.
	 */
	private void carregarDadosTitularFiltro(Connection conn) throws SQLException {
		if (idTitularFiltro <= 0)
			return;
		String sql = "SELECT codigo, nome_completo, cpf_cnpj, tipo_pessoa FROM tbltitulares WHERE id_titular = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, idTitularFiltro);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					titFiltroCodigo = rs.getString("codigo");
					titFiltroNome = rs.getString("nome_completo");
					titFiltroCpf = rs.getString("cpf_cnpj");
					titFiltroTipo = rs.getString("tipo_pessoa");
				}
			}
		}
	}

	/**
	 * Adiciona a logo do sistema no topo do documento PDF.
	 */
	private void adicionarLogoSistema(Document document) {
		// Any failure is only logged to stderr, so a missing or unreadable logo never stops the
		// report. The logo is forced to 60 by 50 points regardless of its proportions.
		try {
			java.net.URL urlLogo = getClass().getResource("/icones/sistema/logo_produtora.png");
			if (urlLogo != null) {
				Image logo = Image.getInstance(urlLogo);
				logo.scaleAbsolute(60f, 50f);
				logo.setAlignment(Element.ALIGN_CENTER);
				logo.setSpacingAfter(10f);
				document.add(logo);
			} else {
				System.err.println(
						"Aviso: Logo não encontrada no pacote '/icones/sistema/logo_produtora.png'.");
			}
		} catch (Exception e) {
			System.err.println("Erro ao carregar a logo do sistema: " + e.getMessage());
		}
	}

	/**
	 * Writes the logo, a title and one landscape table with one row per fonograma. The widths
	 * array fixes 11 columns, so the header array and the addCellData calls per row must both stay
	 * at 11 or every following row shifts.
	 */
	private void gerarConteudoSintetico(Document document, Connection conn) throws Exception {
		adicionarLogoSistema(document);

		Paragraph titulo = new Paragraph("RELATÓRIO SINTÉTICO DE FONOGRAMAS", fontTitulo);
		titulo.setAlignment(Element.ALIGN_CENTER);
		titulo.setSpacingAfter(20);
		document.add(titulo);

		float[] columnWidths = { 1.3f, 3f, 3f, 1.5f, 1.5f, 1.5f, 1f, 1.5f, 0.7f, 1f, 1.5f };
		PdfPTable table = new PdfPTable(columnWidths);
		// 105 percent makes the table slightly wider than the page margins, giving the 11 columns
		// extra room.
		table.setWidthPercentage(105f);

		String[] cabecalhos = { "Código", "Obra Musical", "Intérprete", "Repertório", "Gravação", "ISRC", "GRA",
				"Lançamento", "I.A.", "Duração", "Situação" };
		for (String cabec : cabecalhos) {
			PdfPCell cell = new PdfPCell(new Phrase(cabec, fontLabel));
			cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
			cell.setPadding(5);
			table.addCell(cell);
		}

		// Takes every fonograma column plus the interpreter name, pout-pourri title and work title
		// from left joins, so fonogramas without those links are still listed.
		StringBuilder sql = new StringBuilder(
				"SELECT f.*, t.nome_completo AS nome_interprete, p.titulo AS titulo_pout, o.titulo AS titulo_obra ");
		sql.append("FROM tblfonogramas f ");
		sql.append("LEFT JOIN tbltitulares t ON f.id_interprete_principal = t.id_titular ");
		sql.append("LEFT JOIN tblobras o ON f.id_obra_musical = o.id ");
		sql.append("LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id ");
		sql.append("WHERE 1=1 ");

		// The titular id is appended as an int literal, so the year is the only placeholder and is
		// always parameter 1. The filter matches fonogramas where the titular is the main
		// interpreter or the third-party producer.
		if (idTitularFiltro > 0)
			sql.append("AND (f.id_interprete_principal = ").append(idTitularFiltro)
					.append(" OR f.id_produtor_terceiro = ").append(idTitularFiltro).append(") ");
		if (anoFiltro != null && !anoFiltro.isEmpty())
			sql.append("AND YEAR(f.data_lancamento) = ? ");

		// Most recently registered fonogramas come first.
		sql.append("ORDER BY f.data_cadastro DESC");

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			if (anoFiltro != null && !anoFiltro.isEmpty())
				ps.setString(1, anoFiltro);
			try (ResultSet rs = ps.executeQuery()) {

				while (rs.next()) {
					// Shows the work title when linked, otherwise the pout-pourri title, otherwise
					// "-".
					String obra = rs.getString("titulo_obra") != null ? rs.getString("titulo_obra")
							: (rs.getString("titulo_pout") != null ? rs.getString("titulo_pout") : "-");
					// getInt returns 0 for SQL NULL, so a missing link counts as no link; a
					// fonograma with both links is labelled "Obra".
					String rep = rs.getInt("id_obra_musical") > 0 ? "Obra"
							: (rs.getInt("id_pout_pourri") > 0 ? "Pout-Pourri" : "-");

					addCellData(table, rs.getString("codigo_fonograma"));
					addCellData(table, obra);
					addCellData(table, rs.getString("nome_interprete"));
					addCellData(table, rep);
					addCellData(table, rs.getString("tipo_gravacao"));
					addCellData(table, rs.getString("isrc"));
					addCellData(table, rs.getString("gra"));
					// A null release date becomes an empty cell, not "-", since addCellData only
					// replaces null.
					addCellData(table, rs.getDate("data_lancamento") != null
							? sdf.format(rs.getDate("data_lancamento"))
							: "");
					addCellData(table, rs.getString("uso_ia"));
					addCellData(table, rs.getString("duracao"));
					addCellData(table, rs.getString("situacao"));
				}
			}
		}
		// With no rows the table still has its header, so the page shows headers only.
		document.add(table);
	}

	/**
	 * Writes one portrait page per fonograma with numbered sections: identification, AI use, and
	 * either the musical work with its authors or the pout-pourri. It applies the same titular and
	 * year filter as the synthetic version.
	 */
	private void gerarConteudoAnalitico(Document document, Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder(
				"SELECT f.*, t.nome_completo AS nome_interprete, p.titulo AS titulo_pout, ");
		sql.append("o.codigo_obra, o.titulo AS titulo_obra, o.iswc, o.cod_ecad AS ecad_obra, o.nacional AS nacional_obra, o.instrumental AS instrumental_obra, o.situacao AS situacao_obra, o.uso_ia AS uso_ia_obra ");
		sql.append("FROM tblfonogramas f ");
		sql.append("LEFT JOIN tbltitulares t ON f.id_interprete_principal = t.id_titular ");
		sql.append("LEFT JOIN tblobras o ON f.id_obra_musical = o.id ");
		sql.append("LEFT JOIN tblpoutpourri p ON f.id_pout_pourri = p.id ");
		sql.append("WHERE 1=1 ");

		if (idTitularFiltro > 0)
			sql.append("AND (f.id_interprete_principal = ").append(idTitularFiltro)
					.append(" OR f.id_produtor_terceiro = ").append(idTitularFiltro).append(") ");
		if (anoFiltro != null && !anoFiltro.isEmpty())
			sql.append("AND YEAR(f.data_lancamento) = ? ");

		sql.append("ORDER BY f.data_cadastro DESC");

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Every record except the first starts a new page, so the document never begins with a
		// blank page.
		boolean primeiraPagina = true;

		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			if (anoFiltro != null && !anoFiltro.isEmpty())
				ps.setString(1, anoFiltro);
			try (ResultSet rs = ps.executeQuery()) {

				while (rs.next()) {
					if (!primeiraPagina)
						document.newPage();
					primeiraPagina = false;

					// Adiciona o Logo no Topo de cada Fonograma Analítico
					adicionarLogoSistema(document);

					Paragraph titulo = new Paragraph("RELATÓRIO ANALÍTICO DO FONOGRAMA", fontTitulo);
					titulo.setAlignment(Element.ALIGN_CENTER);
					titulo.setSpacingAfter(20);
					document.add(titulo);

					// The filter block is repeated on every record's page so each printed page
					// stands on its own.
					if (idTitularFiltro > 0) {
						document.add(criarCabecalhoSecao("FILTRO: DADOS DO TITULAR SELECIONADO"));
						PdfPTable tFiltro = criarTabelaGrade();
						addParTabela(tFiltro, "Código:", titFiltroCodigo, "Nome Completo:", titFiltroNome);
						addParTabela(tFiltro, "CPF/CNPJ:", titFiltroCpf, "Tipo Pessoa:", titFiltroTipo);
						document.add(tFiltro);
					}

					document.add(criarCabecalhoSecao("1. DADOS DE IDENTIFICAÇÃO E CLASSIFICAÇÃO (FONOGRAMA)"));
					PdfPTable tFono = criarTabelaGrade();
					addParTabela(tFono, "Cód. Fonograma:", rs.getString("codigo_fonograma"), "ISRC:",
							rs.getString("isrc"));
					addParTabela(tFono, "Intérprete:", rs.getString("nome_interprete"), "GRA:", rs.getString("gra"));
					addParTabela(tFono, "Tipo Gravação:", rs.getString("tipo_gravacao"), "Duração:",
							rs.getString("duracao"));
					addParTabela(tFono, "Lançamento:",
							rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "",
							"Situação:", rs.getString("situacao"));
					addParTabela(tFono, "Gênero:", rs.getString("genero"), "Mídia:", rs.getString("tipo_midia"));
					addParTabela(tFono, "Classificação:", rs.getString("classificacao"), "Pacote:",
							rs.getString("pacote"));
					addParTabela(tFono, "Arranjo:", rs.getString("arranjo"), "Complemento:",
							rs.getString("complemento_arranjo"));
					// getBoolean returns false for SQL NULL, so an unset nacional flag prints
					// "Não".
					addParTabela(tFono, "Nacional:", rs.getBoolean("nacional") ? "Sim" : "Não", "Uso de I.A.:",
							rs.getString("uso_ia"));
					document.add(tFono);

					document.add(criarCabecalhoSecao("2. DETALHAMENTO DE USO DE IA DO FONOGRAMA"));
					// The AI detail table appears only when uso_ia is "Sim" ignoring case; null or
					// any other value prints the note instead.
					if ("Sim".equalsIgnoreCase(rs.getString("uso_ia"))) {
						document.add(criarTabelaIAPdf(conn, rs.getString("codigo_fonograma")));
					} else {
						Paragraph pInfo = new Paragraph("  * O uso de Inteligência Artificial não foi declarado.",
								fontValor);
						pInfo.setSpacingAfter(10f);
						document.add(pInfo);
					}

					// The work branch wins when a fonograma has both a work and a pout-pourri id.
					int idObra = rs.getInt("id_obra_musical");
					if (idObra > 0) {
						document.add(criarCabecalhoSecao("3. ÁREA AUTORAL - DADOS DA OBRA MUSICAL"));
						PdfPTable tObra = criarTabelaGrade();
						addParTabela(tObra, "Código da Obra:", rs.getString("codigo_obra"), "ISWC:",
								rs.getString("iswc"));
						addParTabela(tObra, "Título da Obra:", rs.getString("titulo_obra"), "Cód. ECAD:",
								rs.getString("ecad_obra"));
						// Unlike the fonograma's own nacional flag, these check getObject first,
						// so a NULL from the left join prints "-" instead of "Não".
						addParTabela(tObra, "Obra Nacional:",
								rs.getObject("nacional_obra") != null
										? (rs.getBoolean("nacional_obra") ? "Sim" : "Não")
										: "-",
								"Instrumental:",
								rs.getObject("instrumental_obra") != null
										? (rs.getBoolean("instrumental_obra") ? "Sim" : "Não")
										: "-");
						addParTabela(tObra, "Situação:", rs.getString("situacao_obra"), "Uso I.A. (Obra):",
								rs.getString("uso_ia_obra"));
						document.add(tObra);

						document.add(criarCabecalhoSecao("4. COMPOSIÇÃO - TITULARES E AUTORES DA OBRA"));
						document.add(criarTabelaAutoresPdf(conn, idObra));
					} else if (rs.getInt("id_pout_pourri") > 0) {
						document.add(criarCabecalhoSecao("3. ÁREA AUTORAL - POUT-POURRI"));
						PdfPTable tPout = criarTabelaGrade();
						// Empty second label makes addParTabela close the row with a blank cell
						// spanning the last two columns.
						addParTabela(tPout, "Título do Pout-Pourri:", rs.getString("titulo_pout"), "", "");
						document.add(tPout);
					}
				}
			}
		}
	}

	/**
	 * Lists AI elements, tools and prompts for one fonograma, matched by its code string rather
	 * than its numeric id. Rows are added with addCell on plain phrases, so they use the table's
	 * default cell style instead of addCellData's padding. With no rows, a single cell spanning
	 * all three columns says so.
	 */
	private PdfPTable criarTabelaIAPdf(Connection conn, String cod) throws Exception {
		PdfPTable table = new PdfPTable(new float[] { 1.5f, 1.5f, 4f });
		table.setWidthPercentage(100);
		table.setSpacingAfter(15f);
		String[] cab = { "Elemento", "Ferramenta", "Prompt Utilizado" };
		for (String c : cab) {
			PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
			cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
			table.addCell(cell);
		}
		String sql = "SELECT elemento_ia, ferramenta_ia, prompt_ia FROM tblfonogramas_ia WHERE codigo_fonograma = ?";
		boolean hasData = false;
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, cod);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					hasData = true;
					table.addCell(new Phrase(rs.getString("elemento_ia"), fontValor));
					table.addCell(new Phrase(rs.getString("ferramenta_ia"), fontValor));
					table.addCell(new Phrase(rs.getString("prompt_ia"), fontValor));
				}
			}
		}
		if (!hasData) {
			PdfPCell c = new PdfPCell(new Phrase("Nenhum detalhamento salvo.", fontValor));
			c.setColspan(3);
			table.addCell(c);
		}
		return table;
	}

	/**
	 * Lists the authors of one work with category and share. The share is formatted with the
	 * Brazilian locale to two decimals, so 33.333 becomes "33,33". With no authors, one spanning
	 * cell replaces the rows.
	 */
	private PdfPTable criarTabelaAutoresPdf(Connection conn, int idObra) throws Exception {
		PdfPTable table = new PdfPTable(new float[] { 4f, 2f, 1f });
		table.setWidthPercentage(100);
		table.setSpacingAfter(15f);
		String[] cab = { "Nome Completo do Autor", "Categoria", "Part. (%)" };
		for (String c : cab) {
			PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
			cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
			table.addCell(cell);
		}
		String sql = "SELECT t.nome_completo, a.categoria, a.porcentagem FROM tblobras_autores a INNER JOIN tbltitulares t ON a.id_titular = t.id_titular WHERE a.id_obra = ?";
		boolean hasData = false;
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, idObra);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					hasData = true;
					table.addCell(new Phrase(rs.getString("nome_completo"), fontValor));
					table.addCell(new Phrase(rs.getString("categoria"), fontValor));
					table.addCell(new Phrase(String.format(new Locale("pt", "BR"), "%.2f", rs.getDouble("porcentagem")), fontValor));
				}
			}
		}
		if (!hasData) {
			PdfPCell c = new PdfPCell(new Phrase("Nenhum autor vinculado.", fontValor));
			c.setColspan(3);
			table.addCell(c);
		}
		return table;
	}
	
	/**
	 * Writes one landscape table of titulares with seven columns; the header and the per-row
	 * addCellData calls must both stay at seven.
	 */
	private void gerarConteudoSinteticoTitulares(Document document, Connection conn) throws Exception {
	    adicionarLogoSistema(document);
	    
	    Paragraph titulo = new Paragraph("RELATÓRIO SINTÉTICO DE TITULARES", fontTitulo);
	    titulo.setAlignment(Element.ALIGN_CENTER);
	    titulo.setSpacingAfter(20);
	    document.add(titulo);

	    // Larguras: [Código, Nome, CPF/CNPJ, Tipo Pessoa, Situação, Sociedade, ECAD] = 7 colunas
	    float[] columnWidths = {1.5f, 4f, 2f, 2f, 2f, 1.5f, 1.5f};
	    PdfPTable table = new PdfPTable(columnWidths);
	    table.setWidthPercentage(100f);

	    String[] cabecalhos = {"Código", "Nome / Razão Social", "CPF / CNPJ", "Tipo Pessoa", "Situação", "Sociedade", "Cód. ECAD"};
	    for (String cabec : cabecalhos) {
	        PdfPCell cell = new PdfPCell(new Phrase(cabec, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        cell.setPadding(5);
	        table.addCell(cell);
	    }

	    StringBuilder sql = new StringBuilder("SELECT codigo, nome_completo, cpf_cnpj, tipo_pessoa, situacao, sociedade, cod_ecad FROM tbltitulares WHERE 1=1 ");
	    if (idTitularFiltro > 0) {
	        // Here the titular filter narrows the list to that single titular; the year filter
	        // uses the registration date and is always parameter 1.
	        sql.append("AND id_titular = ").append(idTitularFiltro).append(" ");
	    }
	    if (anoFiltro != null && !anoFiltro.isEmpty()) {
	        sql.append("AND YEAR(data_cadastro) = ? ");
	    }
	    sql.append("ORDER BY nome_completo ASC");

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {
	        
	            while (rs.next()) {
	                addCellData(table, rs.getString("codigo"));
	                addCellData(table, rs.getString("nome_completo"));
	                addCellData(table, rs.getString("cpf_cnpj"));
	                addCellData(table, rs.getString("tipo_pessoa"));
	                addCellData(table, rs.getString("situacao"));
	                addCellData(table, rs.getString("sociedade"));
	                addCellData(table, rs.getString("cod_ecad"));
	            }
	        }
	    }
	    
	    document.add(table);
	}

	/**
	 * Writes one page per titular with identification, pseudonyms, addresses, phones and contacts.
	 * No filter block is printed because each page is the titular itself.
	 */
	private void gerarConteudoAnaliticoTitulares(Document document, Connection conn) throws Exception {
	    StringBuilder sql = new StringBuilder("SELECT * FROM tbltitulares WHERE 1=1 ");
	    if (idTitularFiltro > 0) sql.append("AND id_titular = ").append(idTitularFiltro).append(" ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(data_cadastro) = ? ");
	    sql.append("ORDER BY nome_completo ASC");

	    boolean primeiraPagina = true;

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {

	            while (rs.next()) {
	                if (!primeiraPagina) document.newPage();
	                primeiraPagina = false;

	                // Adiciona o Logo no Topo da página de cada titular analítico
	                adicionarLogoSistema(document);

	                // The id feeds the pseudonym query, while the code feeds the address, phone
	                // and contact queries, whose tables are keyed by titular code.
	                int idTitular = rs.getInt("id_titular");
	                String codigoTitular = rs.getString("codigo");

	                Paragraph titulo = new Paragraph("RELATÓRIO ANALÍTICO DO TITULAR", fontTitulo);
	                titulo.setAlignment(Element.ALIGN_CENTER);
	                titulo.setSpacingAfter(20);
	                document.add(titulo);

	                document.add(criarCabecalhoSecao("1. DADOS DE IDENTIFICAÇÃO (CADASTRO PRINCIPAL)"));
	                PdfPTable tTitular = criarTabelaGrade();
	                addParTabela(tTitular, "Código do Titular:", codigoTitular, "Situação:", rs.getString("situacao"));
	                addParTabela(tTitular, "Nome Completo:", rs.getString("nome_completo"), "Email:", rs.getString("email"));
	                addParTabela(tTitular, "Tipo de Pessoa:", rs.getString("tipo_pessoa"), "Origem:", rs.getString("origem"));
	            
	                // "Física" in any case selects the CPF, RG and personal rows; any other value,
	                // null included, selects the CNPJ and registration rows, so each titular gets
	                // the same two-column grid with different fields.
	                boolean isFisica = "Física".equalsIgnoreCase(rs.getString("tipo_pessoa"));
	                if (isFisica) {
	                    // The birth date is read as a string and printed in the database's own
	                    // text form, not reformatted as dd/MM/yyyy.
	                    addParTabela(tTitular, "CPF:", rs.getString("cpf_cnpj"), "Nascimento:", rs.getString("data_nascimento"));
	                    addParTabela(tTitular, "RG:", rs.getString("rg"), "Órgão Emissor:", rs.getString("orgao_emissor"));
	                    addParTabela(tTitular, "Nacionalidade:", rs.getString("nacionalidade"), "Estado Civil:", rs.getString("estado_civil"));
	                } else {
	                    addParTabela(tTitular, "CNPJ:", rs.getString("cpf_cnpj"), "Nome Fantasia:", rs.getString("nome_fantasia"));
	                    addParTabela(tTitular, "Insc. Estadual:", rs.getString("insc_estadual"), "Insc. Municipal:", rs.getString("insc_municipal"));
	                }
	            
	                addParTabela(tTitular, "Sociedade:", rs.getString("sociedade"), "Cód. ECAD:", rs.getString("cod_ecad"));
	                addParTabela(tTitular, "Cód. IPI:", rs.getString("cod_ipi"), "Cód. CAE:", rs.getString("cod_cae"));
	                addParTabela(tTitular, "Spotify ID:", rs.getString("id_spotify"), "YouTube ID:", rs.getString("id_youtube"));
	                document.add(tTitular);

	                document.add(criarCabecalhoSecao("2. PSEUDÔNIMOS CADASTRADOS"));
	                document.add(criarTabelaPseudonimosPdf(conn, idTitular));

	                document.add(criarCabecalhoSecao("3. ENDEREÇOS"));
	                document.add(criarTabelaEnderecosPdf(conn, codigoTitular));

	                document.add(criarCabecalhoSecao("4. TELEFONES"));
	                document.add(criarTabelaTelefonesPdf(conn, codigoTitular));

	                document.add(criarCabecalhoSecao("5. CONTATOS VINCULADOS"));
	                document.add(criarTabelaContatosPdf(conn, codigoTitular));
	            }
	        }
	    }
	}
	
	/**
	 * Lists the pseudonyms of one titular; is_principal is shown as SIM or NÃO, with SQL NULL read
	 * as false and printed NÃO.
	 */
	private PdfPTable criarTabelaPseudonimosPdf(Connection conn, int idTitular) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{4f, 2f, 1.5f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Nome do Pseudônimo", "Cód. CAE", "Principal"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT nome_pseudonimo, cae, is_principal FROM tbltitulares_pseudonimos WHERE id_titular = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idTitular);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("nome_pseudonimo"));
	                addCellData(table, rs.getString("cae"));
	                addCellData(table, rs.getBoolean("is_principal") ? "SIM" : "NÃO");
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum pseudônimo vinculado.", fontValor));
	        c.setColspan(3);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists addresses of one titular with the principal one first because of ORDER BY is_principal
	 * DESC; bairro and cidade share one column joined by " / ". Six columns, so the empty-case
	 * cell spans six.
	 */
	private PdfPTable criarTabelaEnderecosPdf(Connection conn, String codigoTitular) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{3f, 1.5f, 2f, 1f, 1f, 1f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Logradouro", "Complemento", "Bairro / Cidade", "UF", "CEP", "Principal"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT logradouro, complemento, bairro, cidade, uf, cep, is_principal FROM tbltitulares_enderecos WHERE codigo_titular = ? ORDER BY is_principal DESC";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setString(1, codigoTitular);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("logradouro"));
	                addCellData(table, rs.getString("complemento"));
	                addCellData(table, rs.getString("bairro") + " / " + rs.getString("cidade"));
	                addCellData(table, rs.getString("uf"));
	                addCellData(table, rs.getString("cep"));
	                addCellData(table, rs.getBoolean("is_principal") ? "SIM" : "NÃO");
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum endereço vinculado.", fontValor));
	        c.setColspan(6);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists phones of one titular by code; each part of the number is its own column, printed as
	 * stored.
	 */
	private PdfPTable criarTabelaTelefonesPdf(Connection conn, String codigoTitular) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{1f, 1f, 2.5f, 1.5f, 2f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"DDI", "DDD", "Telefone", "Ramal", "Tipo"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT ddi, ddd, telefone, ramal, tipo FROM tbltitulares_telefones WHERE codigo_titular = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setString(1, codigoTitular);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("ddi"));
	                addCellData(table, rs.getString("ddd"));
	                addCellData(table, rs.getString("telefone"));
	                addCellData(table, rs.getString("ramal"));
	                addCellData(table, rs.getString("tipo"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum telefone vinculado.", fontValor));
	        c.setColspan(5);
	        table.addCell(c);
	    }
	    return table;
	}
	
	
	
	/**
	 * Lists extra contacts of one titular by code; the empty-case cell spans all four columns.
	 */
	private PdfPTable criarTabelaContatosPdf(Connection conn, String codigoTitular) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{2.5f, 2.5f, 2f, 3f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Nome", "Email", "Telefone", "Observação"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT nome, email, telefone, observacao FROM tbltitulares_contatos WHERE codigo_titular = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setString(1, codigoTitular);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("nome"));
	                addCellData(table, rs.getString("email"));
	                addCellData(table, rs.getString("telefone"));
	                addCellData(table, rs.getString("observacao"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum contato extra vinculado.", fontValor));
	        c.setColspan(4);
	        table.addCell(c);
	    }
	    return table;
	}
	
	
	/**
	 * Coletivos do filtro: os que têm o titular escolhido entre os integrantes e/ou os cadastrados no ano escolhido.
	 */
	private PreparedStatement prepararConsultaColetivos(Connection conn) throws SQLException {
	    // A correlated subquery counts members per coletivo. The titular filter is a placeholder
	    // here, so the index i advances: with both filters the titular is parameter 1 and the year
	    // 2, with only the year it is 1. The caller owns the returned statement and must close it,
	    // as both callers do with try-with-resources.
	    StringBuilder sql = new StringBuilder("SELECT c.*, (SELECT COUNT(*) FROM tblcoletivos_membros m WHERE m.id_coletivo = c.id_coletivo) AS qtd_integrantes ");
	    sql.append("FROM tblcoletivos c WHERE 1=1 ");
	    // Membership is checked without looking at entry or exit dates, so a coletivo matches when
	    // the titular appears in its member table at all.
	    if (idTitularFiltro > 0) sql.append("AND c.id_coletivo IN (SELECT id_coletivo FROM tblcoletivos_membros WHERE id_titular = ?) ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(c.data_cadastro) = ? ");
	    sql.append("ORDER BY c.nome_coletivo ASC");

	    PreparedStatement ps = conn.prepareStatement(sql.toString());
	    int i = 1;
	    if (idTitularFiltro > 0) ps.setInt(i++, idTitularFiltro);
	    if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(i, anoFiltro);
	    return ps;
	}

	/**
	 * Writes one landscape table of coletivos with member counts, sharing the query and filters of
	 * prepararConsultaColetivos with the analytic version.
	 */
	private void gerarConteudoSinteticoColetivos(Document document, Connection conn) throws Exception {
	    adicionarLogoSistema(document);

	    Paragraph titulo = new Paragraph("RELATÓRIO SINTÉTICO DE COLETIVOS", fontTitulo);
	    titulo.setAlignment(Element.ALIGN_CENTER);
	    titulo.setSpacingAfter(20);
	    document.add(titulo);

	    float[] columnWidths = {1.5f, 4f, 3f, 2.5f, 1.5f, 1.2f, 1.5f};
	    PdfPTable table = new PdfPTable(columnWidths);
	    table.setWidthPercentage(100f);

	    String[] cabecalhos = {"Código", "Nome do Grupo", "Pseudônimo", "Tipo de Coletivo", "Cód. CAE", "Integrantes", "Cadastrado em"};
	    for (String cabec : cabecalhos) {
	        PdfPCell cell = new PdfPCell(new Phrase(cabec, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        cell.setPadding(5);
	        table.addCell(cell);
	    }

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	    try (PreparedStatement ps = prepararConsultaColetivos(conn); ResultSet rs = ps.executeQuery()) {
	        while (rs.next()) {
	            addCellData(table, rs.getString("codigo"));
	            addCellData(table, rs.getString("nome_coletivo"));
	            addCellData(table, rs.getString("pseudonimo"));
	            addCellData(table, rs.getString("tipo_coletivo"));
	            addCellData(table, rs.getString("cod_cae"));
	            addCellData(table, String.valueOf(rs.getInt("qtd_integrantes")));
	            // The registration timestamp is reduced to its date; null prints "-".
	            addCellData(table, rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "-");
	        }
	    }

	    document.add(table);
	}

	/**
	 * Writes one page per coletivo with general data and the member list. Timestamps here include
	 * hours and minutes, unlike the synthetic table.
	 */
	private void gerarConteudoAnaliticoColetivos(Document document, Connection conn) throws Exception {
	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    boolean primeiraPagina = true;

	    try (PreparedStatement ps = prepararConsultaColetivos(conn); ResultSet rs = ps.executeQuery()) {
	        while (rs.next()) {
	            if (!primeiraPagina) document.newPage();
	            primeiraPagina = false;

	            adicionarLogoSistema(document);

	            Paragraph titulo = new Paragraph("RELATÓRIO ANALÍTICO DO COLETIVO", fontTitulo);
	            titulo.setAlignment(Element.ALIGN_CENTER);
	            titulo.setSpacingAfter(20);
	            document.add(titulo);

	            // The filter block shows the titular whose membership selected these coletivos.
	            if (idTitularFiltro > 0) {
	                document.add(criarCabecalhoSecao("FILTRO: DADOS DO TITULAR SELECIONADO"));
	                PdfPTable tFiltro = criarTabelaGrade();
	                addParTabela(tFiltro, "Código:", titFiltroCodigo, "Nome Completo:", titFiltroNome);
	                addParTabela(tFiltro, "CPF/CNPJ:", titFiltroCpf, "Tipo Pessoa:", titFiltroTipo);
	                document.add(tFiltro);
	            }

	            document.add(criarCabecalhoSecao("1. DADOS GERAIS DO COLETIVO"));
	            PdfPTable tColetivo = criarTabelaGrade();
	            addParTabela(tColetivo, "Código:", rs.getString("codigo"), "Tipo de Coletivo:", rs.getString("tipo_coletivo"));
	            addParTabela(tColetivo, "Nome do Grupo:", rs.getString("nome_coletivo"), "Integrantes:", String.valueOf(rs.getInt("qtd_integrantes")));
	            addParTabela(tColetivo, "Pseudônimo:", rs.getString("pseudonimo"), "Cód. CAE:", rs.getString("cod_cae"));
	            addParTabela(tColetivo, "Cadastrado em:", rs.getTimestamp("data_cadastro") != null ? sdf.format(rs.getTimestamp("data_cadastro")) : "-", "Por:", rs.getString("cadastrado_por"));
	            addParTabela(tColetivo, "Atualizado em:", rs.getTimestamp("data_atualizacao") != null ? sdf.format(rs.getTimestamp("data_atualizacao")) : "-", "Por:", rs.getString("atualizado_por"));
	            document.add(tColetivo);

	            document.add(criarCabecalhoSecao("2. COMPOSIÇÃO / INTEGRANTES"));
	            // The member table is fetched per coletivo with its numeric id, on the same
	            // connection as the outer result set.
	            document.add(criarTabelaIntegrantesPdf(conn, rs.getInt("id_coletivo")));
	        }
	    }
	}

	/**
	 * Lists members of one coletivo ordered by name. Entry and exit dates are read as strings and
	 * printed as the database returns them; a null exit date prints "-".
	 */
	private PdfPTable criarTabelaIntegrantesPdf(Connection conn, int idColetivo) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{1.5f, 4f, 1.5f, 1.5f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);

	    String[] cab = {"Cód. Titular", "Nome do Integrante", "Entrada", "Saída"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }

	    String sql = "SELECT t.codigo, t.nome_completo, m.data_entrada, m.data_saida FROM tblcoletivos_membros m "
	            + "JOIN tbltitulares t ON m.id_titular = t.id_titular WHERE m.id_coletivo = ? ORDER BY t.nome_completo ASC";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idColetivo);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("codigo"));
	                addCellData(table, rs.getString("nome_completo"));
	                addCellData(table, rs.getString("data_entrada"));
	                addCellData(table, rs.getString("data_saida"));
	            }
	        }
	    }

	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum integrante vinculado.", fontValor));
	        c.setColspan(4);
	        table.addCell(c);
	    }
	    return table;
	}

	/**
	 * Writes one landscape table of works. DISTINCT collapses the repeats caused by joining one
	 * row per author. With the titular filter, the WHERE on a.id_titular drops works lacking that
	 * author, so the left join acts like an inner one; without it, works with no authors still
	 * appear.
	 */
	private void gerarConteudoSinteticoObras(Document document, Connection conn) throws Exception {
	    adicionarLogoSistema(document);
	    
	    Paragraph titulo = new Paragraph("RELATÓRIO SINTÉTICO DE OBRAS MUSICAIS", fontTitulo);
	    titulo.setAlignment(Element.ALIGN_CENTER);
	    titulo.setSpacingAfter(20);
	    document.add(titulo);

	    float[] columnWidths = {1.5f, 4f, 2f, 2f, 2f, 1.5f, 1.5f};
	    PdfPTable table = new PdfPTable(columnWidths);
	    table.setWidthPercentage(100f);

	    String[] cabecalhos = {"Código", "Título Principal", "ISWC", "Cód. ECAD", "Gênero", "Tipo", "Situação"};
	    for (String cabec : cabecalhos) {
	        PdfPCell cell = new PdfPCell(new Phrase(cabec, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        cell.setPadding(5);
	        table.addCell(cell);
	    }

	    StringBuilder sql = new StringBuilder("SELECT DISTINCT o.id, o.codigo_obra, o.titulo, o.iswc, o.cod_ecad, o.genero, o.tipo_obra, o.situacao ");
	    sql.append("FROM tblobras o ");
	    sql.append("LEFT JOIN tblobras_autores a ON o.id = a.id_obra ");
	    sql.append("WHERE 1=1 ");
	    
	    // The titular id is appended as an int literal, so the year is always parameter 1.
	    if (idTitularFiltro > 0) sql.append("AND a.id_titular = ").append(idTitularFiltro).append(" ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(o.data_cadastro) = ? ");
	    
	    sql.append("ORDER BY o.titulo ASC");

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {
	        
	            while (rs.next()) {
	                addCellData(table, rs.getString("codigo_obra"));
	                addCellData(table, rs.getString("titulo"));
	                addCellData(table, rs.getString("iswc"));
	                addCellData(table, rs.getString("cod_ecad"));
	                addCellData(table, rs.getString("genero"));
	                addCellData(table, rs.getString("tipo_obra"));
	                addCellData(table, rs.getString("situacao"));
	            }
	        }
	    }
	    
	    document.add(table);
	}
	
	/**
	 * Writes one page per work with identification, composition, subtitles, AI use, authors and
	 * references. The self-join fetches the title of the original work, and DISTINCT removes the
	 * per-author duplicates that the author join creates.
	 */
	private void gerarConteudoAnaliticoObras(Document document, Connection conn) throws Exception {
	    StringBuilder sql = new StringBuilder("SELECT DISTINCT o.*, orig.titulo AS titulo_original ");
	    sql.append("FROM tblobras o ");
	    sql.append("LEFT JOIN tblobras_autores a ON o.id = a.id_obra ");
	    sql.append("LEFT JOIN tblobras orig ON o.id_obra_original = orig.id ");
	    sql.append("WHERE 1=1 ");
	    
	    if (idTitularFiltro > 0) sql.append("AND a.id_titular = ").append(idTitularFiltro).append(" ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(o.data_cadastro) = ? ");
	    
	    sql.append("ORDER BY o.titulo ASC");

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	    boolean primeiraPagina = true;

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {

	            while (rs.next()) {
	                if (!primeiraPagina) document.newPage();
	                primeiraPagina = false;

	                // Adiciona o Logo na página analítica Individual da Obra
	                adicionarLogoSistema(document);

	                // The work id drives every per-work sub-query below.
	                int idObra = rs.getInt("id");

	                Paragraph titulo = new Paragraph("RELATÓRIO ANALÍTICO DA OBRA MUSICAL", fontTitulo);
	                titulo.setAlignment(Element.ALIGN_CENTER);
	                titulo.setSpacingAfter(20);
	                document.add(titulo);

	                if (idTitularFiltro > 0) {
	                    document.add(criarCabecalhoSecao("FILTRO: DADOS DO TITULAR SELECIONADO"));
	                    PdfPTable tFiltro = criarTabelaGrade();
	                    addParTabela(tFiltro, "Código:", titFiltroCodigo, "Nome Completo:", titFiltroNome);
	                    addParTabela(tFiltro, "CPF/CNPJ:", titFiltroCpf, "Tipo Pessoa:", titFiltroTipo);
	                    document.add(tFiltro);
	                }

	                document.add(criarCabecalhoSecao("1. DADOS DE IDENTIFICAÇÃO (OBRA)"));
	                PdfPTable tObra = criarTabelaGrade();
	                addParTabela(tObra, "Código da Obra:", rs.getString("codigo_obra"), "Situação:", rs.getString("situacao"));
	                addParTabela(tObra, "Título Principal:", rs.getString("titulo"), "Gênero:", rs.getString("genero"));
	                addParTabela(tObra, "ISWC:", rs.getString("iswc"), "Cód. ECAD:", rs.getString("cod_ecad"));
	                addParTabela(tObra, "Tipo de Obra:", rs.getString("tipo_obra"), "Resp. Cadastro:", rs.getString("responsavel_cadastro"));
	                // getBoolean reads SQL NULL as false, so an unset flag prints "Não".
	                addParTabela(tObra, "Obra Nacional:", rs.getBoolean("nacional") ? "Sim" : "Não", "Instrumental:", rs.getBoolean("instrumental") ? "Sim" : "Não");
	                addParTabela(tObra, "Data de Criação:", rs.getDate("data_criacao") != null ? sdf.format(rs.getDate("data_criacao")) : "-", "Uso de I.A.:", rs.getString("uso_ia"));
	                document.add(tObra);

	                document.add(criarCabecalhoSecao("2. COMPOSIÇÃO DA OBRA"));
	                PdfPTable tComp = criarTabelaGrade();
	                boolean isComposta = rs.getBoolean("eh_obra_composta");
	                // The composition type is shown only for composite works; otherwise "-".
	                addParTabela(tComp, "Obra Composta?", isComposta ? "Sim" : "Não", "Tipo de Composição:", isComposta ? rs.getString("tipo_obra_composta") : "-");
	                // The original title is shown only when the work is composite and the
	                // self-join found the original.
	                addParTabela(tComp, "Obra Original Relacionada:", (isComposta && rs.getString("titulo_original") != null) ? rs.getString("titulo_original") : "-", "", "");
	                document.add(tComp);

	                document.add(criarCabecalhoSecao("3. SUBTÍTULOS DA OBRA"));
	                document.add(criarTabelaSubtitulosPdf(conn, idObra));

	                document.add(criarCabecalhoSecao("4. DETALHAMENTO DE USO DE IA DA OBRA"));
	                // This rule is the reverse of the fonograma one: only "Não", ignoring case,
	                // hides the table, so null or any other value shows it.
	                if (!"Não".equalsIgnoreCase(rs.getString("uso_ia"))) {
	                    document.add(criarTabelaIAObrasPdf(conn, idObra));
	                } else {
	                    Paragraph pInfo = new Paragraph("  * O uso de Inteligência Artificial não foi declarado.", fontValor);
	                    pInfo.setSpacingAfter(10f);
	                    document.add(pInfo);
	                }

	                document.add(criarCabecalhoSecao("5. TITULARES DA OBRA (COMPOSIÇÃO E RATEIO)"));
	                document.add(criarTabelaAutoresObrasPdf(conn, idObra));

	                document.add(criarCabecalhoSecao("6. REFERÊNCIAS AUTORAIS"));
	                document.add(criarTabelaReferenciasPdf(conn, idObra));
	            }
	        }
	    }
	}
	
	/**
	 * A single-column list of subtitles for one work; with one column, the empty-case cell needs
	 * no colspan.
	 */
	private PdfPTable criarTabelaSubtitulosPdf(Connection conn, int idObra) throws Exception {
	    PdfPTable table = new PdfPTable(1);
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    PdfPCell header = new PdfPCell(new Phrase("Subtítulo", fontLabel));
	    header.setBackgroundColor(BaseColor.LIGHT_GRAY);
	    table.addCell(header);
	    
	    String sql = "SELECT subtitulo FROM tblobras_subtitulos WHERE id_obra = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idObra);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("subtitulo"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum subtítulo cadastrado.", fontValor));
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists AI elements, tools and prompts for one work, keyed by numeric work id; the placeholder
	 * spans the three columns when there are none.
	 */
	private PdfPTable criarTabelaIAObrasPdf(Connection conn, int idObra) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{1.5f, 1.5f, 4f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Elemento", "Ferramenta", "Prompt Utilizado"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT elemento, ferramenta, prompt FROM tblobras_ia WHERE id_obra = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idObra);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                table.addCell(new Phrase(rs.getString("elemento"), fontValor));
	                table.addCell(new Phrase(rs.getString("ferramenta"), fontValor));
	                table.addCell(new Phrase(rs.getString("prompt"), fontValor));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum detalhamento salvo.", fontValor));
	        c.setColspan(3);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists the titulares of one work with their principal pseudonym, category and share. The left
	 * join on is_principal = 1 yields "-" when there is none, and one row per matching principal
	 * pseudonym otherwise. The share gets a percent sign, so 50 becomes "50,00%".
	 */
	private PdfPTable criarTabelaAutoresObrasPdf(Connection conn, int idObra) throws Exception {
	    // Titular, Pseudônimo, Categoria, Porcentagem
	    PdfPTable table = new PdfPTable(new float[]{3.5f, 2f, 1.5f, 1f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Nome Completo do Titular", "Pseudônimo", "Categoria", "Part. (%)"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    // Traz junto o pseudônimo principal do titular, quando houver
	    String sql = "SELECT t.nome_completo, p.nome_pseudonimo, a.categoria, a.porcentagem " +
	                 "FROM tblobras_autores a " +
	                 "INNER JOIN tbltitulares t ON a.id_titular = t.id_titular " +
	                 "LEFT JOIN tbltitulares_pseudonimos p ON t.id_titular = p.id_titular AND p.is_principal = 1 " +
	                 "WHERE a.id_obra = ?";
	                 
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idObra);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                table.addCell(new Phrase(rs.getString("nome_completo"), fontValor));
	                table.addCell(new Phrase(rs.getString("nome_pseudonimo") != null ? rs.getString("nome_pseudonimo") : "-", fontValor));
	                table.addCell(new Phrase(rs.getString("categoria"), fontValor));
	                table.addCell(new Phrase(String.format(new Locale("pt", "BR"), "%.2f", rs.getDouble("porcentagem")) + "%" ,fontValor));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum titular vinculado.", fontValor));
	        c.setColspan(4);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists the authorial references of one work in two columns, with a spanning placeholder when
	 * there are none.
	 */
	private PdfPTable criarTabelaReferenciasPdf(Connection conn, int idObra) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{4f, 2f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Referência Autoral", "Tipo"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT referencia, tipo FROM tblobras_referenciaautoral WHERE id_obra = ?";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idObra);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, rs.getString("referencia"));
	                addCellData(table, rs.getString("tipo"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhuma referência vinculada.", fontValor));
	        c.setColspan(2);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Writes one landscape table of releases with their track count from a correlated subquery,
	 * newest release first.
	 */
	private void gerarConteudoSinteticoDistribuicao(Document document, Connection conn) throws Exception {
	    adicionarLogoSistema(document);
	    
	    Paragraph titulo = new Paragraph("RELATÓRIO SINTÉTICO DE DISTRIBUIÇÕES DIGITAIS", fontTitulo);
	    titulo.setAlignment(Element.ALIGN_CENTER);
	    titulo.setSpacingAfter(20);
	    document.add(titulo);

	    // Tabela listando os releases cadastrados com a quantidade de faixas
	    float[] columnWidths = {1.5f, 4f, 2f, 2f, 2f, 1.5f, 1.5f};
	    PdfPTable table = new PdfPTable(columnWidths);
	    table.setWidthPercentage(100f);

	    String[] cabecalhos = {"Código", "Nome do Release / Álbum", "UPC", "Tipo", "Lançamento", "Situação", "Qtd Faixas"};
	    for (String cabec : cabecalhos) {
	        PdfPCell cell = new PdfPCell(new Phrase(cabec, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        cell.setPadding(5);
	        table.addCell(cell);
	    }

	    StringBuilder sql = new StringBuilder("SELECT d.id, d.codigo_distribuicao, d.nome_distribuicao, d.codigo_upc, d.tipo_distribuicao, d.data_lancamento, d.situacao, ");
	    sql.append("(SELECT COUNT(*) FROM tbldistribuicao_faixas f WHERE f.id_distribuicao = d.id) AS qtd_faixas ");
	    sql.append("FROM tbldistribuicoes d ");
	    sql.append("WHERE 1=1 ");
	    
	    // The titular filter also requires the release's artist of origin to be of type 'Titular',
	    // so an id that matches a release of another origin does not select it.
	    if (idTitularFiltro > 0) sql.append("AND d.id_artista = ").append(idTitularFiltro).append(" AND d.tipo_artista_origem = 'Titular' ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(d.data_lancamento) = ? ");
	    
	    sql.append("ORDER BY d.data_lancamento DESC");

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {
	        
	            while (rs.next()) {
	                addCellData(table, rs.getString("codigo_distribuicao"));
	                addCellData(table, rs.getString("nome_distribuicao"));
	                addCellData(table, rs.getString("codigo_upc"));
	                addCellData(table, rs.getString("tipo_distribuicao"));
	                addCellData(table, rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "-");
	                addCellData(table, rs.getString("situacao"));
	                // The count is read as a string; it is never null, since COUNT returns zero
	                // for releases without tracks.
	                addCellData(table, rs.getString("qtd_faixas"));
	            }
	        }
	    }
	    
	    document.add(table);
	}
	
	private void gerarConteudoAnaliticoDistribuicao(Document document, Connection conn) throws Exception {
	    StringBuilder sql = new StringBuilder("SELECT * FROM tbldistribuicoes WHERE 1=1 ");
	    
	    if (idTitularFiltro > 0) sql.append("AND id_artista = ").append(idTitularFiltro).append(" AND tipo_artista_origem = 'Titular' ");
	    if (anoFiltro != null && !anoFiltro.isEmpty()) sql.append("AND YEAR(data_lancamento) = ? ");
	    
	    sql.append("ORDER BY data_lancamento DESC");

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	    boolean primeiraPagina = true;

	    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
	        if (anoFiltro != null && !anoFiltro.isEmpty()) ps.setString(1, anoFiltro);
	        try (ResultSet rs = ps.executeQuery()) {

	            while (rs.next()) {
	                if (!primeiraPagina) document.newPage();
	                primeiraPagina = false;

	                adicionarLogoSistema(document);

	                int idDistribuicao = rs.getInt("id");

	                Paragraph titulo = new Paragraph("RELATÓRIO ANALÍTICO DE DISTRIBUIÇÃO", fontTitulo);
	                titulo.setAlignment(Element.ALIGN_CENTER);
	                titulo.setSpacingAfter(20);
	                document.add(titulo);

	                if (idTitularFiltro > 0) {
	                    // Only the code and name of the filtered titular are shown here, not the
	                    // document number and person type.
	                    document.add(criarCabecalhoSecao("FILTRO: ARTISTA PRINCIPAL (TITULAR/COLETIVO)"));
	                    PdfPTable tFiltro = criarTabelaGrade();
	                    addParTabela(tFiltro, "Código do Filtro:", titFiltroCodigo, "Nome do Artista:", titFiltroNome);
	                    document.add(tFiltro);
	                }

	                document.add(criarCabecalhoSecao("1. IDENTIFICAÇÃO E METADADOS DO RELEASE"));
	                PdfPTable tDist = criarTabelaGrade();
	                addParTabela(tDist, "Cód. Distribuição:", rs.getString("codigo_distribuicao"), "Situação:", rs.getString("situacao"));
	                // Release and registration dates print as dd/MM/yyyy, or "-" when null.
	                addParTabela(tDist, "Nome / Título:", rs.getString("nome_distribuicao"), "Data Lançamento:", rs.getDate("data_lancamento") != null ? sdf.format(rs.getDate("data_lancamento")) : "-");
	                addParTabela(tDist, "Código UPC:", rs.getString("codigo_upc"), "Tipo Distribuição:", rs.getString("tipo_distribuicao"));
	                addParTabela(tDist, "Vários Artistas (VA):", rs.getBoolean("varios_artistas") ? "Sim" : "Não", "Instrumental:", rs.getBoolean("instrumental") ? "Sim" : "Não");
	                addParTabela(tDist, "Gênero Primário:", rs.getString("genero_primario"), "Gênero Secundário:", rs.getString("genero_secundario"));
	                addParTabela(tDist, "Idioma Principal:", rs.getString("idioma"), "Data do Cadastro:", rs.getDate("data_cadastro") != null ? sdf.format(rs.getDate("data_cadastro")) : "-");
	                document.add(tDist);

	                document.add(criarCabecalhoSecao("2. SELOS E DIREITOS AUTORAIS / FONOGRÁFICOS"));
	                PdfPTable tSelos = criarTabelaGrade();
	                addParTabela(tSelos, "Selo Copyright (C):", rs.getString("selo_copyright"), "Ano Copyright:", rs.getString("ano_copyright"));
	                addParTabela(tSelos, "Selo Produção (P):", rs.getString("selo_producao"), "Ano Produção:", rs.getString("ano_producao"));
	                document.add(tSelos);

	                document.add(criarCabecalhoSecao("3. TRACKLIST (FAIXAS DO ÁLBUM/SINGLE)"));
	                document.add(criarTabelaFaixasDistribuicaoPdf(conn, idDistribuicao));

	                document.add(criarCabecalhoSecao("4. CRÉDITOS ESPECÍFICOS E METADADOS POR FAIXA"));
	                document.add(criarTabelaMetadadosFaixasPdf(conn, idDistribuicao));
	            }
	        }
	    }
	}
	
	/**
	 * Lists the tracks of one release in track-number order; a NULL track number prints "0", since
	 * getInt reads NULL as 0.
	 */
	private PdfPTable criarTabelaFaixasDistribuicaoPdf(Connection conn, int idDistribuicao) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{0.8f, 3.5f, 2f, 2.5f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Faixa", "Título do Fonograma", "ISRC", "Artista da Faixa"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT numero_faixa, titulo_faixa, isrc, nome_artista FROM tbldistribuicao_faixas WHERE id_distribuicao = ? ORDER BY numero_faixa ASC";
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idDistribuicao);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, String.valueOf(rs.getInt("numero_faixa")));
	                addCellData(table, rs.getString("titulo_faixa"));
	                addCellData(table, rs.getString("isrc"));
	                addCellData(table, rs.getString("nome_artista"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhuma faixa vinculada a este release.", fontValor));
	        c.setColspan(4);
	        table.addCell(c);
	    }
	    return table;
	}
	
	/**
	 * Lists per-track credits, joined to tracks so only credits of this release appear, sorted by
	 * track number then by attribution. Tracks without credits are absent because of the inner
	 * join.
	 */
	private PdfPTable criarTabelaMetadadosFaixasPdf(Connection conn, int idDistribuicao) throws Exception {
	    PdfPTable table = new PdfPTable(new float[]{1f, 3f, 2f, 3f});
	    table.setWidthPercentage(100);
	    table.setSpacingAfter(15f);
	    
	    String[] cab = {"Faixa", "Título", "Função / Atribuição", "Nome Creditado"};
	    for (String c : cab) {
	        PdfPCell cell = new PdfPCell(new Phrase(c, fontLabel));
	        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
	        table.addCell(cell);
	    }
	    
	    String sql = "SELECT f.numero_faixa, f.titulo_faixa, m.atribuicao, m.nome " +
	                 "FROM tbldistribuicao_faixas_metadados m " +
	                 "INNER JOIN tbldistribuicao_faixas f ON m.id_faixa = f.id_faixa " +
	                 "WHERE f.id_distribuicao = ? " +
	                 "ORDER BY f.numero_faixa ASC, m.atribuicao ASC";
	                 
	    boolean hasData = false;
	    try (PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setInt(1, idDistribuicao);
	        try (ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                hasData = true;
	                addCellData(table, String.valueOf(rs.getInt("numero_faixa")));
	                addCellData(table, rs.getString("titulo_faixa"));
	                addCellData(table, rs.getString("atribuicao"));
	                addCellData(table, rs.getString("nome"));
	            }
	        }
	    }
	    
	    if (!hasData) {
	        PdfPCell c = new PdfPCell(new Phrase("Nenhum crédito específico adicionado às faixas.", fontValor));
	        c.setColspan(4);
	        table.addCell(c);
	    }
	    return table;
	}

	/**
	 * Standard data cell for all tables: null becomes "-", and padding 4 keeps rows compact.
	 */
	private void addCellData(PdfPTable table, String text) {
		PdfPCell cell = new PdfPCell(new Phrase(text != null ? text : "-", fontValor));
		cell.setPadding(4);
		table.addCell(cell);
	}

	/**
	 * Label-value grid with four columns in the order label, value, label, value; each
	 * addParTabela call fills exactly one row of it.
	 */
	private PdfPTable criarTabelaGrade() {
		PdfPTable t = new PdfPTable(new float[] { 1.2f, 2.5f, 1.2f, 2.5f });
		t.setWidthPercentage(100);
		t.setSpacingAfter(15f);
		return t;
	}

	/**
	 * Adds one borderless row of two label-value pairs. A null value prints "-". An empty or null
	 * second label replaces the second pair with one blank cell spanning two columns, so the row
	 * still totals four cells and later rows stay aligned.
	 */
	private void addParTabela(PdfPTable table, String lbl1, String val1, String lbl2, String val2) {
		PdfPCell c1 = new PdfPCell(new Phrase(lbl1, fontLabel));
		c1.setBorder(Rectangle.NO_BORDER);
		table.addCell(c1);
		PdfPCell c2 = new PdfPCell(new Phrase(val1 != null ? val1 : "-", fontValor));
		c2.setBorder(Rectangle.NO_BORDER);
		table.addCell(c2);
		if (lbl2 != null && !lbl2.isEmpty()) {
			PdfPCell c3 = new PdfPCell(new Phrase(lbl2, fontLabel));
			c3.setBorder(Rectangle.NO_BORDER);
			table.addCell(c3);
			PdfPCell c4 = new PdfPCell(new Phrase(val2 != null ? val2 : "-", fontValor));
			c4.setBorder(Rectangle.NO_BORDER);
			table.addCell(c4);
		} else {
			PdfPCell empty = new PdfPCell();
			empty.setColspan(2);
			empty.setBorder(Rectangle.NO_BORDER);
			table.addCell(empty);
		}
	}

	/**
	 * A section heading is a one-cell table whose only border is the bottom one, drawing an
	 * underline across the full width.
	 */
	private PdfPTable criarCabecalhoSecao(String titulo) {
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.setSpacingBefore(10f);
		table.setSpacingAfter(5f);
		PdfPCell cell = new PdfPCell(new Phrase(titulo, fontSecao));
		cell.setPadding(6);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidthBottom(1f);
		table.addCell(cell);
		return table;
	}

	/**
	 * Page event that draws the footer at the end of each page: version on the left, user and
	 * generation time on the right, and a rule above them.
	 */
	class RodapePDF extends PdfPageEventHelper {
		private String usuario;
		private String versao;
		private BaseFont baseFontRodape;

		public RodapePDF(String usuario, String versao) {
			this.usuario = usuario;
			this.versao = versao;
			try {
				// Helvetica Oblique with CP1252 covers the Portuguese accents; if creation fails
				// the font stays null and onEndPage draws nothing.
				baseFontRodape = BaseFont.createFont(BaseFont.HELVETICA_OBLIQUE, BaseFont.CP1252, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called by iText as each page is finished. The text sits 15 points below the bottom
		 * margin and the rule 5 points below it, which is why the document uses a 40-point bottom
		 * margin.
		 */
		public void onEndPage(PdfWriter writer, Document document) {
			if (baseFontRodape == null)
				return;
			PdfContentByte cb = writer.getDirectContent();
			cb.beginText();
			cb.setFontAndSize(baseFontRodape, 8);
			cb.showTextAligned(Element.ALIGN_LEFT, "SIGMUS Gestor - v" + versao, document.left(),
					document.bottom() - 15, 0);
			// The timestamp is formatted in Brazilian Portuguese with the month name and time to
			// the second, and is taken again for each page, so pages of a long report can show
			// different seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'às' HH:mm:ss", new Locale("pt", "BR"));
			String rodapeData = "Relatório gerado por " + usuario + " em " + sdf.format(new Date());
			cb.showTextAligned(Element.ALIGN_RIGHT, rodapeData, document.right(), document.bottom() - 15, 0);
			cb.endText();
			cb.moveTo(document.left(), document.bottom() - 5);
			cb.lineTo(document.right(), document.bottom() - 5);
			cb.stroke();
		}
	}

	/**
	 * Called from done() on the event thread once the file is complete. It loads the whole PDF
	 * with PDFBox, builds thumbnails before the full pages, then sets the page label. Failures are
	 * shown in a dialog.
	 */
	private void carregarPDFnoViewer() {
		try {
			pdfDocument = PDDocument.load(arquivoPdfTemp);
			pdfRenderer = new PDFRenderer(pdfDocument);
			lblStatus.setText("Renderizando visualização... PDF contém " + pdfDocument.getNumberOfPages() + " páginas.");
			renderizarThumbnails();
			renderizarPaginasViewer();
			lblStatus.setText("Relatório Carregado com Sucesso.");
			atualizarInfosNavegacao();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Erro ao carregar PDF na tela: " + e.getMessage());
		}
	}

	/**
	 * Re-renders every page at 100 times the zoom in DPI, so zoom 1.4 renders at 140 DPI and a
	 * portrait A4 page at zoom 1.0 is about 827 by 1169 pixels. All pages are rebuilt on each
	 * call, on the event thread.
	 */
	private void renderizarPaginasViewer() {
		pnlFundoViewer.removeAll();
		try {
			for (int i = 0; i < pdfDocument.getNumberOfPages(); i++) {
				BufferedImage img = pdfRenderer.renderImageWithDPI(i, 100 * currentZoom);
				JLabel lblPage = new JLabel(new ImageIcon(img));
				lblPage.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(10, 10, 10, 10),
						BorderFactory.createLineBorder(Color.BLACK, 1)));
				// Each page label goes in a transparent centred FlowLayout panel, so the page
				// keeps its preferred size and stays centred inside the vertical box.
				JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
				wrapper.setOpaque(false);
				wrapper.add(lblPage);
				pnlFundoViewer.add(wrapper);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		pnlFundoViewer.revalidate();
		pnlFundoViewer.repaint();
	}

	/**
	 * Renders each page at a low 30 DPI, then scales it to 100 pixels wide; the height of -1 keeps
	 * the aspect ratio. Any rendering failure is ignored and leaves the thumbnails made up to that
	 * point.
	 */
	private void renderizarThumbnails() {
		pnlThumbnails.removeAll();
		try {
			for (int i = 0; i < pdfDocument.getNumberOfPages(); i++) {
				BufferedImage img = pdfRenderer.renderImageWithDPI(i, 30);
				java.awt.Image scaled = img.getScaledInstance(100, -1, java.awt.Image.SCALE_SMOOTH);
				JLabel lblThumb = new JLabel(new ImageIcon(scaled));
				lblThumb.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
				lblThumb.setCursor(new Cursor(Cursor.HAND_CURSOR));
				// The loop index is copied into a final local so the listener below captures this
				// thumbnail's page.
				final int pIndex = i;
				lblThumb.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent evt) {
						// Clicking a thumbnail sets the current page and scrolls the page area to
						// the wrapper at the same index.
						paginaAtual = pIndex;
						atualizarInfosNavegacao();
						Component c = pnlFundoViewer.getComponent(pIndex);
						pnlFundoViewer.scrollRectToVisible(c.getBounds());
					}
				});
				JPanel pnl = new JPanel(new BorderLayout(0, 5));
				pnl.setBackground(Color.WHITE);
				pnl.add(lblThumb, BorderLayout.CENTER);
				JLabel lPag = new JLabel("Pág " + (i + 1), SwingConstants.CENTER);
				lPag.setFont(new java.awt.Font("Arial", 0, 10));
				pnl.add(lPag, BorderLayout.SOUTH);
				pnlThumbnails.add(pnl);
			}
		} catch (Exception e) {
		}
		pnlThumbnails.revalidate();
		pnlThumbnails.repaint();
	}

	/**
	 * Changes the zoom by the given step and clamps it to 0.5 to 3.0; from 1.0, three zoom-out
	 * clicks give 0.4, which is raised to 0.5. Does nothing before the PDF is loaded.
	 */
	private void aplicarZoom(float diferenca) {
		if (pdfDocument == null)
			return;
		currentZoom += diferenca;
		if (currentZoom < 0.5f)
			currentZoom = 0.5f;
		if (currentZoom > 3.0f)
			currentZoom = 3.0f;
		lblStatus.setText("Aplicando Zoom (" + (int) (currentZoom * 100) + "%)...");
		// The re-render is queued so the "Aplicando Zoom" status can be painted before the slow
		// rendering starts.
		SwingUtilities.invokeLater(() -> {
			renderizarPaginasViewer();
			lblStatus.setText("Zoom Atualizado.");
		});
	}

	/**
	 * Moves by dir pages, clamps to the first and last page, updates the label and scrolls the
	 * page area to the matching wrapper.
	 */
	private void navegarPagina(int dir) {
		if (pdfDocument == null)
			return;
		paginaAtual += dir;
		if (paginaAtual < 0)
			paginaAtual = 0;
		if (paginaAtual >= pdfDocument.getNumberOfPages())
			paginaAtual = pdfDocument.getNumberOfPages() - 1;
		atualizarInfosNavegacao();
		pnlFundoViewer.scrollRectToVisible(pnlFundoViewer.getComponent(paginaAtual).getBounds());
	}

	/**
	 * Shows the page number one-based, so index 0 of 5 pages reads " Pág: 1 / 5 ".
	 */
	private void atualizarInfosNavegacao() {
		if (pdfDocument == null)
			return;
		lblPaginaAtual.setText(" Pág: " + (paginaAtual + 1) + " / " + pdfDocument.getNumberOfPages() + " ");
	}

	/**
	 * Prints the loaded document through PDFBox's pageable adapter; cancelling the print dialog
	 * does nothing, and errors are reported in a dialog.
	 */
	private void imprimirPDF() {
		if (pdfDocument == null)
			return;
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPageable(new PDFPageable(pdfDocument));
			if (job.printDialog()) {
				job.print();
				JOptionPane.showMessageDialog(this, "Impressão enviada com sucesso!");
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage());
		}
	}

	/**
	 * Copies the temporary PDF to a file chosen by the user. The default name drops spaces from
	 * the report type, so "Obras Musicais" gives "Relatorio_ObrasMusicais.pdf", and ".pdf" is
	 * appended when the chosen name lacks it in any case. An existing file is replaced without
	 * asking.
	 */
	private void exportarPDF() {
		if (arquivoPdfTemp == null || !arquivoPdfTemp.exists())
			return;
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Salvar Relatório PDF");
		fc.setFileFilter(new FileNameExtensionFilter("Arquivo PDF (*.pdf)", "pdf"));
		fc.setSelectedFile(new File("Relatorio_" + tipoRelatorio.replace(" ", "") + ".pdf"));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File destino = fc.getSelectedFile();
			if (!destino.getName().toLowerCase().endsWith(".pdf")) {
				destino = new File(destino.getAbsolutePath() + ".pdf");
			}
			try {
				Files.copy(arquivoPdfTemp.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
				JOptionPane.showMessageDialog(this, "PDF exportado com sucesso em:\n" + destino.getAbsolutePath());
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Erro ao salvar: " + e.getMessage());
			}
		}
	}

	/**
	 * Releases the PDFBox document; errors while closing are ignored. The temporary file itself
	 * stays until the JVM exits.
	 */
	private void fecharRecursosPDF() {
		try {
			if (pdfDocument != null)
				pdfDocument.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to the system's native look and feel; if that fails, the current look and feel
	 * stays.
	 */
	private void aplicarTemaWindows() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}
}
