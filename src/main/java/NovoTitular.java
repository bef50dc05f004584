/*
 * Provides an internal frame that creates, edits and deletes titular records in a MySQL database
 * and opens child frames for their pseudonyms, addresses, phones and contacts. The constructor
 * builds widgets, then the layout, listeners and uppercase filters, enters the read-only state and
 * loads the combo lists in the background. The fields codigoAtual, idTitularAtual, isInserindo and
 * isLoading are shared by all handlers: they decide which buttons are enabled, whether saving runs
 * an INSERT or an UPDATE, and which keys the deletes and child frames receive. Connection settings
 * are fetched once from a remote properties file, cached, and the password passes through decrypt
 * before each connection is opened. Saving and list loading run on SwingWorker threads and apply
 * their results back on the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

/**
 * Frame holding one titular form; all state lives in instance fields and is touched only from the
 * event thread, except cachedProps, which is read through the synchronized carregarConfig.
 */
@SuppressWarnings("serial")

public class NovoTitular extends JInternalFrame {

	/**
	 * Written to cadastrado_por on insert and to atualizado_por on update.
	 */
	private String usuarioLogado;
	/**
	 * Empty means no record is loaded, which disables Edit and Delete. Otherwise it is the key for
	 * the UPDATE and most DELETEs, and it is handed to the address, phone and contact frames.
	 */
	private String codigoAtual = "";
	/**
	 * -1 means no saved row; it takes the generated key after an insert, and only a value above
	 * zero enables the four sub-record buttons.
	 */
	private int idTitularAtual = -1;
	/**
	 * Stays true until the initial load is scheduled, so the person-type listeners do not reload
	 * the situation list while construction is still running.
	 */
	private boolean isLoading = true;
	/**
	 * Chooses INSERT over UPDATE in acaoSalvar; acaoNovo sets it and estadoVisualizacao clears it.
	 */
	private boolean isInserindo = false;

	// --- CONSTANTES DE CONFIGURAÇÃO DE BANCO ---
	private static final String URL_PARAMETROS = "http://app.example/config/includes/parametros.php";
	/**
	 * Its bytes become the AES key in decrypt, so their length must be a valid AES key size or
	 * Cipher.init throws and decrypt falls back to returning its input.
	 */
	private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

	// --- ESTILO VISUAL ---
	private final Color AZUL_LABEL = new Color(0, 0, 128);

	/**
	 * Filled on the first carregarConfig call and reused for every later connection.
	 */
	private Properties cachedProps = null;

	private JButton btnNovo, btnExcluir, btnEditar, btnSalvar, btnCancelar, btnFechar;
	private JTextField txtCodigo, txtNome, txtEmail;
	private JComboBox<String> cboSituacao;
	private JRadioButton rdoNacional, rdoEstrangeira, rdoFisica, rdoJuridica;
	private JButton btnPseudonimo, btnEndereco, btnTelefone, btnContato;
	/**
	 * pnlDinamico holds both the individual and the company fields in overlapping cells, and
	 * togglePessoa shows one set.
	 */
	private JPanel pnlDinamico, pnlSexo;
	/**
	 * Kept as a field so togglePessoa can retitle the border without rebuilding it.
	 */
	private TitledBorder bordaDinamica;

	private JLabel lblCpfCnpj, lblRg, lblOrgaoEmissor, lblNascimento, lblNacionalidade, lblEstadoCivil;
	private JLabel lblNomeFantasia, lblInscEstadual, lblInscMunicipal;
	/**
	 * Its mask is swapped between the CPF and CNPJ formats by togglePessoa.
	 */
	private JFormattedTextField txtCpfCnpj;
	private JTextField txtRg, txtOrgaoEmissor, txtNacionalidade;
	private JFormattedTextField txtNascimento;
	private JComboBox<String> cboEstadoCivil;
	private JRadioButton rdoMasc, rdoFem;
	private ButtonGroup bgSexo;
	private JTextField txtNomeFantasia, txtInscEstadual, txtInscMunicipal;

	private JCheckBox chkInterprete, chkEditora, chkAutor, chkMusico, chkProdutor;
	private JComboBox<String> cboSociedade;
	private JTextField txtEcad, txtCae, txtIpi, txtIpn, txtOmb, txtSpotify, txtYoutube;
	private JTextArea txtObservacao;

	private JTextField txtCadastradoEm, txtCadastradoPor, txtAtualizadoEm, txtAtualizadoPor;

	/**
	 * The order matters: widgets must exist before construirLayout places them and before
	 * configurarEventos and aplicarMaiusculas attach to them. The super arguments make the frame
	 * closable and iconifiable but not resizable or maximizable.
	 */
	public NovoTitular(String usuarioLogado) {
		super("Cadastro de Titular", false, true, false, true);
		this.usuarioLogado = usuarioLogado;

		// The look and feel is set before any widget is created, so the components pick up the
		// system theme.
		aplicarTemaWindows();
		setSize(900, 440);

		setFrameIcon(getIcone16("/icones/titulares/Cadastro.png"));

		inicializarComponentes();
		construirLayout();
		configurarEventos();

		aplicarMaiusculas(txtNome, txtNomeFantasia, txtRg, txtOrgaoEmissor, txtNacionalidade, txtInscEstadual,
				txtInscMunicipal, txtEcad, txtCae, txtIpi, txtIpn, txtOmb);

		// Starts read-only with Edit and Delete disabled, because codigoAtual is still empty.
		estadoVisualizacao();
		carregarDadosIniciais();

		// Deferred because the frame usually has no desktop pane until the caller adds it. For
		// example, a 1200x800 desktop with this 900x440 frame gives a location of (150, 180).
		SwingUtilities.invokeLater(() -> {
			if (getDesktopPane() != null) {
				Dimension dDesk = getDesktopPane().getSize();
				Dimension dFrame = getSize();
				setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
			}
		});
	}

	// --- INFRAESTRUTURA DE BANCO ---

	// Carrega os parâmetros de conexão uma única vez e os mantém em cache
	private synchronized Properties carregarConfig() throws Exception {
		// Lazy load: only the first call reads the URL, and the synchronized modifier keeps two
		// threads from fetching it at the same time.
		if (cachedProps == null) {
			Properties p = new Properties();
			URL url = new URL(URL_PARAMETROS);
			try (InputStream in = url.openStream()) {
				p.load(in);
			}
			cachedProps = p;
		}
		return cachedProps;
	}

	private Connection getConexao() throws Exception {
		Properties p = carregarConfig();
		// A missing db.pass becomes an empty string, which decrypt returns unchanged.
		String pass = decrypt(p.getProperty("db.pass", ""));
		String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/"
				+ p.getProperty("db.name");
		return DriverManager.getConnection(url, p.getProperty("db.user"), pass);
	}

	// Se o texto não puder ser decifrado, é devolvido sem alteração
	private String decrypt(String texto) {
		if (texto == null || texto.isEmpty())
			return texto;
		try {
			SecretKeySpec chave = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cifra = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cifra.init(Cipher.DECRYPT_MODE, chave);
			return new String(cifra.doFinal(Base64.getDecoder().decode(texto)));
		} catch (Exception e) {
			return texto;
		}
	}

	// --- INICIALIZAÇÃO DE COMPONENTES ---

	private void inicializarComponentes() {
		btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Novo");
		btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Excluir");
		btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
		btnSalvar = criarBotaoToolbar("/icones/msxp/Save.png", "Salvar Alterações");
		btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
		btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

		txtCodigo = new JTextField();
		txtCodigo.setEditable(false);
		txtCodigo.setBackground(new Color(240, 240, 240));
		txtNome = new JTextField();
		txtEmail = new JTextField();
		cboSituacao = new JComboBox<>();

		rdoNacional = new JRadioButton("Nacional", true);
		rdoEstrangeira = new JRadioButton("Estrangeira");
		ButtonGroup bgOrigem = new ButtonGroup();
		bgOrigem.add(rdoNacional);
		bgOrigem.add(rdoEstrangeira);

		rdoFisica = new JRadioButton("Física", true);
		rdoJuridica = new JRadioButton("Jurídica");
		ButtonGroup bgPessoa = new ButtonGroup();
		bgPessoa.add(rdoFisica);
		bgPessoa.add(rdoJuridica);

		btnPseudonimo = new JButton("Pseudônimo");
		btnEndereco = new JButton("Endereço");
		btnTelefone = new JButton("Telefone");
		btnContato = new JButton("Contato");

		lblCpfCnpj = criarLabelAzul("CPF");
		lblRg = criarLabelAzul("RG");
		lblOrgaoEmissor = criarLabelAzul("Órgão Emissor");
		lblNascimento = criarLabelAzul("Nascimento");
		lblNacionalidade = criarLabelAzul("Nacionalidade");
		lblEstadoCivil = criarLabelAzul("Estado Civil");
		lblNomeFantasia = criarLabelAzul("Nome Fantasia");
		lblInscEstadual = criarLabelAzul("Insc. Estadual");
		lblInscMunicipal = criarLabelAzul("Insc. Municipal");

		// Starts with the CPF mask; togglePessoa installs a new formatter factory when the person
		// type changes.
		txtCpfCnpj = new JFormattedTextField(criarMascara("###.###.###-##"));
		txtRg = new JTextField();
		txtOrgaoEmissor = new JTextField();
		txtNascimento = new JFormattedTextField(criarMascara("##/##/####"));
		txtNacionalidade = new JTextField();
		// The empty first entry means no marital status, and limparCampos resets the combo to
		// index 0.
		cboEstadoCivil = new JComboBox<>(new String[] { "", "SOLTEIRO(A)", "CASADO(A)", "DIVORCIADO(A)", "VIÚVO(A)",
				"OUTRO" });
		
		rdoMasc = new JRadioButton("Masculino");
		rdoFem = new JRadioButton("Feminino");
		bgSexo = new ButtonGroup();
		bgSexo.add(rdoMasc);
		bgSexo.add(rdoFem);
		pnlSexo = criarPainelComBordaAzul("Sexo");
		pnlSexo.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		pnlSexo.add(rdoMasc);
		pnlSexo.add(rdoFem);

		txtNomeFantasia = new JTextField();
		txtInscEstadual = new JTextField();
		txtInscMunicipal = new JTextField();
		
		chkInterprete = new JCheckBox("Intérprete");
		chkEditora = new JCheckBox("Editora");
		// Author and musician start checked. limparCampos never resets the checkboxes, so a new
		// record inherits whatever was ticked last.
		chkAutor = new JCheckBox("Autor", true);
		chkMusico = new JCheckBox("Músico", true);
		chkProdutor = new JCheckBox("Prod. Fonográfico");
		
		cboSociedade = new JComboBox<>();
		txtEcad = new JTextField();
		txtCae = new JTextField();
		txtIpi = new JTextField();
		txtIpn = new JTextField();
		txtOmb = new JTextField();
		txtSpotify = new JTextField();
		txtYoutube = new JTextField();
		txtObservacao = new JTextArea();
		
		// The audit fields are always read-only; in this class only limparCampos writes to them.
		txtCadastradoEm = new JTextField();
		txtCadastradoEm.setEditable(false);
		txtCadastradoEm.setBackground(new Color(240, 240, 240));
		txtCadastradoPor = new JTextField();
		txtCadastradoPor.setEditable(false);
		txtCadastradoPor.setBackground(new Color(240, 240, 240));
		txtAtualizadoEm = new JTextField();
		txtAtualizadoEm.setEditable(false);
		txtAtualizadoEm.setBackground(new Color(240, 240, 240));
		txtAtualizadoPor = new JTextField();
		txtAtualizadoPor.setEditable(false);
		txtAtualizadoPor.setBackground(new Color(240, 240, 240));
	}

	/**
	 * A toolbar sits on top, with two equal MigLayout columns below it: identity and person data
	 * on the left, classification, codes, notes and audit data on the right.
	 */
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

		JPanel pnlMain = new JPanel(new MigLayout("fill, insets 5", "[50%][50%]", "[top]"));

		JPanel pnlEsq = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]5[]5[]5[]"));

		// The first column is fixed at 80 px for the code, and the situation combo takes the
		// remaining width.
		JPanel pnlB1 = new JPanel(new MigLayout("fillx, insets 0", "[80!][grow]", "[]2[]"));
		pnlB1.add(criarLabelAzul("Código"));
		pnlB1.add(criarLabelAzul("Situação"), "wrap");
		pnlB1.add(txtCodigo, "growx");
		pnlB1.add(cboSituacao, "growx, wrap");
		pnlB1.add(criarLabelAzul("Nome Completo *"), "span 2, gaptop 5, wrap");
		pnlB1.add(txtNome, "span 2, growx, wrap");
		pnlB1.add(criarLabelAzul("Email Principal"), "span 2, gaptop 5, wrap");
		pnlB1.add(txtEmail, "span 2, growx");
		pnlEsq.add(pnlB1, "growx, wrap");

		JPanel pnlB2 = new JPanel(new MigLayout("fillx, insets 0", "[50%][50%]", "[]"));
		JPanel pnlOrigem = criarPainelComBordaAzul("Origem do Titular");
		pnlOrigem.add(rdoNacional);
		pnlOrigem.add(rdoEstrangeira);
		JPanel pnlTipo = criarPainelComBordaAzul("Tipo de Pessoa");
		pnlTipo.add(rdoFisica);
		pnlTipo.add(rdoJuridica);
		pnlB2.add(pnlOrigem, "growx");
		pnlB2.add(pnlTipo, "growx");
		pnlEsq.add(pnlB2, "growx, wrap");

		JPanel pnlBotoesMod = new JPanel(new GridLayout(1, 4, 2, 0));
		pnlBotoesMod.add(btnPseudonimo);
		pnlBotoesMod.add(btnEndereco);
		pnlBotoesMod.add(btnTelefone);
		pnlBotoesMod.add(btnContato);
		pnlEsq.add(pnlBotoesMod, "growx, gaptop 5, wrap");

		// hidemode 3 makes hidden components take no space, which lets the individual and company
		// fields share rows 2 to 5 without leaving gaps.
		pnlDinamico = new JPanel(new MigLayout("fillx, insets 5, hidemode 3", "[grow][grow][grow]", "[]2[]5[]2[]"));
		bordaDinamica = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pessoa Física",
				TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL);
		pnlDinamico.setBorder(bordaDinamica);

		pnlDinamico.add(lblCpfCnpj, "cell 0 0");
		pnlDinamico.add(lblRg, "cell 1 0");
		pnlDinamico.add(lblOrgaoEmissor, "cell 2 0");
		pnlDinamico.add(txtCpfCnpj, "cell 0 1, growx");
		pnlDinamico.add(txtRg, "cell 1 1, growx");
		pnlDinamico.add(txtOrgaoEmissor, "cell 2 1, growx");

		pnlDinamico.add(lblNascimento, "cell 0 2");
		pnlDinamico.add(lblNacionalidade, "cell 1 2");
		pnlDinamico.add(lblEstadoCivil, "cell 2 2");
		pnlDinamico.add(txtNascimento, "cell 0 3, growx");
		pnlDinamico.add(txtNacionalidade, "cell 1 3, growx");
		pnlDinamico.add(cboEstadoCivil, "cell 2 3, growx");

		// The sex panel spans all three columns at a fixed 40 px height.
		pnlDinamico.add(pnlSexo, "cell 0 4 3 1, growx, h 40!");

		// These company fields reuse the same cells as the individual fields; only the set made
		// visible by togglePessoa is laid out there.
		pnlDinamico.add(lblNomeFantasia, "cell 0 2, span 3");
		pnlDinamico.add(txtNomeFantasia, "cell 0 3, span 3, growx");
		pnlDinamico.add(lblInscEstadual, "cell 0 4, span 2");
		pnlDinamico.add(lblInscMunicipal, "cell 2 4");
		pnlDinamico.add(txtInscEstadual, "cell 0 5, span 2, growx");
		pnlDinamico.add(txtInscMunicipal, "cell 2 5, growx");

		pnlEsq.add(pnlDinamico, "growx, gaptop 5");

		pnlMain.add(pnlEsq, "growx, growy");

		JPanel pnlDir = new JPanel(new MigLayout("fillx, insets 0", "[grow]", "[]5[]5[grow]5[]"));

		JPanel pnlClassif = criarPainelComBordaAzul("Classificação");
		pnlClassif.setLayout(new MigLayout("fillx, insets 2", "[][][]", "[][]"));
		pnlClassif.add(chkInterprete);
		pnlClassif.add(chkEditora, "wrap");
		pnlClassif.add(chkAutor);
		pnlClassif.add(chkMusico);
		pnlClassif.add(chkProdutor);
		pnlDir.add(pnlClassif, "growx, wrap");

		JPanel pnlInfo = criarPainelComBordaAzul("Dados Artísticos e Numerações");
		pnlInfo.setLayout(new MigLayout("fillx, insets 5", "[grow][grow]", "[]2[]5[]2[]5[]2[]"));
		pnlInfo.add(criarLabelAzul("Sociedade"));
		pnlInfo.add(criarLabelAzul("Cód. ECAD"), "wrap");
		pnlInfo.add(cboSociedade, "growx");
		pnlInfo.add(txtEcad, "growx, wrap");
		pnlInfo.add(criarLabelAzul("Cód. IPI"));
		pnlInfo.add(criarLabelAzul("Cód. CAE"), "wrap");
		pnlInfo.add(txtIpi, "growx");
		pnlInfo.add(txtCae, "growx, wrap");
		pnlInfo.add(criarLabelAzul("Cód. IPN"));
		pnlInfo.add(criarLabelAzul("Cód. OMB"), "wrap");
		pnlInfo.add(txtIpn, "growx");
		pnlInfo.add(txtOmb, "growx, wrap");
		pnlInfo.add(criarLabelAzul("Spotify ID"));
		pnlInfo.add(criarLabelAzul("YouTube ID"), "wrap");
		pnlInfo.add(txtSpotify, "growx");
		pnlInfo.add(txtYoutube, "growx, wrap");

		pnlDir.add(pnlInfo, "growx, wrap");

		JPanel pnlObs = criarPainelComBordaAzul("Observação");
		pnlObs.setLayout(new BorderLayout());
		pnlObs.add(new JScrollPane(txtObservacao), BorderLayout.CENTER);

		pnlDir.add(pnlObs, "growx, growy, wrap");

		// Labels take their natural width, the date fields are fixed at 120 px, and a 20 px gap
		// separates the date from the user name.
		JPanel pnlAud = new JPanel(new MigLayout("fillx, insets 0", "[][120!]20[][grow]", "[]2[]"));
		pnlAud.add(criarLabelAzul("Cadastrado em:"));
		pnlAud.add(txtCadastradoEm);
		pnlAud.add(criarLabelAzul("Por:"));
		pnlAud.add(txtCadastradoPor, "wrap");
		pnlAud.add(criarLabelAzul("Atualizado em:"));
		pnlAud.add(txtAtualizadoEm);
		pnlAud.add(criarLabelAzul("Por:"));
		pnlAud.add(txtAtualizadoPor);
		pnlDir.add(pnlAud, "growx");

		pnlMain.add(pnlDir, "growx, growy");

		getContentPane().add(pnlMain, BorderLayout.CENTER);
	}

	/**
	 * Wires the toolbar, person-type radios and sub-record buttons to their handlers.
	 */
	private void configurarEventos() {
		btnNovo.addActionListener(e -> acaoNovo());
		btnEditar.addActionListener(e -> acaoEditar());
		btnExcluir.addActionListener(e -> acaoExcluir());
		// Cancel discards the form, including a loaded record's code and id, so Edit and Delete
		// become disabled afterwards.
		btnCancelar.addActionListener(e -> {
			limparCampos();
			estadoVisualizacao();
		});
		btnFechar.addActionListener(e -> dispose());
		btnSalvar.addActionListener(e -> acaoSalvar());

		// ItemListener fires for both deselection and selection; filtering on SELECTED makes each
		// switch run once, on the newly chosen radio.
		rdoFisica.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				togglePessoa(true);
				if (!isLoading)
					atualizarComboSituacao();
			}
		});
		rdoJuridica.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				togglePessoa(false);
				if (!isLoading)
					atualizarComboSituacao();
			}
		});

		// The pseudonym frame is keyed by the numeric id, while the other three frames receive the
		// code.
		btnPseudonimo.addActionListener(e -> abrirTela(new TitularPseudonimos(String.valueOf(idTitularAtual))));
		btnEndereco.addActionListener(e -> abrirTela(new TitularEndereco(codigoAtual)));
		btnTelefone.addActionListener(e -> abrirTela(new TitularTelefone(codigoAtual)));
		btnContato.addActionListener(e -> abrirTela(new TitularContatos(codigoAtual)));
	}

	/**
	 * The background step only starts another worker for the society list, then queues the rest on
	 * the event thread. That queued step clears isLoading, loads the situation list for the
	 * current person type and forces the individual layout.
	 */
	private void carregarDadosIniciais() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				carregarComboGenerico("tblecad_sociedades", "sigla_sociedade", cboSociedade, "NÃO ESPECIFICADO");

				SwingUtilities.invokeLater(() -> {
					isLoading = false;
					atualizarComboSituacao();
					togglePessoa(true);
				});
				return null;
			}
		}.execute();
	}

	/**
	 * The table and default depend on the person type; for example, a company loads tblsituacao_pj
	 * and preselects ATIVA. On a non-editable combo, a default that is missing from the list
	 * leaves the selection unchanged.
	 */
	private void atualizarComboSituacao() {
		boolean isPJ = rdoJuridica.isSelected();
		carregarComboGenerico(isPJ ? "tblsituacao_pj" : "tblsituacao_pf", "situacao", cboSituacao,
				isPJ ? "ATIVA" : "REGULAR");
	}

	/**
	 * Retitles the border, swaps the CPF/CNPJ label and mask, and toggles the two field sets in
	 * opposite directions.
	 */
	private void togglePessoa(boolean isPF) {
		bordaDinamica.setTitle(isPF ? "Pessoa Física" : "Pessoa Jurídica");

		lblCpfCnpj.setText(isPF ? "CPF" : "CNPJ");
		// The value is cleared before the formatter is replaced, so digits typed under one mask
		// are not reparsed under the other.
		txtCpfCnpj.setValue(null);
		txtCpfCnpj.setFormatterFactory(
				new DefaultFormatterFactory(criarMascara(isPF ? "###.###.###-##" : "##.###.###/####-##")));

		lblRg.setVisible(isPF);
		txtRg.setVisible(isPF);
		lblOrgaoEmissor.setVisible(isPF);
		txtOrgaoEmissor.setVisible(isPF);
		lblNascimento.setVisible(isPF);
		txtNascimento.setVisible(isPF);
		lblNacionalidade.setVisible(isPF);
		txtNacionalidade.setVisible(isPF);
		lblEstadoCivil.setVisible(isPF);
		cboEstadoCivil.setVisible(isPF);
		pnlSexo.setVisible(isPF);
		
		lblNomeFantasia.setVisible(!isPF);
		txtNomeFantasia.setVisible(!isPF);
		lblInscEstadual.setVisible(!isPF);
		txtInscEstadual.setVisible(!isPF);
		lblInscMunicipal.setVisible(!isPF);
		txtInscMunicipal.setVisible(!isPF);

		// Needed because visibility changes under hidemode 3 alter the layout, not only the
		// painting.
		pnlDinamico.revalidate();
		pnlDinamico.repaint();
	}

	/**
	 * Read-only mode: Save and Cancel are off, and Edit and Delete depend on having a code.
	 */
	private void estadoVisualizacao() {
		isInserindo = false;
		btnNovo.setEnabled(true);
		btnEditar.setEnabled(!codigoAtual.isEmpty());
		btnExcluir.setEnabled(!codigoAtual.isEmpty());
		btnSalvar.setEnabled(false);
		btnCancelar.setEnabled(false);
		
		// Sub-records hang off a saved row, so these buttons need a real id.
		boolean temCadastro = (idTitularAtual > 0);
		btnPseudonimo.setEnabled(temCadastro);
		btnEndereco.setEnabled(temCadastro);
		btnTelefone.setEnabled(temCadastro);
		btnContato.setEnabled(temCadastro);
		
		habilitarCampos(false);
	}

	/**
	 * Edit mode enables Save and Cancel and unlocks the fields.
	 */
	private void estadoEdicao() {
		btnNovo.setEnabled(false);
		btnEditar.setEnabled(false);
		btnExcluir.setEnabled(false);
		btnSalvar.setEnabled(true);
		btnCancelar.setEnabled(true);
		
		// During an insert the row does not exist yet, so the sub-record buttons stay off until
		// the first save.
		boolean temCadastro = (!isInserindo && idTitularAtual > 0);
		btnPseudonimo.setEnabled(temCadastro);
		btnEndereco.setEnabled(temCadastro);
		btnTelefone.setEnabled(temCadastro);
		btnContato.setEnabled(temCadastro);
		
		habilitarCampos(true);
		txtNome.requestFocus();
	}

	/**
	 * Text components use setEditable, so they stay selectable and copyable, while combos, radios
	 * and checkboxes use setEnabled. The code and audit fields are never unlocked here.
	 */
	private void habilitarCampos(boolean hab) {
		txtNome.setEditable(hab);
		txtEmail.setEditable(hab);
		
		cboSituacao.setEnabled(hab); 
		
		rdoNacional.setEnabled(hab);
		rdoEstrangeira.setEnabled(hab);
		rdoFisica.setEnabled(hab);
		rdoJuridica.setEnabled(hab);

		txtCpfCnpj.setEditable(hab);
		txtRg.setEditable(hab);
		txtOrgaoEmissor.setEditable(hab);
		txtNascimento.setEditable(hab);
		txtNacionalidade.setEditable(hab);
		cboEstadoCivil.setEnabled(hab);
		rdoMasc.setEnabled(hab);
		rdoFem.setEnabled(hab);
		txtNomeFantasia.setEditable(hab);
		txtInscEstadual.setEditable(hab);
		txtInscMunicipal.setEditable(hab);

		chkInterprete.setEnabled(hab);
		chkEditora.setEnabled(hab);
		chkAutor.setEnabled(hab);
		chkMusico.setEnabled(hab);
		chkProdutor.setEnabled(hab);
		cboSociedade.setEnabled(hab);
		txtEcad.setEditable(hab);
		txtCae.setEditable(hab);
		txtIpi.setEditable(hab);
		txtIpn.setEditable(hab);
		txtOmb.setEditable(hab);
		txtSpotify.setEditable(hab);
		txtYoutube.setEditable(hab);
		txtObservacao.setEditable(hab);
	}

	/**
	 * Resets the text fields, the masked fields, marital status and sex, and drops the current
	 * code and id. The checkboxes, the origin and person-type radios, and the situation and
	 * society combos keep their values.
	 */
	private void limparCampos() {
		txtCodigo.setText("");
		txtNome.setText("");
		txtEmail.setText("");
		txtCpfCnpj.setValue(null);
		txtRg.setText("");
		txtOrgaoEmissor.setText("");
		txtNascimento.setValue(null);
		txtNacionalidade.setText("");
		cboEstadoCivil.setSelectedIndex(0);
		// Guards against a call before inicializarComponentes has created the group.
		if(bgSexo != null) bgSexo.clearSelection();
		txtNomeFantasia.setText("");
		txtInscEstadual.setText("");
		txtInscMunicipal.setText("");
		txtEcad.setText("");
		txtCae.setText("");
		txtIpi.setText("");
		txtIpn.setText("");
		txtOmb.setText("");
		txtSpotify.setText("");
		txtYoutube.setText("");
		txtObservacao.setText("");
		txtCadastradoEm.setText("");
		txtCadastradoPor.setText("");
		txtAtualizadoEm.setText("");
		txtAtualizadoPor.setText("");
		codigoAtual = "";
		idTitularAtual = -1;
	}

	/**
	 * limparCampos clears codigoAtual, so the new code is generated after it runs.
	 * nextInt(90000000) plus 10000000 always yields eight digits, from 10000000 to 99999999; for
	 * example, 42 gives 10000042.
	 */
	private void acaoNovo() {
		isInserindo = true;
		limparCampos();
		codigoAtual = String.valueOf(10000000 + new Random().nextInt(90000000));
		txtCodigo.setText(codigoAtual);
		rdoNacional.setSelected(true);
		rdoFisica.setSelected(true);
		// Called explicitly because selecting an already selected radio fires no item event, so
		// the layout would not be reset.
		togglePessoa(true);
		estadoEdicao();
	}

	/**
	 * Edit only unlocks the fields of the loaded record; the later save runs an UPDATE because
	 * isInserindo is false.
	 */
	private void acaoEditar() {
		if (codigoAtual.isEmpty())
			return;
		isInserindo = false;
		estadoEdicao();
	}

	/**
	 * After confirmation, the child rows are deleted before the main row, all in one transaction
	 * on the event thread. Any failure rolls back and is rethrown to the outer catch, which shows
	 * the message; on success the form is cleared.
	 */
	private void acaoExcluir() {
		if (JOptionPane.showConfirmDialog(this, "Deseja excluir o titular e seus pseudônimos, endereços, telefones e contatos?", "Aviso", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		String[] sqls = {"DELETE FROM tbltitulares_pseudonimos WHERE id_titular=?", "DELETE FROM tbltitulares_enderecos WHERE codigo_titular=?", "DELETE FROM tbltitulares_telefones WHERE codigo_titular=?", "DELETE FROM tbltitulares_contatos WHERE codigo_titular=?", "DELETE FROM tbltitulares WHERE codigo=?"};
		try (Connection conn = getConexao()) {
			conn.setAutoCommit(false);
			try {
				// The key is chosen by the statement text: only the pseudonym delete mentions
				// id_titular and gets the id (for example "57"), and every other statement gets
				// codigoAtual.
				for (String sql : sqls) try (PreparedStatement ps = conn.prepareStatement(sql)) { ps.setString(1, sql.contains("id_titular") ? String.valueOf(idTitularAtual) : codigoAtual); ps.executeUpdate(); }
				conn.commit();
			} catch (Exception ex) {
				conn.rollback();
				throw ex;
			}
			limparCampos(); estadoVisualizacao();
		} catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage()); }
	}

	/**
	 * Every widget value is read into final locals on the event thread before the worker starts,
	 * because Swing components should not be read from the background thread.
	 */
	private void acaoSalvar() {
		if (txtNome.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Nome obrigatório.");
			txtNome.requestFocus();
			return;
		}

		final String situacao = (cboSituacao.getSelectedItem() != null) ? cboSituacao.getSelectedItem().toString() : "";
		final String nome = txtNome.getText().trim();
		final String email = txtEmail.getText().trim();
		final String origem = rdoNacional.isSelected() ? "Nacional" : "Estrangeira";
		final String tipoPessoa = rdoFisica.isSelected() ? "Física" : "Jurídica";
		// getText returns the masked text with its literals and placeholders, for example
		// 123.456.789-09, or ___.___.___-__ when nothing was typed.
		final String cpfCnpj = txtCpfCnpj.getText();
		
		// Individual-only values are blanked for a company, and company-only values for an
		// individual, so hidden fields with old content are not stored.
		final String rg = rdoFisica.isSelected() ? txtRg.getText().trim() : "";
		final String orgaoEmissor = rdoFisica.isSelected() ? txtOrgaoEmissor.getText().trim() : "";
		final String nascimento = rdoFisica.isSelected() ? txtNascimento.getText() : "";
		final String nacionalidade = rdoFisica.isSelected() ? txtNacionalidade.getText().trim() : "";
		final String estadoCivil = rdoFisica.isSelected() ? (String) cboEstadoCivil.getSelectedItem() : "";
		// Stays empty when neither sex radio is chosen.
		final String sexo = rdoFisica.isSelected() ? (rdoMasc.isSelected() ? "MASCULINO" : (rdoFem.isSelected() ? "FEMININO" : "")) : "";
		
		final String nomeFantasia = rdoJuridica.isSelected() ? txtNomeFantasia.getText().trim() : "";
		final String inscEstadual = rdoJuridica.isSelected() ? txtInscEstadual.getText().trim() : "";
		final String inscMunicipal = rdoJuridica.isSelected() ? txtInscMunicipal.getText().trim() : "";
		
		final boolean isInterprete = chkInterprete.isSelected();
		final boolean isEditor = chkEditora.isSelected();
		final boolean isAutor = chkAutor.isSelected();
		final boolean isMusico = chkMusico.isSelected();
		final boolean isProdutor = chkProdutor.isSelected();
		
		final String sociedade = (cboSociedade.getSelectedItem() != null) ? cboSociedade.getSelectedItem().toString() : "";
		final String ecad = txtEcad.getText().trim();
		final String ipi = txtIpi.getText().trim();
		final String cae = txtCae.getText().trim();
		final String ipn = txtIpn.getText().trim();
		final String omb = txtOmb.getText().trim();
		final String spotify = txtSpotify.getText().trim();
		final String youtube = txtYoutube.getText().trim();
		final String observacao = txtObservacao.getText().trim();

		// Save is disabled to block a second submit while the worker runs, and done turns it back
		// on.
		btnSalvar.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		new SwingWorker<Integer, Void>() {
			@Override
			protected Integer doInBackground() throws Exception {
				// Starts from the current id, so an update returns the id unchanged and an insert
				// keeps -1 if no key comes back.
				int newId = idTitularAtual;
				try (Connection conn = getConexao()) {
					if (isInserindo) {
						// The placeholders follow the column order, with data_cadastro filled by
						// NOW(). Note that IPI is bound before CAE to match cod_ipi and cod_cae.
						String sql = "INSERT INTO tbltitulares (codigo, situacao, nome_completo, email, origem, tipo_pessoa, cpf_cnpj, rg, orgao_emissor, data_nascimento, nacionalidade, estado_civil, sexo, nome_fantasia, insc_estadual, insc_municipal, is_interprete, is_editor, is_autor, is_musico, is_produtor, sociedade, cod_ecad, cod_ipi, cod_cae, cod_ipn, cod_omb, id_spotify, id_youtube, observacao, data_cadastro, cadastrado_por) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,NOW(),?)";
						try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
							int i = 1;
							stmt.setString(i++, codigoAtual);
							stmt.setString(i++, situacao);
							stmt.setString(i++, nome);
							stmt.setString(i++, email);
							stmt.setString(i++, origem);
							stmt.setString(i++, tipoPessoa);
							stmt.setString(i++, cpfCnpj);
							stmt.setString(i++, rg);
							stmt.setString(i++, orgaoEmissor);
							stmt.setString(i++, nascimento);
							stmt.setString(i++, nacionalidade);
							stmt.setString(i++, estadoCivil);
							stmt.setString(i++, sexo);
							stmt.setString(i++, nomeFantasia);
							stmt.setString(i++, inscEstadual);
							stmt.setString(i++, inscMunicipal);
							stmt.setBoolean(i++, isInterprete);
							stmt.setBoolean(i++, isEditor);
							stmt.setBoolean(i++, isAutor);
							stmt.setBoolean(i++, isMusico);
							stmt.setBoolean(i++, isProdutor);
							stmt.setString(i++, sociedade);
							stmt.setString(i++, ecad);
							stmt.setString(i++, ipi);
							stmt.setString(i++, cae);
							stmt.setString(i++, ipn);
							stmt.setString(i++, omb);
							stmt.setString(i++, spotify);
							stmt.setString(i++, youtube);
							stmt.setString(i++, observacao);
							stmt.setString(i++, usuarioLogado);
							
							stmt.executeUpdate();
							try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
								if (generatedKeys.next()) {
									newId = generatedKeys.getInt(1);
								}
							}
						}
					} else {
						// Binds the same values as the insert except the code, sets
						// data_atualizacao with NOW(), and binds the code last for the WHERE
						// clause.
						String sql = "UPDATE tbltitulares SET situacao=?, nome_completo=?, email=?, origem=?, tipo_pessoa=?, cpf_cnpj=?, rg=?, orgao_emissor=?, data_nascimento=?, nacionalidade=?, estado_civil=?, sexo=?, nome_fantasia=?, insc_estadual=?, insc_municipal=?, is_interprete=?, is_editor=?, is_autor=?, is_musico=?, is_produtor=?, sociedade=?, cod_ecad=?, cod_ipi=?, cod_cae=?, cod_ipn=?, cod_omb=?, id_spotify=?, id_youtube=?, observacao=?, data_atualizacao=NOW(), atualizado_por=? WHERE codigo=?";
						try (PreparedStatement stmt = conn.prepareStatement(sql)) {
							int i = 1;
							stmt.setString(i++, situacao);
							stmt.setString(i++, nome);
							stmt.setString(i++, email);
							stmt.setString(i++, origem);
							stmt.setString(i++, tipoPessoa);
							stmt.setString(i++, cpfCnpj);
							stmt.setString(i++, rg);
							stmt.setString(i++, orgaoEmissor);
							stmt.setString(i++, nascimento);
							stmt.setString(i++, nacionalidade);
							stmt.setString(i++, estadoCivil);
							stmt.setString(i++, sexo);
							stmt.setString(i++, nomeFantasia);
							stmt.setString(i++, inscEstadual);
							stmt.setString(i++, inscMunicipal);
							stmt.setBoolean(i++, isInterprete);
							stmt.setBoolean(i++, isEditor);
							stmt.setBoolean(i++, isAutor);
							stmt.setBoolean(i++, isMusico);
							stmt.setBoolean(i++, isProdutor);
							stmt.setString(i++, sociedade);
							stmt.setString(i++, ecad);
							stmt.setString(i++, ipi);
							stmt.setString(i++, cae);
							stmt.setString(i++, ipn);
							stmt.setString(i++, omb);
							stmt.setString(i++, spotify);
							stmt.setString(i++, youtube);
							stmt.setString(i++, observacao);
							stmt.setString(i++, usuarioLogado);
							stmt.setString(i++, codigoAtual);
							
							stmt.executeUpdate();
						}
					}
				}
				return newId;
			}

			@Override
			protected void done() {
				setCursor(Cursor.getDefaultCursor());
				btnSalvar.setEnabled(true);
				try {
					idTitularAtual = get();
					JOptionPane.showMessageDialog(NovoTitular.this, "Salvo com sucesso! Agora você já pode gerenciar os demais dados.");
					estadoVisualizacao();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(NovoTitular.this, "Erro ao salvar:\n" + ex.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * All form labels share the dark blue AZUL_LABEL colour.
	 */
	private JLabel criarLabelAzul(String texto) {
		JLabel lbl = new JLabel(texto);
		lbl.setForeground(AZUL_LABEL);
		return lbl;
	}

	/**
	 * Creates a panel with an etched, bold blue titled border, matching bordaDinamica.
	 */
	private JPanel criarPainelComBordaAzul(String titulo) {
		JPanel pnl = new JPanel();
		pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), titulo, TitledBorder.LEFT,
				TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
		return pnl;
	}

	/**
	 * Does nothing when this frame is not on a desktop pane. setSelected can throw a veto
	 * exception, which is ignored; the child frame is still shown.
	 */
	private void abrirTela(JInternalFrame f) {
		if (getDesktopPane() != null) {
			getDesktopPane().add(f);
			f.setVisible(true);
			try {
				f.setSelected(true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The parameters are the table, the column, the target combo and the default item. The query
	 * runs off the event thread, and the combo is refilled and the default selected in done. Any
	 * query error reaches get and is shown in a dialog.
	 */
	private void carregarComboGenerico(String t, String c, JComboBox<String> cb, String d) {
		new SwingWorker<List<String>, Void>() {
			protected List<String> doInBackground() {
				return executarQueryLista("SELECT " + c + " FROM " + t + " ORDER BY " + c);
			}

			protected void done() {
				try {
					List<String> itens = get();
					cb.removeAllItems();
					for (String item : itens)
						cb.addItem(item);
					if (d != null)
						cb.setSelectedItem(d);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(NovoTitular.this, "Erro ao carregar lista:\n" + e.getMessage(), "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * Collects the first column of every row in order. Checked exceptions are wrapped unchecked so
	 * they surface through the worker's get.
	 */
	private List<String> executarQueryLista(String sql) {
		List<String> lista = new ArrayList<>();
		try (Connection c = getConexao();
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next())
				lista.add(rs.getString(1));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return lista;
	}

	/**
	 * Creates an icon-only toolbar button, with the text as its tooltip and no focus outline.
	 */
	private JButton criarBotaoToolbar(String icone, String tooltip) {
		JButton b = new JButton();
		b.setIcon(getIcone16(icone));
		b.setToolTipText(tooltip);
		b.setFocusPainted(false);
		return b;
	}

	/**
	 * Scales the resource to 16x16. A missing or unreadable resource yields a blank transparent
	 * 16x16 image, so the buttons keep their size.
	 */
	private ImageIcon getIcone16(String caminho) {
		try {
			URL u = getClass().getResource(caminho);
			if (u != null)
				return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
		}
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Switches to the system look and feel; if that fails, the current one stays.
	 */
	private void aplicarTemaWindows() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}

	/**
	 * The '_' placeholder marks the empty slots. Because literals are excluded from the value,
	 * getValue would hold digits only, for example 12345678909. An invalid pattern returns null.
	 */
	private MaskFormatter criarMascara(String m) {
		try {
			MaskFormatter f = new MaskFormatter(m);
			f.setPlaceholderCharacter('_');
			f.setValueContainsLiteralCharacters(false);
			return f;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * One filter instance is shared by all the given fields and uppercases both typed and pasted
	 * text, using the default locale. Fields left out, such as email and the Spotify and YouTube
	 * IDs, keep their case.
	 */
	private void aplicarMaiusculas(JTextField... campos) {
		DocumentFilter f = new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int o, String s, AttributeSet a) throws BadLocationException {
				super.insertString(fb, o, s != null ? s.toUpperCase() : null, a);
			}

			@Override
			public void replace(FilterBypass fb, int o, int l, String t, AttributeSet a) throws BadLocationException {
				super.replace(fb, o, l, t != null ? t.toUpperCase() : null, a);
			}
		};
		for (JTextField campo : campos) {
			((AbstractDocument) campo.getDocument()).setDocumentFilter(f);
		}
	}
}
