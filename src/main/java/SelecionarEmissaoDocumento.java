/*
 * Shows a small chooser where the user picks document generation or report generation, then opens
 * the matching internal frame on the same desktop. The constructor sets the system look and feel,
 * creates the combo and buttons, lays them out, and queues centring on the event thread. Centring
 * waits because the desktop pane is known only after the caller adds this frame. Prosseguir maps
 * the combo text to a frame, passing the stored user name only to the report frame, and closes the
 * chooser once the new frame is shown.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Janela interna para selecionar o tipo de emissão: Documento ou Relatório. 
 */
public class SelecionarEmissaoDocumento extends JInternalFrame {

	private JComboBox<String> cboTipoEmissao;
	private JButton btnProsseguir, btnFechar;
	private final Color AZUL_LABEL = new Color(0, 0, 128);
	/**
	 * Kept only to hand to GeracaoRelatorio when the report option is chosen.
	 */
	private String usuarioLogado;

	public SelecionarEmissaoDocumento(String usuarioLogado) {
		super("Módulo de Geração de Documento", false, true, false, true);
		this.usuarioLogado = usuarioLogado;
		setSize(450, 170);
		setFrameIcon(getIcone16("/icones/msxp/Printer.png"));

		// Runs before the components are created so they pick up the look and feel; a failure is
		// ignored and the current look and feel stays.
		aplicarTemaWindows();
		inicializarComponentes();
		construirLayout();

		SwingUtilities.invokeLater(() -> {
			// A frame never added to a desktop keeps its default location.
			if (getDesktopPane() != null) {
				Dimension d = getDesktopPane().getSize();
				Dimension f = getSize();
				// For example a 1000x700 desktop and this 450x170 frame give (275, 265).
				setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
			}
		});
	}

	private void inicializarComponentes() {
		cboTipoEmissao = new JComboBox<>(new String[] { "Geração de Documento", "Emissão de Relatório" });
		btnProsseguir = new JButton("Prosseguir", getIcone16("/icones/interface/Confirmar.png"));
		btnProsseguir.addActionListener(e -> abrirModuloSelecionado());

		btnFechar = new JButton("Fechar", getIcone16("/icones/interface/Sair.png"));
		btnFechar.addActionListener(e -> dispose());
	}

	private void construirLayout() {
		getContentPane().setLayout(new BorderLayout());
		JPanel pnlMain = new JPanel(new MigLayout("fill, insets 15", "[grow]", "[]10[grow]"));
		pnlMain.setBackground(Color.WHITE);

		// Painel de Seleção
		JPanel pnlEscolha = criarPainelComBordaAzul("Escolha o Tipo de Emissão");
		pnlEscolha.setLayout(new MigLayout("fillx, insets 10", "[right]10[grow]", "[]"));

		pnlEscolha.add(criarLabelAzul("Tipo de Emissão:"));
		pnlEscolha.add(cboTipoEmissao, "growx");
		pnlMain.add(pnlEscolha, "growx, wrap");

		// Rodapé
		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		pnlBotoes.setBackground(Color.WHITE);
		pnlBotoes.add(btnProsseguir);
		pnlBotoes.add(btnFechar);
		pnlMain.add(pnlBotoes, "growx");

		getContentPane().add(pnlMain, BorderLayout.CENTER);
	}

	private void abrirModuloSelecionado() {
		String selecao = (String) cboTipoEmissao.getSelectedItem();
		JInternalFrame tela = null;

		// These checks use the exact item texts from inicializarComponentes, so renaming an item
		// means changing both places or the button does nothing.
		if ("Geração de Documento".equals(selecao)) {
			tela = new GeracaoDocumento();
		} else if ("Emissão de Relatório".equals(selecao)) {
			tela = new GeracaoRelatorio(usuarioLogado);
		}

		// Without a desktop pane the new frame is dropped and the chooser stays open.
		if (tela != null && getDesktopPane() != null) {
			getDesktopPane().add(tela);
			tela.setVisible(true);
			// setSelected can be vetoed; the exception is ignored, so the new frame stays visible
			// but may not take focus.
			try {
				tela.setSelected(true);
			} catch (Exception ex) {
			}
			dispose();
		}
	}

	private JLabel criarLabelAzul(String t) {
		JLabel l = new JLabel(t);
		l.setForeground(AZUL_LABEL);
		return l;
	}

	private JPanel criarPainelComBordaAzul(String t) {
		JPanel p = new JPanel();
		p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t,
				javax.swing.border.TitledBorder.LEFT, javax.swing.border.TitledBorder.TOP,
				new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL));
		return p;
	}

	private ImageIcon getIcone16(String caminho) {
		try {
			URL u = getClass().getResource(caminho);
			return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			// A blank transparent 16x16 image keeps the buttons the same size when an icon
			// resource cannot be loaded.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
	}

	private void aplicarTemaWindows() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}
}
