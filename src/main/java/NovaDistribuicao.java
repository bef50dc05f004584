/*
 * Runs a Swing internal form that registers a new digital distribution, with three tabs: the
 * distribution's own data, a track list with per-track credits, and a cover image. Tracks are
 * built one at a time in the right-hand form, turned into DTOs in listaFaixas, and mirrored row by
 * row in modelFaixas. On save, a SwingWorker uploads the cover and any local audio files over an
 * FTP URL. It then inserts the distribution, its tracks and their credits in one JDBC transaction.
 * Connection settings come from a remote properties file that is fetched once, cached, and has its
 * passwords AES-decrypted.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class NovaDistribuicao extends JInternalFrame {
	/**
	 * Location of the properties file that carregarConfig reads; it supplies the db.* keys for
	 * getConexao and the ftp.* keys for uploadParaFTP.
	 */
	private static final String URL_PARAMETROS = "http://aplicacao.example/sigmus/includes/parametros.php";
	/**
	 * The bytes of this string, in the platform charset, are used directly as the AES key in
	 * decrypt, so their count must be a valid AES key length (16, 24 or 32); otherwise Cipher.init
	 * throws and decrypt hands back its input unchanged.
	 */
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
	private final Color AZUL_LABEL = new Color(0, 0, 128);
	/**
	 * Null until the first carregarConfig call succeeds; after that it is shared by the EDT and
	 * every SwingWorker thread, which is why carregarConfig is synchronized.
	 */
	private Properties cachedProps = null;
	private String usuarioLogado;
	private boolean isInserindo = true;

	// --- COMPONENTES UI ---
	private JTabbedPane tabbedPane;
	private JButton btnNovo, btnSalvar, btnCancelar, btnFechar;
	
	// Aba 1: Distribuição
	private JTextField txtCodigo, txtNomeDistribuicao, txtUpc, txtArtistaPrincipal;
	private JComboBox<String> cboTipoDistribuicao, cboSituacao, cboVariosArtistas;
	private JComboBox<String> cboGeneroPrimario, cboGeneroSecundario, cboIdioma, cboInstrumental;
	private JComboBox<String> cboSeloCopyright, cboSeloProducao;
	private JTextField txtAnoCopyright, txtAnoProducao;
	private JFormattedTextField txtDataLancamento;
	private JButton btnBuscaArtista;

	// Aba 2: Faixas
	private JTable tblFaixas;
	/**
	 * Kept index-aligned with listaFaixas: row i of this model shows the DTO at position i, and
	 * column 0 always equals that DTO's numero.
	 */
	private DefaultTableModel modelFaixas;
	private JTextField txtTituloFaixa, txtIsrcFaixa, txtArtistaFaixa, txtCaminhoAudioFaixa;
	private JComboBox<String> cboCoverFaixa;
	private JButton btnBuscaFonograma, btnSelecionarAudio, btnAddFaixa, btnLimparFaixa, btnRemoverFaixa;
	/**
	 * -1 means no phonogram has been picked yet; acaoConfirmarFaixa refuses to add a track in that
	 * state, and limparCamposFaixa puts it back to -1 after every add.
	 */
	private int idFonogramaSelecionado = -1; // ID do fonograma origem

	// Sub-tabela de créditos da Faixa específica
	private JTable tblCreditosFaixa;
	/**
	 * Holds only the credits of the track being edited; acaoConfirmarFaixa copies its rows into
	 * the DTO and then clears it.
	 */
	private DefaultTableModel modelCreditosFaixa;
	private JButton btnAddCredito, btnRemCredito;

	// Aba 3: Artwork
	private JLabel lblPreviewCapa;
	private JTextField txtCaminhoArtwork;
	private JButton btnSelecionarCapa;
	
	/**
	 * Hidden until acaoSalvar starts; during the upload it shows the latest step text published by
	 * the worker.
	 */
	private JProgressBar barraProgresso;

	// Variáveis de Estado
	private int idArtistaSelecionado = -1;
	/**
	 * Third value returned by the artist search; stored as tipo_artista_origem next to the artist
	 * id.
	 */
	private String tipoArtistaSelecionado = "";
	private List<DistribuicaoFaixas.FaixaDTO> listaFaixas = new ArrayList<>();
	/**
	 * Null means no cover was chosen; in that case the worker skips the cover upload and
	 * caminho_artwork is saved as NULL.
	 */
	private String caminhoLocalArtwork = null;

	/**
	 * Title, then resizable false, closable true, maximizable false, iconifiable true.
	 */
	public NovaDistribuicao(String usuarioLogado) {
		super("Nova Distribuição Digital", false, true, false, true);
		this.usuarioLogado = usuarioLogado;
		// Sets the global look and feel before any component is created, so the widgets built
		// below pick it up.
		aplicarTemaWindows();
		setSize(980, 370);
		setFrameIcon(getIcone16("/icones/distribuicao/Distribuicao.png"));
		
		// The order matters: components must exist before montarLayout places them and
		// configurarEventos wires them. acaoNovo runs last because it touches nearly every field.
		inicializarComponentes();
		montarLayout();
		configurarEventos();
		// Returns at once; the combos fill later as the background queries finish.
		carregarCombosDoBanco();
		acaoNovo();
	}

	// --- INFRA ESTRUTURA ---
	private synchronized Properties carregarConfig() throws IOException {
		if (cachedProps == null) {
			Properties props = new Properties();
			URL url = new URL(URL_PARAMETROS);
			try (InputStream in = url.openStream()) { props.load(in); }
			cachedProps = props;
		}
		return cachedProps;
	}
	private Connection getConexao() throws Exception {
		Properties props = carregarConfig();
		String pass = decrypt(props.getProperty("db.pass", ""));
		String url = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
		// Every caller opens its own connection and closes it with try-with-resources.
		return DriverManager.getConnection(url, props.getProperty("db.user"), pass);
	}
	/**
	 * Base64-decodes the value, AES-decrypts it in ECB mode with PKCS5 padding, and turns the
	 * bytes into a String using the platform charset. Null or empty input is returned as is. Any
	 * failure (bad Base64, bad padding, bad key) also returns the input as is, so a value that was
	 * never encrypted passes straight through.
	 */
	private String decrypt(String str) {
		if (str == null || str.isEmpty()) return str;
		try {
			SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(Base64.getDecoder().decode(str)));
		} catch (Exception e) { return str; }
	}

	// --- UI SETUP ---
	private void inicializarComponentes() {
		// The filter keeps no state, but only the distribution name field uses it.
		UppercaseDocumentFilter uppFilter = new UppercaseDocumentFilter();

		// Toolbar
		btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
		btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
		btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
		btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

		// ABA 1
		txtCodigo = new JTextField(); txtCodigo.setEditable(false);
		txtNomeDistribuicao = new JTextField(); ((AbstractDocument)txtNomeDistribuicao.getDocument()).setDocumentFilter(uppFilter);
		txtUpc = new JTextField();
		
		cboTipoDistribuicao = new JComboBox<>();
		cboSituacao = new JComboBox<>();
		
		txtArtistaPrincipal = new JTextField(); txtArtistaPrincipal.setEditable(false);
		btnBuscaArtista = new JButton("...");
		cboVariosArtistas = new JComboBox<>(new String[]{"Não", "Sim"});
		
		// The mask fixes the slashes and accepts a digit in each # slot. An untouched field
		// therefore holds spaces and slashes, not an empty string, and acaoSalvar deals with that
		// by stripping everything but digits.
		try { txtDataLancamento = new JFormattedTextField(new MaskFormatter("##/##/####")); } catch(Exception e){}
		
		cboGeneroPrimario = new JComboBox<>();
		cboGeneroSecundario = new JComboBox<>();
		cboIdioma = new JComboBox<>();
		cboInstrumental = new JComboBox<>(new String[]{"Não", "Sim"});
		
		cboSeloCopyright = new JComboBox<>();
		cboSeloProducao = new JComboBox<>();
		// Both years start at the current year; on save, text that does not parse as an int is
		// stored as NULL.
		txtAnoCopyright = new JTextField(String.valueOf(LocalDate.now().getYear()));
		txtAnoProducao = new JTextField(String.valueOf(LocalDate.now().getYear()));

		// ABA 2: Faixas
		modelFaixas = new DefaultTableModel(new Object[]{"#", "Título", "ISRC"}, 0) { public boolean isCellEditable(int r, int c){ return false; } };
		tblFaixas = new JTable(modelFaixas);
		
		txtTituloFaixa = new JTextField(); 
		// ISRC, artist and audio path can only be filled by the phonogram search and the file
		// chooser; the title stays editable, so the searched title can be changed before the track
		// is added.
		txtIsrcFaixa = new JTextField(); txtIsrcFaixa.setEditable(false);
		txtArtistaFaixa = new JTextField(); txtArtistaFaixa.setEditable(false);
		txtCaminhoAudioFaixa = new JTextField(); txtCaminhoAudioFaixa.setEditable(false);
		cboCoverFaixa = new JComboBox<>(new String[]{"Não", "Sim"});
		
		btnBuscaFonograma = new JButton(getIcone16("/icones/interface/Buscar.png"));
		btnSelecionarAudio = new JButton(getIcone16("/icones/interface/Adicionar.png"));
		
		btnAddFaixa = new JButton("Gravar", getIcone16("/icones/interface/Confirmar.png"));
		btnLimparFaixa = new JButton("Limpar", getIcone16("/icones/interface/Cancelar.png"));
		btnRemoverFaixa = new JButton("Remover", getIcone16("/icones/interface/Excluir.png"));

		// Créditos da Faixa
		modelCreditosFaixa = new DefaultTableModel(new Object[]{"Função", "Nome"}, 0);
		tblCreditosFaixa = new JTable(modelCreditosFaixa);
		btnAddCredito = new JButton(getIcone16("/icones/interface/Adicionar.png"));
		btnRemCredito = new JButton(getIcone16("/icones/interface/Excluir.png"));

		// ABA 3: Artwork
		txtCaminhoArtwork = new JTextField(); txtCaminhoArtwork.setEditable(false);
		btnSelecionarCapa = new JButton("Selecionar...");
		lblPreviewCapa = new JLabel("Artwork Preview", SwingConstants.CENTER);
		lblPreviewCapa.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		barraProgresso = new JProgressBar(0, 100); barraProgresso.setStringPainted(true); barraProgresso.setVisible(false);
	}

	private void montarLayout() {
		getContentPane().setLayout(new BorderLayout());
		JToolBar toolBar = new JToolBar(); toolBar.setFloatable(false);
		toolBar.add(btnNovo); toolBar.addSeparator();
		toolBar.add(btnSalvar); toolBar.add(btnCancelar);
		toolBar.addSeparator(); toolBar.add(btnFechar);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		tabbedPane = new JTabbedPane();

		// --- ABA 1: DISTRIBUIÇÃO ---
		JPanel pnlAba1 = new JPanel(new MigLayout("fillx, insets 2", "[33%][33%][33%]", "[top]"));
		
		// Col 1: Identificação
		JPanel c1 = criarPainelBordaAzul("Identificação");
		c1.setLayout(new MigLayout("fillx, insets 2", "[grow]", "[]0[]0[]0[]0[]0[]"));
		c1.add(criarLabelAzul("Nome Distribuição *"), "wrap"); c1.add(txtNomeDistribuicao, "growx, wrap");
		c1.add(criarLabelAzul("Código UPC *"), "wrap"); c1.add(txtUpc, "growx, wrap");
		c1.add(criarLabelAzul("Artista Principal *"), "wrap");
		JPanel pBusca = new JPanel(new BorderLayout()); pBusca.add(txtArtistaPrincipal, BorderLayout.CENTER); pBusca.add(btnBuscaArtista, BorderLayout.EAST);
		c1.add(pBusca, "growx, wrap");
		c1.add(criarLabelAzul("Vários Artistas?"), "wrap"); c1.add(cboVariosArtistas, "growx");

		// Col 2: Metadados
		JPanel c2 = criarPainelBordaAzul("Metadados");
		c2.setLayout(new MigLayout("fillx, insets 2", "[grow]", "[]0[]0[]0[]0[]0[]"));
		c2.add(criarLabelAzul("Tipo Distribuição"), "wrap"); c2.add(cboTipoDistribuicao, "growx, wrap");
		c2.add(criarLabelAzul("Lançamento"), "wrap"); c2.add(txtDataLancamento, "growx, wrap");
		c2.add(criarLabelAzul("Idioma"), "wrap"); c2.add(cboIdioma, "growx, wrap");
		c2.add(criarLabelAzul("Instrumental?"), "wrap"); c2.add(cboInstrumental, "growx, wrap");
		c2.add(criarLabelAzul("Situação"), "wrap"); c2.add(cboSituacao, "growx");

		// Col 3: Gêneros
		JPanel c3 = criarPainelBordaAzul("Gêneros e Direitos");
		// The second column is fixed at 50 px so the year fields sit to the right of the label
		// combos.
		c3.setLayout(new MigLayout("fillx, insets 2", "[grow][50!]", "[]0[]0[]0[]0[]0[]"));
		c3.add(criarLabelAzul("Gênero Primário"), "span 2, wrap"); c3.add(cboGeneroPrimario, "span 2, growx, wrap");
		c3.add(criarLabelAzul("Gênero Secundário"), "span 2, wrap"); c3.add(cboGeneroSecundario, "span 2, growx, wrap");
		c3.add(criarLabelAzul("Selo Copyright (C)"), "wrap"); c3.add(criarLabelAzul("Ano"), "wrap"); c3.add(cboSeloCopyright, "growx"); c3.add(txtAnoCopyright, "growx, wrap");
		c3.add(criarLabelAzul("Selo Produção (P)"), "wrap"); c3.add(criarLabelAzul("Ano"), "wrap"); c3.add(cboSeloProducao, "growx"); c3.add(txtAnoProducao, "growx");

		pnlAba1.add(c1, "growx, growy"); pnlAba1.add(c2, "growx, growy"); pnlAba1.add(c3, "growx, growy");
		tabbedPane.addTab("Distribuição", pnlAba1);

		// --- ABA 2: FAIXAS ---
		JPanel pnlAba2 = new JPanel(new MigLayout("fill, insets 2", "[grow][460!]", "[grow]"));
		
		// Lista de Faixas (Esquerda)
		JPanel pnlLista = criarPainelBordaAzul("Lista de Faixas");
		pnlLista.setLayout(new BorderLayout());
		pnlLista.add(new JScrollPane(tblFaixas), BorderLayout.CENTER);
		pnlLista.add(btnRemoverFaixa, BorderLayout.SOUTH);

		// Formulário Faixa (Direita)
		JPanel pnlFormFaixa = criarPainelBordaAzul("Dados da Faixa");
		// Columns are right-aligned label, growing field, and a minimum-width button; only row 2
		// (the credits box) grows vertically.
		pnlFormFaixa.setLayout(new MigLayout("fillx, insets 0", "[right]2[grow][min]", "[]0[]0[grow]0[]"));
		
		// Linhas com 3 células para alinhar botões
		pnlFormFaixa.add(new JLabel("Fono:"), "cell 0 0"); pnlFormFaixa.add(txtTituloFaixa, "cell 1 0, growx"); pnlFormFaixa.add(btnBuscaFonograma, "cell 2 0");
		pnlFormFaixa.add(new JLabel("Audio:"), "cell 0 1"); pnlFormFaixa.add(txtCaminhoAudioFaixa, "cell 1 1, growx"); pnlFormFaixa.add(btnSelecionarAudio, "cell 2 1");
		
		// Atributos / Metadados
		JPanel pnlCred = new JPanel(new MigLayout("fill, insets 0", "[grow]", "[]0[grow]"));
		pnlCred.setBorder(BorderFactory.createTitledBorder(null, "Metadados / Créditos", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, AZUL_LABEL));
		// The credits table sits in row 1 of this panel with a fixed height of 85 px.
		pnlCred.add(new JScrollPane(tblCreditosFaixa), "cell 0 1, grow, h 85!");
		
		// Spans all three columns of the track form.
		pnlFormFaixa.add(pnlCred, "cell 0 2 3 1, grow");

		// Botões Inferiores (À Direita e à esquerda de gravar)
		JPanel pnlAcoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		pnlAcoes.add(new JLabel("Créditos:")); pnlAcoes.add(btnAddCredito); pnlAcoes.add(btnRemCredito);
		pnlAcoes.add(new JSeparator(SwingConstants.VERTICAL));
		pnlAcoes.add(new JLabel("Cover? ")); pnlAcoes.add(cboCoverFaixa);
		pnlAcoes.add(btnAddFaixa); pnlAcoes.add(btnLimparFaixa);
		pnlFormFaixa.add(pnlAcoes, "cell 0 3 3 1, growx");

		pnlAba2.add(pnlLista, "grow"); pnlAba2.add(pnlFormFaixa, "growy");
		tabbedPane.addTab("Faixas do Álbum", pnlAba2);

		// --- ABA 3: ARTWORK ---
		JPanel pnlAba3 = new JPanel(new MigLayout("fill, insets 10", "[grow][300!]", "[grow]"));
		JPanel pnlSelArt = criarPainelBordaAzul("Seleção de Capa");
		pnlSelArt.setLayout(new MigLayout("fillx", "[grow]", "[]10[]"));
		pnlSelArt.add(new JLabel("Imagem Local (Recomendado 3000x3000px):"), "wrap");
		pnlSelArt.add(txtCaminhoArtwork, "growx, wrap");
		pnlSelArt.add(btnSelecionarCapa, "growx");
		pnlAba3.add(pnlSelArt, "growx, aligny top"); pnlAba3.add(lblPreviewCapa, "grow");
		tabbedPane.addTab("Artwork (Capa)", pnlAba3);

		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(barraProgresso, BorderLayout.SOUTH);
	}

	private void configurarEventos() {
		btnNovo.addActionListener(e -> acaoNovo());
		// Clears everything and switches to view mode, where the fields are locked and only Novo
		// unlocks them again.
		btnCancelar.addActionListener(e -> { limpaCampos(); estadoVisualizacao(); });
		btnFechar.addActionListener(e -> dispose());

		btnBuscaArtista.addActionListener(e -> abrirBuscaArtista());
		btnBuscaFonograma.addActionListener(e -> abrirBuscaFonograma());
		btnSelecionarAudio.addActionListener(e -> selecionarAudio());

		btnAddFaixa.addActionListener(e -> acaoConfirmarFaixa());
		btnLimparFaixa.addActionListener(e -> limparCamposFaixa());
		btnRemoverFaixa.addActionListener(e -> acaoRemoverFaixa());
		btnSelecionarCapa.addActionListener(e -> acaoSelecionarCapa());
		btnSalvar.addActionListener(this::acaoSalvar);

		// Adds a blank role/name row for the user to edit in place.
		btnAddCredito.addActionListener(e -> modelCreditosFaixa.addRow(new Object[]{"", ""}));
		// Does nothing if no credit row is selected.
		btnRemCredito.addActionListener(e -> { if(tblCreditosFaixa.getSelectedRow() != -1) modelCreditosFaixa.removeRow(tblCreditosFaixa.getSelectedRow()); });
	}

	private void acaoConfirmarFaixa() {
		// Commits a credit cell that is still being typed into the model. Without this, the last
		// edit would be missing from the copy made below.
		if (tblCreditosFaixa.isEditing()) tblCreditosFaixa.getCellEditor().stopCellEditing();
		if (idFonogramaSelecionado == -1) { JOptionPane.showMessageDialog(this, "Selecione um fonograma através do botão de busca."); return; }
		if (txtCaminhoAudioFaixa.getText().isEmpty()) { JOptionPane.showMessageDialog(this, "Selecione o arquivo de áudio."); return; }

		DistribuicaoFaixas.FaixaDTO dto = new DistribuicaoFaixas.FaixaDTO();
		// Numbers are 1-based in order of adding; with two tracks already listed, the new one gets
		// 3.
		dto.numero = listaFaixas.size() + 1;
		dto.idFonograma = idFonogramaSelecionado;
		dto.titulo = txtTituloFaixa.getText();
		dto.isrc = txtIsrcFaixa.getText();
		dto.artista = txtArtistaFaixa.getText();
		dto.caminhoAudio = txtCaminhoAudioFaixa.getText();
		// The Cover combo is not reset by limparCamposFaixa, so the choice carries over to the
		// next track.
		dto.isCover = "Sim".equals(cboCoverFaixa.getSelectedItem());
		
		// Copies each credit row as a two-element {role, name} array, which salvarNoBanco later
		// writes as atribuicao and nome.
		for(int i=0; i<modelCreditosFaixa.getRowCount(); i++) 
			dto.metadados.add(new String[]{modelCreditosFaixa.getValueAt(i,0).toString(), modelCreditosFaixa.getValueAt(i,1).toString()});

		listaFaixas.add(dto);
		modelFaixas.addRow(new Object[]{dto.numero, dto.titulo, dto.isrc});
		// Also resets idFonogramaSelecionado, so every new track needs a fresh phonogram search.
		limparCamposFaixa();
	}

    private void limparCamposFaixa() {
        // Resets the phonogram selection so the next track cannot reuse it by mistake.
        idFonogramaSelecionado = -1; // Reseta o ID
        txtTituloFaixa.setText(""); 
        txtIsrcFaixa.setText(""); 
        txtArtistaFaixa.setText(""); 
        txtCaminhoAudioFaixa.setText("");
        modelCreditosFaixa.setRowCount(0);
        // Clears the track table selection as well.
        tblFaixas.clearSelection();
    }

	private void acaoRemoverFaixa() {
		int row = tblFaixas.getSelectedRow();
		// Removes the same index from both lists so they stay aligned.
		if (row != -1) { listaFaixas.remove(row); modelFaixas.removeRow(row);
			// Renumbers everything that remains so numbers stay 1..n; for example, removing the
			// second of three tracks turns the old third track into number 2 in both the table and
			// its DTO.
			for(int i=0; i<modelFaixas.getRowCount(); i++){ modelFaixas.setValueAt(i+1, i, 0); listaFaixas.get(i).numero = i+1; }
		} else { JOptionPane.showMessageDialog(this, "Selecione uma faixa para remover."); }
	}

	private void selecionarAudio() {
		JFileChooser fc = new JFileChooser();
		// No file-type filter is set here; whatever file is chosen is later uploaded under a .mp3
		// name.
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			txtCaminhoAudioFaixa.setText(fc.getSelectedFile().getAbsolutePath());
		}
	}

	private void acaoSelecionarCapa() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Imagem JPG", "jpg", "jpeg"));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			caminhoLocalArtwork = fc.getSelectedFile().getAbsolutePath();
			txtCaminhoArtwork.setText(caminhoLocalArtwork);
			// Loads the image from disk and scales it to 180x180, ignoring its aspect ratio.
			lblPreviewCapa.setIcon(new ImageIcon(new ImageIcon(caminhoLocalArtwork).getImage().getScaledInstance(180,180,Image.SCALE_SMOOTH)));
			lblPreviewCapa.setText("");
		}
	}

	private void abrirBuscaArtista() {
		// Without a desktop pane the search frame has nowhere to open, so the click does nothing.
		if (getDesktopPane() == null) return;
		DistribuicaoBuscaTitularColetivo b = new DistribuicaoBuscaTitularColetivo(d -> {
			// The callback row gives the id in slot 0, the display name in slot 1 and the artist
			// type in slot 2.
			idArtistaSelecionado = Integer.parseInt(d[0].toString());
			txtArtistaPrincipal.setText(d[1].toString());
			tipoArtistaSelecionado = d[2].toString();
		});
		getDesktopPane().add(b); b.setVisible(true);
	}

	private void abrirBuscaFonograma() {
        if (getDesktopPane() == null) return;
        // Slot 1 of the returned row is not used here; slots 0, 2, 3 and 4 fill the phonogram id,
        // title, ISRC and artist.
        DistribuicaoBuscaFonograma busca = new DistribuicaoBuscaFonograma(dados -> {
            // Índice 0: código do fonograma
            this.idFonogramaSelecionado = Integer.parseInt(dados[0].toString()); 
            this.txtTituloFaixa.setText(java.util.Objects.toString(dados[2], ""));   // Título (vazio no fonograma sem obra nem pout-pourri)
            this.txtIsrcFaixa.setText(dados[3].toString());     // ISRC
            this.txtArtistaFaixa.setText(dados[4].toString());  // Principais
        });
        getDesktopPane().add(busca); busca.setVisible(true);
    }

	private void acaoSalvar(ActionEvent e) {
		// Checks run in this order: required header fields, then at least one track, then the
		// date. Each one shows a message and stops the save.
		if(txtNomeDistribuicao.getText().isEmpty() || txtUpc.getText().isEmpty() || idArtistaSelecionado == -1){
			JOptionPane.showMessageDialog(this, "Preencha Nome, UPC e Artista na aba Distribuição."); return; }
		if(listaFaixas.isEmpty()){ JOptionPane.showMessageDialog(this, "Adicione ao menos uma faixa."); return; }
		// A mask with no digits means no date was given, and that is accepted. Anything else must
		// parse fully as dd/MM/yyyy, so a partly filled mask is rejected here.
		try{ if(!txtDataLancamento.getText().replaceAll("[^0-9]", "").isEmpty()) LocalDate.parse(txtDataLancamento.getText(), DateTimeFormatter.ofPattern("dd/MM/yyyy")); }
		catch(Exception ex){ JOptionPane.showMessageDialog(this, "Data inválida. Informe no formato dd/MM/aaaa."); return; }
		
		// Locks the form before the worker starts, because the worker reads listaFaixas and the
		// Swing fields from its own thread and they must not change meanwhile.
		barraProgresso.setVisible(true); barraProgresso.setValue(0); btnSalvar.setEnabled(false); btnCancelar.setEnabled(false); habilitarCampos(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		new SwingWorker<Void, String>() {
			protected Void doInBackground() throws Exception {
				publish("Enviando Capa Artwork...");
				String pathArtwork = null;
				// The cover name is "ART_" plus the current time in milliseconds.
				if(caminhoLocalArtwork != null) pathArtwork = uploadParaFTP(new File(caminhoLocalArtwork), "ART_"+System.currentTimeMillis()+".jpg");

				for(int i=0; i<listaFaixas.size(); i++){
					DistribuicaoFaixas.FaixaDTO f = listaFaixas.get(i);
					publish("Enviando Áudio: " + f.titulo);
					// Once a file is uploaded, the DTO's path is replaced by its remote path under
					// /distribuicao/. If a save fails after some uploads, a retry skips those
					// tracks and uploads only the rest. The loop index in the name keeps two
					// uploads in the same millisecond apart.
					if(!f.caminhoAudio.startsWith("/distribuicao/")) f.caminhoAudio = uploadParaFTP(new File(f.caminhoAudio), "TRA_"+System.currentTimeMillis()+"_"+i+".mp3");
					// Multiplying by 1.0 forces floating-point division; with three tracks this
					// gives 33, 66 and 100.
					setProgress((int)((i+1.0)/listaFaixas.size()*100));
				}

				publish("Salvando no Banco de Dados...");
				salvarNoBanco(pathArtwork);
				return null;
			}
			// Several published texts can arrive in one batch, so only the newest is shown.
			protected void process(List<String> chunks){ barraProgresso.setString(chunks.get(chunks.size()-1)); }
			protected void done(){
				setCursor(Cursor.getDefaultCursor());
				// get() rethrows any failure from doInBackground, wrapped in an
				// ExecutionException; on success the frame closes.
				try { get(); JOptionPane.showMessageDialog(NovaDistribuicao.this, "Salvo com sucesso!"); dispose();
				} catch(Exception ex){ JOptionPane.showMessageDialog(NovaDistribuicao.this, "Erro: " + ex.getMessage());
					// On failure the form is unlocked again so the user can fix the data and
					// retry.
					barraProgresso.setVisible(false); btnSalvar.setEnabled(true); btnCancelar.setEnabled(true); habilitarCampos(true);
				}
			}
		}.execute();
	}

	private void salvarNoBanco(String pArt) throws Exception {
		try (Connection conn = getConexao()) {
			// With auto-commit off, the distribution, its tracks and their credits are committed
			// together only at the end; an exception before commit leaves them uncommitted.
			conn.setAutoCommit(false);
			// Nineteen placeholders; data_cadastro is filled by the database's NOW().
			String sqlD = "INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao, codigo_upc, tipo_distribuicao, situacao, id_artista, tipo_artista_origem, varios_artistas, data_lancamento, genero_primario, genero_secundario, idioma, instrumental, selo_copyright, ano_copyright, selo_producao, ano_producao, caminho_artwork, usuario_cadastro, data_cadastro) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, NOW())";
			PreparedStatement psD = conn.prepareStatement(sqlD, Statement.RETURN_GENERATED_KEYS);
			
			psD.setString(1, txtCodigo.getText()); psD.setString(2, txtNomeDistribuicao.getText()); psD.setString(3, txtUpc.getText());
			psD.setString(4, cboTipoDistribuicao.getSelectedItem().toString()); psD.setString(5, cboSituacao.getSelectedItem().toString());
			psD.setInt(6, idArtistaSelecionado); psD.setString(7, tipoArtistaSelecionado); psD.setBoolean(8, "Sim".equals(cboVariosArtistas.getSelectedItem()));
			
			// A blank or unparseable date is stored as NULL.
			try{ psD.setDate(9, java.sql.Date.valueOf(LocalDate.parse(txtDataLancamento.getText(), DateTimeFormatter.ofPattern("dd/MM/yyyy")))); }catch(Exception e){ psD.setNull(9, Types.DATE); }
			
			psD.setString(10, cboGeneroPrimario.getSelectedItem().toString()); psD.setString(11, cboGeneroSecundario.getSelectedItem().toString());
			psD.setString(12, cboIdioma.getSelectedItem().toString()); psD.setBoolean(13, "Sim".equals(cboInstrumental.getSelectedItem()));
			psD.setString(14, cboSeloCopyright.getSelectedItem().toString()); try{psD.setInt(15, Integer.parseInt(txtAnoCopyright.getText()));}catch(Exception e){psD.setNull(15,Types.INTEGER);}
			psD.setString(16, cboSeloProducao.getSelectedItem().toString()); try{psD.setInt(17, Integer.parseInt(txtAnoProducao.getText()));}catch(Exception e){psD.setNull(17,Types.INTEGER);}
			psD.setString(18, pArt); psD.setString(19, usuarioLogado); psD.executeUpdate();

			// The generated id of the distribution row becomes id_distribuicao for every track
			// row.
			ResultSet rs = psD.getGeneratedKeys(); rs.next(); int idDist = rs.getInt(1);

			PreparedStatement psF = conn.prepareStatement("INSERT INTO tbldistribuicao_faixas (id_distribuicao, numero_faixa, id_fonograma_origem, titulo_faixa, isrc, nome_artista, caminho_audio, is_cover) VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			PreparedStatement psM = conn.prepareStatement("INSERT INTO tbldistribuicao_faixas_metadados (id_faixa, atribuicao, nome) VALUES (?,?,?)");

			for(DistribuicaoFaixas.FaixaDTO f : listaFaixas){
				psF.setInt(1, idDist); psF.setInt(2, f.numero); psF.setInt(3, f.idFonograma); psF.setString(4, f.titulo); psF.setString(5, f.isrc); psF.setString(6, f.artista); psF.setString(7, f.caminhoAudio); psF.setBoolean(8, f.isCover); psF.executeUpdate();
				// Each track's generated id links its credit rows.
				ResultSet rsF = psF.getGeneratedKeys(); rsF.next(); int idFaixa = rsF.getInt(1);
				for(String[] m : f.metadados){ psM.setInt(1, idFaixa); psM.setString(2, m[0]); psM.setString(3, m[1]); psM.addBatch(); }
				// Runs once per track; a track with no credits sends an empty batch.
				psM.executeBatch();
			}
			conn.commit();
		}
	}

	private String uploadParaFTP(File f, String n) throws Exception {
		Properties p = carregarConfig(); 
		String host = p.getProperty("ftp.host");
		// URLEncoder turns spaces into "+", which is not a space inside a URL's user part, so they
		// are rewritten as %20; the password gets the same treatment after decryption.
		String user = URLEncoder.encode(p.getProperty("ftp.user", ""), "UTF-8").replace("+", "%20");
		String pass = URLEncoder.encode(decrypt(p.getProperty("ftp.pass", "")), "UTF-8").replace("+", "%20");
		// Only this remote path is returned and saved, never the full FTP URL with its
		// credentials; for example, n = "ART_123.jpg" gives "/distribuicao/ART_123.jpg".
		String path = "/distribuicao/" + n;
		// The ";type=i" suffix asks the JDK FTP handler for a binary transfer, so the audio and
		// image bytes arrive unchanged.
		URLConnection c = new URL("ftp://" + user + ":" + pass + "@" + host + path + ";type=i").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream(); FileInputStream fis = new FileInputStream(f)) {
			// Copies in 8 KB chunks; closing the output stream at the end of the try block ends
			// the transfer.
			byte[] b = new byte[8192]; int r; while ((r = fis.read(b)) != -1) os.write(b, 0, r);
		}
		return path;
	}

	/**
	 * nextInt(90000000) gives 0..89999999, so the code is always eight digits, from 10000000 to
	 * 99999999.
	 */
	private void acaoNovo() { isInserindo = true; limpaCampos(); txtCodigo.setText(String.valueOf(10000000 + new Random().nextInt(90000000))); estadoEdicao(); }
	private void estadoVisualizacao() { btnNovo.setEnabled(true); btnSalvar.setEnabled(false); btnCancelar.setEnabled(false); habilitarCampos(false); }
	private void estadoEdicao() { btnNovo.setEnabled(false); btnSalvar.setEnabled(true); btnCancelar.setEnabled(true); habilitarCampos(true); }
	/**
	 * Text fields are locked with setEditable, while buttons and combos use setEnabled.
	 */
	private void habilitarCampos(boolean h) {
		txtNomeDistribuicao.setEditable(h); txtUpc.setEditable(h); btnBuscaArtista.setEnabled(h); txtDataLancamento.setEditable(h);
		btnBuscaFonograma.setEnabled(h); btnSelecionarAudio.setEnabled(h); btnAddFaixa.setEnabled(h); btnLimparFaixa.setEnabled(h); btnRemoverFaixa.setEnabled(h);
		btnSelecionarCapa.setEnabled(h); btnAddCredito.setEnabled(h); btnRemCredito.setEnabled(h);
		cboVariosArtistas.setEnabled(h); cboTipoDistribuicao.setEnabled(h); cboSituacao.setEnabled(h); cboIdioma.setEnabled(h); cboInstrumental.setEnabled(h);
		cboGeneroPrimario.setEnabled(h); cboGeneroSecundario.setEnabled(h); cboSeloCopyright.setEnabled(h); cboSeloProducao.setEnabled(h);
		txtAnoCopyright.setEditable(h); txtAnoProducao.setEditable(h);
	}

	/**
	 * Combo choices, the release date and the two years are not reset here.
	 */
	private void limpaCampos() {
		txtNomeDistribuicao.setText(""); txtUpc.setText(""); txtArtistaPrincipal.setText("");
		idArtistaSelecionado = -1; tipoArtistaSelecionado = "";
		listaFaixas.clear(); modelFaixas.setRowCount(0); caminhoLocalArtwork = null; txtCaminhoArtwork.setText(""); lblPreviewCapa.setIcon(null);
		// Also clears the track form and its credits.
		limparCamposFaixa();
	}

	private void carregarCombosDoBanco() {
		// Each call starts its own worker with its own connection.
		carregarLista("SELECT tipo_distribuicao FROM tbltipo_distribuicao", cboTipoDistribuicao);
		carregarLista("SELECT situacao_distribuicao FROM tblsituacao_distribuicao", cboSituacao);
		// One genre query fills both genre combos, and one label query fills both label combos.
		carregarLista("SELECT genero_distribuicao FROM tbldistribuicao_generos", cboGeneroPrimario, cboGeneroSecundario);
		carregarLista("SELECT idioma_distribuicao FROM tbldistribuicao_idiomas", cboIdioma);
		carregarLista("SELECT selos_distribuicao FROM tbldistribuicao_selos", cboSeloCopyright, cboSeloProducao);
	}
	/**
	 * Any query error is caught and leaves the combos empty. The items are added in done(), which
	 * runs on the EDT.
	 */
	private void carregarLista(String s, JComboBox<String>... combos) {
		new SwingWorker<List<String>, Void>() {
			protected List<String> doInBackground() { List<String> l=new ArrayList<>(); try(Connection c=getConexao(); Statement st=c.createStatement(); ResultSet rs=st.executeQuery(s)){ while(rs.next()) l.add(rs.getString(1)); } catch(Exception e){} return l; }
			protected void done(){ try{ List<String> d=get(); for(String v : d) for(JComboBox<String> cmb : combos) cmb.addItem(v); }catch(Exception e){} }
		}.execute();
	}
	private JLabel criarLabelAzul(String t) { JLabel l = new JLabel(t); l.setForeground(AZUL_LABEL); l.setFont(new Font("Tahoma", Font.BOLD, 10)); return l; }
	private JPanel criarPainelBordaAzul(String t) {
		JPanel p = new JPanel(); p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t, 1, 2, new Font("Tahoma", Font.BOLD, 10), AZUL_LABEL));
		return p;
	}
	private JButton criarBotaoToolbar(String i, String t) { JButton b = new JButton(getIcone16(i)); b.setToolTipText(t); b.setFocusPainted(false); return b; }
	/**
	 * A missing resource ends in the catch and returns null, so the button or frame is shown
	 * without an icon.
	 */
	private ImageIcon getIcone16(String p) { try { return new ImageIcon(new ImageIcon(getClass().getResource(p)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
	private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
	private static class UppercaseDocumentFilter extends DocumentFilter {
		/**
		 * Both typed and pasted text are upper-cased in the default locale before they reach the
		 * document.
		 */
		public void insertString(FilterBypass fb, int o, String t, AttributeSet a) throws BadLocationException { if(t!=null) fb.insertString(o, t.toUpperCase(), a); }
		public void replace(FilterBypass fb, int o, int l, String t, AttributeSet a) throws BadLocationException { if(t!=null) fb.replace(o, l, t.toUpperCase(), a); }
	}
}
