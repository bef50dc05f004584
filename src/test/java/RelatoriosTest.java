/*
 * Checks each report type of the generator in synthetic and analytic form, with and without a
 * year, plus the missing-year warning and the viewer's paging, zoom and save. @BeforeAll inserts
 * one titular, work, author link, phonogram and distribution that all share the tag U. It then
 * logs in once and opens the generator through the emission chooser. tela and geracao are shared
 * by every test afterwards, so all tests reuse one generator frame and rely on gerar closing
 * earlier viewers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Emissão de Relatório (GeracaoRelatorio → VisualizacaoRelatorio): Titulares, Obras, Fonogramas e Distribuição. */
public class RelatoriosTest {

    /**
     * Shared across tests; preparar assigns both before any test runs.
     */
    static TelaPrincipal tela;
    static GeracaoRelatorio geracao;
    /**
     * Computed once when the class loads, so every inserted row and every assertion in the class
     * uses the same tag.
     */
    static final String U = Apoio.unico();

    @BeforeAll
    static void preparar() throws Exception {
        Apoio.executar("INSERT INTO tbltitulares (codigo, nome_completo, tipo_pessoa, situacao, data_cadastro) VALUES (?, ?, 'Física', 'REGULAR', '2019-06-01 10:00:00')", "R" + U, "TITULAR REL " + U);
        Object titular = Apoio.valor("SELECT id_titular FROM tbltitulares WHERE codigo = ?", "R" + U);
        Apoio.executar("INSERT INTO tblobras (codigo_obra, titulo, situacao, data_cadastro) VALUES (?, ?, 'LIBERADA', '2019-06-01 10:00:00')", "O" + U, "OBRA REL " + U);
        Object obra = Apoio.valor("SELECT id FROM tblobras WHERE codigo_obra = ?", "O" + U);
        // The author link gives the titular 100 percent of the work.
        Apoio.executar("INSERT INTO tblobras_autores (id_obra, id_titular, categoria, porcentagem) VALUES (?, ?, 'AUTOR', 100)", obra, titular);
        Apoio.executar("INSERT INTO tblfonogramas (codigo_fonograma, isrc, id_obra_musical, id_interprete_principal, data_lancamento) VALUES (?, ?, ?, ?, '2019-05-05')", "F" + U, "BRREL" + U, obra, titular);
        Apoio.executar("INSERT INTO tbldistribuicoes (codigo_distribuicao, nome_distribuicao, id_artista, tipo_artista_origem, data_lancamento) VALUES (?, ?, ?, 'TITULAR', '2019-05-05')", "D" + U, "ALBUM REL " + U, titular);
        tela = Apoio.entrar();
        tela.abrirFrameInterno("SelecionarEmissaoDocumento");
        SelecionarEmissaoDocumento sel = Apoio.janela(tela, SelecionarEmissaoDocumento.class);
        JComboBox<?> tipo = (JComboBox<?>) Apoio.campo(sel, "cboTipoEmissao");
        Apoio.naEdt(() -> tipo.setSelectedItem("Emissão de Relatório"));
        Apoio.clicar(Apoio.campo(sel, "btnProsseguir"));
        geracao = Apoio.janela(tela, GeracaoRelatorio.class);
    }

    /** Escolhe tipo, modo e ano na GeracaoRelatorio, gera e devolve o texto do PDF e o visualizador. */
    private static VisualizacaoRelatorio gerar(String tipo, boolean analitica, String ano) throws Exception {
        // Only viewers are closed; the shared generator frame must stay open for the next call.
        for (JInternalFrame f : Apoio.desktop(tela).getAllFrames()) if (f instanceof VisualizacaoRelatorio) Apoio.naEdt(f::dispose);
        JComboBox<?> cboTipo = (JComboBox<?>) Apoio.campo(geracao, "cboTipoRelatorio"), cboTempo = (JComboBox<?>) Apoio.campo(geracao, "cboFiltroTempo");
        JRadioButton modo = (JRadioButton) Apoio.campo(geracao, analitica ? "rbAnalitica" : "rbSintetica");
        // An empty ano selects index 0 of the time filter (no year); any other value selects index
        // 1.
        Apoio.naEdt(() -> { cboTipo.setSelectedItem(tipo); modo.setSelected(true); cboTempo.setSelectedIndex(ano.isEmpty() ? 0 : 1); });
        Apoio.digitar(geracao, "txtAno", ano);
        Apoio.clicar(Apoio.campo(geracao, "btnGerar"));
        VisualizacaoRelatorio v = Apoio.janela(tela, VisualizacaoRelatorio.class);
        // Waits both for the document to load and for the status label to report success.
        Apoio.esperar(() -> Apoio.campo(v, "pdfDocument") != null && ((JLabel) Apoio.campo(v, "lblStatus")).getText().contains("Sucesso"));
        return v;
    }

    /** O texto do PDF sem espaços nem quebras (as células estreitas quebram os valores em linhas). */
    private static String texto(VisualizacaoRelatorio v) throws Exception { return new PDFTextStripper().getText((PDDocument) Apoio.campo(v, "pdfDocument")).replaceAll("\\s", ""); }

    @Test
    void cadaTipoSinteticoEAnaliticoComESemAno() throws Exception {
        // Expected texts have no spaces because texto strips all whitespace.
        String[][] casos = {{"Titulares", "TITULARREL" + U}, {"Obras Musicais", "OBRAREL" + U}, {"Fonogramas", "BRREL" + U}, {"Distribuição", "ALBUMREL" + U}};
        for (String[] c : casos) {
            // Each type must show its row with no year and with the data's year, and drop it for
            // an earlier year.
            assertTrue(texto(gerar(c[0], false, "")).contains(c[1]), c[0] + " sintético");
            assertTrue(texto(gerar(c[0], true, "2019")).contains(c[1]), c[0] + " analítico 2019");
            assertFalse(texto(gerar(c[0], false, "2018")).contains(c[1]), c[0] + " sintético 2018");
        }
        // A year with no matching phonogram must still yield a PDF, only without the row.
        assertFalse(texto(gerar("Fonogramas", true, "1900")).contains("BRREL" + U), "analítico sem linhas");
    }

    @Test
    void anoVazioERecusadoEOVisualizadorPaginaAmpliaESalva() throws Exception {
        JComboBox<?> cboTempo = (JComboBox<?>) Apoio.campo(geracao, "cboFiltroTempo");
        // Year filtering is turned on with an empty year field, which must be refused with a
        // warning dialog.
        Apoio.naEdt(() -> cboTempo.setSelectedIndex(1));
        Apoio.digitar(geracao, "txtAno", "");
        Apoio.clicar(Apoio.campo(geracao, "btnGerar"));
        assertEquals("Informe o ano para gerar o relatório.", Apoio.dialogo());

        VisualizacaoRelatorio v = gerar("Titulares", true, "2019");
        int paginas = ((PDDocument) Apoio.campo(v, "pdfDocument")).getNumberOfPages();
        Apoio.clicar(Apoio.botao(v, "Próxima Página"));
        // The page label reads " Pág: n / total "; Math.min keeps the expected page at 1 for a
        // one-page report, e.g. " Pág: 1 / 1 ".
        Apoio.esperar(() -> ((JLabel) Apoio.campo(v, "lblPaginaAtual")).getText().equals(" Pág: " + Math.min(2, paginas) + " / " + paginas + " "));
        Apoio.clicar(Apoio.botao(v, "Zoom In (+)"));
        Apoio.esperar(() -> ((JLabel) Apoio.campo(v, "lblStatus")).getText().equals("Zoom Atualizado."));

        File destino = File.createTempFile("titulares_", ".pdf");
        Apoio.clicar(Apoio.botao(v, "Salvar Arquivo PDF"));
        Apoio.escolherArquivo(destino);
        assertTrue(Apoio.dialogo().contains("PDF exportado com sucesso"));
        // The saved PDF is checked for the spaced titular name, since this text is not stripped of
        // whitespace.
        try (PDDocument salvo = PDDocument.load(destino)) { assertTrue(new PDFTextStripper().getText(salvo).contains("TITULAR REL " + U)); }
        destino.delete();
    }
}
