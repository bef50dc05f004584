/*
 * Drives the application's Swing internal frames against a live database to check, window by
 * window, that fixed actions and buttons now work. Each test builds uniquely named records with
 * Apoio.unico, either through the windows or with direct SQL inserts. It then clicks buttons,
 * answers the resulting dialogs and verifies the effect by querying the tables or reading the
 * generated PDF. Login runs once for the class, and Apoio.fecharJanelas runs after every test, so
 * tests share only the main screen. Setup helpers save a pout-pourri, titular, contract or
 * phonogram that several tests then edit, delete or pick from search windows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deslizes e botões sem ação, cada um pela janela onde estava, agrupados por janela. */
public class ReparosTest {

    /**
     * Main screen shared by every test: it is assigned once in entrar and is the parent in which
     * Apoio.janela and Apoio.desktop look for windows.
     */
    static TelaPrincipal tela;

    @BeforeAll
    static void entrar() throws Exception { tela = Apoio.entrar(); }

    /**
     * Runs after each test, so a window left open by one test is not returned by a lookup by class
     * in a later test.
     */
    @AfterEach
    void fecharJanelas() throws Exception { Apoio.fecharJanelas(tela); }

    // --- apoio local ---

    /** Abre uma janela de visualização como as consultas a abrem (new + desktop). */
    static <T extends JInternalFrame> T abrir(Callable<T> nova) throws Exception {
        JDesktopPane d = Apoio.desktop(tela);
        // The frame is built on the event thread because its constructor creates Swing components.
        // Adding it to the desktop and showing it follow in a second EDT task, once the instance
        // exists. This mirrors how the query screens open these views with new, rather than
        // through the main menu.
        T f = Apoio.naEdt(nova);
        Apoio.naEdt(() -> { d.add(f); f.setVisible(true); });
        return f;
    }

    /**
     * Apoio.valor returns a plain Object. Casting to Number lets COUNT(*) results, which arrive as
     * Long, and id columns both be compared as int.
     */
    static int num(String sql, Object... p) throws Exception { return ((Number) Apoio.valor(sql, p)).intValue(); }

    /**
     * Selection runs on the EDT; windows react to it, for example by filling fields or enabling
     * buttons, so callers wait or read fields afterwards.
     */
    static void selecionar(JTable t, int linha) throws Exception { Apoio.naEdt(() -> t.setRowSelectionInterval(linha, linha)); }

    /** Numa janela de busca: pesquisa o termo, espera a única linha que o traz e a escolhe com duplo clique. */
    static void escolher(JInternalFrame busca, String termo) throws Exception {
        // Typing waits until the search window's dbUrl field is non-null, so the search is not
        // started before the window's own setup has run.
        Apoio.esperar(() -> Apoio.campo(busca, "dbUrl") != null);
        Apoio.digitar(busca, "txtBusca", termo);
        Apoio.clicar(Apoio.botao(busca.getContentPane(), "Pesquisar"));
        JTable t = (JTable) Apoio.campo(busca, "tabela");
        // Exactly one row is required, with columns 1 and 2 joined by a space containing the term.
        // Terms carry the unique suffix, so this condition means the search finished and found
        // only the record just created.
        Apoio.esperar(() -> t.getRowCount() == 1 && (t.getValueAt(0, 1) + " " + t.getValueAt(0, 2)).contains(termo));
        // Double-clicking the single row is how the choice is handed back to the window that
        // opened the search.
        Apoio.duploClique(t, 0);
    }

    // --- NovoPoutPourri ---

    static NovoPoutPourri poutPourriSalvo(String u) throws Exception {
        // The work is inserted directly, so the pout-pourri's work search can find it by its
        // unique title.
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo) VALUES (?, ?)", "O" + u, "OBRA " + u);
        NovoPoutPourri p = Apoio.abrir(tela, NovoPoutPourri.class);
        Apoio.clicar(Apoio.campo(p, "btnNovo"));
        Apoio.digitar(p, "txtTitulo", "POUT " + u);
        // btnAdicionarObra opens PoutPourriBuscaObra, and the work chosen there becomes an item of
        // the pout-pourri being saved.
        Apoio.clicar(Apoio.campo(p, "btnAdicionarObra"));
        escolher(Apoio.janela(tela, PoutPourriBuscaObra.class), "OBRA " + u);
        Apoio.clicar(Apoio.campo(p, "btnSalvar"));
        // The exact success text is required, so a validation message fails the setup before the
        // calling test goes on.
        assertEquals("Pout-Pourri salvo com sucesso!", Apoio.dialogo());
        return p;
    }

    @Test
    void novoPoutPourriEditaESalva() throws Exception {
        String u = Apoio.unico();
        NovoPoutPourri p = poutPourriSalvo(u);
        // The record is already saved, so editing must update it. The count below matches on both
        // the shown code and the new title, so a second inserted row with the new title would not
        // give 1 for that code.
        Apoio.clicar(Apoio.campo(p, "btnEditar"));
        Apoio.digitar(p, "txtTitulo", "NOVO TITULO " + u);
        Apoio.clicar(Apoio.campo(p, "btnSalvar"));
        assertEquals("Pout-Pourri salvo com sucesso!", Apoio.dialogo());
        assertEquals(1, num("SELECT COUNT(*) FROM tblpoutpourri WHERE codigo_poutpourri = ? AND titulo = ?", Apoio.texto(p, "txtCodigo"), "NOVO TITULO " + u));
    }

    @Test
    void novoPoutPourriExcluiOSalvoComSuasObras() throws Exception {
        String u = Apoio.unico();
        NovoPoutPourri p = poutPourriSalvo(u);
        // The id is read before deleting because the window clears its fields afterwards, and the
        // item rows are keyed by id_poutpourri.
        int id = num("SELECT id FROM tblpoutpourri WHERE titulo = ?", "POUT " + u);
        Apoio.clicar(Apoio.campo(p, "btnExcluir"));
        Apoio.dialogo(JOptionPane.YES_OPTION);
        // An emptied title marks that the window finished the deletion before the database is
        // checked.
        Apoio.esperar(() -> Apoio.texto(p, "txtTitulo").isEmpty());
        // The two counts are summed, so the single assertion passes only if both the header row
        // and all its items are gone.
        assertEquals(0, num("SELECT (SELECT COUNT(*) FROM tblpoutpourri WHERE id = ?) + (SELECT COUNT(*) FROM tblpoutpourri_itens WHERE id_poutpourri = ?)", id, id));
    }

    // --- NovoTitular / VisualizarTitular ---

    static NovoTitular titularSalvo(String nome) throws Exception {
        NovoTitular t = Apoio.abrir(tela, NovoTitular.class);
        Apoio.clicar(Apoio.campo(t, "btnNovo"));
        Apoio.digitar(t, "txtNome", nome);
        Apoio.clicar(Apoio.campo(t, "btnSalvar"));
        // startsWith, so the success message may carry more text after "Salvo com sucesso".
        assertTrue(Apoio.dialogo().startsWith("Salvo com sucesso"));
        return t;
    }

    @Test
    void novoTitularExcluiOSalvoComSeusDados() throws Exception {
        String nome = "TITULAR " + Apoio.unico();
        NovoTitular t = titularSalvo(nome);
        // Child rows use two different keys: pseudonyms use id_titular and contacts use the code
        // shown in txtCodigo. The deletion is therefore checked against both.
        int id = num("SELECT id_titular FROM tbltitulares WHERE nome_completo = ?", nome);
        String codigo = Apoio.texto(t, "txtCodigo");
        Apoio.executar("INSERT INTO tbltitulares_pseudonimos (id_titular, nome_pseudonimo) VALUES (?, 'P')", id);
        Apoio.executar("INSERT INTO tbltitulares_contatos (codigo_titular, nome) VALUES (?, 'C')", codigo);
        Apoio.clicar(Apoio.campo(t, "btnExcluir"));
        Apoio.dialogo(JOptionPane.YES_OPTION);
        Apoio.esperar(() -> Apoio.texto(t, "txtCodigo").isEmpty());
        // Sum of three counts, so 0 means the titular, its pseudonyms and its contacts were all
        // removed.
        assertEquals(0, num("SELECT (SELECT COUNT(*) FROM tbltitulares WHERE id_titular = ?) + (SELECT COUNT(*) FROM tbltitulares_pseudonimos WHERE id_titular = ?)"
                + " + (SELECT COUNT(*) FROM tbltitulares_contatos WHERE codigo_titular = ?)", id, id, codigo));
    }

    @Test
    void enderecoTelefoneEContatoDoTitularSaemNoRelatorioAnalitico() throws Exception {
        String u = Apoio.unico();
        NovoTitular t = titularSalvo("TITULAR " + u);
        // Each sub-window opens on the same desktop and is then found by its class.
        Apoio.clicar(Apoio.campo(t, "btnEndereco"));
        TitularEndereco e = Apoio.janela(tela, TitularEndereco.class);
        Apoio.clicar(Apoio.campo(e, "btnNovo"));
        Apoio.digitar(e, "txtEndereco", "RUA " + u);
        Apoio.clicar(Apoio.campo(e, "btnSalvar"));
        Apoio.clicar(Apoio.campo(t, "btnTelefone"));
        TitularTelefone f = Apoio.janela(tela, TitularTelefone.class);
        Apoio.clicar(Apoio.campo(f, "btnNovo"));
        Apoio.digitar(f, "txtTelefone", "33224411");
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        Apoio.clicar(Apoio.campo(t, "btnContato"));
        TitularContatos c = Apoio.janela(tela, TitularContatos.class);
        Apoio.clicar(Apoio.campo(c, "btnNovo"));
        Apoio.digitar(c, "txtNome", "CONTATO " + u);
        Apoio.clicar(Apoio.campo(c, "btnSalvar"));
        // One row in the contact table shows the contact save has completed before the report is
        // generated.
        Apoio.esperar(() -> ((JTable) Apoio.campo(c, "tabela")).getRowCount() == 1);

        int id = num("SELECT id_titular FROM tbltitulares WHERE nome_completo = ?", "TITULAR " + u);
        // Opens the analytic report for the new titular's id, the way a query screen would.
        VisualizacaoRelatorio r = abrir(() -> new VisualizacaoRelatorio(Apoio.USUARIO, "Titulares", true, id, ""));
        // A non-null pdfDocument marks the end of report generation. Only then is the temporary
        // PDF file read.
        Apoio.esperar(() -> Apoio.campo(r, "pdfDocument") != null);
        String pdf;
        // PDFBox loads the file, and its plain text is extracted so the three values can be
        // searched. try-with-resources closes the document.
        try (PDDocument d = PDDocument.load((File) Apoio.campo(r, "arquivoPdfTemp"))) { pdf = new PDFTextStripper().getText(d); }
        // The extracted text is the failure message, so a failure shows what the report actually
        // contained.
        assertTrue(pdf.contains("RUA " + u) && pdf.contains("33224411") && pdf.contains("CONTATO " + u), pdf);

        // A ficha do titular abre os mesmos endereços (pelo código)
        Apoio.naEdt(e::dispose);
        // The first TitularEndereco was disposed, so the lookup by class below returns the window
        // opened from this view.
        VisualizarTitular v = abrir(() -> new VisualizarTitular(id, Apoio.USUARIO, null));
        // A non-empty code shows the view has loaded the titular; btnEndereco needs that code.
        Apoio.esperar(() -> !Apoio.texto(v, "txtCodigo").isEmpty());
        Apoio.clicar(Apoio.campo(v, "btnEndereco"));
        TitularEndereco e2 = Apoio.janela(tela, TitularEndereco.class);
        // One row means the address saved from NovoTitular is also reached from VisualizarTitular.
        Apoio.esperar(() -> ((JTable) Apoio.campo(e2, "tabela")).getRowCount() == 1);
    }

    @Test
    void telefoneSemRamalNaoFicaComORamalDaLinhaAnterior() throws Exception {
        String codigo = Apoio.unico();
        // Two phones for the same code: the first has ramal '123' and the second has a NULL ramal.
        Apoio.executar("INSERT INTO tbltitulares_telefones (codigo_titular, ddi, ddd, telefone, ramal, tipo) VALUES (?, '+55', '21', '33224411', '123', 'Comercial'), (?, '+55', '21', '988776655', NULL, 'Celular')", codigo, codigo);
        // The telephone window takes only the titular code, so no titular row is needed.
        TitularTelefone f = abrir(() -> new TitularTelefone(codigo));
        JTable t = (JTable) Apoio.campo(f, "tabela");
        Apoio.esperar(() -> t.getRowCount() == 2);
        selecionar(t, 0);
        assertEquals("123", Apoio.texto(f, "txtRamal"));
        // After row 0 filled "123", selecting the row with a NULL ramal must empty the field
        // rather than keep the previous value.
        selecionar(t, 1);
        assertEquals("", Apoio.texto(f, "txtRamal"));
    }

    @Test
    void visualizarTitularRemoveTutorHerdeiroERepresentante() throws Exception {
        String nome = "TITULAR " + Apoio.unico();
        // The titular is inserted directly with a second unique value as its code, and is found
        // again by its unique name.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, origem, situacao) VALUES (?, ?, 'Física', 'Nacional', 'REGULAR')", Apoio.unico(), nome);
        int id = num("SELECT id_titular FROM tbltitulares WHERE nome_completo = ?", nome);
        String[] tabelas = {"tbltitulares_tutores", "tbltitulares_herdeiros", "tbltitulares_representantes"};
        // One 'REMOVER' row goes into each of the three related tables, all keyed by id_titular.
        for (String tab : tabelas) Apoio.executar("INSERT INTO " + tab + " (id_titular, nome_completo) VALUES (?, 'REMOVER')", id);
        VisualizarTitular v = abrir(() -> new VisualizarTitular(id, Apoio.USUARIO, null));
        // Each pair links a table field to its remove button, in the same order as the tables
        // above.
        String[][] abas = {{"tabelaTutores", "btnExcluirTutor"}, {"tabelaHerdeiros", "btnExcluirHerdeiro"}, {"tabelaResp", "btnExcluirResp"}};
        // All three tables must show their row before edit mode starts.
        for (String[] aba : abas) { JTable t = (JTable) Apoio.campo(v, aba[0]); Apoio.esperar(() -> t.getRowCount() == 1); }
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        for (String[] aba : abas) {
            JTable t = (JTable) Apoio.campo(v, aba[0]);
            javax.swing.JButton remover = (javax.swing.JButton) Apoio.campo(v, aba[1]);
            selecionar(t, 0);
            // The remove button is clicked only after the selection has made it enabled.
            Apoio.esperar(remover::isEnabled);
            Apoio.clicar(remover);
            Apoio.dialogo(JOptionPane.YES_OPTION);
            // The row is confirmed gone from the window here, and from the database after the
            // loop.
            Apoio.esperar(() -> t.getRowCount() == 0);
        }
        for (String tab : tabelas) assertEquals(0, num("SELECT COUNT(*) FROM " + tab + " WHERE id_titular = ?", id));
    }

    // --- NovoContrato ---

    static NovoContrato contratoSalvo(String u) throws Exception {
        // The party is inserted directly so the contract's titular search can find it by its
        // unique name.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa) VALUES (?, ?, 'Física')", "T" + u, "PARTE " + u);
        NovoContrato c = Apoio.abrir(tela, NovoContrato.class);
        // Waits until the role combo has items, so the form has finished loading before a new
        // contract begins.
        Apoio.esperar(() -> ((JComboBox<?>) Apoio.campo(c, "cboPapelParte")).getItemCount() > 0);
        Apoio.clicar(Apoio.campo(c, "btnNovo"));
        Apoio.digitar(c, "txtDescricao", "OBJETO " + u);
        Apoio.clicar(Apoio.campo(c, "btnAddParte"));
        escolher(Apoio.janela(tela, ContratoBuscaTitular.class), "PARTE " + u);
        Apoio.clicar(Apoio.campo(c, "btnSalvar"));
        assertEquals("Contrato salvo com sucesso!", Apoio.dialogo());
        return c;
    }

    @Test
    void novoContratoEditaESalvaComNovoAnexoNoFtp() throws Exception {
        String u = Apoio.unico();
        NovoContrato c = contratoSalvo(u);
        // The id is read through the shown code because anexos and partes reference the contract
        // by id.
        int id = num("SELECT id FROM tblcontratos WHERE codigo = ?", Apoio.texto(c, "txtCodigo"));
        Apoio.clicar(Apoio.campo(c, "btnEditar"));
        Apoio.digitar(c, "txtDescricao", "OBJETO EDITADO " + u);
        // An empty temporary .pdf serves as the attachment; deleteOnExit removes the local copy
        // when the JVM ends.
        File anexo = Files.createTempFile("anexo", ".pdf").toFile();
        anexo.deleteOnExit();
        Apoio.clicar(Apoio.campo(c, "btnAddAnexo"));
        Apoio.escolherArquivo(anexo);
        Apoio.clicar(Apoio.campo(c, "btnSalvar"));
        assertEquals("Contrato salvo com sucesso!", Apoio.dialogo());
        assertEquals("OBJETO EDITADO " + u, Apoio.valor("SELECT objeto FROM tblcontratos WHERE id = ?", id));
        // Still exactly one party after the edit, so saving an edit must not duplicate the
        // parties.
        assertEquals(1, num("SELECT COUNT(*) FROM tblcontrato_partes WHERE id_contrato = ?", id));
        // The stored remote name is resolved under contratos/ inside Apoio.FTP. An existing file
        // there shows the upload happened.
        assertTrue(new File(Apoio.FTP, "contratos/" + Apoio.valor("SELECT nome_remoto FROM tblcontrato_anexos WHERE id_contrato = ?", id)).isFile());
    }

    @Test
    void novoContratoExcluiOSalvoComSuasPartes() throws Exception {
        NovoContrato c = contratoSalvo(Apoio.unico());
        int id = num("SELECT id FROM tblcontratos WHERE codigo = ?", Apoio.texto(c, "txtCodigo"));
        Apoio.clicar(Apoio.campo(c, "btnExcluir"));
        Apoio.dialogo(JOptionPane.YES_OPTION);
        // An emptied code marks the end of the deletion in the window.
        Apoio.esperar(() -> Apoio.texto(c, "txtCodigo").isEmpty());
        assertEquals(0, num("SELECT (SELECT COUNT(*) FROM tblcontratos WHERE id = ?) + (SELECT COUNT(*) FROM tblcontrato_partes WHERE id_contrato = ?)", id, id));
    }

    // --- VisualizarObraMusical ---

    @Test
    void visualizarObraGravaObraOriginalIAEReferencias() throws Exception {
        String u = Apoio.unico();
        // The same insert serves both works: "A" plus the suffix becomes the original and "B" the
        // one being edited.
        String sql = "INSERT INTO tblobras (codigo_obra, titulo, situacao, genero, tipo_obra, uso_ia) VALUES (?, ?, 'Liberada', 'MPB', 'Original', 'Não')";
        Apoio.executar(sql, "A" + u, "ORIGINAL " + u);
        Apoio.executar(sql, "B" + u, "DERIVADA " + u);
        int idOriginal = num("SELECT id FROM tblobras WHERE codigo_obra = ?", "A" + u), id = num("SELECT id FROM tblobras WHERE codigo_obra = ?", "B" + u);
        VisualizarObraMusical v = abrir(() -> new VisualizarObraMusical(id, Apoio.USUARIO, null));
        // Waits until the derived work's title is shown before editing.
        Apoio.esperar(() -> Apoio.texto(v, "txtTitulo").equals("DERIVADA " + u));
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        // The combos are set on the EDT. Apoio.campo throws checked exceptions, so they are
        // wrapped to fit the Runnable lambda.
        Apoio.naEdt(() -> { try {
            ((JComboBox<?>) Apoio.campo(v, "cboObraComposta")).setSelectedItem("Sim");
            ((JComboBox<?>) Apoio.campo(v, "cboUsoIA")).setSelectedItem("Parcial");
        } catch (Exception x) { throw new RuntimeException(x); } });
        Apoio.clicar(Apoio.campo(v, "btnBuscaObra"));
        // The original is chosen from the composite-work search, which should set
        // id_obra_original.
        escolher(Apoio.janela(tela, ObraMusicalBuscaObraComposta.class), "ORIGINAL " + u);

        // In the AI window a tool row is added with btnAdicionar, then btnConfirmar hands it back
        // to the work.
        Apoio.clicar(Apoio.campo(v, "btnIA"));
        ObraMusicalIA ia = Apoio.janela(tela, ObraMusicalIA.class);
        Apoio.digitar(ia, "txtFerramenta", "FERRAMENTA " + u);
        Apoio.digitar(ia, "txtPrompt", "PROMPT");
        Apoio.clicar(Apoio.campo(ia, "btnAdicionar"));
        Apoio.clicar(Apoio.campo(ia, "btnConfirmar"));

        // One authorial reference is added and confirmed the same way.
        Apoio.clicar(Apoio.campo(v, "btnReferenciaAutoral"));
        ObraMusicalReferenciaAutoral ref = Apoio.janela(tela, ObraMusicalReferenciaAutoral.class);
        Apoio.clicar(Apoio.campo(ref, "btnNovo"));
        Apoio.digitar(ref, "txtReferencia", "REF " + u);
        Apoio.clicar(Apoio.campo(ref, "btnConfirmar"));

        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Obra atualizada com sucesso!", Apoio.dialogo());
        // The three assertions check each part of the save: the original's id, the AI tool and the
        // reference, all keyed by the edited work's id.
        assertEquals(idOriginal, num("SELECT id_obra_original FROM tblobras WHERE id = ?", id));
        assertEquals("FERRAMENTA " + u, Apoio.valor("SELECT ferramenta FROM tblobras_ia WHERE id_obra = ?", id));
        assertEquals("REF " + u, Apoio.valor("SELECT referencia FROM tblobras_referenciaautoral WHERE id_obra = ?", id));

        VisualizarObraMusical reaberta = abrir(() -> new VisualizarObraMusical(id, Apoio.USUARIO, null));
        // A freshly opened view must show the original as code, " - ", title, for example "A123 -
        // ORIGINAL 123" for suffix 123.
        Apoio.esperar(() -> Apoio.texto(reaberta, "txtObraOriginal").equals("A" + u + " - ORIGINAL " + u));
    }

    // --- Fonogramas e distribuição ---

    @Test
    void visualizarFonogramaMostraAsObrasDoPoutPourri() throws Exception {
        String u = Apoio.unico();
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo) VALUES (?, ?)", "O" + u, "OBRA " + u);
        Apoio.executar("INSERT INTO tblpoutpourri (codigo_poutpourri, titulo) VALUES (?, ?)", "P" + u, "POUT " + u);
        int idPout = num("SELECT id FROM tblpoutpourri WHERE codigo_poutpourri = ?", "P" + u);
        // Links the work to the pout-pourri as its only item, looking the work's id up by code.
        Apoio.executar("INSERT INTO tblpoutpourri_itens (id_poutpourri, id_obra, n_execucoes) VALUES (?, (SELECT id FROM tblobras WHERE codigo_obra = ?), 1)", idPout, "O" + u);
        // The phonogram points only at the pout-pourri, so the view must reach the work through
        // the pout-pourri's items.
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_pout_pourri, tipo_gravacao, uso_ia) VALUES (?, ?, ?, 'Própria', 'Não')", "F" + u, "BR" + u, idPout);
        int idFono = num("SELECT id_fonograma FROM tblfonogramas WHERE codigo_fonograma = ?", "F" + u);
        VisualizarFonograma f = abrir(() -> new VisualizarFonograma(Apoio.USUARIO, idFono));
        // The view's table model is read directly; column 2 holds the work title.
        TableModel obras = (TableModel) Apoio.campo(f, "modelObrasRef");
        Apoio.esperar(() -> obras.getRowCount() == 1);
        assertEquals("OBRA " + u, obras.getValueAt(0, 2));
    }

    /** Intérprete e fonograma (de obra ou de pout-pourri) gravados como setup; devolve o título do fonograma. */
    static String fonograma(String u, boolean doPoutPourri) throws Exception {
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa) VALUES (?, ?, 'Física')", "T" + u, "INTERPRETE " + u);
        // The same code, "C" plus the suffix, and the same title go to a pout-pourri or to a work
        // depending on the flag.
        Apoio.executar(doPoutPourri ? "INSERT INTO tblpoutpourri (codigo_poutpourri, titulo) VALUES (?, ?)" : "INSERT INTO tblobras (codigo_obra, titulo) VALUES (?, ?)", "C" + u, "TITULO " + u);
        int id = num(doPoutPourri ? "SELECT id FROM tblpoutpourri WHERE codigo_poutpourri = ?" : "SELECT id FROM tblobras WHERE codigo_obra = ?", "C" + u);
        // The column name is chosen by the flag, and the interpreter's id is resolved from its
        // code in a subquery.
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, " + (doPoutPourri ? "id_pout_pourri" : "id_obra_musical")
                + ", id_interprete_principal) VALUES (?, ?, ?, (SELECT id_titular FROM tbltitulares WHERE codigo = ?))", "F" + u, "BR" + u, id, "T" + u);
        return "TITULO " + u;
    }

    @Test
    void novaDistribuicaoEscolheFonogramaDePoutPourriComoFaixa() throws Exception {
        String u = Apoio.unico(), titulo = fonograma(u, true);
        NovaDistribuicao d = Apoio.abrir(tela, NovaDistribuicao.class);
        Apoio.clicar(Apoio.campo(d, "btnBuscaFonograma"));
        escolher(Apoio.janela(tela, DistribuicaoBuscaFonograma.class), titulo);
        // The track title fills from the chosen phonogram's pout-pourri.
        Apoio.esperar(() -> Apoio.texto(d, "txtTituloFaixa").equals(titulo));
        // um fonograma sem obra nem pout-pourri (o cadastro só exige ISRC e intérprete) não tem título
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_interprete_principal) SELECT ?, ?, id_titular FROM tbltitulares WHERE codigo = ?", "S" + u, "BRS" + u, "T" + u);
        // This phonogram has no title, so it is searched by its code "S" plus the suffix. Its ISRC
        // must fill while the title stays empty.
        Apoio.clicar(Apoio.campo(d, "btnBuscaFonograma"));
        escolher(Apoio.janela(tela, DistribuicaoBuscaFonograma.class), "S" + u);
        Apoio.esperar(() -> Apoio.texto(d, "txtIsrcFaixa").equals("BRS" + u) && Apoio.texto(d, "txtTituloFaixa").isEmpty());
    }

    @Test
    void novaDistribuicaoGravaFaixaComoCover() throws Exception {
        String u = Apoio.unico();
        String titulo = fonograma(u, false);
        NovaDistribuicao d = Apoio.abrir(tela, NovaDistribuicao.class);
        // All five combos must have items before fields are filled, so the form has loaded its
        // lists.
        for (String cbo : new String[]{"cboTipoDistribuicao", "cboSituacao", "cboGeneroSecundario", "cboIdioma", "cboSeloProducao"})
            Apoio.esperar(() -> ((JComboBox<?>) Apoio.campo(d, cbo)).getItemCount() > 0);
        Apoio.digitar(d, "txtNomeDistribuicao", "DIST " + u);
        // The unique suffix is reused as the UPC.
        Apoio.digitar(d, "txtUpc", u);
        Apoio.clicar(Apoio.campo(d, "btnBuscaArtista"));
        escolher(Apoio.janela(tela, DistribuicaoBuscaTitularColetivo.class), "INTERPRETE " + u);
        Apoio.clicar(Apoio.campo(d, "btnBuscaFonograma"));
        escolher(Apoio.janela(tela, DistribuicaoBuscaFonograma.class), titulo);
        // An empty temporary .mp3 stands in as the track's audio.
        File audio = Files.createTempFile("faixa", ".mp3").toFile();
        audio.deleteOnExit();
        Apoio.clicar(Apoio.campo(d, "btnSelecionarAudio"));
        Apoio.escolherArquivo(audio);
        // The cover choice is made before btnAddFaixa, so it belongs to the track being added.
        Apoio.naEdt(() -> { try { ((JComboBox<?>) Apoio.campo(d, "cboCoverFaixa")).setSelectedItem("Sim"); } catch (Exception x) { throw new RuntimeException(x); } });
        Apoio.clicar(Apoio.campo(d, "btnAddFaixa"));
        Apoio.clicar(Apoio.campo(d, "btnSalvar"));
        assertEquals("Salvo com sucesso!", Apoio.dialogo());
        // is_cover is read through the distribution's unique name; 1 means the track was saved as
        // a cover.
        assertEquals(1, num("SELECT f.is_cover FROM tbldistribuicao_faixas f JOIN tbldistribuicoes d ON d.id = f.id_distribuicao WHERE d.nome_distribuicao = ?", "DIST " + u));
    }

    @Test
    void consultaFonogramasFechaNoBotaoFechar() throws Exception {
        ConsultaFonogramas c = Apoio.abrir(tela, ConsultaFonogramas.class);
        Apoio.clicar(Apoio.botao(c.getContentPane(), "Fechar"));
        // The test waits until the frame reports closed after Fechar is clicked.
        Apoio.esperar(c::isClosed);
    }
}
