/*
 * Lists HTML document templates found in an FTP directory and hands the one the user double-clicks
 * back to the owning GeracaoDocumento window. The constructor builds an ftp URL with
 * percent-encoded credentials, builds the list and starts the first load, and the refresh button
 * repeats that load. Loading reads the directory listing on a SwingWorker background thread, keeps
 * only names ending in .html in any letter case, and fills the shared list model on the event
 * thread in done(). Status messages live in the same model as file names, so the renderer and the
 * double-click handler tell them apart by their text.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class GeracaoExplorerModelos extends JInternalFrame {

    /**
     * Holds either the file names from the last load or a single status message, because every
     * load and every done() clears it before adding.
     */
    private DefaultListModel<String> model;
    private JList<String> lista;
    
    // Referência à tela principal, usada para getIcone e para devolver o modelo escolhido
    private GeracaoDocumento parent; 
    
    /**
     * Built once in the constructor and read by every load; the loader treats what this URL
     * returns as a directory listing, one entry per line.
     */
    private String ftpUrlBase;

    public GeracaoExplorerModelos(GeracaoDocumento parent, String user, String pass, String host, String dir) {
        super("Modelos de Documento", false, true, false, false);
        this.parent = parent;
        
        try {
            // URLEncoder uses form encoding, where a space becomes '+', which a URL would keep as
            // a literal plus, so it is swapped for %20; for example "ana maria" becomes
            // "ana%20maria". Characters such as '@' or ':' become %40 and %3A, so they cannot
            // split the user and host parts.
            String encodedUser = URLEncoder.encode(user, "UTF-8").replace("+", "%20");
            String encodedPass = URLEncoder.encode(pass, "UTF-8").replace("+", "%20");
            this.ftpUrlBase = "ftp://" + encodedUser + ":" + encodedPass + "@" + host + "/" + dir;
        } catch (Exception e) {
            // If encoding throws, the raw user and password are placed in the URL unescaped.
            this.ftpUrlBase = "ftp://" + user + ":" + pass + "@" + host + "/" + dir;
        }

        // UIManager.setLookAndFeel is process-wide, so components created later anywhere in the
        // application also get the system look and feel.
        aplicarTemaWindows();
        
        setSize(400, 350);
        // Usa o ícone de Documentos do Windows (msxp)
        setFrameIcon(parent.getIcone("/icones/msxp/My Documents.png"));
        setLayout(new BorderLayout());

        // Must run before carregarArquivos, which writes to model and lista.
        inicializarComponentes();
        carregarArquivos();
    }

    private void inicializarComponentes() {
        model = new DefaultListModel<>();
        lista = new JList<>(model);
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.setFixedCellHeight(35); // Espaçamento das linhas
        lista.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        // --- LÓGICA DE ÍCONES E COR ---
        lista.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass call applies the default selection colours and font, and the
                // branches below override them.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                String nomeOriginal = String.valueOf(value);

                // Se for mensagem de erro ou carregando, não coloca ícone
                if (nomeOriginal.startsWith("Carregando") || nomeOriginal.startsWith("Nenhum") || nomeOriginal.startsWith("Erro")) {
                    label.setIcon(null);
                    label.setText(nomeOriginal);
                    label.setForeground(Color.GRAY);
                    label.setFont(new Font("Segoe UI", Font.ITALIC, 13));
                    label.setBackground(Color.WHITE);
                    return label;
                }

                // FORMATAÇÃO DO TEXTO: Tira a extensão .html e troca _ por espaço
                String nomeFormatado = nomeOriginal.replace(".html", "").replace("_", " ");
                label.setText(nomeFormatado);

                // CARREGA O ÍCONE DO ARQUIVO DE TEXTO
                label.setIcon(parent.getIcone("/icones/msxp/Generic Text Document.png"));
                label.setBorder(new EmptyBorder(0, 10, 0, 0)); // Margem esquerda

                // COLORAÇÃO MODERNA
                if (isSelected) {
                    // Cor de seleção (Azul Windows)
                    label.setBackground(new Color(0, 120, 215)); 
                    label.setForeground(Color.WHITE);
                } else {
                    // Zebra (Listras sutis)
                    label.setBackground(index % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
                    label.setForeground(Color.BLACK);
                }
                
                return label;
            }
        });

        // --- EVENTO DE CLIQUE DUPLO ---
        lista.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of a double-click has already selected the row, so
                // getSelectedValue returns the entry under the pointer.
                if (e.getClickCount() == 2 && lista.getSelectedValue() != null) {
                    String selecionado = lista.getSelectedValue();
                    
                    // Só permite clicar se for um arquivo .html válido
                    if (selecionado.toLowerCase().endsWith(".html")) {
                        // 1. Envia o nome para a tela principal (GeracaoDocumento)
                        parent.selecionarModeloDocumento(selecionado);
                        
                        // 2. Fecha a janela
                        dispose();
                    }
                }
            }
        });

        JScrollPane scroll = new JScrollPane(lista);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(171, 171, 171)));
        add(scroll, BorderLayout.CENTER);
        
        JPanel pnlSul = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlSul.setBackground(UIManager.getColor("Panel.background"));
        
        JButton btnAtualizar = new JButton("Atualizar Lista");
        btnAtualizar.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        // Ícone de atualizar
        btnAtualizar.setIcon(parent.getIcone("/icones/msxp/Offline Web Pages.png")); 
        // Runs the same load as the constructor, replacing the current list.
        btnAtualizar.addActionListener(e -> carregarArquivos());
        
        pnlSul.add(btnAtualizar);
        add(pnlSul, BorderLayout.SOUTH);
    }

    private void aplicarTemaWindows() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Refreshes the frame's existing UI delegates; if the look and feel cannot be set, the
            // exception is ignored and the current look stays.
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {}
    }

    /**
     * Called on the event thread: it shows a placeholder, then starts a worker whose done()
     * replaces the whole model with the result.
     */
    private void carregarArquivos() {
        model.clear();
        model.addElement("Carregando modelos do servidor...");
        // The list stays disabled until done() turns it back on, so the placeholder cannot be
        // selected.
        lista.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // doInBackground runs off the event thread and must not touch Swing components; done()
        // runs on the event thread after it finishes or fails.
        new SwingWorker<List<String>, Void>() {
            @Override
            protected List<String> doInBackground() throws Exception {
                List<String> arquivos = new ArrayList<>();
                URL url = new URL(ftpUrlBase);
                URLConnection conn = url.openConnection();
                // A connection that takes longer than 8000 ms (8 s) throws, and the error branch
                // in done() reports it.
                conn.setConnectTimeout(8000); 

                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Trimming first keeps leading spaces from producing an empty first field.
                        String[] parts = line.trim().split("\\s+", 9);
                        // The ninth field (or the last one, on shorter lines) is the name, spaces
                        // included. For example,
                        // "-rw-r--r-- 1 u g 1234 Jan 01 10:00 Contrato.html" gives
                        // "Contrato.html". An empty line gives "", which is skipped below.
                        String name = parts[parts.length - 1];
                        
                        // Apenas arquivos HTML
                        if (name.toLowerCase().endsWith(".html")) {
                            // The original case is kept, so "MODELO.HTML" is listed and sent to
                            // the parent as "MODELO.HTML".
                            arquivos.add(name);
                        }
                    }
                }
                // An empty list is a success, and done() shows the "Nenhum" message for it.
                return arquivos;
            }

            @Override
            protected void done() {
                // These reset steps run on both success and failure, so the list and cursor are
                // always restored.
                model.clear();
                lista.setEnabled(true);
                setCursor(Cursor.getDefaultCursor());

                try {
                    // get() rethrows any failure from doInBackground wrapped in an
                    // ExecutionException, whose message carries the cause's text shown in the
                    // dialog.
                    List<String> resultado = get();
                    if (!resultado.isEmpty()) {
                        for (String s : resultado) model.addElement(s);
                    } else {
                        model.addElement("Nenhum modelo encontrado no FTP.");
                    }
                } catch (Exception e) {
                    model.addElement("Erro ao comunicar com o servidor FTP.");
                    JOptionPane.showMessageDialog(GeracaoExplorerModelos.this, 
                        "Erro ao carregar arquivos do FTP.\nDetalhe: " + e.getMessage(), 
                        "Erro de Conexão", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
