/*
 * Shows one rights holder's registration record in a read-only internal frame, taking every value
 * from a JSON text with plain string searches rather than a JSON library. The constructor sets the
 * look and feel, creates the read-only fields and the pseudonym table, lays them out in three
 * tabs, schedules centring on the desktop and finally fills the fields. The order matters: the
 * fields must exist before the layout adds them, and filling comes last so it works on components
 * already in place. The parsed values are turned into display text (yes/no words, formatted
 * CPF/CNPJ and date, placeholders for missing values) before they reach the fields.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class EcadNetVisualizarTitular extends JInternalFrame {

    // Cores
    private final Color AZUL_LABEL = new Color(0, 0, 128);

    private JTabbedPane tabbedPane;
    
    // Campos
    private JTextField txtCdEcad, txtCdAbramus, txtNomeTitular, txtCpfCnpj, txtTpPessoa;
    /**
     * Each text field is made by criarCampo, so the user can read and copy it but not edit it.
     */
    private JTextField txtDataAtualizacao, txtCancelado, txtDepurado;
    private JTextField txtIpi, txtCae, txtRendimento, txtSociedades;
    
    // Tabela de Pseudônimos
    private JTable tabelaPseudonimos;
    /**
     * Filled only by preencherDados, one row per pseudonym index, and its cells refuse editing.
     */
    private DefaultTableModel modelPseudonimos;

    /**
     * A key missing from jsonTitular never stops the frame from opening: the extraction helpers
     * return an empty string or an empty list, which the filling step turns into a placeholder.
     */
    public EcadNetVisualizarTitular(String jsonTitular) {
        // The JInternalFrame flags are resizable false, closable true, maximizable false and
        // iconifiable true.
        super("Ficha Cadastral do Titular", false, true, false, true);
        // This switches the look and feel for the whole application through UIManager, so it runs
        // before any component here is created; a failure is ignored and the current look stays.
        aplicarTemaWindows();
        setSize(750, 400);
        setFrameIcon(getIcone16("/icones/sistema/LogoEcad.png"));

        // inicializarComponentes must come first, because construirLayout adds the fields and the
        // table it creates.
        inicializarComponentes();
        construirLayout();
        
        // Centraliza no desktop (MDI)
        SwingUtilities.invokeLater(() -> {
            // This is deferred because the frame usually gets its desktop pane only after the
            // caller adds it; with none, the frame keeps its default location. For example, a
            // 1000x700 desktop and this 750x400 frame give (125, 150).
            if (getDesktopPane() != null) {
                Dimension dDesk = getDesktopPane().getSize();
                Dimension dFrame = getSize();
                setLocation((dDesk.width - dFrame.width) / 2, (dDesk.height - dFrame.height) / 2);
            }
        });

        // This also replaces the constructor's title with one that includes the holder's name.
        preencherDados(jsonTitular);
    }

    private void inicializarComponentes() {
        txtCdEcad = criarCampo();
        txtCdAbramus = criarCampo();
        txtNomeTitular = criarCampo();
        txtCpfCnpj = criarCampo();
        txtTpPessoa = criarCampo();
        txtDataAtualizacao = criarCampo();
        txtCancelado = criarCampo();
        txtDepurado = criarCampo();
        txtIpi = criarCampo();
        txtCae = criarCampo();
        txtRendimento = criarCampo();
        txtSociedades = criarCampo();

        // Tabela Pseudônimos
        modelPseudonimos = new DefaultTableModel(new Object[]{"Nome do Pseudônimo", "CAE do Pseudônimo"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tabelaPseudonimos = criarTabela(modelPseudonimos);
        // The CAE column prefers 150 px and is capped at 200 px, so most extra width goes to the
        // name column.
        tabelaPseudonimos.getColumnModel().getColumn(1).setPreferredWidth(150);
        tabelaPseudonimos.getColumnModel().getColumn(1).setMaxWidth(200);
    }

    private void construirLayout() {
        tabbedPane = new JTabbedPane();
        tabbedPane.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        tabbedPane.addTab("Dados Gerais", getIcone16("/icones/interface/Editar.png"), construirAbaGeral());
        tabbedPane.addTab("Identificadores", getIcone16("/icones/interface/Autorizacoes.png"), construirAbaIdentificadores());
        tabbedPane.addTab("Pseudônimos", getIcone16("/icones/interface/Administrador.png"), construirAbaTabela(tabelaPseudonimos));

        getContentPane().add(tabbedPane, BorderLayout.CENTER);
    }

    // --- ABA 1: GERAL ---
    private JPanel construirAbaGeral() {
        JPanel pnl = new JPanel(new MigLayout("fillx, insets 10", "[grow][grow]", "[top]"));

        // Dados de Identificação
        JPanel pnlIdent = criarPainelComBordaAzul("Identificação do Titular");
        // The [100!] column fixes the labels at 100 px so the fields line up, and the grow column
        // stretches the fields.
        pnlIdent.setLayout(new MigLayout("fillx, insets 5", "[100!][grow]", "[]5[]5[]5[]"));
        
        pnlIdent.add(criarLabelAzul("Código ECAD:"), "cell 0 0");
        pnlIdent.add(txtCdEcad, "cell 1 0, width 150!");
        
        pnlIdent.add(criarLabelAzul("Nome / Razão:"), "cell 0 1");
        pnlIdent.add(txtNomeTitular, "cell 1 1, growx");
        
        pnlIdent.add(criarLabelAzul("CPF / CNPJ:"), "cell 0 2");
        pnlIdent.add(txtCpfCnpj, "cell 1 2, width 150!");
        
        pnlIdent.add(criarLabelAzul("Tipo Pessoa:"), "cell 0 3");
        pnlIdent.add(txtTpPessoa, "cell 1 3, width 150!");
        
        // span and wrap give the identification block the whole first row, so the status block
        // sits below it.
        pnl.add(pnlIdent, "span, growx, wrap");

        // Dados Secundários
        JPanel pnlDetalhes = criarPainelComBordaAzul("Situação Cadastral");
        // Two label and field pairs per row, with both label columns fixed at 100 px.
        pnlDetalhes.setLayout(new MigLayout("fillx, insets 5", "[100!][grow][100!][grow]", "[]5[]"));
        
        pnlDetalhes.add(criarLabelAzul("Atualização:"), "cell 0 0");
        pnlDetalhes.add(txtDataAtualizacao, "cell 1 0, growx");
        pnlDetalhes.add(criarLabelAzul("Cancelado:"), "cell 2 0");
        pnlDetalhes.add(txtCancelado, "cell 3 0, growx");
        
        pnlDetalhes.add(criarLabelAzul("Cód. Abramus:"), "cell 0 1");
        pnlDetalhes.add(txtCdAbramus, "cell 1 1, growx");
        pnlDetalhes.add(criarLabelAzul("Depurado:"), "cell 2 1");
        pnlDetalhes.add(txtDepurado, "cell 3 1, growx");
        
        pnl.add(pnlDetalhes, "grow");

        return pnl;
    }

    // --- ABA 2: IDENTIFICADORES ---
    private JPanel construirAbaIdentificadores() {
        JPanel pnl = new JPanel(new MigLayout("fillx, insets 10", "[grow]", "[top]"));

        JPanel pnlIds = criarPainelComBordaAzul("Códigos Internacionais e Retenção");
        // The label column is 120 px here, wider than on the general tab, to fit "Gera
        // Rendimento?".
        pnlIds.setLayout(new MigLayout("fillx, insets 5", "[120!][grow]", "[]5[]5[]5[]"));

        pnlIds.add(criarLabelAzul("Código IPI:"), "cell 0 0");
        pnlIds.add(txtIpi, "cell 1 0, growx");

        pnlIds.add(criarLabelAzul("Código CAE:"), "cell 0 1");
        pnlIds.add(txtCae, "cell 1 1, growx");

        pnlIds.add(criarLabelAzul("Gera Rendimento?"), "cell 0 2");
        pnlIds.add(txtRendimento, "cell 1 2, growx");

        pnlIds.add(criarLabelAzul("Sociedades:"), "cell 0 3");
        pnlIds.add(txtSociedades, "cell 1 3, growx");

        pnl.add(pnlIds, "growx, wrap");

        return pnl;
    }

    // --- MÉTODOS AUXILIARES ---
    private JPanel construirAbaTabela(JTable tabela) {
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JScrollPane scroll = new JScrollPane(tabela);
        scroll.getViewport().setBackground(Color.WHITE);
        pnl.add(scroll, BorderLayout.CENTER);
        return pnl;
    }

    /**
     * The holder's name is read once and used for both the title and the name field.
     */
    private void preencherDados(String json) {
        String nmTitular = extrairValor(json, "nmTitular");
        setTitle("Ficha Cadastral: " + nmTitular);
        
        txtCdEcad.setText(extrairValor(json, "cdTitularEcad"));
        txtCdAbramus.setText(extrairValor(json, "cdTitularAbramus"));
        txtNomeTitular.setText(nmTitular);
        
        String cpfCnpj = extrairValor(json, "nuCpfCnpj");
        txtCpfCnpj.setText(formatarCpfCnpj(cpfCnpj));
        
        String tipo = extrairValor(json, "tpPessoa");
        // J and F map to readable words; any other code is shown as it is, and a missing key
        // leaves the field blank.
        txtTpPessoa.setText(tipo.equals("J") ? "Pessoa Jurídica" : tipo.equals("F") ? "Pessoa Física" : tipo);
        
        txtDataAtualizacao.setText(formatarData(extrairValor(json, "dtAtualizacao")));
        // Only "S" shows SIM, so a missing or null flag shows NÃO. The income flag below treats
        // values other than S and N as N/I instead.
        txtCancelado.setText(extrairValor(json, "inCancelado").equals("S") ? "SIM" : "NÃO");
        txtDepurado.setText(extrairValor(json, "inDepurado").equals("S") ? "SIM" : "NÃO");
        
        String ipi = extrairValor(json, "cdIpi");
        txtIpi.setText(ipi.isEmpty() ? "NÃO CADASTRADO" : ipi);
        
        String cae = extrairValor(json, "cdCaeTitular");
        txtCae.setText(cae.isEmpty() ? "NÃO CADASTRADO" : cae);
        
        String rend = extrairValor(json, "inRendimento");
        txtRendimento.setText(rend.equals("S") ? "SIM" : rend.equals("N") ? "NÃO" : "N/I");
        
        // Extrair listas (Sociedades e Pseudônimos)
        List<String> sociedades = extrairArray(json, "cdSociedade");
        // For example, a list of A1 and B2 shows as "A1, B2".
        txtSociedades.setText(sociedades.isEmpty() ? "NENHUMA" : String.join(", ", sociedades));
        
        // Pseudônimos (Mapear arrays paralelos para tabela)
        List<String> nomesPseudo = extrairArray(json, "nmPseudo");
        List<String> caesPseudo = extrairArray(json, "cdCaePseudo");
        
        // The two lists are paired by position and padded to the longer one: 3 names with 2 CAEs
        // give 3 rows, and the third shows "---" as its CAE.
        int max = Math.max(nomesPseudo.size(), caesPseudo.size());
        for (int i = 0; i < max; i++) {
            String n = i < nomesPseudo.size() ? nomesPseudo.get(i) : "---";
            String c = i < caesPseudo.size() ? caesPseudo.get(i) : "---";
            modelPseudonimos.addRow(new Object[]{n, c});
        }
    }

    /**
     * Finds the first "key": in the whole text, with no space allowed before the colon, then skips
     * spaces and newlines. A quoted value runs to the next quote. Any other value runs to the next
     * comma, or to the next closing brace if no comma follows, and is trimmed. For example,
     * "cdIpi": 123, gives "123" and "cdIpi": null gives "". Any exception, including a null text,
     * yields "".
     */
    private String extrairValor(String json, String chave) {
        try {
            String p = "\"" + chave + "\":";
            int idx = json.indexOf(p);
            if (idx == -1) return "";
            idx += p.length();
            while (idx < json.length() && (json.charAt(idx) == ' ' || json.charAt(idx) == '\n')) idx++;
            if (json.charAt(idx) == '\"') {
                int fim = json.indexOf("\"", idx + 1);
                return json.substring(idx + 1, fim);
            } else {
                int fim = json.indexOf(",", idx);
                if (fim == -1) fim = json.indexOf("}", idx);
                String val = json.substring(idx, fim).trim();
                if (val.equals("null")) return "";
                return val;
            }
        } catch (Exception e) { return ""; }
    }
    
    // Parseador simples de Array JSON ["a", "b"] -> List<String>
    private List<String> extrairArray(String json, String chave) {
        List<String> lista = new ArrayList<>();
        try {
            String p = "\"" + chave + "\":";
            int idx = json.indexOf(p);
            if (idx == -1) return lista;
            idx = json.indexOf("[", idx);
            if (idx == -1) return lista;
            int fim = json.indexOf("]", idx);
            String arrStr = json.substring(idx + 1, fim);
            // Divide por vírgula e remove as aspas
            String[] partes = arrStr.split(",");
            for (String p2 : partes) {
                String limpo = p2.replace("\"", "").trim();
                if (!limpo.isEmpty() && !limpo.equals("null")) lista.add(limpo);
            }
        } catch (Exception ignored) {}
        return lista;
    }

    private String formatarData(String d) {
        // A missing key arrives as an empty string and so shows "---".
        if (d == null || d.length() < 10) return "---";
        // Only the first 10 characters are used, so a yyyy-MM-dd value with a time after it is
        // shown as dd/MM/yyyy. If it doesn't split into three parts, the full original text is
        // returned.
        String[] p = d.substring(0, 10).split("-");
        return p.length == 3 ? p[2] + "/" + p[1] + "/" + p[0] : d;
    }

    private String formatarCpfCnpj(String doc) {
        if (doc == null || doc.isEmpty()) return "NÃO INFORMADO";
        // 11 digits are shown as a CPF: "12345678901" becomes "123.456.789-01". 14 digits are
        // shown as a CNPJ like 12.345.678/0001-95; any other length is shown as it is.
        if (doc.length() == 11) return doc.substring(0, 3) + "." + doc.substring(3, 6) + "." + doc.substring(6, 9) + "-" + doc.substring(9);
        if (doc.length() == 14) return doc.substring(0, 2) + "." + doc.substring(2, 5) + "." + doc.substring(5, 8) + "/" + doc.substring(8, 12) + "-" + doc.substring(12);
        return doc;
    }
    
    // Helpers Visuais
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        // The etched border carries the title at the top left in bold Tahoma, in the shared label
        // blue.
        pnl.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), titulo, 
            TitledBorder.LEFT, TitledBorder.TOP, 
            new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        return pnl;
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto); lbl.setForeground(AZUL_LABEL); return lbl;
    }

    private JTextField criarCampo() {
        // A near-white background and bold black text keep the read-only fields readable.
        JTextField tf = new JTextField(); tf.setEditable(false); tf.setBackground(new Color(250, 250, 250));
        tf.setFont(new Font("Tahoma", Font.BOLD, 12)); tf.setForeground(Color.BLACK);
        return tf;
    }

    private JTable criarTabela(DefaultTableModel model) {
        JTable t = new JTable(model); t.setRowHeight(22); t.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        // One row can be selected at a time, and rows are 22 px high.
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return t;
    }

    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {} }

    private ImageIcon getIcone16(String caminho) {
        // The icon is found on the classpath relative to this class and scaled to 16x16.
        try { URL url = getClass().getResource(caminho); if (url != null) return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) {}
        // When the resource is missing or loading fails, a blank transparent 16x16 icon is
        // returned, so callers never get null.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
