/*
 * Internal frame for recording how AI was used in a musical work: the user picks an element, types
 * the tool and prompt, and adds rows that go both into a read-only table and into a list of
 * three-value arrays [elemento, ferramenta, prompt]. The list is the one the caller passed in, or
 * a new one if null, so adding or removing rows here changes that list directly, and getDadosIA
 * hands it back. Salvar runs the caller's callback and then hides the frame. The constructor
 * builds the components, lays them out and only then fills the table, because the table model
 * exists only after inicializarComponentes.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ObraMusicalIA extends JInternalFrame {

    private JComboBox<String> cboElemento;
    private JTextField txtFerramenta;
    private JTextArea txtPrompt;
    
    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnAdicionar, btnRemover, btnConfirmar;

    /**
     * Kept in step with the table model row by row, so list index i matches table row i;
     * removerItem relies on this.
     */
    private List<Object[]> dadosIA;
    private Runnable onConfirm;

    public ObraMusicalIA(List<Object[]> dadosExistentes, Runnable onConfirmCallback) {
        // The flags make the frame closable and iconifiable but neither resizable nor maximizable.
        super("Detalhamento de uso de I.A.", false, true, false, true);
        this.dadosIA = dadosExistentes != null ? dadosExistentes : new ArrayList<>();
        this.onConfirm = onConfirmCallback;
        
        setSize(600, 580);
        setFrameIcon(getIcone16("/icones/obramusical/IA.png"));
        
        aplicarTemaWindows();
        inicializarComponentes();
        montarLayout();
        carregarTabela();
        
        // Centering is deferred so the caller can add the frame to a desktop pane first. Until
        // then getDesktopPane is null and the screen size is used instead. For example, a 1200x800
        // desktop with this 600x580 frame gives location (300, 110).
        SwingUtilities.invokeLater(() -> {
            Dimension d = (getDesktopPane() != null) ? getDesktopPane().getSize() : getToolkit().getScreenSize();
            setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
        });
    }

    private void aplicarTemaWindows() {
        try {
            // Sets the look and feel for the whole application, not just this frame, but refreshes
            // only this frame's component tree. Any failure is ignored and the current look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {}
    }

    private void inicializarComponentes() {
        
        String[] elementos = {"Melodia", "Harmonia", "Letra", "Arranjo", "Voz", "Masterização"};
        cboElemento = new JComboBox<>(elementos);

        txtFerramenta = new JTextField();
        txtPrompt = new JTextArea();
        txtPrompt.setLineWrap(true);
        txtPrompt.setWrapStyleWord(true);
        txtPrompt.setFont(new Font("Segoe UI", Font.PLAIN, 12));

        // Cells are read-only, so rows change only through Adicionar and Remover and the table
        // cannot drift from dadosIA.
        modelo = new DefaultTableModel(new Object[]{"Elemento", "Ferramenta", "Prompt"}, 0) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        tabela = new JTable(modelo);
        tabela.setRowHeight(22);
        tabela.getColumnModel().getColumn(0).setPreferredWidth(80);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(120);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(250);

        btnAdicionar = new JButton("Adicionar");
        btnAdicionar.setIcon(getIcone16("/icones/interface/Adicionar.png"));
        btnAdicionar.addActionListener(e -> adicionarItem());

        btnRemover = new JButton("Remover");
        btnRemover.setIcon(getIcone16("/icones/interface/Excluir.png"));
        btnRemover.addActionListener(e -> removerItem());

        btnConfirmar = new JButton("Salvar");
        btnConfirmar.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btnConfirmar.setIcon(getIcone16("/icones/msxp/Save.png"));
        btnConfirmar.setPreferredSize(new Dimension(160, 30));
        btnConfirmar.addActionListener(e -> confirmar());
    }

    private void montarLayout() {
        // One column and three rows: the input panel and the footer keep their natural height, and
        // the middle table panel takes the leftover space.
        JPanel main = new JPanel(new MigLayout("fill, insets 10, gapy 5, wrap 1", "[grow]", "[][grow][]"));
        main.setBackground(new Color(245, 245, 245));

        // 1. PAINEL (INPUTS)
        JPanel pnlInput = criarPainel("Novo Registro de I.A.");
        pnlInput.setLayout(new MigLayout("fillx, insets 5", "[right]5[grow]", "[]5[]5[]5[]"));
        
        pnlInput.add(new JLabel("Elemento:"));
        pnlInput.add(cboElemento, "width 150!, wrap");
        
        pnlInput.add(new JLabel("Ferramenta:"));
        pnlInput.add(txtFerramenta, "growx, wrap");
        
        pnlInput.add(new JLabel("Prompt:"), "aligny top");
        JScrollPane scrollPrompt = new JScrollPane(txtPrompt);
        scrollPrompt.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The prompt area is fixed at 70 pixels high and scrolls vertically once wrapped text
        // grows past it.
        pnlInput.add(scrollPrompt, "growx, h 70!, wrap");
        
        pnlInput.add(btnAdicionar, "span, align right");
        
        main.add(pnlInput, "growx");

        // 2. TABELA PAINEL
        JPanel pnlTable = criarPainel("Registros Adicionados");
        pnlTable.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow][]"));
        pnlTable.add(new JScrollPane(tabela), "grow, wrap");
        pnlTable.add(btnRemover, "align right");
        
        main.add(pnlTable, "grow");

        // 3. BOTÃO CONFIRMAR
        JPanel pnlRodape = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlRodape.setOpaque(false);
        pnlRodape.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        pnlRodape.add(btnConfirmar);
        
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }
    
    private JPanel criarPainel(String titulo) {
        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(200, 200, 200)), titulo, 
                TitledBorder.LEFT, TitledBorder.TOP, new Font("Segoe UI", Font.BOLD, 12), Color.DARK_GRAY));
        return p;
    }

    private void adicionarItem() {
        // Tool and prompt must both be non-blank after trimming. The element always has a value,
        // because the combo is not editable and starts on its first entry.
        if(txtFerramenta.getText().trim().isEmpty() || txtPrompt.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Preencha a ferramenta e o prompt utilizado.");
            return;
        }
        
        // Elemento, Ferramenta, Prompt
        Object[] linha = {
            cboElemento.getSelectedItem(),
            txtFerramenta.getText().trim(),
            txtPrompt.getText().trim()
        };
        
        // The same array goes into the list and into the table; DefaultTableModel copies it into
        // its own row.
        dadosIA.add(linha);
        modelo.addRow(linha);
        
        txtFerramenta.setText("");
        txtPrompt.setText("");
        // Resetting to index 0 and focusing the tool field readies the form for the next entry.
        cboElemento.setSelectedIndex(0);
        txtFerramenta.requestFocus();
    }

    private void removerItem() {
        int row = tabela.getSelectedRow();
        if(row != -1) {
            // Removing the same index from the list and from the model keeps them aligned. This
            // works because the table is neither sorted nor filtered, so the view row equals the
            // model row.
            dadosIA.remove(row);
            modelo.removeRow(row);
        } else {
            JOptionPane.showMessageDialog(this, "Selecione um item na tabela para remover.");
        }
    }

    private void carregarTabela() {
        modelo.setRowCount(0);
        for(Object[] linha : dadosIA) {
            modelo.addRow(linha);
        }
    }

    private void confirmar() {
        // The frame is only hidden, not disposed, so it can be shown again with its list and table
        // intact. The callback is optional.
        if(onConfirm != null) onConfirm.run();
        setVisible(false);
    }

    public List<Object[]> getDadosIA() {
        return dadosIA;
    }

    /**
     * Loads an image from the classpath and scales it to 16x16. It returns null when the resource
     * is missing or loading throws, and Swing then shows no icon.
     */
    private ImageIcon getIcone16(String path) {
        try {
            URL url = getClass().getResource(path);
            if (url == null) return null;
            Image img = new ImageIcon(url).getImage();
            return new ImageIcon(img.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
