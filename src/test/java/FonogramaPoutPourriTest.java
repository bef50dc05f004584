/*
 * Exercises the pout-pourri consulta and the Novo Fonograma form through the menu bar of one main
 * window, logged into once in entrar() and shared by every test. Helpers insert obras,
 * pout-pourris and intérpretes straight into the database. novo() opens the form, and escolher()
 * fills its obra and interpreter through seletor windows. After saving, the tests read
 * tblfonogramas back by ISRC and compare the attached PDF with its copy under Apoio.FTP. Most
 * tests dispose the windows they opened before ending.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Consulta de Pout-Pourris e Novo Fonograma, pelos menus. */
public class FonogramaPoutPourriTest {

    /**
     * Set once before all tests and used by every helper that opens a window.
     */
    static TelaPrincipal tela;

    @BeforeAll
    static void entrar() throws Exception { tela = Apoio.entrar(); }

    /**
     * Searches each top-level menu's direct components for an item whose text matches exactly and
     * clicks the first one found; items inside submenus are not reached, and the test fails if
     * nothing matches.
     */
    static void menu(String item) throws Exception {
        for (int i = 0; i < tela.getJMenuBar().getMenuCount(); i++) {
            JMenu m = tela.getJMenuBar().getMenu(i);
            for (Component c : m.getMenuComponents()) if (c instanceof JMenuItem mi && item.equals(mi.getText())) { Apoio.clicar(mi); return; }
        }
        fail("menu sem " + item);
    }

    /** Espera a tabela ter linhas e dá um duplo clique na primeira. */
    static void duploClique(Object tabela) throws Exception {
        JTable t = (JTable) tabela;
        // Waits until results are present before the double click.
        Apoio.esperar(() -> t.getRowCount() > 0);
        Apoio.duploClique(t, 0);
    }

    /** Abre um seletor pelo botão, pesquisa o texto e escolhe a primeira linha. */
    static <T extends javax.swing.JInternalFrame> void escolher(Object botao, Class<T> seletor, String texto) throws Exception {
        Apoio.clicar(botao);
        T b = Apoio.janela(tela, seletor);
        AbstractButton pesquisar = (AbstractButton) Apoio.campo(b, "btnPesquisar");
        Apoio.esperar(pesquisar::isEnabled);
        Apoio.digitar(b, "txtBusca", texto);
        Apoio.clicar(pesquisar);
        // Unlike the seletor in DistribuicoesContratosTest, this one waits only for Pesquisar to
        // be enabled again and takes the first row, so a term matching several rows still picks
        // one.
        Apoio.esperar(pesquisar::isEnabled);
        duploClique(Apoio.campo(b, "tabela"));
        // The seletor hides once the choice is passed back.
        Apoio.esperar(() -> !b.isVisible());
    }

    static int obra(String titulo) throws Exception {
        // The title is the lookup key for the returned id.
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo, situacao) VALUES (?, ?, 'ATIVA')", Apoio.unico(), titulo);
        return ((Number) Apoio.valor("SELECT id FROM tblobras WHERE titulo = ?", titulo)).intValue();
    }

    static int poutPourri(String titulo, int idObra) throws Exception {
        // A three-minute pout-pourri with a single item: the given obra, played once and filling
        // the whole three minutes.
        Apoio.executar("INSERT INTO tblpoutpourri (codigo_poutpourri, titulo, duracao_total) VALUES (?, ?, '00:03:00')", Apoio.unico(), titulo);
        int id = ((Number) Apoio.valor("SELECT id FROM tblpoutpourri WHERE titulo = ?", titulo)).intValue();
        Apoio.executar("INSERT INTO tblpoutpourri_itens (id_poutpourri, id_obra, n_execucoes, duracao_item) VALUES (?, ?, 1, '00:03:00')", id, idObra);
        return id;
    }

    static void interprete(String nome) throws Exception {
        // Flagged with is_interprete = 1; no id is returned, and the tests find the titular by
        // name in the seletor.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, is_interprete) VALUES (?, ?, 1)", Apoio.unico(), nome);
    }

    /** Abre Novo Fonograma e espera o formulário vazio já em edição. */
    static NovoFonograma novo() throws Exception {
        menu("Novo Fonograma");
        NovoFonograma f = Apoio.janela(tela, NovoFonograma.class);
        // A filled code is taken as the sign that the form has loaded.
        Apoio.esperar(() -> !((JTextField) Apoio.campo(f, "txtCodigo")).getText().isEmpty());
        return f;
    }

    @Test
    void consultaDePoutPourrisAcheEAbreComSuasObras() throws Exception {
        String u = Apoio.unico();
        poutPourri("POUT " + u, obra("OUTRA OBRA " + u));
        menu("Consulta de Pout-Pourris");
        ConsultaPoutPourris c = Apoio.janela(tela, ConsultaPoutPourris.class);
        Apoio.digitar(c, "txtBusca", "POUT " + u);
        Apoio.clicar(Apoio.botao(c, "Pesquisar"));
        Apoio.esperar(() -> ((JTable) Apoio.campo(c, "tabelaPout")).getRowCount() == 1);
        duploClique(Apoio.campo(c, "tabelaPout"));
        VisualizarPoutPourri v = Apoio.janela(tela, VisualizarPoutPourri.class);
        DefaultTableModel obras = (DefaultTableModel) Apoio.campo(v, "modelObras");
        // Column 2 of the obras model holds the obra title, and the wait covers the time it takes
        // to load.
        Apoio.esperar(() -> obras.getRowCount() == 1 && ("OUTRA OBRA " + u).equals(obras.getValueAt(0, 2)));
        Apoio.naEdt(v::dispose);
        Apoio.naEdt(c::dispose);
    }

    @Test
    @SuppressWarnings("unchecked")
    void novoFonogramaComObraIAEArquivoSalvaEApareceNaConsulta() throws Exception {
        String u = Apoio.unico(), isrc = "BR" + u;
        int idObra = obra("OBRA FONO " + u);
        interprete("INTERPRETE " + u);
        NovoFonograma f = novo();
        // The code the form generated, read before saving so it can be matched with the stored
        // fonograma and IA rows.
        String codigo = ((JTextField) Apoio.campo(f, "txtCodigo")).getText();
        Apoio.digitar(f, "txtIsrc", isrc);
        escolher(Apoio.campo(f, "btnBuscaObra"), FonogramaBuscaObra.class, "OBRA FONO " + u);
        escolher(Apoio.campo(f, "btnBuscaInterprete"), FonogramaBuscaTitular.class, "INTERPRETE " + u);
        JComboBox<String> genero = (JComboBox<String>) Apoio.campo(f, "cboGenero");
        // On the EDT: Não for nacional, the last genre, and Sim for IA use; the genre is read back
        // from the combo for the query.
        Apoio.naEdt(() -> {
            ((JComboBox<String>) Apoio.campo(f, "cboNacional")).setSelectedItem("Não");
            genero.setSelectedIndex(genero.getItemCount() - 1);
            ((JComboBox<String>) Apoio.campo(f, "cboUsoIA")).setSelectedItem("Sim");
            return null;
        });
        // IA details: one element with its tool, confirmed before saving.
        Apoio.clicar(Apoio.campo(f, "btnDetalharIA"));
        FonogramaIA ia = Apoio.janela(tela, FonogramaIA.class);
        Apoio.digitar(ia, "txtElemento", "VOZ");
        Apoio.digitar(ia, "txtFerramenta", "FERRAMENTA " + u);
        Apoio.clicar(Apoio.campo(ia, "btnAdicionar"));
        Apoio.clicar(Apoio.campo(ia, "btnConfirmar"));
        // A temporary PDF with unique text, compared afterwards with the copy under fonograma/ on
        // the FTP.
        File pdf = File.createTempFile("fono", ".pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4 " + u);
        Apoio.clicar(Apoio.campo(f, "btnAnexar"));
        Apoio.escolherArquivo(pdf);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Fonograma cadastrado com sucesso!", Apoio.dialogo());

        assertEquals(idObra, ((Number) Apoio.valor("SELECT id_obra_musical FROM tblfonogramas WHERE isrc = ?", isrc)).intValue());
        assertEquals("INTERPRETE " + u, Apoio.valor("SELECT t.nome_completo FROM tblfonogramas f JOIN tbltitulares t ON t.id_titular = f.id_interprete_principal WHERE f.isrc = ?", isrc));
        // One query checks the code, that the audit fields are set, nacional = 0 for Não, uso_ia
        // Sim and the selected genre.
        assertEquals(codigo, Apoio.valor("SELECT codigo_fonograma FROM tblfonogramas WHERE isrc = ? AND usuario_cadastro IS NOT NULL AND data_cadastro IS NOT NULL AND nacional = 0 AND uso_ia = 'Sim' AND genero = ?", isrc, genero.getSelectedItem()));
        assertEquals("FERRAMENTA " + u, Apoio.valor("SELECT ferramenta_ia FROM tblfonogramas_ia WHERE codigo_fonograma = ?", codigo));
        String arquivo = (String) Apoio.valor("SELECT nome_arquivo_remoto FROM tblfonogramas WHERE isrc = ?", isrc);
        assertEquals(Files.readString(pdf.toPath()), Files.readString(new File(Apoio.FTP, "fonograma/" + arquivo).toPath()));

        // The saved fonograma is then found by ISRC in the consulta and opened in its view.
        menu("Consulta de Fonogramas");
        ConsultaFonogramas c = Apoio.janela(tela, ConsultaFonogramas.class);
        Apoio.digitar(c, "txtPesquisa", isrc);
        Apoio.clicar(Apoio.campo(c, "btnBuscar"));
        Apoio.esperar(() -> ((JTable) Apoio.campo(c, "tabela")).getRowCount() == 1);
        duploClique(Apoio.campo(c, "tabela"));
        VisualizarFonograma v = Apoio.janela(tela, VisualizarFonograma.class);
        Apoio.esperar(() -> isrc.equals(((JTextField) Apoio.campo(v, "txtIsrc")).getText()));
        Apoio.naEdt(v::dispose);
        Apoio.naEdt(c::dispose);
    }

    @Test
    void fonogramaDePoutPourriSalva() throws Exception {
        String u = Apoio.unico(), isrc = "BR" + u;
        int idPout = poutPourri("POUT FONO " + u, obra("OBRA P " + u));
        interprete("INTERPRETE P " + u);
        NovoFonograma f = novo();
        JComboBox<?> tipo = (JComboBox<?>) Apoio.campo(f, "cboTipoFonograma");
        // Pot-Pourri makes the obra button open the pout-pourri seletor.
        Apoio.naEdt(() -> tipo.setSelectedItem("Pot-Pourri"));
        Apoio.digitar(f, "txtIsrc", isrc);
        escolher(Apoio.campo(f, "btnBuscaObra"), FonogramaBuscaPoutPourri.class, "POUT FONO " + u);
        escolher(Apoio.campo(f, "btnBuscaInterprete"), FonogramaBuscaTitular.class, "INTERPRETE P " + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Fonograma cadastrado com sucesso!", Apoio.dialogo());
        // The fonograma points to the pout-pourri and has no obra.
        assertEquals(idPout, ((Number) Apoio.valor("SELECT id_pout_pourri FROM tblfonogramas WHERE isrc = ? AND id_obra_musical IS NULL", isrc)).intValue());
    }

    @Test
    void camposObrigatoriosVaziosNaoSalvam() throws Exception {
        // Counts the rows before trying to save an empty form.
        Object antes = Apoio.valor("SELECT COUNT(*) FROM tblfonogramas");
        NovoFonograma f = novo();
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Preencha os campos obrigatórios.", Apoio.dialogo());
        // No row was added and the form stays open.
        assertEquals(antes, Apoio.valor("SELECT COUNT(*) FROM tblfonogramas"));
        assertTrue(f.isVisible());
        Apoio.naEdt(f::dispose);
    }
}
