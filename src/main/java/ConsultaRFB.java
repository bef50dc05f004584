/*
 * Builds an internal window that looks up one company by its 14-digit CNPJ through the public
 * minhareceita.org API and shows the answer as a single row in a table. The CNPJ field, the
 * toolbar search button and the form button all lead to one search routine. That routine runs the
 * HTTP call and JSON mapping on a SwingWorker and fills the table back on the event thread. A
 * double click on a row passes that row's CNPJ to another internal frame, which is loaded by
 * reflection behind a modal "please wait" dialog. Components must be created before the layout and
 * listeners use them, so the constructor keeps that order.
 */
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * Classe responsável pela pesquisa online (API) de empresas na Receita Federal.
 * Utiliza o Java Swing com layouts desenhados pelo MigLayout.
 */
public class ConsultaRFB extends JInternalFrame {

    // ========================================================================
    // CONFIGURAÇÃO (Pacote das telas abertas por reflexão)
    // ========================================================================
    private static final String PACOTE_VIEW = "";

    // ========================================================================
    // DADOS DA SESSÃO
    // ========================================================================
    private String usuarioLogado;

    // ========================================================================
    // COMPONENTES DA INTERFACE
    // ========================================================================
    private JButton btnBuscar, btnLimpar, btnFechar;
    /**
     * Holds the CNPJ as typed; punctuation is allowed because the search strips everything but
     * digits.
     */
    private JTextField txtCnpjBusca;
    private JButton btnPesquisarForm; // Botão "Consultar CNPJ" no Form
    private JProgressBar progressBar; // Barra de progresso

    /**
     * Backs the table with six columns whose order must match the array built in apiReceita and
     * the index 3 read by abrirRegistroAPI.
     */
    private DefaultTableModel modeloTabela;
    private JTable tabela;
    /**
     * Shared by the field labels and the titled border so both get the same dark blue.
     */
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    /**
     * Title, then resizable false and closable, maximizable and iconifiable true; the logged user
     * is kept only to be passed on to frames opened from this one.
     */
    public ConsultaRFB(String usuarioLogado) {
        super("Consulta de CNPJ - Receita Federal", false, true, true, true);
        this.usuarioLogado = usuarioLogado;

        // Runs before any component exists, so the look and feel applies to every component built
        // below.
        aplicarTemaWindows();

        // Tamanho base e Ícone colorido da RFB na barra de título
        setSize(850, 500);
        setFrameIcon(getIcone16("/icones/interface/RFB.png"));

        // Order matters: construirLayout and configurarEventos both use the fields this call
        // creates, and a different order would hit null components.
        inicializarComponentes();
        construirLayout();
        configurarEventos();

        // Centraliza a tela
        SwingUtilities.invokeLater(() -> {
            // Runs later because the frame has no desktop pane until a caller adds it; if it still
            // has none, the frame keeps its default position. Example: a 1000x700 desktop and this
            // 850x500 frame give location (75, 100).
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });
    }

    // ========================================================================
    // INICIALIZAÇÃO E MONTAGEM
    // ========================================================================

    private void inicializarComponentes() {
        // Toolbar
        btnBuscar = criarBotaoToolbar("/icones/interface/Buscar.png", "Executar Pesquisa na Receita Federal");
        btnLimpar = criarBotaoToolbar("/icones/interface/Excluir.png", "Limpar Resultados e Campos");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar Consulta");

        // Painel de Pesquisa
        txtCnpjBusca = new JTextField();
        txtCnpjBusca.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        btnPesquisarForm = new JButton("Consultar CNPJ", getIcone16("/icones/interface/Buscar.png"));
        btnPesquisarForm.setFont(new Font("Segoe UI", Font.BOLD, 12));

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);

        // Tabela
        String[] colunas = {"ID_Virtual", "Razão Social", "Fantasia", "CNPJ", "Situação (RFB)", "Fonte"};
        // Cells are never editable, so a double click goes to the mouse listener instead of
        // starting an edit.
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }
        };
        tabela = new JTable(modeloTabela);
        tabela.setRowHeight(22);
        tabela.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        tabela.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Has to follow the JTable creation because it changes that table's column model.
        configurarFormatacaoTabela();
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // 1. Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnBuscar);
        toolBar.addSeparator();
        toolBar.add(btnLimpar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // 2. Painel Central (Busca + Tabela)
        JPanel pnlCentro = new JPanel(new BorderLayout(0, 5));
        pnlCentro.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Painel de Pesquisa no Topo
        JPanel pnlBusca = criarPainelComBordaAzul("Parâmetros de Consulta (API minhareceita.org)");
        // Four columns: label, a growing text field, then the button and progress bar at a fixed
        // height of 26 so the row does not jump when the bar appears.
        pnlBusca.setLayout(new MigLayout("fillx, insets 5", "[][grow][][]", "[]"));

        pnlBusca.add(criarLabelAzul("CNPJ:"), "cell 0 0");
        pnlBusca.add(txtCnpjBusca, "cell 1 0, growx");
        pnlBusca.add(btnPesquisarForm, "cell 2 0, h 26!");
        pnlBusca.add(progressBar, "cell 3 0, w 150!, h 26!");

        pnlCentro.add(pnlBusca, BorderLayout.NORTH);

        // Tabela com Borda
        JScrollPane scrollPane = new JScrollPane(tabela);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        pnlCentro.add(scrollPane, BorderLayout.CENTER);

        getContentPane().add(pnlCentro, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnFechar.addActionListener(e -> dispose());
        btnLimpar.addActionListener(e -> limparResultados());
        btnBuscar.addActionListener(e -> executarBusca());

        // Botão do formulário e tecla Enter na pesquisa de CNPJ
        btnPesquisarForm.addActionListener(e -> executarBusca());
        // An ActionListener on a text field fires when Enter is pressed.
        txtCnpjBusca.addActionListener(e -> executarBusca());

        // Duplo Clique na Tabela para abrir a visualização
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Checks the selection as well, because a double click on empty space below the
                // rows leaves no row selected (-1).
                if (e.getClickCount() == 2 && tabela.getSelectedRow() != -1) {
                    abrirRegistroAPI(tabela.getSelectedRow());
                }
            }
        });
    }

    private void configurarFormatacaoTabela() {
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(JLabel.CENTER);

        // 0 e 5 Ocultos (ID_Virtual e Fonte)
        ocultarColuna(tabela, 0);
        ocultarColuna(tabela, 5);

        definirLarguraCol(tabela, 1, 300); // Razão Social
        definirLarguraCol(tabela, 2, 250); // Fantasia
        definirLarguraCol(tabela, 3, 140); // CNPJ
        definirLarguraCol(tabela, 4, 100); // Situação

        tabela.getColumnModel().getColumn(3).setCellRenderer(center); // CNPJ
        tabela.getColumnModel().getColumn(4).setCellRenderer(center); // Situação
    }

    // ========================================================================
    // LÓGICA DE BUSCA (API) E MULTITHREAD
    // ========================================================================
    /**
     * Valida o CNPJ digitado e dispara a consulta à API da RFB em uma thread
     * separada, exibindo o resultado na tabela.
     */
    private void executarBusca() {
        // Example: "11.222.333/0001-44" becomes "11222333000144", 14 digits, and passes; an empty
        // or shorter entry shows the warning and sends no request.
        String cnpjInput = txtCnpjBusca.getText().trim();
        // Extrai apenas números para montar a URL
        String cnpjSomenteNumeros = cnpjInput.replaceAll("[^0-9]", "");

        if (cnpjSomenteNumeros.length() != 14) {
            JOptionPane.showMessageDialog(this, "Por favor, digite um CNPJ válido com 14 dígitos.", "Aviso", JOptionPane.WARNING_MESSAGE);
            txtCnpjBusca.requestFocus();
            return;
        }

        // Disables every way of starting a search, so no second worker starts while this one is
        // running.
        habilitarBotoesBusca(false);
        progressBar.setVisible(true);

        // Clears the table before the request, so a failed lookup leaves it empty rather than
        // showing the previous company.
        modeloTabela.setRowCount(0); // Limpa resultados anteriores

        // --- INÍCIO DA THREAD PARA NÃO CONGELAR A INTERFACE ---
        SwingWorker<Object[], Void> worker = new SwingWorker<Object[], Void>() {
            @Override
            protected Object[] doInBackground() throws Exception {
                // Faz a chamada para a API
                return apiReceita(cnpjSomenteNumeros);
            }

            @Override
            protected void done() {
                // done runs on the event thread, so touching components and the table model here
                // is allowed; the controls come back whether the lookup worked or not.
                habilitarBotoesBusca(true);
                progressBar.setVisible(false);
                txtCnpjBusca.requestFocus();

                try {
                    // get returns what doInBackground produced; apiReceita returns null for any
                    // HTTP or parse problem, and that null leads to the "nothing found" message,
                    // while the catch covers an exception thrown by get itself.
                    Object[] resultado = get();
                    if (resultado != null && resultado.length > 0) {
                        modeloTabela.addRow(resultado);
                        setTitle("Consulta de CNPJ - Receita Federal (1 Encontrado)");
                    } else {
                        JOptionPane.showMessageDialog(ConsultaRFB.this,
                                "Nenhum dado encontrado para o CNPJ informado ou serviço indisponível.",
                                "Aviso", JOptionPane.INFORMATION_MESSAGE);
                        setTitle("Consulta de CNPJ - Receita Federal");
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ConsultaRFB.this,
                            "Erro na Busca API:\n" + ex.getMessage(),
                            "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute(); // Inicia a thread
    }

    private void habilitarBotoesBusca(boolean hab) {
        btnBuscar.setEnabled(hab);
        btnPesquisarForm.setEnabled(hab);
        txtCnpjBusca.setEnabled(hab);
    }

    // ========================================================================
    // MAPEAMENTO DA API (JSON)
    // ========================================================================
    /**
     * Consulta o CNPJ na API minhareceita.org e devolve a linha da tabela,
     * ou null se a resposta não for 200 ou ocorrer erro.
     */
    private Object[] apiReceita(String cnpj) {
        try {
            // The API takes the bare 14 digits as the path, which is why the caller strips
            // punctuation first.
            URL url = new URL("https://minhareceita.org/" + cnpj);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 (for example 404 for an unknown CNPJ) gives null, which the
            // caller shows as "not found".
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Joins all lines with no separator, which is enough for Gson because line breaks
                // in JSON are only whitespace.
                String json = br.lines().collect(Collectors.joining());
                EmpresaDTO emp = new Gson().fromJson(json, EmpresaDTO.class);
                // Builds a row in the column order of modeloTabela: a fixed placeholder id, name,
                // trade name, CNPJ, status and a fixed source tag. Missing text fields become
                // empty strings, and a missing CNPJ falls back to the digits that were searched.
                return new Object[]{"ID_VIRTUAL",
                        emp.razaoSocial != null ? emp.razaoSocial : "",
                        emp.nomeFantasia != null ? emp.nomeFantasia : "",
                        emp.cnpj != null ? emp.cnpj : cnpj,
                        emp.situacao != null ? emp.situacao : "",
                        "API_RECEITA"};
            }
        } catch (Exception e) {
            // Any failure in connecting, reading or mapping ends here and yields the same null as
            // a non-200 answer.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DTO (Data Transfer Object) simples para mapear o JSON da API da RFB e
     * converter rapidamente da String para variáveis do Java.
     */
    private static class EmpresaDTO {

        /**
         * Maps snake_case JSON keys to these fields; cnpj has no annotation because its JSON key
         * already equals the field name.
         */
        @SerializedName("razao_social")
        String razaoSocial;
        @SerializedName("nome_fantasia")
        String nomeFantasia;
        String cnpj;
        @SerializedName("descricao_situacao_cadastral")
        String situacao;
    }

    // ========================================================================
    // MÉTODOS AUXILIARES E VISUALIZAÇÃO
    // ========================================================================
    private void abrirRegistroAPI(int row) {
        // Envia o CNPJ da linha para a tela de visualização
        String cnpjDaTabela = modeloTabela.getValueAt(row, 3).toString();
        // The target class is named by a string and looked up by reflection in carregarFramePorId.
        carregarFramePorId("VisualizarCNPJAPI", cnpjDaTabela);
    }

    /**
     * Opens an internal frame chosen by class name on this frame's desktop, passing param to it
     * when it is a String; with no desktop nothing happens.
     */
    private void carregarFramePorId(String className, Object param) {
        JDesktopPane desktop = getDesktopPane();
        if (desktop == null) {
            return;
        }
        // Modal and undecorated: it blocks the user while the frame is being built and has no
        // title bar to close it early.
        JDialog loader = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), null, true);
        loader.setUndecorated(true);
        JPanel p = new JPanel(new BorderLayout(0, 10));
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(100, 100, 100), 1), BorderFactory.createEmptyBorder(20, 40, 20, 40)));
        p.setBackground(Color.WHITE);
        p.add(new JLabel("Abrindo registro, aguarde...", JLabel.CENTER), BorderLayout.CENTER);
        JProgressBar barra = new JProgressBar();
        barra.setIndeterminate(true);
        p.add(barra, BorderLayout.SOUTH);
        loader.setContentPane(p);
        loader.pack();
        loader.setLocationRelativeTo(this);

        SwingWorker<JInternalFrame, Void> worker = new SwingWorker<JInternalFrame, Void>() {
            @Override
            protected JInternalFrame doInBackground() throws Exception {
                // Tries constructors from richest to simplest: (String, String) with the parameter
                // and the logged user, then (String), then no arguments; a non-String param skips
                // straight to the no-argument constructor.
                Class<?> clazz = Class.forName(PACOTE_VIEW + className);
                if (param instanceof String) {
                    try {
                        return (JInternalFrame) clazz.getDeclaredConstructor(String.class, String.class).newInstance((String) param, usuarioLogado);
                    } catch (Exception e) {
                        try {
                            return (JInternalFrame) clazz.getDeclaredConstructor(String.class).newInstance((String) param);
                        } catch (Exception e2) {
                        }
                    }
                }
                // If this constructor or Class.forName fails, get() in done rethrows the error and
                // the user sees the "not implemented or error" message.
                return (JInternalFrame) clazz.getDeclaredConstructor().newInstance();
            }
            @Override
            protected void done() {
                // Closing the loader first ends the modal wait that started in the setVisible call
                // at the end of this method.
                loader.dispose();
                try {
                    JInternalFrame f = get();
                    desktop.add(f, JDesktopPane.DEFAULT_LAYER);
                    Dimension d = desktop.getSize();
                    Dimension fs = f.getSize();
                    // Uses the same centering as the constructor, but right away, because the
                    // desktop is already known here.
                    f.setLocation((d.width - fs.width) / 2, (d.height - fs.height) / 2);
                    f.setVisible(true);
                    f.toFront();
                    // setSelected can throw PropertyVetoException, which the catch below also
                    // handles.
                    f.setSelected(true);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(ConsultaRFB.this, "Módulo ainda não implementado ou erro: " + className);
                }
            }
        };
        // Must come before setVisible: on a modal dialog, setVisible blocks until done disposes
        // it, so a worker started afterwards would never run.
        worker.execute();
        loader.setVisible(true);
    }

    /**
     * Resets the field, the rows and the title, the same state as before any search.
     */
    private void limparResultados() {
        txtCnpjBusca.setText("");
        modeloTabela.setRowCount(0);
        setTitle("Consulta de CNPJ - Receita Federal");
        txtCnpjBusca.requestFocus();
    }

    private void ocultarColuna(JTable t, int idx) {
        if (idx < 0 || idx >= t.getColumnCount()) {
            return;
        }
        TableColumn col = t.getColumnModel().getColumn(idx);
        // The minimum goes to 0 first because Swing keeps the maximum at or above the minimum, so
        // setting the maximum to 0 alone would leave the column visible at its default minimum
        // width.
        col.setMinWidth(0);
        col.setMaxWidth(0);
        col.setPreferredWidth(0);
    }

    private void definirLarguraCol(JTable t, int idx, int w) {
        // Only the upper bound is checked; callers pass fixed indexes 1 to 4.
        if (idx < t.getColumnCount()) {
            t.getColumnModel().getColumn(idx).setPreferredWidth(w);
        }
    }

    private JLabel criarLabelAzul(String txt) {
        JLabel lbl = new JLabel(txt);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    private JPanel criarPainelComBordaAzul(String tit) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), tit, TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton();
        b.setIcon(getIcone16(ico));
        b.setToolTipText(tip);
        b.setFocusPainted(false);
        return b;
    }

    private ImageIcon getIcone16(String cam) {
        try {
            // Fallback caso o caminho use "interfaces" em vez de "interface"
            URL url = getClass().getResource(cam);
            if (url == null) {
                url = getClass().getResource(cam.replace("/interfaces/", "/interface/"));
            }
            if (url == null) {
                return null;
            }
            // Scales each icon to 16x16 so toolbar and frame icons match whatever the file size
            // is; a null result just leaves the button or frame without an icon.
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    private void aplicarTemaWindows() {
        try {
            // Switches to the platform's native look and feel; if that fails, the current one
            // stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }
}
