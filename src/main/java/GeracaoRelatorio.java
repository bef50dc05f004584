/*
 * Collects report options (type, summary or detailed form, an optional titular and an optional
 * year) and opens a VisualizacaoRelatorio with them, maximized on the same desktop. The
 * constructor runs its steps in a fixed order: components are created, placed with MigLayout,
 * sized by pack, then wired to listeners. The chosen titular id is set only by the callback given
 * to BuscarTitularRelatorio and is read when the report is generated; it stays -1 until a titular
 * is picked, and that value is passed on unchanged. setVisible is overridden so the frame centres
 * itself on its desktop each time it is shown.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class GeracaoRelatorio extends JInternalFrame {

    // =========================================================
    // Usuário
    // =========================================================
    private String usuarioLogado;
    // =========================================================
    // GUI
    // =========================================================
    private JComboBox<String> cboTipoRelatorio;
    /**
     * The ButtonGroup keeps exactly one of the two selected, with Sintética selected at start;
     * gerarRelatorio reads only rbAnalitica.
     */
    private JRadioButton rbSintetica;
    private JRadioButton rbAnalitica;

    /**
     * Read-only; its text changes only through the search callback, which writes the name in upper
     * case.
     */
    private JTextField txtTitularSelecionado;
    private JButton btnBuscarTitular;

    /**
     * Index 0 means all years and index 1 means one year; both the listener and gerarRelatorio
     * test for index 1, so the order of the items matters.
     */
    private JComboBox<String> cboFiltroTempo;
    /**
     * Enabled only while index 1 is selected; its trimmed text goes to the viewer as a string.
     */
    private JTextField txtAno;
    private JButton btnGerar;

    private int idTitularSelecionado = -1;

    // =========================================================
    // Construtor
    // =========================================================
    public GeracaoRelatorio(String usuarioLogado) {
        // Arguments are the title, then resizable false, closable true, maximizable false and
        // iconifiable false.
        super("Relatório por Período / Filtros", false, true, false, false);
        this.usuarioLogado = usuarioLogado;
        // Set before the components exist so that they are created with the system look and feel.
        aplicarTemaWindows();

        setSize(450, 320);
        // If the resource is missing, getResource returns null, the ImageIcon constructor throws,
        // and the frame keeps its default icon.
        try {
            setFrameIcon(new ImageIcon(getClass().getResource("/icones/msxp/Printer.png")));
        } catch (Exception e) {
        }

        inicializarComponentes();
        construirLayout();
        // pack replaces the 450x320 size set above with the layout's preferred size.
        pack();
        configurarEventos();
    }

    // =========================================================
    // INIT GUI
    // =========================================================
    private void inicializarComponentes() {
        // --- Tipo de Relatório ---
        cboTipoRelatorio = new JComboBox<>(new String[]{
            "Titulares", "Coletivos", "Obras Musicais", "Fonogramas", "Distribuição"
        });

        rbSintetica = new JRadioButton("Sintética (Resumida)");
        rbAnalitica = new JRadioButton("Analítica (Detalhada)");
        rbSintetica.setSelected(true);
        ButtonGroup bgForma = new ButtonGroup();
        bgForma.add(rbSintetica);
        bgForma.add(rbAnalitica);

        // --- Filtros de Busca ---
        txtTitularSelecionado = new JTextField();
        txtTitularSelecionado.setEditable(false);
        txtTitularSelecionado.setBackground(new Color(245, 245, 245));
        btnBuscarTitular = new JButton("Buscar");

        // --- Filtro Tempo ---
        cboFiltroTempo = new JComboBox<>(new String[]{
            "Total (Todos os Anos)", "Filtrar por Ano"
        });
        txtAno = new JTextField(4);
        txtAno.setEnabled(false);

        btnGerar = new JButton("Gerar Relatório");
        btnGerar.setFont(new Font("Tahoma", Font.BOLD, 12));
    }

    // =========================================================
    // LAYOUT MIG
    // =========================================================
    private void construirLayout() {
        // One growing column and four rows with 10 px gaps; each panel is added with wrap, so it
        // takes its own row.
        setLayout(new MigLayout("insets 10, fillx", "[grow]", "[]10[]10[]10[]"));

        // --- Painel Tipo e Forma ---
        JPanel pnlTipo = criarPainel("Configuração do Relatório");
        // The first column is fixed at 100 px ("!"), as in the other two panels, so the labels
        // line up across the three panels.
        pnlTipo.setLayout(new MigLayout("insets 5, fillx", "[100!][grow]", "[]5[]"));
        pnlTipo.add(new JLabel("Tipo:"));
        pnlTipo.add(cboTipoRelatorio, "growx, wrap");

        pnlTipo.add(new JLabel("Forma:"));
        JPanel pnlRadios = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pnlRadios.add(rbSintetica);
        pnlRadios.add(Box.createHorizontalStrut(15));
        pnlRadios.add(rbAnalitica);
        pnlTipo.add(pnlRadios, "growx");

        add(pnlTipo, "growx, wrap");

        // --- Painel Filtro Titular ---
        JPanel pnlTitular = criarPainel("Filtro Específico (Opcional)");
        pnlTitular.setLayout(new MigLayout("insets 5, fillx", "[100!][grow][]", "[]"));

        pnlTitular.add(new JLabel("Titular:"));
        pnlTitular.add(txtTitularSelecionado, "growx");
        pnlTitular.add(btnBuscarTitular);

        add(pnlTitular, "growx, wrap");

        // --- Painel Período ---
        JPanel pnlPeriodo = criarPainel("Período");
        pnlPeriodo.setLayout(new MigLayout("insets 5, fillx", "[100!][][grow]", "[]"));

        pnlPeriodo.add(new JLabel("Filtro Tempo:"));
        pnlPeriodo.add(cboFiltroTempo, "growx");

        // "split 2" places this label and txtAno in the same cell, after a 10 px gap, and txtAno
        // is fixed at 60 px.
        pnlPeriodo.add(new JLabel("Ano:"), "split 2, gapleft 10");
        pnlPeriodo.add(txtAno, "w 60!");

        add(pnlPeriodo, "growx, wrap");

        // --- Botão ---
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnGerar);

        add(pnlBotoes, "growx");
    }

    // =========================================================
    // EVENTOS
    // =========================================================
    private void configurarEventos() {
        cboFiltroTempo.addActionListener(e -> {
            boolean isAno = cboFiltroTempo.getSelectedIndex() == 1;
            txtAno.setEnabled(isAno);
            if (!isAno) {
                txtAno.setText("");
            } else {
                // When switching to a year filter, focus moves to the year field so the user can
                // type at once.
                txtAno.requestFocus();
            }
        });

        btnBuscarTitular.addActionListener(e -> abrirBuscaTitular());

        btnGerar.addActionListener(e -> gerarRelatorio());
    }

    // =========================================================
    // AÇÕES
    // =========================================================
    private void abrirBuscaTitular() {
        // Abre a janela de busca passando um callback (lambda) para receber os dados
        BuscarTitularRelatorio busca = new BuscarTitularRelatorio((Object[] dados) -> {
            this.idTitularSelecionado = (int) dados[0];
            String nome = (String) dados[2];

            this.txtTitularSelecionado.setText(nome.toUpperCase());
        });

        // Adiciona ao Desktop da GeracaoRelatorio
        getDesktopPane().add(busca);

        busca.setVisible(true);

        // Centraliza a janela de busca no desktop
        Dimension desktopSize = getDesktopPane().getSize();
        Dimension jInternalFrameSize = busca.getSize();
        // For example, a 1000x700 desktop and a 400x300 frame put the frame at (300, 200).
        busca.setLocation((desktopSize.width - jInternalFrameSize.width) / 2,
                (desktopSize.height - jInternalFrameSize.height) / 2);

        // Brings the search frame above this one.
        busca.toFront();
    }

    private void gerarRelatorio() {
        // Decided by the combo index, not by whether txtAno is enabled.
        boolean isAno = cboFiltroTempo.getSelectedIndex() == 1;
        String anoFiltrado = isAno ? txtAno.getText().trim() : "";

        // Only a blank year is rejected; with "Total" the year is passed as an empty string.
        if (isAno && anoFiltrado.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Informe o ano para gerar o relatório.");
            return;
        }

        // =====================================================
        // Abre a VisualizacaoRelatorio
        // =====================================================
        String tipoRelatorio = (String) cboTipoRelatorio.getSelectedItem();
        boolean isAnalitica = rbAnalitica.isSelected();

        // The viewer receives -1 when no titular was picked and "" when all years are wanted.
        VisualizacaoRelatorio viewer
                = new VisualizacaoRelatorio(
                        usuarioLogado,
                        tipoRelatorio,
                        isAnalitica,
                        idTitularSelecionado,
                        anoFiltrado);

        getDesktopPane().add(viewer);
        viewer.setVisible(true);
        try {
            // setMaximum throws PropertyVetoException if a listener vetoes it; the viewer then
            // stays at its normal size and the trace is printed.
            viewer.setMaximum(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================================================
    // UTILITÁRIOS
    // =========================================================
    private JPanel criarPainel(String titulo) {
        // Gives the panel an etched border with a title at the top left in blue 11 pt Tahoma; the
        // caller sets its layout.
        JPanel p = new JPanel();
        p.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), titulo,
                TitledBorder.LEFT, TitledBorder.TOP,
                new Font("Tahoma", Font.PLAIN, 11), Color.BLUE));
        return p;
    }

    private void aplicarTemaWindows() {
        try {
            // Components created after this call use the system look and feel; if it fails, the
            // exception is ignored and the current look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Centres only when the frame is being shown and is on a desktop; for example, a 1200x800
        // desktop and a 450x320 frame give (375, 240). If the frame is larger than the desktop,
        // the offsets become negative.
        if (visible && getDesktopPane() != null) {
            Dimension desktopSize = getDesktopPane().getSize();
            Dimension jInternalFrameSize = getSize();
            setLocation((desktopSize.width - jInternalFrameSize.width) / 2,
                    (desktopSize.height - jInternalFrameSize.height) / 2);
        }
        super.setVisible(visible);
    }
}
