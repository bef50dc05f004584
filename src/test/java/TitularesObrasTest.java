/*
 * End-to-end tests for the Swing windows that register rights holders, musical works, medleys
 * (pout-pourris) and recordings (fonogramas). Each test seeds rows with SQL and drives the
 * internal frames of one shared, logged-in TelaPrincipal through the Apoio helpers. It then checks
 * the result in the database tables, and for uploads in the files under the Apoio.FTP directory. A
 * per-test suffix from Apoio.unico() goes into every code, title and name, so searches and queries
 * pick out only that test's rows. The helpers titular, obra, escolher and abrirFonograma hold the
 * seeding and window steps that several tests repeat.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Titulares, obras, pout-pourris e fonogramas: cada janela do menu ao banco e ao FTP. */
public class TitularesObrasTest {

    static TelaPrincipal tela;

    /**
     * Logs in once for the whole class; each test then opens its own windows from this same main
     * frame.
     */
    @BeforeAll
    static void entrar() throws Exception { tela = Apoio.entrar(); }

    /**
     * Closes the frames a test leaves open, so the next test opens fresh windows instead of
     * meeting ones left in edit mode or holding old data.
     */
    @AfterEach
    void fecharJanelas() throws Exception { Apoio.fecharJanelas(tela); }

    /** Numa janela de busca: pesquisa o termo e escolhe a única linha com duplo clique. */
    static void escolher(JInternalFrame busca, String termo) throws Exception {
        // The producer search window uses different component names from the other search windows:
        // a "Buscar" button and a txtPesquisa field, where the others have "Pesquisar" and
        // txtBusca.
        boolean produtor = busca instanceof FonogramaBuscaProdutor;
        javax.swing.AbstractButton pesquisar = Apoio.botao(busca.getContentPane(), produtor ? "Buscar" : "Pesquisar");
        // Typing before the frame has its dbUrl set and the button enabled could race with the
        // frame's own setup, so the helper holds off until both are true.
        Apoio.esperar(() -> Apoio.campo(busca, "dbUrl") != null && pesquisar.isEnabled());
        Apoio.digitar(busca, produtor ? "txtPesquisa" : "txtBusca", termo);
        Apoio.clicar(pesquisar);
        JTable t = (JTable) Apoio.campo(busca, "tabela");
        // Exactly one row is required, and the test's unique suffix in the term is what makes that
        // hold; a search matching more rows never meets this condition.
        Apoio.esperar(() -> t.getRowCount() == 1);
        // Double-clicking the single row is how every search window hands its choice back to the
        // window that opened it.
        Apoio.duploClique(t, 0);
    }

    @Test
    void novoTitularSalvaEditaEGuardaPseudonimo() throws Exception {
        // The suffix makes the company, trade and pseudonym names unique, so the SELECTs below
        // each match only this test's record.
        String u = Apoio.unico();
        NovoTitular n = Apoio.abrir(tela, NovoTitular.class);
        // Saving an empty new record must stop at the name check before anything is written.
        Apoio.clicar(Apoio.campo(n, "btnNovo"));
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertEquals("Nome obrigatório.", Apoio.dialogo());
        // First save as a legal entity flagged as publisher; the query checks the person type,
        // trade name and is_editor=1 together.
        Apoio.clicar(Apoio.campo(n, "rdoJuridica"));
        Apoio.digitar(n, "txtNome", "EMPRESA " + u);
        Apoio.digitar(n, "txtNomeFantasia", "FANT " + u);
        Apoio.clicar(Apoio.campo(n, "chkEditora"));
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertTrue(Apoio.dialogo().startsWith("Salvo com sucesso"));
        // The code is read back from the form after the save and then serves as the key for every
        // later query on this holder.
        String codigo = Apoio.texto(n, "txtCodigo");
        assertEquals("Jurídica", Apoio.valor("SELECT tipo_pessoa FROM tbltitulares WHERE codigo=? AND nome_fantasia=? AND is_editor=1", codigo, "FANT " + u));
        // The same record is edited into a natural person, so the second check finds it by the
        // same code with the new name and type.
        Apoio.clicar(Apoio.campo(n, "btnEditar"));
        Apoio.clicar(Apoio.campo(n, "rdoFisica"));
        Apoio.digitar(n, "txtNome", "PESSOA " + u);
        Apoio.digitar(n, "txtNascimento", "01/02/1980");
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        // The save confirmation is only dismissed here; the stored birth date checked next is what
        // proves the save.
        Apoio.dialogo();
        assertEquals("01/02/1980", Apoio.valor("SELECT data_nascimento FROM tbltitulares WHERE codigo=? AND nome_completo=? AND tipo_pessoa='Física'", codigo, "PESSOA " + u));

        // The pseudonym window is opened from the holder form and saves against that holder; the
        // join through tbltitulares ties the pseudonym to the holder's code.
        Apoio.clicar(Apoio.campo(n, "btnPseudonimo"));
        TitularPseudonimos p = Apoio.janela(tela, TitularPseudonimos.class);
        Apoio.clicar(Apoio.campo(p, "btnNovo"));
        Apoio.digitar(p, "txtNomePseudonimo", "PSEUDO " + u);
        Apoio.clicar(Apoio.campo(p, "chkPrincipal"));
        Apoio.clicar(Apoio.campo(p, "btnSalvar"));
        // The new row appearing in the window's table marks the save as done before the database
        // is queried.
        Apoio.esperar(() -> ((JTable) Apoio.campo(p, "tabela")).getRowCount() == 1);
        assertEquals(1, ((Number) Apoio.valor("SELECT p.is_principal FROM tbltitulares_pseudonimos p JOIN tbltitulares t ON t.id_titular=p.id_titular WHERE t.codigo=? AND p.nome_pseudonimo=?", codigo, "PSEUDO " + u)).intValue());

        // The address window is also opened from the holder form, and its rows are keyed by
        // codigo_titular.
        Apoio.clicar(Apoio.campo(n, "btnEndereco"));
        TitularEndereco e = Apoio.janela(tela, TitularEndereco.class);
        Apoio.clicar(Apoio.campo(e, "btnNovo"));
        // Entering a CEP and leaving the field triggers the lookup; the test waits for the city
        // field to be filled before saving.
        ConsultasExternasTest.sairDoCep(e, "01310100");
        Apoio.esperar(() -> Apoio.texto(e, "txtCidade").equals("SÃO PAULO"));
        Apoio.clicar(Apoio.campo(e, "btnSalvar"));
        Apoio.esperar(() -> ((JTable) Apoio.campo(e, "tabela")).getRowCount() == 1);
        // Checks that the street and state filled by the lookup were stored for this holder.
        assertEquals("AVENIDA PAULISTA", Apoio.valor("SELECT logradouro FROM tbltitulares_enderecos WHERE codigo_titular=? AND uf='SP'", codigo));
        // um endereço sem CEP não fica com o CEP do anterior
        Apoio.clicar(Apoio.campo(e, "btnNovo"));
        // The second address gets a unique street so the query below can tell it apart from the
        // first row.
        Apoio.digitar(e, "txtEndereco", "RUA SEM CEP " + u);
        ConsultasExternasTest.sairDoCep(e, "");
        Apoio.clicar(Apoio.campo(e, "btnSalvar"));
        // Two rows in the table mean the second save finished; the stored CEP must then be the
        // empty string.
        Apoio.esperar(() -> ((JTable) Apoio.campo(e, "tabela")).getRowCount() == 2);
        assertEquals("", Apoio.valor("SELECT cep FROM tbltitulares_enderecos WHERE codigo_titular=? AND logradouro=?", codigo, "RUA SEM CEP " + u));
    }

    @Test
    void consultaTitularesAbreVisualizarQueSalvaTutorEObitoNoFtp() throws Exception {
        String u = Apoio.unico();
        // Seeds an author holder directly, with two external id columns that are checked later to
        // see that an edit from the viewer keeps them.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, cpf_cnpj, is_autor, situacao, sociedade, id_spotify, id_youtube) VALUES (?, ?, 'Física', ?, 1, 'REGULAR', 'AMAR', ?, ?)",
                "C" + u, "TITULAR " + u, "CPF" + u, "3WrFj" + u, "UCyT" + u);
        Object id = Apoio.valor("SELECT id_titular FROM tbltitulares WHERE codigo=?", "C" + u);
        // A principal pseudonym is seeded so the consultation can find the holder by pseudonym
        // rather than by name.
        Apoio.executar("INSERT INTO tbltitulares_pseudonimos (id_titular, nome_pseudonimo, is_principal) VALUES (?, ?, 1)", id, "APELIDO " + u);
        ConsultaTitulares c = Apoio.abrir(tela, ConsultaTitulares.class);
        // Choosing the pseudonym option makes the typed text match the pseudonym row instead of
        // the holder's name.
        Apoio.clicar(Apoio.campo(c, "rdoPseudonimo"));
        Apoio.digitar(c, "txtBusca", "APELIDO " + u);
        Apoio.clicar(Apoio.botao(c.getContentPane(), "Pesquisar"));
        JTable t = (JTable) Apoio.campo(c, "tabela");
        Apoio.esperar(() -> t.getRowCount() == 1);
        Apoio.duploClique(t, 0);
        // Double-clicking the result opens the holder viewer; the test waits until its name field
        // shows the seeded name, meaning the data has loaded.
        VisualizarTitular v = Apoio.janela(tela, VisualizarTitular.class);
        Apoio.esperar(() -> Apoio.texto(v, "txtNome").equals("TITULAR " + u));

        // In edit mode the tutor is saved with its own button, before the main save, and is
        // checked in tbltitulares_tutores at once.
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.digitar(v, "txtNome", "MUDADO " + u);
        Apoio.digitar(v, "txtNomeTutor", "TUTOR " + u);
        Apoio.clicar(Apoio.campo(v, "btnSalvarTutor"));
        Apoio.esperar(() -> ((JTable) Apoio.campo(v, "tabelaTutores")).getRowCount() == 1);
        assertEquals("TUTOR " + u, Apoio.valor("SELECT nome_completo FROM tbltitulares_tutores WHERE id_titular=?", id));
        // A real one-page PDF is written with PDFBox, so the uploaded copy has a known non-zero
        // length to compare.
        File pdf = File.createTempFile("obito", ".pdf");
        try (PDDocument d = new PDDocument()) { d.addPage(new org.apache.pdfbox.pdmodel.PDPage()); d.save(pdf); }
        Apoio.digitar(v, "txtAnoObito", "2020");
        Apoio.clicar(Apoio.campo(v, "btnSelecionarObito"));
        Apoio.escolherArquivo(pdf);
        // The death record is saved with its own button while the form stays in edit mode.
        Apoio.clicar(Apoio.campo(v, "btnSalvarObito"));
        assertEquals("Registro de óbito salvo com sucesso!", Apoio.dialogo());
        // The stored file name is the link between the database row and the file under the obitos
        // folder of the FTP directory; equal lengths show the upload arrived whole.
        String nome = (String) Apoio.valor("SELECT nome_arquivo FROM tbltitulares_obitos WHERE id_titular=? AND ano_obito=2020", id);
        assertEquals(pdf.length(), new File(Apoio.FTP, "obitos/" + nome).length());
        // The main save runs after the death record; the queries check the new name and an empty
        // sexo, and that the two external ids survived the edit.
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Titular atualizado!", Apoio.dialogo());
        assertEquals("MUDADO " + u, Apoio.valor("SELECT nome_completo FROM tbltitulares WHERE id_titular=? AND sexo=''", id));
        assertEquals("3WrFj" + u + " UCyT" + u, Apoio.valor("SELECT CONCAT(id_spotify, ' ', id_youtube) FROM tbltitulares WHERE id_titular=?", id));
        // The row in the consultation window must follow the rename without a new search.
        Apoio.esperar(() -> t.getValueAt(0, 2).equals("MUDADO " + u));
        // A second file is chosen and the edit cancelled; the later year-only save must not upload
        // this pending file.
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.clicar(Apoio.campo(v, "btnSelecionarObito"));
        Apoio.escolherArquivo(File.createTempFile("outro", ".pdf"));
        Apoio.clicar(Apoio.campo(v, "btnCancelar"));
        // Only the year changes here. The same file name found under the new year shows the
        // existing death record was updated, not duplicated, and that the cancelled file was not
        // sent.
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.digitar(v, "txtAnoObito", "2021");
        Apoio.clicar(Apoio.campo(v, "btnSalvarObito"));
        assertEquals("Registro de óbito salvo com sucesso!", Apoio.dialogo());
        assertEquals(nome, Apoio.valor("SELECT nome_arquivo FROM tbltitulares_obitos WHERE id_titular=? AND ano_obito=2021", id));
        // The PDF viewer downloads the stored file; comparing its length with the original proves
        // the round trip through the FTP directory.
        Apoio.clicar(Apoio.campo(v, "btnVisualizarObito"));
        VisualizadorPDF pdfTela = Apoio.janela(tela, VisualizadorPDF.class);
        Apoio.esperar(() -> Apoio.campo(pdfTela, "arquivoBaixado") instanceof File b && b.length() == pdf.length());
        Thread.sleep(1000); // sem leitor de PDF no Xvfb, abrir o arquivo responde com um aviso: fecha-o
        // Runs on the event thread and disposes every showing JDialog, which clears the notice
        // described above.
        Apoio.naEdt(() -> { for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof javax.swing.JDialog && w.isShowing()) w.dispose(); });
    }

    /**
     * Seeds a natural-person author with code "T" plus the suffix and returns its generated id, as
     * whatever type the driver gives back.
     */
    static Object titular(String u) throws Exception {
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, situacao, sociedade, is_autor) VALUES (?, ?, 'Física', 'REGULAR', 'AMAR', 1)", "T" + u, "AUTOR " + u);
        return Apoio.valor("SELECT id_titular FROM tbltitulares WHERE codigo=?", "T" + u);
    }

    @Test
    void novaObraMusicalGravaTitularesIAReferenciasOriginalESubtitulos() throws Exception {
        String u = Apoio.unico();
        Object idTitular = titular(u);
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo) VALUES (?, ?)", "OR" + u, "ORIGINAL " + u);
        NovaObraMusical n = Apoio.abrir(tela, NovaObraMusical.class);
        Apoio.clicar(Apoio.campo(n, "btnNovo"));
        // The checks run in order: an empty title is rejected first, and once a title is typed the
        // missing holder is rejected next.
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertEquals("Título é obrigatório.", Apoio.dialogo());
        Apoio.digitar(n, "txtTitulo", "OBRA " + u);
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertEquals("Adicione ao menos um Titular.", Apoio.dialogo());

        // The holders window opens its own search window from the toolbar; escolher finds the
        // seeded author there and returns it to this window.
        Apoio.clicar(Apoio.campo(n, "btnTitulares"));
        ObraMusicalTitulares t = Apoio.janela(tela, ObraMusicalTitulares.class);
        Apoio.clicar(Apoio.campo(t, "btnNovo"));
        Apoio.clicar(Apoio.campo(t, "btnBuscarToolbar"));
        escolher(Apoio.janela(tela, ObraMusicalBuscaTitular.class), "AUTOR " + u);
        // Categories load into the combo asynchronously, so the test waits for at least one before
        // picking the first.
        JComboBox<?> cat = (JComboBox<?>) Apoio.campo(t, "cboCategoria");
        Apoio.esperar(() -> cat.getItemCount() > 0);
        Apoio.naEdt(() -> cat.setSelectedIndex(0));
        Apoio.clicar(Apoio.campo(t, "btnConfirmar"));
        JTable autores = (JTable) Apoio.campo(t, "tabela");
        // Clearing first makes the selection of row 0 a real change even if it was already
        // selected, since reselecting the same row fires no selection event; Edit and Delete must
        // then be enabled.
        Apoio.naEdt(() -> { autores.clearSelection(); autores.setRowSelectionInterval(0, 0); });
        assertTrue(((AbstractButton) Apoio.campo(t, "btnEditar")).isEnabled() && ((AbstractButton) Apoio.campo(t, "btnExcluir")).isEnabled());
        // With one author, the split gives that author the whole share, so the 100.0 asserted
        // below is what a single-row split must give.
        Apoio.clicar(Apoio.campo(t, "btnRateio"));
        Apoio.clicar(Apoio.campo(t, "btnFechar"));

        // Selecting "Parcial" for AI use is what the stored uso_ia is checked against; the AI
        // details window then adds one tool and prompt.
        JComboBox<?> usoIA = (JComboBox<?>) Apoio.campo(n, "cboUsoIA");
        Apoio.naEdt(() -> usoIA.setSelectedItem("Parcial"));
        Apoio.clicar(Apoio.campo(n, "btnIA"));
        ObraMusicalIA ia = Apoio.janela(tela, ObraMusicalIA.class);
        Apoio.digitar(ia, "txtFerramenta", "FERRAMENTA " + u);
        Apoio.digitar(ia, "txtPrompt", "um prompt");
        Apoio.clicar(Apoio.campo(ia, "btnAdicionar"));
        Apoio.clicar(Apoio.campo(ia, "btnConfirmar"));

        Apoio.clicar(Apoio.campo(n, "btnReferenciaAutoral"));
        ObraMusicalReferenciaAutoral r = Apoio.janela(tela, ObraMusicalReferenciaAutoral.class);
        Apoio.clicar(Apoio.campo(r, "btnNovo"));
        Apoio.digitar(r, "txtReferencia", "ref " + u);
        // The reference is typed in lower case, yet the stored value checked below is the
        // upper-case form, so the text is upper-cased on the way to the table.
        Apoio.clicar(Apoio.campo(r, "btnConfirmar"));
        Apoio.clicar(Apoio.campo(r, "btnFechar"));

        // "Sim" for a composite work comes before the search for the original work; the original's
        // id is then stored in id_obra_original.
        JComboBox<?> composta = (JComboBox<?>) Apoio.campo(n, "cboObraComposta");
        Apoio.naEdt(() -> composta.setSelectedItem("Sim"));
        Apoio.clicar(Apoio.campo(n, "btnBuscaObra"));
        escolher(Apoio.janela(tela, ObraMusicalBuscaObraComposta.class), "ORIGINAL " + u);
        Apoio.digitar(n, "txtSubtituloInput", "SUB " + u);
        Apoio.clicar(Apoio.campo(n, "btnAddSub"));
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertEquals("Obra cadastrada com sucesso!", Apoio.dialogo());

        // The self-join checks in one query that the new work points at the seeded original's code
        // and kept the "Parcial" AI value.
        Object id = Apoio.valor("SELECT o.id FROM tblobras o JOIN tblobras o2 ON o.id_obra_original=o2.id WHERE o.titulo=? AND o2.codigo_obra=? AND o.uso_ia='Parcial'", "OBRA " + u, "OR" + u);
        assertEquals(100.0, ((Number) Apoio.valor("SELECT porcentagem FROM tblobras_autores WHERE id_obra=? AND id_titular=?", id, idTitular)).doubleValue());
        assertEquals("FERRAMENTA " + u, Apoio.valor("SELECT ferramenta FROM tblobras_ia WHERE id_obra=?", id));
        assertEquals("REF " + u.toUpperCase(), Apoio.valor("SELECT referencia FROM tblobras_referenciaautoral WHERE id_obra=?", id));
        assertEquals("SUB " + u, Apoio.valor("SELECT subtitulo FROM tblobras_subtitulos WHERE id_obra=?", id));
    }

    @Test
    void consultaObrasMostraTitularesEAbreObraQueSalvaEAbreOFonograma() throws Exception {
        String u = Apoio.unico();
        Object idTitular = titular(u);
        // Seeds a released work with one author holding 100 percent and one recording, so each
        // related table in the viewers has exactly one row.
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo, genero, tipo_obra, uso_ia, situacao) VALUES (?, ?, 'MPB', 'Original', 'Não', 'Liberada')", "CO" + u, "OBRA " + u);
        Object idObra = Apoio.valor("SELECT id FROM tblobras WHERE codigo_obra=?", "CO" + u);
        Apoio.executar("INSERT INTO tblobras_autores (id_obra, id_titular, categoria, porcentagem) VALUES (?, ?, 'AUTOR', 100)", idObra, idTitular);
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_obra_musical, tipo_gravacao) VALUES (?, ?, ?, 'Própria')", "F" + u, "BR" + u, idObra);
        ConsultaObras c = Apoio.abrir(tela, ConsultaObras.class);
        Apoio.clicar(Apoio.campo(c, "rdoCodigo"));
        Apoio.digitar(c, "txtBusca", "CO" + u);
        Apoio.clicar(Apoio.botao(c.getContentPane(), "Pesquisar"));
        JTable obras = (JTable) Apoio.campo(c, "tabelaObras"), titulares = (JTable) Apoio.campo(c, "tabelaTitulares");
        Apoio.esperar(() -> obras.getRowCount() == 1);
        // Double-clicking the work fills the holders table of the consultation and opens the work
        // viewer; the holder check waits for the seeded author's name.
        Apoio.duploClique(obras, 0);
        Apoio.esperar(() -> titulares.getRowCount() == 1 && titulares.getValueAt(0, 0).toString().contains("AUTOR " + u));

        VisualizarObraMusical v = Apoio.janela(tela, VisualizarObraMusical.class);
        Apoio.esperar(() -> Apoio.texto(v, "txtTitulo").equals("OBRA " + u));
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.digitar(v, "txtTitulo", "OBRA NOVA " + u);
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Obra atualizada com sucesso!", Apoio.dialogo());
        assertEquals("OBRA NOVA " + u, Apoio.valor("SELECT titulo FROM tblobras WHERE id=?", idObra));
        // After the title edit the author row must still point at the same holder, so saving the
        // work keeps its authors.
        assertEquals(idTitular, Apoio.valor("SELECT id_titular FROM tblobras_autores WHERE id_obra=?", idObra));
        // Column 2 of the consultation results must show the new title without another search.
        Apoio.esperar(() -> obras.getValueAt(0, 2).toString().contains("OBRA NOVA"));

        // The recordings table in the work viewer lists the seeded recording; double-clicking it
        // opens the recording viewer on its code.
        JTable fonos = (JTable) Apoio.campo(v, "tblFonogramas");
        Apoio.esperar(() -> fonos.getRowCount() == 1);
        Apoio.duploClique(fonos, 0);
        VisualizarFonograma f = Apoio.janela(tela, VisualizarFonograma.class);
        Apoio.esperar(() -> Apoio.texto(f, "txtCodigo").equals("F" + u));
    }

    /**
     * Seeds a released original work with the given code and title and returns its generated id.
     */
    static Object obra(String codigo, String titulo) throws Exception {
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo, genero, tipo_obra, uso_ia, situacao) VALUES (?, ?, 'MPB', 'Original', 'Não', 'Liberada')", codigo, titulo);
        return Apoio.valor("SELECT id FROM tblobras WHERE codigo_obra=?", codigo);
    }

    @Test
    void novoPoutPourriRecusaObraRepetidaCalculaESalva() throws Exception {
        String u = Apoio.unico();
        Object a = obra("PA" + u, "PRIMEIRA " + u), b = obra("PB" + u, "SEGUNDA " + u);
        NovoPoutPourri n = Apoio.abrir(tela, NovoPoutPourri.class);
        Apoio.clicar(Apoio.campo(n, "btnNovo"));
        Apoio.digitar(n, "txtTitulo", "POUT " + u);
        JTable t = (JTable) Apoio.campo(n, "tblObras");
        // The first work is added twice on purpose; the assertion below requires the table to keep
        // only two rows, one per distinct work.
        for (String obra : new String[]{"PRIMEIRA " + u, "PRIMEIRA " + u, "SEGUNDA " + u}) {
            Apoio.clicar(Apoio.campo(n, "btnAdicionarObra"));
            escolher(Apoio.janela(tela, PoutPourriBuscaObra.class), obra);
        }
        assertEquals(2, (int) Apoio.naEdt(t::getRowCount));
        // Row 0 gets 2 executions of 1:30 and row 1 a 2:00 duration with its count left as is. The
        // total 00:05:00 follows if row 1 counts once: 2 × 90 s + 120 s = 300 s.
        Apoio.naEdt(() -> { t.setValueAt("2", 0, 3); t.setValueAt("00:01:30", 0, 4); t.setValueAt("00:02:00", 1, 4); });
        Apoio.clicar(Apoio.campo(n, "btnSomarDuracao"));
        assertEquals("00:05:00", Apoio.texto(n, "txtDuracaoTotal"));
        Apoio.clicar(Apoio.campo(n, "btnSalvar"));
        assertEquals("Pout-Pourri salvo com sucesso!", Apoio.dialogo());
        // The saved medley is found by title and total, which also checks that the sum was stored.
        Object id = Apoio.valor("SELECT id FROM tblpoutpourri WHERE titulo=? AND duracao_total='00:05:00'", "POUT " + u);
        // Each item row keeps its own execution count and duration, checked per work id.
        assertEquals(2, ((Number) Apoio.valor("SELECT n_execucoes FROM tblpoutpourri_itens WHERE id_poutpourri=? AND id_obra=? AND duracao_item='00:01:30'", id, a)).intValue());
        assertEquals("00:02:00", Apoio.valor("SELECT duracao_item FROM tblpoutpourri_itens WHERE id_poutpourri=? AND id_obra=?", id, b));
        // Remover a obra cuja célula está em edição não passa o valor digitado à obra seguinte
        Apoio.clicar(Apoio.campo(n, "btnEditar"));
        // The edit starts on row 0 and is not committed before that row is removed; the surviving
        // row, now row 0, must still show its own 00:02:00.
        Apoio.naEdt(() -> { t.setRowSelectionInterval(0, 0); t.editCellAt(0, 4); ((JTextComponent) t.getEditorComponent()).setText("00:09:00"); });
        Apoio.clicar(Apoio.campo(n, "btnRemoverObra"));
        assertEquals("00:02:00", Apoio.naEdt(() -> t.getValueAt(0, 4)));
    }

    @Test
    void visualizarPoutPourriAcrescentaObraSalvaEAbreAObra() throws Exception {
        String u = Apoio.unico();
        Object a = obra("VA" + u, "PRIMEIRA " + u), b = obra("VB" + u, "SEGUNDA " + u);
        // Seeds a medley with one item of 3:00 and one execution, which the total later builds on.
        Apoio.executar("INSERT INTO tblpoutpourri (codigo_poutpourri, titulo, duracao_total) VALUES (?, ?, '00:03:00')", "P" + u, "POUT " + u);
        Object id = Apoio.valor("SELECT id FROM tblpoutpourri WHERE codigo_poutpourri=?", "P" + u);
        Apoio.executar("INSERT INTO tblpoutpourri_itens (id_poutpourri, id_obra, n_execucoes, duracao_item) VALUES (?, ?, 1, '00:03:00')", id, a);
        ConsultaPoutPourris c = Apoio.abrir(tela, ConsultaPoutPourris.class);
        Apoio.digitar(c, "txtBusca", "POUT " + u);
        Apoio.clicar(Apoio.botao(c.getContentPane(), "Pesquisar"));
        JTable lista = (JTable) Apoio.campo(c, "tabelaPout");
        Apoio.esperar(() -> lista.getRowCount() == 1);
        Apoio.duploClique(lista, 0);
        VisualizarPoutPourri v = Apoio.janela(tela, VisualizarPoutPourri.class);
        JTable t = (JTable) Apoio.campo(v, "tblObras");
        Apoio.esperar(() -> t.getRowCount() == 1);
        // Double-clicking an item in the medley viewer opens that work's viewer, checked by its
        // title.
        Apoio.duploClique(t, 0);
        VisualizarObraMusical o = Apoio.janela(tela, VisualizarObraMusical.class);
        Apoio.esperar(() -> Apoio.texto(o, "txtTitulo").equals("PRIMEIRA " + u));
        Apoio.clicar(Apoio.campo(v, "btnAdicionarObra"));
        escolher(Apoio.janela(tela, PoutPourriBuscaObra.class), "SEGUNDA " + u);
        // Remover a última obra com a célula em edição não deixa o editor preso numa linha que já não existe
        Apoio.naEdt(() -> { t.setRowSelectionInterval(1, 1); t.editCellAt(1, 4); ((JTextComponent) t.getEditorComponent()).setText("00:09:00"); });
        Apoio.clicar(Apoio.campo(v, "btnRemoverObra"));
        assertFalse(Apoio.naEdt(t::isEditing));
        // The second work is added again after the removal, so the table has two rows for the sum.
        Apoio.clicar(Apoio.campo(v, "btnAdicionarObra"));
        escolher(Apoio.janela(tela, PoutPourriBuscaObra.class), "SEGUNDA " + u);
        Apoio.naEdt(() -> t.setValueAt("00:01:00", 1, 4));
        // One item of 3:00 plus a new item of 1:00 counted once gives 00:04:00, which is checked
        // both in the field and in duracao_total.
        Apoio.clicar(Apoio.campo(v, "btnSomarDuracao"));
        assertEquals("00:04:00", Apoio.texto(v, "txtDuracaoTotal"));
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Pout-Pourri atualizado com sucesso!", Apoio.dialogo());
        assertEquals("00:04:00", Apoio.valor("SELECT duracao_total FROM tblpoutpourri WHERE id=?", id));
        assertEquals("00:01:00", Apoio.valor("SELECT duracao_item FROM tblpoutpourri_itens WHERE id_poutpourri=? AND id_obra=?", id, b));
        // Um número de execuções ainda em edição é salvo sem Enter
        Apoio.naEdt(() -> { t.editCellAt(1, 3); ((JTextComponent) t.getEditorComponent()).setText("3"); });
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Pout-Pourri atualizado com sucesso!", Apoio.dialogo());
        assertEquals(3, ((Number) Apoio.valor("SELECT n_execucoes FROM tblpoutpourri_itens WHERE id_poutpourri=? AND id_obra=?", id, b)).intValue());
    }

    @Test
    void consultaFonogramasFiltraEAbreFonogramaQueTrocaProdutorIAEArquivo() throws Exception {
        String u = Apoio.unico(), isrc = "BR" + u;
        Object interprete = titular(u);
        // The producer is seeded as a legal entity with is_produtor=1, so the producer search can
        // find it.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, is_produtor) VALUES (?, ?, 'Jurídica', 1)", "PR" + u, "PRODUTORA " + u);
        Object obra = obra("FO" + u, "OBRA " + u);
        // The recording starts with status "Pendente", no third-party producer, no medley and no
        // file, which the COALESCE check below relies on.
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_obra_musical, id_interprete_principal, situacao, tipo_gravacao, nacional, pais_origem, pais_emissao, genero, tipo_midia, classificacao, uso_ia)"
                + " VALUES (?, ?, ?, ?, 'Pendente', 'Própria', 1, 'BRASIL', 'BRASIL', 'MPB', 'DIGITAL', 'COMERCIAL', 'Não')", "F" + u, isrc, obra, interprete);
        Object id = Apoio.valor("SELECT id_fonograma FROM tblfonogramas WHERE isrc=?", isrc);
        Apoio.executar("INSERT INTO tblpoutpourri (codigo_poutpourri, titulo) VALUES (?, ?)", "P" + u, "POUT " + u);
        Object pout = Apoio.valor("SELECT id FROM tblpoutpourri WHERE codigo_poutpourri=?", "P" + u);
        Apoio.executar("INSERT INTO tbldistribuicoes (nome_distribuicao) VALUES (?)", "DIST " + u);
        Object dist = Apoio.valor("SELECT id FROM tbldistribuicoes WHERE nome_distribuicao=?", "DIST " + u);
        // One distribution track points at this recording, so the recording viewer has one row in
        // its distribution table.
        Apoio.executar("INSERT INTO tbldistribuicao_faixas (id_distribuicao, numero_faixa, id_fonograma_origem) VALUES (?, 1, ?)", dist, id);

        ConsultaFonogramas c = Apoio.abrir(tela, ConsultaFonogramas.class);
        JTable lista = (JTable) Apoio.campo(c, "tabela");
        JComboBox<?> situacao = (JComboBox<?>) Apoio.campo(c, "cboFiltroSituacao");
        // The status filter loads asynchronously; more than one item means the options are ready
        // to be selected.
        Apoio.esperar(() -> situacao.getItemCount() > 1);
        Apoio.digitar(c, "txtPesquisa", isrc);
        Apoio.naEdt(() -> situacao.setSelectedItem("Liberado"));
        Apoio.clicar(Apoio.campo(c, "btnBuscar"));
        // A fixed pause is used because waiting for zero rows cannot tell a finished search from
        // one that has not returned yet.
        Thread.sleep(500);
        // Under "Liberado" the pending recording must be filtered out, even with its ISRC typed
        // in.
        assertEquals(0, (int) Apoio.naEdt(lista::getRowCount));
        Apoio.naEdt(() -> situacao.setSelectedItem("Pendente"));
        Apoio.clicar(Apoio.campo(c, "btnBuscar"));
        Apoio.esperar(() -> lista.getRowCount() == 1);
        VisualizarFonograma semProdutor = abrirFonograma(lista, isrc);
        // A file is attached and then the edit cancelled; the attachment must not survive into the
        // later save.
        Apoio.clicar(Apoio.campo(semProdutor, "btnEditar"));
        Apoio.clicar(Apoio.campo(semProdutor, "btnAnexar"));
        Apoio.escolherArquivo(File.createTempFile("cancelado", ".pdf"));
        Apoio.clicar(Apoio.campo(semProdutor, "btnCancelar"));
        Apoio.clicar(Apoio.campo(semProdutor, "btnEditar"));
        // Day 32 does not exist, so the save must stop with the format message; clearing the field
        // then lets the save go through.
        Apoio.digitar(semProdutor, "txtDataGravacao", "32/10/2025");
        Apoio.clicar(Apoio.campo(semProdutor, "btnSalvar"));
        assertEquals("Data inválida. Informe no formato dd/MM/aaaa.", Apoio.dialogo());
        Apoio.digitar(semProdutor, "txtDataGravacao", "");
        Apoio.clicar(Apoio.campo(semProdutor, "btnSalvar"));
        assertEquals("Registro atualizado com sucesso!", Apoio.dialogo());
        // All three columns being null shows the cancelled attachment was not stored and no
        // producer or medley was set.
        assertNull(Apoio.valor("SELECT COALESCE(id_produtor_terceiro, id_pout_pourri, nome_arquivo_remoto) FROM tblfonogramas WHERE id_fonograma=?", id));
        // The viewer closes after a successful save, and the next step reopens it from the list.
        Apoio.esperar(() -> !semProdutor.isVisible());

        VisualizarFonograma v = abrirFonograma(lista, isrc);
        // The distribution table in the recording viewer opens the distribution viewer on a
        // double-click, checked by its name.
        JTable dists = (JTable) Apoio.campo(v, "tblDistribuicaoRef");
        Apoio.esperar(() -> dists.getRowCount() == 1);
        Apoio.duploClique(dists, 0);
        VisualizarDistribuicao d = Apoio.janela(tela, VisualizarDistribuicao.class);
        Apoio.esperar(() -> Apoio.texto(d, "txtNomeDistribuicao").equals("DIST " + u));

        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        JComboBox<?> gravacao = (JComboBox<?>) Apoio.campo(v, "cboTipoGravacao"), ia = (JComboBox<?>) Apoio.campo(v, "cboUsoIA");
        // Switching to third-party recording enables the producer search; AI "Sim" enables the AI
        // details button used below.
        Apoio.naEdt(() -> { gravacao.setSelectedItem("Terceiros"); ia.setSelectedItem("Sim"); });
        Apoio.clicar(Apoio.campo(v, "btnBuscaProdutor"));
        escolher(Apoio.janela(tela, FonogramaBuscaProdutor.class), "PRODUTORA " + u);
        JComboBox<?> tipo = (JComboBox<?>) Apoio.campo(v, "cboTipoFonograma");
        // With the type set to medley, the same search button opens the medley search instead of
        // the work search.
        Apoio.naEdt(() -> tipo.setSelectedItem("Pot-Pourri"));
        Apoio.clicar(Apoio.campo(v, "btnBuscaObra"));
        escolher(Apoio.janela(tela, FonogramaBuscaPoutPourri.class), "POUT " + u);
        Apoio.clicar(Apoio.campo(v, "btnBuscaInterprete"));
        // The producer is also chosen as main performer, which the query below checks as
        // id_interprete_principal equal to id_produtor_terceiro.
        escolher(Apoio.janela(tela, FonogramaBuscaTitular.class), "PRODUTORA " + u);
        Apoio.clicar(Apoio.campo(v, "btnDetalharIA"));
        FonogramaIA telaIA = Apoio.janela(tela, FonogramaIA.class);
        Apoio.digitar(telaIA, "txtElemento", "VOZ");
        Apoio.digitar(telaIA, "txtFerramenta", "FERRAMENTA " + u);
        Apoio.clicar(Apoio.campo(telaIA, "btnAdicionar"));
        Apoio.clicar(Apoio.campo(telaIA, "btnConfirmar"));
        // A small text file with an mp3 suffix is enough to compare the uploaded bytes.
        File mp3 = File.createTempFile("fono", ".mp3");
        Files.writeString(mp3.toPath(), "ID3 " + u);
        Apoio.clicar(Apoio.campo(v, "btnAnexar"));
        Apoio.escolherArquivo(mp3);
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Registro atualizado com sucesso!", Apoio.dialogo());

        // One query checks that the producer link, the "Terceiros" type, the cleared work link,
        // the medley link and the performer were all saved together.
        assertEquals("PRODUTORA " + u, Apoio.valor("SELECT t.nome_completo FROM tblfonogramas f JOIN tbltitulares t ON t.id_titular=f.id_produtor_terceiro WHERE f.id_fonograma=? AND f.tipo_gravacao='Terceiros' AND f.id_obra_musical IS NULL AND f.id_pout_pourri=? AND f.id_interprete_principal=f.id_produtor_terceiro", id, pout));
        // The AI rows are keyed by the recording's code, not by its id.
        assertEquals("FERRAMENTA " + u, Apoio.valor("SELECT ferramenta_ia FROM tblfonogramas_ia WHERE codigo_fonograma=?", "F" + u));
        String arquivo = (String) Apoio.valor("SELECT nome_arquivo_remoto FROM tblfonogramas WHERE id_fonograma=?", id);
        assertTrue(arquivo.endsWith(".mp3"));
        // The remote file name keeps the .mp3 suffix, and the copy under the fonograma folder must
        // match what was written.
        assertEquals("ID3 " + u, Files.readString(new File(Apoio.FTP, "fonograma/" + arquivo).toPath()));

        Apoio.esperar(() -> !v.isVisible());
        VisualizarFonograma semAnexo = abrirFonograma(lista, isrc);
        Apoio.clicar(Apoio.campo(semAnexo, "btnEditar"));
        // Removing the attachment and saving must set the stored file name back to null.
        Apoio.clicar(Apoio.campo(semAnexo, "btnRemoverAnexo"));
        Apoio.clicar(Apoio.campo(semAnexo, "btnSalvar"));
        assertEquals("Registro atualizado com sucesso!", Apoio.dialogo());
        assertNull(Apoio.valor("SELECT nome_arquivo_remoto FROM tblfonogramas WHERE id_fonograma=?", id));

        // a leitura dos dados de IA falha: o erro aparece e não se salva por cima do que não foi lido
        Apoio.esperar(() -> !semAnexo.isVisible());
        VisualizarFonograma semIA;
        // Renaming the table makes the viewer's read of the AI data fail; the finally block
        // renames it back so the later steps and other tests find it.
        Apoio.executar("RENAME TABLE tblfonogramas_ia TO tblfonogramas_ia_fora");
        try {
            Apoio.duploClique(lista, 0);
            assertTrue(Apoio.dialogo().startsWith("Erro ao carregar dados: "));
            semIA = Apoio.janela(tela, VisualizarFonograma.class);
            // After the failed load, neither Edit nor Save may be enabled, so a save cannot
            // overwrite the AI data that was not read.
            assertFalse(((AbstractButton) Apoio.campo(semIA, "btnEditar")).isEnabled() || ((AbstractButton) Apoio.campo(semIA, "btnSalvar")).isEnabled());
        } finally {
            Apoio.executar("RENAME TABLE tblfonogramas_ia_fora TO tblfonogramas_ia");
        }
        // With the table restored, pressing Cancel is expected to make Edit available again.
        Apoio.clicar(Apoio.campo(semIA, "btnCancelar"));
        Apoio.esperar(() -> ((AbstractButton) Apoio.campo(semIA, "btnEditar")).isEnabled());
    }

    /**
     * Opens the first row of the consultation list and waits until the viewer shows the expected
     * ISRC, so callers get a window with its data loaded; the list must hold that recording in row
     * 0.
     */
    private VisualizarFonograma abrirFonograma(JTable lista, String isrc) throws Exception {
        Apoio.duploClique(lista, 0);
        VisualizarFonograma v = Apoio.janela(tela, VisualizarFonograma.class);
        Apoio.esperar(() -> Apoio.texto(v, "txtIsrc").equals(isrc));
        return v;
    }
}
