/*
 * Inserts titulars, coletivos with member periods, and distributions into the database. It then
 * generates reports through GeracaoRelatorio and reads the resulting PDF text with PDFBox. gerar
 * closes every internal frame, opens a fresh generator and sets the type, the synthetic or
 * analytic form, an optional year, and an optional titular picked in the search dialog. It then
 * clicks generate and waits until the viewer holds a loaded PDDocument. The tests check which
 * groups and rows appear under each filter combination, and that a saved PDF keeps the filtered
 * content.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Emissão de Relatório → Coletivos: sintético e analítico, filtros de titular e de ano, Salvar; Distribuição pelo titular. */
public class RelatorioColetivosTest {

    private static int titular(String codigo, String nome) throws Exception {
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa) VALUES (?,?,'Física')", codigo, nome);
        // Returns the generated id_titular by looking it up through the unique code just inserted.
        return ((Number) Apoio.valor("SELECT id_titular FROM tbltitulares WHERE codigo = ?", codigo)).intValue();
    }

    private static void coletivo(String codigo, String nome, String cadastro, Object[]... membros) throws Exception {
        // tipo_coletivo takes the smallest type in tblecad_coletivos; the pseudonym is "PS" plus
        // the code, which the synthetic report line must show.
        Apoio.executar("INSERT INTO tblcoletivos (codigo, nome_coletivo, pseudonimo, cod_cae, tipo_coletivo, data_cadastro, cadastrado_por) VALUES (?,?,?,'123',"
                + "(SELECT MIN(tipo_coletivo) FROM tblecad_coletivos),?,'teste')", codigo, nome, "PS" + codigo, cadastro);
        Object id = Apoio.valor("SELECT id_coletivo FROM tblcoletivos WHERE codigo = ?", codigo);
        // Each member array is {titular id, entry date, exit date}; a null exit leaves the
        // membership open.
        for (Object[] m : membros)
            Apoio.executar("INSERT INTO tblcoletivos_membros (id_coletivo, id_titular, data_entrada, data_saida) VALUES (?,?,?,?)", id, m[0], m[1], m[2]);
    }

    private static VisualizacaoRelatorio gerar(TelaPrincipal tela, boolean analitica, String titular, String ano) throws Exception { return gerar(tela, "Coletivos", analitica, titular, ano); }

    /** Emissão de Relatório do tipo, na forma, titular (busca pelo nome) e ano dados; devolve o visualizador com o PDF carregado. */
    private static VisualizacaoRelatorio gerar(TelaPrincipal tela, String tipo, boolean analitica, String titular, String ano) throws Exception {
        // Every internal frame is closed first, so each call uses a new generator and viewer
        // rather than those of the previous report.
        for (JInternalFrame f : Apoio.desktop(tela).getAllFrames()) Apoio.naEdt(f::dispose);
        Apoio.naEdt(() -> tela.abrirFrameInterno("GeracaoRelatorio"));
        GeracaoRelatorio g = Apoio.janela(tela, GeracaoRelatorio.class);
        Apoio.naEdt(() -> {
            ((JComboBox<?>) Apoio.campo(g, "cboTipoRelatorio")).setSelectedItem(tipo);
            ((JRadioButton) Apoio.campo(g, analitica ? "rbAnalitica" : "rbSintetica")).setSelected(true);
            // Index 1 of the time filter turns on year filtering; when ano is null, the combo
            // keeps its default selection.
            if (ano != null) ((JComboBox<?>) Apoio.campo(g, "cboFiltroTempo")).setSelectedIndex(1);
            return null;
        });
        if (ano != null) Apoio.digitar(g, "txtAno", ano);
        if (titular != null) {
            Apoio.clicar(Apoio.campo(g, "btnBuscarTitular"));
            BuscarTitularRelatorio b = Apoio.janela(tela, BuscarTitularRelatorio.class);
            Apoio.digitar(b, "txtBusca", titular);
            Apoio.clicar(Apoio.campo(b, "btnPesquisar"));
            JTable t = (JTable) Apoio.campo(b, "tabela");
            // The titular search must return exactly one row, which the run tag in the name
            // ensures.
            Apoio.esperar(() -> t.getRowCount() == 1);
            Apoio.naEdt(() -> t.setRowSelectionInterval(0, 0));
            Apoio.clicar(Apoio.campo(b, "btnSelecionar"));
        }
        Apoio.clicar(Apoio.campo(g, "btnGerar"));
        VisualizacaoRelatorio v = Apoio.janela(tela, VisualizacaoRelatorio.class);
        // The viewer loads the PDF asynchronously, so this waits until its pdfDocument field is
        // set.
        Apoio.esperar(() -> Apoio.campo(v, "pdfDocument") != null);
        return v;
    }

    private static String texto(PDDocument pdf) throws Exception { return new PDFTextStripper().getText(pdf); }

    private static String texto(VisualizacaoRelatorio v) throws Exception { return texto((PDDocument) Apoio.campo(v, "pdfDocument")); }

    @Test
    void coletivosSinteticoEAnaliticoComFiltrosESalvar() throws Exception {
        String u = Apoio.unico();
        int a = titular("TA" + u, "ANA " + u), b = titular("TB" + u, "BETO " + u);
        coletivo("C1" + u, "GRUPO UM " + u, "2026-03-10 10:00:00", new Object[] { a, "01/02/2020", null }, new Object[] { b, "05/06/2021", "07/08/2022" });
        coletivo("C2" + u, "GRUPO DOIS " + u, "2019-04-20 09:00:00", new Object[] { b, "03/03/2019", null });
        TelaPrincipal tela = Apoio.entrar();

        String t = texto(gerar(tela, false, null, null));
        assertTrue(t.contains("RELATÓRIO SINTÉTICO DE COLETIVOS"), t);
        // A synthetic line joins code, name and pseudonym, e.g. "C1<tag> GRUPO UM <tag>
        // PSC1<tag>".
        assertTrue(t.contains("C1" + u + " GRUPO UM " + u + " PSC1" + u), t);
        assertTrue(t.contains("GRUPO DOIS " + u), t);
        assertTrue(t.contains("Relatório gerado por Administrador do Sistema"), t);

        // ANA belongs only to group one. The year filter matches only the year group two was
        // registered, so combining both filters leaves no row from this run.
        t = texto(gerar(tela, false, "ANA " + u, null));
        assertTrue(t.contains("GRUPO UM " + u) && !t.contains("GRUPO DOIS " + u), t);
        t = texto(gerar(tela, false, null, "2019"));
        assertTrue(t.contains("GRUPO DOIS " + u) && !t.contains("GRUPO UM " + u), t);
        t = texto(gerar(tela, false, "ANA " + u, "2019"));
        assertFalse(t.contains(u), t);

        VisualizacaoRelatorio v = gerar(tela, true, "BETO " + u, null);
        // BETO belongs to both groups, and the analytic report gives two pages here; with the year
        // filter only group two remains, on one page.
        assertEquals(2, ((PDDocument) Apoio.campo(v, "pdfDocument")).getNumberOfPages());
        t = texto(v);
        assertTrue(t.contains("RELATÓRIO ANALÍTICO DO COLETIVO") && t.contains("BETO " + u), t);
        // Member rows show code, name and entry date, followed by the exit date when there is one.
        assertTrue(t.contains("TA" + u + " ANA " + u + " 01/02/2020"), t);
        assertTrue(t.contains("TB" + u + " BETO " + u + " 05/06/2021 07/08/2022"), t);
        assertTrue(t.contains("TB" + u + " BETO " + u + " 03/03/2019"), t);

        v = gerar(tela, true, "BETO " + u, "2019");
        assertEquals(1, ((PDDocument) Apoio.campo(v, "pdfDocument")).getNumberOfPages());
        assertTrue(texto(v).contains("GRUPO DOIS " + u));

        File destino = File.createTempFile("coletivos_", ".pdf");
        Apoio.clicar(Apoio.botao(v, "Salvar Arquivo PDF"));
        Apoio.escolherArquivo(destino);
        assertTrue(Apoio.dialogo().contains("PDF exportado com sucesso"));
        // The saved file is reloaded to prove it holds the year-filtered report.
        try (PDDocument salvo = PDDocument.load(destino)) {
            String s = texto(salvo);
            assertTrue(s.contains("GRUPO DOIS " + u) && !s.contains("GRUPO UM " + u), s);
        }
    }

    @Test
    void distribuicaoPorTitularNaoListaADoColetivoDeMesmoId() throws Exception {
        String u = Apoio.unico();
        int a = titular("TD" + u, "DORA " + u);
        // Two distributions share the same artist id, one with origin Titular and one with origin
        // Coletivo; filtering by the titular must list only the first.
        for (String origem : new String[] {"Titular", "Coletivo"})
            Apoio.executar("INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao, id_artista, tipo_artista_origem, data_lancamento) VALUES (?,?,?,?,'2020-01-01')",
                    origem + u, "ALBUM " + origem.toUpperCase() + " " + u, a, origem);
        TelaPrincipal tela = Apoio.entrar();
        for (boolean analitica : new boolean[] {false, true}) {
            // Whitespace is stripped because the PDF text may break album names across lines.
            String t = texto(gerar(tela, "Distribuição", analitica, "DORA " + u, null)).replaceAll("\\s", "");
            assertTrue(t.contains("ALBUMTITULAR" + u) && !t.contains("ALBUMCOLETIVO" + u), t);
        }
    }
}
