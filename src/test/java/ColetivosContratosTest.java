/*
 * End-to-end tests for collectives and contracts. Each test seeds titulares and records directly
 * in the MySQL database through Apoio, logs in through the real main window, and fills forms,
 * picker windows and consultation tables by reaching their private fields. It then checks both the
 * confirmation dialog text and the rows the program wrote. Every name and code carries a fresh
 * Apoio.unico() suffix, so that searches and SELECTs by name or code pick out only this run's rows
 * in a shared, never-cleared database.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JInternalFrame;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Coletivos e contratos, pelos buscadores de titular (o relatório por titular está em RelatorioColetivosTest). */
public class ColetivosContratosTest {

    /**
     * Inserts a titular straight into the database and returns its generated id_titular. The id is
     * found by reading the row back through the fresh codigo, not through getGeneratedKeys.
     */
    static int titular(String nome, String tipo, String doc) throws Exception {
        String cod = Apoio.unico();
        // tipo is stored as given, "Física" or "Jurídica". The contract tests later expect this
        // exact text to be copied into tblcontrato_partes.tipo_pessoa.
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, cpf_cnpj) VALUES (?,?,?,?)", cod, nome, tipo, doc);
        return ((Number) Apoio.valor("SELECT id_titular FROM tbltitulares WHERE codigo = ?", cod)).intValue();
    }

    /** Na janela de busca aberta, procura o termo e seleciona a primeira linha com Selecionar. */
    static void escolher(TelaPrincipal tela, Class<? extends JInternalFrame> tipo, String termo) throws Exception {
        JInternalFrame busca = Apoio.janela(tela, tipo);
        Apoio.digitar(busca, "txtBusca", termo);
        Apoio.clicar(Apoio.campo(busca, "btnPesquisar"));
        JTable t = (JTable) Apoio.campo(busca, "tabela");
        // Waits for exactly one row rather than at least one. The unique suffix in the term should
        // make the match single, so a second hit fails here instead of silently picking the wrong
        // titular.
        Apoio.esperar(() -> t.getRowCount() == 1);
        Apoio.naEdt(() -> t.setRowSelectionInterval(0, 0));
        Apoio.clicar(Apoio.campo(busca, "btnSelecionar"));
        // The picker hiding itself is the sign that the selection was handed back to the calling
        // form; only then is the next add safe.
        Apoio.esperar(() -> !busca.isVisible());
    }

    /** Digita na busca de uma consulta e tecla Enter. */
    static void buscar(JInternalFrame janela, String termo) throws Exception {
        // Only the text is set here; the search itself is triggered by postActionEvent below.
        Apoio.digitar(janela, "txtBusca", termo);
        JTextField t = (JTextField) Apoio.campo(janela, "txtBusca");
        // postActionEvent fires the field's ActionListeners, as pressing Enter would, because
        // these consultation windows search on Enter rather than through a button.
        Apoio.naEdt(t::postActionEvent);
    }

    static void marcar(JInternalFrame janela, String radio) throws Exception {
        // Selecting the radio through setSelected inside the button group switches the search
        // column, for example to code or to name.
        JRadioButton r = (JRadioButton) Apoio.campo(janela, radio);
        Apoio.naEdt(() -> r.setSelected(true));
    }

    static JInternalFrame abrir(TelaPrincipal tela, String classe) throws Exception {
        // Opens by class name through Class.forName. asSubclass throws ClassCastException if the
        // class is not a JInternalFrame.
        return Apoio.abrir(tela, Class.forName(classe).asSubclass(JInternalFrame.class));
    }

    @Test
    void novoColetivoComDoisIntegrantes() throws Exception {
        // One suffix is shared by both members and the collective, so all three names belong to
        // this test run alone.
        String u = Apoio.unico();
        int a = titular("INTEGRANTE A " + u, "Física", "111"), b = titular("INTEGRANTE B " + u, "Física", "222");
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame f = abrir(tela, "NovoColetivo");
        Apoio.digitar(f, "txtNomeColetivo", "COLETIVO " + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        // The first save has a name but no members and must be refused with this message. That
        // shows the member check runs before anything is written.
        assertEquals("É necessário adicionar pelo menos um integrante.", Apoio.dialogo());

        // The entry date is typed before each add, because btnAddMembro captures the current field
        // value for the member being added. The per-titular assertions below depend on that order.
        Apoio.digitar(f, "txtDataEntrada", "01/02/2020");
        Apoio.clicar(Apoio.campo(f, "btnAddMembro"));
        escolher(tela, ColetivoBuscaTitular.class, "INTEGRANTE A " + u);
        Apoio.digitar(f, "txtDataEntrada", "03/04/2021");
        Apoio.clicar(Apoio.campo(f, "btnAddMembro"));
        escolher(tela, ColetivoBuscaTitular.class, "INTEGRANTE B " + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Coletivo salvo com sucesso!", Apoio.dialogo());

        Object id = Apoio.valor("SELECT id_coletivo FROM tblcoletivos WHERE nome_coletivo = ?", "COLETIVO " + u);
        assertEquals(2L, ((Number) Apoio.valor("SELECT COUNT(*) FROM tblcoletivos_membros WHERE id_coletivo = ?", id)).longValue());
        // data_entrada comes back as the same dd/MM/yyyy text that was typed, so the column holds
        // strings and not date values.
        assertEquals("01/02/2020", Apoio.valor("SELECT data_entrada FROM tblcoletivos_membros WHERE id_coletivo = ? AND id_titular = ?", id, a));
        assertEquals("03/04/2021", Apoio.valor("SELECT data_entrada FROM tblcoletivos_membros WHERE id_coletivo = ? AND id_titular = ?", id, b));
    }

    /** Cria um coletivo com um integrante e o abre pela Consulta de Coletivos (busca por código, duplo clique). */
    static JInternalFrame abrirColetivo(TelaPrincipal tela, String nome, String cod, int integrante) throws Exception {
        // The collective and its single member are seeded through SQL, so that opening it tests
        // only the consultation and view windows.
        Apoio.executar("INSERT INTO tblcoletivos (codigo, nome_coletivo, pseudonimo, tipo_coletivo) VALUES (?,?,?,?)", cod, nome, "PSEUDO " + cod, "Banda");
        Object id = Apoio.valor("SELECT id_coletivo FROM tblcoletivos WHERE codigo = ?", cod);
        Apoio.executar("INSERT INTO tblcoletivos_membros (id_coletivo, id_titular, data_entrada) VALUES (?,?,?)", id, integrante, "01/01/2020");
        JInternalFrame c = abrir(tela, "ConsultaColetivos");
        marcar(c, "rdoCodigo");
        buscar(c, cod);
        JTable t = (JTable) Apoio.campo(c, "tabelaColetivos");
        // Column 2 of tabelaColetivos holds the name and column 1 holds the code, as the next test
        // also relies on. Waiting for the name confirms that the row belongs to this collective.
        Apoio.esperar(() -> t.getRowCount() == 1 && nome.equals(t.getValueAt(0, 2)));
        Apoio.duploClique(t, 0);
        return Apoio.janela(tela, VisualizarColetivo.class);
    }

    @Test
    void consultaColetivosAchaAbreEMostraAlteracao() throws Exception {
        String u = Apoio.unico();
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame v = abrirColetivo(tela, "GRUPO " + u, "C" + u, titular("MEMBRO " + u, "Física", "1"));
        Apoio.esperar(() -> ("GRUPO " + u).equals(((JTextField) Apoio.campo(v, "txtNomeColetivo")).getText()));

        // The consultation window opened by abrirColetivo is still open, so janela returns that
        // same instance rather than a new one.
        JInternalFrame c = Apoio.janela(tela, ConsultaColetivos.class);
        marcar(c, "rdoNome");
        buscar(c, "GRUPO " + u);
        JTable t = (JTable) Apoio.campo(c, "tabelaColetivos");
        Apoio.esperar(() -> t.getRowCount() == 1 && ("C" + u).equals(t.getValueAt(0, 1)));

        Apoio.digitar(v, "txtNomeColetivo", "GRUPO " + u + " NOVO");
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Coletivo atualizado com sucesso!", Apoio.dialogo());
        // No new search is made after saving, so the consultation table must refresh its row by
        // itself once VisualizarColetivo updates the record.
        Apoio.esperar(() -> t.getRowCount() == 1 && ("GRUPO " + u + " NOVO").equals(t.getValueAt(0, 2)));
    }

    @Test
    void visualizarColetivoTrocaIntegrantes() throws Exception {
        String u = Apoio.unico();
        int a = titular("SAI " + u, "Física", "1"), b = titular("ENTRA " + u, "Física", "2");
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame v = abrirColetivo(tela, "TROCA " + u, "T" + u, a);
        JTable membros = (JTable) Apoio.campo(v, "tabelaMembros");
        // Waits for the seeded member to load before adding, so that row 0 is the old member and
        // the new one lands after it.
        Apoio.esperar(() -> membros.getRowCount() == 1);

        Apoio.clicar(Apoio.campo(v, "btnAddMembro"));
        escolher(tela, ColetivoBuscaTitular.class, "ENTRA " + u);
        Apoio.naEdt(() -> membros.setRowSelectionInterval(0, 0));
        // Removes row 0, the original member A. Member B, added after it, stays, and the database
        // must end with only B.
        Apoio.clicar(Apoio.campo(v, "btnDelMembro"));
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Coletivo atualizado com sucesso!", Apoio.dialogo());

        Object id = Apoio.valor("SELECT id_coletivo FROM tblcoletivos WHERE codigo = ?", "T" + u);
        assertEquals(1L, ((Number) Apoio.valor("SELECT COUNT(*) FROM tblcoletivos_membros WHERE id_coletivo = ?", id)).longValue());
        assertEquals(b, ((Number) Apoio.valor("SELECT id_titular FROM tblcoletivos_membros WHERE id_coletivo = ?", id)).intValue());
    }

    @Test
    void novoContratoComDuasPartesEAnexo() throws Exception {
        String u = Apoio.unico();
        titular("PESSOA " + u, "Física", "123.456.789-00");
        titular("EMPRESA " + u, "Jurídica", "12.345.678/0001-90");
        File pdf = File.createTempFile("contrato", ".pdf");
        // The temporary file only needs a .pdf name and some content to be accepted by the file
        // chooser and uploaded.
        Files.writeString(pdf.toPath(), "%PDF-1.4 " + u);
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame f = abrir(tela, "NovoContrato");
        // btnNovo is clicked before any field is filled. Without it, the typed description and the
        // added parts would not belong to a new contract.
        Apoio.clicar(Apoio.campo(f, "btnNovo"));
        Apoio.digitar(f, "txtDescricao", "OBJETO " + u);
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("É necessário adicionar ao menos uma parte ao contrato.", Apoio.dialogo());

        Apoio.clicar(Apoio.campo(f, "btnAddParte"));
        escolher(tela, ContratoBuscaTitular.class, "PESSOA " + u);
        Apoio.clicar(Apoio.campo(f, "btnAddParte"));
        escolher(tela, ContratoBuscaTitular.class, "EMPRESA " + u);
        Apoio.clicar(Apoio.campo(f, "btnAddAnexo"));
        Apoio.escolherArquivo(pdf);
        JTable partes = (JTable) Apoio.campo(f, "tabelaPartes");
        // Edits column 3 of row 0, the role of the first part added (PESSOA), directly in the cell
        // editor. The saved row is then looked up by document and papel TESTEMUNHA.
        Apoio.naEdt(() -> { partes.editCellAt(0, 3); ((JTextComponent) partes.getEditorComponent()).setText("TESTEMUNHA"); });
        Apoio.clicar(Apoio.campo(f, "btnSalvar"));
        assertEquals("Contrato salvo com sucesso!", Apoio.dialogo());

        Object id = Apoio.valor("SELECT id FROM tblcontratos WHERE objeto = ?", "OBJETO " + u);
        assertEquals("Física", Apoio.valor("SELECT tipo_pessoa FROM tblcontrato_partes WHERE id_contrato = ? AND documento = ? AND papel = 'TESTEMUNHA'", id, "123.456.789-00"));
        assertEquals("Jurídica", Apoio.valor("SELECT tipo_pessoa FROM tblcontrato_partes WHERE id_contrato = ? AND documento = ?", id, "12.345.678/0001-90"));
        String remoto = (String) Apoio.valor("SELECT nome_remoto FROM tblcontrato_anexos WHERE id_contrato = ?", id);
        // The attachment must exist under the FTP folder's contratos directory with the stored
        // remote name. The name is passed as the failure message.
        assertTrue(new File(Apoio.FTP, "contratos/" + remoto).isFile(), remoto);
    }

    @Test
    void visualizarContratoAdicionaParte() throws Exception {
        String u = Apoio.unico();
        // The last two digits of the document come from the suffix so that the document varies
        // between runs.
        titular("NOVA PARTE " + u, "Jurídica", "99.999.999/0001-" + u.substring(0, 2));
        Apoio.executar("INSERT INTO tblcontratos (codigo, objeto) VALUES (?,?)", "K" + u, "CONTRATO " + u);
        Object id = Apoio.valor("SELECT id FROM tblcontratos WHERE codigo = ?", "K" + u);
        Apoio.executar("INSERT INTO tblcontrato_partes (id_contrato, nome, tipo_pessoa, documento, papel) VALUES (?,?,?,?,?)", id, "PRIMEIRA " + u, "Física", "1", "CONTRATANTE");
        TelaPrincipal tela = Apoio.entrar();
        JInternalFrame c = abrir(tela, "ConsultaContratos");
        buscar(c, "K" + u);
        JTable t = (JTable) Apoio.campo(c, "tabela");
        Apoio.esperar(() -> t.getRowCount() == 1);
        Apoio.duploClique(t, 0);
        JInternalFrame v = Apoio.janela(tela, VisualizarContrato.class);
        Apoio.esperar(() -> ((JTable) Apoio.campo(v, "tabelaPartes")).getRowCount() == 1);

        // btnEditar must come first, since the view opens read-only and adding a part needs edit
        // mode.
        Apoio.clicar(Apoio.campo(v, "btnEditar"));
        Apoio.clicar(Apoio.campo(v, "btnAddParte"));
        escolher(tela, ContratoBuscaTitular.class, "NOVA PARTE " + u);
        Apoio.clicar(Apoio.campo(v, "btnSalvar"));
        assertEquals("Contrato salvo com sucesso!", Apoio.dialogo());
        // Two parts confirm that saving from the view kept the seeded part and added the new one
        // rather than replacing the list.
        assertEquals(2L, ((Number) Apoio.valor("SELECT COUNT(*) FROM tblcontrato_partes WHERE id_contrato = ?", id)).longValue());
        assertEquals("Jurídica", Apoio.valor("SELECT tipo_pessoa FROM tblcontrato_partes WHERE id_contrato = ? AND nome = ?", id, "NOVA PARTE " + u));
    }
}
