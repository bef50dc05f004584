/*
 * Lets a user whose account is flagged for first access set a new password, then continues the
 * login through a callback. The constructor stores the login and the callback, switches to the
 * system look and feel, and builds a read-only user field and two password fields. It centres the
 * frame after construction. Saving requires two equal non-empty entries, stores a bcrypt hash in
 * tblusuarios and clears alterar_senha_primeiro_acesso for that login. It then runs the callback
 * and closes, and each save opens its own connection from settings read in parametros.ini.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import org.mindrot.jbcrypt.BCrypt;

public class LoginPrimeiroAcesso extends JInternalFrame {

    private JTextField txtUsuario;
    private JPasswordField txtNovaSenha, txtConfirmaSenha;
    private String usuario;
    /**
     * Runs once after a successful update, before the frame is disposed, and may be null.
     */
    private Runnable onSucesso;
    private final Color AZUL_LABEL = new Color(0, 0, 128);
    /**
     * A relative path, so it is resolved against the process working directory.
     */
    private static final String ARQUIVO_CONFIG = "parametros.ini";
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    public LoginPrimeiroAcesso(String usuario, Runnable onSucesso) {
        // The flags make the frame not resizable, closable, not maximizable and iconifiable;
        // closing it disposes the frame without changing the password.
        super("Alteração de Senha - Primeiro Acesso", false, true, false, true);
        this.usuario = usuario;
        this.onSucesso = onSucesso;
        setSize(400, 200); // Tamanho equilibrado
        setFrameIcon(getIcone16("/icones/interface/Chave.png"));
        // Must run before the components are created, because a look and feel applies only to
        // components built after it is set.
        aplicarTemaWindows();
        inicializarComponentes();
        construirLayout();
        // Deferred so the caller can add the frame to a desktop first. It then centres on that
        // desktop, otherwise on the whole screen, e.g. a 1366x768 screen and this 400x200 frame
        // give (483, 284).
        SwingUtilities.invokeLater(() -> {
            Dimension d = getDesktopPane() != null ? getDesktopPane().getSize() : Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
        });
    }

    private void inicializarComponentes() {
        txtUsuario = new JTextField(usuario);
        // Shows the login being changed but cannot be edited, so the update always targets the
        // user passed to the constructor.
        txtUsuario.setEditable(false);
        txtUsuario.setBackground(new Color(240, 240, 240));
        txtNovaSenha = new JPasswordField();
        txtConfirmaSenha = new JPasswordField();
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());
        JPanel pnlMain = new JPanel(new MigLayout("fillx, insets 15", "[grow]", "[]"));
        JPanel pnlSenha = criarPainelComBordaAzul("Definir Nova Senha");
        pnlSenha.setLayout(new MigLayout("fillx, insets 10", "[right]10[grow]", "[]5[]5[]"));
        pnlSenha.add(criarLabelAzul("Usuário:")); pnlSenha.add(txtUsuario, "growx, wrap");
        pnlSenha.add(criarLabelAzul("Nova Senha:")); pnlSenha.add(txtNovaSenha, "growx, wrap");
        pnlSenha.add(criarLabelAzul("Confirmar:")); pnlSenha.add(txtConfirmaSenha, "growx, wrap");
        pnlMain.add(pnlSenha, "growx");
        getContentPane().add(pnlMain, BorderLayout.CENTER);
        JButton btnSalvar = new JButton("Salvar e Acessar", getIcone16("/icones/interface/Confirmar.png"));
        btnSalvar.addActionListener(e -> acaoSalvarSenha());
        JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlBotoes.add(btnSalvar);
        getContentPane().add(pnlBotoes, BorderLayout.SOUTH);
    }

    private void acaoSalvarSenha() {
        String n1 = new String(txtNovaSenha.getPassword());
        String n2 = new String(txtConfirmaSenha.getPassword());
        // An empty first entry or any mismatch stops here, before the database is touched.
        if (n1.isEmpty() || !n1.equals(n2)) {
            JOptionPane.showMessageDialog(this, "As senhas não coincidem ou estão vazias.");
            return;
        }
        // try-with-resources closes the connection on every exit path; any failure, including a
        // missing configuration file, shows its message and leaves the frame open.
        try (Connection conn = getConexao()) {
            String sql = "UPDATE tblusuarios SET senha = ?, alterar_senha_primeiro_acesso = 0 WHERE usuario = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            // gensalt draws a new random salt each time, so the same password stores a different
            // hash on every save.
            ps.setString(1, BCrypt.hashpw(n1, BCrypt.gensalt()));
            ps.setString(2, usuario);
            ps.executeUpdate();
            JOptionPane.showMessageDialog(this, "Senha alterada com sucesso!");
            if (onSucesso != null) onSucesso.run();
            dispose();
        } catch (Exception ex) { JOptionPane.showMessageDialog(this, "Erro ao salvar senha: " + ex.getMessage()); }
    }

    private JLabel criarLabelAzul(String t) { JLabel l = new JLabel(t); l.setForeground(AZUL_LABEL); return l; }
    private JPanel criarPainelComBordaAzul(String t) { JPanel p = new JPanel(); p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), t, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 11), AZUL_LABEL)); return p; }
    /**
     * A missing resource makes the ImageIcon constructor throw, so any loading failure returns
     * null and leaves the frame or button without an icon.
     */
    private ImageIcon getIcone16(String p) { try { URL u = getClass().getResource(p); return new ImageIcon(new ImageIcon(u).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH)); } catch (Exception e) { return null; } }
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {} }
    private String gerarHashSHA256(String s) { try { MessageDigest d = MessageDigest.getInstance("SHA-256"); byte[] h = d.digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder sb = new StringBuilder(); for (byte b : h) sb.append(String.format("%02x", b)); return sb.toString(); } catch (Exception e) { return s; } }
    private Connection getConexao() throws Exception { 
        Properties p = new Properties(); 
        // Any read failure is replaced by one generic message, which loses the original cause.
        try (FileInputStream fis = new FileInputStream(ARQUIVO_CONFIG)) { p.load(fis); } 
        catch (Exception e) { throw new Exception("Arquivo de configuração não encontrado!"); } 
        String url = "jdbc:mysql://" + p.getProperty("db.host") + ":" + p.getProperty("db.port") + "/" + p.getProperty("db.name"); 
        // The db.pass value is run through decrypt before it is handed to DriverManager.
        return DriverManager.getConnection(url, p.getProperty("db.user"), decrypt(p.getProperty("db.pass", ""))); 
    }
    /**
     * Decodes Base64, then decrypts with AES in ECB mode with PKCS5 padding, using the platform
     * default charset for both the key and the result. Any failure, such as text that is not valid
     * Base64, returns the input unchanged, so such a value is passed through as it is.
     */
    private String decrypt(String s) { try { SecretKeySpec k = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding"); c.init(Cipher.DECRYPT_MODE, k); return new String(c.doFinal(Base64.getDecoder().decode(s))); } catch (Exception e) { return s; } }
}
