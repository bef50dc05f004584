/*
 * Lets the user pick a JPG cover image, shows it in a fixed 300-pixel preview and, on
 * confirmation, passes the file's absolute path to the callback given at construction and closes
 * the frame. The selected path is kept in a field that the chooser writes and the confirm handler
 * reads. Confirm starts disabled and is enabled only after a file is chosen, so a path always
 * exists before confirmation. Icons come from the classpath, scaled to 16x16, with a blank
 * fallback.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class DistribuicaoArtwork extends JInternalFrame {

	private JLabel lblPreview;
	private JButton btnSelecionar, btnConfirmar;
	private String caminhoArquivoSelecionado;
	private Consumer<String> callback;

	public DistribuicaoArtwork(Consumer<String> callback) {
		// Frame flags: not resizable, closable, not maximizable, iconifiable.
		super("Artwork (Capa)", false, true, false, true);
		this.callback = callback;
		setSize(400, 450);
		setFrameIcon(getIcone16("/icones/distribuicao/Artwork.png"));

		try {
			// Changes the look and feel for the whole application, not only this frame; on failure
			// the current one is kept silently.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception ignored) {
		}

		inicializarComponentes();
		montarLayout();

		// Deferred because the desktop pane exists only after the caller adds the frame; e.g. a
		// 1000x800 desktop puts this 400x450 frame at (300, 175). If the frame is never added, it
		// keeps its default location.
		SwingUtilities.invokeLater(() -> {
			if (getDesktopPane() != null) {
				Dimension d = getDesktopPane().getSize();
				setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
			}
		});
	}

	private void inicializarComponentes() {
		lblPreview = new JLabel("Sem imagem selecionada");
		lblPreview.setHorizontalAlignment(SwingConstants.CENTER);
		lblPreview.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
		lblPreview.setBackground(Color.WHITE);
		lblPreview.setOpaque(true);

		btnSelecionar = new JButton("Selecionar Imagem");
		btnSelecionar.setIcon(getIcone16("/icones/interface/UploadNuvem.png"));
		btnSelecionar.addActionListener(e -> selecionarImagem());

		btnConfirmar = new JButton("Confirmar");
		btnConfirmar.setIcon(getIcone16("/icones/msxp/Save.png"));
		btnConfirmar.addActionListener(e -> confirmar());
		btnConfirmar.setEnabled(false);
	}

	private void montarLayout() {
		JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[grow][]"));

		// The fixed height of 300 matches the 300x300 scale used for the preview image.
		main.add(lblPreview, "grow, h 300!, wrap");

		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pnlBotoes.add(btnSelecionar);
		pnlBotoes.add(btnConfirmar);

		main.add(pnlBotoes, "growx");

		setContentPane(main);
	}

	private void selecionarImagem() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Selecione a imagem da capa (JPG)");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Imagem JPG (*.jpg, *.jpeg)", "jpg", "jpeg");
		fc.setFileFilter(filter);
		fc.setAcceptAllFileFilterUsed(false);

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File arquivo = fc.getSelectedFile();
			// Each approved choice replaces the path; cancelling the dialog keeps any earlier
			// choice and preview.
			caminhoArquivoSelecionado = arquivo.getAbsolutePath();

			ImageIcon icon = new ImageIcon(caminhoArquivoSelecionado);
			// Scales to exactly 300x300 whatever the source proportions, so the aspect ratio is
			// not kept.
			Image img = icon.getImage().getScaledInstance(300, 300, Image.SCALE_SMOOTH);

			lblPreview.setIcon(new ImageIcon(img));
			lblPreview.setText("");
			btnConfirmar.setEnabled(true);
		}
	}

	private void confirmar() {
		// With a null callback nothing happens and the frame stays open.
		if (caminhoArquivoSelecionado != null && !caminhoArquivoSelecionado.isEmpty()) {
			if (callback != null) {
				callback.accept(caminhoArquivoSelecionado);
				dispose();
			}
		}
	}

	/**
	 * Returns a transparent 16x16 image when the resource is missing or fails to load, so callers
	 * never get null.
	 */
	private ImageIcon getIcone16(String path) {
		try {
			URL url = getClass().getResource(path);
			if (url != null) {
				return new ImageIcon(
						new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
			}
		} catch (Exception e) {
			System.err.println("Erro ao carregar ícone: " + path);
		}
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
