/*
 * Shows a company's registry data in a Swing internal frame, looked up by its CNPJ. The
 * constructor keeps only the CNPJ digits, builds read-only fields and two tables on four tabs,
 * then starts a background worker. The worker queries a primary JSON service and calls a second
 * service when the trade name is missing, merging a few fields. On the event thread, preencher
 * fills the fields and the partner table. It then starts one more worker per secondary CNAE code
 * to fetch that code's description from the IBGE service, appending each row when its lookup ends.
 */
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class VisualizarCNPJAPI extends JInternalFrame {

    /**
     * Digits only once the constructor has run; both company lookup URLs append it directly.
     */
    private String cnpj;
    /**
     * Shared by fetchJson for every company lookup; buscarIBGE creates its own instance.
     */
    private final Gson gson = new Gson();
    /**
     * One color used by both the titled panel borders and the field labels.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    // Componentes de Interface
    private JTabbedPane tabbedPane;
    /**
     * Each field comes from criarCampo, so the user cannot edit it; preencher writes it once per
     * load.
     */
    private JTextField txtRazaoSocial, txtNomeFantasia, txtCnpj, txtMatrizFilial, txtSituacao, txtDataSituacao;
    private JTextField txtInicioAtividade, txtNaturezaJuridica, txtPorte, txtCapitalSocial, txtMei;
    private JTextField txtEndereco, txtNumero, txtComplemento, txtBairro, txtMunicipio, txtUf, txtCep;
    private JTextField txtEmail, txtTelefone1;
    private JTable tabelaQsa, tabelaCnaes;
    /**
     * Both models start with zero rows and preencher only appends to them, so a second load on the
     * same frame would duplicate rows.
     */
    private DefaultTableModel modelQsa, modelCnaes;

    public VisualizarCNPJAPI(String cnpj) {
        // The flags make the frame closable and iconifiable but not resizable or maximizable; the
        // title keeps the CNPJ as the caller typed it.
        super("Visualização de Dados do CNPJ - " + cnpj, false, true, false, true);
        // Strips every non-digit, e.g. "12.345.678/0001-90" becomes "12345678000190", which is the
        // form the lookup URLs expect.
        this.cnpj = cnpj.replaceAll("[^0-9]", "");

        // Runs before any component is created so they all pick up the system look and feel; the
        // setting is global to the Swing UI manager.
        aplicarTemaWindows();

        setSize(800, 370);
        setFrameIcon(getIcone16("/icones/interface/RFB.png"));

        // Must come before construirLayout, which adds these fields and tables to panels; adding a
        // null component would throw.
        inicializarComponentes();
        construirLayout();

        // Centraliza dentro do Desktop Pane
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });

        // Started last so every field exists before the worker's done() writes into it.
        carregarDadosCadeia();
    }

    private void inicializarComponentes() {
        // Aba Geral
        txtRazaoSocial = criarCampo();
        txtNomeFantasia = criarCampo();
        txtCnpj = criarCampo();
        txtMatrizFilial = criarCampo();
        txtSituacao = criarCampo();
        txtDataSituacao = criarCampo();
        txtInicioAtividade = criarCampo();
        txtNaturezaJuridica = criarCampo();
        txtPorte = criarCampo();
        txtCapitalSocial = criarCampo();
        txtMei = criarCampo();

        // Aba Localização
        txtEndereco = criarCampo();
        txtNumero = criarCampo();
        txtComplemento = criarCampo();
        txtBairro = criarCampo();
        txtMunicipio = criarCampo();
        txtUf = criarCampo();
        txtCep = criarCampo();
        txtEmail = criarCampo();
        txtTelefone1 = criarCampo();

        // Tabela de Quadro Societário (QSA)
        modelQsa = new DefaultTableModel(new Object[]{"Nome do Sócio/Admin", "Qualificação", "Entrada", "CPF/CNPJ"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        tabelaQsa = criarTabela(modelQsa);

        // Tabela de Atividades (CNAEs)
        modelCnaes = new DefaultTableModel(new Object[]{"Código", "Descrição da Atividade do CNAE"}, 0) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
        };
        tabelaCnaes = criarTabela(modelCnaes);
        // Keeps the code column narrow so the description column takes most of the width.
        tabelaCnaes.getColumnModel().getColumn(0).setPreferredWidth(80);
        tabelaCnaes.getColumnModel().getColumn(0).setMaxWidth(100);
    }

    private void construirLayout() {
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        tabbedPane.addTab("Dados Gerais", getIcone16("/icones/interface/Editar.png"), construirAbaGeral());
        tabbedPane.addTab("Localização e Contato", getIcone16("/icones/interface/Endereco.png"), construirAbaLocalizacao());
        tabbedPane.addTab("Quadro Societário", getIcone16("/icones/interface/Administrador.png"), construirAbaTabela(tabelaQsa));
        tabbedPane.addTab("Atividades (CNAEs)", getIcone16("/icones/interface/Autorizacoes.png"), construirAbaTabela(tabelaCnaes));

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    private JPanel construirAbaGeral() {
        // Two growing columns. The identification panel spans both; the details and legal panels
        // then sit side by side, aligned at the top.
        JPanel pnl = new JPanel(new MigLayout("fillx, insets 10", "[grow][grow]", "[top]"));

        JPanel pnlIdent = criarPainelComBordaAzul("Identificação da Empresa");
        // The fixed 100-pixel first column keeps the labels aligned while the fields grow.
        pnlIdent.setLayout(new MigLayout("fillx, insets 5", "[100!][grow]", "[]5[]5[]"));
        pnlIdent.add(criarLabelAzul("CNPJ:"), "cell 0 0"); pnlIdent.add(txtCnpj, "cell 1 0, width 150!");
        pnlIdent.add(criarLabelAzul("Razão Social:"), "cell 0 1"); pnlIdent.add(txtRazaoSocial, "cell 1 1, growx");
        pnlIdent.add(criarLabelAzul("Nome Fantasia:"), "cell 0 2"); pnlIdent.add(txtNomeFantasia, "cell 1 2, growx");
        pnl.add(pnlIdent, "span, growx, wrap");

        JPanel pnlDetalhes = criarPainelComBordaAzul("Detalhes Cadastrais");
        pnlDetalhes.setLayout(new MigLayout("fillx, insets 5", "[90!][grow]", "[]5[]5[]5[]"));
        pnlDetalhes.add(criarLabelAzul("Situação:"), "cell 0 0"); pnlDetalhes.add(txtSituacao, "cell 1 0, growx");
        pnlDetalhes.add(criarLabelAzul("Data Situação:"), "cell 0 1"); pnlDetalhes.add(txtDataSituacao, "cell 1 1, growx");
        pnlDetalhes.add(criarLabelAzul("Abertura:"), "cell 0 2"); pnlDetalhes.add(txtInicioAtividade, "cell 1 2, growx");
        pnlDetalhes.add(criarLabelAzul("Tipo:"), "cell 0 3"); pnlDetalhes.add(txtMatrizFilial, "cell 1 3, growx");
        pnl.add(pnlDetalhes, "grow");

        JPanel pnlJuridico = criarPainelComBordaAzul("Natureza e Porte");
        pnlJuridico.setLayout(new MigLayout("fillx, insets 5", "[90!][grow]", "[]5[]5[]5[]"));
        pnlJuridico.add(criarLabelAzul("Natureza:"), "cell 0 0"); pnlJuridico.add(txtNaturezaJuridica, "cell 1 0, growx");
        pnlJuridico.add(criarLabelAzul("Porte:"), "cell 0 1"); pnlJuridico.add(txtPorte, "cell 1 1, growx");
        pnlJuridico.add(criarLabelAzul("Capital Social:"), "cell 0 2"); pnlJuridico.add(txtCapitalSocial, "cell 1 2, growx");
        pnlJuridico.add(criarLabelAzul("Opção MEI:"), "cell 0 3"); pnlJuridico.add(txtMei, "cell 1 3, growx");
        pnl.add(pnlJuridico, "grow");

        return pnl;
    }

    private JPanel construirAbaLocalizacao() {
        JPanel pnl = new JPanel(new MigLayout("fillx, insets 10", "[grow]", "[top]"));

        JPanel pnlEnd = criarPainelComBordaAzul("Endereço Cadastrado na Receita Federal");
        // Four columns alternate label and field, so each row after the CEP holds two label/field
        // pairs.
        pnlEnd.setLayout(new MigLayout("fillx, insets 5", "[80!][grow][80!][grow]", "[]5[]5[]"));
        pnlEnd.add(criarLabelAzul("CEP:"), "cell 0 0"); pnlEnd.add(txtCep, "cell 1 0, width 120!");
        pnlEnd.add(criarLabelAzul("Logradouro:"), "cell 0 1"); pnlEnd.add(txtEndereco, "cell 1 1, growx");
        pnlEnd.add(criarLabelAzul("Número:"), "cell 2 1"); pnlEnd.add(txtNumero, "cell 3 1, growx");
        pnlEnd.add(criarLabelAzul("Complemento:"), "cell 0 2"); pnlEnd.add(txtComplemento, "cell 1 2, growx");
        pnlEnd.add(criarLabelAzul("Bairro:"), "cell 2 2"); pnlEnd.add(txtBairro, "cell 3 2, growx");
        pnlEnd.add(criarLabelAzul("Município:"), "cell 0 3"); pnlEnd.add(txtMunicipio, "cell 1 3, growx");
        pnlEnd.add(criarLabelAzul("UF:"), "cell 2 3"); pnlEnd.add(txtUf, "cell 3 3, width 50!");
        pnl.add(pnlEnd, "growx, wrap");

        JPanel pnlContato = criarPainelComBordaAzul("Contatos");
        pnlContato.setLayout(new MigLayout("fillx, insets 5", "[80!][grow]", "[]5[]"));
        pnlContato.add(criarLabelAzul("E-mail:"), "cell 0 0"); pnlContato.add(txtEmail, "cell 1 0, growx");
        pnlContato.add(criarLabelAzul("Telefone:"), "cell 0 1"); pnlContato.add(txtTelefone1, "cell 1 1, growx");
        pnl.add(pnlContato, "growx");

        return pnl;
    }

    /**
     * Used for both tables; the white viewport keeps the empty area below the rows white.
     */
    private JPanel construirAbaTabela(JTable tabela) {
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JScrollPane scroll = new JScrollPane(tabela);
        scroll.getViewport().setBackground(Color.WHITE);
        pnl.add(scroll, BorderLayout.CENTER);
        return pnl;
    }

    // ======================== MOTOR DE BUSCA EM CADEIA ========================

    private void carregarDadosCadeia() {
        // doInBackground runs off the event thread, so both HTTP calls block only the worker. The
        // result is handed to done() on the event thread.
        new SwingWorker<EmpresaDTO, Void>() {
            @Override
            protected EmpresaDTO doInBackground() throws Exception {
                // TENTATIVA 1: API Principal (Minha Receita)
                EmpresaDTO emp = fetchJson("https://minhareceita.org/" + cnpj, EmpresaDTO.class);

                // Se faltar Fantasia, tenta API 2 (OpenCNPJ)
                if (emp == null || emp.nomeFantasia == null || emp.nomeFantasia.isEmpty()) {
                    // Reached when the first call gave nothing or no trade name. With no first
                    // result, the fallback object is used whole. Otherwise only the trade name is
                    // taken, plus logradouro, numero and cep when logradouro is null; every other
                    // field stays from the first service.
                    EmpresaDTO fb = fetchJson("https://api.opencnpj.org/" + cnpj, EmpresaDTO.class);
                    if (fb != null) {
                        if (emp == null) emp = fb;
                        else {
                            // Example: the first service returns nomeFantasia "" and a set
                            // logradouro. Only the trade name is replaced, and it may still be
                            // empty, which preencher shows as "---".
                            if (emp.nomeFantasia == null || emp.nomeFantasia.isEmpty()) emp.nomeFantasia = fb.nomeFantasia;
                            if (emp.logradouro == null) {
                                emp.logradouro = fb.logradouro;
                                emp.numero = fb.numero;
                                emp.cep = fb.cep;
                            }
                        }
                    }
                }
                // Null only when the first call returned null and the fallback also returned null.
                return emp;
            }

            @Override
            protected void done() {
                try {
                    // A failure or a null result shows a message to the user. A failure part-way
                    // through preencher keeps the fields already filled.
                    EmpresaDTO res = get();
                    // done() runs on the event thread, so preencher may update the Swing
                    // components directly.
                    if (res != null) preencher(res);
                    else JOptionPane.showMessageDialog(VisualizarCNPJAPI.this, "Não foi possível obter os dados do CNPJ.", VisualizarCNPJAPI.this.getTitle(), JOptionPane.WARNING_MESSAGE);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(VisualizarCNPJAPI.this, "Erro ao carregar os dados do CNPJ.", VisualizarCNPJAPI.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Fills every field from the DTO. A null string leaves the field empty, except where a "---"
     * placeholder is chosen.
     */
    private void preencher(EmpresaDTO emp) {
        txtRazaoSocial.setText(emp.razaoSocial);
        txtNomeFantasia.setText(emp.nomeFantasia != null && !emp.nomeFantasia.isEmpty() ? emp.nomeFantasia : "---");
        txtCnpj.setText(formatarCnpj(emp.cnpj));
        txtSituacao.setText(emp.descricaoSituacao);
        // formatarData turns "2005-11-03" into "03/11/2005". A null value or one shorter than 10
        // characters shows "---".
        txtDataSituacao.setText(formatarData(emp.dataSituacao));
        txtInicioAtividade.setText(formatarData(emp.dataInicio));
        // capitalSocial is a primitive double, so an absent value arrives as 0 and shows as zero
        // reais. Example: 1500.5 shows as R$ 1.500,50 under the Brazilian locale.
        txtCapitalSocial.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(emp.capitalSocial));
        txtPorte.setText(emp.porte);
        txtNaturezaJuridica.setText(emp.naturezaJuridica);
        // opcaoMei is a Boolean, so an absent value stays null and shows "NÃO".
        txtMei.setText(emp.opcaoMei != null && emp.opcaoMei ? "SIM" : "NÃO");
        // The field is an int, so a missing value arrives as 0. Only 1 shows MATRIZ; any other
        // value shows FILIAL.
        txtMatrizFilial.setText(emp.identificadorMatrizFilial == 1 ? "MATRIZ" : "FILIAL");

        txtEndereco.setText(emp.logradouro);
        txtNumero.setText(emp.numero);
        txtComplemento.setText(emp.complemento);
        txtBairro.setText(emp.bairro);
        txtMunicipio.setText(emp.municipio);
        txtUf.setText(emp.uf);
        txtCep.setText(formatarCep(emp.cep));
        txtEmail.setText(emp.email != null ? emp.email.toLowerCase() : "---");
        txtTelefone1.setText(formatarTel(emp.dddTelefone1));

        // Preenche QSA Sincronamente
        if (emp.qsa != null) {
            for (SocioDTO s : emp.qsa) {
                // The date goes through formatarData. The document string is shown exactly as
                // received.
                modelQsa.addRow(new Object[]{s.nomeSocio, s.qualificacaoSocio, formatarData(s.dataEntrada), s.cnpjCpfSocio});
            }
        }

        // Preenche CNAEs Assincronamente via IBGE Catalog
        if (emp.cnaesSecundarios != null) {
            // Each entry is either an object with a "codigo" member or a plain value. The workers
            // finish independently, so rows appear in completion order rather than list order.
            for (JsonElement el : emp.cnaesSecundarios) {
                String cod = el.isJsonObject() ? el.getAsJsonObject().get("codigo").getAsString() : el.getAsString();
                String fCod = cod;
                new SwingWorker<String, Void>() {
                    protected String doInBackground() { return buscarIBGE(fCod); }
                    protected void done() {
                        // buscarIBGE catches its own errors and returns a placeholder, so a row is
                        // added for each code unless get() itself fails.
                        try { modelCnaes.addRow(new Object[]{fCod, get()}); } catch(Exception ex){}
                    }
                }.execute();
            }
        }
    }

    /**
     * Returns the uppercased description. Returns "---" on any non-200 status, and the unavailable
     * text on an error or an unexpected JSON shape. The code is reduced to digits first, e.g.
     * "6201-5/01" becomes "6201501".
     */
    private String buscarIBGE(String cod) {
        try {
            URL url = new URL("https://servicodados.ibge.gov.br/api/v2/cnae/subclasses/" + cod.replaceAll("[^0-9]",""));
            HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
            conexao.setRequestProperty("User-Agent", "Mozilla/5.0");
            conexao.setConnectTimeout(5000);
            conexao.setReadTimeout(5000);
            if (conexao.getResponseCode() != 200) return "---";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream(), StandardCharsets.UTF_8))) {
                JsonElement el = new Gson().fromJson(br.lines().collect(Collectors.joining()), JsonElement.class);
                // The service may answer with an array or a single object. For an array, the first
                // element's description is used; an empty array falls through to the unavailable
                // text.
                if (el.isJsonArray() && el.getAsJsonArray().size() > 0)
                    return el.getAsJsonArray().get(0).getAsJsonObject().get("descricao").getAsString().toUpperCase();
                if (el.isJsonObject()) return el.getAsJsonObject().get("descricao").getAsString().toUpperCase();
            }
        } catch (Exception e) {}
        return "DESCRIÇÃO NÃO DISPONÍVEL";
    }

    /**
     * Generic GET that maps a JSON body onto clazz. It returns null on a non-200 status or any
     * exception, so callers treat null as no data. The body lines are joined without separators
     * before parsing.
     */
    private <T> T fetchJson(String urlStr, Class<T> clazz) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The connect and read times are each limited to 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any other status skips parsing and falls through to the final null.
            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    return gson.fromJson(br.lines().collect(Collectors.joining()), clazz);
                }
            }
        } catch (Exception e) { return null; }
        return null;
    }

    // Borda com título em negrito e azul

    private JPanel criarPainelComBordaAzul(String titulo) {
        // The title uses bold Tahoma in the shared blue over an etched line.
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                titulo, TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    /**
     * Read-only with a light gray background, so loaded values read as display-only.
     */
    private JTextField criarCampo() {
        JTextField tf = new JTextField(); tf.setEditable(false); tf.setBackground(new Color(250, 250, 250)); return tf;
    }

    private JTable criarTabela(DefaultTableModel model) {
        // Fixed row height, bold header font, and at most one selected row.
        JTable t = new JTable(model); t.setRowHeight(22); t.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12)); t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); return t;
    }

    private void aplicarTemaWindows() {
        // If the system look and feel cannot be set, the current one stays in effect.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
    }

    /**
     * Loads the image from the classpath and scales it to 16x16. A path containing "/interfaces/"
     * is retried with "/interface/". If nothing is found, a blank transparent 16x16 icon is
     * returned, so callers never receive null.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url == null) url = getClass().getResource(caminho.replace("/interfaces/", "/interface/"));
            if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH));
        } catch (Exception e) {}
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    //  Formatação
    private String formatarData(String d) { return d != null && d.length() >= 10 ? d.split("-")[2] + "/" + d.split("-")[1] + "/" + d.split("-")[0] : "---"; }
    /**
     * An 8-character CEP like "01310100" becomes "01310-100"; any other value is returned
     * unchanged.
     */
    private String formatarCep(String c) { return c != null && c.length() == 8 ? c.substring(0,5) + "-" + c.substring(5) : c; }
    /**
     * A 14-character CNPJ like "12345678000190" becomes "12.345.678/0001-90"; any other value is
     * returned unchanged.
     */
    private String formatarCnpj(String c) { return c != null && c.length() == 14 ? c.substring(0,2) + "." + c.substring(2,5) + "." + c.substring(5,8) + "/" + c.substring(8,12) + "-" + c.substring(12) : c; }
    private String formatarTel(String t) {
        // A null value or one shorter than 10 characters is returned as received, without
        // formatting.
        if (t == null || t.length() < 10) return t;
        String limpo = t.replaceAll("[^0-9]", "");
        // Eleven digits form a mobile number: "11987654321" becomes "(11) 98765-4321". Otherwise
        // the 4+4 split is used: "1134567890" becomes "(11) 3456-7890".
        if (limpo.length() == 11) return "(" + limpo.substring(0,2) + ") " + limpo.substring(2,7) + "-" + limpo.substring(7);
        return "(" + limpo.substring(0,2) + ") " + limpo.substring(2,6) + "-" + limpo.substring(6);
    }

    //  DTOs
    public static class EmpresaDTO {
        @SerializedName("razao_social") public String razaoSocial; @SerializedName("nome_fantasia") public String nomeFantasia;
        public String cnpj, uf, municipio, bairro, logradouro, numero, complemento, cep, email, porte;
        @SerializedName("descricao_situacao_cadastral") public String descricaoSituacao;
        @SerializedName("data_situacao_cadastral") public String dataSituacao; @SerializedName("data_inicio_atividade") public String dataInicio;
        @SerializedName("natureza_juridica") public String naturezaJuridica; @SerializedName("capital_social") public double capitalSocial;
        @SerializedName("identificador_matriz_filial") public int identificadorMatrizFilial;
        @SerializedName("ddd_telefone_1") public String dddTelefone1; @SerializedName("opcao_pelo_mei") public Boolean opcaoMei;
        /**
         * Secondary CNAEs stay raw JsonElement because entries may be objects or plain values;
         * preencher tells them apart.
         */
        public List<SocioDTO> qsa; @SerializedName("cnaes_secundarios") public List<JsonElement> cnaesSecundarios;
    }
    /**
     * One partner row. Each field feeds one QSA column, and only the entry date is reformatted.
     */
    public static class SocioDTO { @SerializedName("nome_socio") public String nomeSocio; @SerializedName("qualificacao_socio") public String qualificacaoSocio; @SerializedName("data_entrada_sociedade") public String dataEntrada; @SerializedName("cnpj_cpf_do_socio") public String cnpjCpfSocio; }
}
