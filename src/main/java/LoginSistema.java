/*
 * Builds a Swing internal frame that collects a user name and password, authenticates them off the
 * event thread, and hands the result to the main window or to follow-up frames. realizarLogin
 * validates the fields, locks the form and starts a SwingWorker. In the background, the worker
 * fetches the whole user list as JSON over HTTP, picks the entry matching the typed name ignoring
 * case, refuses disabled or blocked accounts, checks the password with BCrypt and asks the
 * database whether a first-access password change is pending. Back on the event thread, done saves
 * or clears the remembered name in user Preferences and opens the password-change frame or the
 * two-factor frame, or finishes login directly. On any failure it shows the error text and unlocks
 * the form.
 */
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.mindrot.jbcrypt.BCrypt;

public class LoginSistema extends javax.swing.JInternalFrame {

    /**
     * Main window that supplies database connections and receives the finished login.
     */
    private TelaPrincipal telaPrincipal;
    
    private JTextField txtUsuario;
    private JPasswordField txtSenha;
    private JButton btnEntrar;
    private JCheckBox chkLembrar;
    
   
    /**
     * Per-user preference node for this class's package; the only key used here is usuario_sigmus,
     * holding the remembered user name.
     */
    private Preferences preferenciasSistema;
    
    /**
     * Answers a GET with a JSON object carrying a status and the user list; no credentials are
     * sent, so all matching happens locally.
     */
    private static final String API_URL = "http://sso.example/sdaauth/api/AuthBaseSSO.php?identificador=sigmus";
    
    public LoginSistema(TelaPrincipal parent) {
        
        // The frame cannot be resized, closed, maximized or iconified, so it only goes away
        // through one of the login paths.
        super("SDA - Acesso", false, false, false, false);
        this.telaPrincipal = parent;
        
      
        this.preferenciasSistema = Preferences.userNodeForPackage(LoginSistema.class);
        
        // Carrega o ícone do SDA para a barra de título (frameIcon)
        try {
            // A missing resource yields null, and the default frame icon is kept.
            java.net.URL urlIconeFrame = getClass().getResource("/icones/sistema/LogoSDA.png");
            if (urlIconeFrame != null) {
                this.setFrameIcon(new ImageIcon(urlIconeFrame));
            }
        } catch (Exception ex) {
            System.err.println("Erro ao carregar o ícone SDA da janela: " + ex.getMessage());
        }
        
        // Components must exist before carregarUsuarioSalvo fills them, and pack comes last so the
        // preferred size accounts for all of them.
        iniciarComponentes();
        
        
        carregarUsuarioSalvo();
        
        pack();
    }
    
    private void iniciarComponentes() {
        // Layout principal da janela com margens
        JPanel painelContainer = new JPanel(new BorderLayout());
        painelContainer.setBorder(new EmptyBorder(15, 20, 15, 20));
        
        // Usa a cor de fundo padrão do Look and Feel
        painelContainer.setBackground(UIManager.getColor("Panel.background"));

        // ==========================================
        // 0. TOPO - Logo SSO Centralizado
        // ==========================================
        JPanel painelTopo = new JPanel(new FlowLayout(FlowLayout.CENTER));
        painelTopo.setOpaque(false); // Deixa a cor do fundo passar
        JLabel lblLogo = new JLabel();
        
        try {
            java.net.URL urlLogo = getClass().getResource("/icones/sistema/LogoSSO.png");
            if (urlLogo != null) {
                // The image is forced to 100 by 30 pixels whatever the source's aspect ratio.
                ImageIcon iconeOriginal = new ImageIcon(urlLogo);
                // Redimensiona o logo
                Image imgRedimensionada = iconeOriginal.getImage().getScaledInstance(100, 30, Image.SCALE_SMOOTH);
                lblLogo.setIcon(new ImageIcon(imgRedimensionada));
            }
        } catch (Exception ex) {
            System.err.println("Erro ao carregar o Logo SSO: " + ex.getMessage());
        }
        
        painelTopo.setBorder(new EmptyBorder(0, 0, 15, 0)); // Margem inferior
        painelTopo.add(lblLogo);

        // ==========================================
        // 1. CENTRO - Inputs de Login
        // ==========================================
        JPanel painelCentro = new JPanel(new GridBagLayout());
        painelCentro.setOpaque(false); // Deixa a cor do fundo passar
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        // HORIZONTAL lets the text fields stretch across their column; it is switched to NONE
        // later for the forgot-password button.
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel lblUsuario = new JLabel("Nome de Usuário:");
        lblUsuario.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        txtUsuario = new JTextField(20);
        txtUsuario.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        JLabel lblSenha = new JLabel("Senha:");
        lblSenha.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        txtSenha = new JPasswordField(20);
        txtSenha.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        gbc.gridx = 0; gbc.gridy = 0; painelCentro.add(lblUsuario, gbc);
        gbc.gridx = 1; gbc.gridy = 0; painelCentro.add(txtUsuario, gbc);

        gbc.gridx = 0; gbc.gridy = 1; painelCentro.add(lblSenha, gbc);
        gbc.gridx = 1; gbc.gridy = 1; painelCentro.add(txtSenha, gbc);

        // Recuperação de senha pela página do SSO (ResetSenhaSistema), acima desta janela
        JButton btnEsqueciSenha = new JButton("Esqueci minha senha");
        btnEsqueciSenha.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        btnEsqueciSenha.setBorderPainted(false);
        btnEsqueciSenha.setContentAreaFilled(false);
        btnEsqueciSenha.setFocusable(false);
        btnEsqueciSenha.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Relies on this frame being inside a JDesktopPane. MODAL_LAYER keeps the reset frame
        // above this one, and it is centered from the desktop's size and its own current size.
        btnEsqueciSenha.addActionListener(e -> {
            JDesktopPane areaDeTrabalho = getDesktopPane();
            ResetSenhaSistema telaReset = new ResetSenhaSistema();
            areaDeTrabalho.add(telaReset, JLayeredPane.MODAL_LAYER);
            telaReset.setLocation((areaDeTrabalho.getWidth() - telaReset.getWidth()) / 2, (areaDeTrabalho.getHeight() - telaReset.getHeight()) / 2);
            telaReset.setVisible(true);
        });
        // Sits only in column 1, right-aligned under the password field; fill NONE keeps the
        // button at its natural width.
        gbc.gridx = 1; gbc.gridy = 2; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.EAST; painelCentro.add(btnEsqueciSenha, gbc);

        // ==========================================
        // 2. RODAPÉ - Separador, Lembrar Usuário e Botão Entrar
        // ==========================================
        JPanel painelRodapeWrapper = new JPanel(new BorderLayout());
        painelRodapeWrapper.setOpaque(false);
        painelRodapeWrapper.setBorder(new EmptyBorder(15, 0, 0, 0)); // Separação do centro
        
        
        painelRodapeWrapper.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
        
        JPanel painelAcoes = new JPanel(new BorderLayout());
        painelAcoes.setOpaque(false);
        painelAcoes.setBorder(new EmptyBorder(10, 0, 0, 0)); // Espaço abaixo da linha
        
        chkLembrar = new JCheckBox("Lembrar usuário");
        chkLembrar.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        chkLembrar.setOpaque(false); // Deixa a cor do fundo passar
        chkLembrar.setFocusPainted(false);
        // With the buttons also unfocusable, Tab moves only between the two text fields.
        chkLembrar.setFocusable(false);
        
        btnEntrar = new JButton("Entrar");
        btnEntrar.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        btnEntrar.setPreferredSize(new Dimension(85, 26));
        btnEntrar.setFocusPainted(false);
        btnEntrar.setFocusable(false);
        // Enter in a text field reaches the same handler through the default button set below.
        btnEntrar.addActionListener(e -> realizarLogin());
        
        painelAcoes.add(chkLembrar, BorderLayout.WEST); // Alinha à esquerda
        painelAcoes.add(btnEntrar, BorderLayout.EAST);  // Alinha à direita
        
        painelRodapeWrapper.add(painelAcoes, BorderLayout.CENTER);

        // ==========================================
        // Montagem Final
        // ==========================================
        painelContainer.add(painelTopo, BorderLayout.NORTH);
        painelContainer.add(painelCentro, BorderLayout.CENTER);
        painelContainer.add(painelRodapeWrapper, BorderLayout.SOUTH);

        setContentPane(painelContainer);
        
        SwingUtilities.invokeLater(() -> {
            // With Entrar as the root pane's default button, pressing Enter in either field starts
            // the login.
            getRootPane().setDefaultButton(btnEntrar);
        });
    }
    
    /**
     * Verifica se existe um usuário previamente salvo e preenche o campo.
     */
    private void carregarUsuarioSalvo() {
        // The empty default means nothing was saved; only a non-empty value fills the field and
        // ticks the checkbox.
        String usuarioSalvo = preferenciasSistema.get("usuario_sigmus", "");
        if (!usuarioSalvo.isEmpty()) {
            txtUsuario.setText(usuarioSalvo);
            chkLembrar.setSelected(true);
            // Move o foco automaticamente para a senha
            SwingUtilities.invokeLater(() -> txtSenha.requestFocus());
        }
    }
    
    /**
     * Salva ou remove o usuário da memória local dependendo do estado do Checkbox
     */
    private void salvarPreferenciaUsuario(String usuario) {
        // Called only after a successful login, so a failed attempt never changes or removes the
        // stored name.
        if (chkLembrar.isSelected()) {
            preferenciasSistema.put("usuario_sigmus", usuario);
        } else {
            preferenciasSistema.remove("usuario_sigmus");
        }
    }
    
    /**
     * Shows a modal warning; used for the empty-field check and for every failure reported by the
     * worker.
     */
    private void exibirErro(String mensagem) {
        // Usa esta janela como componente pai do alerta
        JOptionPane.showMessageDialog(this, mensagem, "Falha na Autenticação", JOptionPane.WARNING_MESSAGE);
    }
    
    private void realizarLogin() {
        // Only the user name is trimmed; the password is used exactly as typed, and a user name of
        // only spaces counts as empty.
        String usuarioDigitado = txtUsuario.getText().trim();
        String senhaDigitada = new String(txtSenha.getPassword());

        if (usuarioDigitado.isEmpty() || senhaDigitada.isEmpty()) {
            exibirErro("Por favor, preencha os campos de usuário e senha.");
            return;
        }
        
        // Inputs are locked so the captured values stay as sent and a second login cannot start
        // while the worker runs; done unlocks them only on failure.
        btnEntrar.setEnabled(false);
        btnEntrar.setText("Aguarde...");
        txtUsuario.setEnabled(false);
        txtSenha.setEnabled(false);
        chkLembrar.setEnabled(false); 
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Network, hashing and database work run off the event thread; done runs back on it.
        SwingWorker<UsuarioSsoDTO, Void> worker = new SwingWorker<UsuarioSsoDTO, Void>() {
            // Set by doInBackground just before it returns the user; done reads it after get() has
            // returned.
            private boolean primeiroAcesso;

            @Override
            protected UsuarioSsoDTO doInBackground() throws Exception {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(API_URL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connecting and reading each give up after 5000 ms, and the resulting
                    // exception reaches done as a failure message.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    // Any status other than 200 stops before the body is parsed.
                    if (conn.getResponseCode() != 200) {
                        throw new Exception("Erro de comunicação com o servidor.\nVerifique sua conexão com a internet.");
                    }

                    try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        RespostaApiDTO resposta = gson.fromJson(reader, RespostaApiDTO.class);

                        // A null body, a status other than sucesso in any letter case, or a
                        // missing list is all treated as an invalid response.
                        if (resposta == null || !"sucesso".equalsIgnoreCase(resposta.status) || resposta.usuarios == null) {
                            throw new Exception("Resposta inválida do servidor de autenticação.");
                        }

                        // The first entry whose name equals the typed one ignoring case decides
                        // the outcome, so later duplicates are never reached; typing Maria matches
                        // an entry named maria.
                        for (UsuarioSsoDTO user : resposta.usuarios) {
                            if (user.nomeUsuario != null && user.nomeUsuario.equalsIgnoreCase(usuarioDigitado)) {
                                
                                // Disabled or blocked accounts are refused before the password is
                                // checked, and the stored situacao text is quoted in the message.
                                if (user.situacao != null && (user.situacao.equalsIgnoreCase("Desativado") || user.situacao.equalsIgnoreCase("Bloqueado"))) {
                                    throw new Exception("Acesso Negado!\n\nEste usuário está " + user.situacao + " no sistema.");
                                }

                                // Converte o prefixo de hash BCrypt do PHP para o aceito pelo jBCrypt
                                String hashPhp = user.senha;
                                // A stored hash starting $2y$10$ is checked as $2a$10$; the cost,
                                // salt and digest characters stay as they are.
                                if (hashPhp != null && hashPhp.startsWith("$2y$")) {
                                    hashPhp = hashPhp.replace("$2y$", "$2a$");
                                }
                                
                                // A null hash goes to the wrong-password branch instead of
                                // reaching BCrypt.
                                if (hashPhp != null && BCrypt.checkpw(senhaDigitada, hashPhp)) {
                                    // tblusuarios marca quem deve trocar a senha no primeiro acesso
                                    try (Connection bd = telaPrincipal.getConexao(); PreparedStatement ps = bd.prepareStatement("SELECT 1 FROM tblusuarios WHERE usuario = ? AND alterar_senha_primeiro_acesso = 1")) {
                                        // Binds the trimmed typed name, not the name stored in the
                                        // SSO entry.
                                        ps.setString(1, usuarioDigitado);
                                        // True when at least one row matches; try-with-resources
                                        // closes the statement and connection even if the query
                                        // throws.
                                        primeiroAcesso = ps.executeQuery().next();
                                    }
                                    return user; // Sucesso!
                                } else {
                                    throw new Exception("Senha incorreta.\nTente novamente.");
                                }
                            }
                        }
                        
                        // Reached when the list is empty or no entry's name matches.
                        throw new Exception("Usuário não encontrado em nossa base de dados.");
                    }
                } finally {
                    // Runs on every exit, including thrown errors, so the HTTP connection is
                    // released either way.
                    if (conn != null) conn.disconnect();
                }
            }

            @Override
            protected void done() {
                // Reset before the outcome is examined, so success and failure both end with the
                // normal cursor.
                setCursor(Cursor.getDefaultCursor());
                try {
                    // A failure in the background step is rethrown here wrapped in
                    // ExecutionException, sending control to the catch block.
                    UsuarioSsoDTO usuarioLogado = get();
                    
                    // The remembered name is updated only after a successful check and before any
                    // follow-up frame opens.
                    salvarPreferenciaUsuario(usuarioDigitado); 

                    // Captured while this frame is still in the desktop, because concluirLogin may
                    // run after dispose has removed it.
                    JDesktopPane areaDeTrabalho = getDesktopPane(); 
                    // Conclusão do login (2FA ou direto); no primeiro acesso, roda após a troca de senha
                    Runnable concluirLogin = () -> {
                    // Only a value of exactly 1 enables two-factor; null or any other number
                    // finishes the login directly.
                    if (usuarioLogado.doisFatores != null && usuarioLogado.doisFatores == 1) {
                        
                        dispose();
                        // The two-factor frame receives the whole user entry together with the
                        // main window and desktop.
                        Login2FA tela2FA = new Login2FA(telaPrincipal, usuarioLogado, areaDeTrabalho);
                        
                        if (areaDeTrabalho != null) areaDeTrabalho.add(tela2FA);
                        tela2FA.setVisible(true);
                        
                    } else {
                        
                        // The main window gets the full name and access type before this frame is
                        // disposed.
                        telaPrincipal.finalizarLogin(usuarioLogado.nomeCompleto, usuarioLogado.tipoAcesso);
                        dispose();
                    }
                    };

                    // For example, a tblusuarios row with alterar_senha_primeiro_acesso = 1 sends
                    // the user to the password-change frame; otherwise the two-factor or direct
                    // branch runs at once.
                    if (primeiroAcesso) {
                        dispose();
                        // Receives the typed name and concluirLogin as the step to run afterwards.
                        LoginPrimeiroAcesso telaPrimeiroAcesso = new LoginPrimeiroAcesso(usuarioDigitado, concluirLogin);
                        areaDeTrabalho.add(telaPrimeiroAcesso);
                        telaPrimeiroAcesso.setVisible(true);
                    } else {
                        concluirLogin.run();
                    }
                    
                } catch (InterruptedException | ExecutionException ex) {
                    // The worker's own message, line breaks included, is shown as it is; when
                    // there is no cause, a generic text is used instead.
                    Throwable causaReal = ex.getCause();
                    String mensagemErro = (causaReal != null) ? causaReal.getMessage() : "Erro desconhecido ao efetuar login.";
                    
                    exibirErro(mensagemErro);
                    
                    btnEntrar.setEnabled(true);
                    btnEntrar.setText("Entrar");
                    txtUsuario.setEnabled(true);
                    txtSenha.setEnabled(true);
                    chkLembrar.setEnabled(true); 
                    
                    // The password is cleared for a retry while the user name is kept.
                    txtSenha.setText("");
                    txtSenha.requestFocus();
                }
            }
        };
        // Returns immediately; the form stays locked until done runs.
        worker.execute();
    }
    
 
    /**
     * One user entry from the JSON list; each field is read from the key named in its annotation.
     */
    public static class UsuarioSsoDTO {
        @SerializedName("nome_usuario") public String nomeUsuario;
        @SerializedName("senha") public String senha;
        @SerializedName("nome_completo") public String nomeCompleto;
        @SerializedName("tipo_acesso") public String tipoAcesso;
        @SerializedName("situacao") public String situacao;  
        /**
         * Integer rather than int, so a missing key stays null instead of becoming 0.
         */
        @SerializedName("dois_fatores") public Integer doisFatores;
        @SerializedName("dois_fatores_secret") public String doisFatoresSecret;
    }

    /**
     * Gson fills these package-private fields from the keys status and usuarios.
     */
    public static class RespostaApiDTO {
        String status;
        List<UsuarioSsoDTO> usuarios;
    }
}
