/*
 * Edits a list of AI usage entries (element, tool, prompt) that is shared with the caller. The
 * constructor stores the caller's list and callback and sets the system look and feel. It then
 * builds the form and table and copies the list's rows into the table. Adding and removing change
 * the table and the list at the same index, keeping table row i matched to list element i. The
 * caller's list therefore changes at once, before any confirmation. Confirm runs the callback and
 * closes; Close only closes, and edits already written to the list remain.
 */
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class FonogramaIA extends JInternalFrame {

    private JTextField txtElemento, txtFerramenta;
    private JTextArea txtPrompt;
    private JButton btnAdicionar, btnLimparCampos;
    private JTable tabela;
    private DefaultTableModel modeloTabela;

    private JButton btnRemover, btnConfirmar, btnFechar;
    /**
     * Owned by the caller and changed in place; adding and removing need it to be non-null and
     * modifiable.
     */
    private List<Object[]> listaDados;
    /**
     * Run by Confirm just before the frame is disposed; may be null.
     */
    private Runnable onConfirmarAction;

    public FonogramaIA(List<Object[]> dadosIniciais, Runnable onConfirmarAction) {
        // Not resizable and not maximizable, but closable and iconifiable.
        super("Detalhamento de Inteligência Artificial", false, true, false, true);
        this.listaDados = dadosIniciais;
        this.onConfirmarAction = onConfirmarAction;

        // Called before components are created so they pick up the system look and feel;
        // UIManager's setting is global, so components created later elsewhere also get it.
        aplicarTemaWindows();

        setSize(600, 500);
        try {
            // A missing icon resource throws here and is ignored, leaving the default frame icon.
            setFrameIcon(new ImageIcon(getClass().getResource("/icones/obramusical/IA.png")));
        } catch (Exception ignored) {}

        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // Runs last because it fills the table model created in inicializarComponentes.
        carregarDadosExistentes();
    }

    private void inicializarComponentes() {
        txtElemento = new JTextField();
        txtFerramenta = new JTextField();
        txtPrompt = new JTextArea();
        txtPrompt.setLineWrap(true);
        txtPrompt.setWrapStyleWord(true);
        txtPrompt.setFont(new Font("Tahoma", Font.PLAIN, 11));

        btnAdicionar = new JButton("Adicionar");
        btnLimparCampos = new JButton("Limpar Campos");

        // Tabela
        String[] colunas = {"Elemento (Voz/Instrumento)", "Ferramenta I.A.", "Prompt Utilizado"};
        modeloTabela = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tabela = new JTable(modeloTabela);
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.setRowHeight(22);
        // Ajuste de colunas
        tabela.getColumnModel().getColumn(0).setPreferredWidth(120);
        tabela.getColumnModel().getColumn(1).setPreferredWidth(120);
        tabela.getColumnModel().getColumn(2).setPreferredWidth(250);

        btnRemover = new JButton("Remover Selecionado");
        btnConfirmar = new JButton("Confirmar Informação");
        btnConfirmar.setFont(new Font("Tahoma", Font.BOLD, 11));
        btnFechar = new JButton("Fechar");
    }

    private void construirLayout() {
        // Three rows: the details panel, the list that takes any extra height, and the footer.
        setLayout(new MigLayout("insets 10, fill", "[grow]", "[][grow][]"));

        // 1. Campos de Entrada
        JPanel pnlDetalhes = new JPanel(new MigLayout("insets 5, fill", "[80!][grow]", "[]5[]5[100!]5[]"));
        pnlDetalhes.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Detalhes da I.A.", TitledBorder.LEFT, TitledBorder.TOP));

        pnlDetalhes.add(new JLabel("Elemento:"));
        pnlDetalhes.add(txtElemento, "growx, wrap");

        pnlDetalhes.add(new JLabel("Ferramenta:"));
        pnlDetalhes.add(txtFerramenta, "growx, wrap");

        pnlDetalhes.add(new JLabel("Prompt:"), "top");
        pnlDetalhes.add(new JScrollPane(txtPrompt), "grow, wrap");

        JPanel pnlBotoesTopo = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        pnlBotoesTopo.add(btnLimparCampos);
        pnlBotoesTopo.add(Box.createHorizontalStrut(5));
        pnlBotoesTopo.add(btnAdicionar);
        pnlDetalhes.add(pnlBotoesTopo, "span, growx");

        add(pnlDetalhes, "growx, wrap");

        // 2. Tabela
        JPanel pnlLista = new JPanel(new MigLayout("insets 5, fill", "[grow]", "[grow][]"));
        pnlLista.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Itens Adicionados", TitledBorder.LEFT, TitledBorder.TOP));

        pnlLista.add(new JScrollPane(tabela), "grow, wrap");
        pnlLista.add(btnRemover, "alignx right");
        add(pnlLista, "grow, wrap");

        // 3. Rodapé
        JPanel pnlRodape = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlRodape.add(btnConfirmar);
        pnlRodape.add(btnFechar);
        add(pnlRodape, "growx");
    }

    private void configurarEventos() {
        // Adicionar na Tabela e Lista Externa
        btnAdicionar.addActionListener(e -> {
            String elem = txtElemento.getText().trim();
            String ferr = txtFerramenta.getText().trim();
            String prom = txtPrompt.getText().trim();

            // Only element and tool are required; the prompt may be empty, and all three are
            // stored trimmed.
            if (elem.isEmpty() || ferr.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Preencha pelo menos o Elemento e a Ferramenta.");
                return;
            }

            // Adiciona na tabela visual
            modeloTabela.addRow(new Object[]{elem, ferr, prom});
            
            // Appended to the caller's list in the same step as the table so indices stay aligned;
            // each gets its own array.
            listaDados.add(new Object[]{elem, ferr, prom});

            limparInputs();
        });

        btnLimparCampos.addActionListener(e -> {
            limparInputs();
            tabela.clearSelection();
        });

        // Remover da Tabela e Lista Externa
        btnRemover.addActionListener(e -> {
            int row = tabela.getSelectedRow();
            if (row != -1) {
                modeloTabela.removeRow(row);
                // Removing at the same index relies on table rows and list elements sharing
                // positions; since row is an int, the index overload of remove is called.
                listaDados.remove(row);

                limparInputs();
            } else {
                JOptionPane.showMessageDialog(this, "Selecione um item na tabela para remover.");
            }
        });

        // Seleção da Tabela preenche os campos
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking a row copies its values into the input fields; pressing Add afterwards
                // creates a new entry rather than changing the selected one.
                int row = tabela.getSelectedRow();
                if (row != -1) {
                    txtElemento.setText(tabela.getValueAt(row, 0).toString());
                    txtFerramenta.setText(tabela.getValueAt(row, 1).toString());
                    txtPrompt.setText(tabela.getValueAt(row, 2).toString());
                }
            }
        });

        btnConfirmar.addActionListener(e -> {
            if (onConfirmarAction != null) {
                // The callback gets no arguments; it sees the edits through the shared list.
                onConfirmarAction.run();
            }
            dispose();
        });
        
        // Closing does not undo anything, since adds and removes were already written to the list.
        btnFechar.addActionListener(e -> dispose());
    }

    private void carregarDadosExistentes() {
        if (listaDados != null) {
            for (Object[] obj : listaDados) {
                // Loads entries in list order so table indices match list indices from the start;
                // a null list leaves the table empty.
                modeloTabela.addRow(obj);
            }
        }
    }

    private void limparInputs() {
        txtElemento.setText("");
        txtFerramenta.setText("");
        txtPrompt.setText("");
        // Puts focus back on the first field, ready for the next entry.
        txtElemento.requestFocus();
    }

    private void aplicarTemaWindows() {
        try {
            // Any failure is ignored and the current look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}
    }
}
