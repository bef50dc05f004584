/*
 * Builds an internal frame that gathers one track's distribution details and hands them back as a
 * single FaixaDTO through the confirm callback. The details are a phonogram picked in a separate
 * search frame, a free list of role and name credits, a cover flag and an audio file path. The
 * constructor creates the components, lays them out in titled panels and then wires the search
 * button. The search frame calls back preencherDadosFonograma, which stores the phonogram id and
 * fills the read-only fields. confirmar checks that a phonogram and an audio file are set, copies
 * the fields and the non-blank table rows into the DTO, calls the callback and closes the frame.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.beans.PropertyVetoException;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class DistribuicaoFaixas extends JInternalFrame {

    // DTO devolvido pelo callback de confirmação
    public static class FaixaDTO {
        public int numero;
        /**
         * Stays 0 until a phonogram is loaded, and confirmar reads 0 as "no phonogram selected".
         */
        public int idFonograma;
        public String titulo;
        public String isrc;
        public String artista;
        public boolean isCover;
        public String caminhoAudio;
        /**
         * Each entry is a two-element array {role, name}, and only confirmar fills it.
         */
        public List<String[]> metadados = new ArrayList<>();
    }

    /**
     * Choices offered by the combo box editor in the role column of the credits table.
     */
    private static final String[] FUNCOES_METADADOS = {
        "Compositor", "Letrista", "Produtor", "Artista Intérprete",
        "Músico Acompanhante", "Engenheiro de Gravação",
        "Engenheiro de Mixagem", "Engenheiro de Masterização",
        "Arranjador", "Editor"
    };

    /**
     * One DTO is filled in stages: numero at construction, idFonograma on search, and the rest on
     * confirm. The same object is then passed to the callback.
     */
    private final FaixaDTO faixaAtual;
    private final Consumer<FaixaDTO> onConfirm;

    // Componentes UI
    private JTextField txtNumero, txtTitulo, txtIsrc, txtArtista, txtCaminhoAudio;
    private JComboBox<String> cboCover;
    private JTable tblMetadados;
    private DefaultTableModel modelMeta;
    private JLabel lblAvisoBusca;
    private JButton btnBuscaFonograma;

    public DistribuicaoFaixas(int proximoNumero, Consumer<FaixaDTO> onConfirm) {
        // Arguments are title, not resizable, closable, not maximizable and iconifiable.
        super("Detalhes da Faixa", false, true, false, true);
        this.onConfirm = onConfirm;
        this.faixaAtual = new FaixaDTO();
        faixaAtual.numero = proximoNumero; // Define o número automaticamente
        
        setSize(700, 550);
        setFrameIcon(getIcone16("/icones/distribuicao/Faixas.png"));
        
        // Sets the system look and feel for the whole application through UIManager, then
        // refreshes this frame. If that fails, the error is only printed and the current look
        // stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) { e.printStackTrace(); }

        // This order is required because the layout adds the fields created here and
        // configurarEventos attaches a listener to btnBuscaFonograma. Running either step earlier
        // would hit null fields.
        inicializarComponentes();
        montarLayout();
        configurarEventos();
    }

    private void inicializarComponentes() {
        // Campos do Fonograma (Readonly/Auto)
        txtNumero = new JTextField(String.valueOf(faixaAtual.numero));
        txtNumero.setEditable(false);
        txtNumero.setHorizontalAlignment(SwingConstants.CENTER);

        txtTitulo = new JTextField();
        txtTitulo.setEditable(false); // Só preenche via busca
        
        txtIsrc = new JTextField();
        txtIsrc.setEditable(false);
        
        txtArtista = new JTextField();
        txtArtista.setEditable(false);

        btnBuscaFonograma = new JButton("Buscar Fonograma", getIcone16("/icones/interface/Buscar.png"));
        lblAvisoBusca = new JLabel("<- Clique em 'Buscar Fonograma' para carregar os dados");
        lblAvisoBusca.setForeground(Color.BLUE);

        // Tabela de Metadados
        modelMeta = new DefaultTableModel(new Object[]{"Atribuição (Função)", "Nome"}, 0);
        tblMetadados = new JTable(modelMeta);
        // Must run after tblMetadados exists, since it changes that table's first column.
        configurarTabelaMetadados();

        // Arquivo
        cboCover = new JComboBox<>(new String[]{"Não", "Sim"});
        txtCaminhoAudio = new JTextField();
        txtCaminhoAudio.setEditable(false);
    }

    private void montarLayout() {
        JPanel main = new JPanel(new MigLayout("fillx, insets 10", "[grow]", "[]"));

        main.add(montarPainelFonograma(), "growx, wrap");
        main.add(montarPainelMetadados(), "growx, wrap");
        main.add(montarPainelArquivo(), "growx, wrap");
        main.add(montarPainelBotoes(), "growx");

        JScrollPane scrollPane = new JScrollPane(main);
        scrollPane.setBorder(null);
        setContentPane(scrollPane);
    }

    private JPanel montarPainelFonograma() {
        JPanel pnl = criarPainel("Fonograma");
        // Three columns: right-aligned labels, a growing field, and a trailing cell for extra
        // controls.
        pnl.setLayout(new MigLayout("fillx, insets 5 8 8 8", "[right]5[grow]5[]", "[]5[]5[]"));

        pnl.add(new JLabel("Nº Faixa:"));
        // "split 2" puts the number field and the search button in the same cell.
        pnl.add(txtNumero, "width 50!, split 2");
        // Botão na mesma linha do Numero
        pnl.add(btnBuscaFonograma, "wrap");

        pnl.add(new JLabel("Título:"));
        pnl.add(txtTitulo, "growx, wrap, span 2");

        pnl.add(new JLabel("ISRC:"));
        // "split 3" puts the ISRC field, the Artist label and the artist field in one cell, so
        // they share a row with the ISRC label.
        pnl.add(txtIsrc, "width 120!, split 3");
        pnl.add(new JLabel("Artista:"), "gapleft 10");
        pnl.add(txtArtista, "growx, wrap");
        
        // "skip" leaves the label column empty, so the hint sits under the fields.
        // preencherDadosFonograma hides it once a phonogram is loaded.
        pnl.add(lblAvisoBusca, "skip, span, growx");

        return pnl;
    }

    private JPanel montarPainelMetadados() {
        JPanel pnl = criarPainel("Metadados da Faixa (Participantes)");
        pnl.setLayout(new MigLayout("fill, insets 5 8 8 8", "[grow][]", "[grow][]"));

        // The table gets a fixed 150-pixel height inside its scroll pane.
        pnl.add(new JScrollPane(tblMetadados), "grow, span, h 150!, wrap");
        
        JButton btnAddMeta = new JButton("Adicionar");
        // New rows start with a blank role and name. confirmar drops any row where either is
        // blank, so an untouched row never reaches the DTO.
        btnAddMeta.addActionListener(e -> modelMeta.addRow(new Object[]{"", ""}));
        
        JButton btnRemMeta = new JButton("Remover");
        btnRemMeta.addActionListener(e -> {
            // Removes only the row that getSelectedRow returns. With no selection it returns -1
            // and nothing happens.
            if(tblMetadados.getSelectedRow() != -1) modelMeta.removeRow(tblMetadados.getSelectedRow());
        });
        
        // The sizegroup "botoes" gives both buttons the same size.
        pnl.add(btnAddMeta, "split 2, align right, sg botoes");
        pnl.add(btnRemMeta, "sg botoes");

        return pnl;
    }

    private JPanel montarPainelArquivo() {
        JPanel pnl = criarPainel("Arquivo e Detalhes Adicionais");
        pnl.setLayout(new MigLayout("fillx, insets 5 8 8 8", "[right]5[grow]5[]", "[]5[]"));

        pnl.add(new JLabel("É um cover?"));
        pnl.add(cboCover, "wrap");

        pnl.add(new JLabel("Arquivo de Áudio:"));
        pnl.add(txtCaminhoAudio, "growx");
        JButton btnUpload = new JButton("Selecionar", getIcone16("/icones/interface/Upload.png"));
        btnUpload.addActionListener(e -> selecionarAudio());
        pnl.add(btnUpload);

        return pnl;
    }

    private JPanel montarPainelBotoes() {
        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnConfirmar = new JButton("Confirmar Faixa", getIcone16("/icones/interface/Confirmar.png"));
        btnConfirmar.addActionListener(e -> confirmar());
        
        JButton btnCancelar = new JButton("Cancelar", getIcone16("/icones/interface/Sair.png"));
        // Cancel closes the frame without calling the callback, so the caller gets nothing.
        btnCancelar.addActionListener(e -> dispose());
        
        pnl.add(btnCancelar);
        pnl.add(btnConfirmar);
        return pnl;
    }

    private void configurarEventos() {
        btnBuscaFonograma.addActionListener(e -> abrirBuscaFonograma());
    }
    
    // Dropdown com as funções na primeira coluna
    private void configurarTabelaMetadados() {
        tblMetadados.setRowHeight(22);
        TableColumn funcaoColumn = tblMetadados.getColumnModel().getColumn(0);
        JComboBox<String> comboBox = new JComboBox<>(FUNCOES_METADADOS);
        funcaoColumn.setCellEditor(new DefaultCellEditor(comboBox));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        // The tooltip goes on the renderer, so it shows when the pointer is over a role cell.
        renderer.setToolTipText("Clique para selecionar a função");
        funcaoColumn.setCellRenderer(renderer);
    }

    private void abrirBuscaFonograma() {
        // The search frame is placed on this frame's desktop pane, so without one there is nowhere
        // to show it.
        if (getDesktopPane() == null) {
            JOptionPane.showMessageDialog(this, "Erro: A tela de busca não pode ser aberta fora de um container principal.", "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // O callback preenche esta tela com o fonograma escolhido
        DistribuicaoBuscaFonograma busca = new DistribuicaoBuscaFonograma(this::preencherDadosFonograma);
        getDesktopPane().add(busca);
        busca.setVisible(true);
        try {
            // If the selection is vetoed, the exception skips the centering below, and the frame
            // stays at its default location.
            busca.setSelected(true);
            Dimension d = getDesktopPane().getSize();
            Dimension f = busca.getSize();
            // Centers on the desktop. For example, a 1000x700 desktop and a 600x400 frame give the
            // location (200, 150).
            busca.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
        } catch (PropertyVetoException e) { e.printStackTrace(); }
    }

    /**
     * Expects an id of type Integer at index 0 and the title, ISRC and artist at indices 2, 3 and
     * 4. Index 1 is not read here. A null or non-Integer id throws.
     */
    private void preencherDadosFonograma(Object[] dados) {
        faixaAtual.idFonograma = (Integer) dados[0]; // ID
        txtTitulo.setText(dados[2].toString());
        txtIsrc.setText(dados[3].toString());
        txtArtista.setText(dados[4].toString());
        lblAvisoBusca.setVisible(false);
    }

    private void selecionarAudio() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Selecione o arquivo de áudio (WAV, FLAC, MP3)");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // Setting this field is the only way to fill the path, because the field is not
            // editable.
            txtCaminhoAudio.setText(f.getAbsolutePath());
        }
    }

    private void confirmar() {
        // Checks the phonogram first, so a missing phonogram is reported even when the audio file
        // is also missing.
        if (faixaAtual.idFonograma == 0) {
            JOptionPane.showMessageDialog(this, "É obrigatório selecionar um fonograma usando o botão 'Buscar Fonograma'.", "Dados Incompletos", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (txtCaminhoAudio.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "É obrigatório selecionar um arquivo de áudio para a faixa.", "Dados Incompletos", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Preenche o DTO
        faixaAtual.titulo = txtTitulo.getText();
        faixaAtual.isrc = txtIsrc.getText();
        faixaAtual.artista = txtArtista.getText();
        faixaAtual.caminhoAudio = txtCaminhoAudio.getText();
        // The flag is true only when "Sim" is selected.
        faixaAtual.isCover = "Sim".equals(cboCover.getSelectedItem());
        
        // Coleta metadados da tabela
        if (tblMetadados.isEditing()) tblMetadados.getCellEditor().stopCellEditing();
        faixaAtual.metadados.clear();
        for (int i = 0; i < modelMeta.getRowCount(); i++) {
            String func = modelMeta.getValueAt(i, 0) != null ? modelMeta.getValueAt(i, 0).toString() : "";
            String nome = modelMeta.getValueAt(i, 1) != null ? modelMeta.getValueAt(i, 1).toString() : "";
            // Keeps a row only when both the role and the name have text after trimming. For
            // example, {"Arranjador", "  "} is dropped.
            if (!func.trim().isEmpty() && !nome.trim().isEmpty()) {
                faixaAtual.metadados.add(new String[]{func, nome});
            }
        }

        // The DTO still fills in when no callback was given, but it is then simply discarded.
        if (onConfirm != null) {
            onConfirm.accept(faixaAtual);
        }
        // The frame closes after the callback returns, even when no callback was given.
        dispose();
    }

    private JPanel criarPainel(String titulo) {
        JPanel p = new JPanel();
        // Gives the three content panels the same titled gray line border. The button panel does
        // not use it.
        p.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.LIGHT_GRAY),
            titulo,
            TitledBorder.LEFT,
            TitledBorder.TOP,
            new Font("Segoe UI", Font.BOLD, 12),
            new Color(70, 70, 70)
        ));
        return p;
    }
    
    /**
     * Loads a classpath image and scales it to 16x16. Returns null when the resource is missing or
     * loading fails, and a failure is also printed.
     */
    private ImageIcon getIcone16(String path) {
        try {
            URL url = getClass().getResource(path);
            if (url == null) return null;
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
