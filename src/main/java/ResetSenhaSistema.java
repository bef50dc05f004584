import java.awt.BorderLayout;
import java.awt.Image;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Janela Interna para Recuperação de Senha do SDA via WebView.
 * Fecha automaticamente após o e-mail ser enviado.
 */
public class ResetSenhaSistema extends JInternalFrame {

	private JFXPanel jfxPanel;
	private final String URL_RESET = "http://sso.example/sdaauth/connect/java/AuthResetSenhaJavaExt.php";

	public ResetSenhaSistema() {
		super("SDA - Recuperação de Senha", false, true, false, false);

		setSize(430, 550);
		setFrameIcon(getIcone16("/icones/sistema/LogoSDA.png"));

		// Configuração do Container JavaFX
		Platform.setImplicitExit(false);
		jfxPanel = new JFXPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jfxPanel, BorderLayout.CENTER);

		// só depois do add à área de trabalho (addNotify do JFXPanel): as classes do JavaFX iniciadas ao mesmo tempo na EDT e na thread do JavaFX travam as duas
		SwingUtilities.invokeLater(() -> Platform.runLater(this::configurarNavegador));
	}

	private void configurarNavegador() {
		WebView webView = new WebView();
		WebEngine engine = webView.getEngine();

		// Monitora mudanças de localização (URL) para detectar o envio com sucesso
		engine.locationProperty().addListener((obs, oldLoc, newLoc) -> {
			if (newLoc.contains("envio=sucesso")) {
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(this,
							"O e-mail de recuperação foi enviado com sucesso!\nVerifique sua caixa de entrada.",
							"Informação do SDA", JOptionPane.INFORMATION_MESSAGE);
					dispose(); // Fecha a janela da instância atual
				});
			}
		});

		engine.load(URL_RESET);
		jfxPanel.setScene(new Scene(webView));
	}

	private ImageIcon getIcone16(String caminho) {
		try {
			URL u = getClass().getResource(caminho);
			return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		} catch (Exception e) {
			return null;
		}
	}
}
