/*
 * Tests the startup splash, the update offer, the login dialog in its plain, failed, remembered
 * and two-factor paths, and that each menu and toolbar entry opens a frame. Most tests build
 * TelaPrincipal or log in through Apoio.entrar, then type into fields found by name and read
 * message dialogs through Apoio helpers. A window waiting at login is recognised by its first menu
 * being disabled, and login success is awaited by that menu becoming enabled. The update test
 * swaps the JVM security manager for one that stops exit and process launch, and restores it and
 * removes its files in finally.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Início (splash e verificações, auto-atualização), login (SSO, 2FA, lembrar usuário) e janela principal. */
public class InicioLoginTest {

    private static TelaPrincipal telaAberta() throws Exception {
        Object[] t = new Object[1];
        // Polls Frame.getFrames for a showing TelaPrincipal whose first menu is still disabled.
        // The one-element array carries the match out of the lambda, because a captured local
        // cannot be reassigned.
        Apoio.esperar(() -> { for (Frame f : Frame.getFrames()) if (f instanceof TelaPrincipal p && p.isShowing() && !p.getJMenuBar().getMenu(0).isEnabled()) t[0] = p; return t[0] != null; });
        return (TelaPrincipal) t[0];
    }

    @Test
    void splashVerificaTudoEAbreAJanelaPrincipalComOLogin() throws Exception {
        Inicializador splash = Apoio.naEdt(Inicializador::new);
        Apoio.naEdt(() -> splash.setVisible(true));
        // The splash counts as finished once it is no longer displayable; only then must the main
        // window hold a visible login dialog.
        Apoio.esperar(() -> !splash.isDisplayable());
        assertTrue(Apoio.janela(telaAberta(), LoginSistema.class).isVisible());
    }

    @Test
    void versaoDiferenteOfereceAtualizacaoEBaixaOJar() throws Exception {
        File versao = new File("stubs/run/versao"), novo = new File("atualizacao_SIGMUSWIN.jar"), script = new File("atualizar.sh");
        // The version written here is the one the update dialog below must quote.
        Files.writeString(versao.toPath(), "9.9.9");
        SecurityManager antes = System.getSecurityManager();
        // The replacement manager grants every permission. It throws on exit only when
        // Runtime.exit is on the stack, which covers System.exit. It throws on any exec, so the
        // restart fails with a readable message instead of ending the JVM or launching a process.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { if (StackWalker.getInstance().walk(f -> f.anyMatch(x -> x.getMethodName().equals("exit") && x.getClassName().equals("java.lang.Runtime")))) throw new SecurityException("saída bloqueada no teste"); }
            @Override public void checkExec(String cmd) { throw new SecurityException("reinício bloqueado no teste"); }
        });
        try {
            Apoio.naEdt(() -> new Inicializador().setVisible(true));
            // Answering YES accepts the update; the next dialog must report the blocked restart,
            // which shows the download and script steps already ran.
            assertTrue(Apoio.dialogo(JOptionPane.YES_OPTION).contains("Uma nova versão (9.9.9) está disponível"));
            assertTrue(Apoio.dialogo().contains("reinício bloqueado"));
            // The downloaded jar must have the same byte length as target/SIGMUSWIN.jar.
            assertEquals(new File("target/SIGMUSWIN.jar").length(), novo.length());
            assertTrue(Files.readString(script.toPath()).contains("mv -f atualizacao_SIGMUSWIN.jar SIGMUSWIN.jar"));
        } finally {
            System.setSecurityManager(antes);
            versao.delete(); novo.delete(); script.delete();
        }
    }

    @Test
    void loginSimplesLigaMenusEBarraDeStatus() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        // Toolbar component at index 1 being enabled shows the toolbar was switched on by the
        // login.
        assertTrue(((JToolBar) Apoio.campo(tela, "barraFerramentas")).getComponent(1).isEnabled());
        assertEquals(" Usuário: Administrador do Sistema ", ((JLabel) Apoio.campo(tela, "lblUsuarioNome")).getText());
        // The status labels are filled asynchronously, so this polls until all three texts are
        // present.
        Apoio.esperar(() -> ((JLabel) Apoio.campo(tela, "lblStatusBanco")).getText().contains("SQL: Online")
                && ((JLabel) Apoio.campo(tela, "lblStatusFtp")).getText().contains("FTP: Online")
                && ((JLabel) Apoio.campo(tela, "lblExercicio")).getText().contains("Exercício: 2026"));
    }

    @Test
    void loginRecusaSenhaErradaBloqueadoECampoVazioELembraOUsuario() throws Exception {
        TelaPrincipal tela = Apoio.naEdt(TelaPrincipal::new);
        LoginSistema login = Apoio.janela(tela, LoginSistema.class);
        Object entrar = Apoio.campo(login, "btnEntrar");
        // An empty user must trigger the blank-fields warning before any password is checked.
        Apoio.digitar(login, "txtUsuario", "");
        Apoio.clicar(entrar);
        assertTrue(Apoio.dialogo().contains("preencha os campos"));
        Apoio.digitar(login, "txtUsuario", "admin");
        Apoio.digitar(login, "txtSenha", "errada");
        Apoio.clicar(entrar);
        assertTrue(Apoio.dialogo().contains("Senha incorreta"));
        Apoio.digitar(login, "txtUsuario", "bloqueado");
        Apoio.digitar(login, "txtSenha", "sigmus123");
        Apoio.clicar(entrar);
        assertTrue(Apoio.dialogo().contains("Bloqueado"));
        // After the blocked account the first menu is still disabled, so no session was opened.
        assertFalse(tela.getJMenuBar().getMenu(0).isEnabled());

        Apoio.digitar(login, "txtUsuario", "admin");
        Apoio.digitar(login, "txtSenha", "sigmus123");
        JCheckBox lembrar = (JCheckBox) Apoio.campo(login, "chkLembrar");
        Apoio.naEdt(() -> lembrar.setSelected(true));
        Apoio.clicar(entrar);
        Apoio.esperar(() -> tela.getJMenuBar().getMenu(0).isEnabled());
        // A freshly built LoginSistema must prefill the user, because chkLembrar was ticked on the
        // successful login.
        LoginSistema outro = Apoio.naEdt(() -> new LoginSistema(tela));
        assertEquals("admin", ((JTextField) Apoio.campo(outro, "txtUsuario")).getText());
    }

    @Test
    void doisFatoresAceitaOCodigoCertoERecusaOErrado() throws Exception {
        TelaPrincipal tela = Apoio.naEdt(TelaPrincipal::new);
        LoginSistema login = Apoio.janela(tela, LoginSistema.class);
        Apoio.digitar(login, "txtUsuario", "seguro");
        Apoio.digitar(login, "txtSenha", "sigmus123");
        Apoio.clicar(Apoio.campo(login, "btnEntrar"));
        Login2FA dois = Apoio.janela(tela, Login2FA.class);
        // Types a code known to be wrong: if the current code happens to be all zeros, a different
        // fixed value is used.
        Apoio.digitar(dois, "txtCodigoOTP", "000000".equals(codigo(dois)) ? "111111" : "000000");
        Apoio.clicar(Apoio.campo(dois, "btnVerificar"));
        assertTrue(Apoio.dialogo().contains("Código incorreto"));
        Apoio.digitar(dois, "txtCodigoOTP", codigo(dois));
        Apoio.clicar(Apoio.campo(dois, "btnVerificar"));
        Apoio.esperar(() -> tela.getJMenuBar().getMenu(0).isEnabled());
        assertEquals(" Usuário: Usuario Dois Fatores ", ((JLabel) Apoio.campo(tela, "lblUsuarioNome")).getText());
    }

    /** O código TOTP do momento, pelo próprio motor da Login2FA, para o segredo que a stand-in do SSO serve. */
    private static String codigo(Login2FA dois) throws Exception {
        // Reaches the private decodeBase32 and gerarTOTP by reflection, so the expected code comes
        // from the same routine the dialog checks.
        Method dec = Login2FA.class.getDeclaredMethod("decodeBase32", String.class), ger = Login2FA.class.getDeclaredMethod("gerarTOTP", byte[].class, long.class);
        dec.setAccessible(true); ger.setAccessible(true);
        // The time step is the epoch millisecond count divided by 30000, e.g. 95000 ms gives step
        // 3, the same value for every moment in that 30-second window.
        return (String) ger.invoke(dois, dec.invoke(dois, "JBSWY3DPEHPK3PXP"), System.currentTimeMillis() / 30000);
    }

    @Test
    void cadaMenuEBotaoAbreSuaJanelaESairPergunta() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        java.util.List<AbstractButton> itens = new java.util.ArrayList<>();
        // Collects every menu item, descending into submenus through juntar, and then adds each
        // toolbar button.
        for (int i = 0; i < tela.getJMenuBar().getMenuCount(); i++) juntar(tela.getJMenuBar().getMenu(i), itens);
        for (java.awt.Component c : ((JToolBar) Apoio.campo(tela, "barraFerramentas")).getComponents()) if (c instanceof AbstractButton b) itens.add(b);
        AbstractButton sair = null;
        for (AbstractButton item : itens) {
            // The exit entry is set aside and clicked last, since it asks to close the whole
            // window.
            if ("Sair do Sistema".equals(item.getText())) { sair = item; continue; }
            int antes = Apoio.desktop(tela).getAllFrames().length;
            Apoio.clicar(item);
            // Each entry passes only if the number of desktop frames grows; all frames are then
            // disposed so the next count starts from zero.
            Apoio.esperar(() -> Apoio.desktop(tela).getAllFrames().length > antes);
            for (JInternalFrame f : Apoio.desktop(tela).getAllFrames()) Apoio.naEdt(f::dispose);
        }
        Apoio.clicar(sair);
        // Answering NO must keep the main window showing.
        assertTrue(Apoio.dialogo(JOptionPane.NO_OPTION).contains("Deseja realmente encerrar o sistema?"));
        assertTrue(tela.isShowing());
    }

    /**
     * Walks submenus recursively and keeps only leaf JMenuItems; separators and other components
     * are skipped.
     */
    private static void juntar(JMenu menu, java.util.List<AbstractButton> itens) {
        for (java.awt.Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu sub) juntar(sub, itens);
            else if (c instanceof JMenuItem item) itens.add(item);
        }
    }
}
