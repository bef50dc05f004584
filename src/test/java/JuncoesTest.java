/*
 * Tests windows reached from the Contratos menu, the Busca Geral search, the password-reset page
 * and the first-access password change. Rows are inserted directly with Apoio.executar and tagged
 * with Apoio.unico(), so each search matches exactly the rows of this run. The UI is then driven
 * to find and open those rows. The reset test works across two UI threads. Swing actions go
 * through Apoio.naEdt, while the JavaFX WebEngine inside the reset frame is read and scripted only
 * through naFx and esperarFx on the FX application thread.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/** Janelas que antes nada abria: menu Contratos, Busca Geral, ECAD-Net, recuperação de senha e primeiro acesso. */
public class JuncoesTest {

    /**
     * Matches the top-level menu by its text and searches its popup for the item; a menu that is
     * not found fails the test with AssertionError.
     */
    private static AbstractButton itemMenu(TelaPrincipal tela, String menu, String item) {
        for (int i = 0; i < tela.getJMenuBar().getMenuCount(); i++) {
            JMenu m = tela.getJMenuBar().getMenu(i);
            if (menu.equals(m.getText())) return Apoio.botao(m.getPopupMenu(), item);
        }
        throw new AssertionError("menu não achado: " + menu);
    }

    @Test
    void menuContratosAbreNovoEConsultaQueAchaPorCodigoEPorParteEAbreOContrato() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        Apoio.clicar(itemMenu(tela, "Contratos", "Novo Contrato"));
        Apoio.janela(tela, NovoContrato.class);
        String u = Apoio.unico();
        Apoio.executar("INSERT INTO tblcontratos (codigo, situacao, objeto) VALUES (?, 'Vigente', 'Cessão de direitos')", "CT" + u);
        // The party takes the contract id through a subselect on the contract code, so the
        // contract row must be inserted first.
        Apoio.executar("INSERT INTO tblcontrato_partes (id_contrato, nome, papel) SELECT id, ?, 'CONTRATANTE' FROM tblcontratos WHERE codigo = ?", "Parte " + u, "CT" + u);
        Apoio.clicar(itemMenu(tela, "Contratos", "Consulta de Contratos"));
        ConsultaContratos consulta = Apoio.janela(tela, ConsultaContratos.class);
        JTable tabela = (JTable) Apoio.campo(consulta, "tabela");
        // Searching by the code and by the party name must each give exactly one row, with the
        // party name in column 2.
        for (String termo : new String[] {"CT" + u, "Parte " + u}) {
            Apoio.digitar(consulta, "txtBusca", termo);
            Apoio.clicar(Apoio.botao(consulta, "Pesquisar"));
            Apoio.esperar(() -> tabela.getRowCount() == 1 && ("Parte " + u).equals(tabela.getValueAt(0, 2)));
        }
        // A double click on the first row must open the contract viewer.
        Apoio.duploClique(tabela, 0);
        assertTrue(Apoio.janela(tela, VisualizarContrato.class).isVisible());
    }

    @Test
    void buscaGeralAchaCadaTipoEODuploCliqueAbreSuaJanela() throws Exception {
        String u = Apoio.unico();
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa) VALUES (?, ?, 'Física')", "T" + u, "Titular " + u);
        Apoio.executar("INSERT INTO tblcoletivos (codigo, nome_coletivo) VALUES (?, ?)", "C" + u, "Coletivo " + u);
        Apoio.executar("INSERT INTO tblcontratos (codigo, objeto) VALUES (?, 'Objeto')", "CT" + u);
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo) VALUES (?, ?)", "O" + u, "Obra " + u);
        Apoio.executar("INSERT INTO tblpoutpourri (codigo_poutpourri, titulo) VALUES (?, ?)", "P" + u, "Pout " + u);
        // The phonogram takes the work id through a subselect, so it is inserted after the work.
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, tipo_gravacao, id_obra_musical) SELECT ?, 'Própria', id FROM tblobras WHERE codigo_obra = ?", "F" + u, "O" + u);
        Apoio.executar("INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao) VALUES (?, ?)", "D" + u, "Dist " + u);
        TelaPrincipal tela = Apoio.entrar();
        Apoio.clicar(itemMenu(tela, "Sistema", "Busca Geral"));
        BuscaGeral busca = Apoio.janela(tela, BuscaGeral.class);
        JTabbedPane abas = (JTabbedPane) Apoio.campo(busca, "tabbedPane");
        // Each case holds the tab title, the search term and the frame class a double click must
        // open; the last two cases use fixed terms instead of the run tag.
        Object[][] casos = {
            {"Titulares", u, VisualizarTitular.class}, {"Coletivos", u, VisualizarColetivo.class},
            {"Contratos", u, VisualizarContrato.class}, {"Obras Musicais", u, VisualizarObraMusical.class},
            {"Pout-Pourri", u, VisualizarPoutPourri.class}, {"Fonogramas", u, VisualizarFonograma.class},
            {"Distribuições", u, VisualizarDistribuicao.class},
            {"CNPJ - Receita Federal", "11222333000181", VisualizarCNPJAPI.class}, {"ECAD", "Maria", ECADVisualizarTitular.class}};
        for (Object[] caso : casos) {
            int aba = abas.indexOfTab((String) caso[0]);
            Apoio.naEdt(() -> abas.setSelectedIndex(aba));
            Apoio.digitar(busca, "txtTermoBusca", (String) caso[1]);
            Apoio.clicar(Apoio.campo(busca, "btnPesquisarForm"));
            // tabelasMap maps each tab title to that tab's result table.
            JTable tabela = (JTable) ((java.util.Map<?, ?>) Apoio.campo(busca, "tabelasMap")).get(caso[0]);
            // The tab title gains the hit count in parentheses, e.g. "Titulares (1)", so this
            // waits until the search ends with exactly one hit.
            Apoio.esperar(() -> abas.getTitleAt(aba).equals(caso[0] + " (1)"));
            Apoio.duploClique(tabela, 0);
            @SuppressWarnings("unchecked") Class<? extends JInternalFrame> tipo = (Class<? extends JInternalFrame>) caso[2];
            JInternalFrame aberta = Apoio.janela(tela, tipo);
            // The opened viewer is disposed so frames do not pile up across the nine cases.
            Apoio.naEdt(aberta::dispose);
        }
    }

    @Test
    void buscaGeralEcadPesquisaObrasEFonogramasQueNaoAbremOTitular() throws Exception {
        TelaPrincipal tela = Apoio.entrar();
        Apoio.clicar(itemMenu(tela, "Sistema", "Busca Geral"));
        BuscaGeral busca = Apoio.janela(tela, BuscaGeral.class);
        JTabbedPane abas = (JTabbedPane) Apoio.campo(busca, "tabbedPane");
        int aba = abas.indexOfTab("ECAD");
        Apoio.naEdt(() -> abas.setSelectedIndex(aba));
        JTable tabela = (JTable) ((java.util.Map<?, ?>) Apoio.campo(busca, "tabelasMap")).get("ECAD");
        JComboBox<?> filtro = (JComboBox<?>) Apoio.campo(busca, "cboFiltroEcad");
        // Each row holds the filter, the term, the expected hit count, and a code sought in column
        // 1 whose column 2 must be the title; null skips the title check, as for the term with
        // zero hits.
        String[][] casos = {{"Obras", "madrugada", "2", "8493377"}, {"Obras", "inexistente", "0", null}, {"Fonograma", "madrugada", "2", "BR-ARU-24-00002"}};
        for (String[] caso : casos) {
            Apoio.naEdt(() -> filtro.setSelectedItem(caso[0]));
            Apoio.digitar(busca, "txtTermoBusca", caso[1]);
            Apoio.clicar(Apoio.campo(busca, "btnPesquisarForm"));
            Apoio.esperar(() -> abas.getTitleAt(aba).equals("ECAD (" + caso[2] + ")"));
            // Scans the rows on the EDT for the code in column 1 and returns column 2 of the first
            // match; if no row matches it returns null, which fails the equality.
            if (caso[3] != null) assertEquals("SAMBA DA MADRUGADA", Apoio.naEdt(() -> { for (int i = 0; i < tabela.getRowCount(); i++) if (caso[3].equals(tabela.getValueAt(i, 1))) return tabela.getValueAt(i, 2); return null; }));
        }
        Apoio.duploClique(tabela, 0);
        // A fixed pause gives any frame time to open; the desktop must then still hold a single
        // frame, so the double click opened nothing.
        Thread.sleep(1000);
        assertEquals(1, Apoio.desktop(tela).getAllFrames().length);
    }

    /**
     * Wraps the callable in a FutureTask posted with Platform.runLater and blocks for at most 20
     * seconds. A failure inside surfaces as ExecutionException and a timeout as TimeoutException.
     */
    private static <T> T naFx(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<>(c);
        Platform.runLater(t);
        return t.get(20, TimeUnit.SECONDS);
    }

    private static void esperarFx(Callable<Boolean> cond) throws Exception {
        // Polls every 200 ms for up to 20 seconds; the deadline is checked only after a false
        // result, so a condition already true never fails.
        long fim = System.currentTimeMillis() + 20000;
        while (!naFx(cond)) {
            assertTrue(System.currentTimeMillis() < fim, "página do SSO não chegou");
            Thread.sleep(200);
        }
    }

    /** Duas vezes na mesma sessão: o formulário do SSO recusa o e-mail vazio e fecha ao enviar um válido. */
    @Test
    void esqueciMinhaSenhaDuasVezesRecusaEmailVazioEFechaAoEnviar() throws Exception {
        TelaPrincipal tela = Apoio.naEdt(TelaPrincipal::new);
        LoginSistema login = Apoio.janela(tela, LoginSistema.class);
        // Two rounds show the reset frame can be opened again after it closed in the same session.
        for (int vez = 0; vez < 2; vez++) {
            Apoio.clicar(Apoio.botao(login, "Esqueci minha senha"));
            ResetSenhaSistema reset = Apoio.janela(tela, ResetSenhaSistema.class);
            JFXPanel painel = (JFXPanel) Apoio.campo(reset, "jfxPanel");
            // The scene is attached asynchronously, so this waits for it before taking the WebView
            // from its root.
            Apoio.esperar(() -> painel.getScene() != null);
            WebEngine motor = ((WebView) painel.getScene().getRoot()).getEngine();
            // Waits until the loaded page holds exactly one form before scripting it.
            esperarFx(() -> motor.getDocument() != null && motor.getDocument().getElementsByTagName("form").getLength() == 1);
            // Submitting with the input untouched must bring the invalid-e-mail message.
            naFx(() -> motor.executeScript("document.forms[0].submit()"));
            esperarFx(() -> motor.getDocument() != null && motor.getDocument().getDocumentElement().getTextContent().contains("E-mail inválido."));
            naFx(() -> motor.executeScript("document.querySelector('input').value = 'admin@example.com'; document.forms[0].submit()"));
            // A valid submission must end in a success dialog and then the frame closing.
            assertTrue(Apoio.dialogo().contains("enviado com sucesso"));
            Apoio.esperar(() -> !reset.isDisplayable());
        }
    }

    @Test
    void primeiroAcessoRecusaSenhasDiferentesOuVaziasEGravaAPar() throws Exception {
        // REPLACE forces the admin row to require a password change at the next login; finally
        // deletes that row.
        Apoio.executar("REPLACE INTO tblusuarios (usuario, alterar_senha_primeiro_acesso) VALUES ('admin', 1)");
        try {
            TelaPrincipal tela = Apoio.naEdt(TelaPrincipal::new);
            LoginSistema login = Apoio.janela(tela, LoginSistema.class);
            Apoio.digitar(login, "txtUsuario", Apoio.USUARIO);
            Apoio.digitar(login, "txtSenha", Apoio.SENHA);
            Apoio.clicar(Apoio.campo(login, "btnEntrar"));
            LoginPrimeiroAcesso troca = Apoio.janela(tela, LoginPrimeiroAcesso.class);
            // While the change is pending, the first menu stays disabled.
            assertFalse(tela.getJMenuBar().getMenu(0).isEnabled());
            AbstractButton salvar = Apoio.botao(troca, "Salvar e Acessar");
            // The first click is made with both password fields empty.
            Apoio.clicar(salvar);
            assertTrue(Apoio.dialogo().contains("não coincidem ou estão vazias"));
            String nova = "Nova" + Apoio.unico();
            Apoio.digitar(troca, "txtNovaSenha", nova);
            Apoio.digitar(troca, "txtConfirmaSenha", nova + "x");
            Apoio.clicar(salvar);
            assertTrue(Apoio.dialogo().contains("não coincidem ou estão vazias"));
            Apoio.digitar(troca, "txtConfirmaSenha", nova);
            Apoio.clicar(salvar);
            assertTrue(Apoio.dialogo().contains("Senha alterada com sucesso"));
            Apoio.esperar(() -> tela.getJMenuBar().getMenu(0).isEnabled());
            // BCrypt.checkpw confirms that the stored hash matches the new password; the WHERE
            // clause matches only once the first-access flag was reset to 0.
            assertTrue(BCrypt.checkpw(nova, (String) Apoio.valor("SELECT senha FROM tblusuarios WHERE usuario = 'admin' AND alterar_senha_primeiro_acesso = 0")));
        } finally {
            Apoio.executar("DELETE FROM tblusuarios WHERE usuario = 'admin'");
        }
    }
}
