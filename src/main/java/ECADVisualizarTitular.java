/*
 * Shows a read-only, three-tab internal window for one rights holder, identified by a code, with
 * data fetched from three JSON HTTP endpoints. The constructor builds every field and table first,
 * then starts three independent SwingWorkers. Each worker fetches through realizarGetRequest off
 * the event thread and writes into its own widgets in done(), which runs on the event thread. The
 * text fields and table models are the shared state, so they must exist before any worker starts.
 * extrairString turns missing or JSON-null values into "N/D", and the filling code then compares
 * the result against codes such as "S", "F", "J" and "--".
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ECADVisualizarTitular extends JInternalFrame {

    /**
     * Sent URL-encoded as the codigo_titular query parameter to all three endpoints, and used as
     * the prefix of the window title once the general data arrives.
     */
    private String codigoTitular;
    /**
     * One colour shared by every field label and every titled panel border, so the two always
     * match.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    private JTabbedPane tabbedPane;

    /**
     * All of these are built by criarCampo as read-only fields and are written only by preencher,
     * after the general-data request succeeds.
     */
    private JTextField txtCodAbramus, txtCodEcad, txtNomeTitular, txtCpfCnpj, txtTipoPessoa;
    private JTextField txtIpi, txtIpn, txtCaeTitular;
    private JTextField txtCancelado, txtDepurado, txtRendimento;
    private JTextField txtUsrInclusao, txtUsrAlteracao, txtDtAlteracao, txtDtAtualizacao;

    /**
     * Both models are filled by the affiliations worker, which splits the rows between them by
     * their termination date.
     */
    private DefaultTableModel modeloAtual, modeloHistorico;
    private JTable tbSociedadeAtual, tbHistoricoSociedades;

    /**
     * Filled only by the pseudonyms worker; it stays empty if that request fails.
     */
    private DefaultTableModel modeloPseudonimos;
    private JTable tbPseudonimos;

    /**
     * The super arguments give a placeholder title, no resizing, closable, not maximizable and
     * iconifiable. The look and feel is applied before any component is created so that the new
     * components pick it up. Components are created before the layout because the layout adds
     * those same instances.
     */
    public ECADVisualizarTitular(String codigoTitular) {
        super("Carregando Dados...", false, true, false, true);
        this.codigoTitular = codigoTitular;

        aplicarTemaWindows();
        setSize(579, 410);
        setFrameIcon(getIcone16("/icones/sistema/LogoEcad.png"));

        inicializarComponentes();
        construirLayout();

        // Centering is deferred because getDesktopPane() is still null inside the constructor; it
        // only becomes available after the caller adds the frame to a desktop. For example, a
        // 1000x700 desktop gives ((1000-579)/2, (700-410)/2) = (210, 145). If the frame is still
        // not on a desktop by then, it keeps its default location.
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });

        // The three requests run concurrently and can finish in any order. Each one touches only
        // its own widgets, and only the general-data worker replaces the "Carregando Dados..."
        // title.
        carregarDadosAPI();
        carregarDadosFiliacoesAPI();
        carregarDadosPseudonimosAPI();
    }

    /**
     * Creates the fields and the three table models but places nothing on screen; construirLayout
     * does the placing.
     */
    private void inicializarComponentes() {
        txtCodAbramus = criarCampo();
        txtCodEcad = criarCampo();
        txtNomeTitular = criarCampo();
        txtCpfCnpj = criarCampo();
        txtTipoPessoa = criarCampo();

        txtIpi = criarCampo();
        txtIpn = criarCampo();
        txtCaeTitular = criarCampo();

        txtCancelado = criarCampo();
        txtDepurado = criarCampo();
        txtRendimento = criarCampo();

        txtUsrInclusao = criarCampo();
        txtUsrAlteracao = criarCampo();
        txtDtAlteracao = criarCampo();
        txtDtAtualizacao = criarCampo();

        String[] colunasAtual = {"Categoria", "Sociedade", "Admissão", "IFPI"};
        String[] colunasHistorico = {"Categoria", "Sociedade", "Admissão", "Desligamento", "IFPI"};

        // The anonymous subclass refuses every edit, so the tables only display the data.
        modeloAtual = new DefaultTableModel(colunasAtual, 0) { 
            public boolean isCellEditable(int row, int column) { return false; } 
        };
        modeloHistorico = new DefaultTableModel(colunasHistorico, 0) { 
            public boolean isCellEditable(int row, int column) { return false; } 
        };

        tbSociedadeAtual = new JTable(modeloAtual);
        tbHistoricoSociedades = new JTable(modeloHistorico);
        
        // Column reordering is turned off so that on-screen columns always match the order of the
        // Object[] rows added by the workers.
        tbSociedadeAtual.getTableHeader().setReorderingAllowed(false);
        tbHistoricoSociedades.getTableHeader().setReorderingAllowed(false);
        
        String[] colunasPseudonimos = {"Nome do Pseudônimo", "Descritivo", "CAE", "Principal"};
        modeloPseudonimos = new DefaultTableModel(colunasPseudonimos, 0) {
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tbPseudonimos = new JTable(modeloPseudonimos);
        tbPseudonimos.getTableHeader().setReorderingAllowed(false);
    }

    /**
     * Adds the tabs in the fixed order general, affiliations, pseudonyms, with a close-button
     * footer below them.
     */
    private void construirLayout() {
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        tabbedPane.addTab("Dados Gerais", getIcone16("/icones/interface/Editar.png"), construirAbaGeral());
        tabbedPane.addTab("Filiações", getIcone16("/icones/interface/Autorizacoes.png"), construirAbaFiliacoes());
        tabbedPane.addTab("Pseudônimos", getIcone16("/icones/titulares/Pseudonimo.png"), construirAbaPseudonimos());

        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        JPanel pnlRodape = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnFechar = new JButton("Fechar");
        btnFechar.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Disposing the frame does not cancel workers that are still running. Their done() methods
        // may still write into the detached components afterwards.
        btnFechar.addActionListener(e -> dispose());
        pnlRodape.add(btnFechar);
        pnlRodape.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        getContentPane().add(pnlRodape, BorderLayout.SOUTH);
    }

    private JPanel construirAbaGeral() {
        // The whole tab is one column of three stacked group panels, each of which grows
        // horizontally.
        JPanel pnl = new JPanel(new MigLayout("fillx, insets 10", "[grow]", "[]5[]5[]"));

        // ==========================================
        // 1. IDENTIFICAÇÃO E DOCUMENTAÇÃO
        // ==========================================
        JPanel pnlIdent = criarPainelComBordaAzul("Identificação do Titular e Documentação");
        // A four-column label/field grid: columns with "!" have a fixed 100px width, and the grow
        // columns take the remaining space. Each "cell column row" places a component explicitly.
        pnlIdent.setLayout(new MigLayout("fillx, insets 5", "[100!][grow][100!][grow]", "[]5[]5[]"));
        
        pnlIdent.add(criarLabelAzul("Cód. Titular:"), "cell 0 0");
        pnlIdent.add(txtCodAbramus, "cell 1 0, width 150!");
        
        pnlIdent.add(criarLabelAzul("Cód. ECAD:"), "cell 2 0");
        pnlIdent.add(txtCodEcad, "cell 3 0, width 150!");

        pnlIdent.add(criarLabelAzul("Nome Titular:"), "cell 0 1");
        // The name spans the three columns after its label, so long names get the full width.
        pnlIdent.add(txtNomeTitular, "cell 1 1, span 3, growx");
        
        pnlIdent.add(criarLabelAzul("CPF / CNPJ:"), "cell 0 2");
        pnlIdent.add(txtCpfCnpj, "cell 1 2, width 150!");
        
        pnlIdent.add(criarLabelAzul("Tipo de Pessoa:"), "cell 2 2");
        pnlIdent.add(txtTipoPessoa, "cell 3 2, width 150!");

        pnl.add(pnlIdent, "growx, wrap");

        // ==========================================
        // 2. MEIO: IDENTIFICADORES E CONFIGURAÇÕES
        // ==========================================
        JPanel pnlMeio = new JPanel(new MigLayout("fillx, insets 0", "[grow][grow]", "[]"));
        
        JPanel pnlIds = criarPainelComBordaAzul("Identificadores");
        // A fixed 90px label column. This panel and pnlStatus both use it, so their fields line up
        // side by side.
        pnlIds.setLayout(new MigLayout("fillx, insets 5", "[90!][grow]", "[]5[]5[]"));
        pnlIds.add(criarLabelAzul("Código IPI:"), "cell 0 0");
        pnlIds.add(txtIpi, "cell 1 0, growx");
        pnlIds.add(criarLabelAzul("Código IPN:"), "cell 0 1");
        pnlIds.add(txtIpn, "cell 1 1, growx");
        pnlIds.add(criarLabelAzul("Código CAE:"), "cell 0 2");
        pnlIds.add(txtCaeTitular, "cell 1 2, growx");
        
        JPanel pnlStatus = criarPainelComBordaAzul("Configurações do Cadastro");
        pnlStatus.setLayout(new MigLayout("fillx, insets 5", "[90!][grow]", "[]5[]5[]"));
        pnlStatus.add(criarLabelAzul("Cancelado?"), "cell 0 0");
        pnlStatus.add(txtCancelado, "cell 1 0, growx");
        pnlStatus.add(criarLabelAzul("Depurado?"), "cell 0 1");
        pnlStatus.add(txtDepurado, "cell 1 1, growx");
        pnlStatus.add(criarLabelAzul("Rendimento?"), "cell 0 2");
        pnlStatus.add(txtRendimento, "cell 1 2, growx");

        // The gaps add up to 10px between the two halves, and both halves grow to share the width.
        pnlMeio.add(pnlIds, "grow, gapright 5");
        pnlMeio.add(pnlStatus, "grow, gapleft 5");
        pnl.add(pnlMeio, "growx, wrap");

        // ==========================================
        // 3. AUDITORIA DE SISTEMA
        // ==========================================
        JPanel pnlAuditoria = criarPainelComBordaAzul("Auditoria do Sistema");
        pnlAuditoria.setLayout(new MigLayout("fillx, insets 5", "[100!][grow][100!][grow]", "[]5[]"));
        
        pnlAuditoria.add(criarLabelAzul("Usr. Inclusão:"), "cell 0 0");
        pnlAuditoria.add(txtUsrInclusao, "cell 1 0, growx");
        pnlAuditoria.add(criarLabelAzul("Usr. Alteração:"), "cell 2 0");
        pnlAuditoria.add(txtUsrAlteracao, "cell 3 0, growx");
        
        pnlAuditoria.add(criarLabelAzul("Dt. Alteração:"), "cell 0 1");
        pnlAuditoria.add(txtDtAlteracao, "cell 1 1, growx");
        pnlAuditoria.add(criarLabelAzul("Dt. Atualização:"), "cell 2 1");
        pnlAuditoria.add(txtDtAtualizacao, "cell 3 1, growx");

        pnl.add(pnlAuditoria, "growx");
        return pnl;
    }

    private JPanel construirAbaFiliacoes() {
        // The two rows both grow, so the current and history tables split the tab height evenly.
        JPanel pnl = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][grow]"));
        
        JPanel pnlAtual = criarPainelComBordaAzul("Sociedade Atual");
        pnlAtual.setLayout(new BorderLayout());
        pnlAtual.add(new JScrollPane(tbSociedadeAtual), BorderLayout.CENTER);
        
        JPanel pnlHistorico = criarPainelComBordaAzul("Histórico de Sociedades");
        pnlHistorico.setLayout(new BorderLayout());
        pnlHistorico.add(new JScrollPane(tbHistoricoSociedades), BorderLayout.CENTER);
        
        pnl.add(pnlAtual, "grow, wrap");
        pnl.add(pnlHistorico, "grow");
        return pnl;
    }

    private JPanel construirAbaPseudonimos() {
        JPanel pnl = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow]"));
        JPanel pnlTabela = criarPainelComBordaAzul("Lista de Pseudônimos Vinculados");
        pnlTabela.setLayout(new BorderLayout());
        pnlTabela.add(new JScrollPane(tbPseudonimos), BorderLayout.CENTER);
        pnl.add(pnlTabela, "grow");
        return pnl;
    }

    private void carregarDadosAPI() {
        // Fetches the general data. Any failure, such as an HTTP status other than 200, a timeout
        // or a non-object JSON body, reaches done() through get() and only changes the title.
        SwingWorker<JsonObject, Void> worker = new SwingWorker<JsonObject, Void>() {
            @Override
            protected JsonObject doInBackground() throws Exception {
                String urlApi = "http://api.titulares.example/api/ecad/titular/api.php?codigo_titular="
                        + URLEncoder.encode(String.valueOf(codigoTitular), "UTF-8");
                return realizarGetRequest(urlApi);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows whatever doInBackground threw, wrapped in an
                    // ExecutionException, so the catch below covers network and parse failures
                    // alike.
                    JsonObject jsonRoot = get();
                    if (jsonRoot != null) {
                        preencher(jsonRoot);
                    }
                } catch (Exception e) {
                    // In this case the fields keep their empty initial text.
                    setTitle("Erro ao carregar os dados gerais.");
                }
            }
        };
        worker.execute();
    }

    private void carregarDadosFiliacoesAPI() {
        // Fetches the affiliations and sorts each entry into either the current table or the
        // history table.
        SwingWorker<JsonObject, Void> workerFiliacoes = new SwingWorker<JsonObject, Void>() {
            @Override
            protected JsonObject doInBackground() throws Exception {
                String urlApi = "http://api.titulares.example/api/ecad/titular/filiacoes/api.php?codigo_titular="
                        + URLEncoder.encode(String.valueOf(codigoTitular), "UTF-8");
                return realizarGetRequest(urlApi);
            }

            @Override
            protected void done() {
                try {
                    JsonObject jsonRoot = get();
                    // If the response has no "filiacoes" key, or it is JSON null, the tables stay
                    // as they are, which is empty when this is the first load.
                    if (jsonRoot != null && jsonRoot.has("filiacoes") && !jsonRoot.get("filiacoes").isJsonNull()) {
                        JsonArray filiacoes = jsonRoot.getAsJsonArray("filiacoes");

                        // Both tables are cleared before filling, so together they hold exactly
                        // this response's entries.
                        modeloAtual.setRowCount(0);
                        modeloHistorico.setRowCount(0);

                        for (int i = 0; i < filiacoes.size(); i++) {
                            JsonObject item = filiacoes.get(i).getAsJsonObject();

                            String categoria = extrairString(item, "nmCategoria");
                            String sociedade = extrairString(item, "nmSociedadeEcad");
                            String admissao = extrairString(item, "dtAdmissao");
                            String desligamento = extrairString(item, "dtDesligamento");
                            String ifpi = extrairString(item, "cdIfpi");

                            // Sem data de desligamento ("--") indica filiação vigente
                            if ("--".equals(desligamento)) {
                                // Only the literal "--" counts as current. A missing or null
                                // dtDesligamento becomes "N/D" through extrairString, so that
                                // entry goes to the history table with "N/D" in its Desligamento
                                // column.
                                Object[] linhaAtual = {categoria, sociedade, admissao, ifpi};
                                modeloAtual.addRow(linhaAtual);
                            } else {
                                Object[] linhaHistorico = {categoria, sociedade, admissao, desligamento, ifpi};
                                modeloHistorico.addRow(linhaHistorico);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Unlike the other two loaders, this one logs the failure and also shows a
                    // modal error dialog that belongs to this frame.
                    System.err.println("Erro ao carregar filiações: " + e.getMessage());
                    JOptionPane.showMessageDialog(ECADVisualizarTitular.this,
                            "Erro ao carregar as filiações do titular.", "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        workerFiliacoes.execute();
    }

    private void carregarDadosPseudonimosAPI() {
        // Fetches the pseudonyms. Failures here are only logged to stderr, leaving the table empty
        // with no message to the user.
        SwingWorker<JsonObject, Void> worker = new SwingWorker<JsonObject, Void>() {
            @Override
            protected JsonObject doInBackground() throws Exception {
                String urlApi = "http://api.titulares.example/api/ecad/titular/pseudonimos/api.php?codigo_titular="
                        + URLEncoder.encode(String.valueOf(codigoTitular), "UTF-8");
                return realizarGetRequest(urlApi);
            }

            @Override
            protected void done() {
                try {
                    JsonObject jsonRoot = get();
                    if (jsonRoot != null && jsonRoot.has("pseudonimos") && !jsonRoot.get("pseudonimos").isJsonNull()) {
                        JsonArray pseudonimos = jsonRoot.getAsJsonArray("pseudonimos");
                        
                        // Clearing first keeps only this response's rows.
                        modeloPseudonimos.setRowCount(0); // Limpa a tabela

                        for (int i = 0; i < pseudonimos.size(); i++) {
                            JsonObject item = pseudonimos.get(i).getAsJsonObject();
                            
                            String nome = extrairString(item, "nmPseudo");
                            String descritivo = extrairString(item, "dsTipoPseudo");
                            String cae = extrairString(item, "cdCae");
                            // The flag is shown exactly as the server sends it, with no "S" to
                            // "Sim" translation, unlike the flags on the general tab.
                            String principal = extrairString(item, "inPseudoPrincipal");

                            modeloPseudonimos.addRow(new Object[]{nome, descritivo, cae, principal});
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Erro ao carregar pseudônimos: " + e.getMessage());
                }
            }
        };
        worker.execute();
    }

    /**
     * Blocking call that must run off the event thread; all three workers call it from
     * doInBackground. The connect and read timeouts are separate limits of 10 seconds each.
     */
    private JsonObject realizarGetRequest(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        try {
            // Only status 200 is read. Any other status becomes an exception carrying the code,
            // which the calling worker's done() receives through get().
            if (conn.getResponseCode() == 200) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String linhaStr;
                    while ((linhaStr = reader.readLine()) != null) {
                        // Lines are joined without separators. This is harmless for JSON because
                        // raw line breaks may only appear as whitespace between tokens, never
                        // inside a string value.
                        response.append(linhaStr);
                    }
                }
                // getAsJsonObject throws if the top-level JSON is an array or a primitive, so
                // every caller can assume it gets an object.
                return JsonParser.parseString(response.toString()).getAsJsonObject();
            } else {
                throw new Exception("Erro HTTP: " + conn.getResponseCode());
            }
        } finally {
            // Runs on both the success path and the exception path, so the connection is released
            // either way.
            conn.disconnect();
        }
    }

    /**
     * Expects {"resultado": {"content": [ ... ]}} and reads only the first element of content. If
     * any level is missing or null, or content is empty, nothing changes and the title stays
     * "Carregando Dados...".
     */
    private void preencher(JsonObject jsonRoot) {
        if (jsonRoot.has("resultado") && !jsonRoot.get("resultado").isJsonNull()) {
            JsonObject resultado = jsonRoot.getAsJsonObject("resultado");

            if (resultado.has("content") && !resultado.get("content").isJsonNull()) {
                JsonArray content = resultado.getAsJsonArray("content");

                if (content.size() > 0) {
                    JsonObject item = content.get(0).getAsJsonObject();

                    String nmTitular = extrairString(item, "nmTitular");

                    // For example, code 123 with nmTitular "ANA" gives the title "123 - ANA". If
                    // the name is missing, the title becomes "123 - N/D".
                    setTitle(codigoTitular + " - " + nmTitular);

                    txtCodAbramus.setText(extrairString(item, "cdTitularAbramus"));
                    txtCodEcad.setText(extrairString(item, "cdTitularEcad"));
                    txtNomeTitular.setText(nmTitular);
                    txtCpfCnpj.setText(extrairString(item, "nuCpfCnpj"));
                    
                    String tpPessoaRaw = extrairString(item, "tpPessoa");
                    // "F" shows "Física" and "J" shows "Jurídica". Any other value, including
                    // "N/D", is shown unchanged.
                    txtTipoPessoa.setText(tpPessoaRaw.equals("F") ? "Física" : tpPessoaRaw.equals("J") ? "Jurídica" : tpPessoaRaw);

                    txtIpi.setText(extrairString(item, "cdIpi"));
                    txtIpn.setText(extrairString(item, "cdIpn"));
                    txtCaeTitular.setText(extrairString(item, "cdCaeTitular"));

                    // Only the exact value "S" shows "Sim". Anything else, including a missing
                    // value that arrives here as "N/D", shows "Não".
                    txtCancelado.setText(extrairString(item, "inCancelado").equals("S") ? "Sim" : "Não");
                    txtDepurado.setText(extrairString(item, "inDepurado").equals("S") ? "Sim" : "Não");
                    txtRendimento.setText(extrairString(item, "inRendimento").equals("S") ? "Sim" : "Não");

                    txtUsrInclusao.setText(extrairString(item, "nmUsuarioInclusao"));
                    txtUsrAlteracao.setText(extrairString(item, "nmUsuarioAlteracao"));
                    txtDtAlteracao.setText(extrairString(item, "dtAlteracao"));
                    txtDtAtualizacao.setText(extrairString(item, "dtAtualizacao"));
                }
            }
        }
    }

    /**
     * Returns primitive values as text, so a JSON number 42 becomes "42". A missing key and an
     * explicit null both give the placeholder "N/D", which callers compare against.
     */
    private String extrairString(JsonObject obj, String chave) {
        if (obj.has(chave) && !obj.get(chave).isJsonNull()) {
            return obj.get(chave).getAsString();
        }
        return "N/D";
    }

    /**
     * The title uses bold Tahoma 11 in AZUL_LABEL on an etched border. The caller sets the panel's
     * layout afterwards.
     */
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), titulo,
                TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    /**
     * Each field is non-editable, with a near-white background that marks it as display-only.
     */
    private JTextField criarCampo() {
        JTextField tf = new JTextField();
        tf.setEditable(false);
        tf.setBackground(new Color(250, 250, 250));
        return tf;
    }

    /**
     * setLookAndFeel changes the look and feel for the whole application, not just this frame. If
     * it fails, the current look and feel stays in place.
     */
    private void aplicarTemaWindows() {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } 
        catch (Exception e) { }
    }

    /**
     * Always returns a usable 16x16 icon. It first tries the given resource path, then retries
     * with "/interfaces/" replaced by "/interface/", and finally falls back to a blank transparent
     * image. For example, "/icones/interfaces/Editar.png" would be retried as
     * "/icones/interface/Editar.png". Paths without "/interfaces/" are simply looked up twice.
     */
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL url = getClass().getResource(caminho);
            if (url == null) url = getClass().getResource(caminho.replace("/interfaces/", "/interface/"));
            if (url != null) {
                // The inner ImageIcon is used only to get the Image to scale. SCALE_SMOOTH trades
                // speed for a better-looking downscale.
                return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            }
        } catch (Exception e) { }
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
