/*
 * Internal frame for maintaining a work's authorship references, each a two-value row [referência,
 * tipo], with toolbar buttons that switch between a viewing state and an editing state. In viewing
 * state, selecting a row fills the form. Novo or Editar unlocks the form and locks the table, and
 * Confirmar or Cancelar returns to viewing. After each confirm, delete or close,
 * sincronizarMemoria rewrites the caller's list from the table and runs the update callback, so
 * the table is the working copy and the list mirrors it. The constructor wires the events and
 * loads the list before entering viewing state, so the buttons start out matching the empty
 * initial selection.
 */
import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ObraMusicalReferenciaAutoral extends JInternalFrame {

    private final Color AZUL_LABEL = new Color(0, 0, 128);
    
    // Lista de dados temporários
    private List<Object[]> dadosMemoria;
    private Runnable onUpdate;

    private JTable tabela;
    private DefaultTableModel modelo;
    private JButton btnNovo, btnEditar, btnExcluir, btnConfirmar, btnCancelar, btnFechar;
    
    private JTextField txtReferencia;
    private JComboBox<String> cboTipo;
    
    // Controle de Edição
    private int linhaEditando = -1;

    public ObraMusicalReferenciaAutoral(List<Object[]> dadosMemoria, Runnable onUpdate) {
        // The flags make the frame closable and iconifiable but neither resizable nor maximizable.
        super("Referências Autorais da Obra", false, true, false, true);
        this.dadosMemoria = dadosMemoria;
        this.onUpdate = onUpdate;

        setSize(650, 400);
        setFrameIcon(getIcone16("/icones/titulares/Cadastro.png")); 

        inicializarComponentes();
        montarLayout();
        configurarEventos();
        carregarDadosMemoriaParaTabela();
        
        // Inicializa no estado de visualização
        estadoVisualizacao();
    }

    private void inicializarComponentes() {
        // --- Botões Toolbar ---
        btnNovo = criarBotaoToolbar("/icones/interface/Novo.png", "Adicionar Referência");
        btnExcluir = criarBotaoToolbar("/icones/interface/Excluir.png", "Remover");
        btnEditar = criarBotaoToolbar("/icones/interface/Editar.png", "Editar");
        btnConfirmar = criarBotaoToolbar("/icones/msxp/Save.png", "Confirmar");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Fechar");

        // --- Tabela ---
        modelo = new DefaultTableModel(new Object[]{"Referência", "Tipo"}, 0) {
            // Table cells are read-only; values change only through the form and Confirmar.
            @Override
            public boolean isCellEditable(int row, int col) { return false; }
        };
        tabela = new JTable(modelo);
        tabela.setRowHeight(22);
        // With single selection, Editar and Excluir always act on exactly one row.
        tabela.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabela.getTableHeader().setReorderingAllowed(false);
        
        // --- Formulário ---
        txtReferencia = new JTextField();
        cboTipo = new JComboBox<>(new String[]{"AUTOR", "INTÉRPRETE", "EDITOR", "LETRA", "OUTROS"});
        // Editable, so a tipo outside the preset list can be typed. Whatever is chosen or typed is
        // uppercased on confirm.
        cboTipo.setEditable(true);
    }

    private void montarLayout() {
        getContentPane().setLayout(new BorderLayout());

        // 1. Toolbar
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(btnNovo); toolBar.add(btnExcluir); toolBar.add(btnEditar);
        toolBar.addSeparator();
        toolBar.add(btnConfirmar); toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // 2. Conteúdo Principal (MigLayout)
        // Grid: Tabela em cima (grow) e Formulário embaixo
        JPanel main = new JPanel(new MigLayout("fill, insets 5", "[grow]", "[grow][]"));
        
        // Tabela na posição 1
        main.add(new JScrollPane(tabela), "grow, wrap");

        // 3. Formulário (1 linha)
        // Colunas: Rótulo, Campo, Rótulo, Campo
        JPanel pnlForm = new JPanel(new MigLayout("fillx, insets 5", "[right][grow][right][150!]", "[]"));
        pnlForm.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Dados da Referência Autoral", TitledBorder.LEFT, TitledBorder.TOP, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
        
        // Linha 1 (APENAS): [Rótulo Referência] [Campo Texto] [Rótulo Tipo] [Combo]
        pnlForm.add(criarLabelAzul("Referência:"), "cell 0 0");
        pnlForm.add(txtReferencia, "cell 1 0, growx");
        pnlForm.add(criarLabelAzul("Tipo:"), "cell 2 0");
        pnlForm.add(cboTipo, "cell 3 0, growx");

        main.add(pnlForm, "growx"); // growx para ocupar largura, altura natural
        
        getContentPane().add(main, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnNovo.addActionListener(e -> acaoNovo());
        btnEditar.addActionListener(e -> acaoEditar());
        btnExcluir.addActionListener(e -> acaoExcluir());
        btnConfirmar.addActionListener(e -> acaoConfirmar());
        btnCancelar.addActionListener(e -> estadoVisualizacao());
        // Closing syncs the list and runs the callback even when nothing changed, then disposes
        // the frame.
        btnFechar.addActionListener(e -> { sincronizarMemoria(); dispose(); });

        tabela.getSelectionModel().addListSelectionListener(e -> {
            // The form follows the selection only in viewing state, which Confirmar being disabled
            // signals. Intermediate events fired while the selection is still changing are
            // ignored.
            if (!e.getValueIsAdjusting() && tabela.getSelectedRow() != -1 && !btnConfirmar.isEnabled()) {
                preencherFormularioComLinha(tabela.getSelectedRow());
                // Com uma linha selecionada, editar e excluir ficam disponíveis
                btnEditar.setEnabled(true);
                btnExcluir.setEnabled(true);
            }
        });
    }

    // --- Gerenciamento de Estados ---

    private void estadoVisualizacao() {
        // -1 means no row is being edited, so a confirm that follows Novo appends a row. Editar
        // and Excluir stay enabled only while a row is selected.
        linhaEditando = -1;
        btnNovo.setEnabled(true);
        
        boolean temSelec = tabela.getSelectedRow() != -1;
        btnEditar.setEnabled(temSelec);
        btnExcluir.setEnabled(temSelec);

        btnConfirmar.setEnabled(false);
        btnCancelar.setEnabled(false);
        tabela.setEnabled(true);
        
        txtReferencia.setEditable(false);
        cboTipo.setEnabled(false);
    }

    private void estadoEdicao() {
        btnNovo.setEnabled(false); btnEditar.setEnabled(false); btnExcluir.setEnabled(false);
        btnConfirmar.setEnabled(true); btnCancelar.setEnabled(true);
        // The table is disabled during editing so the selected row, and with it linhaEditando's
        // target, cannot change before Confirmar.
        tabela.setEnabled(false);
        
        txtReferencia.setEditable(true);
        cboTipo.setEnabled(true);
        txtReferencia.requestFocus();
    }

    // --- Ações ---

    private void limparForm() {
        txtReferencia.setText("");
        // Index -1 leaves the combo with no selection, so confirming without choosing a tipo
        // stores an empty string.
        cboTipo.setSelectedIndex(-1);
    }

    private void preencherFormularioComLinha(int row) {
        txtReferencia.setText(modelo.getValueAt(row, 0).toString());
        cboTipo.setSelectedItem(modelo.getValueAt(row, 1).toString());
    }

    private void acaoNovo() {
        limparForm();
        tabela.clearSelection();
        linhaEditando = -1;
        estadoEdicao();
    }

    private void acaoEditar() {
        // Remembers which row to overwrite. For example, with row 2 selected, a later Confirmar
        // writes into row 2 instead of adding a row. Without a selection the form stays locked.
        linhaEditando = tabela.getSelectedRow();
        if (linhaEditando == -1) return;
        estadoEdicao();
    }

    private void acaoConfirmar() {
        // The reference is trimmed and uppercased, while the tipo is only uppercased. An empty
        // reference aborts and leaves the frame in editing state so the user can correct it.
        String ref = txtReferencia.getText().trim().toUpperCase();
        String tipo = (cboTipo.getSelectedItem() != null) ? cboTipo.getSelectedItem().toString().toUpperCase() : "";

        if (ref.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Informe a referência.");
            txtReferencia.requestFocus();
            return;
        }

        // -1 comes from Novo and appends a row; any other value overwrites both columns of that
        // row in place.
        if (linhaEditando == -1) {
            modelo.addRow(new Object[]{ref, tipo});
        } else {
            modelo.setValueAt(ref, linhaEditando, 0);
            modelo.setValueAt(tipo, linhaEditando, 1);
        }
        
        sincronizarMemoria();
        estadoVisualizacao();
    }

    private void acaoExcluir() {
        int r = tabela.getSelectedRow();
        if (r != -1) {
            // Deletion happens at once, without confirmation, and the caller's list is resynced
            // right away.
            modelo.removeRow(r);
            limparForm();
            sincronizarMemoria();
            estadoVisualizacao();
        }
    }
    
    private void carregarDadosMemoriaParaTabela() {
        modelo.setRowCount(0);
        // Each list entry is read as [ref, tipo]; a null list simply leaves the table empty.
        if (dadosMemoria != null) {
            // [ref, tipo]
            for (Object[] row : dadosMemoria) modelo.addRow(row);
        }
    }

    private void sincronizarMemoria() {
        // Rebuilds the list in place from the table, creating a new list only when none was given.
        // Each row is copied into a fresh two-element array, so the list never shares row arrays
        // with the table model.
        if (dadosMemoria == null) dadosMemoria = new ArrayList<>();
        dadosMemoria.clear();
        for (int i = 0; i < modelo.getRowCount(); i++) {
            dadosMemoria.add(new Object[]{
                modelo.getValueAt(i, 0), modelo.getValueAt(i, 1)
            });
        }
        // The callback is optional and runs after every sync, so the caller always sees the list
        // already updated.
        if (onUpdate != null) onUpdate.run();
    }

    // --- Helpers ---
    
    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }
    
    private JButton criarBotaoToolbar(String ico, String tip) {
        JButton b = new JButton(); b.setIcon(getIcone16(ico)); b.setToolTipText(tip); b.setFocusPainted(false); return b;
    }
    
    /**
     * Same scaling as elsewhere: a classpath image resized to 16x16, or null when it is missing or
     * fails to load.
     */
    private ImageIcon getIcone16(String caminho) {
        try { URL url = getClass().getResource(caminho); if(url==null) return null; return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch(Exception e) { return null; }
    }
}
