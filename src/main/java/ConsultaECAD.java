/*
 * Shows a search window inside a desktop pane that queries one of three remote HTTP APIs (musical
 * works, phonograms or rights holders) and lists the JSON results in a read-only table. The
 * constructor creates the components, lays them out and wires the listeners, in that order,
 * because layout and events use the fields the first step creates. A search locks the inputs and
 * runs the GET request and JSON parsing on a SwingWorker thread. Each parsed row goes back to the
 * event thread, where it is appended to the shared table model and the record counter is
 * refreshed. The category combo keeps three things in step: the table columns, the URL that is
 * built and the field mapping of each row. Double-clicking a holder row opens another internal
 * frame for that row's code.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Módulo de Consulta ao ECAD.
 * API Integrada: /api/ecad/titular/api.php, /api/ecad/obra-musical/api.php e /api/ecad/fonograma/api.php
 */
public class ConsultaECAD extends JInternalFrame {

    /**
     * Shared by the titled borders and the labels, and initialised before the constructor body
     * runs, so criarPainelComBordaAzul can already read it.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * The selected item's text is compared literally with "Obra Musical", "Fonogramas" and
     * "Titulares" throughout the class, so renaming an item means changing every comparison and
     * the switch in configurarColunasTabela.
     */
    private JComboBox<String> cboTipoBusca;
    /**
     * Used only for the Titulares category, where its text picks which query parameter is sent.
     */
    private JComboBox<String> cboFiltroEspecifico; 
    private JTextField txtBusca;
    private JButton btnBuscar;
    private JButton btnLimpar;
    
    private JTable tabelaResultados;
    /**
     * One model shared by the column setup, the clear button, the double-click handler and the
     * worker; it is reset in place (rows and columns) and never replaced.
     */
    private DefaultTableModel modeloTabela;
    
    private JLabel lblStatus; // Mensagens de estado no rodapé
    private JLabel lblContadorRegistros; // Informação dinâmica de quantidade

    public ConsultaECAD() {
        // Arguments are title, resizable, closable, maximizable and iconifiable, so the frame can
        // be closed and minimised but not resized or maximised.
        super("Consulta de Dados no ECAD", false, true, false, true); 
        setSize(980, 580);
        
        // Must run before inicializarComponentes, because a look and feel set through UIManager
        // applies to components created afterwards, and the fonts read from UIManager come from
        // it.
        aplicarTemaWindows();
        
        // --- APLICA O LOGOTIPO DO ECAD NO ÍCONE DA BARRA AZUL ---
        java.net.URL iconUrl = getClass().getResource("/icones/sistema/LogoEcad.png");
        // If the resource is missing, the frame keeps its default icon.
        if (iconUrl != null) {
            ImageIcon icon = new ImageIcon(iconUrl);
            // Scaled to 16x16 so the image fits the title bar.
            Image imagemRedimensionada = icon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
            setFrameIcon(new ImageIcon(imagemRedimensionada));
        }
        
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        // Deferred because getDesktopPane returns null until the caller adds this frame to a
        // desktop. If it is still not on one when the task runs, the frame keeps its default
        // position. Example: a 1280x800 desktop and a 980x580 frame give the location (150, 110).
        SwingUtilities.invokeLater(() -> {
            JDesktopPane desk = this.getDesktopPane();
            if (desk != null) {
                Dimension dDesk = desk.getSize();
                Dimension dFrame = this.getSize();
                this.setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    private void inicializarComponentes() {
        // Read after aplicarTemaWindows, so every control uses the label font of the active look
        // and feel.
        Font fontePadrao = UIManager.getFont("Label.font");

        cboTipoBusca = new JComboBox<>(new String[]{"Obra Musical", "Fonogramas", "Titulares"});
        cboTipoBusca.setFont(fontePadrao);
        
        cboFiltroEspecifico = new JComboBox<>(new String[]{"Nome Completo", "Código Titular", "Código ECAD"});
        cboFiltroEspecifico.setFont(fontePadrao);
        // Starts disabled because the first category, "Obra Musical", is selected by default.
        cboFiltroEspecifico.setEnabled(false); // Bloqueado até selecionar a categoria Titulares
        
        txtBusca = new JTextField();
        txtBusca.setFont(fontePadrao);
        // Only look and feels that read this client property show the hint; others leave the field
        // blank.
        txtBusca.putClientProperty("JTextField.placeholderText", "Digite o termo e pressione Enter...");
        
        btnBuscar = new JButton("Buscar");
        btnBuscar.setFont(fontePadrao);
        btnBuscar.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        btnLimpar = new JButton("Limpar");
        btnLimpar.setFont(fontePadrao);
        btnLimpar.setCursor(new Cursor(Cursor.HAND_CURSOR));

        // All cells are read-only, so a double-click reaches the mouse listener as a click count
        // of 2 and never starts a cell edit.
        modeloTabela = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabelaResultados = new JTable(modeloTabela);
        tabelaResultados.setRowHeight(24);
        tabelaResultados.setFont(fontePadrao);
        // Single selection lets getSelectedRow in the double-click handler stand for the row that
        // was clicked.
        tabelaResultados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
        // Reordering is off so view column 0 stays the holder code, which the double-click handler
        // reads with getValueAt(linha, 0).
        tabelaResultados.getTableHeader().setReorderingAllowed(false);
        tabelaResultados.getTableHeader().setFont(fontePadrao);
        tabelaResultados.setShowGrid(true);
        tabelaResultados.setGridColor(new Color(230, 230, 230));

        lblStatus = new JLabel("Pronto. Selecione a categoria e digite o termo de busca.");
        lblStatus.setForeground(Color.DARK_GRAY);
        lblStatus.setFont(fontePadrao);
        lblStatus.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        
        lblContadorRegistros = new JLabel("Total de Registros: 0");
        lblContadorRegistros.setForeground(AZUL_LABEL);
        lblContadorRegistros.setFont(fontePadrao);
        lblContadorRegistros.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 10));

        // Builds the headers for the combo's initial selection before any selection event has
        // fired.
        configurarColunasTabela("Obra Musical");
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout(5, 5));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // ---------- PAINEL SUPERIOR (FILTROS) ----------
        JPanel pnlBusca = criarPainelComBordaAzul("Filtros de Pesquisa");
        // Five columns, of which only the third (the text field) grows. Labels go in row 0 and
        // controls in row 1; MigLayout adds the second row implicitly.
        pnlBusca.setLayout(new MigLayout("fillx, insets 10", "[][][grow][][]", "[]"));

        JLabel lblConsultarPor = new JLabel("Consultar por:");
        lblConsultarPor.setForeground(AZUL_LABEL);
        
        JLabel lblFiltro = new JLabel("Parâmetro (Titulares):");
        lblFiltro.setForeground(AZUL_LABEL);

        JLabel lblTermo = new JLabel("Termo de Busca:");
        lblTermo.setForeground(AZUL_LABEL);

        pnlBusca.add(lblConsultarPor, "cell 0 0");
        pnlBusca.add(lblFiltro, "cell 1 0");
        pnlBusca.add(lblTermo, "cell 2 0");
        
        // The "!" suffix fixes width and height, so only the text field stretches when the window
        // widens.
        pnlBusca.add(cboTipoBusca, "cell 0 1, w 140!, h 26!");
        pnlBusca.add(cboFiltroEspecifico, "cell 1 1, w 150!, h 26!");
        pnlBusca.add(txtBusca, "cell 2 1, growx, h 26!");
        pnlBusca.add(btnBuscar, "cell 3 1, w 90!, h 26!");
        pnlBusca.add(btnLimpar, "cell 4 1, w 90!, h 26!");

        getContentPane().add(pnlBusca, BorderLayout.NORTH);

        // ---------- CENTRO (TABELA DE RESULTADOS) ----------
        JPanel pnlResultados = criarPainelComBordaAzul("Resultados da Consulta");
        pnlResultados.setLayout(new BorderLayout());
        JScrollPane scrollTabela = new JScrollPane(tabelaResultados);
        scrollTabela.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlResultados.add(scrollTabela, BorderLayout.CENTER);
        
        getContentPane().add(pnlResultados, BorderLayout.CENTER);

        // ---------- RODAPÉ (STATUS BAR E CONTADOR) ----------
        JPanel pnlStatus = new JPanel(new BorderLayout());
        // A one-pixel top line separates the status bar from the results.
        pnlStatus.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        pnlStatus.add(lblStatus, BorderLayout.WEST);
        pnlStatus.add(lblContadorRegistros, BorderLayout.EAST);
        
        getContentPane().add(pnlStatus, BorderLayout.SOUTH);
    }

    private void configurarEventos() {
        // The button and Enter share realizarBusca; both the button and the text field are
        // disabled while a search runs, so neither can start a second one.
        btnBuscar.addActionListener(e -> realizarBusca());

        txtBusca.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    realizarBusca();
                }
            }
        });

        // Clears only the term, rows and counter; the category and the columns stay as they are.
        btnLimpar.addActionListener(e -> {
            txtBusca.setText("");
            modeloTabela.setRowCount(0);
            lblStatus.setText("Pronto. Selecione a categoria e digite o termo de busca.");
            atualizarContador(0);
            txtBusca.requestFocus();
        });

        // Rows are cleared before the columns are rebuilt, so no row from the old category is
        // shown under the new headers.
        cboTipoBusca.addActionListener(e -> {
            String categoriaSelecionada = cboTipoBusca.getSelectedItem().toString();
            cboFiltroEspecifico.setEnabled(categoriaSelecionada.equals("Titulares"));
            modeloTabela.setRowCount(0); 
            atualizarContador(0);
            configurarColunasTabela(categoriaSelecionada);
            txtBusca.requestFocus();
        });

        // Evento de Duplo Clique para Visualização Detalhada (Janela Interna)
        tabelaResultados.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) { // Detecta duplo clique
                    int linha = tabelaResultados.getSelectedRow();
                    // getSelectedRow returns -1 when nothing is selected, for example after a
                    // double-click on empty space below the rows.
                    if (linha != -1) {
                        String categoria = cboTipoBusca.getSelectedItem().toString();
                        // Only holder rows have a detail view; double-clicks in the other
                        // categories do nothing.
                        if (categoria.equals("Titulares")) {
                            // Column 0 holds the first value of each holder row, the holder code
                            // taken from the JSON.
                            String codigoTitular = tabelaResultados.getValueAt(linha, 0).toString();
                            
                            // Localiza o Desktop Pane para acoplar a tela interna
                            JDesktopPane desktopPane = getDesktopPane();
                            // If this frame is not on a desktop, no detail frame opens.
                            if (desktopPane != null) {
                                ECADVisualizarTitular telaDetalhes = new ECADVisualizarTitular(codigoTitular);
                                
                                // Adiciona à área de trabalho e centraliza
                                desktopPane.add(telaDetalhes);
                                Dimension dDesk = desktopPane.getSize();
                                Dimension dFrame = telaDetalhes.getSize();
                                // Same centring arithmetic as the constructor; a frame larger than
                                // the desktop gets a negative offset.
                                telaDetalhes.setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
                                telaDetalhes.setVisible(true);
                                
                                // Tenta dar o foco à nova tela interna aberta
                                try {
                                    // A vetoed selection is ignored; the detail frame stays open
                                    // without focus.
                                    telaDetalhes.setSelected(true);
                                } catch (PropertyVetoException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void configurarColunasTabela(String tipo) {
        // Removes every column first. An unknown tipo leaves the table with none. The counts here
        // (4, 5, 6) match the arrays the worker publishes for each category.
        modeloTabela.setColumnCount(0);
        switch (tipo) {
            case "Obra Musical":
                modeloTabela.addColumn("Código da Obra");
                modeloTabela.addColumn("Título da Obra Musical");
                modeloTabela.addColumn("Autores / Compositores");
                modeloTabela.addColumn("Situação ECAD");
                break;
            case "Fonogramas":
                modeloTabela.addColumn("ISRC");
                modeloTabela.addColumn("Título do Fonograma");
                modeloTabela.addColumn("Intérprete Principal");
                modeloTabela.addColumn("Produtor Fonográfico");
                modeloTabela.addColumn("Duração");
                break;
            case "Titulares":
                modeloTabela.addColumn("Cód. Titular");
                modeloTabela.addColumn("Nome Completo");
                modeloTabela.addColumn("CPF / CNPJ");
                modeloTabela.addColumn("Tipo Pessoa");
                modeloTabela.addColumn("Cód. ECAD");
                modeloTabela.addColumn("Data Alteração");
                break;
        }
    }

    private void realizarBusca() {
        // Trimmed so input made only of spaces counts as empty and never reaches the API.
        String termo = txtBusca.getText().trim();
        String categoria = cboTipoBusca.getSelectedItem().toString();
        // Read even while the combo is disabled, but only used when the category is Titulares.
        String filtroTitular = cboFiltroEspecifico.getSelectedItem().toString();

        if (termo.isEmpty()) {
            JOptionPane.showMessageDialog(this, "O campo de busca não pode ficar vazio.", "Aviso", JOptionPane.WARNING_MESSAGE);
            txtBusca.requestFocus();
            return;
        }

        // The inputs stay locked for the whole request, so the category cannot change while the
        // worker fills the table with rows shaped for the captured categoria; done() unlocks them.
        btnBuscar.setEnabled(false);
        cboTipoBusca.setEnabled(false);
        cboFiltroEspecifico.setEnabled(false);
        txtBusca.setEnabled(false);
        modeloTabela.setRowCount(0); 
        atualizarContador(0);
        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        lblStatus.setText("Consultando a Base do ECAD (" + categoria + ")... Aguarde.");

        new SwingWorker<Void, Object[]>() {
            @Override
            protected Void doInBackground() throws Exception {
                
                // Each category has its own API. Only Titulares takes its parameter from the filter;
                // obras and fonogramas are searched by the typed term.
                String api = "titular";
                // "termo=" is kept for works and phonograms; for Titulares the switch replaces it
                // with the parameter named by the filter.
                String urlParam = "termo=";
                if (categoria.equals("Titulares")) {
                    switch (filtroTitular) {
                        case "Código Titular": urlParam = "codigo_titular="; break;
                        case "Nome Completo":  urlParam = "nome_completo="; break;
                        case "Código ECAD":    urlParam = "codigo_ecad="; break;
                    }
                } else {
                    // Any category other than Titulares and "Obra Musical" goes to the fonograma
                    // API.
                    api = categoria.equals("Obra Musical") ? "obra-musical" : "fonograma";
                }

                // Form-encodes the term as UTF-8 so spaces and accented letters survive the query
                // string; "São Paulo" becomes "S%C3%A3o+Paulo".
                String termoCodificado = URLEncoder.encode(termo, "UTF-8");
                String urlApi = "http://aplicacao.example/api/ecad/" + api + "/api.php?" + urlParam + termoCodificado;
                
                URL url = new URL(urlApi);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Ten seconds each for connecting and reading; a timeout throws from
                // doInBackground and is reported by done().
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // Only status 200 is parsed; any other status throws an exception carrying the
                // code.
                if (conn.getResponseCode() == 200) {
                    StringBuilder response = new StringBuilder();
                    // The body is decoded as UTF-8 whatever the response headers say. Lines are
                    // joined without separators, which leaves a JSON document parseable.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String linhaStr;
                        while ((linhaStr = reader.readLine()) != null) {
                            response.append(linhaStr);
                        }
                    }

                    // The root must be a JSON object; a malformed or non-object body throws and
                    // shows up as the error dialog.
                    JsonObject jsonRoot = JsonParser.parseString(response.toString()).getAsJsonObject();
                    // A missing or null "resultado" or "content" produces no rows, and done()
                    // reports "Nenhum registro localizado.".
                    if (jsonRoot.has("resultado") && !jsonRoot.get("resultado").isJsonNull()) {
                        JsonObject resultado = jsonRoot.getAsJsonObject("resultado");
                        if (resultado.has("content") && !resultado.get("content").isJsonNull()) {
                            JsonArray content = resultado.getAsJsonArray("content");

                            for (JsonElement element : content) {
                                JsonObject item = element.getAsJsonObject();
                                // Obras and fonogramas fill the columns configurarColunasTabela
                                // sets for their category, in the same order.
                                if (categoria.equals("Obra Musical")) {
                                    // The Object[][] becomes publish's varargs array itself, so
                                    // each call publishes exactly one chunk: a single row. A
                                    // missing or null field shows "N/D".
                                    publish(new Object[][]{{extrairStringSegura(item, "cdObra", "N/D"), extrairStringSegura(item, "nmObra", "N/D"),
                                            extrairStringSegura(item, "nmAutores", "N/D"), extrairStringSegura(item, "dsSituacao", "N/D")}});
                                    continue;
                                }
                                if (categoria.equals("Fonogramas")) {
                                    publish(new Object[][]{{extrairStringSegura(item, "cdIsrc", "N/D"), extrairStringSegura(item, "nmFonograma", "N/D"),
                                            extrairStringSegura(item, "nmInterprete", "N/D"), extrairStringSegura(item, "nmProdutor", "N/D"),
                                            extrairStringSegura(item, "dsDuracao", "N/D")}});
                                    continue;
                                }
                                // Reached only for Titulares, since both other categories continue
                                // above.
                                String cdTitularAbramus = extrairStringSegura(item, "cdTitularAbramus", "N/D");
                                String nmTitular = extrairStringSegura(item, "nmTitular", "N/D");
                                String nuCpfCnpj = extrairStringSegura(item, "nuCpfCnpj", "N/D");
                                // Defaults to "" rather than "N/D", so a missing type ends up as
                                // "Indefinido".
                                String tpPessoaRaw = extrairStringSegura(item, "tpPessoa", "");
                                String cdTitularEcad = extrairStringSegura(item, "cdTitularEcad", "N/D");
                                String dtAlteracaoRaw = extrairStringSegura(item, "dtAlteracao", "N/D");

                                String dtAlteracao = dtAlteracaoRaw;
                                // Keeps the text before the first " - ", so "x - y" becomes "x";
                                // values without the separator pass through unchanged.
                                if (!dtAlteracao.equals("N/D") && dtAlteracao.contains(" - ")) {
                                    dtAlteracao = dtAlteracao.split(" - ")[0].trim();
                                }
                                
                                String tpPessoa = "Indefinido";
                                // Compared case-insensitively: "f" gives "Física", "J" gives
                                // "Jurídica", and anything else, including "", gives "Indefinido".
                                if (tpPessoaRaw.equalsIgnoreCase("F")) {
                                    tpPessoa = "Física";
                                } else if (tpPessoaRaw.equalsIgnoreCase("J")) {
                                    tpPessoa = "Jurídica";
                                }

                                // Value order matches the six Titulares columns.
                                publish(new Object[][]{{cdTitularAbramus, nmTitular, nuCpfCnpj, tpPessoa, cdTitularEcad, dtAlteracao}});
                            }
                        }
                    }
                } else {
                    throw new Exception("Erro HTTP: " + conn.getResponseCode());
                }
                // Results reach the table only through publish, so the worker returns nothing.
                return null;
            }

            @Override
            protected void process(List<Object[]> chunks) {
                for (Object[] linha : chunks) {
                    modeloTabela.addRow(linha);
                }
                atualizarContador(modeloTabela.getRowCount());
            }

            @Override
            protected void done() {
                // Runs on the event thread after success or failure. Controls are unlocked first
                // so they return even when the error dialog opens. The filter is re-enabled only
                // for Titulares, as the combo listener does.
                btnBuscar.setEnabled(true);
                cboTipoBusca.setEnabled(true);
                cboFiltroEspecifico.setEnabled(cboTipoBusca.getSelectedItem().toString().equals("Titulares"));
                txtBusca.setEnabled(true);
                setCursor(Cursor.getDefaultCursor());

                try {
                    get(); 
                    int resultados = modeloTabela.getRowCount();
                    if (resultados == 0) {
                        lblStatus.setText("Nenhum registro localizado."); 
                    } else {
                        lblStatus.setText("Consulta finalizada com sucesso!");
                    }
                } catch (Exception ex) {
                    // The dialog shows the message of the wrapping exception, which carries the
                    // text of the original failure.
                    lblStatus.setText("Erro de comunicação com a API.");
                    JOptionPane.showMessageDialog(ConsultaECAD.this, "Falha ao consultar:\n" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
                }

                // Selecting the old term lets the next typed search replace it directly.
                txtBusca.selectAll();
                txtBusca.requestFocus();
            }
        }.execute();
    }

    /**
     * MÉTODO AUXILIAR: Lida de forma segura com campos nulos retornados pela API em JSON
     */
    private String extrairStringSegura(JsonObject obj, String chave, String valorPadrao) {
        // Returns the default when the key is absent or holds JSON null. getAsString turns a
        // numeric value into text, so a code of 123 comes back as "123".
        if (obj.has(chave) && !obj.get(chave).isJsonNull()) {
            return obj.get(chave).getAsString();
        }
        return valorPadrao;
    }

    /**
     * MÉTODO AUXILIAR: Atualiza o painel dinâmico com a quantidade de registros carregados
     */
    private void atualizarContador(int quantidade) {
        // Called with 0 whenever rows are cleared, and with the model's row count after each batch
        // of results.
        lblContadorRegistros.setText("Total de Registros: " + quantidade);
    }

    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        // Etched line with the title at top left, in the label font and the same blue as the field
        // labels.
        TitledBorder borda = BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), titulo,
                TitledBorder.LEFT, TitledBorder.TOP,
                UIManager.getFont("Label.font"), 
                AZUL_LABEL
        );
        pnl.setBorder(borda);
        return pnl;
    }

    private void aplicarTemaWindows() {
        try {
            // Sets the platform look and feel for the whole application, not only this frame; any
            // failure is ignored and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
    }
}
