/*
 * An internal window that searches for rights holders by a typed term over HTTP and lists the
 * matches in a read-only table. Pressing Enter or the button runs acaoBuscar, which clears the
 * table, shows the progress bar and starts a SwingWorker. The worker fetches the response off the
 * UI thread, cuts out the "content" array by hand, builds one row per object and publishes it,
 * while process and done update the table and status bar on the event thread. Double-clicking a
 * row opens a detail frame fed with the raw object text kept in a hidden sixth column.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class EcadNetConsultaTitular extends JInternalFrame {

    private JTextField txtBusca;
    private JButton btnBuscar;
    private JTable tblResultados;
    /**
     * Rows are Vectors of six values; index 5 holds the raw object text used only by the detail
     * view.
     */
    private DefaultTableModel model;
    
    // Status Bar
    private JLabel lblStatusBase, lblStatusServidor, lblDataHora;
    /**
     * Indeterminate bar, visible only between the start of a search and done().
     */
    private JProgressBar loader;

    public EcadNetConsultaTitular() {
        super("SIGMUS - Módulo EcadNet Consulta Titular", true, true, true, true);
        setSize(1000, 600);
        setLayout(new BorderLayout());

        // Order matters: configurarEventos wires listeners to the fields built in
        // inicializarComponentes, and the worker later uses loader and lblStatusBase from
        // inicializarStatusBar.
        inicializarComponentes();
        inicializarStatusBar();
        configurarEventos();
    }

    private void inicializarComponentes() {
        // The first column grows with the window so the text field stretches, while the button
        // keeps a fixed 120x30 size.
        JPanel pnlBusca = new JPanel(new MigLayout("ins 10, fillx", "[grow][]")); 
        pnlBusca.setBorder(BorderFactory.createTitledBorder("Pesquisar Titular (Base Abramus via API Exemplo)"));
        
        txtBusca = new JTextField();
        txtBusca.setFont(new Font("Tahoma", Font.PLAIN, 14));
        
        btnBuscar = new JButton("Pesquisar");
        
        pnlBusca.add(txtBusca, "growx");
        pnlBusca.add(btnBuscar, "w 120!, h 30!");
        
        add(pnlBusca, BorderLayout.NORTH);

        String[] colunas = {"Código ECAD", "Nome do Titular", "Tipo Pessoa", "CPF / CNPJ", "Atualização", "JSON_BRUTO"};
        model = new DefaultTableModel(colunas, 0) {
            // Every cell is read-only, so a double-click reaches the mouse listener instead of
            // opening a cell editor.
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tblResultados = new JTable(model);
        tblResultados.setRowHeight(25);
        // With reordering off, view column 5 stays model column 5, which abrirVisualizacao relies
        // on.
        tblResultados.getTableHeader().setReorderingAllowed(false);
        
        tblResultados.getColumnModel().getColumn(0).setPreferredWidth(100);
        tblResultados.getColumnModel().getColumn(1).setPreferredWidth(450);
        // Min, max and current width of 0 hide the column on screen while its value stays readable
        // through getValueAt.
        tblResultados.getColumnModel().getColumn(5).setMinWidth(0);
        tblResultados.getColumnModel().getColumn(5).setMaxWidth(0);
        tblResultados.getColumnModel().getColumn(5).setWidth(0);

        add(new JScrollPane(tblResultados), BorderLayout.CENTER);
    }

    private void inicializarStatusBar() {
        // One growing message cell followed by three fixed cells of 150, 130 and 100 pixels, all
        // 22 pixels high.
        JPanel statusBar = new JPanel(new MigLayout("ins 2, fillx, gap 2", "[grow]0[]0[]0[]", "[22!]"));
        statusBar.setBackground(new Color(230, 230, 230));
        lblStatusBase = new JLabel(" Pronto para pesquisa");
        statusBar.add(criarPainelStatus(lblStatusBase), "growx, growy");
        lblStatusServidor = new JLabel("API: Online");
        statusBar.add(criarPainelStatus(lblStatusServidor), "width 150!, growy");
        // The date and time are formatted once, when the frame is built.
        lblDataHora = new JLabel(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
        statusBar.add(criarPainelStatus(lblDataHora), "width 130!, growy");
        loader = new JProgressBar();
        loader.setIndeterminate(true);
        loader.setVisible(false);
        statusBar.add(criarPainelStatus(loader), "width 100!, growy");
        add(statusBar, BorderLayout.SOUTH);
    }

    private JPanel criarPainelStatus(Component comp) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), new EmptyBorder(0, 5, 0, 5)));
        // Only labels get the small font, so the progress bar keeps its default look.
        if (comp instanceof JLabel) {
            comp.setFont(new Font("Tahoma", Font.PLAIN, 11));
            comp.setForeground(Color.BLACK);
        }
        p.add(comp, BorderLayout.CENTER);
        return p;
    }

    private void configurarEventos() {
        btnBuscar.addActionListener(e -> acaoBuscar());
        txtBusca.addActionListener(e -> acaoBuscar());
        tblResultados.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The selection check ensures abrirVisualizacao has a row to read.
                if (e.getClickCount() == 2 && tblResultados.getSelectedRow() != -1) {
                    abrirVisualizacao();
                }
            }
        });
    }

    private void acaoBuscar() {
        String termo = txtBusca.getText().trim();
        // A blank or whitespace-only term does nothing, leaving the previous results and status as
        // they were.
        if (termo.isEmpty()) return;

        model.setRowCount(0);
        loader.setVisible(true);
        lblStatusBase.setText(" Consultando Base de Dados...");
        // The button stays disabled until done() turns it back on, whether the search succeeds or
        // fails.
        btnBuscar.setEnabled(false);

        new SwingWorker<Void, Vector<Object>>() {
            @Override
            protected Void doInBackground() throws Exception {
                // The term is form-encoded for the query string, so "Maria José" is sent as
                // "Maria+Jos%C3%A9".
                String termoEncoded = URLEncoder.encode(termo, "UTF-8");
                URL url = new URL("http://api.titulares.example/ecad/titulares.php?q=" + termoEncoded);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Both the connect and the read give up after 15 seconds. The exception reaches
                // done() through get() and shows the connection error.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                
                StringBuilder response = new StringBuilder();
                try {
                    // Any status other than 200 throws, and the finally block still disconnects.
                    if (conn.getResponseCode() != 200) throw new Exception("Erro HTTP: " + conn.getResponseCode());

                    try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = in.readLine()) != null) response.append(line);
                    }
                } finally {
                    conn.disconnect();
                }
                
                // Parsing runs on the worker thread. Each row reaches the table only through
                // publish and process.
                analisarJson(response.toString());
                return null;
            }

            private void analisarJson(String json) {
                // If the "content" key or a '[' after it is missing, no rows are published and
                // done() reports no results.
                int i = json.indexOf("\"content\":");
                if (i == -1) return; 
                
                int inicioArray = json.indexOf("[", i);
                if (inicioArray == -1) return; 
                
                int fimArray = -1;
                int contadorColchetes = 0;
                // Bracket depth is counted to find the matching ']' despite nested arrays: in
                // [{"a":[1]}] depth goes 1, 2, 1, 0 and stops at the last ']'.
                for (int idx = inicioArray; idx < json.length(); idx++) {
                    if (json.charAt(idx) == '[') contadorColchetes++;
                    else if (json.charAt(idx) == ']') {
                        contadorColchetes--;
                        if (contadorColchetes == 0) {
                            fimArray = idx;
                            break;
                        }
                    }
                }
                if (fimArray == -1) return; 
                
                String conteudoArray = json.substring(inicioArray + 1, fimArray).trim();
                if (conteudoArray.isEmpty()) return; 
                
                if (conteudoArray.startsWith("{")) conteudoArray = conteudoArray.substring(1);
                if (conteudoArray.endsWith("}")) conteudoArray = conteudoArray.substring(0, conteudoArray.length() - 1);
                
                String[] itens = conteudoArray.split("\\}\\s*,\\s*\\{");
                
                for (String itemStr : itens) {
                    String jsonItemCompleto = "{" + itemStr + "}";
                    
                    // A missing key yields "---", so every row always has six values.
                    String cdEcad = capturarValor(jsonItemCompleto, "cdTitularEcad");
                    String nmTitular = capturarValor(jsonItemCompleto, "nmTitular");
                    String tpPessoa = capturarValor(jsonItemCompleto, "tpPessoa"); // F ou J
                    String nuCpfCnpj = capturarValor(jsonItemCompleto, "nuCpfCnpj");
                    String dtAtu = capturarValor(jsonItemCompleto, "dtAtualizacao");
                    
                    Vector<Object> row = new Vector<>();
                    row.add(cdEcad);
                    row.add(nmTitular);
                    
                    // F and J are shown as words, and any other code passes through unchanged.
                    if (tpPessoa.equalsIgnoreCase("F")) {
                        row.add("Pessoa Física");
                    } else if (tpPessoa.equalsIgnoreCase("J")) {
                        row.add("Pessoa Jurídica");
                    } else {
                        row.add(tpPessoa);
                    }
                    
                    row.add(nuCpfCnpj);
                    row.add(formatarData(dtAtu));
                    // The whole object text is kept for the detail frame opened by a double-click.
                    row.add(jsonItemCompleto); // Coluna 5 (Oculta)
                    
                    publish(row);
                }
            }
            
            // capturarValor finds the first occurrence of the quoted key and the next colon, then
            // skips whitespace. A quoted value runs to the next quote; any other value runs to the
            // nearer of ',' or '}', or to the end of the block. So "tpPessoa": "F" gives F,
            // "cdTitularEcad": 123, gives 123, and null gives "---".
            private String capturarValor(String bloco, String chave) {
                String busca = "\"" + chave + "\"";
                int idx = bloco.indexOf(busca);
                if (idx == -1) return "---";
                
                int doisPontosIdx = bloco.indexOf(":", idx);
                if (doisPontosIdx == -1) return "---";
                
                int valStart = doisPontosIdx + 1;
                while (valStart < bloco.length() && Character.isWhitespace(bloco.charAt(valStart))) valStart++;
                
                if (valStart < bloco.length() && bloco.charAt(valStart) == '"') {
                    int valEnd = bloco.indexOf("\"", valStart + 1);
                    if (valEnd != -1) return bloco.substring(valStart + 1, valEnd);
                    return "---";
                } else {
                    int valEnd1 = bloco.indexOf(",", valStart);
                    int valEnd2 = bloco.indexOf("}", valStart);
                    int valEnd;
                    if (valEnd1 == -1) valEnd = valEnd2;
                    else if (valEnd2 == -1) valEnd = valEnd1;
                    else valEnd = Math.min(valEnd1, valEnd2);
                    
                    if (valEnd == -1) valEnd = bloco.length();
                    
                    String val = bloco.substring(valStart, valEnd).trim();
                    if (val.equalsIgnoreCase("null")) return "---";
                    return val;
                }
            }

            private String formatarData(String dataRaw) {
                // The first ten characters are split on '-' as year, month and day and rejoined as
                // day/month/year. Values shorter than ten characters give "---", and a prefix
                // without three parts is returned as it was.
                if (dataRaw == null || dataRaw.equals("---") || dataRaw.length() < 10) return "---";
                try {
                    String d = dataRaw.substring(0, 10);
                    String[] partes = d.split("-");
                    if (partes.length != 3) return dataRaw;
                    return partes[2] + "/" + partes[1] + "/" + partes[0];
                } catch (Exception e) {
                    return dataRaw;
                }
            }

            @Override
            protected void process(List<Vector<Object>> chunks) {
                for (Vector<Object> row : chunks) {
                    model.addRow(row);
                }
            }

            @Override
            protected void done() {
                // Runs on the event thread after the background work ends, whether it succeeded or
                // failed, so the progress bar and button are always restored.
                loader.setVisible(false);
                btnBuscar.setEnabled(true);
                try {
                    get();
                    // The count comes from the model, which by now holds every row that was
                    // published.
                    if (model.getRowCount() > 0) {
                        lblStatusBase.setText(" Busca concluída. Foram encontrados " + model.getRowCount() + " titulares.");
                    } else {
                        lblStatusBase.setText(" Nenhum resultado encontrado para o termo informado.");
                    }
                } catch (Exception e) {
                    lblStatusBase.setText(" Erro de conexão com a API.");
                }
            }
        }.execute();
    }

    private void abrirVisualizacao() {
        int row = tblResultados.getSelectedRow();
        if (row == -1) return;
        // The table sets no sorter, so the selected view row is also the model row whose hidden
        // column is read.
        String jsonTitular = tblResultados.getValueAt(row, 5).toString();
        EcadNetVisualizarTitular visualizar = new EcadNetVisualizarTitular(jsonTitular);
        // The detail frame is added and shown only if this window sits in a desktop pane.
        // Otherwise the double-click has no effect.
        if (getDesktopPane() != null) {
            getDesktopPane().add(visualizar);
            visualizar.setVisible(true);
            // setSelected can veto the focus change. That is ignored, and the frame stays visible
            // without focus.
            try { visualizar.setSelected(true); } catch (Exception ignored) {}
        }
    }
}
