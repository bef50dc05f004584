import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Apoio dos testes: abre o programa pelas suas próprias junções, acha janelas e campos, responde diálogos. */
public class Apoio {

    public static final String USUARIO = "admin", SENHA = "sigmus123";
    public static final File FTP = new File("stubs/run/ftp");

    /** Cria a TelaPrincipal e faz o login do usuário simples pela LoginSistema. */
    public static TelaPrincipal entrar() throws Exception {
        TelaPrincipal tela = naEdt(TelaPrincipal::new);
        LoginSistema login = janela(tela, LoginSistema.class);
        digitar(login, "txtUsuario", USUARIO);
        digitar(login, "txtSenha", SENHA);
        clicar(campo(login, "btnEntrar"));
        esperar(() -> tela.getJMenuBar().getMenu(0).isEnabled());
        return tela;
    }

    public static <T> T naEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] erro = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Exception e) { erro[0] = e; } });
        if (erro[0] != null) throw erro[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    public static void naEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Espera a condição por até 20 s. */
    public static void esperar(Callable<Boolean> cond) throws Exception {
        long fim = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fim) {
            if (Boolean.TRUE.equals(naEdt(cond))) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condição não atingida em 20 s");
    }

    public static JDesktopPane desktop(TelaPrincipal tela) throws Exception { return (JDesktopPane) campo(tela, "desktopPane"); }

    /** Abre a janela pela TelaPrincipal, fora da EDT (a janela pode abrir um diálogo), e a devolve. */
    public static <T extends JInternalFrame> T abrir(TelaPrincipal tela, Class<T> tipo) throws Exception {
        SwingUtilities.invokeLater(() -> tela.abrirFrameInterno(tipo.getName()));
        return janela(tela, tipo);
    }

    /** Fecha todas as janelas internas do desktop. */
    public static void fecharJanelas(TelaPrincipal tela) throws Exception {
        JInternalFrame[] abertas = desktop(tela).getAllFrames();
        naEdt(() -> { for (JInternalFrame f : abertas) f.dispose(); });
    }

    /** Espera uma janela interna da classe pedida no desktop e a devolve. */
    public static <T extends JInternalFrame> T janela(TelaPrincipal tela, Class<T> tipo) throws Exception {
        JDesktopPane d = desktop(tela);
        Object[] achada = new Object[1];
        esperar(() -> { for (JInternalFrame f : d.getAllFrames()) if (tipo.isInstance(f) && f.isVisible()) { achada[0] = f; return true; } return false; });
        return tipo.cast(achada[0]);
    }

    /** Campo privado de um objeto (procura também nas superclasses). */
    public static Object campo(Object dono, String nome) throws Exception {
        for (Class<?> c = dono.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(nome); f.setAccessible(true); return f.get(dono); } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(nome);
    }

    public static void digitar(Object dono, String nome, String texto) throws Exception {
        JTextComponent t = (JTextComponent) campo(dono, nome);
        naEdt(() -> t.setText(texto));
    }

    /** Clica fora da EDT (o clique pode abrir um diálogo modal) e espera a fila de eventos andar. */
    public static void clicar(Object botao) throws Exception {
        SwingUtilities.invokeLater(((AbstractButton) botao)::doClick);
        Thread.sleep(200);
    }

    /** Seleciona a linha e manda o duplo clique à tabela, fora da thread do teste (o que abre pode ser modal). */
    public static void duploClique(JTable t, int linha) throws Exception {
        naEdt(() -> t.setRowSelectionInterval(linha, linha));
        SwingUtilities.invokeLater(() -> {
            Rectangle r = t.getCellRect(linha, 0, true);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false));
        });
        Thread.sleep(200);
    }

    /** Texto de um campo privado de texto. */
    public static String texto(Object dono, String nome) throws Exception { return ((JTextComponent) campo(dono, nome)).getText(); }

    /** Botão de um contêiner pelo texto ou pela dica. */
    public static AbstractButton botao(Container c, String texto) {
        for (Component x : todos(c)) if (x instanceof AbstractButton b && (texto.equals(b.getText()) || texto.equals(b.getToolTipText()))) return b;
        throw new AssertionError("botão não achado: " + texto);
    }

    public static List<Component> todos(Container c) {
        List<Component> l = new ArrayList<>();
        for (Component x : c.getComponents()) { l.add(x); if (x instanceof Container k) l.addAll(todos(k)); }
        return l;
    }

    /** Espera um JOptionPane aberto, guarda o seu texto, responde com o valor dado (ex.: JOptionPane.YES_OPTION) e o fecha. */
    public static String dialogo(int resposta) throws Exception { return dialogo(resposta, null); }

    /** Idem, digitando antes o texto pedido por um showInputDialog. */
    public static String dialogo(int resposta, String entrada) throws Exception {
        String[] texto = new String[1];
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                for (Component x : todos((Container) w)) if (x instanceof JOptionPane p) {
                    texto[0] = textoDe(p.getMessage());
                    if (entrada != null) p.setInputValue(entrada);
                    p.setValue(resposta);
                    return true;
                }
            }
            return false;
        });
        Thread.sleep(200);
        return texto[0];
    }

    public static String dialogo() throws Exception { return dialogo(JOptionPane.OK_OPTION); }

    private static String textoDe(Object m) {
        if (m instanceof Container c && !(m instanceof JLabel)) {
            StringBuilder sb = new StringBuilder();
            for (Component x : todos(c)) if (x instanceof JLabel l) sb.append(l.getText()).append('\n'); else if (x instanceof JTextComponent t && !(x instanceof JPasswordField)) sb.append(t.getText()).append('\n');
            return sb.toString();
        }
        if (m instanceof JLabel l) return l.getText();
        if (m instanceof Object[] a) { StringBuilder sb = new StringBuilder(); for (Object o : a) sb.append(textoDe(o)).append('\n'); return sb.toString(); }
        return String.valueOf(m);
    }

    /** Espera um JFileChooser aberto e escolhe o arquivo dado. */
    public static void escolherArquivo(File arquivo) throws Exception {
        esperar(() -> {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                for (Component x : todos((Container) w)) if (x instanceof JFileChooser fc) {
                    fc.setSelectedFile(arquivo);
                    fc.approveSelection();
                    return true;
                }
            }
            return false;
        });
        Thread.sleep(200);
    }

    public static Connection banco() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sigmus", "sigmus", "sigmusdb");
    }

    /** Primeira coluna da primeira linha da consulta (null se não há linha). */
    public static Object valor(String sql, Object... params) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getObject(1) : null; }
        }
    }

    public static int executar(String sql, Object... params) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    /** Um sufixo único de 6 caracteres, para que cada teste digite dados novos. */
    public static String unico() { return Long.toString(60466176L + System.nanoTime() % 2116316160L, 36).toUpperCase(); }
}
