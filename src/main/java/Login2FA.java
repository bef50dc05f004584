/*
 * Shows a frame that asks for a six-digit one-time code and checks it locally against the user's
 * TOTP secret. The constructor stores the main screen, the logged user and the desktop, then
 * builds the form and centres it. The Verify button or Enter runs verificarCodigo, which calls
 * validarTOTP. That method decodes the Base32 secret with decodeBase32 and compares the typed code
 * with gerarTOTP for five neighbouring 30-second windows. A match passes the user's name and
 * access type to the main screen and closes the frame, while Cancel closes it and opens a fresh
 * LoginSistema.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Login2FA extends JInternalFrame {

    private TelaPrincipal telaPrincipal;
    /**
     * Supplies the secret, full name and access type read in verificarCodigo, so it must not be
     * null when Verify is pressed.
     */
    private LoginSistema.UsuarioSsoDTO usuarioLogado;
    private JDesktopPane desktopPane;

    private JTextField txtCodigoOTP;
    private JButton btnVerificar;
    private JButton btnCancelar;

    public Login2FA(TelaPrincipal parent, LoginSistema.UsuarioSsoDTO usuarioLogado, JDesktopPane desktopPane) {
        
        // The four false flags make the frame neither resizable, closable, maximizable nor
        // iconifiable, so the user can leave it only through Verify or Cancel.
        super("SDA - Verificação de Dois Fatores", false, false, false, false);
        
        this.telaPrincipal = parent;
        this.usuarioLogado = usuarioLogado;
        this.desktopPane = desktopPane;

        // --- Ícone do SDA na borda da janela ---
        try {
            // A missing resource yields null and the frame keeps its default icon; other load
            // errors are logged and ignored.
            URL urlIconeFrame = getClass().getResource("/icones/sistema/LogoSDA.png");
            if (urlIconeFrame != null) {
                setFrameIcon(new ImageIcon(urlIconeFrame));
            }
        } catch (Exception ex) {
            System.err.println("Erro ao carregar o ícone SDA da janela: " + ex.getMessage());
        }

        iniciarComponentes();
        // pack must run before centring, because the position is computed from the packed size.
        pack(); // Ajusta o tamanho da janela automaticamente
        
        // Centraliza a janela
        if (this.desktopPane != null) {
            Dimension desktopSize = this.desktopPane.getSize();
            Dimension jInternalFrameSize = this.getSize();
            // Centres by halving the spare space, e.g. a 1000x700 desktop and a 400x220 frame give
            // (300, 240).
            this.setLocation((desktopSize.width - jInternalFrameSize.width)/2, (desktopSize.height- jInternalFrameSize.height)/2);
        }
    }

    private void iniciarComponentes() {
        // Painel Principal com margens
        JPanel painelContainer = new JPanel(new BorderLayout());
        painelContainer.setBorder(new EmptyBorder(15, 20, 15, 20));
        painelContainer.setBackground(UIManager.getColor("Panel.background")); // Cor padrão do sistema

        // --- 1. CABEÇALHO (Topo) ---
        JPanel painelTopo = new JPanel(new BorderLayout());
        painelTopo.setOpaque(false); // Transparente para pegar a cor do fundo

        // 1.1 Logo SSO (Centralizado)
        JPanel painelLogo = new JPanel(new FlowLayout(FlowLayout.CENTER));
        painelLogo.setOpaque(false);
        painelLogo.setBorder(new EmptyBorder(0, 0, 10, 0));
        
        JLabel lblLogo = new JLabel();
        try {
            URL urlLogo = getClass().getResource("/icones/sistema/LogoSSO.png");
            if (urlLogo != null) {
                ImageIcon iconeOriginal = new ImageIcon(urlLogo);
                // Redimensiona para 100x30
                Image imgRedimensionada = iconeOriginal.getImage().getScaledInstance(100, 30, Image.SCALE_SMOOTH);
                lblLogo.setIcon(new ImageIcon(imgRedimensionada));
            }
        } catch (Exception ex) {
            System.err.println("Erro ao carregar o Logo SSO: " + ex.getMessage());
        }
        painelLogo.add(lblLogo);

        // 1.2 Títulos e Instruções
        JPanel painelTextos = new JPanel(new GridLayout(2, 1));
        painelTextos.setOpaque(false);
        
        JLabel lblTitulo = new JLabel("Verificação em Duas Etapas");
        lblTitulo.setFont(new Font("Segoe UI", Font.BOLD, 14));
        lblTitulo.setHorizontalAlignment(SwingConstants.CENTER);
        
        JLabel lblInstrucao = new JLabel("Digite o código de 6 dígitos gerado no seu aplicativo:");
        lblInstrucao.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblInstrucao.setHorizontalAlignment(SwingConstants.CENTER);
        lblInstrucao.setBorder(new EmptyBorder(5, 0, 15, 0)); // Margem embaixo
        
        painelTextos.add(lblTitulo);
        painelTextos.add(lblInstrucao);

        painelTopo.add(painelLogo, BorderLayout.NORTH);
        painelTopo.add(painelTextos, BorderLayout.CENTER);

        // --- 2. CENTRO (Campo de Senha) ---
        JPanel painelCentro = new JPanel(new FlowLayout(FlowLayout.CENTER));
        painelCentro.setOpaque(false);

        // 8 columns leave some slack over the six characters the document filter allows.
        txtCodigoOTP = new JTextField(8); // Largura suficiente para 6 dígitos
        txtCodigoOTP.setFont(new Font("Segoe UI", Font.BOLD, 22)); // Fonte grande
        txtCodigoOTP.setHorizontalAlignment(JTextField.CENTER);
        
        // Regra: Apenas números
        txtCodigoOTP.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet attr) throws BadLocationException {
                if (str == null) return;
                if (str.matches("\\d+") && (getLength() + str.length()) <= 6) {
                    super.insertString(offs, str, attr);
                }
            }
        });

        painelCentro.add(txtCodigoOTP);

        // --- 3. RODAPÉ (Botões) ---
        JPanel painelRodape = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        painelRodape.setOpaque(false);
        painelRodape.setBorder(new EmptyBorder(15, 0, 0, 0)); // Margem em cima

        btnCancelar = new JButton("Cancelar");
        btnCancelar.setFocusPainted(false);
        btnCancelar.addActionListener(e -> {
            // Disposes first so only one login frame stays visible, then rebuilds the first step
            // from scratch; without a desktop the new frame is shown but never added to one.
            dispose(); // Fecha esta janela
            LoginSistema login = new LoginSistema(telaPrincipal);
            if (desktopPane != null) {
                desktopPane.add(login);
                Dimension desktopSize = desktopPane.getSize();
                Dimension jInternalFrameSize = login.getSize();
                login.setLocation((desktopSize.width - jInternalFrameSize.width)/2, (desktopSize.height- jInternalFrameSize.height)/2);
            }
            login.setVisible(true);
        });

        btnVerificar = new JButton("Verificar Código");
        btnVerificar.setFocusPainted(false);
        btnVerificar.addActionListener(e -> verificarCodigo());

        painelRodape.add(btnCancelar);
        painelRodape.add(btnVerificar);

        // Adiciona tudo ao container
        painelContainer.add(painelTopo, BorderLayout.NORTH);
        painelContainer.add(painelCentro, BorderLayout.CENTER);
        painelContainer.add(painelRodape, BorderLayout.SOUTH);

        setContentPane(painelContainer);
        
        // Configura o botão Verificar como padrão (Enter aciona ele)
        SwingUtilities.invokeLater(() -> getRootPane().setDefaultButton(btnVerificar));
    }

    private void verificarCodigo() {
        String codigoDigitado = txtCodigoOTP.getText().trim();

        // The field filter admits only digits, so a length of six here means exactly six digits.
        if (codigoDigitado.length() != 6) {
            JOptionPane.showMessageDialog(this, "Por favor, digite os 6 números do seu aplicativo autenticador.", "Código Incompleto", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String secret = usuarioLogado.doisFatoresSecret;

        // A missing or blank secret stops here with an error, and the code is never checked.
        if (secret == null || secret.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Erro: A chave de segurança (Secret 2FA) não foi fornecida pelo servidor.", "Erro Crítico", JOptionPane.ERROR_MESSAGE);
            return;
        }

        boolean codigoValido = validarTOTP(secret, codigoDigitado);

        if (codigoValido) {
            // The main screen receives the user's name and access type before this frame is
            // disposed.
            telaPrincipal.finalizarLogin(usuarioLogado.nomeCompleto, usuarioLogado.tipoAcesso);
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, "Código incorreto ou expirado.\nVerifique também se a Data e Hora do seu computador estão corretas.", "Acesso Negado", JOptionPane.ERROR_MESSAGE);
            // On failure the field is cleared and refocused so the user can type the next code.
            txtCodigoOTP.setText("");
            txtCodigoOTP.requestFocus();
        }
    }

    // ===================================================================
    // MOTOR 2FA (Algoritmo TOTP)
    // ===================================================================

    private boolean validarTOTP(String secretKeyBase32, String userCode) {
        try {
            // Whitespace is stripped and letters are upper-cased because decodeBase32 looks
            // characters up in an alphabet that has only upper-case letters.
            secretKeyBase32 = secretKeyBase32.replaceAll("\\s+", "").toUpperCase();
            byte[] bytes = decodeBase32(secretKeyBase32);

            // The counter is the number of whole 30-second steps since the Unix epoch, e.g.
            // 1,700,000,000,000 ms gives 56,666,666.
            long timeWindow = System.currentTimeMillis() / 30000;

            // Checks the windows from two steps before to two steps after, so a code is accepted
            // for about 60 seconds either side of its own window, which tolerates clock drift
            // between computer and phone.
            for (int i = -2; i <= 2; i++) {
                String hashGerado = gerarTOTP(bytes, timeWindow + i);
                if (hashGerado.equals(userCode)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any decode or crypto failure is logged and treated as a wrong code.
            System.err.println("Erro ao validar TOTP: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    private String gerarTOTP(byte[] secretBytes, long timeWindow) throws Exception {
        // The counter is written as eight big-endian bytes (the ByteBuffer default), and these
        // bytes are the message the HMAC signs.
        byte[] data = ByteBuffer.allocate(8).putLong(timeWindow).array();
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretBytes, "RAW"));
        byte[] hash = mac.doFinal(data);

        // Dynamic truncation: the low four bits of the last byte pick an offset from 0 to 15, and
        // SHA-1's 20-byte output keeps bytes offset to offset+3 inside the array.
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so the 31-bit value is never
        // negative before the modulo.
        long truncatedHash =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        // Keeps the last six decimal digits, e.g. 1,357,872,921 becomes 872,921.
        truncatedHash %= 1000000;

        // Left-pads with zeros so values below 100000 still compare as six characters, e.g. 4321
        // becomes "004321".
        return String.format("%06d", truncatedHash);
    }

    private byte[] decodeBase32(String base32) {
        String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        // Padding characters carry no bits, so they are removed before the output is sized.
        base32 = base32.replaceAll("[=]", "");

        // Each character holds 5 bits, and leftover bits under 8 are discarded, e.g. 16 characters
        // give 80 bits and 10 bytes, while 26 give 130 bits and 16 bytes.
        byte[] bytes = new byte[base32.length() * 5 / 8];
        int buffer = 0;
        int next = 0;
        int bitsLeft = 0;

        for (char c : base32.toCharArray()) {
            // Shifting in 5 bits per character eventually pushes old bits past the top of the int.
            // This is harmless because only the lowest bitsLeft bits, never more than 12, are
            // read.
            buffer <<= 5;
            buffer |= base32Chars.indexOf(c);
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                // Emits the top 8 of the pending bits; the cast keeps only those 8, and the
                // remaining low bits wait for the next character.
                bytes[next++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return bytes;
    }
}
