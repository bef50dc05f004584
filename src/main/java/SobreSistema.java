import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.FileInputStream;
import java.net.URL;
import java.time.Year;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class SobreSistema extends JInternalFrame {

    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * This is a relative path, so it is resolved against the process working directory, not the
     * classpath.
     */
    private static final String ARQUIVO_CONFIG = "parametros.ini";

    public SobreSistema() {
        super("Sobre o Sistema", false, true, false, false);
        setSize(500, 600);
        setFrameIcon(getIcone("/icones/interface/Info.png"));

        montarLayout();
        // Centering is deferred to a later event so that a desktop pane the frame is added to
        // after construction can be found. If there is still none, the frame stays where it is.
        SwingUtilities.invokeLater(this::centralizar);
    }

    private void montarLayout() {
        getContentPane().setLayout(new BorderLayout());

        // --- CONTEÚDO CENTRAL (VERTICAL) ---
        JPanel main = new JPanel(new MigLayout("fillx, insets 15, wrap 1", "[grow, center]", "[]15[]"));
        main.setBackground(new Color(245, 245, 245));

        // Bloco de Informações
        JPanel pnlInfo = criarPainelComBordaAzul("Informações Institucionais");
        // The row gaps put 5 px between the logo, title and version, and 10 px before the
        // developer line.
        pnlInfo.setLayout(new MigLayout("fillx, insets 10, wrap 1", "[grow, center]", "[]5[]5[]10[]"));

        // If the logo resource is missing, getImagem returns null and the label is left empty.
        JLabel lblLogo = new JLabel(getImagem("/icones/sistema/LogoSoftware.png", 120, 120));
        pnlInfo.add(lblLogo);

        JLabel lblTitulo = new JLabel("Sistema de Gerenciamento de Distribuição Musical");
        lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 14));
        pnlInfo.add(lblTitulo);

        String versao = lerVersaoSistema();
        JLabel lblVersao = new JLabel("Versão " + versao);
        lblVersao.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        pnlInfo.add(lblVersao);

        JLabel lblDesenv = new JLabel("Desenvolvido por: Empresa Exemplo Ltda.");
        lblDesenv.setFont(new Font("Segoe UI", Font.BOLD, 12));
        lblDesenv.setForeground(AZUL_LABEL);
        pnlInfo.add(lblDesenv);

        main.add(pnlInfo, "growx");

        // Bloco de Termos
        JPanel pnlTermos = criarPainelComBordaAzul("Termos de Uso");
        pnlTermos.setLayout(new MigLayout("fill, insets 5", "[grow]", "[grow]"));

        JTextArea txtTermos = new JTextArea(getTextoTermos());
        txtTermos.setEditable(false);
        txtTermos.setLineWrap(true);
        txtTermos.setWrapStyleWord(true);
        txtTermos.setFont(new Font("Consolas", Font.PLAIN, 12));

        JScrollPane scroll = new JScrollPane(txtTermos);
        pnlTermos.add(scroll, "grow");

        // The "!" fixes the panel height at exactly 200 px; longer terms scroll inside it.
        main.add(pnlTermos, "grow, h 200!");

        // Rodapé Copyright
        JLabel lblCopyright = new JLabel("Copyright © 2024-" + Year.now().getValue() + " Todos os direitos reservados.");
        lblCopyright.setFont(new Font("Segoe UI", Font.ITALIC, 11));
        main.add(lblCopyright);

        getContentPane().add(main, BorderLayout.CENTER);
    }

    // --- AUXILIARES ---

    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBackground(Color.WHITE);
        pnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                titulo,
                TitledBorder.LEFT,
                TitledBorder.TOP,
                new Font("Tahoma", Font.BOLD, 11),
                AZUL_LABEL
        ));
        return pnl;
    }

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    /**
     * A missing or unreadable file gives "5.00", and so does a file without a versao key.
     */
    private String lerVersaoSistema() {
        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(ARQUIVO_CONFIG)) {
                props.load(fis);
                return props.getProperty("versao", "5.00");
            }
        } catch (Exception e) {
            return "5.00";
        }
    }

    private String getTextoTermos() {
        return "1. LICENÇA: O software é licenciado para uso exclusivo da Empresa Exemplo Ltda..\n\n"
                + "2. PROPRIEDADE: Os direitos autorais e código-fonte são protegidos por lei.\n\n"
                + "3. RESPONSABILIDADE: O fornecimento é 'no estado em que se encontra'. O desenvolvedor não se responsabiliza por dados corrompidos ou uso indevido.\n\n"
                + "Ao continuar utilizando, você aceita estas condições.";
    }

    private void centralizar() {
        if (getDesktopPane() != null) {
            Dimension d = getDesktopPane().getSize();
            Dimension f = getSize();
            // For example, a 1000x800 desktop and a 500x600 frame give the location (250, 100). A
            // desktop smaller than the frame gives negative coordinates.
            setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
        }
    }

    private ImageIcon getImagem(String caminho, int largura, int altura) {
        try {
            URL url = getClass().getResource(caminho);
            // A missing resource is caught here, so no ImageIcon is built from a null URL.
            if (url == null) {
                return null;
            }
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(largura, altura, Image.SCALE_SMOOTH));
        } catch (Exception e) {
            return null;
        }
    }

    private ImageIcon getIcone(String caminho) {
        return getImagem(caminho, 16, 16);
    }
}
